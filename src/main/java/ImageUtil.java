/*
 * Loads MIDP images and offers two drawing helpers. loadPackedImage and loadImageStrip open a
 * resource as a DataInputStream and, through readImages and buildPaletteImage, turn each packed
 * record into an in-memory image stream. Each record is two unsigned shorts, an int, and a
 * length-prefixed data block plus 4 more bytes. The image stream is assembled from fixed words, a
 * palette from RacingCanvas.palettes and the record data, then decoded by Image.createImage. Every
 * loader returns null instead of throwing.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {
    /**
     * drawRegion over the whole image is used so a transform such as a rotation or mirror can be
     * applied.
     */
    public static void drawImage(Graphics graphics, Image image, int x, int y, int anchor, int transform) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    /**
     * Each record skipped has the layout buildPaletteImage reads: 8 bytes, a 4-byte length, that
     * many bytes, then 4 more. Any exception, such as the stream ending, stops the loop silently.
     */
    private static void skipRecords(DataInputStream stream, int count) {
        try {
            for (int i = 0; i < count; i++) {
                stream.readFully(new byte[8]);
                int length = stream.readInt();
                stream.readFully(new byte[length]);
                stream.readFully(new byte[4]);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Big-endian, highest bits first, e.g. value 13 with byteCount 4 gives {0,0,0,13}; with
     * byteCount 1 only the low 8 bits remain.
     */
    private static byte[] intToBytes(int value, int byteCount) {
        byte[] bytes = new byte[byteCount];
        for (int i = 0; i < byteCount; i++) {
            bytes[i] = (byte) (value >> ((byteCount - 1 - i) << 3) & 0xFF);
        }
        return bytes;
    }

    /**
     * Returns null rather than throwing when the resource is missing or cannot be decoded.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ignored) {
            return null;
        }
    }

    public final Image loadPackedImage(String path, byte paletteIndex, boolean transparent) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            Image result = buildPaletteImage(stream, paletteIndex, transparent);
            stream.close();
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    private Image buildPaletteImage(DataInputStream stream, byte paletteIndex, boolean transparent) {
        try {
            // Maps the signed byte to 0..255, e.g. -1 becomes 255 and 5 stays 5.
            int i = (paletteIndex + 256) % 256;
            ByteArrayOutputStream output;
            (output = new ByteArrayOutputStream()).write(intToBytes(-1991225785, 4));
            output.write(intToBytes(218765834, 4));
            output.write(intToBytes(13, 4));
            output.write(intToBytes(1229472850, 4));
            // Width and height are read as unsigned shorts and widened to 4-byte words; the next
            // int is copied through unchanged.
            output.write(intToBytes(stream.readUnsignedShort(), 4));
            output.write(intToBytes(stream.readUnsignedShort(), 4));
            output.write(8);
            output.write(3);
            output.write(0);
            output.write(0);
            output.write(0);
            output.write(intToBytes(stream.readInt(), 4));
            // The declared length is the palette array's length minus 4, while the whole array is
            // written.
            output.write(intToBytes(RacingCanvas.palettes[i].length - 4, 4));
            output.write(intToBytes(1347179589, 4));
            output.write(RacingCanvas.palettes[i]);
            // The transparent option adds one extra block holding a single zero byte.
            if (transparent) {
                output.write(intToBytes(1, 4));
                output.write(intToBytes(1951551059, 4));
                output.write(intToBytes(0, 1));
                output.write(intToBytes(1088870502, 4));
            }
            int dataLength;
            // Reads dataLength plus the 4 bytes that follow the data in the record but declares
            // only dataLength, e.g. 100 reads and writes 104 bytes.
            byte[] data = new byte[(dataLength = stream.readInt()) + 4];
            stream.readFully(data);
            output.write(intToBytes(dataLength, 4));
            output.write(intToBytes(1229209940, 4));
            output.write(data);
            // Closes the stream with a zero-length block made of fixed words.
            output.write(intToBytes(0, 4));
            output.write(intToBytes(1229278788, 4));
            output.write(intToBytes(-1371381630, 4));
            return Image.createImage(output.toByteArray(), 0, output.size());
        } catch (Exception ignored) {
            return null;
        }
    }

    public final Image[] loadImageStrip(String path, short count, short skip, byte[] paletteIndices, boolean[] transparentFlags) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            Image[] result = readImages(stream, count, skip, paletteIndices, transparentFlags);
            stream.close();
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A one-element array applies its value to every image; longer arrays are indexed by i + skip
     * and need count + skip entries, e.g. count 3 with skip 2 needs 5 or null is returned.
     */
    private Image[] readImages(DataInputStream stream, short count, short skip, byte[] paletteIndices, boolean[] transparentFlags) {
        if (stream == null || (paletteIndices.length != 1 && paletteIndices.length < count + skip)
                || (transparentFlags.length != 1 && transparentFlags.length < count + skip)) {
            return null;
        }
        Image[] images = new Image[count];
        // Skipped records are consumed first so the loop starts at record skip; a record that
        // fails to decode leaves null in its slot.
        skipRecords(stream, skip);
        byte paletteIndex = paletteIndices[0];
        boolean transparent = transparentFlags[0];
        for (int i = 0; i < count; i++) {
            if (paletteIndices.length > 1) {
                paletteIndex = paletteIndices[i + skip];
            }
            if (transparentFlags.length > 1) {
                transparent = transparentFlags[i + skip];
            }
            images[i] = buildPaletteImage(stream, paletteIndex, transparent);
        }
        return images;
    }

    /**
     * Draws one row of the colour height times with alpha processing on, so the colour's top byte
     * sets blending. The clip is the rectangle while drawing, then reset to the fixed 128 by 160
     * area.
     */
    public static void fillAlphaRect(Graphics graphics, int color, int x, int y, int width, int height) {
        int[] row;
        int length = (row = new int[width]).length;
        while (length != 0) {
            row[--length] = color;
        }
        graphics.setClip(x, y, width, height);
        for (int line = 0; line < height; line++) {
            graphics.drawRGB(row, 0, width, x, y++, width, 1, true);
        }
        graphics.setClip(0, 0, 128, 160);
    }
}
