/*
 * Tests the HTML and XML writers on small workbook models built without a view. The HTML output is
 * checked for a table holding the cell text and number, and for one opening and one closing table
 * tag per sheet. It is also checked for equal counts of opening and closing font tags, and for
 * bold, italic and underline tags closed in reverse order. The XML output is checked for the
 * values in a given range.
 */
package com.f1j.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrevia.util.Setup;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import org.junit.jupiter.api.Test;

class ExportTest {

    @Test
    void htmlAndXmlCarryTheCells() throws Exception {
        Setup.initialize();
        BookModelImpl book = new BookModelImpl();
        book.setText(0, 0, "Name");
        book.setNumber(0, 1, 42);
        Book model = book.getBook();

        StringWriter html = new StringWriter();
        new HTMLWriter().write(model, html);
        // Upper-cased, so the tag and text are found whatever case the writer uses.
        String page = html.toString().toUpperCase();
        assertTrue(page.contains("<TABLE"), page);
        assertTrue(page.contains("NAME") && page.contains("42"), page);

        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        // Only A1:B1 is written, which holds both cells.
        new XMLWriter(model).write("A1:B1", xml);
        String doc = xml.toString("UTF-8");
        assertTrue(doc.contains("Name") && doc.contains("42"), doc);
    }

    @Test
    void theWholeBookClosesEachSheetsTableAndEveryFont() throws Exception {
        Setup.initialize();
        BookModelImpl book = new BookModelImpl();
        book.setNumSheets(2);
        book.setText(0, 0, 0, "a");
        book.setText(0, 1, 1, "b");
        book.setText(1, 0, 0, "c");
        StringWriter html = new StringWriter();
        new HTMLWriter().write(book.getBook(), html);
        String page = html.toString();
        // With limit -1, split keeps trailing empty pieces, so pieces minus one counts every
        // match, even one at the very end. Two sheets give two.
        assertEquals(2, page.split("<table", -1).length - 1, page);
        assertEquals(2, page.split("</table>", -1).length - 1, page);
        // Equal piece counts mean equal numbers of opening and closing font tags, so no
        // subtraction is needed.
        assertEquals(page.split("<font", -1).length, page.split("</font>", -1).length, page);
    }

    @Test
    void fontTagsCloseInTheReverseOrder() throws Exception {
        Setup.initialize();
        BookModelImpl book = new BookModelImpl();
        book.setText(0, 0, "text");
        // The format of A1 alone gets bold, italic and underline, and is written back before the
        // export.
        CellFormat format = book.getCellFormat(0, 0, 0, 0);
        format.setFontBold(true);
        format.setFontItalic(true);
        format.setFontUnderline(true);
        book.setCellFormat(format, 0, 0, 0, 0);
        StringWriter html = new StringWriter();
        new HTMLWriter().write(book.getBook(), html);
        assertTrue(html.toString().contains("<b><i><u>text</u></i></b>"), html.toString());
    }
}
