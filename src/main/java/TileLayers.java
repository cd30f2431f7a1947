import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//-----------------------------------------------
// Class
//-----------------------------------------------
final class TileLayers implements Runnable {

    // Fields

    /** The x-position of the animation in world coordinates. */
    private int posX;

    /** The y-position of the animation in world coordinates. */
    private int posY;

    /** The animation's current sequence. If the value of this field is less
     *  than zero, no sequence is active. */
    private int sequence;

    /** The sequence's current frame (zero-based). */
    private int frame;

    /** A reference to the sprite data used for this animation. */
    private SpriteSheet frameSet;

    /** Flag recording the status of the animation's horizontal and vertical
     *  mirroring. */
    int transform;

    /** The animation's internal frame-advance timer (in time units). */
    private int frameTimer;

    /** The number of times to repeat the animation sequence before
     *  terminating. A value of less than zero means that it should repeat
     *  forever. A value of zero means that it should play once and terminate.
     *  A value of greater than zero means that it should repeat the specified
     *  number of times, after which it will terminate. */
    private int repeatsLeft;

    /** The animation's termination flag. This flag is set once the sequence
     *  has been executed for the specified number of repeats. */
    private boolean finished;

    /** The animation's effect ID value, or -1 if no effect is used. */
    private int effectId;

    // Structure of the layer info array:
    // [0]  Horizontal scroll ratio (the layer is drawn only when [0] and [1] are 1)
    // [1]  Vertical scroll ratio
    // [2]  Number of columns in the layer (i.e. the width of the layer)
    // [3]  Number of rows in the layer (i.e. the height of the layer)
    // [4]  Width of the layer in pixels
    // [5]  Height of the layer in pixels
    // [6]  Virtual width of the buffer image (extra colom of tiles)
    // [7]  Virtual height of the buffer image (extra row of tiles)
    // [8]  Minimum drawn column
    // [9]  Minimum drawn row
    // [10] Maximum drawn column
    // [11] Maximum drawn row
    // [12] Keeps layer x-position
    // [13] Keeps layer y-position
    // [14] Bitfield of flags
    private static int layerData[][];

    // Data array to store the graphical layer tiles
    private static byte layerTiles[][][];

    // Flag constants for use on the layerInfo array
    private static final int LF_WRAP_X            = 0x0001;
    /**
     * Each flag is one bit of layerData[layer][14]; setLayerFlag sets them with OR and clears them
     * with AND NOT.
     */
    private static final int LF_WRAP_Y            = 0x0002;
    private static final int LF_BUFFER            = 0x0004;
    private static final int LF_MIRROR_VERTICAL = 0x0008;

    // Array to store the screen and tile dimensions
    private static int sizes[];

    // Number of layers in the game
    private static int layerCount = 4;

    // Buffer images and their graphics - used to enable buffering
    private static Image layerImages[][];
    /**
     * Slot [layer][0] holds the buffer image's Graphics. A layer loaded with another layer's
     * bufferIndex shares that layer's image and Graphics objects.
     */
    private static Graphics layerGraphics[][];

    // Array of SpriteSheet sprites to draw the layers from
    private static SpriteSheet tileSheets[];

    // Miscellaneous
    private static int frameMultiplier = 66;
    private static final int loopLimit = 2;

    // Methods

    //--------------------------------------------------------------------------
    // SPRITE METHODS
    //--------------------------------------------------------------------------

    /**
     * Sets the physical position of the sprite to the specified coordinates.
     */
    final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    @Override
    public final void run(){
    }

    /**
     * Does nothing.
     */
    static final void releaseLayer(int i) { }

    final SpriteSheet getFrameSet() { return frameSet; }

    /**
     * Does nothing.
     */
    static final void logMessage(String s, int i) { }

    /**
     * Returns the given vertical offset, flipped against the layer height if
     * the layer has the mirror flag set.
     */
    private static final int mirroredOffset(int layer, int d) {
    	// With the mirror flag set, d is flipped against the layer height less the screen height:
    	// height 960, screen 480 and d 100 give 380. Flipping twice returns d.
    	return hasLayerFlag(layer, LF_MIRROR_VERTICAL) ? layerData[layer][5] - sizes[1] - d : d;
    }

