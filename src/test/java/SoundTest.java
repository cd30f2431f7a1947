import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;

import org.junit.Test;

public class SoundTest {

    private static boolean aLineRuns() {
        for (Line line : AudioSystem.getMixer(null).getSourceLines()) {
            if (((DataLine) line).isRunning()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void fireStartsASoundOnTheDefaultMixer() throws Exception {
        GameScreen screen = Game.start();
        assertFalse(aLineRuns());
        screen.keyPressed(53);
        boolean ran = false;
        for (int waited = 0; waited < 1000 && !ran; waited += 2) {
            ran = aLineRuns();
            Thread.sleep(2);
        }
        screen.keyReleased(53);
        assertTrue(ran);
    }
}
