/*
 * Builds sprite sheets byte by byte in the game's format, writes each to a temporary folder on the
 * MIDlet's class path and loads it through the game's own SpriteSheet constructor or getCached,
 * inside one emulator shared by the whole class. Each test reads the decoded frames and offsets by
 * reflection and compares them pixel by pixel with colours computed from the same palette indices.
 * Variants, flips, custom palettes, packed and deflated data, linked, empty and skipped frames and
 * the cache are covered this way.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Files;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/** Sheets made here, decoded by SpriteSheet inside the emulator, checked pixel by pixel. */
public class SpriteSheetTest {
    /**
     * PIXELS is a 3-by-2 frame that uses all four indices and changes under any flip, while DOT is
     * a single pixel that every flip leaves the same.
     */
    private static final int[] PALETTE = { 0x000000, 0xFF0000, 0x00FF00, 0x804020 };
    private static final int[][] PIXELS = { { 1, 2, 3 }, { 0, 1, 2 } };
    private static final int[][] DOT = { { 2 } };

    /**
     * Started once before the class and closed after it, so every test shares one MIDlet.
     */
    private static Emulator game;
    private static File folder;

    @BeforeClass
    public static void start() throws Exception {
        game = new Emulator();
        // Adding the folder to the MIDlet's class loader lets the game open the written files as
        // resources named "/sheetN.bin".
        folder = Files.createTempDirectory("sheets").toFile();
        ((MIDletClassLoader) game.midlet.getClass().getClassLoader()).addURL(folder.toURI().toURL());
    }

    @AfterClass
    public static void stop() {
        game.close();
    }

    /** A sheet in the game's format: "JIP", header flags, the stored palette, size, frames. */
    private static class Sheet extends ByteArrayOutputStream {
        /**
         * Kept because frame() picks how to store pixels from bits 8 and 0x10 and which flip
         * checksums to write from bits 1 and 2.
         */
        private final int flags;

        Sheet(int flags, int[] palette, int frames) {
            this.flags = flags;
            write(new byte[] { 'J', 'I', 'P', (byte) flags }, 0, 4);
            if (palette != null) {
                ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                chunk.write('P'); chunk.write('L'); chunk.write('T'); chunk.write('E');
                // Three bytes per colour, red first; write keeps only the low eight bits of each
                // shifted value.
                for (int color : palette) {
                    chunk.write(color >> 16); chunk.write(color >> 8); chunk.write(color);
                }
                // A single count byte, so a 256-entry palette writes 0 here.
                write(palette.length);
                chunk(chunk.toByteArray());
            }
            // The sheet is 10 by 8 pixels; flipped offsets are mirrored against these sizes.
            write(10); write(8); write(frames);
        }

        private void writeInt(int value) {
            write(value >> 24); write(value >> 16); write(value >> 8); write(value);
        }

        /** Length, type and data, then the CRC of type and data. */
        private void chunk(byte[] typeAndData) {
            // The length counts only the data, so the four type bytes are taken off.
            writeInt(typeAndData.length - 4);
            write(typeAndData, 0, typeAndData.length);
            CRC32 crc = new CRC32();
            crc.update(typeAndData);
            writeInt((int) crc.getValue());
        }

