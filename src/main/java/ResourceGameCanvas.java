/*
 * Runs a fixed-rate game loop on a full-screen MIDP canvas and gives the subclass's renderFrame
 * its input, frame timing, fixed-point math, drawing helpers and resource loading. A thread
 * started by start() repaints about every 66 ms. Each paint snapshots key state, computes a
 * clamped frame delta and calls renderFrame with the paint Graphics stored in the static graphics
 * field. Resources come from bundle files split into chunk files; each chunk file starts with an
 * offset table and holds entries that are raw or LZMA-compressed, and compressed entries are
 * decoded in memory by a built-in range decoder before typed arrays or string tables are parsed
 * from them. All state is static and shared, and loadTables must fill the sine and square-root
 * tables before the angle and root helpers run.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.util.ContextHolder;

/**
 * Subclasses supply renderFrame. The constructor makes the canvas current and full screen, and
 * stores it in the static instance field.
 */
public abstract class ResourceGameCanvas extends Canvas implements Runnable
{

    static ResourceGameCanvas instance;
    /**
     * Sets the size of keyStates and keyHeld, so every index stored in keyCodeMap and keyAliasMap
     * must be below it.
     */
    static final int NUM_KEYS = 20;
    /**
     * Set to the paint Graphics before each renderFrame call, so the drawing wrappers below only
     * work while a paint runs.
     */
    public static Graphics graphics = null;
    /**
     * Milliseconds between the last two paints, clamped to 0..1000 in paint.
     */
    static int frameDelta;
    private static long lastPaintTimestamp;
    private static Graphics paintGraphics = null;
    private static long lastPaintTime;
    private static long startTime;
    /**
     * Per-frame snapshot copied from keyHeld at the start of each paint: 0 is idle, 1 is the first
     * frame of a press, larger values mean still held, and a negative value appears for the one
     * frame after a release.
     */
    private static byte keyStates[];
    /**
     * Live counter written by the key callbacks and advanced by paint: positive while down,
     * negated on release.
     */
    private static byte keyHeld[];
    static boolean needsRepaint;
    private static int screenWidth = 800;
    private static int screenHeight = 480;
    /**
     * Below zero the run loop stops and start() may start a new one. The constructor sets -1.
     */
    private static int state;
    /**
     * Target milliseconds per loop pass, roughly 15 passes a second.
     */
    private static int frameDelay = 66;
    /**
     * True while a paint runs or before run() begins, which makes paint skip the frame body.
     */
    private static boolean paintPending;
    static boolean paused;
    private static int elapsed;
    private static int frameCount;
    private static Image tileImage;
    private static int tintColor;
    private static int tintBuffer[];
    /**
     * Fixed-point values carry 8 fractional bits, so 256 stands for 1.0.
     */
    private static int scale = 256;
    private static int fullScale = 256;
    /**
     * These depend on fullScale, which is declared above and so is initialised first.
     * toScreenScale maps degrees onto a 256-step circle, giving 64, 128, 192 and 256.
     */
    private static int angle90 = toScreenScale(90);
    private static int angle180 = toScreenScale(180);
    private static int angle270 = toScreenScale(270);
    private static int angle360 = toScreenScale(360);
    /**
     * Built on first use: an arctangent table of scale + 1 entries, indexed by a tangent scaled by
     * 256.
     */
    private static int angleTable[];
    private static int horizon = 804;
    /**
     * divideScale(256, 360) rounds 256/360 in 8-bit fixed point: 131072 / 360 is 364, plus 1 is
     * 365, halved is 182.
     */
    private static final int scaledUnit = divideScale(256, 360);
    /**
     * Loaded by loadTables from bundle entry 0. sine reads indices 0..angle90 from it.
     */
    private static int sinTable[];
    /**
     * Absolute byte offset of each entry of the current chunk within its file, plus one end
     * offset.
     */
    private static int offsetTable[];
    /**
     * Loaded by loadTables from bundle entry 1. squareRoot indexes it with values up to 255.
     */
    private static int shiftTable[];
    private static final int NO_VALUE = -9999;
    static MIDlet midlet;
    /**
     * Charset used by getString. Any value other than UTF-8 is decoded through the platform String
     * constructor.
     */
    private static String charsetName = "UTF-8";
    private static String langEn = "EN";
    private static String langDe = "DE";
    private static String langFr = "FR";
    private static String langIt = "IT";
    private static String langEs = "ES";
    private static String langBr = "BR";
    private static String langPt = "PT";
    private static String langJp = "JP";
    private static String langCn = "CN";
    private static String langKr = "KR";
    private static String langRu = "RU";
    private static String langTr = "TR";
    private static String langPl = "PL";
    private static String langCz = "CZ";
    private static String langNl = "NL";
    static private boolean initialized = false;
    static private int flags = 0;
    /**
     * initEffects allocates only row 11, which holds the mode, the scale percent and the opacity.
     */
    static private int paletteParams[][] = null;
    static private Image backImage = null;
    static private Graphics bufferGraphics = null;
    static private int flagsMask = 0;
    static private int layerMask = 0;
    /**
     * Created by seedRandom. randomRange and nextRandom need it.
     */
    private static Random random;
    static int bufferWidth;
    static int bufferHeight;
    private static byte skipBuffer[];
    private static Display display;
    private static RecordStore recordStore;
    static boolean lastProcessAlpha;
    static int entryKind;
    private Image backImageInstance;
    private Graphics backGraphics;
    private long lastTick;
    private static InputStream dataStream = null;
    private static String currentBundle = null;
    /**
     * Index of the chunk whose file dataStream reads and whose table offsetTable holds.
     */
    private static int currentChunk;
    private static int inputLength;
    /**
     * LZMA decoder state shared by decodeChunk, decodeBit and nextInput: the input bytes, the read
     * position, and the range coder's code and range.
     */
    private static byte compressed[];
    private static int inputPos;
    private static long code;
    private static long range;
    /**
     * Bytes consumed from dataStream since it was opened. seekChunk compares this with entry
     * offsets to skip forward or to reopen.
     */
    private static int bytesRead;
    /**
     * Bytes consumed through readUnsignedByte and readFully. Callers that read straight from
     * dataStream add it to bytesRead.
     */
    private static int readCount = 0;
    /**
     * Index of the first entry held by each chunk. Chunk n above 0 is read from the file named
     * bundle + "." + n.
     */
    private static short chunkOffsets[];
    /**
     * Adaptive 11-bit bit probabilities. Each starts at 1024, which is one half.
     */
    private static short probs[];
    private static byte output[];
    /**
     * While positive, paint clears all key input each frame and subtracts the frame delta.
     * Integer.MAX_VALUE blocks input without counting down.
     */
    private static int timer;
    /**
     * Set by seekChunk from the entry's marker byte.
     */
    private static boolean compressedFlag;
    private static short entryCount;
    private static short chunkCount;
    private static byte cachedBlocks[][];
    /**
     * keyCodeMap is searched first and keyAliasMap only when it has no entry. Both map key codes
     * to key indices.
     */
    private static Hashtable keyCodeMap;
    private static Hashtable keyAliasMap;
    private static int stringCount;
    private static int stringOffsets[];
    private static byte stringData[];
    /**
     * When set, getString serves from this array and ignores stringOffsets and stringData.
     */
    private static String strings[];

    public ResourceGameCanvas(MIDlet midlet, Display display)
    {
        backImageInstance = null;
        backGraphics = null;
        instance = this;
        state = -1;
        paintPending = true;
        ResourceGameCanvas.midlet = midlet;
        ResourceGameCanvas.display = display;
        // enterFullscreen reads the static display, so display is assigned before the call.
        enterFullscreen();
        keyAliasMap = new Hashtable();
        keyCodeMap = new Hashtable();
        keyCodeMap.put(new Integer(KEY_NUM0), new Integer(6));
        keyCodeMap.put(new Integer(KEY_NUM1), new Integer(7));
        keyCodeMap.put(new Integer(KEY_NUM2), new Integer(1));
        keyCodeMap.put(new Integer(KEY_NUM3), new Integer(9));
        keyCodeMap.put(new Integer(KEY_NUM4), new Integer(3));
        keyCodeMap.put(new Integer(KEY_NUM5), new Integer(5));
        keyCodeMap.put(new Integer(KEY_NUM6), new Integer(4));
        keyCodeMap.put(new Integer(KEY_NUM7), new Integer(13));
        keyCodeMap.put(new Integer(KEY_NUM8), new Integer(2));
        keyCodeMap.put(new Integer(KEY_NUM9), new Integer(15));
        keyCodeMap.put(new Integer(KEY_POUND), new Integer(17));
        keyCodeMap.put(new Integer(KEY_STAR), new Integer(16));
        keyCodeMap.put(new Integer(SoftKeys.LEFT_SOFT_KEY), new Integer(18));
        keyCodeMap.put(new Integer(SoftKeys.RIGHT_SOFT_KEY), new Integer(19));
        keyAliasMap.put(new Integer(-5), new Integer(5));
        keyAliasMap.put(new Integer(-1), new Integer(1));
        keyAliasMap.put(new Integer(-2), new Integer(2));
        keyAliasMap.put(new Integer(-3), new Integer(3));
        keyAliasMap.put(new Integer(-4), new Integer(4));
        // Baselines for the first frameDelta and for the sleep timing in run().
        startTime = System.currentTimeMillis();
        lastTick = startTime;
    }

