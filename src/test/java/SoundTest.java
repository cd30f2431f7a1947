/*
 * Fires three times and checks that each press starts a running source line on the default audio
 * mixer.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;

import org.junit.Test;

public class SoundTest {

    /**
     * Casts every source line to DataLine and reports whether any of them is playing right now.
     */
    private static boolean aLineRuns() {
        for (Line line : AudioSystem.getMixer(null).getSourceLines()) {
            if (((DataLine) line).isRunning()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void everyFireStartsASoundOnTheDefaultMixer() throws Exception {
        GameScreen screen = Game.start();
        for (int press = 1; press <= 3; press++) {
            // A press spawns only once the last burst has ended; its sound ends too, so a running line is new.
            for (int waited = 0; waited < 5000 && (aLineRuns() || GameScreen.levelEntities[0].params[0] != -1); waited += 5) {
                Thread.sleep(5);
            }
            assertFalse(aLineRuns());
            screen.keyPressed(53);
            boolean ran = false;
            // Polls every 2 ms for up to a second, since the sound may start a little after the
            // key press.
            for (int waited = 0; waited < 1000 && !ran; waited += 2) {
                ran = aLineRuns();
                Thread.sleep(2);
            }
            screen.keyReleased(53);
            // The press number in the message tells which of the three fires failed.
            assertTrue("press " + press, ran);
        }
    }
}