        Sheet frame(int x, int y, int[][] rows) throws Exception {
            // Offset x and y, width, height, then two zero bytes where link writes its markers.
            write(x); write(y); write(rows[0].length); write(rows.length); write(0); write(0);
            byte[] raw = raw(rows);
            // With flag 8 the frame carries a ready IDAT chunk of deflated rows and no checksum
            // pairs.
            if ((flags & 8) != 0) {
                ByteArrayOutputStream idat = new ByteArrayOutputStream();
                idat.write("IDAT".getBytes());
                DeflaterOutputStream zlib = new DeflaterOutputStream(idat);
                zlib.write(raw);
                zlib.close();
                byte[] chunk = idat.toByteArray();
                // The stream holds the data's length, the data and the CRC of "IDAT" and the data.
                writeInt(chunk.length - 4);
                write(chunk, 4, chunk.length - 4);
                CRC32 crc = new CRC32();
                crc.update(chunk);
                writeInt((int) crc.getValue());
                return this;
            }
            if ((flags & 0x10) != 0) {
                // Two raw bytes, filter bytes included, share one byte, high nibble first, and an
                // odd length is padded with 0: the row { 1, 2 } gives raw 0, 1, 2, stored as 0x01
                // 0x20.
                for (int i = 0; i < raw.length; i += 2) {
                    write(raw[i] << 4 | (i + 1 < raw.length ? raw[i + 1] : 0));
                }
            } else {
                write(raw);
            }
            // An Adler-32 and IDAT CRC pair for each orientation the flags allow: plain, X, Y, both.
            for (int flip = 0; flip < 4; flip++) {
                // A flip is written only if all its bits are in the header flags: flags 3 give
                // four pairs, flags 2 the plain and Y pairs, flags 0 only the plain one.
                if ((flip & ~flags) == 0) {
                    pair(raw(mirror(rows, flip)));
                }
            }
            return this;
        }

        /**
         * Gets the checksums of one orientation without compressing: the IDAT data is a zlib
         * header, one final stored deflate block whose little-endian length is followed by its
         * complement, the raw rows and the big-endian Adler-32. The pair written is that Adler-32
         * and the CRC over "IDAT" and this data.
         */
        private void pair(byte[] raw) {
            Adler32 adler = new Adler32();
            adler.update(raw);
            int length = raw.length;
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            idat.write(new byte[] { 'I', 'D', 'A', 'T', 0x78, (byte) 0xDA, 1, (byte) length, (byte) (length >> 8), (byte) ~length, (byte) (~length >> 8) }, 0, 11);
            idat.write(raw, 0, length);
            for (int shift = 24; shift >= 0; shift -= 8) {
                idat.write((int) adler.getValue() >> shift);
            }
            CRC32 crc = new CRC32();
            crc.update(idat.toByteArray());
            writeInt((int) adler.getValue());
            writeInt((int) crc.getValue());
        }

        Sheet empty() {
            // Offset, width and height all zero with no pixel data; it decodes to a null frame.
            write(new byte[] { 0, 0, 0, 0 }, 0, 4);
            return this;
        }

        Sheet link(int x, int y, int[][] rows, int frame) {
            // Only the size is taken from rows; the two 0xFE bytes stand where a frame has its
            // zeros, and the last byte is the index of the frame whose image is reused.
            write(new byte[] { (byte) x, (byte) y, (byte) rows[0].length, (byte) rows.length, (byte) 0xFE, (byte) 0xFE, (byte) frame }, 0, 7);
            return this;
        }
    }