    /**
     * Replaces any existing mapping for keyCode. keyId must be below NUM_KEYS because it indexes
     * the key arrays.
     */
    public static void mapKey(boolean flag, int keyCode, int keyId)
    {
        Integer code = new Integer(keyCode);
        if (keyCodeMap.get(code) != null) {
            keyCodeMap.remove(code);
        }
        keyCodeMap.put(code, new Integer(keyId));
    }

    /**
     * Key codes in neither map return 0, so they all share key index 0.
     */
    private static byte keyToIndex(int keyCode)
    {
        Integer key = new Integer(keyCode);
        Integer value = (Integer) keyCodeMap.get(key);
        byte keyIndex = 0;

        if (value != null) {
            keyIndex = (byte) value.intValue();
        } else {
            value = (Integer) keyAliasMap.get(key);
            if (value != null) {
                keyIndex = (byte) value.intValue();
            }
        }
        return keyIndex;

    }

    public static boolean isHeld(int keyIndex)
    {
        return (keyStates[keyIndex] > 0);
    }

    /**
     * True only in the first painted frame after a press, because paint raises keyHeld to 2 right
     * after copying 1.
     */
    public static boolean isJustPressed(int keyIndex)
    {
        return (keyStates[keyIndex] == 1);
    }

    /**
     * Negative for exactly one frame: paint copies the negated count and then clears keyHeld.
     */
    public static boolean isReleased(int keyIndex)
    {
        return (keyStates[keyIndex] < 0);
    }

    /**
     * Scans from index 19 down, so the highest-numbered key wins, and returns -1 when no key
     * matches. The two methods below work the same way.
     */
    public static int findLastPressed()
    {
        for (int i = NUM_KEYS; --i >= 0; ) {
            if (keyStates[i] > 0) {
                return i;
            }
        }
        return -1;
    }

    public static int findLastReleased()
    {
        for (int i = NUM_KEYS; --i >= 0; ) {
            if (keyStates[i] < 0) {
                return i;
            }
        }
        return -1;
    }

