/*
 * Checks that the game loop stops painting while paused and resumes cleanly, once through pauseApp
 * and startApp and once by swapping the Display's current screen to a Form and back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {

    private static void pausedThenResumed(GameScreen screen, Runnable pause, Runnable resume) throws Exception {
        pause.run();
        // The sleeps give the loop time to stop before counting, then a span in which a running
        // loop would have painted frames.
        Thread.sleep(100);
        int frames = Game.frameCount();
        screen.keyPressed(-4);
        Thread.sleep(500);
        assertEquals(frames, Game.frameCount());
        resume.run();
        Game.frames(1);
        assertTrue(Game.frameCount() > frames);
        // A small delta after resuming shows the paused time is not counted as one long frame.
        assertTrue(ResourceGameCanvas.frameDelta < 200);
        // The key pressed while paused is not reported as held after resuming.
        assertFalse(ResourceGameCanvas.isHeld(4));
        screen.keyReleased(-4);
    }

    @Test
    public void pauseAppAndHideNotifyStopTheLoopAndItResumesWithKeysCleared() throws Exception {
        final GameScreen screen = Game.start();
        final Display display = Display.getDisplay(GloftSPDN.instance);
        pausedThenResumed(screen, new Runnable() {
            public void run() {
                GloftSPDN.instance.pauseApp();
            }
        }, new Runnable() {
            public void run() {
                GloftSPDN.instance.startApp();
            }
        });
        pausedThenResumed(screen, new Runnable() {
            public void run() {
                display.setCurrent(new Form("another screen"));
            }
        }, new Runnable() {
            public void run() {
                display.setCurrent(screen);
            }
        });
    }
}
