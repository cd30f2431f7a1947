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

    @Test
    public void aBufferedLayerDrawsTheSamePixelsAsOneDrawnTileByTile() throws Exception {
        Game.start();
        GloftSPDN.instance.pauseApp();
        Game.frames(1);
        ResourceGameCanvas.openBundle(GameScreen.DATA);
        byte size[] = ResourceGameCanvas.decodeChunk(2);
        byte tiles[] = ResourceGameCanvas.decodeChunk(3);
        byte attributes[] = ResourceGameCanvas.decodeChunk(4);
        ResourceGameCanvas.closeStream();
        TileLayers.loadLayerBuffered(1, size, tiles, attributes, GameScreen.sprites[0], true, 800, 0, 0);
        TileLayers.loadLayerBuffered(2, size, tiles, attributes, GameScreen.sprites[0], false, 800, 0, 0);
        int positions[] = { 0, 0, 100, 30, 1000, 700, 850, 520, 1600, 960, 30, 940, 1234, 100, 12, 36, 0, 0 };
        for (int i = 0; i < positions.length; i += 2) {
            TileLayers.setLayerPosition(1, positions[i], positions[i + 1]);
            TileLayers.setLayerPosition(2, positions[i], positions[i + 1]);
            assertArrayEquals("at " + positions[i] + ", " + positions[i + 1], draw(2), draw(1));
        }
    }
}