    public static int findLastJustPressed()
    {
        for (int i = NUM_KEYS; --i >= 0; ) {
            if (keyStates[i] == 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Converts an integer to 8.8 fixed point: 3 becomes 768.
     */
    static final int toFixed(int i)
    {
        return i << 8;
    }

    /**
     * Converts degrees to the 256-step circle: 45 gives 45 * 256 / 360 = 32.
     */
    static final int toScreenScale(int i)
    {
        return (i * fullScale) / 360;
    }

    /**
     * Rounds half up back to an integer: 640 (2.5) plus 128 is 768, and shifting gives 3.
     */
    static final int roundFixed(int i)
    {
        return (i + (scale >> 1)) >> 8;
    }

    /**
     * Returns a/b in 8.8 fixed point, rounded to nearest. The quotient is taken at twice the
     * precision, 1 is added, and the extra bit is shifted out. For 1 and 3: 512 / 3 = 170, plus 1
     * is 171, halved is 85, about 0.332.
     */
    static int divideScale(int a, int b)
    {
        return (int) (((long) a << 8 << 1) / b + 1L) >> 1;
    }

    /**
     * Multiplies two 8.8 values with rounding, in a long so the product cannot overflow. 1.5 (384)
     * times 2.0 (512) is 196608; adding 128 and shifting by 8 gives 768, which is 3.0.
     */
    static int multiplyScale(int a, int b)
    {
        long product = (long) a * b;
        product += scale >> 1;
        return (int) (product >> 8);
    }

    static int subtractInts(int a, int b)
    {
        return (int) ((long) a - b);
    }

    static int addInts(int a, int b)
    {
        return (int) ((long) a + b);
    }

    /**
     * Returns a value from start to end - 1 when end is above start, for example 3 to 6 for (3,
     * 7). Equal bounds return start. seedRandom must have run first.
     */
    static int randomRange(int start, int end)
    {
        if (end != start) {
            int range = random.nextInt();
            if (range < 0) {
                range = -range;
            }
            range %= end - start;
            return start + range;
        } else {
            return start;
        }
    }

    /**
     * Returns the direction of (dx, dy) on the 256-step circle, with positive dy at angle90. The
     * first call builds angleTable, which needs sinTable from loadTables.
     */
    static int computeAngle(int dx, int dy)
    {
        if (angleTable == null) {
            angleTable = new int[scale + 1];
            // With scale at 256, each entry i above 0 becomes findSegment(0, angle90, i), the step
            // whose scaled tangent brackets i. Entry 0 is 0.
            for (int i = 0; i < scale + 1; ++i)
                if (scale > 0) {
                    if (i > 0) {
                        angleTable[i] = findSegment(0, angle90, (i * scale) / scale);
                    } else {
                        if (i == 0) {
                            angleTable[i] = 0;
                        } else {
                            angleTable[i] = findSegment(angle270, angle360, (i * scale) / scale);
                        }
                    }
                } else {
                    if (scale == 0) {
                        if (i > 0) {
                            angleTable[i] = angle90;
                        } else {
                            if (i == 0) {
                                angleTable[i] = 0;
                            } else {
                                angleTable[i] = angle270;
                            }
                        }
                    } else {
                        if (i > 0) {
                            angleTable[i] = findSegment(angle90, angle180, (i * scale) / scale);
                        } else {
                            if (i == 0) {
                                angleTable[i] = angle180;
                            } else {
                                angleTable[i] = findSegment(angle180, angle270, (i * scale) / scale);
                            }
                        }
                    }
                }
        }
        int angle;
        // Axis directions are handled first, so no branch below divides by zero. (0, 0) yields 0.
        if (dx == 0) {
            if (dy > 0) {
                angle = angle90;
            } else {
                if (dy == 0) {
                    angle = 0;
                } else {
                    angle = angle270;
                }
            }
        } else {
            // Each octant divides the smaller magnitude by the larger, which keeps the table index
            // within 0..256, then reflects the table angle. For (10, 5) the index is 5 * 256 / 10
            // = 128, the entry for a tangent of one half, and it is used directly. For (5, 10) the
            // same entry is subtracted from angle90.
            if (dx > 0) {
                if (dy >= 0) {
                    if (dx >= dy) {
                        angle = angleTable[(dy * scale) / dx];
                    } else {
                        angle = angle90 - angleTable[(dx * scale) / dy];
                    }
                } else {
                    // Negative dy mirrors the angle below angle360 or above angle270.
                    final int dy_inverted = -dy;
                    if (dx >= dy_inverted) {
                        angle = angle360 - angleTable[(dy_inverted * scale) / dx];
                    } else {
                        angle = angle270 + angleTable[(dx * scale) / dy_inverted];
                    }
                }
            } else {
                final int dx_inverted = -dx;
                if (dy >= 0) {
                    if (dx_inverted >= dy) {
                        angle = angle180 - angleTable[(dy * scale) / dx_inverted];
                    } else {
                        angle = angle90 + angleTable[(dx_inverted * scale) / dy];
                    }
                } else {
                    final int dy_inverted = -dy;
                    if (dx_inverted >= dy_inverted) {
                        angle = angle180 + angleTable[(dy_inverted * scale) / dx_inverted];
                    } else {
                        angle = angle270 - angleTable[(dx_inverted * scale) / dy_inverted];
                    }
                }
            }
        }
        return angle;
    }

    private static int segmentBoundary(int angle)
    {
        // The tangent scaled by 256, which rises across the quarter turn as the table's ratios do.
        final int cosineMagnitude = cosine(angle);
        if (cosineMagnitude == 0) {
            // A zero cosine would divide by zero, so it returns the largest int as a boundary no
            // target can reach.
            return Integer.MAX_VALUE;
        }
        return (sine(angle) << 8) / cosineMagnitude;
    }

    /**
     * Scans start..end-1 for the step i whose interval [tan(i), tan(i+1)) holds target. It calls
     * sine, so sinTable must be loaded.
     */
    private static int findSegment(int start, int end, int target)
    {
        for (int i = start; i < end; i++) {
            if (segmentBoundary(i) <= target && target < segmentBoundary(i + 1)) {
                return i;
            }
        }
        // When no interval matches, it returns whichever quarter-turn mark the range touches, or 0
        // if it touches neither.
        if (start == angle90 || end == angle90) {
            return angle90;
        }
        if (start == angle270 || end == angle270) {
            return angle270;
        }
        return 0;
    }

    /**
     * cosine(0) is sine(64), the top sinTable entry.
     */
    static final int cosine(int angle)
    {
        return sine(angle90 - angle);
    }

    static int sine(int angle)
    {
        // The mask relies on angle360 being a power of two (256), so any angle, negative ones
        // included, wraps into 0..255. sinTable must hold angle90 + 1 = 65 entries.
        angle &= angle360 - 1;
        int result;
        // Folds each quadrant onto the first: 100 reads sinTable[28], 150 reads -sinTable[22], and
        // 200 reads -sinTable[56].
        if (angle <= angle90) {
            result =  sinTable[angle];
        } else if (angle < angle180) {
            result =  sinTable[angle180 - angle];
        } else if (angle <= angle270) {
            result =  -sinTable[angle - angle180];
        } else {
            result =  -sinTable[angle360 - angle];
        }
        return result;
    }

    // Square root looked up in shiftTable
    static int squareRoot(int value)
    {
        // Each branch shifts the value right by an even count 2k so the index falls in 64..255
        // (0..255 for small values), using root(v) = root(v >> 2k) << k. The table's factor of 16
        // is folded into the final shift, k - 4, which fits shiftTable[i] holding 16 times the
        // root of i. For 10000 the index is 10000 >> 6 = 156 and the entry is halved. Negative
        // input returns 0.
        return value >= 65536
               ? value >= 16777216
                 ? value >= 268435456 ? value >= 1073741824 ? shiftTable[value >> 24] << 8 : shiftTable[value >> 22] << 7
                   : value >= 67108864 ? shiftTable[value >> 20] << 6 : shiftTable[value >> 18] << 5
                 : value >= 1048576 ? value >= 4194304 ? shiftTable[value >> 16] << 4 : shiftTable[value >> 14] << 3
                   : value >= 262144 ? shiftTable[value >> 12] << 2 : shiftTable[value >> 10] << 1
               : value >= 256
                 ? value >= 4096 ? value >= 16384 ? shiftTable[value >> 8] : shiftTable[value >> 6] >> 1
                   : value >= 1024 ? shiftTable[value >> 4] >> 2 : shiftTable[value >> 2] >> 3
                 : value >= 0 ? shiftTable[value] >> 4 : 0;
    }

    /**
     * Reads a little-endian signed 16-bit value: bytes 0x34, 0x12 give 0x1234, and a high byte of
     * 0xFF gives a negative value.
     */
    static short getShort(byte data[], int offset)
    {
        return (short) (data[offset] & 0xff | (data[offset + 1] & 0xff) << 8);
    }

    /**
     * read() returns -1 at the end of the stream; that value is passed on but not counted.
     */
    private static int readUnsignedByte(InputStream is) throws IOException
    {
        int value = is.read();
        if (value >= 0) {
            readCount++;
        }
        return value;
    }

    /**
     * Little-endian. Java evaluates the left operand first, so the first byte read is the low one.
     */
    private static int readUnsignedShort(InputStream is) throws IOException
    {
        return (readUnsignedByte(is) & 0xff) | ((readUnsignedByte(is) & 0xff) << 8);
    }

    private static int readInt(InputStream is) throws IOException
    {
        return (readUnsignedByte(is) & 0xff)
               | ((readUnsignedByte(is) & 0xff) << 8)
               | ((readUnsignedByte(is) & 0xff) << 16)
               | ((readUnsignedByte(is) & 0xff) << 24);
    }

    /**
     * Adds the requested length to readCount whatever was read. A read exception ends the loop
     * early.
     */
    private static int readFully(InputStream is, byte dest[], int offset, int length)
    {
        int bytesLeft = length;
        int totalRead = 0;
        while (bytesLeft > 0) {
            try {
                int count = is.read(dest, totalRead, bytesLeft);
                bytesLeft -= count;
                totalRead += count;
            } catch (Exception e) {
                break;
            }
        }
        readCount += length;
        return length;
    }

    /**
     * Works like readFully but on dataStream, and advances bytesRead so seekChunk's position stays
     * in step.
     */
    private static int readFromDataStream(byte dest[], int offset, int length)
    {
        int bytesLeft = length;
        int totalRead = 0;
        while (bytesLeft > 0) {
            try {
                int count = dataStream.read(dest, totalRead, bytesLeft);
                bytesLeft -= count;
                totalRead += count;
            } catch (Exception e) {
                break;
            }
        }
        bytesRead += length;
        return length;
    }

    static final boolean isFlagSet(int flagBit)
    {
        return (flags & (1 << 11)) != 0;
    }

    static final int nextRandom()
    {
        return random.nextInt();
    }

    /**
     * Creates the generator on first use and reseeds it afterwards, so a given seed repeats the
     * same sequence.
     */
    static final void seedRandom(long seed)
    {
        if (random == null) {
            random = new Random(seed);
        } else {
            random.setSeed(seed);
        }
    }

    /**
     * Looks the path up through ContextHolder, with the String class as the anchor.
     */
    private static InputStream openResource(String path)
    {
        return ContextHolder.getResourceAsStream("".getClass(), path);
    }

    /**
     * Resets bytesRead to 0 so the next stream is counted from its start. A failed close is
     * ignored.
     */
    static void closeStream()
    {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = null;
        }
        bytesRead = 0;
        System.gc();
    }

    /**
     * Does nothing when the same bundle is already open. Otherwise it reads the main file's
     * header: little-endian entry and chunk counts, each chunk's first entry index, then chunk 0's
     * offset table. bytesRead ends just past the header, in line with the absolute offsets.
     */
    static void openBundle(String bundleName)
    {
        if (currentBundle == null || bundleName.compareTo(currentBundle) != 0) {
            closeStream();
            currentBundle = bundleName;
            dataStream = openResource(bundleName);
            entryCount = (short) readShort();
            chunkCount = (short) readShort();
            chunkOffsets = new short[chunkCount];
            for (int i = 0; i < chunkCount; i++) {
                chunkOffsets[i] = (short) readShort();
            }
            currentChunk = 0;
            loadChunkTable();
        }
    }

    /**
     * The current chunk holds count entries, and count + 1 little-endian 4-byte offsets are read
     * so the last entry has an end. The last chunk is bounded by entryCount.
     */
    static void loadChunkTable()
    {
        int count;
        // Example: entryCount 100 with chunkOffsets {0, 40, 90}. Chunk 1 holds 50 entries and
        // reads 51 offsets; the last chunk holds 10.
        if (currentChunk == chunkCount - 1) {
            count = entryCount - chunkOffsets[currentChunk];
        } else {
            count = chunkOffsets[currentChunk + 1] - chunkOffsets[currentChunk];
        }
        offsetTable = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            offsetTable[i] = (readByte() & 0xff)
                             | ((readByte() & 0xff) << 8)
                             | ((readByte() & 0xff) << 16)
                             | ((readByte() & 0xff) << 24);
        }
    }

    private static int readShort()
    {
        return (readByte() & 0xff) | ((readByte() & 0xff) << 8);
    }

    // Positions the stream at the given entry and returns the size of its payload
    private static int seekChunk(int position)
    {
        int targetChunk;
        // Finds the last chunk that starts at or before position. With chunkOffsets {0, 40, 90},
        // entry 57 is in chunk 1 at local index 17.
        for (targetChunk = chunkCount - 1; targetChunk >= 0 && chunkOffsets[targetChunk] > position; targetChunk--)
            ;
        if (currentChunk != targetChunk) {
            currentChunk = targetChunk;
            closeStream();
            if (currentChunk == 0) {
                // Clearing currentBundle forces openBundle to reread the main file, which also
                // restores chunk 0's offset table.
                String bundleName = currentBundle;
                currentBundle = null;
                openBundle(bundleName);
            } else {
                // Each later chunk file begins with its own offset table, which replaces
                // offsetTable.
                dataStream = openResource(currentBundle + "." + currentChunk);
                loadChunkTable();
            }
        } else {
            // Same chunk but the stream was closed, so it is reopened. For a later chunk
            // offsetTable is still valid, so only the file is reopened and the skip below passes
            // over its header.
            if (dataStream == null) {
                if (currentChunk == 0) {
                    String bundleName = currentBundle;
                    currentBundle = null;
                    openBundle(bundleName);
                } else {
                    dataStream = openResource(currentBundle + "." + currentChunk);
                }
            }
        }
        final int local = position - chunkOffsets[currentChunk];
        int skipBytes = offsetTable[local];
        int size = offsetTable[local + 1] - offsetTable[local];
        // Streams only read forward. A target behind the current position reopens the file and
        // skips from its start; a target ahead skips just the difference.
        if (bytesRead != skipBytes) {
            if (bytesRead > skipBytes) {
                closeStream();
                if (currentChunk == 0) {
                    dataStream = openResource(currentBundle);
                } else {
                    dataStream = openResource(currentBundle + "." + currentChunk);
                }
            } else {
                skipBytes -= bytesRead;
            }
            skipBytes(skipBytes);
        }
        compressedFlag = false;
        if (size > 0) {
            // The first byte of every non-empty entry is a marker. Values of 127 and above mark
            // LZMA data and leave the remainder in entryKind. The returned size excludes this byte.
            // An empty entry reads nothing and counts as uncompressed.
            entryKind = readByte() & 0xFF;
            if (entryKind >= 127) {
                entryKind -= 127;
                compressedFlag = true;
            }
            size--;
        }
        return size;
    }

    /**
     * Skips by reading into a 256-byte scratch buffer, so that bytesRead counts every byte.
     */
    private static void skipBytes(int count)
    {
        int remaining = count;
        if (remaining != 0) {
            if (skipBuffer == null) {
                skipBuffer = new byte[256];
            }
            while (remaining > 256) {
                readFromDataStream(skipBuffer, 0, 256);
                remaining -= 256;
            }
            if (remaining > 0) {
                readFromDataStream(skipBuffer, 0, remaining);
            }
        }
    }

    /**
     * Layout: a little-endian count, then count end offsets (stringOffsets[0] stays 0), then the
     * string bytes, whose length is the last offset. Returns the bytes consumed: 3 strings
     * totalling 20 bytes give 20 + 16 = 36.
     */
    private static int loadTableData(InputStream is)
    {
        try {
            stringCount = readInt(is);
            stringOffsets = new int[stringCount + 1];
            for (int i = 1; i < stringCount + 1; i++) {
                stringOffsets[i] = readInt(is);
            }
            stringData = new byte[stringOffsets[stringCount]];
            readFully(is, stringData, 0, stringData.length);
        } catch (Exception e) {
        }
        return (stringData.length + ((stringCount + 1) << 2));
    }

    /**
     * Reads one typed array. The type byte holds the object kind in bits 0..2, a 2-byte length
     * flag in bit 3 and an element kind in bits 4..7. For example 0x1A is an int array with a
     * 2-byte length whose elements are stored as signed shorts.
     */
    private static Object readObject(InputStream is)
    {
        Object result = null;
        try {
            int typeByte = readUnsignedByte(is);
            int elementType = typeByte >> 4;
            int objectType = typeByte & 7;
            int length;
            if ((typeByte & 8) != 0) {
                length = readUnsignedShort(is);
            } else {
                length = readUnsignedByte(is);
            }
            switch (objectType) {
                case 0:
                    byte byteArray[] = new byte[length];
                    for (int i = 0; i < length; i++) {
                        byteArray[i] = (byte) readUnsignedByte(is);
                    }
                    result = byteArray;
                    break;
                case 1:
                    short shortArray[] = new short[length];
                    if (elementType == 0) {
                        for (int i = 0; i < length; i++) {
                            // Elements stored as single bytes are sign-extended by the byte cast.
                            shortArray[i] = (byte) readUnsignedByte(is);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            shortArray[i] = (short) readUnsignedShort(is);
                        }
                    }
                    result = shortArray;
                    break;
                case 2:
                    int intArray[] = new int[length];
                    if (elementType == 0) {
                        for (int i = 0; i < length; i++) {
                            intArray[i] = (byte) readUnsignedByte(is);
                        }
                    } else {
                        if (elementType == 1) {
                            for (int i = 0; i < length; i++) {
                                intArray[i] = (short) readUnsignedShort(is);
                            }
                        } else {
                            for (int i = 0; i < length; i++) {
                                intArray[i] = readInt(is);
                            }
                        }
                    }
                    result = intArray;
                    break;
                // Kinds 3 to 7 are nested arrays. The low two bits choose byte, short or int;
                // element kind 2 makes a two-level array and any other kind a three-level one.
                // Each element is read recursively.
                default:
                    Object objectArray[];
                    switch (objectType & 3) {
                        case 0:
                            if (elementType == 2) {
                                objectArray = new byte[length][];
                            } else {
                                objectArray = new byte[length][][];
                            }
                            break;
                        case 1:
                            if (elementType == 2) {
                                objectArray = new short[length][];
                            } else {
                                objectArray = new short[length][][];
                            }
                            break;
                        default:
                            if (elementType == 2) {
                                objectArray = new int[length][];
                            } else {
                                objectArray = new int[length][][];
                            }
                            break;
                    }
                    for (int i = 0; i < length; i++) {
                        objectArray[i] = readObject(is);
                    }
                    result = objectArray;
                    break;
            }
        } catch (Exception e) {
        }
        // A failure while reading an element leaves that element null.
        return result;
    }

    /**
     * Returns the entry's bytes. LZMA entries are decoded fully into a new array; raw entries are
     * read as they are.
     */
    static byte[] decodeChunk(int position)
    {
        byte result[] = null;
        int size = seekChunk(position);
        if (compressedFlag) {
            // LZMA data: 13-byte header followed by the range-coded stream
            try {
                InputStream is = dataStream;
                // The header is the properties byte, four dictionary-size bytes and an 8-byte
                // size. Only the properties byte and the low four size bytes are used, so the
                // decoded size must fit in an int.
                byte header[] = new byte[13];
                byte body[] = new byte[size - 13];
                readFully(is, header, 0, 13);
                readFully(is, body, 0, size - 13);
                int props[] = new int[5];
                for (int i = 0; i < 5; i++) {
                    props[i] = header[i] & 0xFF;
                }
                int outSize = 0;
                for (int i = 0; i < 4; i++) {
                    outSize += (header[i + 5] & 0xFF) << (i << 3);
                }
                // The properties byte splits by 45 and 9 into posBits, litBits and lenBits: 93
                // gives 2, 0 and 3.
                int propVal = props[0];
                int posBits = propVal / 45;
                propVal %= 45;
                int litBits = propVal / 9;
                int lenBits = propVal % 9;
                // 1846 fixed slots cover the match, length and distance models, then 768 slots
                // follow per literal context. With litBits 0 and lenBits 3 that is 1846 + 6144 =
                // 7990.
                int probOffset = 1846 + (768 << lenBits + litBits);
                output = new byte[outSize];
                probs = new short[probOffset];
                int probByteSize = probOffset << 1;
                int compressedEnd = body.length;
                probOffset = 1846 + (768 << (lenBits + litBits));
                for (int i = 0; i < probOffset; i++) {
                    probs[i] = 1024;
                }
                compressed = body;
                inputLength = compressedEnd;
                inputPos = 0;
                code = 0L;
                range = 4294967295L;
                // The range coder is primed with the first five input bytes.
                for (int i = 0; i < 5; i++) {
                    code = (code << 8) | nextInput();
                }
                int outPos = 0;
                int stateBits = 0;
                int afterMatch = 0;
                int prevBits = 0;
                // dist1 to dist4 hold the four most recent match distances, newest first.
                int dist1 = 1;
                int dist2 = 1;
                int dist3 = 1;
                int dist4 = 1;
                int posMask = (1 << posBits) - 1;
                int litMask = (1 << litBits) - 1;
                if (probByteSize >= probOffset << 1) {
                    while (outPos < outSize) {
                        int posState = outPos & posMask;
                        // The match flag is chosen by state and position state: 0 means a literal,
                        // 1 means some kind of match.
                        int bit = decodeBit((stateBits << 4) + posState);
                        if (bit == 0) {
                            // The literal context mixes the low litBits bits of the output
                            // position with the top lenBits bits of the previous byte. Each
                            // context owns 768 probabilities.
                            int litOffset = 1846 + 768 * (((outPos & litMask) << lenBits) + ((prevBits & 0xFF) >> (8 - lenBits)));
                            // State after a literal: below 4 resets to 0, below 10 subtracts 3,
                            // otherwise subtracts 6.
                            stateBits = stateBits < 4 ? 0 : stateBits < 10 ? stateBits - 3 : stateBits - 6;
                            if (afterMatch == 0) {
                                int state = 1;
                                // Plain literal: an 8-bit tree walk from 1 until state passes 255,
                                // so its low byte is the literal.
                                do {
                                    state = (state << 1) | decodeBit(litOffset + state);
                                } while (state < 256);
                                prevBits = state & 0xFF;
                            } else {
                                // Right after a match, the literal is coded against the byte at
                                // distance dist1. A separate probability set is used per match bit
                                // until the first bit that differs, then plain tree coding takes
                                // over.
                                int state = 1;
                                int matchByte = output[outPos - dist1];
                                do {
                                    int matchBit = (matchByte >> 7) & 1;
                                    matchByte = matchByte << 1;
                                    int dBit = decodeBit(litOffset + ((matchBit + 1) << 8) + state);
                                    state = (state << 1) | dBit;
                                    if (matchBit != dBit) {
                                        while (state < 256) {
                                            dBit = decodeBit(litOffset + state);
                                            state = (state << 1) | dBit;
                                        }
                                        break;
                                    }
                                } while (state < 256);
                                prevBits = state & 0xFF;
                                afterMatch = 0;
                            }
                            output[outPos++] = (byte) prevBits;
                        } else {
                            afterMatch = 1;
                            int lenOffset = 818;
                            int distSlotOffset = 432;
                            bit = decodeBit(192 + stateBits);
                            int repLenOffset = 1332;
                            int len;
                            if (bit == 1) {
                                int bit2 = decodeBit(204 + stateBits);
                                if (bit2 == 0) {
                                    // Rep0 with a zero flag copies one byte from dist1, with no
                                    // length, and moves on.
                                    int bit3 = decodeBit(240 + (stateBits << 4) + posState);
                                    if (bit3 == 0) {
                                        stateBits = stateBits < 7 ? 9 : 11;
                                        prevBits = output[outPos - dist1] & 0xFF;
                                        output[outPos++] = (byte) prevBits;
                                        continue;
                                    }
                                } else {
                                    // Longer reps choose dist2, dist3 or dist4 and rotate it to
                                    // the front, shifting the distances it passes.
                                    int bit3 = decodeBit(216 + stateBits);
                                    if (bit3 == 0) {
                                        bit3 = dist2;
                                    } else {
                                        bit3 = decodeBit(228 + stateBits);
                                        if (bit3 == 0) {
                                            bit3 = dist3;
                                        } else {
                                            bit3 = dist4;
                                            dist4 = dist3;
                                        }
                                        dist3 = dist2;
                                    }
                                    dist2 = dist1;
                                    dist1 = bit3;
                                }
                                // Rep lengths use their own length model at 1332.
                                len = decodeLength(repLenOffset, posState);
                                stateBits = stateBits < 7 ? 8 : 11;
                            } else {
                                // New match: the history shifts back one place, the length is
                                // decoded first, and that length capped at 3 chooses one of four
                                // 64-entry distance-slot trees.
                                dist4 = dist3;
                                dist3 = dist2;
                                dist2 = dist1;
                                stateBits = stateBits < 7 ? 7 : 10;
                                len = decodeLength(lenOffset, posState);
                                dist1 = decodeBits(distSlotOffset + ((len < 4 ? len : 3) << 6), 6);
                                // Slots 0 to 3 are the distance itself. Higher slots give base =
                                // (2 or 3) << extraBits; slot 9, for instance, has extraBits 3 and
                                // base 24. Below slot 14 the extra bits are reverse-coded from the
                                // model at 688. From slot 14 up, all but four are direct bits and
                                // the last four come from the model at 802.
                                if (dist1 >= 4) {
                                    int extraBits = (dist1 >> 1) - 1;
                                    int base = (2 | (dist1 & 1)) << extraBits;
                                    if (dist1 < 14) {
                                        dist1 = base + decodeReverseBits(base + 688 - dist1 - 1, extraBits);
                                    } else {
                                        // Direct bits have a fixed probability of one half. They
                                        // are decoded inline on copies of range and code, which
                                        // are written back afterwards.
                                        long rng = range;
                                        long cd = code;
                                        dist1 = 0;
                                        for (int bitCount = extraBits - 4; bitCount > 0; bitCount--) {
                                            rng = rng >> 1;
                                            dist1 <<= 1;
                                            if (cd >= rng) {
                                                cd -= rng;
                                                dist1 |= 1;
                                            }
                                            if (rng < 16777216L) {
                                                rng <<= 8;
                                                cd = (cd << 8) | nextInput();
                                            }
                                        }
                                        range = rng;
                                        code = cd;
                                        dist1 = base + (dist1 << 4) + decodeReverseBits(802, 4);
                                    }
                                }
                                // Stored distances are one less than the real distance.
                                dist1++;
                            }
                            // Copies len + 2 bytes from dist1 back, one byte at a time so
                            // overlapping copies repeat recent output, and stops at outSize.
                            int remaining = 2 + len;
                            do {
                                prevBits = output[outPos - dist1] & 0xFF;
                                output[outPos++] = (byte) prevBits;
                                remaining--;
                            } while (remaining > 0 && outPos < outSize);
                        }
                    }
                }
                // Dropping the decoder buffers lets them be collected before the caller parses the
                // output.
                probs = null;
                compressed = null;
                System.gc();
                // bytesRead is advanced by the compressed size, because readFully counted those
                // bytes into readCount instead.
                bytesRead += size;
                result = output;
                output = null;
            } catch (Exception e) {
            }
        } else {
            result = new byte[size];
            readFromDataStream(result, 0, result.length);
        }
        return result;
    }

    /**
     * Decodes one bit with 11-bit probability prob; the split point is (range >> 11) * prob. A 0
     * moves the probability up by 1/32 of its gap to 2048, and a 1 moves it down by 1/32 of
     * itself; from 1024, a 0 gives 1056. Range is refilled by one input byte once it falls below
     * 2^24.
     */
    private static int decodeBit(int prob)
    {
        int retVal;
        final long bound = (range >> 11) * probs[prob];
        if (code < bound) {
            range = bound;
            probs[prob] = (short) (probs[prob] + ((2048 - probs[prob]) >> 5));
            if (range < 16777216L) {
                code = (code << 8) | nextInput();
                range = range << 8;
            }
            retVal =  0;
        } else {
            range -= bound;
            code -= bound;
            probs[prob] = (short) (probs[prob] - (probs[prob] >> 5));
            if (range < 16777216L) {
                code = (code << 8) | nextInput();
                range = range << 8;
            }
            retVal =  1;
        }
        return retVal;
    }

    /**
     * MSB-first bit tree: bits 1, 0, 1 take val through 3, 6 and 13, and subtracting 8 returns 5.
     */
    private static int decodeBits(int prob, int numBits)
    {
        int val = 1;
        int count = numBits;
        while (count > 0) {
            int bit = decodeBit(prob + val);
            val = (val << 1) + bit;
            count--;
        }
        return (val - (1 << numBits));
    }

    /**
     * Past the end of the input it returns 0xFF rather than failing.
     */
    private static int nextInput()
    {
        int retVal;
        if (inputPos == inputLength) {
            retVal =  0xFF;
        } else {
            retVal =  compressed[inputPos++] & 0xFF;
        }
        return retVal;
    }

    /**
     * Same tree walk as decodeBits, but the bits fill the result from the low end: 1, 0, 1 give 1
     * + 0 + 4 = 5.
     */
    private static int decodeReverseBits(int offset, int numBits)
    {
        int bitVal = 0;
        int val = 1;
        for (int i = 0; i < numBits; i++) {
            int bit = decodeBit(offset + val);
            val = (val << 1) + bit;
            bitVal |= (bit << i);
        }
        return bitVal;
    }

    /**
     * Two choice bits pick the range. Lengths 0..7 and 8..15 come from 3-bit trees chosen by
     * position state; 16..271 come from a shared 8-bit tree.
     */
    private static int decodeLength(int probOffset, int posState)
    {
        int result;
        if (decodeBit(probOffset) == 0) {
            result = decodeBits(probOffset + 2 + (posState << 3), 3);
        } else if (decodeBit(probOffset + 1) == 0) {
            result = 8 + decodeBits(probOffset + 2 + 128 + (posState << 3), 3);
        } else {
            result = 16 + decodeBits(probOffset + 2 + 256, 8);
        }
        return result;
    }

    /**
     * Parses one typed array from an entry. Raw entries are read straight from dataStream, so
     * readCount is reset first and then added to bytesRead to keep the position in step.
     */
    static Object loadObject(int position)
    {
        seekChunk(position);
        Object result = null;
        readCount = 0;
        byte data[];
        if (compressedFlag) {
            data = decodeChunk(position);
            result = readObject(new ByteArrayInputStream(data));
        } else {
            result = readObject(dataStream);
            bytesRead += readCount;
        }
        return result;
    }

    /**
     * Replaces the current string table with the one at position. The stream is closed straight
     * afterwards, so the bytes read need not be added to bytesRead.
     */
    static void loadChunk(String bundleName, int position)
    {
        clearStrings();
        openBundle(bundleName);
        seekChunk(position);
        byte data[];
        if (compressedFlag) {
            data = decodeChunk(position);
            loadTableData(new ByteArrayInputStream(data));
        } else {
            loadTableData(dataStream);
        }
        closeStream();
        buildStrings();
    }

    /**
     * getString reads the raw arrays only while strings is null, so the decoded array is assigned
     * after the loop. The raw arrays are released after that.
     */
    private static void buildStrings()
    {
        String result[] = new String[stringCount];
        for (int i = 0; i < stringCount; i++) {
            result[i] = getString(i);
        }
        strings = result;
        stringOffsets = null;
        stringData = null;
        System.gc();
    }

    /**
     * Must run before a table is loaded, so that getString and buildStrings read the fresh raw
     * data.
     */
    private static void clearStrings()
    {
        if (strings != null) {
            for (int i = 0; i < stringCount; i++) {
                strings[i] = null;
            }
            strings = null;
        }
        stringOffsets = null;
        stringData = null;
        stringCount = 0;
    }

    /**
     * Maps language indices 0..14 to their codes. Any other index returns null.
     */
    static String localeCode(int lang)
    {
        switch (lang) {
            case 0:
                return langEn;
            case 1:
                return langDe;
            case 2:
                return langFr;
            case 3:
                return langIt;
            case 4:
                return langEs;
            case 5:
                return langBr;
            case 6:
                return langPt;
            case 7:
                return langJp;
            case 8:
                return langCn;
            case 9:
                return langKr;
            case 10:
                return langRu;
            case 11:
                return langTr;
            case 12:
                return langPl;
            case 13:
                return langCz;
            case 14:
                return langNl;
            default:
                return null;
        }
    }

    /**
     * Decodes one- to three-byte UTF-8 sequences into UTF-16 chars: 0xC3 0xA9 gives (3 << 6) |
     * 0x29 = 0xE9, and 0xE2 0x82 0xAC gives 0x20AC. chars is sized by the byte count, which bounds
     * the number of chars.
     */
    private static String decodeUtf8(byte data[], int offset, int length)
    {
        char chars[] = new char[length];
        int pos = 0;
        int byteIdx = offset;
        int endIdx = offset + length;

        while (byteIdx < endIdx) {
            // A two-byte lead is 110xxxxx, so a three-byte lead cut short is not taken for one.
            // Any other byte pattern, such as a stray continuation byte, a truncated sequence or a
            // four-byte lead, turns the whole string into "".
            if ((data[byteIdx] & 0x80) == 0) {
                chars[pos++] = (char) data[byteIdx++];
            } else if ((data[byteIdx] & 0xE0) == 0xE0 && byteIdx + 2 < endIdx
                       && (data[byteIdx + 1] & 0xC0) == 0x80 && (data[byteIdx + 2] & 0xC0) == 0x80) {
                chars[pos++] = (char) ((data[byteIdx] & 0xF) << 12 | (data[byteIdx + 1] & 0x3F) << 6
                                       | (data[byteIdx + 2] & 0x3F));
                byteIdx += 3;
            } else if ((data[byteIdx] & 0xE0) == 0xC0 && byteIdx + 1 < endIdx && (data[byteIdx + 1] & 0xC0) == 0x80) {
                chars[pos++] = (char) ((data[byteIdx] & 0x1F) << 6 | (data[byteIdx + 1] & 0x3F));
                byteIdx += 2;
            } else {
                return "";
            }
        }
        return new String(chars, 0, pos);
    }

    /**
     * Before buildStrings has run, an empty entry, a bad index or an unsupported charset yields
     * null, because exceptions are caught.
     */
    static String getString(int index)
    {
        String result;
        if (strings != null) {
            result = strings[index];
        } else {
            result = null;
            try {
                int length = stringOffsets[index + 1] - stringOffsets[index];
                if (length == 0) {
                    result = null;
                } else if (!charsetName.equals("UTF-8")) {
                    result = new String(stringData, stringOffsets[index], length, charsetName);
                } else {
                    result = decodeUtf8(stringData, stringOffsets[index], length);
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Loaded only once, and kept until run() exits. The count and each block length are single
     * bytes. The bundle stream that was open before, and its position, are restored afterwards.
     */
    static void loadBlocks(String bundleName)
    {
        if (cachedBlocks == null) {
            InputStream prevStream = dataStream;
            int prevRead = bytesRead;
            dataStream = openResource(bundleName);
            int count = readByte();
            cachedBlocks = new byte[count][];
            for (int i = 0; i < count; i++) {
                int len = readByte();
                cachedBlocks[i] = new byte[len];
                readFromDataStream(cachedBlocks[i], 0, len);
            }
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = prevStream;
            bytesRead = prevRead;
        }
    }

    /**
     * Returns -1 at the end of the stream, as InputStream.read does, and 0 if reading throws.
     * bytesRead rises in every case.
     */
    private static int readByte()
    {
        int result = 0;
        try {
            result = dataStream.read();
        } catch (Exception e) {
        }
        bytesRead++;
        return result;
    }

    /**
     * Joins the string table at entry 1 and the one at position2 into one table, the second after
     * the first. Offsets {0, 5, 9} and {0, 3, 7} become {0, 5, 9, 12, 16}, with 16 data bytes.
     */
    static void loadMerged(String bundleName, int position1, int position2)
    {
        int count;
        int offsets[];
        byte data[];
        clearStrings();
        openBundle(bundleName);
        seekChunk(1);
        byte block0[];
        if (compressedFlag) {
            block0 = decodeChunk(1);
            loadTableData(new ByteArrayInputStream(block0));
        } else {
            bytesRead += loadTableData(dataStream);
        }
        // Kept in locals because clearStrings nulls the static fields.
        count = stringCount;
        offsets = stringOffsets;
        data = stringData;
        clearStrings();
        seekChunk(position2);
        byte block1[];
        if (compressedFlag) {
            block1 = decodeChunk(position2);
            loadTableData(new ByteArrayInputStream(block1));
        } else {
            bytesRead += loadTableData(dataStream);
        }
        int count2 = stringCount;
        int offsets2[] = stringOffsets;
        byte data2[] = stringData;
        // Shifts the second table's end offsets by the first table's total length, offsets[count].
        for (int i = 1; i < count2 + 1; i++) {
            offsets2[i] += offsets[count];
        }
        clearStrings();
        closeStream();
        stringCount = count + count2;
        stringOffsets = new int[stringCount + 1];
        System.arraycopy(offsets, 0, stringOffsets, 0, offsets.length);
        // Element 0 of the second table is skipped, since the first table already ends at that
        // position.
        System.arraycopy(offsets2, 1, stringOffsets, offsets.length, offsets2.length - 1);
        stringData = new byte[stringOffsets[stringCount]];
        System.arraycopy(data, 0, stringData, 0, data.length);
        System.arraycopy(data2, 0, stringData, data.length, data2.length);
        buildStrings();
    }

    /**
     * Entry 0 must be the sine table and entry 1 the square-root table. This must run before sine,
     * cosine, computeAngle or squareRoot.
     */
    static void loadTables(String bundleName, int startIndex, int endIndex)
    {
        openBundle(bundleName);
        sinTable = (int[]) loadObject(0);
        shiftTable = (int[]) loadObject(1);
        closeStream();
    }

    /**
     * Reads record 1 of the named store, creating an empty store when none exists. Returns null
     * when the store is empty or an error occurs. The store is closed in every case.
     */
    private static byte[] readRecord(String storeName)
    {
        byte result[] = null;
        try {
            openRecordStore(storeName);
            if (recordStore.getNumRecords() > 0) {
                result = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            StringBuffer msg = new StringBuffer();
            msg.append("ERROR! Failed reading from RMS: ").append(e);
            result = null;
        }
        closeRecordStore();
        return result;
    }

    private static void openRecordStore(String storeName) throws RecordStoreException
    {
        recordStore = RecordStore.openRecordStore(storeName, true);
    }

    private static void closeRecordStore()
    {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            recordStore = null;
        }
    }

    /**
     * These clip getters and the drawing wrappers below use the static graphics field, which is
     * set only while paint runs.
     */
    static final int getClipX()
    {
        return graphics.getClipX();
    }

    static final int getClipY()
    {
        return graphics.getClipY();
    }

    static final int getClipWidth()
    {
        return graphics.getClipWidth();
    }

    static final int getClipHeight()
    {
        return graphics.getClipHeight();
    }

    static final void setClipRect(int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
    }

    static final void setColor(int rgb)
    {
        graphics.setColor(rgb);
    }

    /**
     * Components are expected in 0..255: (255, 128, 0) gives 0xFF8000.
     */
    static final void setRgbColor(int r, int g, int b)
    {
        graphics.setColor((r << 16) | (g << 8) | b);
    }

    static final void fillRectangle(int x, int y, int width, int height)
    {
        graphics.fillRect(x, y, width, height);
    }

    static final void drawRectOutline(int x, int y, int width, int height)
    {
        graphics.drawRect(x, y, width, height);
    }

    static final void fillRoundedRect(int x, int y, int width, int height, int arcW, int arcH)
    {
        graphics.fillRoundRect(x, y, width, height, 16, 16);
    }

    static final void drawRoundedRectOutline(int x, int y, int width, int height, int arcW, int arcH)
    {
        graphics.drawRoundRect(x, y, width, height, 16, 16);
    }

    static final void drawLineSegment(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        graphics.fillTriangle(x1, 251, x2, 268, x3, 268);
    }

    /**
     * With processAlpha false, MIDP ignores the top byte of each pixel and draws it opaque.
     */
    static final Image createImage(int pixels[], int w, int h, boolean processAlpha)
    {
        return Image.createRGBImage(pixels, w, h, processAlpha);
    }

    static final void drawImageSafe(Image image, int x, int y, int anchor)
    {
        try {
            // Drawing errors are ignored.
            graphics.drawImage(image, 0, y, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
    }

    /**
     * Makes this canvas the displayed one if it is not already, then asks for full-screen mode.
     */
    private void enterFullscreen()
    {
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        setFullScreenMode(true);
    }

    static final void drawRgb(Graphics graphics, int pixels[], int offset, int scanlength, int x, int y, int width,
                              int height, boolean processAlpha)
    {
        graphics.drawRGB(pixels, offset, scanlength, x, y, width, height, processAlpha);
    }

    /**
     * Keeps a single record: overwrites record 1 when present, otherwise adds it. Errors are
     * ignored, and the store is closed in every case.
     */
    static void saveRecord(String recordName, byte data[])
    {
        int len = data.length;

        try {
            openRecordStore(recordName);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, len);
            } else {
                recordStore.addRecord(data, 0, len);
            }
        } catch (RecordStoreException e) {
        }
        closeRecordStore();
    }

    static byte[] loadRecordBytes(String recordName)
    {
        return readRecord(recordName);
    }

    static final void setFlag(int flagBit)
    {
        flags |= 1 << 11;
        if ((1 << 11 & 0x27F) != 0) {
            flags &= ~0x27F;
        }
        if ((1 << 11 & 0x1F) != 0) {
            flagsMask |= 1 << 11;
        }
    }

    static final void clearFlag(int flagBit)
    {
        flags &= ~(1 << 11);
        if ((1 << 11 & 0x1F) != 0) {
            flagsMask &= ~(1 << 11);
        }
    }

    /**
     * 0xDE0 covers bits 5 to 8, 10 and 11.
     */
    static final int getFlagsMasked()
    {
        return flags & 0xDE0;
    }

    static final void clearFlags()
    {
        flags &= ~0xDE0;
    }

    static final void setCharset(String charsetStr)
    {
        charsetName = charsetStr;
    }

    /**
     * Parameter defaults: mode -1, scale 100 percent, opacity -1, which leave pixels unscaled and
     * unchanged. This must run before applyFilter or getScalePercent, which index paletteParams.
     */
    static final void initEffects()
    {
        flags = 0;
        paletteParams = new int[12][];
        paletteParams[11] = new int[3];
        paletteParams[11][0] = -1;
        paletteParams[11][1] = 100;
        paletteParams[11][2] = -1;
        flagsMask = 0;
        initialized = true;
    }

    static final int getScalePercent(int flagBit, int defaultValue)
    {
        return paletteParams[11][1];
    }

    /**
     * Index 0 is the blend mode, 1 the scale percent and 2 the opacity, as applyFilter reads them.
     */
    static final void setPaletteParam(int flagBit, int index, int value)
    {
        paletteParams[11][index] = value;
    }

    /**
     * image.getRGB needs the buffer to hold at least w * h pixels.
     */
    static final int[] applyFilterImage(Graphics graphics, Image image, int x, int y, int w, int h, int rotation,
                                        boolean processAlpha, boolean blend)
    {
        int pixels[] = SpriteSheet.getBuffer(null);
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        return applyFilter(graphics, pixels, x, y, w, h, rotation, processAlpha, blend);
    }

    static final int maxValue(int a, int b)
    {
        return Math.max(a, b);
    }

    static final int minValue(int a, int b)
    {
        return Math.min(a, b);
    }

    static final int absValue(int a)
    {
        return Math.abs(a);
    }

    /**
     * Returns the pixels for the caller to draw when bit 11 is set but scale and opacity are at
     * their defaults. Every other path returns null; when an effect applies, the scaled pixels
     * have already been drawn here.
     */
    static final int[] applyFilter(Graphics graphics, int pixels[], int x, int y, int w, int h, int rotation,
                                   boolean processAlpha, boolean blend)
    {
        int result[] = pixels;
        lastProcessAlpha = processAlpha;
        bufferWidth = w;
        bufferHeight = h;
        // The transform bits in 0xd80 send the pixels through SpriteSheet.transform. Rotation bit
        // 4 first swaps width and height, so the loops below read the result in its new shape.
        if ((flags & 0xd80) != 0) {
            if ((rotation & 4) != 0) {
                int temp = bufferWidth;
                bufferWidth = bufferHeight;
                bufferHeight = temp;
                w = bufferWidth;
                h = bufferHeight;
            }
            result = SpriteSheet.transform(pixels, w, h, rotation);
        }
        int tile_data[] = SpriteSheet.getBuffer(result);
        if ((flags & 0x800) != 0) {
            int mode = paletteParams[11][0];
            // Mode 1 forces no alpha blending, mode 2 forces it, and any other mode takes the
            // blend argument.
            boolean blendAlpha = mode == 1 ? false : mode == 2 ? true : blend;
            if (paletteParams[11][1] != 100 || paletteParams[11][2] != -1) {
                int percent = paletteParams[11][1];
                int opacity = paletteParams[11][2];
                boolean stripAlpha = processAlpha;
                int length = result.length;
                int dest_cursor = 0;
                // Nearest-neighbour scaling with one extra row and column: 10 by 4 at 50 percent
                // gives 6 by 3. Output row 1, column 3 reads source row 4/3 = 1 and column 30/6 =
                // 5, which is index 15.
                int scaled_w = (w * percent) / 100 + 1;
                int scaled_h = (h * percent) / 100 + 1;
                // Output is built in bands as tall as the scratch buffer allows; each full band is
                // drawn and the buffer reused. A 60-pixel buffer gives bands of 10 rows at width
                // 6.
                int remaining_rows = tile_data.length / scaled_w;
                int tile_start = remaining_rows;
                if (opacity < 0) {
                    for (int row = 0; row < scaled_h; row++) {
                        int rowStart = (((row * h) / scaled_h) * w);
                        for (int j = 0; j < scaled_w; j++) {
                            int index = rowStart + (((j * w) / scaled_w));
                            // Source indices past the end become transparent black.
                            if (index < length) {
                                tile_data[dest_cursor++] = result[index];
                            } else {
                                tile_data[dest_cursor++] = 0;
                            }
                        }
                        tile_start--;
                        if (tile_start == 0) {
                            drawTileRgb(graphics, tile_data, 0, scaled_w, x, y, scaled_w, remaining_rows,
                                        processAlpha);
                            y += remaining_rows;
                            tile_start = remaining_rows;
                            dest_cursor = 0;
                        }
                    }
                } else if (!blendAlpha && !processAlpha) {
                    stripAlpha = true;
                    // Replaces every pixel's alpha with opacity, which must be 0..255.
                    int a1 = opacity << 24;
                    for (int row = 0; row < scaled_h; row++) {
                        int rowStart = (((row * h) / scaled_h) * w);
                        for (int j = 0; j < scaled_w; j++) {
                            int index = rowStart + (((j * w) / scaled_w));
                            if (index < length) {
                                tile_data[dest_cursor++] = (a1 | (result[index] & 0xffffff));
                            } else {
                                tile_data[dest_cursor++] = 0;
                            }
                        }
                        tile_start--;
                        if (tile_start == 0) {
                            drawTileRgb(graphics, tile_data, 0, scaled_w, x, y, scaled_w, remaining_rows,
                                        true);
                            y += remaining_rows;
                            tile_start = remaining_rows;
                            dest_cursor = 0;
                        }
                    }
                } else if (!blendAlpha && processAlpha) {
                    stripAlpha = true;
                    int a1 = opacity << 24;
                    for (int row = 0; row < scaled_h; row++) {
                        int rowStart = (((row * h) / scaled_h) * w);
                        for (int j = 0; j < scaled_w; j++) {
                            int index = rowStart + (((j * w) / scaled_w));
                            if (index < length) {
                                int c = (result[index] & 0xffffff);
                                // magenta marks transparent pixels
                                if (c != 0xff00ff) {
                                    tile_data[dest_cursor++] = (a1 | c);
                                } else {
                                    tile_data[dest_cursor++] = 0;
                                }
                            } else {
                                tile_data[dest_cursor++] = 0;
                            }
                        }
                        tile_start--;
                        if (tile_start == 0) {
                            drawTileRgb(graphics, tile_data, 0, scaled_w, x, y, scaled_w, remaining_rows,
                                        true);
                            y += remaining_rows;
                            tile_start = remaining_rows;
                            dest_cursor = 0;
                        }
                    }
                } else {
                    stripAlpha = true;
                    for (int row = 0; row < scaled_h; row++) {
                        int rowStart = (((row * h) / scaled_h) * w);
                        for (int j = 0; j < scaled_w; j++) {
                            int index = rowStart + (((j * w) / scaled_w));
                            if (index < length) {
                                final int ia = result[index];
                                // Scales the existing alpha by opacity / 256: alpha 255 with
                                // opacity 128 becomes 127.
                                int alpha = ((ia >>> 24) * opacity) >> 8 & 0xff;
                                tile_data[dest_cursor++] = (alpha << 24 | (result[index] & 0xffffff));
                            } else {
                                tile_data[dest_cursor++] = 0;
                            }
                        }
                        tile_start--;
                        if (tile_start == 0) {
                            drawTileRgb(graphics, tile_data, 0, scaled_w, x, y, scaled_w, remaining_rows,
                                        true);
                            y += remaining_rows;
                            tile_start = remaining_rows;
                            dest_cursor = 0;
                        }
                    }
                }
                // Draws the last partial band.
                if (tile_start != remaining_rows) {
                    drawTileRgb(graphics, tile_data, 0, scaled_w, x, y, scaled_w, remaining_rows - tile_start,
                                stripAlpha);
                }
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Clips the rectangle to the current clip, covers it with 16 by 16 tileImage copies, then
     * restores the clip. With clip (0, 0, 800, 480) and rectangle (790, 470, 50, 50), the area is
     * 10 by 10 at (790, 470). setTint must have run so tileImage exists.
     */
    public static void tileFill(Graphics graphics, int startX, int startY, int width, int height)
    {
        int clipStartX = getClipX();
        int clipStartY = getClipY();
        int clipWidth = getClipWidth();
        int clipHeight = getClipHeight();

        int left = startX > clipStartX ? startX : clipStartX;
        int top = startY > clipStartY ? startY : clipStartY;
        int w = (startX + width < clipStartX + clipWidth) ? startX + width : clipStartX + clipWidth;
        w -= left;
        int h = (startY + height < clipStartY + clipHeight) ? startY + height : clipStartY + clipHeight;
        h -= top;

        if (w > 0 && h > 0) {
            setClipRect(left, top, w, h);
            int endX = left + w;
            int endY = top + h;
            while (left < endX) {
                int y = top;
                while (y < endY) {
                    // MIDP treats anchor 0 as TOP | LEFT.
                    graphics.drawImage(tileImage, left, y, 0);
                    y += 16;
                }
                left += 16;
            }
            setClipRect(clipStartX, clipStartY, clipWidth, clipHeight);
        }
    }

    /**
     * Rebuilds the 16 by 16 solid tile only when the colour changes or no tile exists yet; the
     * colour's top byte is its alpha. A reused SpriteSheet.sharedBuffer must hold at least 256
     * ints.
     */
    public static void setTint(int color)
    {
        if (color != tintColor || tileImage == null) {
            tintColor = color;
            tintBuffer = SpriteSheet.sharedBuffer;
            if (tintBuffer == null) {
                tintBuffer = new int[256];
            }

            int index = 256;
            while (index > 0) {
                index--;
                tintBuffer[index] = color;
            }

            tileImage = createImage(tintBuffer, 16, 16, true);
        }
    }

    private static final void drawTileRgb(Graphics graphics, int pixels[], int offset, int scanlength, int x, int y,
                                          int width, int height, boolean processAlpha)
    {
        drawRgb(graphics, pixels, 0, scanlength, x, y, width, height, processAlpha);
    }

    /**
     * Clears both the snapshot and the live state so no key reads as pressed. It does nothing
     * before start() and after run() ends, when the arrays are null.
     */
    public static void resetKeys()
    {
        if (keyStates != null && keyHeld != null) {
            int i = 0;
            while (i < NUM_KEYS) {
                keyStates[i] = 0;
                keyHeld[i] = 0;

                i++;
            }
        }
    }

    protected void pause()
    {
        if (!paused) {
            paused = true;
            TileLayers.idleWait();
        }
    }

    /**
     * Resets every timing baseline so the first frame after resuming gets a small frameDelta
     * rather than the paused interval. It also requests a paint if none is running and drops keys
     * held across the pause.
     */
    protected final void resume()
    {
        if (paused) {
            lastPaintTime = startTime = lastTick = System.currentTimeMillis();
            paused = false;
            enterFullscreen();
            needsRepaint = true;
            if (!paintPending) {
                repaint();
            }
            resetKeys();
        }
    }

    /**
     * Acts only while state is negative, so repeated calls start a single loop thread.
     */
    protected final void start()
    {
        if (state < 0) {
            screenWidth = 800;
            screenHeight = 480;
            keyStates = new byte[NUM_KEYS];
            keyHeld = new byte[NUM_KEYS];
            seedRandom(System.currentTimeMillis());
            state = 0;
            new Thread(this).start();
        }
    }

    protected static final void resetState()
    {
        // A negative state ends the loop in run() and lets start() start a new thread.
        state = -1;
    }

    @Override
    public void showNotify()
    {
        resume();
    }

    @Override
    public void hideNotify()
    {
        pause();
    }

    public void sizeChanged(int w, int h)
    {
        screenWidth = w;
        screenHeight = h;
    }

    /**
     * Starts a press at 1 unless the key already counts as down. A press that arrives while a
     * release is pending replaces the release.
     */
    protected void keyPressed(int keyCode)
    {
        byte keyIndex = keyToIndex(keyCode);
        if (keyHeld[keyIndex] <= 0) {
            if (keyHeld[keyIndex] < 0) {
                keyHeld[keyIndex] = 0;
            }
            if (keyHeld[keyIndex] < 126) {
                keyHeld[keyIndex]++;
            }
        }
    }

    /**
     * Negates the hold count so the next paint reports a release. Releases of keys that are not
     * down are ignored.
     */
    protected void keyReleased(int keyCode)
    {
        byte keyIndex = keyToIndex(keyCode);
        if (keyHeld[keyIndex] > 0) {
            keyHeld[keyIndex] = (byte) (-keyHeld[keyIndex]);
        }
    }

    /**
     * A gap of more than 3 seconds since the previous paint runs pause and then resume, which
     * resets timing and keys.
     */
    public void paint(Graphics g)
    {
        long sinceLastPaint = System.currentTimeMillis() - lastPaintTimestamp;
        lastPaintTimestamp = System.currentTimeMillis();
        if (sinceLastPaint > 3000 && lastPaintTimestamp != 0) {
            pause();
            resume();
        }

        if (!paused && !paintPending) {
            paintPending = true;
            int i = 0;
            // Copies live key state into keyStates, clears released keys and ages held ones up to
            // 126. Keys 18 and 19 are negated after one frame, so they report a press and then a
            // release even if kept down.
            while (i < NUM_KEYS) {
                keyStates[i] = keyHeld[i];
                if (keyHeld[i] != 0) {
                    if (keyHeld[i] < 0) {
                        keyHeld[i] = 0;
                    } else {
                        if (keyHeld[i] < 126) {
                            keyHeld[i]++;
                            if (i >= 18) {
                                keyHeld[i] = (byte) (-keyHeld[i]);
                            }
                        }
                    }
                }

                i++;
            }

            // The timer uses the previous frame's delta, because frameDelta is only updated below.
            if (timer > 0) {
                if (timer != Integer.MAX_VALUE) {
                    timer -= frameDelta;
                }
                resetKeys();
            }

            lastPaintTime = System.currentTimeMillis();
            // Frame delta since the previous paint, clamped to 0..1000 ms so a stall or a clock
            // change cannot produce a huge step.
            frameDelta = (int) (lastPaintTime - startTime);
            if (frameDelta < 0) {
                frameDelta = 0;
            }
            if (frameDelta > 1000) {
                frameDelta = 1000;
            }
            startTime = lastPaintTime;
            elapsed += frameDelta;
            ++frameCount;

            // Any exception from renderFrame sets state to -1, which ends the run loop.
            try {
                paintGraphics = g;
                graphics = g;
                renderFrame();
            } catch (Exception e) {
                state = -1;
            }
            needsRepaint = false;
            paintPending = false;
        }
    }

    /**
     * Each pass requests a paint, waits for it with serviceRepaints, then sleeps for the rest of
     * frameDelay: a 20 ms paint leaves 46 ms of sleep, and a paint longer than frameDelay still
     * sleeps 1 ms. Taking the minimum with now keeps lastTick from running ahead of the clock.
     */
    public void run()
    {
        try {
            enterFullscreen();
            paintPending = false;
            while (state >= 0) {
                if (!paused) {
                    repaint();
                    serviceRepaints();
                    long now = System.currentTimeMillis();
                    lastTick = Math.min(lastTick, now);
                    Thread.sleep(Math.max(1L, frameDelay - (now - lastTick)));
                    lastTick = System.currentTimeMillis();
                } else {
                    lastTick = Math.min(lastTick, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
            }
        } catch (Exception e) {
            state = -1;
        }
        // Once the loop ends, the key arrays and cached blocks are released and the MIDlet is told
        // it is destroyed.
        keyStates = null;
        keyHeld = null;
        cachedBlocks = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    /**
     * Called from paint with graphics set and keyStates and frameDelta already updated for this
     * frame.
     */
    abstract void renderFrame();
}
