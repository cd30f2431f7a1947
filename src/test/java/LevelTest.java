/*
 * Checks the level layer: direction keys move the view in steps of 12 and stop it at the level's
 * edges, a buffered layer draws the same pixels as one drawn tile by tile, a small layer sits at
 * the screen's bottom, and a mirrored layer reads its rows from the bottom.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelTest {

    @Test
    public void directionKeysMoveTheViewAndItStopsAtTheLevelsEdges() throws Exception {
        Game.start();
        assertEquals(0, TileLayers.getLayerX(1));
        Game.hold(-4, 5);
        int x = TileLayers.getLayerX(1);
        // Five frames at 12 pixels a frame give at least 48, and every move is a whole step.
        assertEquals(true, x >= 48 && x % 12 == 0);
        Game.hold(56, 4);
        assertEquals(true, TileLayers.getLayerY(1) >= 36);
        Game.hold(-3, 30);
        Game.hold(50, 30);
        assertEquals(0, TileLayers.getLayerX(1));
        assertEquals(0, TileLayers.getLayerY(1));
        TileLayers.setLayerPosition(1, 1590, 950);
        Game.hold(54, 5);
        Game.hold(-2, 5);
        // The level is 100 by 60 tiles of 24 pixels, so on an 800 x 480 screen the view stops at
        // 2400 - 800 = 1600 and 1440 - 480 = 960.
        assertEquals(100 * 24 - 800, TileLayers.getLayerX(1));
        assertEquals(60 * 24 - 480, TileLayers.getLayerY(1));
    }

    private static int[] draw(int layer) {
        Image image = Image.createImage(800, 480);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 800, 480);
        TileLayers.drawLayers(g, 0, 0, layer);
        int pixels[] = new int[800 * 480];
        image.getRGB(pixels, 0, 800, 0, 0, 800, 480);
        return pixels;
    }

    private static byte[][] level() {
        ResourceGameCanvas.openBundle(GameScreen.DATA);
        byte level[][] = { ResourceGameCanvas.decodeChunk(2), ResourceGameCanvas.decodeChunk(3), ResourceGameCanvas.decodeChunk(4) };
        ResourceGameCanvas.closeStream();
        return level;
    }

    @Test
    public void aBufferedLayerDrawsTheSamePixelsAsOneDrawnTileByTile() throws Exception {
        Game.start();
        // Paused, the game loop stops drawing, so it does not race the test over the layers and
        // the sheet.
        GloftSPDN.instance.pauseApp();
        Game.frames(1);
        byte level[][] = level();
        TileLayers.loadLayerBuffered(1, level[0], level[1], level[2], GameScreen.sprites[0], true, 800, 0, 0);
        TileLayers.loadLayerBuffered(2, level[0], level[1], level[2], GameScreen.sprites[0], false, 800, 0, 0);
        int positions[] = { 0, 0, 100, 30, 1000, 700, 850, 520, 1600, 960, 30, 940, 1234, 100, 12, 36, 0, 0 };
        for (int i = 0; i < positions.length; i += 2) {
            TileLayers.setLayerPosition(1, positions[i], positions[i + 1]);
            TileLayers.setLayerPosition(2, positions[i], positions[i + 1]);
            assertArrayEquals("at " + positions[i] + ", " + positions[i + 1], draw(2), draw(1));
        }
    }

    @Test
    public void aLayerSmallerThanTheScreenShowsItsFirstTileAtItsCorner() throws Exception {
        Game.start();
        // The game draws with the same sheet, so it waits.
        GloftSPDN.instance.pauseApp();
        Thread.sleep(300);
        byte level[][] = level();
        TileLayers.loadLayerBuffered(0, level[0], level[1], null, GameScreen.sprites[0], false, 800, 0, 0);
        // The first 10 rows of the level, 20 columns of them and then all 100, at the screen's
        // bottom, and at its right while narrower than the screen.
        for (int cols = 20; cols <= 100; cols += 80) {
            byte tiles[] = new byte[cols * 10 * 2];
            for (int row = 0; row < 10; row++) {
                // Each level row is 100 tiles of two bytes, 200 bytes; the copy keeps its first
                // cols tiles.
                System.arraycopy(level[1], row * 200, tiles, row * cols * 2, cols * 2);
            }
            // The size header is cols and 10 rows as little-endian shorts; layers 2 and 3 are
            // buffered and drawn tile by tile.
            TileLayers.loadLayerBuffered(2, new byte[] { (byte) cols, 0, 10, 0 }, tiles, null, GameScreen.sprites[0], true, 800, 0, 0);
            TileLayers.loadLayerBuffered(3, new byte[] { (byte) cols, 0, 10, 0 }, tiles, null, GameScreen.sprites[0], false, 800, 0, 0);
            TileLayers.setLayerPosition(2, 0, 0);
            draw(2);
            // 20 columns make 480 pixels, so the small layer starts 320 pixels in; 100 columns
            // fill the screen and left is 0.
            int left = Math.max(0, 800 - cols * 24);
            // While narrower than the screen the small layer shows its first column at left even
            // at x 96, so the whole layer is read from 0; at full width both use 96.
            TileLayers.setLayerPosition(0, left > 0 ? 0 : 96, 0);
            TileLayers.setLayerPosition(2, 96, 0);
            TileLayers.setLayerPosition(3, 96, 0);
            int whole[] = draw(0);
            for (int layer = 2; layer <= 3; layer++) {
                int small[] = draw(layer);
                for (int y = 0; y < 240; y += 8) {
                    for (int x = 0; x < 800 - left; x += 8) {
                        // The small layer's 240 rows sit at the screen's bottom, so its row y is
                        // at 240 + y.
                        assertEquals(cols + " columns, layer " + layer + " at " + x + ", " + y, whole[y * 800 + x], small[(240 + y) * 800 + left + x]);
                    }
                }
            }
        }
        GloftSPDN.instance.startApp();
    }

    @Test
    public void aMirroredLayerFlipsTheRowsItLooksUpAsItFlipsItsPosition() throws Exception {
        Game.start();
        GloftSPDN.instance.pauseApp();
        Thread.sleep(300);
        byte level[][] = level();
        TileLayers.loadLayer(1, level[0], level[1], level[2], GameScreen.sprites[0], -1, Graphics.BOTTOM, 0, 0);
        // 60 rows against a screen of 20: row 0 is the top of the last screen, row 40.
        assertEquals(ResourceGameCanvas.getShort(level[1], (40 * 100 + 3) * 2) & 0xffff, TileLayers.tileIndexAt(1, 3, 0));
        assertEquals(level[2][35 * 100 + 7] & 0xff, TileLayers.getTileAttribute(1, 7, 5));
        // Puts layer 1 back as GameScreen.load builds it before the game resumes.
        TileLayers.loadLayerBuffered(1, level[0], level[1], level[2], GameScreen.sprites[0], true, 800, 0, 0);
        GloftSPDN.instance.startApp();
    }
}
