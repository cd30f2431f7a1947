/*
 * Checks the saved view across runs: moving right and down then pressing the right soft key must
 * end the loop, and a restart must open at the same view; a record shorter than four bytes leaves
 * the next start at 0, 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ExitTest {

    @Test
    public void theRightSoftKeySavesTheViewAndQuitsAndTheNextStartOpensThere() throws Exception {
        GameScreen screen = Game.restart();
        Game.hold(-4, 6);
        Game.hold(-2, 3);
        int x = TileLayers.getLayerX(1), y = TileLayers.getLayerY(1);
        // Code -7 sets key index 19, which saves the view as four little-endian bytes and calls
        // resetState.
        screen.keyPressed(-7);
        assertTrue(Game.ended());

        Game.restart();
        assertEquals(x, TileLayers.getLayerX(1));
        assertEquals(y, TileLayers.getLayerY(1));

        // A short record leaves the view at its start, and the host's destroyApp ends the game
        // without saving and without an error.
        ResourceGameCanvas.saveRecord(GameScreen.RECORD, new byte[] { 7 });
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured so any exception the host prints fails the check below.
        System.setOut(new PrintStream(printed));
        try {
            GloftSPDN.instance.destroyApp(true);
            assertTrue(Game.ended());
        } finally {
            System.setOut(out);
        }
        assertFalse(printed.toString(), printed.toString().contains("Exception"));
        Game.restart();
        assertEquals(0, TileLayers.getLayerX(1));
        assertEquals(0, TileLayers.getLayerY(1));
    }
}
