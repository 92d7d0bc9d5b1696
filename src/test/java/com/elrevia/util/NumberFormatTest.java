/*
 * Checks number formatting through JBook cells, and directly through CellStyle parsing and
 * formatting. It also covers text parsing by FormatSample and Numeric.digitCount. show parses a
 * format string into a fresh CellStyle and formats one number with it. When the format is refused,
 * it returns the error position instead. Two tests check that a refused format raises F1Exception
 * and leaves the book readable from another thread.
 */
package com.elrevia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f1j.spreadsheet.CellFormat;
import com.f1j.swing.JBook;
import org.junit.jupiter.api.Test;

class NumberFormatTest {

    /**
     * errorPos receives where parsing stopped, so a refused format yields "refused at n" and a
     * failing assertion reports the position.
     */
    private static String show(Group group, String format, double value) {
        CellStyle style = new CellStyle(0, false);
        int[] errorPos = new int[1];
        if (!style.parseString(group, new TextBuffer(format), errorPos, group.getFormatInfo(0x20000000)))
            return "refused at " + errorPos[0];
        FormatSample sample = new FormatSample();
        // Only the type and the number are set; the sample is typed as a number so formatValue
        // treats it as one.
        sample.type = FormatSample.TYPE_NUMBER;
        sample.number = value;
        ResettableCharBuffer text = new ResettableCharBuffer();
        style.formatValue(group, sample, text);
        return text.toString();
    }

    @Test
    void cellsShowTheirNumberFormat() throws Exception {
        JBook book = new JBook();
        book.setNumber(0, 0, 1234.5);
        book.setNumber(1, 0, 45000);
        CellFormat format = book.getCellFormat(0, 0, 0, 0);
        format.setValueFormat("#,##0.00");
        book.setCellFormat(format, 0, 0, 0, 0);
        format.setValueFormat("yyyy-mm-dd");
        book.setCellFormat(format, 1, 0, 1, 0);
        assertEquals("1,234.50", book.getFormattedText(0, 0));
        // The assertion expects the serial 45000 to come out as 2023-03-15 under yyyy-mm-dd.
        assertEquals("2023-03-15", book.getFormattedText(1, 0));
        format.setValueFormat("mmm dddd aaa");
        book.setCellFormat(format, 1, 0, 1, 0);
        assertEquals("Mar Wednesday Wed", book.getFormattedText(1, 0));
        // The format ends inside a quote that never closes, so setValueFormat must throw, with
        // error code 16.
        F1Exception refused = assertThrows(F1Exception.class, () -> format.setValueFormat("#,##0.00\"x"));
        assertEquals(16, refused.getError());
    }

    @Test
    void refusedFormatLeavesTheBookFreeForOtherThreads() throws Exception {
        JBook book = new JBook();
        CellFormat format = book.getCellFormat(0, 0, 0, 0);
        assertThrows(F1Exception.class, () -> format.setValueFormat("0\"x"));
        // If the refused format had kept the book's lock, this reader would block and still be
        // alive after the five-second join. As a daemon it cannot then keep the JVM running.
        Thread reader = new Thread(() -> {
            try { book.getNumber(0, 0); } catch (F1Exception e) { }
        });
        reader.setDaemon(true);
        reader.start();
        reader.join(5000);
        assertFalse(reader.isAlive(), "the refused format left the book locked");
    }

    @Test
    void fixedDenominatorCountsTheWholePartWithoutANumberBeforeIt() throws Exception {
        JBook book = new JBook();
        book.setNumber(0, 0, 1.5);
        CellFormat format = book.getCellFormat(0, 0, 0, 0);
        format.setValueFormat("?/4");
        book.setCellFormat(format, 0, 0, 0, 0);
        // With no whole-number placeholder before the fraction, all of 1.5 goes into quarters: 1.5
        // × 4 = 6, giving 6/4.
        assertEquals("6/4", book.getFormattedText(0, 0));
    }

    @Test
    void formatRulesOfTheSections() {
        Setup.initialize();
        Group group = new Group();
        // Sections: positive, negative (its own sign), zero.
        assertEquals("(1,234.50)", show(group, "#,##0.00_);(#,##0.00);\"zero\"", -1234.5));
        assertEquals("zero", show(group, "#,##0.00_);(#,##0.00);\"zero\"", 0));
        assertEquals("12.34%", show(group, "0.00%", 0.1234));
        // 1.25 splits into the whole 1 and the fraction 1/4.
        assertEquals("1 1/4", show(group, "# ?/?", 1.25));
        // 0.75 of a day is 18:00, which shows as 6:00 PM.
        assertEquals("6:00 PM", show(group, "h:mm AM/PM", 0.75));
    }

    @Test
    void typedTextBecomesANumberOrADate() {
        Setup.initialize();
        Group group = new Group();
        FormatSample value = new FormatSample();
        short[] dateFormat = new short[1];
        assertTrue(value.parseText(group, new TextBuffer("1,234.5"), dateFormat));
        assertEquals(1234.5, value.number);
        // A date takes the built-in short date format (m/d/yy, number 14).
        assertTrue(value.parseText(group, new TextBuffer("1/2/2024"), dateFormat));
        // The date becomes its day serial, 45293, and dateFormat receives format number 14.
        assertEquals(45293, value.number);
        assertEquals(14, dateFormat[0]);
        assertTrue(value.parseText(group, new TextBuffer("12:30 PM"), dateFormat));
        // 12:30 PM is half a day plus half an hour, 1/48 of a day; the delta absorbs floating
        // error.
        assertEquals(0.5 + 1 / 48.0, value.number, 1e-9);
        // Month 13 and day 45 are refused, so parseText returns false.
        assertFalse(value.parseText(group, new TextBuffer("13/45/2024"), dateFormat));
    }

    @Test
    void refusedFormatKeepsTheStyleUnparsed() {
        Setup.initialize();
        Group group = new Group();
        CellStyle style = new CellStyle(0, false);
        // Five sections must be refused; the null error-position array is accepted here.
        assertFalse(style.parseString(group, new TextBuffer("0;0;0;0;0"), null, group.getFormatInfo(0x20000000)));
    }

    @Test
    void digitCountOfExactPowersOfTen() {
        // the digits before the point; below one, minus the zeros after it
        assertEquals(4, com.f1j.math.Numeric.digitCount(1000));
        // 1e6 has seven digits before the point, and 999.5 has three, since its fraction does not
        // push it to four.
        assertEquals(7, com.f1j.math.Numeric.digitCount(1e6));
        assertEquals(3, com.f1j.math.Numeric.digitCount(999.5));
        // 1e-5 is 0.00001, with four zeros after the point, hence -4.
        assertEquals(-4, com.f1j.math.Numeric.digitCount(1e-5));
        assertEquals(-1, com.f1j.math.Numeric.digitCount(0.05));
    }
}
