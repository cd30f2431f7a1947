import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the game in the emulator without a window, once per test JVM, and drives it as the host
 * does: key events go to the canvas, and time passes in painted frames.
 */
final class Game {

    static GameScreen start() throws Exception {
        if (ResourceGameCanvas.instance == null) {
            Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "800", "480", "GloftSPDN" });
        }
        frames(2);
        return (GameScreen) ResourceGameCanvas.instance;
    }

    /** Starts the MIDlet anew, as a new run of the program would, with the emulator's file records. */
    static GameScreen restart() throws Exception {
        field(GloftSPDN.class, "gameCanvas").set(null, null);
        Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "800", "480", "--rms", "file", "GloftSPDN" });
        frames(2);
        return (GameScreen) ResourceGameCanvas.instance;
    }

    static Field field(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static int frameCount() throws Exception {
        return field(ResourceGameCanvas.class, "frameCount").getInt(null);
    }

    /** Waits until the game loop has ended, two seconds at most. */
    static boolean ended() throws Exception {
        for (int waited = 0; waited < 2000 && field(ResourceGameCanvas.class, "keyStates").get(null) != null; waited += 5) {
            Thread.sleep(5);
        }
        return field(ResourceGameCanvas.class, "keyStates").get(null) == null;
    }

    /**
     * Waits until n more frames have been painted, ten seconds at most. The count goes up as a
     * frame begins: the one after the n-th has to begin.
     */
    static void frames(int n) throws Exception {
        int end = frameCount() + n + 1;
        for (int waited = 0; frameCount() < end && waited < 10000; waited += 5) {
            Thread.sleep(5);
        }
    }

    /** A key held for the given number of frames, then released. */
    static void hold(int keyCode, int n) throws Exception {
        ((GameScreen) ResourceGameCanvas.instance).keyPressed(keyCode);
        frames(n);
        ((GameScreen) ResourceGameCanvas.instance).keyReleased(keyCode);
        frames(2);
    }
}
