package com.f1j.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class ImageEncoderTest {

    // As JBook.encodeImage: the image's ARGB pixels, compacted, then encoded.
    private static PixelImage compacted(int[] argb, int width, int height) {
        PixelImage image = new PixelImage(width, height, false);
        image.argbPixels = argb;
        return image.compact();
    }

    private static int[] decoded(byte[] data, int width, int height) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        return image.getRGB(0, 0, width, height, null, 0, width);
    }

    @Test
    void pngAndGifKeepTheColors() throws Exception {
        int width = 23, height = 11;
        int[] colors = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff, 0xff123456};
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++)
            argb[i] = colors[i * 3 % colors.length];
        PixelImage palette = compacted(argb, width, height);
        assertEquals(1, palette.mode);
        assertEquals(Arrays.toString(argb), Arrays.toString(decoded(new PngEncoder().encode(palette), width, height)));
        assertEquals(Arrays.toString(argb), Arrays.toString(decoded(new LzwGifEncoder().encodeGif(palette), width, height)));

        // More colors than a palette holds go out as RGB.
        int[] many = new int[40 * 20];
        for (int i = 0; i < many.length; i++)
            many[i] = 0xff000000 | i * 0x010203;
        PixelImage direct = compacted(many, 40, 20);
        assertEquals(0, direct.mode);
        assertEquals(Arrays.toString(many), Arrays.toString(decoded(new PngEncoder().encode(direct), 40, 20)));
    }
}