    /** Each row as a filter byte 0 and one palette index per pixel. */
    private static byte[] raw(int[][] rows) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int[] row : rows) {
            raw.write(0);
            for (int index : row) {
                raw.write(index);
            }
        }
        return raw.toByteArray();
    }

    /** Flip bit 1 mirrors each row, bit 2 the row order. */
    private static int[][] mirror(int[][] rows, int flip) {
        int height = rows.length, width = rows[0].length;
        int[][] mirrored = new int[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                mirrored[y][x] = rows[(flip & 2) != 0 ? height - 1 - y : y][(flip & 1) != 0 ? width - 1 - x : x];
            }
        }
        return mirrored;
    }

    private static int sheets;

    /** Writes the sheet where the game finds its files and loads it as the game does. */
    private static Object load(Sheet sheet, int variant, byte[] palette, byte[] optimize) throws Throwable {
        // A fresh file name per sheet; the cache test rebuilds the last one from sheets - 1.
        String name = "sheet" + sheets++ + ".bin";
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            sheet.writeTo(out);
        }
        // A method handle, since reflection's generated accessors cannot load under the MIDlet's loader.
        return MethodHandles.publicLookup().findConstructor(game.midlet.getClass().getClassLoader().loadClass("SpriteSheet"),
                MethodType.methodType(void.class, String.class, int.class, byte[].class, byte[].class)).invoke("/" + name, variant, palette, optimize);
    }

    private static Image frame(Object sheet, int frame) throws Exception {
        return ((Image[]) Emulator.get(sheet, "frames"))[frame];
    }

    private static int[] argb(Image image) {
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return argb;
    }

    /** The colours rows should decode to: entry 0 as transparentAlpha, others opaque. */
    private static int[] expected(int[][] rows, int[] palette, int transparentAlpha, int alpha) {
        int[] argb = new int[rows.length * rows[0].length];
        for (int i = 0; i < argb.length; i++) {
            // i / width gives the row and i % width the column, matching getRGB's row-major order.
            int index = rows[i / rows[0].length][i % rows[0].length];
            argb[i] = (index == 0 ? transparentAlpha : alpha) << 24 | palette[index];
        }
        return argb;
    }

    private static void assertOffset(Object sheet, int frame, int x, int y) throws Exception {
        assertEquals(x, ((byte[]) Emulator.get(sheet, "offsetX"))[frame]);
        assertEquals(y, ((byte[]) Emulator.get(sheet, "offsetY"))[frame]);
    }

    @Test
    public void variantsSetTransparencyAndBrightness() throws Throwable {
        Sheet sheet = new Sheet(0, PALETTE, 2).frame(1, 2, PIXELS).frame(0, 0, DOT);
        Object plain = load(sheet, 0, null, null);
        assertEquals(10, Emulator.get(plain, "width"));
        assertEquals(8, Emulator.get(plain, "height"));
        assertEquals(2, Emulator.get(plain, "frameCount"));
        assertOffset(plain, 0, 1, 2);
        assertArrayEquals(expected(PIXELS, PALETTE, 0, 0xFF), argb(frame(plain, 0)));
        assertArrayEquals(expected(DOT, PALETTE, 0, 0xFF), argb(frame(plain, 1)));
        // Variant 4 makes index 0 opaque, and variant 0x20 gives every other index alpha 0x80.
        assertArrayEquals(expected(PIXELS, PALETTE, 0xFF, 0xFF), argb(frame(load(sheet, 4, null, null), 0)));
        assertArrayEquals(expected(PIXELS, PALETTE, 0, 0x80), argb(frame(load(sheet, 0x20, null, null), 0)));
        // These match each channel raised by half and capped at 0xFF: 0x804020 becomes 0xC06030
        // while 0xFF0000 stays.
        int[] brighter = { 0x000000, 0xFF0000, 0x00FF00, 0xC06030 };
        assertArrayEquals(expected(PIXELS, brighter, 0, 0xFF), argb(frame(load(sheet, 0x40, null, null), 0)));
    }

    @Test
    public void flippedVariantsMirrorPixelsAndOffsets() throws Throwable {
        Sheet sheet = new Sheet(3, PALETTE, 3).frame(1, 2, PIXELS).frame(0, 0, DOT).link(4, 1, PIXELS, 0);
        for (int variant = 0; variant < 4; variant++) {
            Object flipped = load(sheet, variant, null, null);
            assertArrayEquals(expected(mirror(PIXELS, variant), PALETTE, 0, 0xFF), argb(frame(flipped, 0)));
            // An X flip moves frame 0 from 1 to 10 - 1 - 3 = 6 and a Y flip from 2 to 8 - 2 - 2 =
            // 4; the linked frame at 4, 1 goes to 3 and 5.
            assertOffset(flipped, 0, (variant & 1) != 0 ? 10 - 1 - 3 : 1, (variant & 2) != 0 ? 8 - 2 - 2 : 2);
            // A linked frame draws the same flipped image, so its offset is mirrored too.
            assertOffset(flipped, 2, (variant & 1) != 0 ? 10 - 4 - 3 : 4, (variant & 2) != 0 ? 8 - 1 - 2 : 1);
            // DOT reads the same in every variant, since one pixel mirrors onto itself.
            assertArrayEquals(expected(DOT, PALETTE, 0, 0xFF), argb(frame(flipped, 1)));
        }
        // A variant's flip the header does not allow is not applied.
        assertArrayEquals(expected(PIXELS, PALETTE, 0, 0xFF), argb(frame(load(new Sheet(2, PALETTE, 1).frame(1, 2, PIXELS), 1, null, null), 0)));
    }

    @Test
    public void aCustomPaletteReplacesTheStoredOne() throws Throwable {
        int[] custom = { 0x000000, 0x0000FF, 0xFFFFFF, 0x323232 };
        byte[] bytes = new byte[12];
        for (int i = 0; i < 12; i++) {
            // i / 3 picks the colour and the shift of 16, 8 or 0 the red, green or blue byte.
            bytes[i] = (byte) (custom[i / 3] >> 16 - 8 * (i % 3));
        }
        int[] full = new int[256];
        // No stored palette under flag 4, the four stored colours, and 256 entries whose count
        // byte wraps to 0; the custom bytes must win in each.
        Sheet[] stored = { new Sheet(4, null, 2), new Sheet(0, PALETTE, 2), new Sheet(0, full, 2) };
        for (Sheet sheet : stored) {
            Object decoded = load(sheet.frame(1, 2, PIXELS).frame(0, 0, DOT), 0, bytes, null);
            assertArrayEquals(expected(PIXELS, custom, 0, 0xFF), argb(frame(decoded, 0)));
            assertArrayEquals(expected(DOT, custom, 0, 0xFF), argb(frame(decoded, 1)));
        }
    }

    @Test
    public void packedNibblesAndReadyIdatGiveTheSamePixels() throws Throwable {
        // One row of two pixels makes three raw bytes, an odd count, so the nibble packing needs
        // its padding.
        int[][] odd = { { 1, 2 } };
        for (int flags : new int[] { 0x10, 8 }) {
            Object decoded = load(new Sheet(flags, PALETTE, 3).frame(0, 0, odd).frame(1, 2, PIXELS).frame(0, 0, DOT), 0, null, null);
            assertArrayEquals(expected(odd, PALETTE, 0, 0xFF), argb(frame(decoded, 0)));
            assertArrayEquals(expected(PIXELS, PALETTE, 0, 0xFF), argb(frame(decoded, 1)));
            assertArrayEquals(expected(DOT, PALETTE, 0, 0xFF), argb(frame(decoded, 2)));
        }
    }

    @Test
    public void linkedEmptyAndLeftOutFrames() throws Throwable {
        Sheet sheet = new Sheet(0, PALETTE, 4).frame(1, 2, PIXELS).empty().link(0, 0, PIXELS, 0).frame(0, 0, DOT);
        Object all = load(sheet, 0, null, null);
        // The empty entry decodes to null, and the link yields the very Image of frame 0, not a
        // copy.
        assertNull(frame(all, 1));
        assertSame(frame(all, 0), frame(all, 2));
        assertArrayEquals(expected(DOT, PALETTE, 0, 0xFF), argb(frame(all, 3)));
        // With the optimize bytes { 3 }, frame 0 is left null while frame 3 still decodes.
        Object subset = load(sheet, 0, null, new byte[] { 3 });
        assertNull(frame(subset, 0));
        assertArrayEquals(expected(DOT, PALETTE, 0, 0xFF), argb(frame(subset, 3)));
    }

    @Test
    public void theCacheKeysOnTrimmedUpperCaseNameAndVariant() throws Throwable {
        load(new Sheet(0, PALETTE, 1).frame(0, 0, DOT), 0, null, null);
        String name = "/sheet" + (sheets - 1) + ".bin";
        Class<?> type = game.midlet.getClass().getClassLoader().loadClass("SpriteSheet");
        java.lang.reflect.Method cached = type.getMethod("getCached", String.class, int.class, byte[].class);
        Object first = cached.invoke(null, name, 0, null);
        assertArrayEquals(expected(DOT, PALETTE, 0, 0xFF), argb(frame(first, 0)));
        // Spaces around the name and upper case give back the same object, another variant a new
        // one, and after clearCache the same key loads anew.
        assertSame(first, cached.invoke(null, " " + name.toUpperCase() + " ", 0, null));
        assertNotSame(first, cached.invoke(null, name, 4, null));
        type.getMethod("clearCache").invoke(null);
        assertNotSame(first, cached.invoke(null, name, 0, null));
    }
}
