/*
 * Paints a JBook holding text, cell formats, borders, fills, a conditional format and headings
 * into an offscreen image. It checks by pixel colour where each one appears, inside cell bounds
 * taken from rangeToPixels. ink gives the bounding box of the pixels of one colour in an area, and
 * count counts them; both clip the area to the image first. The last test checks that
 * TextStyle.append2 adds a run to a style with no runs, both when the style is new and after
 * clear.
 */
package com.elrevia.paint;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.ConditionalFormat;
import com.f1j.swing.JBook;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class GridPaintTest {

    /**
     * Row and column are zero-based, so (0, 0) is the cell the assertions call A1; r receives that
     * one cell's pixel bounds.
     */
    private static Rectangle cell(JBook book, int row, int col) throws Exception {
        Rectangle r = new Rectangle();
        book.rangeToPixels(row, col, row, col, r);
        return r;
    }

    /** The bounds of the pixels of colour rgb inside area (empty when there are none). */
    private static Rectangle ink(BufferedImage image, Rectangle area, int rgb) {
        Rectangle found = null;
        // Clipping keeps getRGB inside the image, since it throws for coordinates outside it, as a
        // cell partly past the edge would give.
        Rectangle r = area.intersection(new Rectangle(image.getWidth(), image.getHeight()));
        for (int y = r.y; y < r.y + r.height; y++) {
            for (int x = r.x; x < r.x + r.width; x++) {
                // The alpha byte is masked off so the pixel compares as a 24-bit colour; black is
                // 0.
                if ((image.getRGB(x, y) & 0xffffff) == rgb) {
                    if (found == null) {
                        found = new Rectangle(x, y, 1, 1);
                    } else {
                        found.add(new Rectangle(x, y, 1, 1));
                    }
                }
            }
        }
        // No match gives an empty Rectangle rather than null, so callers can test isEmpty
        // directly.
        return found == null ? new Rectangle() : found;
    }

    private static int count(BufferedImage image, Rectangle area, int rgb) {
        int n = 0;
        Rectangle r = area.intersection(new Rectangle(image.getWidth(), image.getHeight()));
        for (int y = r.y; y < r.y + r.height; y++) {
            for (int x = r.x; x < r.x + r.width; x++) {
                n += (image.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    void gridPaintsTextFormatsBordersFillsAndHeadings() throws Exception {
        JBook book = new JBook();
        book.setSize(400, 300);
        book.doLayout();
        book.setText(0, 0, "WWW");
        book.setText(0, 2, "WWWW");
        book.setText(2, 0, "one two three four five six seven");
        book.setText(4, 0, "WWWW WWWW WWWW");
        book.setText(8, 0, "WWWW");
        CellFormat format = book.getCellFormat(0, 0, 0, 0);
        format.setHorizontalAlignment((short) 3);
        format.setFontColor(0x0000ff);
        book.setCellFormat(format, 0, 0, 0, 0);
        format = book.getCellFormat(4, 0, 4, 0);
        format.setWordWrap(true);
        book.setCellFormat(format, 4, 0, 4, 0);
        // The taller row leaves room for more than one line of wrapped text, which the height
        // check below needs.
        book.setRowHeight(4, 900);
        format = book.getCellFormat(8, 0, 8, 0);
        format.setOrientation((short) 90);
        book.setCellFormat(format, 8, 0, 8, 0);
        book.setRowHeight(8, 900);
        format = book.getCellFormat(6, 2, 6, 2);
        format.setPattern((short) 1);
        format.setPatternFG(0xff0000);
        format.setBottomBorder((short) 5);
        book.setCellFormat(format, 6, 2, 6, 2);
        book.setSelection(1, 3, 1, 3);
        ConditionalFormat cond = new ConditionalFormat(book.getBook().getSheet(0));
        cond.setOperator(ConditionalFormat.eOperatorGreaterThan);
        // The rule is "greater than 1", given with D2's row and column (1, 3); D2 is then set to
        // 3, so its green fill must appear.
        cond.setFormula1("1", 1, 3);
        format = book.getCellFormat(1, 3, 1, 3);
        format.setPattern((short) 1);
        format.setPatternFG(0x00ff00);
        cond.setCellFormat(format);
        book.setConditionalFormats(new ConditionalFormat[] {cond});
        book.setNumber(1, 3, 3);

        // The image has the book's 400 by 300 size, is pre-filled white and gets a clip, as a
        // window's paint would.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 400, 300);
        g.setClip(0, 0, 400, 300);
        book.paint(g);
        g.dispose();

        Rectangle a1 = cell(book, 0, 0);
        Rectangle blue = ink(image, a1, 0x0000ff);
        // The black ink of "WWWW" in C1 gives the size of one unwrapped word, the yardstick for
        // the wrap checks.
        Rectangle word = ink(image, cell(book, 0, 2), 0);
        Rectangle a5 = cell(book, 4, 0);
        Rectangle wrapped = ink(image, a5, 0);
        int lineEnd = wrapped.y;
        // Steps down one pixel row at a time from the top of A5's ink until a row holds no black,
        // which ends the first text line; this needs a blank gap between the wrapped lines.
        while (!ink(image, new Rectangle(a5.x, lineEnd, a5.width, 1), 0).isEmpty()) {
            lineEnd++;
        }
        Rectangle firstLine = ink(image, new Rectangle(a5.x, wrapped.y, a5.width, lineEnd - wrapped.y), 0);
        Rectangle rotated = ink(image, cell(book, 8, 0), 0);
        Rectangle c7 = cell(book, 6, 2);
        // The strip above row 1 holds the column headings, whose letters are drawn in black.
        Rectangle heading = new Rectangle(0, 0, 400, a1.y);
        // assertAll runs every check and reports all failures together, so one broken feature does
        // not hide the others.
        assertAll(
                () -> assertTrue(!blue.isEmpty() && blue.x > a1.x + 8 && blue.x + blue.width > a1.x + a1.width - 8,
                        "right-aligned blue text in A1: " + blue + " in " + a1),
                () -> assertTrue(!ink(image, cell(book, 2, 1), 0).isEmpty(), "A3's long text spills into B3"),
                () -> assertTrue(ink(image, cell(book, 4, 1), 0).isEmpty() && wrapped.height > word.height * 3 / 2,
                        "A5 wraps within its cell: " + wrapped),
                () -> assertTrue(firstLine.width <= word.width + 1, "A5 breaks at the space: " + firstLine + " " + word),
                () -> assertTrue(rotated.height > rotated.width, "A9 reads upward: " + rotated),
                () -> assertTrue(count(image, c7, 0xff0000) > c7.width * c7.height / 2, "C7 filled red"),
                () -> assertTrue(count(image, cell(book, 1, 3), 0x00ff00) > c7.width * c7.height / 2,
                        "D2 (3 > 1) filled green by its conditional format"),
                () -> assertTrue(count(image, new Rectangle(c7.x, c7.y + c7.height - 2, c7.width, 4), 0) >= c7.width,
                        "C7's bottom border"),
                () -> assertTrue(count(image, image.getRaster().getBounds(), 0xc0c0c0)
                        + count(image, image.getRaster().getBounds(), 0x808080) > 200, "gridlines and headers"),
                () -> assertTrue(count(image, heading, 0) > 20, "column letters"));
    }

    @Test
    void aRunAppendsToAStyleWithNoRuns() {
        Font2 bold = new Font2("Serif", 240, true, false);
        TextStyle style = new TextStyle();
        // The style starts with no runs, so append2 at 0 must create one run holding this exact
        // font object. After clear empties it, the same must happen again.
        style.append2(bold, 0);
        assertEquals(1, style.size());
        assertSame(bold, style.getFont(0));

        style.clear();
        style.append2(bold, 0);
        assertEquals(1, style.size());
    }
}
