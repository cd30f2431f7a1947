/*
 * Records each frame's key states in a bare canvas subclass and checks them: a press reads P once,
 * then H while held, then R for one frame; soft keys skip H, unmapped codes fall to index 0 until
 * mapKey maps them, and the input timer drops keys until it runs out.
 */
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class KeyTest {

    /** The MIDlet that the emulator starts for these tests, built as GloftSPDN builds its canvas. */
    public static class Host extends MIDlet {
        public void startApp() {
            recorder = new Recorder(this, Display.getDisplay(this));
            recorder.start();
            recorder.resume();
        }

        public void pauseApp() {
        }

        public void destroyApp(boolean unconditional) {
        }
    }

    /** Writes down every frame's key states: P just pressed, H held, R released. */
    static class Recorder extends ResourceGameCanvas {
        /**
         * A Vector, since the game thread adds frames while the test thread reads them.
         */
        final Vector<String> frames = new Vector<String>();

        Recorder(MIDlet midlet, Display display) {
            super(midlet, display);
        }

        void renderFrame() {
            char states[] = new char[NUM_KEYS];
            for (int i = 0; i < NUM_KEYS; i++) {
                // Checked in this order, so a frame that reads just pressed is never also written
                // as held.
                states[i] = isJustPressed(i) ? 'P' : isHeld(i) ? 'H' : isReleased(i) ? 'R' : '.';
            }
            frames.add(new String(states));
        }

        // The emulator's start sends a hide while the canvas is shown; nothing here pauses.
        public void hideNotify() {
        }
    }

    static Recorder recorder;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "800", "480", "KeyTest$Host" });
        Game.frames(2);
    }

    private static int mark;

    private static void press(int keyCode, int frames) throws Exception {
        // Frames from here on are the ones release reads back.
        mark = recorder.frames.size();
        recorder.keyPressed(keyCode);
        Game.frames(frames);
    }

    private static String release(int keyCode, int index) throws Exception {
        recorder.keyReleased(keyCode);
        Game.frames(2);
        StringBuilder seen = new StringBuilder();
        for (int i = mark; i < recorder.frames.size(); i++) {
            seen.append(recorder.frames.get(i).charAt(index));
        }
        return seen.toString();
    }

    @Test
    public void aKeyReadsPressedOnceThenHeldThenReleasedForOneFrame() throws Exception {
        press(50, 3);
        // The host's auto-repeat sends more presses while the key is down: they change nothing.
        recorder.keyPressed(50);
        Game.frames(1);
        String seen = release(50, 1);
        // Dots, one P, at least three H, one R, then dots: the repeated press adds no second P.
        assertTrue(seen, seen.matches("\\.*PHHH+R\\.+"));
        press(-3, 1);
        // Code -3 maps to index 3.
        seen = release(-3, 3);
        assertTrue(seen, seen.matches("\\.*PH*R\\.+"));
    }

    @Test
    public void aSoftKeyReadsPressedForOneFrameEvenWhileHeld() throws Exception {
        press(-7, 4);
        String seen = release(-7, 19);
        // Held four frames, the soft key still reads P and then R at once, never H.
        assertTrue(seen, seen.matches("\\.*PR\\.+"));
    }

    @Test
    public void unmappedCodesFallToIndexZeroUntilMapped() throws Exception {
        press(999, 1);
        String seen = release(999, 0);
        assertTrue(seen, seen.matches("\\.*PH*R\\.+"));
        // Maps code 999 to index 7; after that index 0 stays idle for it.
        ResourceGameCanvas.mapKey(false, 999, 7);
        press(999, 1);
        seen = release(999, 7);
        assertTrue(seen, seen.matches("\\.*PH*R\\.+"));
        assertTrue(release(999, 0).matches("\\.+"));
    }

    @Test
    public void theInputTimerDiscardsKeysUntilItRunsOut() throws Exception {
        // A positive timer makes the canvas discard keys; the press at 53 must not show at index
        // 5, and six frames later the timer has run down.
        Game.field(ResourceGameCanvas.class, "timer").setInt(null, 300);
        press(53, 2);
        String seen = release(53, 5);
        assertTrue(seen, seen.matches("\\.+"));
        Game.frames(6);
        assertTrue(Game.field(ResourceGameCanvas.class, "timer").getInt(null) <= 0);
        press(53, 1);
        seen = release(53, 5);
        assertTrue(seen, seen.matches("\\.*PH*R\\.+"));
    }
}
