/*
 * Starts the game, checks that its loop paints frames with a positive frame delta, and that
 * getString returns the shipped texts by index.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theEmulatorStartsTheGameAndItsLoopPaintsFrames() throws Exception {
        Game.start();
        int first = Game.frameCount();
        Game.frames(5);
        // At least five more, not exactly five, as the loop keeps painting on its own.
        assertTrue(Game.frameCount() >= first + 5);
        assertTrue(ResourceGameCanvas.frameDelta > 0);
    }

    @Test
    public void theTextsComeFromTheShippedStringTable() throws Exception {
        Game.start();
        assertEquals("Level 1 \u2014 arrows or 2 4 6 8 move, 5 fires", ResourceGameCanvas.getString(0));
        assertEquals("Quit", ResourceGameCanvas.getString(1));
    }
}
