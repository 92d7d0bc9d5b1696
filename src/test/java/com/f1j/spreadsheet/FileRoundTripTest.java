/*
 * Writes workbooks to an in-memory byte array in each file type the tests name, reads them back
 * into a fresh BookModelImpl, and checks that cells, formulas, formats, names, sheets, objects and
 * view settings come back unchanged. sample() builds one book that holds most of these features.
 * reread() is the shared write-then-read step that the smaller tests run on books of their own.
 * Every test calls Setup.initialize() before it makes a book, either directly or through sample().
 * read is never given the type, so the reader must tell each layout from the bytes alone.
 */
package com.f1j.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrevia.util.F1Exception;
import com.elrevia.util.Setup;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

class FileRoundTripTest {

    /**
     * Text, numbers, a formula, a bold cell with a validation rule, a name, two sheets, a chart, a frozen row,
     * no sheet tabs and no horizontal scroll bar.
     */
    private static BookModelImpl sample() throws Exception {
        Setup.initialize();
        BookModelImpl book = new BookModelImpl();
        book.setNumber(0, 0, 1.5);
        book.setText(0, 1, "abc");
        book.setFormula(1, 0, "A1*2");
        // The bold font and the validation rule below apply to the selected cell, so B1 (row 0,
        // column 1) is selected first; the rule's own row and column arguments name the same cell.
        book.setSelection(0, 1, 0, 1);
        CellFormat format = book.getCellFormat();
        format.setFontBold(true);
        // LEN(B1)<5 lets at most four characters into B1, and the round-trip test relies on this
        // with a seven-character entry.
        format.setValidationRule(book.getBook(), "LEN(B1)<5", 0, 1);
        book.setCellFormat(format);
        book.setDefinedName("Rate", "$A$1");
        book.setNumSheets(2);
        book.setSheetName(1, "Data");
        // Sheet 1, named Data, gets B1 = North, A2 = Q1 and B2 = 10, which is the two-by-two block
        // the chart below links to.
        book.setText(1, 0, 1, "North");
        book.setText(1, 1, 0, "Q1");
        book.setNumber(1, 1, 1, 10);
        GRChart chart = (GRChart) book.addObject((short) 5, 0, 0, 3000, 2000);
        chart.setLinkRangeLocal("Data!A1:B2", false);
        // One frozen row from the top, which getFixedRows must read as 1 after the round trip.
        book.setFixedRows(0, 1);
        book.setSelection(0, 0, 0, 0);
        // Tabs and the horizontal bar are set to zero while the vertical bar is left alone, so the
        // read-back checks both a changed and an untouched view setting.
        book.setShowTabs((short) 0);
        book.setShowHScrollBar((short) 0);
        // the view's settings go to the sheet before a save, as the designer's Save does
        book.saveViewInfo();
        return book;
    }