	/**
	 * This always reads layer 1; the layer argument is not used.
	 */
	static final int getLayerX(int layer) {
		return layerData[1][12];
    }

	static final int getLayerY(int layer) {
		// setLayerPosition stores the flipped value, so flipping again here returns the position
		// as it was set, after clamping.
		return mirroredOffset(1, layerData[1][13]);
	}

    static final int getTileAttribute(int layer, int column, int row) {
        // This reads layer 1 only. A row or column outside the layer throws
        // ArrayIndexOutOfBoundsException, and a layer without attribute data gives 0.
        // The flip is in pixels, so the row is flipped as the pixel row it starts at.
        row = mirroredOffset(1, row * sizes[5]) / sizes[5];
        return layerTiles[1][1] == null? 0: layerTiles[1][1][row * layerData[1][2] + column] & 0xff;
    }

    static final int tileIndexAt(int layer,int x,int y) {
		y = mirroredOffset(1, y * sizes[5]) / sizes[5];
		// Each cell takes two bytes: column 3, row 2 on a 50-column layer is cell 103 at byte
		// offset 206. The mask gives 0 to 65535, and drawTiles treats 65535 as an empty cell.
		return ResourceGameCanvas.getShort(layerTiles[1][0], (y * layerData[1][2] + x) << 1) & 0xffff;
    }

    /**
     * Positions are in pixels. On an axis that doesn't wrap, the position is clamped so that the
     * screen stays inside the layer.
     */
    static final void setLayerPosition(int layer,int x, int y) {
        // Set the layer position, and keep it inside the layer on the axes
        // that don't wrap.
    	layerData[layer][12] = x;
    	// For a mirrored layer the y position is stored flipped, before clamping.
    	layerData[layer][13] = mirroredOffset(layer, y);
        if (!hasLayerFlag(layer, LF_WRAP_X)) {
            if (layerData[layer][12] < 0) {
            	layerData[layer][12] = 0;
            } else {
                // A layer narrower than the screen ends at a negative position, because the left
                // clamp is not applied again: width 480 against screen 800 gives -320.
                if (layerData[layer][12] + sizes[0] > layerData[layer][4]) layerData[layer][12] = layerData[layer][4] - sizes[0];
            }
        }
        if (!hasLayerFlag(layer, LF_WRAP_Y)) {
            if (layerData[layer][13] < 0) {
            	layerData[layer][13] = 0;
            } else {
                if (layerData[layer][13] + sizes[1] > layerData[layer][5]) layerData[layer][13] = layerData[layer][5] - sizes[1];
            }
        }

    }
    
    /**
     * Creates the layer data structures and sets the screen and tile dimensions.
     */
    static void initLayers(int i, int j, int tilew, int tileh) {
        // Create the internal data structures
        sizes = new int[8];
        // Calling this again drops every loaded layer and buffer. The arguments are not read; the
        // sizes below are fixed.
        layerData  = new int[layerCount][15];
        layerTiles    = new byte[layerCount][2][];
        layerImages   = new Image[layerCount][1];
        layerGraphics = new Graphics[layerCount][1];
        tileSheets = new SpriteSheet[layerCount];

        // Screen dimension of the mobile phone
        sizes[0] = 800;
        // sizes[0] and sizes[1] are the screen width and height, and sizes[2] and sizes[5] are the
        // tile width and height. All pixel math in this class reads them.
        sizes[1] = 480;

        // Size of the tile in the layer
        sizes[2] = 24;
        sizes[4] = 0;
        sizes[5] = 24;
        sizes[7] = 0;

        // Every loading and drawing method does nothing until this is set.
        ready = true;
    }

    /**
     * Checks whether any of the given flag bits is set for the layer.
     */
    private static final boolean hasLayerFlag(int layer,int flags) {
        return (layerData[layer][14] & flags) != 0;
    }

    static final int getColumns(int layer) { return layerData[1][2]; }

    static final int getRows(int layer) { return layerData[1][3]; }

    
    /**
     * Sets or clears flag bits of a layer.
     * @param layer number of the index on the array layerData[]
     * @param flags the flag bits to change
     * @param on the toggle between on or off
     */
    private static final void setLayerFlag(int layer, int flags, boolean on) {
        if (on) {
        	layerData[layer][14] |= flags;
        } else {
        	layerData[layer][14] &= ~flags;
        }
    }

