/*
 * Drives a book's printing through a recording java.awt.print.PrinterJob and checks the pages
 * pixel by pixel. The tests cover paper size, margins and header placement, landscape size, an
 * error for margins wider than the paper, page breaks and repeated title rows. print() renders
 * page 0, 1, 2 and on into white images until the Printable reports no such page. The count
 * helpers then measure coloured pixels in rectangles given in points.
 */
package com.f1j.awt;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrevia.util.F1Exception;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.swing.JBook;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class PrinterPainterTest {

    /** A printer that keeps each page it is given as an image, one pixel a point. */
    static class PageRecorder extends PrinterJob {
        final List<BufferedImage> pages = new ArrayList<>();
        private Printable printable;
        PageFormat format;

        /**
         * With no format given, the default page is used, and defaultPage(PageFormat) below hands
         * it back unchanged.
         */
        public void setPrintable(Printable p) { setPrintable(p, defaultPage()); }
        public void setPrintable(Printable p, PageFormat f) { printable = p; format = f; }
        public void setPageable(Pageable p) { }
        public boolean printDialog() { return true; }
        public PageFormat pageDialog(PageFormat f) { return f; }
        public PageFormat defaultPage(PageFormat f) { return f; }
        public PageFormat validatePage(PageFormat f) { return f; }
        public void setCopies(int copies) { }
        public int getCopies() { return 1; }
        public String getUserName() { return ""; }
        public void setJobName(String name) { }
        public String getJobName() { return ""; }
        public void cancel() { }
        public boolean isCancelled() { return false; }

        /**
         * Pages are requested in order until print returns something other than PAGE_EXISTS; that
         * last image is drawn but not kept, so pages holds only existing pages.
         */
        public void print() throws PrinterException {
            for (int i = 0;; i++) {
                // The image takes the format's size in points, one pixel a point, so a 2-inch
                // margin is 144 pixels.
                BufferedImage page = new BufferedImage((int) format.getWidth(), (int) format.getHeight(),
                        BufferedImage.TYPE_INT_RGB);
                Graphics2D g = page.createGraphics();
                g.setColor(Color.white);
                g.fillRect(0, 0, page.getWidth(), page.getHeight());
                int result = printable.print(g, format, i);
                g.dispose();
                if (result != Printable.PAGE_EXISTS) {
                    return;
                }
                pages.add(page);
            }
        }
    }

    private static PageRecorder print(JBook book) throws F1Exception {
        PageRecorder job = new PageRecorder();
        // Each call uses a new recorder, so its pages and format come from that print alone.
        book.filePrint(false, job);
        return job;
    }

    /** The number of pixels of colour rgb in the rectangle x, y, w, h of page. */
    private static int count(BufferedImage page, int rgb, int x, int y, int w, int h) {
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                // getRGB includes alpha, so it is masked off and colours compare by their 24-bit
                // value.
                n += (page.getRGB(i, j) & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    private static int count(BufferedImage page, int rgb) {
        return count(page, rgb, 0, 0, page.getWidth(), page.getHeight());
    }

    /**
     * Ink is pure black, colour 0.
     */
    private static int ink(BufferedImage page, int x, int y, int w, int h) {
        return count(page, 0, x, y, w, h);
    }

    @Test
    void sheetPrintsOntoPagesOfItsPaper() throws Exception {
        JBook book = new JBook();
        book.setText(0, 0, "WWWWWW");
        book.setText(1, 0, "WWWWWW");
        book.setPrintArea("A1:B2");
        PageRecorder job = print(book);
        assertEquals(1, job.pages.size());
        assertEquals(612, job.pages.get(0).getWidth());
        assertTrue(ink(job.pages.get(0), 0, 0, 612, 792) > 20, "printed text");
    }

    @Test
    void pageKeepsItsPaperMarginsAndHeader() throws Exception {
        JBook book = new JBook();
        book.setText(0, 0, "WWWW");
        book.setPrintArea("A1");
        book.setPrintLeftMargin(2);
        book.setPrintTopMargin(2);
        book.setPrintHeader("&LWWWW");
        BufferedImage page = print(book).pages.get(0);
        // assertAll reports every failing region together. With 2-inch margins of 144 points, the
        // cell is expected from x 144 and y 144, and the header between y 30 and 60 left of x 144.
        // The strips left of and above the margins stay blank.
        assertAll(
                () -> assertTrue(ink(page, 0, 30, 144, 30) > 0, "header half an inch down, at the left"),
                () -> assertEquals(0, ink(page, 0, 70, 143, 722), "nothing left of the two-inch margin"),
                () -> assertEquals(0, ink(page, 0, 60, 612, 83), "nothing above the two-inch margin"),
                () -> assertTrue(ink(page, 144, 144, 100, 30) > 0, "the cell at the margins"));

        book.setPrintPaperSize((short) 9);
        book.setPrintLandscape(true);
        PageRecorder job = print(book);
        // A4 turned: 297 mm by 210 mm, in points.
        assertEquals(841.9, job.format.getWidth(), 0.05);
        assertEquals(595.3, job.format.getHeight(), 0.05);
        // Margins of 6 inches on each side total 864 points, more than the 841.9-point width, so
        // printing fails with F1Exception error 22.
        book.setPrintLeftMargin(6);
        book.setPrintRightMargin(6);
        F1Exception e = assertThrows(F1Exception.class, () -> print(book));
        assertEquals(22, e.getError());
    }

    @Test
    void breaksAndTitlesSplitThePages() throws Exception {
        JBook book = new JBook();
        for (int row = 0; row < 40; row++) {
            book.setText(row, 0, "R" + row);
        }
        // Only A1 gets a red font, so red pixels show where row 1 is printed.
        CellFormat format = book.getCellFormat(0, 0, 0, 0);
        format.setFontColor(0xff0000);
        book.setCellFormat(format, 0, 0, 0, 0);
        book.setPrintArea("A1:A40");
        // Forty short rows fit on one page.
        assertEquals(1, print(book).pages.size());
        // A row break splits the area into two pages; row 1 prints only on the first, so the
        // second has no red.
        book.addRowPageBreak(20);
        List<BufferedImage> pages = print(book).pages;
        assertEquals(2, pages.size());
        assertEquals(0, count(pages.get(1), 0xff0000));
        // Repeating row 1 as a title row puts red onto page two while the page count stays 2.
        book.setPrintTitles("$1:$1");
        pages = print(book).pages;
        assertEquals(2, pages.size());
        assertTrue(count(pages.get(1), 0xff0000) > 0, "title row repeated on the second page");
    }
}
