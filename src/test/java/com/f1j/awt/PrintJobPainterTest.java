/*
 * Prints a two-cell print area through a recording java.awt.PrintJob and checks that one page
 * comes back with black text on it. Each page the book asks for is a new white image, so black
 * pixels come only from what the print drew.
 */
package com.f1j.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f1j.swing.JBook;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class PrintJobPainterTest {

    /** A printer of letter pages at 72 dots per inch that keeps each page it is given. */
    static class PageRecorder extends PrintJob {
        final List<BufferedImage> pages = new ArrayList<>();

        /**
         * Each call is one new page: a letter sheet of 8.5 by 11 inches at 72 dots an inch, filled
         * white so that only drawn ink is black.
         */
        public Graphics getGraphics() {
            BufferedImage page = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
            pages.add(page);
            Graphics g = page.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, 612, 792);
            return g;
        }

        public Dimension getPageDimension() {
            return new Dimension(612, 792);
        }

        public int getPageResolution() {
            return 72;
        }

        public boolean lastPageFirst() {
            return false;
        }

        public void end() {
        }
    }

    @Test
    void sheetPrintsItsPrintAreaOntoAPage() throws Exception {
        JBook book = new JBook();
        book.setText(0, 0, "WWWWWW");
        book.setText(1, 0, "WWWWWW");
        book.setPrintArea("A1:B2");
        PageRecorder job = new PageRecorder();
        book.filePrint(false, job);
        assertEquals(1, job.pages.size());
        BufferedImage page = job.pages.get(0);
        // Counts pure black pixels with the alpha byte masked off; more than 20 are needed to
        // pass.
        int dark = 0;
        for (int y = 0; y < 792; y++) {
            for (int x = 0; x < 612; x++) {
                if ((page.getRGB(x, y) & 0xffffff) == 0) {
                    dark++;
                }
            }
        }
        assertTrue(dark > 20, "printed text pixels: " + dark);
    }
}