    /**
     *
     * @param layer the index of graphical tiles map to be used
     * @param hasImage if it is true, the holders for the buffer image and its graphics are created
     */
    private static void allocateLayer(int layer, boolean hasImage) {
        // If the layer structures have been initialized...
        if (ready) {
            // ...create the layer info array...
            layerData[layer] = new int[15];

            // Create the buffered Image and its Graphics
            if (hasImage) {
                layerImages[layer] = new Image[1];
                layerGraphics[layer] = new Graphics[1];
            }

            // ...create the map tile data structure...
            layerTiles[layer] = new byte[2][];

            // ...remove the layer's sprite sheet...
            tileSheets[layer] = null;
        }
    }

    static void createLayer(int layer) {
        // Passing true replaces the image holders, so any earlier buffer of this layer is dropped.
        allocateLayer(layer, true);
    }

    /**
     * data holds the column count at byte 0 and the row count at byte 2. tiles has two bytes per
     * cell, and att has one byte per cell or is null. A bufferIndex of -1 draws straight to the
     * screen, mirror set to Graphics.BOTTOM sets the mirror flag, and wrapX and wrapY wrap only
     * when they are 1.
     */
    static void loadLayer(int layer, byte[] data, byte[] tiles, byte[] att, SpriteSheet tileSheet, int bufferIndex, int mirror, int wrapX, int wrapY) {
        // allocateLayer is called with false so that the image holder is kept and a buffer of the
        // right size is reused. Data, flags and position start at zero.
        if (ready) {
            // Allocate space for the new layer
            allocateLayer(layer, false);

            // Store the index of the map tile data
            layerTiles[layer][0] = tiles;
            layerTiles[layer][1] = att;

            // Load the size of the layer in tiles
            layerData[layer][2] = ResourceGameCanvas.getShort(data, 0);
            layerData[layer][3] = ResourceGameCanvas.getShort(data, 2);

            // Store width and height of the layer in pixels
            layerData[layer][4] = layerData[layer][2] * sizes[2];
            // With 24-pixel tiles, 50 columns give a width of 1200 pixels.
            layerData[layer][5] = layerData[layer][3] * sizes[5];

            tileSheets[layer] = tileSheet;
            
            // If there is a buffer or graphics specified...
            if (bufferIndex > -1) {
            	// If anything in this block throws an Exception, the buffered flag stays clear and
            	// the layer is drawn tile by tile.
            	try {
            		// ...calculate layer width and height blocks of tile dimensions needed to fill entire screen area...
                    layerData[layer][6] = sizes[0] - sizes[0] % sizes[2] + (1 + ((sizes[0] % sizes[2] != 0) ? 1 : 0)) * sizes[2];
                    // The buffer is one tile larger than the screen, or two when the screen is not
                    // a whole number of tiles. Width is 792 + 2 * 24 = 840 (35 columns) and height
                    // is 480 + 24 = 504 (21 rows). Because the buffer is larger than the screen,
                    // the wrap test in drawLayers stays valid.
                    layerData[layer][7] = sizes[1] - sizes[1] % sizes[5] + (1 + ((sizes[1] % sizes[5] != 0) ? 1 : 0)) * sizes[5];
            		
            		// ...if a specific buffer image index has been given...
                    if (bufferIndex == layer) {
                        // ...create a buffered image of the buffer dimensions, unless
                        // one of that size already exists...
                        if (layerImages[layer][0] == null || layerImages[layer][0].getWidth() != layerData[layer][6] || layerImages[layer][0].getHeight() != layerData[layer][7]) {
                            // A buffer that already has the same size is kept across reloads.
                            layerImages[layer][0] = Image.createImage(layerData[layer][6], layerData[layer][7]);
                            layerGraphics[layer][0] = layerImages[layer][0].getGraphics();
                        }
                    } else {
                        // The layer at bufferIndex must already hold its own buffer. Its image and
                        // Graphics are shared by reference.
                        layerImages[layer][0] = layerImages[bufferIndex][0];
                        layerGraphics[layer][0] = layerGraphics[bufferIndex][0];
                    }

                    // Set the "buffered" flag...
                    setLayerFlag(layer, LF_BUFFER, true);
            	} catch (Exception ex) {
            		
            	}
            }

            // Invalidate the drawn columns and rows of the layer
            layerData[layer][10] = layerData[layer][8] = -1;
            // The -1 values make the next drawLayers call find the buffer out of date and repaint
            // it.
            layerData[layer][11] = layerData[layer][9] = -1;

            // Set the scroll ratios
            layerData[layer][0] = 1;
            // drawLayers skips a layer unless both ratios are 1.
            layerData[layer][1] = 1;

            // Define the layer's initial position
            layerData[layer][12] = 0;
            layerData[layer][13] = 0;

            // Set the wrapping flags of the layer, if necessary...
            setLayerFlag(layer, LF_WRAP_X, (wrapX == 1));
            setLayerFlag(layer, LF_WRAP_Y, (wrapY == 1));

            // ...check if the layer should be mirrored...
            setLayerFlag(layer, LF_MIRROR_VERTICAL, (mirror == Graphics.BOTTOM));
        }
    }

