/*
 * Checks data ranges fed by a delimited-text file source. The tests cover growing and shrinking in
 * insert mode, following rows inserted above, field names, row numbers and adjacent formulas, and
 * deleting a source twice. textSource writes the text to a temporary file, creates a file source
 * on it and registers the range with it. Each refresh then fills the range from the file.
 */
package com.f1j.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.f1j.data.handler.Handler;
import com.f1j.data.handler.Text;
import com.f1j.data.source.File;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.Constants;
import com.f1j.swing.JBook;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataRangeTest {
    @TempDir
    Path dir;

    private File textSource(JBook book, DataRange range, String text) throws Exception {
        Path path = dir.resolve("numbers.txt");
        // ISO-8859-1 writes each character as one byte; rows end in CR LF.
        Files.write(path, text.getBytes("ISO-8859-1"));
        File source = (File) book.getDataSourceCollection().factory("Numbers", DataSourceCollection.kFile);
        source.setFilePath(path.toString());
        source.setDataHandler(Handler.kDelimitedText);
        source.registerDataRangeListener(range);
        return source;
    }

    @Test
    void insertingRangeMovesTheCellsBelowAsItGrowsAndShrinks() throws Exception {
        JBook book = new JBook();
        DataRange range = book.getDataRangeCollection(0).factory("NumberRange", 0, 0);
        range.setInsertMode(DataRange.eInsertDeleteCells);
        File source = textSource(book, range, "1\r\n2\r\n");
        // 99 sits in A2, right below the range's first row. Two data rows make the range grow, so
        // the inserted cells push 99 down to A3; one row makes it shrink, so 99 returns to A2.
        book.setNumber(1, 0, 99);

        book.getDataSourceCollection().refresh(source);
        assertEquals(99, book.getNumber(2, 0));

        Files.write(dir.resolve("numbers.txt"), "1\r\n".getBytes("ISO-8859-1"));
        book.getDataSourceCollection().refresh(source);
        assertEquals(99, book.getNumber(1, 0));

        // the range follows its name when a row goes in above it, renamed or found by the designer
        book.insertRange(0, 0, 0, 0, Constants.eShiftRows);
        range.setName("Moved");
        book.getDataSourceCollection().refresh(source);
        assertEquals("", book.getText(0, 0));
        book.insertRange(0, 0, 0, 0, Constants.eShiftRows);
        // A second insert moves it down once more, so the cell at row 2, column 0 must find the
        // same range object.
        assertSame(range, book.getDataRangeCollection(0).find(2, 0));
    }

    @Test
    void aRangeShiftedByAnInsertMovesFromWhereItStands() throws Exception {
        JBook book = new JBook();
        DataRange range = book.getDataRangeCollection(0).factory("NumberRange", 0, 0);
        File source = textSource(book, range, "1\r\n2\r\n");
        book.getDataSourceCollection().refresh(source);

        book.insertRange(0, 0, 0, 0, Constants.eShiftRows);
        // The insert has already moved the range to row 2, and move must shift it from there; the
        // cell at row 3, column 0 must then find it.
        range.move(1, 0);
        assertSame(range, book.getDataRangeCollection(0).find(3, 0));
        book.insertRange(0, 0, 0, 0, Constants.eShiftRows);
        book.getDataRangeCollection(0).move(source, range, range.getSheet(), 5, 0);
        assertSame(range, book.getDataRangeCollection(0).find(5, 0));
    }

    @Test
    void fieldNamesRowNumbersAndFormulasBesideTheRangeFrameTheData() throws Exception {
        JBook book = new JBook();
        DataRange range = book.getDataRangeCollection(0).factory("NumberRange", 0, 0);
        range.setIncludeFieldNames(true);
        range.setIncludeRowNumbers(true);
        range.setFillDownFormulasAdjacentToRange(true);
        File source = textSource(book, range, "1\t2\r\n3\t4\r\n");
        ((Text) source.getDataHandler()).setColumnName(1, "Two");
        // B2+C2 is 1+2 in the first data row. Filled down one row it becomes B3+C3 = 3+4 = 7, and
        // A3 holds row number 2.
        book.setFormula(1, 3, "B2+C2");

        book.getDataSourceCollection().refresh(source);

        assertEquals("Two", book.getText(0, 2));
        assertEquals(2, book.getNumber(2, 0));
        assertEquals(7, book.getNumber(2, 3));
    }

    @Test
    void deletingASourceTwiceLeavesTheOthers() throws Exception {
        JBook book = new JBook();
        DataSourceCollection sources = book.getDataSourceCollection();
        Source keep = sources.factory("Keep", DataSourceCollection.kFile);
        Source gone = sources.factory("Gone", DataSourceCollection.kFile);

        sources.delete(gone);
        // Deleting a source already removed must change nothing, so only Keep remains.
        sources.delete(gone);

        assertEquals(1, sources.get().length);
        assertSame(keep, sources.get()[0]);
    }
}
