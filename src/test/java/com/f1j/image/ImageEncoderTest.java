/*
 * Checks that the image encoders give back the exact pixels they were handed, by decoding their
 * bytes with ImageIO and comparing ARGB arrays. JBook.encodeImage is driven with small
 * BufferedImages in both formats, and PngEncoder is fed hand-built PixelImage objects in direct
 * and indexed form. Each case builds pixel data from a formula, encodes it, decodes it and
 * compares the whole array.
 */
package com.f1j.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elrevia.util.F1Exception;
import com.f1j.swing.JBook;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class ImageEncoderTest {

    /**
     * setRGB with a scan size of width fills the image row by row, so argb must hold exactly width
     * * height values.
     */
    private static BufferedImage image(int width, int height, int[] argb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        return image;
    }

    /**
     * Reads every pixel back as ARGB ints in the same row order as image(), so the result compares
     * directly with the input array.
     */
    private static int[] decoded(byte[] data, int width, int height) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(data)).getRGB(0, 0, width, height, null, 0, width);
    }

    @Test
    void pngAndGifKeepTheColors() throws Exception {
        JBook book = new JBook();
        // Only five colors, few enough for a palette; index i * 3 % 5 gives 0, 3, 1, 4, 2 for i =
        // 0 to 4, so every color appears.
        int[] colors = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff, 0xff123456};
        int[] argb = new int[23 * 11];
        for (int i = 0; i < argb.length; i++)
            argb[i] = colors[i * 3 % colors.length];
        BufferedImage few = image(23, 11, argb);
        // imageType 0 is PNG, 1 is GIF.
        assertArrayEquals(argb, decoded(book.encodeImage(few, (short) 0), 23, 11));
        assertArrayEquals(argb, decoded(book.encodeImage(few, (short) 1), 23, 11));

        // More colors than a palette holds go out as RGB, and GIF refuses them.
        int[] many = new int[40 * 20];
        for (int i = 0; i < many.length; i++)
            many[i] = 0xff000000 | i * 0x010203;
        BufferedImage rich = image(40, 20, many);
        assertArrayEquals(many, decoded(book.encodeImage(rich, (short) 0), 40, 20));
        // Encoding with type 1 must fail rather than produce a lossy GIF; the test expects error
        // code 2.
        F1Exception refused = assertThrows(F1Exception.class, () -> book.encodeImage(rich, (short) 1));
        assertEquals(2, refused.getError());

        // A gray image becomes gray pixels.
        int[] gray = new int[40 * 7];
        for (int i = 0; i < gray.length; i++)
            gray[i] = 0xff000000 | (i % 40 * 6) * 0x010101;
        BufferedImage shades = ImageIO.read(new ByteArrayInputStream(book.encodeImage(image(40, 7, gray), (short) 0)));
        assertEquals(228, shades.getRaster().getSample(38, 6, 0));
    }

    @Test
    void pngKeepsTheAlphaOfManyColors() throws Exception {
        // A direct image with partial alpha, as ImageEncoder.useAllColors hands it over: more
        // colors than a palette holds, and exactly 256 of them.
        int[] many = new int[40 * 20];
        for (int i = 0; i < many.length; i++)
            many[i] = (0x40 + i % 3 * 0x50) << 24 | i * 0x010203 & 0xffffff;
        PixelImage rich = new PixelImage(40, 20, true);
        // argbPixels is filled directly, so the encoder sees this array without ImageEncoder in
        // between.
        rich.argbPixels = many.clone();
        assertArrayEquals(many, decoded(new PngEncoder().encode(rich), 40, 20));

        int[] full = new int[16 * 16];
        for (int i = 0; i < full.length; i++)
            full[i] = 0x80000000 | i * 0x010203;
        PixelImage palette = new PixelImage(16, 16, true);
        palette.argbPixels = full.clone();
        assertArrayEquals(full, decoded(new PngEncoder().encode(palette), 16, 16));
    }

    @Test
    void pngKeepsThePaletteAlpha() throws Exception {
        // An indexed image whose palette carries alpha, as ImageEncoder builds it from a palette.
        byte[] red = {(byte) 255, 0, 0};
        byte[] green = {0, (byte) 255, 0};
        byte[] blue = {0, 0, (byte) 255};
        byte[] alpha = {(byte) 255, (byte) 128, 0};
        // Three palette entries: index 1 is green at alpha 128, so it must decode to 0x8000ff00.
        PixelImage indexed = new PixelImage(5, 3, 2, red, green, blue, alpha);
        int[] argb = {0xffff0000, 0x8000ff00, 0x000000ff};
        int[] expected = new int[5 * 3];
        for (int i = 0; i < expected.length; i++) {
            // Pixels cycle through indices 0, 1, 2, and expected holds the palette color each
            // index should decode to.
            indexed.indexedPixels[i] = (byte) (i % 3);
            expected[i] = argb[i % 3];
        }
        assertArrayEquals(expected, decoded(new PngEncoder().encode(indexed), 5, 3));
    }
}