    static void loadLayerBuffered(int layer, byte[] size, byte[] tiles, byte[] att, SpriteSheet tileSheet, boolean isBuffered, int swidth, int wrapX, int wrapY) {
        // Layers loaded here never wrap vertically and are never mirrored, and swidth and wrapY
        // are not read. A buffered layer gets its own buffer.
        if (isBuffered) loadLayer(layer, size, tiles, att, tileSheet, layer, Graphics.TOP, wrapX, 0);
        else loadLayer(layer, size, tiles, att, tileSheet, -1, Graphics.TOP, wrapX, 0);
    }

    /**
     * x and y offset the drawing on screen. Layer -1 draws every layer in index order, so higher
     * layers paint over lower ones. For a buffered layer, g may be null to bring the buffer up to
     * date without drawing to the screen.
     */
    static void drawLayers(Graphics g, int x, int y, int layer) {
        if (ready) {
        	
        	int clipX = 0;
        	int clipY = 0;
        	int clipW = 0;
        	int clipH = 0;
        	
        	int scrWidth = sizes[0];
            int scrHeight = sizes[1];
        	
            if (g != null) {
                // The clip is saved because fragment and tile drawing change it; it is restored at
                // the end.
                clipX = g.getClipX();
                clipY = g.getClipY();
                clipW = g.getClipWidth();
                clipH = g.getClipHeight();
            }
            
            if(layer == - 1){
                for (int l = 0; l < layerCount; l++) {
                    drawLayers(g, x, y, l);
                }
            	return;
            }
        	
            // Only layers with both scroll ratios equal to 1 are drawn
            if (layerData[layer][0] != 1 || layerData[layer][1] != 1) return;
            	
            	int layerX = layerData[layer][12], layerY = layerData[layer][13];
            	if (hasLayerFlag(layer, LF_BUFFER)) {
            		// Subtracting a tile before dividing puts negative positions in the column to
            		// the left: -10 becomes -34 / 24 = -1, where -10 / 24 would give 0.
            		int scrX = layerX < 0? layerX - sizes[2]: layerX,
                            scrY = layerY < 0? layerY - sizes[5]: layerY,
                       startCol = scrX / sizes[2],
                       startRow = scrY / sizes[5],
                        lastCol = startCol + (layerData[layer][6] / sizes[2]) - 1,
                        lastRow = startRow + (layerData[layer][7] / sizes[5]) - 1;
            		//...check if the buffer is desynchronized...
                    if (layerData[layer][8] != startCol || layerData[layer][10] != lastCol) {
                        // lastCol and lastRow are the last column and row the buffer holds,
                        // startCol + 34 and startRow + 20. drawTiles draws count + 1 columns, so
                        // passing toCol - fromCol covers fromCol to toCol inclusive: moving from
                        // 0..34 to 2..36 repaints 35 and 36.
                        int fromCol, toCol;
                        
                        // When scrolled right, every column is repainted if the old range ends
                        // before the new start; otherwise only the columns past the old last one
                        // are repainted.
                        if (layerData[layer][8] < startCol || layerData[layer][10] < lastCol) {
                            if (layerData[layer][10] < startCol) {
                                fromCol = startCol;
                                toCol = lastCol;
                            } else {
                                fromCol = layerData[layer][10] + 1;
                                toCol = lastCol;
                            }
                        } else {	
                            // When scrolled left, every column is repainted if the old start lies
                            // past the new end; otherwise only the columns before the old start
                            // are repainted.
                            if (layerData[layer][8] > lastCol) {
                                fromCol = startCol;
                                toCol = lastCol;
                            } else {
                                fromCol = startCol;
                                toCol = layerData[layer][8] - 1;
                            }
                        }

                        // ...repaint the layer in the buffer...
                        drawTiles(layerGraphics[layer][0], layer, fromCol, startRow, toCol - fromCol, lastRow - startRow, 0, 0);

                        // ...store the last drawn column and row...
                        layerData[layer][8]  = startCol;
                        layerData[layer][10] = lastCol;
                    }
                    // Rows follow the same rules, over the full column range just stored.
                    if (layerData[layer][9] != startRow || layerData[layer][11] != lastRow) {
                        int fromRow, toRow;
                        if (layerData[layer][9] < startRow || layerData[layer][11] < lastRow) {
                            if (layerData[layer][11] < startRow) {
                                fromRow = startRow;
                                toRow = lastRow;
                            } else {
                                fromRow = layerData[layer][11] + 1;
                                toRow = lastRow;
                            }
                        } else {
                            if (layerData[layer][9] > lastRow) {
                                fromRow = startRow;
                                toRow = lastRow;
                            } else {
                                fromRow = startRow;
                                toRow = layerData[layer][9] - 1;
                            }
                        }

                        // Redraw the layer into the buffer
                        drawTiles(layerGraphics[layer][0], layer, startCol, fromRow, lastCol - startCol, toRow - fromRow, 0, 0);

                        // Store the last drawn column and row
                        layerData[layer][9]  = startRow;
                        layerData[layer][11] = lastRow;
                    }

                    // ...if the graphics object is not null...
                    if (g != null) {
                        // ...compute the next corrections in each dimension...
                        while (layerX < 0) layerX += layerData[layer][6];
                        while (layerY < 0) layerY += layerData[layer][7];
                        // After the loops both positions are non-negative, so % gives the buffer
                        // position of the screen's top-left corner.
                        int offX = layerX % layerData[layer][6], offY = layerY % layerData[layer][7];
                        // rightX > offX means the screen fits without wrapping. At position 100,
                        // offX is 100 and rightX is 900 % 840 = 60, so 740 pixels come from buffer
                        // x 100 and 60 pixels from buffer x 0, drawn at screen x 740.
                        int rightX = (layerX + scrWidth) % layerData[layer][6], bottomY = (layerY + scrHeight) % layerData[layer][7];

                        /*
                         * The screen is composed out of up to 4 fragments of the
                         * wrapping buffer. This involves calculating the offset and
                         * dimension of each of the fragments composing the screen.
                         *
                         * Check the cases:
                         */

                        // ...if the visible area doesn't wrap horizontally...
                        if (rightX > offX) {
                            // ...and doesn't wrap vertically either...
                            if (bottomY > offY) {
                                // !!! CASE 1 !!!
                                drawLayerRegion(g, layer, offX, offY, scrWidth, scrHeight, x, y);
                            } else {
                                // !!! CASE 2 !!!
                                drawLayerRegion(g, layer, offX, offY, scrWidth, scrHeight - bottomY, x, y);
                                drawLayerRegion(g, layer,    offX,       0, scrWidth,        bottomY, x, scrHeight - bottomY + y);
                            }
                        } else {
                            // ...if it wraps only horizontally...
                            if (bottomY > offY) {
                                // !!! CASE 3 !!!
                                drawLayerRegion(g, layer, offX, offY, scrWidth - rightX, scrHeight, x, y);
                                drawLayerRegion(g, layer, 0, offY,         rightX, scrHeight,  scrWidth - rightX + x, y);
                            } else {
                                // ...it wraps in both dimensions, so four fragments are drawn...
                                // !!! CASE 4 !!!
                                drawLayerRegion(g, layer,    offX,    offY, scrWidth - rightX, scrHeight - bottomY, x, y);
                                drawLayerRegion(g, layer,    offX,       0, scrWidth - rightX,           bottomY, x, scrHeight - bottomY + y);
                                drawLayerRegion(g, layer,       0,    offY,         rightX, scrHeight - bottomY, scrWidth - rightX + x, y);
                                drawLayerRegion(g, layer,       0,       0,         rightX,           bottomY, scrWidth - rightX + x, scrHeight - bottomY + y);
                            }
                        }
                    }
                }
                else
                {
                    // Calculate the starting point column and row of the layer to be drawn
                	int scrX = layerX < 0? layerX - sizes[2]: layerX,
                        scrY = layerY < 0? layerY - sizes[5]: layerY,
                        startCol = scrX / sizes[2],
                        startRow = scrY / sizes[5];

                    // Store the calculated view corner values
                    int cols = scrWidth / sizes[2];
                    // These round up: 800 / 24 gives 34 columns and 480 / 24 gives 20 rows, and
                    // drawTiles adds one more of each. At layerX 30 drawing starts at column 1,
                    // placed 6 pixels left of x.
                    if (cols * sizes[2] < scrWidth) cols++;
                    int rows = scrHeight / sizes[5];
                    if (rows * sizes[5] < scrHeight) rows++;
                    
                    // Draw the current layer on screen (at x, y), using (startCol, startRow) as the top-left corner
                    drawTiles(g, layer, startCol, startRow, cols, rows, startCol * sizes[2] - layerX + x, startRow * sizes[5] - layerY + y);
                }

                // Restore the graphics object's clip if a graphics object was given...
                if (g != null) g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    private static void drawLayerRegion(Graphics g, int layer, int offX, int offY, int width, int height, int x, int y) {
    	// The clip limits the whole-buffer draw to this fragment, and anchor 0 is top-left in
    	// MIDP. The clip is left set for the caller to restore.
    	g.setClip(x, y, width, height);
    	g.drawImage(layerImages[layer][0], x - offX, y - offY, 0);
    }

    static void setTileAttribute(int tile, int layerIndex, int attribute) {
    }

    /**
     * Invalidates the drawn columns and rows of layer 1.
     */
    static void resetLayerCache(int iw) {
        if (ready) {
            // This affects layer 1 only, and the argument is not read. The next drawLayers call
            // repaints that layer's buffer.
            layerData[1][8] = -1;
            layerData[1][9] = -1;
            layerData[1][10] = -1;
            layerData[1][11] = -1;
        }
    }

    private static boolean enabled = false;
    private static boolean ready   = false;
    private static int lastLayerX = -1;
    private static int lastLayerY = -1;
    private static int updateCount = 0;

    static void idleWait() {
        try {
            // ...wait a bit...
            for (int i = 0; i < loopLimit; i++);
        } catch (Exception ex) {
            // ...ignore...
        }
    }

    private static void drawTiles(Graphics g, int layer, int startCol, int startRow, int drawnCols, int drawnRows, int x, int y) {
        boolean buffered = hasLayerFlag(layer, LF_BUFFER);
        boolean wrapX    = hasLayerFlag(layer, LF_WRAP_X);
        boolean wrapY    = hasLayerFlag(layer, LF_WRAP_Y);
        int cols   = layerData[layer][2];
        int rows   = layerData[layer][3];
        byte[] tiles   = layerTiles[layer][0];
        byte[] att  = layerTiles[layer][1];
        int tileW  = sizes[2];
        int tileH  = sizes[5];

        // Map the drawing position into the wrapping buffer
        if (buffered) {
            // Buffered drawing targets the ring buffer: column 40 maps to 960 % 840 = 120. Java's
            // % keeps the sign, so column -1 gives -24, which is moved to 816 below.
            x = startCol * sizes[2] % layerData[layer][6] + x;
            y = startRow * sizes[5] % layerData[layer][7] + y;
        }

        if (buffered) {
            if (x < 0) x += layerData[layer][6];
            if (y < 0) y += layerData[layer][7];
        }

        // ...make sure that the offset doesn't overflow...
        if (wrapX) {
            // ...make sure it doesn't underflow...
            while (startCol < 0) startCol += cols;
            // ...make sure it doesn't overflow...
            while (startCol >= cols) startCol -= cols;
        } else {
            //...check the left boundary of the layer...
            if (startCol < 0) {
                // On an axis that doesn't wrap, the range is clipped to the layer, and a count
                // below zero draws nothing.
                drawnCols += startCol;
                // The drawing point moves past the clipped columns, inside the ring when buffered.
                x -= startCol * tileW;
                if (buffered) x %= layerData[layer][6];
                startCol   = 0;
            }

            // ...and then the right boundary...
            if (startCol + drawnCols >= cols) drawnCols = cols - startCol;
        }

        if (wrapY) {
            // ...make sure it doesn't underflow...
            while (startRow < 0) startRow += rows;
            // ...make sure it doesn't overflow...
            while (startRow >= rows) startRow -= rows;
        } else {
            //...check the top boundary of the layer...
            if (startRow < 0) {
                drawnRows += startRow;
                y -= startRow * tileH;
                if (buffered) y %= layerData[layer][7];
                startRow   = 0;
            }

            // ...and then the bottom boundary...
            if (startRow + drawnRows >= rows) {
                drawnRows = rows - startRow;
                // Nothing is drawn when the start row is the one just past the layer.
                if (drawnRows == 0) return;
            }
        }

        // ...for each map row to draw...
        while (drawnRows-- >= 0) {
            // ...for each column to draw...
            int startX = x, colsLeft = drawnCols, col = startCol;
            // Both loops run count + 1 times, since the test reads the value before the decrement.
            while (colsLeft-- >= 0) {
                // ...compute the absolute tile index...
                int index = col + startRow * cols;

                // ...make sure that there is a tile to draw at this location...
                if ((index << 1) < tiles.length) {
                    // Cells past the end of the tile data are skipped rather than read.
                    int tile = ResourceGameCanvas.getShort(tiles, index << 1) & 0xffff;
                    // ...skip empty tiles...
                    if (tile != 0xffff) {
                        // ...draw the tile...
                        int attribute = (att == null) ? 0 : att[index] & 0xff;
                        // In the other draw mode, attribute bits 0 and 1 move the drawing point
                        // one tile right and one tile down before drawTileTransformed.
                        if (tileSheets[layer].getDrawMode() == 0) {
                            tileSheets[layer].drawTile(g, tile, startX, y, attribute);
                        } else {
                            int drawX = startX, drawY = y;
                            if ((attribute & 1) != 0) drawX += sizes[2];
                            if ((attribute & 2) != 0) drawY += sizes[5];
                            tileSheets[layer].drawTileTransformed(g, tile, drawX, drawY, attribute);
                        }
                    } else if (buffered) {
                        // The buffer still holds what was drawn there before: an empty cell is
                        // cleared to black.
                        g.setColor(0);
                        g.fillRect(startX, y, tileW, tileH);
                    }
                }

                // ...move to the next column...
                if (++col >= cols) {
                    // Past the last column, a wrapping layer continues at column 0 and a
                    // non-wrapping one ends the row.
                    if (wrapX) {
                        col = 0;
                    } else {
                        break;
                    }
                }

                startX += tileW;
                // In the buffer, positions wrap at the buffer width and height, matching the ring
                // layout drawLayers reads.
                if (buffered && startX >= layerData[layer][6]) startX = 0;
            }

            // ...move to the next row...
            if (++startRow >= rows) {
                if (wrapY) {
                    startRow = 0;
                } else {
                    break;
                }
            }

            y += tileH;
            if (buffered && y >= layerData[layer][7]) y = 0;
        }
    }
    
    final int getSequence() {
        return sequence;
    }

    /**
     * Without a sequence the result is -1, and frame and timer are left unchanged.
     */
    final int setFrame(int newFrameIndex) {
        // If there is no sequence currently active...
        if (sequence < 0) {
            // ...force the frame index to -1...
            newFrameIndex = -1;
        } else {
            // ...calculate the number of frames in the animation...
            final int numFrames = getFrameCount();

            // ...deal with out-of-bounds offsets...
            while (newFrameIndex >= numFrames) newFrameIndex -= numFrames;

            // ...set the new frame with the computed offset...
            frame = newFrameIndex;

            // ...and reset the animation timer values...
            frameTimer = 0;
        }

        // ...return the new frame index...
        return newFrameIndex;
    }

    final int getFrame() {
        return frame;
    }

    final void playLooped(int sequenceIndex) {
        startSequence(sequenceIndex, -1);
    }

    /**
     * Restarting the sequence that is already playing is ignored, so calling this every tick does
     * not reset it.
     */
    final void startSequence(int sequenceIndex, int numRepeats) {
        // Do nothing if the sequence is already running
        if (!(!finished && sequenceIndex == sequence)) {
            // Set the starting sequence and frame
            sequence = sequenceIndex;
            setFrame(0);

            // Set the number of times to repeat the animation before terminating
            repeatsLeft = numRepeats - 1;
            // numRepeats counts total plays. A value of 1 gives repeatsLeft 0 and plays once; 0 or
            // -1 give a negative count, which loops forever.
            finished = false;
        }
    }

    final int getFrameCount() {
    	return (sequence >= 0) ? frameSet.getFrameCount(sequence) : -1;
    }
    
    /**
     * Renders the current frame of the animation to the game's graphics
     * context. If the animation is not playing a sequence, this method draws
     * nothing.
     */
    final void drawSprite() {
        // If there is a sequence being played...
        if (sequence >= 0) {
            // The effect is set only for this draw and cleared straight after, so it does not
            // carry over to other drawing.
            if (effectId != -1) {
                // Set the effect flag
                ResourceGameCanvas.setFlag(11);
                // ..and set its effect index...
                ResourceGameCanvas.setPaletteParam(11, 1, effectId);
            }
            // ...draw the current frame...
            frameSet.drawFrame(ResourceGameCanvas.graphics, sequence, frame, posX, posY, transform, 0, 0);
            // ..and clear the effect again
            if (effectId != -1) ResourceGameCanvas.clearFlags();
        }
    }

    /**
     * Creates an animation with no sprite data and no active sequence.
     */
    TileLayers() {
    	resetState();
    }

    /**
     * Creates an animation for the given sprite data at the given position,
     * with no active sequence.
     */
    TileLayers(SpriteSheet frameset, int posx, int posy) {
        // Set up the initial animation values
    	resetState();

        // Sets the physical position of the animation to the specified
        // coordinates.
    	this.posX = posx;
        this.posY = posy;

        // Set the animation frame set data
        this.frameSet = frameset;
        // With no sequence, this only sets repeatsLeft to -2 and clears finished; isFinished still
        // reports true.
        startSequence(-1, -1);
    }

    /**
     * Resets the the animation controller.
     */
    private void resetState() {
        // Reset the animation structures
    	posX = 0;
        posY = 0;
        sequence = -1;
        frame = 0;
        frameSet = null;
        transform  = 0;
        frameTimer  = 0;
        repeatsLeft = 1;
        finished = true;
        effectId = -1;

    }

    /**
     * Returns the length (in time units) of the current frame of the currently
     * selected sequence. If no sequence is currently active, zero is returned.
     */
    private int nextFrameTime() {
        // Frame durations are scaled by 66, so a duration of 2 lasts 132 units.
        return (sequence >= 0) ? frameSet.getFrameDuration(sequence, frame) * frameMultiplier : 0;
    }

    /**
     * Advances the animation by the specified number of milliseconds, switching
     * frames within the current sequence if needed. It will also wrap around,
     * making repeats and setting termination flags, if needed.
     */
    final void advance(int dt) {
        if (!finished && sequence >= 0) {
            frameTimer += dt;
            // Leftover time carries over, so one call can pass several frames: at 132 units per
            // frame, dt 300 moves on two frames with 36 units left.
            for (int time = nextFrameTime(); frameTimer >= time; time = nextFrameTime()) {
                frameTimer -= time;
                // If the animation has not yet reached the end of the sequence...
                if (frame < (frameSet.getFrameCount(sequence) - 1)) ++frame;
                    // ...if it has reached the sequences' end...
                else if (repeatsLeft == 0) {
                    finished = true;
                    return;
                } else {
                    // A negative count is never decremented, so the sequence repeats forever.
                    if (repeatsLeft > 0) repeatsLeft--;
                    frame = 0;
                }
            }
        }
    }

    /**
     * Returns true if no sequence is active or if the sequence has been
     * terminated. A sequence repeating forever is never finished.
     */
    final boolean isFinished() {
        // A sequence that repeats forever never reports finished.
        return (sequence < 0) ? true : (repeatsLeft < 0) ? false : finished;
    }

}
