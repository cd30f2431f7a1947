/*
 * Builds bundles in the test class path and checks that ResourceGameCanvas reads them back. bundle
 * spreads entries over chunk files with an offset table in each file, and table lays out a string
 * table. The tests read entries out of order across files, decode typed arrays, read a loose file
 * beside an open bundle and join string tables.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public class BundleTest {

    /**
     * Little-endian: write keeps only the low 8 bits of each shift, so 300 in two bytes comes out
     * as 44, 1.
     */
    private static void write(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (i << 3));
        }
    }

    /** Writes a bundle to the class path, chunkSize entries a chunk file. */
    private static String bundle(String name, int chunkSize, byte[]... entries) throws Exception {
        File dir = new File(BundleTest.class.getResource("/").toURI());
        int chunks = (entries.length + chunkSize - 1) / chunkSize;
        for (int c = 0; c < chunks; c++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int first = c * chunkSize, count = Math.min(chunkSize, entries.length - first);
            // Only the first file starts with the entry count, the chunk count and each chunk's
            // first entry index; 5 entries at 2 a chunk make 3 files, named name, name.1 and
            // name.2.
            if (c == 0) {
                write(out, entries.length, 2);
                write(out, chunks, 2);
                for (int i = 0; i < chunks; i++) {
                    write(out, i * chunkSize, 2);
                }
            }
            // Offsets count from the file's start, so data begins after count + 1 of them: the
            // first of those 3 files has 10 header bytes and 3 offsets, so its data starts at 22.
            int offset = out.size() + 4 * (count + 1);
            for (int i = first; i <= first + count; i++) {
                write(out, offset, 4);
                offset += i < first + count ? entries[i].length : 0;
            }
            for (int i = first; i < first + count; i++) {
                out.write(entries[i]);
            }
            FileOutputStream file = new FileOutputStream(new File(dir, c == 0 ? name : name + "." + c));
            out.writeTo(file);
            file.close();
        }
        return "/" + name;
    }

    private static byte[] entry(int marker, byte... data) {
        byte entry[] = new byte[data.length + 1];
        entry[0] = (byte) marker;
        System.arraycopy(data, 0, entry, 1, data.length);
        return entry;
    }

    /**
     * Given the length, the stream writes a header that holds the unpacked size; marker 127 + kind
     * is what the tests read back as entryKind, such as 1 from marker 128.
     */
    private static byte[] lzma(int kind, LZMA2Options options, byte data[]) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LZMAOutputStream lzma = new LZMAOutputStream(out, options, data.length);
        lzma.write(data);
        lzma.close();
        return entry(127 + kind, out.toByteArray());
    }

    /** Words from a small vocabulary, long runs and noise: literals, matches near and far, repeats. */
    private static byte[] text(int length) throws Exception {
        // The fixed seed builds the same bytes each run: picks 0 to 6 add a word, one with a
        // two-byte UTF-8 letter, 7 to 9 a printable character, 10 a repeat of earlier text once
        // past 2000, the rest a run of equal signs.
        Random random = new Random(5);
        String words[] = { "tile ", "layer ", "sprite ", "particle ", "bundle ", "chunk ", "\u00e9t\u00e9 " };
        StringBuilder text = new StringBuilder();
        while (text.length() < length) {
            int pick = random.nextInt(12);
            if (pick < words.length) {
                text.append(words[pick]);
            } else if (pick < 10) {
                text.append((char) (33 + random.nextInt(90)));
            } else if (pick == 10 && text.length() > 2000) {
                int from = random.nextInt(text.length() - 1000);
                text.append(text, from, from + 20 + random.nextInt(300));
            } else {
                for (int i = random.nextInt(40); i > 0; i--) {
                    text.append('=');
                }
            }
        }
        return text.toString().getBytes("UTF-8");
    }

    @Test
    public void entriesComeFromTheirChunkFilesPlainOrLzmaForwardsAndBackwards() throws Exception {
        byte text[] = text(60000);
        byte other[] = text(3000);
        LZMA2Options small = new LZMA2Options();
        // Literal context 0, literal position bits 2 and position bits 0 differ from the defaults,
        // so the second packed entry tests other decoder settings.
        small.setLcLp(0, 2);
        small.setPb(0);
        // Entries 0 and 1 land in chunks, 2 and 3 in chunks.1 and 4 in chunks.2; entry 2 has no
        // bytes at all, not even a marker, and must read as an empty array.
        String name = bundle("chunks", 2, entry(0, (byte) 1, (byte) 2, (byte) 3), lzma(1, new LZMA2Options(), text),
                             new byte[0], entry(2, "chunk one".getBytes()), lzma(3, small, other));
        ResourceGameCanvas.openBundle(name);
        assertArrayEquals(new byte[] { 1, 2, 3 }, ResourceGameCanvas.decodeChunk(0));
        assertArrayEquals(text, ResourceGameCanvas.decodeChunk(1));
        assertEquals(1, ResourceGameCanvas.entryKind);
        assertEquals(0, ResourceGameCanvas.decodeChunk(2).length);
        assertArrayEquals("chunk one".getBytes(), ResourceGameCanvas.decodeChunk(3));
        assertEquals(2, ResourceGameCanvas.entryKind);
        assertArrayEquals(other, ResourceGameCanvas.decodeChunk(4));
        assertEquals(3, ResourceGameCanvas.entryKind);
        assertArrayEquals("chunk one".getBytes(), ResourceGameCanvas.decodeChunk(3));
        assertArrayEquals(text, ResourceGameCanvas.decodeChunk(1));
        assertArrayEquals(new byte[] { 1, 2, 3 }, ResourceGameCanvas.decodeChunk(0));
        ResourceGameCanvas.closeStream();
    }

    @Test
    public void typedArraysOfEveryKindAndLength() throws Exception {
        // Header byte, count bytes 44 and 1, which give 44 + 256 = 300, then 300 elements ending
        // in -7.
        byte longBytes[] = new byte[300 + 3];
        longBytes[0] = 0x08;
        longBytes[1] = 44;
        longBytes[2] = 1;
        longBytes[302] = -7;
        // At 8 a chunk the last, packed entry sits alone in arrays.1. The cases cover counts of
        // one and two bytes, signed elements of one, two and four bytes, and nested arrays.
        String name = bundle("arrays", 8, entry(0, (byte) 0x00, (byte) 2, (byte) 1, (byte) 0xFF), entry(0, longBytes),
                             entry(0, (byte) 0x01, (byte) 2, (byte) 0xFE, (byte) 5),
                             entry(0, (byte) 0x19, (byte) 1, (byte) 0, (byte) 0x18, (byte) 0xFC),
                             entry(0, (byte) 0x02, (byte) 1, (byte) 0x80),
                             entry(0, (byte) 0x1A, (byte) 1, (byte) 0, (byte) 0xFF, (byte) 0xFF),
                             entry(0, (byte) 0x22, (byte) 1, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x7F),
                             entry(0, (byte) 0x26, (byte) 2, (byte) 0x12, (byte) 1, (byte) 3, (byte) 0,
                                   (byte) 0x02, (byte) 2, (byte) 4, (byte) 0xFB),
                             lzma(0, new LZMA2Options(), new byte[] { 0x34, 1, 0x24, 1, 0x00, 2, 9, 8 }));
        ResourceGameCanvas.openBundle(name);
        assertArrayEquals(new byte[] { 1, -1 }, (byte[]) ResourceGameCanvas.loadObject(0));
        byte read[] = (byte[]) ResourceGameCanvas.loadObject(1);
        assertEquals(300, read.length);
        assertEquals(-7, read[299]);
        assertArrayEquals(new short[] { -2, 5 }, (short[]) ResourceGameCanvas.loadObject(2));
        // 0x18, 0xFC read little-endian make 0xFC18, which is -1000 as a short.
        assertArrayEquals(new short[] { -1000 }, (short[]) ResourceGameCanvas.loadObject(3));
        assertArrayEquals(new int[] { -128 }, (int[]) ResourceGameCanvas.loadObject(4));
        assertArrayEquals(new int[] { -1 }, (int[]) ResourceGameCanvas.loadObject(5));
        assertArrayEquals(new int[] { 0x7FFFFFFF }, (int[]) ResourceGameCanvas.loadObject(6));
        int nested[][] = (int[][]) ResourceGameCanvas.loadObject(7);
        assertArrayEquals(new int[] { 3 }, nested[0]);
        assertArrayEquals(new int[] { 4, -5 }, nested[1]);
        byte cube[][][] = (byte[][][]) ResourceGameCanvas.loadObject(8);
        assertArrayEquals(new byte[] { 9, 8 }, cube[0][0]);
        assertArrayEquals(new int[] { 3 }, ((int[][]) ResourceGameCanvas.loadObject(7))[0]);
        ResourceGameCanvas.closeStream();
    }

    @Test
    public void blocksReadBesideAnOpenBundleLeaveItsPosition() throws Exception {
        String name = bundle("beside", 3, entry(0, (byte) 1), entry(0, new byte[20]), entry(0, (byte) 5, (byte) 6));
        FileOutputStream blocks = new FileOutputStream(new File(new File(BundleTest.class.getResource("/").toURI()), "blocks"));
        blocks.write(new byte[] { 2, 1, 7, 2, 8, 9 });
        blocks.close();
        ResourceGameCanvas.openBundle(name);
        assertArrayEquals(new byte[] { 1 }, ResourceGameCanvas.decodeChunk(0));
        // loadBlocks reads a loose file while the bundle is open; entry 2, past the 20-byte entry
        // 1, must still decode right afterwards.
        ResourceGameCanvas.loadBlocks("/blocks");
        assertArrayEquals(new byte[] { 5, 6 }, ResourceGameCanvas.decodeChunk(2));
        ResourceGameCanvas.closeStream();
    }

    /**
     * A zero marker, a four-byte string count, each string's end offset in the data, then the
     * bytes. ISO-8859-1 stores each char as one byte, so the test strings carry raw UTF-8
     * sequences.
     */
    private static byte[] table(String... strings) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        table.write(0);
        write(table, strings.length, 4);
        for (String string : strings) {
            data.write(string.getBytes("ISO-8859-1"));
            write(table, data.size(), 4);
        }
        data.writeTo(table);
        return table.toByteArray();
    }

    @Test
    public void stringTablesDecodeUtf8AndJoin() throws Exception {
        // Table 2 holds the three UTF-8 bytes of the euro sign then 5, a sequence cut off after
        // two bytes and a lone continuation byte; both bad ones must read as empty.
        String name = bundle("texts", 3, table("unused"), table("plain", "", "caf\u00c3\u00a9"),
                             table("\u00e2\u0082\u00ac5", "bad \u00e2\u0082", "\u0080"));
        ResourceGameCanvas.loadChunk(name, 2);
        assertEquals("\u20ac5", ResourceGameCanvas.getString(0));
        assertEquals("", ResourceGameCanvas.getString(1));
        assertEquals("", ResourceGameCanvas.getString(2));
        // Merging numbers table 2's strings after table 1's, so index 3 is the euro string; the
        // empty string at index 1 reads null, unlike the invalid ones.
        ResourceGameCanvas.loadMerged(name, 1, 2);
        assertEquals("plain", ResourceGameCanvas.getString(0));
        assertNull(ResourceGameCanvas.getString(1));
        assertEquals("caf\u00e9", ResourceGameCanvas.getString(2));
        assertEquals("\u20ac5", ResourceGameCanvas.getString(3));
        assertEquals("", ResourceGameCanvas.getString(5));
    }
}