    @Test
    void everyWorkbookFormatReadsBackWhatWasWritten() throws Exception {
        // the two interchange layouts (4, 11) and the three native ones (5, 12, 13)
        short[] types = {4, 5, 11, 12, 13};
        for (short type : types) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A new sample per type keeps one write from affecting the next.
            sample().write(out, type);
            BookModelImpl copy = new BookModelImpl();
            // read takes no type, so the same call must recognise all five layouts from their
            // bytes.
            copy.read(new ByteArrayInputStream(out.toByteArray()));
            // The message names the type, so a failure shows which layout lost the value.
            String f = "format " + type;
            assertEquals(1.5, copy.getNumber(0, 0), f);
            assertEquals("abc", copy.getText(0, 1), f);
            assertEquals("A1*2", copy.getFormula(1, 0), f);
            // A2 holds A1*2 with A1 = 1.5, so its value after reading is 3.0.
            assertEquals(3.0, copy.getNumber(1, 0), f);
            assertTrue(copy.getCellFormat(0, 1, 0, 1).isFontBold(), f);
            // Only the end is compared, so the name may come back with a prefix before $A$1.
            assertTrue(copy.getDefinedName("Rate").endsWith("$A$1"), f);
            assertEquals("Data", copy.getSheetName(1), f);
            assertEquals(10.0, copy.getNumber(1, 1, 1), f);
            assertEquals(1, copy.getFixedRows(), f);
            assertEquals(0, copy.getShowTabs(), f);
            assertEquals(0, copy.getShowHScrollBar(), f);
            // The vertical bar was never set in sample(), so it must come back as 2, the setting
            // it keeps when left alone.
            assertEquals(2, copy.getShowVScrollBar(), f);
            // The chart is taken as the first graphic object on sheet 0, where sample() placed it.
            GRChart chart = (GRChart) ((SheetImpl) copy.getBook().getSheet(0)).getFirstGRObject();
            // Of the linked block Data!A1:B2, B2 holds the series values, A2 the category, and
            // B1's North names the series.
            assertEquals("Data!$B$2", chart.getSeriesYValueFormulaLocal(0), f);
            assertEquals("Data!$A$2", chart.getCategoryFormulaLocal(), f);
            assertEquals("North", chart.getSeriesValues(0).text.toString(), f);
            // the native layouts keep validation rules; the Excel ones have no record for them
            if (type != Constants.eFileExcel5 && type != Constants.eFileExcel97) {
                // toolong has seven characters, so LEN(B1)<5 rejects it with VALIDATION_FAILED,
                // which shows that the rule came through the file.
                F1Exception refused = assertThrows(F1Exception.class, () -> copy.setEntry(0, 1, "toolong"), f);
                assertEquals(F1Exception.VALIDATION_FAILED, refused.getError(), f);
            }
        }
    }

    /**
     * Round trip through a byte array into a separate book, so the same source book can be reread
     * in several types, as the loops below do.
     */
    private static BookModelImpl reread(BookModelImpl book, short type) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out, type);
        BookModelImpl copy = new BookModelImpl();
        copy.read(new ByteArrayInputStream(out.toByteArray()));
        return copy;
    }

    @Test
    void everyWorkbookFormatKeepsATextBoxWithItsText() throws Exception {
        Setup.initialize();
        StringBuilder words = new StringBuilder();
        // Appends word0, word1 and so on until there are at least 9000 characters; the next line
        // cuts the text to exactly 9000, a long text beside the short one.
        for (int i = 0; words.length() < 9000; i++) words.append("word").append(i).append(' ');
        for (String text : new String[] {"Hello box", words.substring(0, 9000)}) {
            BookModelImpl book = new BookModelImpl();
            book.addObject(GRObject.eText, 7, 1, 10, 3).setText(text);
            for (short type : new short[] {4, 5, 11, 12, 13}) {
                // Each type rereads the same source book, and the first object on sheet 0 must
                // still be a text box with identical text.
                GRObject box = ((SheetImpl) reread(book, type).getBook().getSheet(0)).getFirstGRObject();
                assertTrue(box instanceof TextBoxObject, "format " + type);
                assertEquals(text, box.getText(), "format " + type);
            }
        }
    }

    @Test
    void aCellAfterAFormulaKeepsItsOwnContentInTheDefaultFormat() throws Exception {
        Setup.initialize();
        BookModelImpl book = new BookModelImpl();
        book.setEntry(0, 0, "3");
        book.setEntry(1, 0, "=A1^2");
        book.setEntry(2, 0, "hello");
        // Type 13 is the one these tests call the default format.
        BookModelImpl copy = reread(book, (short) 13);
        assertEquals("A1^2", copy.getFormula(1, 0));
        // A3 follows the formula cell A2 and must not take over its formula: getFormula gives
        // empty text and the cell keeps hello.
        assertEquals("", copy.getFormula(2, 0));
        assertEquals("hello", copy.getText(2, 0));
    }

    @Test
    void theDefaultFormatKeepsFormulasThatUseAName() throws Exception {
        Setup.initialize();
        BookModelImpl book = new BookModelImpl();
        book.setDefinedName("Total", "$A$1:$A$2");
        book.setNumber(0, 0, 1);
        book.setNumber(1, 0, 2);
        // Total covers A1:A2, which hold 1 and 2, so SUM(Total) must reread as written and still
        // compute 3.0.
        book.setFormula(4, 0, "SUM(Total)");
        BookModelImpl copy = reread(book, (short) 13);
        assertEquals("SUM(Total)", copy.getFormula(4, 0));
        assertEquals(3.0, copy.getNumber(4, 0));
    }

    @Test
    void everyWorkbookFormatKeepsBothCornersOfAnAreaOnAnotherSheet() throws Exception {
        Setup.initialize();
        for (short type : new short[] {4, 5, 11, 12, 13}) {
            BookModelImpl book = new BookModelImpl();
            book.setNumSheets(2);
            book.setSheetName(1, "Data");
            // A$1 and $B2 each mix absolute and relative parts, so each corner's own dollar signs
            // must survive, along with the reference to Data.
            book.setFormula(0, 0, "SUM(Data!A$1:$B2)");
            assertEquals("SUM(Data!A$1:$B2)", reread(book, type).getFormula(0, 0), "format " + type);
        }
    }

    @Test
    void excel5KeepsCustomNumberFormats() throws Exception {
        Setup.initialize();
        BookModelImpl book = new BookModelImpl();
        book.setNumber(0, 0, 1234.5678);
        CellFormat format = book.getCellFormat();
        format.setValueFormat("#,##0.00");
        book.setCellFormat(format);
        // 1234.5678 shown with #,##0.00 rounds to two places and groups the thousands, giving
        // 1,234.57 only if the format string came through.
        assertEquals("1,234.57", reread(book, Constants.eFileExcel5).getFormattedText(0, 0));
    }

    @Test
    void theDefaultFormatKeepsColumnPageBreaks() throws Exception {
        Setup.initialize();
        BookModelImpl book = new BookModelImpl();
        book.addColPageBreak(2);
        // Searching from column 0 must find the break that was added at column 2.
        assertEquals(2, reread(book, (short) 13).getNextColPageBreak(0));
    }

    @Test
    void anObjectKeepsItsNameAndPatternUrlInEveryFormat() throws Exception {
        // the native layouts carry the name in a record of its own, 13 the pattern URL as well
        Setup.initialize();
        BookModelImpl book = new BookModelImpl();
        GRObject shape = book.addObject(GRObject.eRectangle, 4, 4, 6, 6);
        shape.setName("MyRect");
        shape.setPatternURL("http://example.com/tile.gif");
        for (short type : new short[] {4, 5, 11, 12, 13}) {
            GRObject copy = ((SheetImpl) reread(book, type).getBook().getSheet(0)).getFirstGRObject();
            assertEquals("MyRect", copy.getName(), "format " + type);
            if (type == 13) {
                assertEquals("http://example.com/tile.gif", copy.getPatternURL());
            }
        }
    }

    @Test
    void aShapeKeepsItsLineStyleInEveryFormat() throws Exception {
        Setup.initialize();
        BookModelImpl book = new BookModelImpl();
        // Line style 6 must read back unchanged from every type.
        book.addObject(GRObject.eRectangle, 1, 1, 4, 4).setLineStyle((short) 6);
        for (short type : new short[] {4, 5, 11, 12, 13}) {
            GRObject copy = ((SheetImpl) reread(book, type).getBook().getSheet(0)).getFirstGRObject();
            assertEquals(6, copy.getLineStyle(), "format " + type);
        }
    }

    @Test
    void aFileThatIsNoWorkbookIsRefused() throws Exception {
        Setup.initialize();
        BookModelImpl book = new BookModelImpl();
        // The eight bytes 0 to 7 match no layout, so read must throw F1Exception with
        // INVALID_FILE.
        F1Exception refused = assertThrows(F1Exception.class,
                () -> book.read(new ByteArrayInputStream(new byte[] {0, 1, 2, 3, 4, 5, 6, 7})));
        assertEquals(F1Exception.INVALID_FILE, refused.getError());
    }

    @Test
    void tabbedTextHoldsTheValues() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sample().write(out, Constants.eFileTabbedTextValuesOnly);
        // ISO-8859-1 maps one byte to one character, so the checks on the string match the bytes
        // that were written.
        String text = out.toString("ISO-8859-1");
        // Row 0 gives 1.5 and abc separated by a tab; the 3 is A2's computed value, written in
        // place of its formula by the values-only type.
        assertTrue(text.startsWith("1.5\tabc"), text);
        assertTrue(text.contains("3"), text);
    }
}
