import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Equal cells cut from one image, with the sheet's table: row 0 holds the cell width, the cell
 * height and the draw mode; every further row is one sequence, as pairs of cell and duration.
 */
final class SpriteSheet {

    /**
     * Sprite transform for attribute bits 0 (mirror across) and 1 (mirror down): TRANS_NONE,
     * TRANS_MIRROR, TRANS_MIRROR_ROT180 and TRANS_ROT180.
     */
    private static final int MIRROR[] = { 0, 2, 1, 3 };

    // Enough pixels for a 256 x 256 frame.
    private static final int BUFFER_SIZE = 256 * 256;

    static int sharedBuffer[];
    private static int otherBuffer[];

    /** The sequences, one per row: cell, duration, cell, duration... */
    int sequences[][];

    private Image image;
    private int cellWidth;
    private int cellHeight;
    private int columns;
    private int drawMode;
    private int layer;

    SpriteSheet(Image image, int table[][]) {
        this.image = image;
        cellWidth = table[0][0];
        cellHeight = table[0][1];
        drawMode = table[0][2];
        columns = image.getWidth() / cellWidth;
        sequences = new int[table.length - 1][];
        System.arraycopy(table, 1, sequences, 0, sequences.length);
    }

    /**
     * A shared pixel buffer that is not the one handed in, so that one can be read while the
     * other is written.
     */
    static int[] getBuffer(int inUse[]) {
        if (sharedBuffer == null) {
            sharedBuffer = new int[BUFFER_SIZE];
            otherBuffer = new int[BUFFER_SIZE];
        }
        return inUse == sharedBuffer ? otherBuffer : sharedBuffer;
    }

    /**
     * Returns the pixels turned into a w x h buffer: rotation bit 0 mirrors across, bit 1 mirrors
     * down and the value 4 transposes, so that the pixels come from an h-wide source.
     */
    static int[] transform(int pixels[], int w, int h, int rotation) {
        int result[] = getBuffer(pixels);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = (rotation & 1) != 0 ? w - 1 - x : x;
                int sy = (rotation & 2) != 0 ? h - 1 - y : y;
                result[y * w + x] = pixels[(rotation & 4) != 0 ? sx * h + sy : sy * w + sx];
            }
        }
        return result;
    }

    int getFrameCount(int sequence) {
        return sequences[sequence].length >> 1;
    }

    int getFrameDuration(int sequence, int frame) {
        return sequences[sequence][(frame << 1) + 1];
    }

    /**
     * 0 draws tiles with drawTile; any other value with drawTileTransformed.
     */
    int getDrawMode() {
        return drawMode;
    }

    /**
     * Sets the layer that frames are drawn from, an offset in cells: a unit hands its draw
     * argument over before each of its particles is drawn.
     */
    void resetLayerCache(int layer) {
        this.layer = layer;
    }

    /**
     * Draws the frame centred on x + dx, y + dy, mirrored by transform bits 0 and 1.
     */
    void drawFrame(Graphics g, int sequence, int frame, int x, int y, int transform, int dx, int dy) {
        draw(g, sequences[sequence][frame << 1] + layer, x + dx - (cellWidth >> 1), y + dy - (cellHeight >> 1),
             transform);
    }

    void drawTile(Graphics g, int tile, int x, int y, int attribute) {
        draw(g, tile, x, y, 0);
    }

    /**
     * Mirrors the tile by attribute bits 0 and 1. A mirrored axis is drawn back from x or y,
     * which TileLayers.drawTiles moves one tile on.
     */
    void drawTileTransformed(Graphics g, int tile, int x, int y, int attribute) {
        draw(g, tile, (attribute & 1) != 0 ? x - cellWidth : x, (attribute & 2) != 0 ? y - cellHeight : y, attribute);
    }

    /**
     * The corner is worked out here, not by an anchor: the emulator places RIGHT, BOTTOM and
     * CENTER anchors a pixel short.
     */
    private void draw(Graphics g, int cell, int x, int y, int attribute) {
        g.drawRegion(image, cell % columns * cellWidth, cell / columns * cellHeight, cellWidth, cellHeight,
                     MIRROR[attribute & 3], x, y, Graphics.TOP | Graphics.LEFT);
    }
}
