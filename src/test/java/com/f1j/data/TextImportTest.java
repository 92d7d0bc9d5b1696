/*
 * Tests that a file or stream source, read through a delimited-text or positional-text handler,
 * fills a data range when the source collection refreshes it. Each test does its steps in the same
 * order. It creates a source, sets its handler type, configures the handler that the source then
 * returns, registers a data range as the source's listener, and only then calls refresh. Every
 * asserted cell is an offset from the row and column where that range is anchored. Text goes to
 * files in a JUnit temporary directory as ISO-8859-1, so each character is written as one byte.
 */
package com.f1j.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.Handler;
import com.f1j.data.handler.PositionalText;
import com.f1j.data.source.File;
import com.f1j.data.source.InputStream;
import com.f1j.swing.JBook;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextImportTest {
    /**
     * JUnit gives each test its own new temporary directory, so the file names used by different
     * tests cannot collide.
     */
    @TempDir
    Path dir;

    /**
     * Writes the text to name.txt and returns a file source named name, taken from the book's
     * source collection and pointed at that file with the given handler type. The caller still has
     * to configure the handler, register a range and refresh.
     */
    private File fileSource(JBook book, String name, String text, int handler) throws Exception {
        Path path = dir.resolve(name + ".txt");
        Files.write(path, text.getBytes("ISO-8859-1"));
        // The factory is asked for a kFile source, which is what makes the cast to File hold.
        File source = (File) book.getDataSourceCollection().factory(name, DataSourceCollection.kFile);
        source.setFilePath(path.toString());
        // The handler type is set before any test calls getDataHandler, so the handler it returns
        // is the one cast to DelimitedText or PositionalText.
        source.setDataHandler(handler);
        return source;
    }

    @Test
    void delimitedTextFillsTheDataRange() throws Exception {
        JBook book = new JBook();
        // Records end in CR LF. The second record quotes a field that holds the delimiter and
        // doubled quotes, so it must come out as two fields: pear, "ripe" with single quotes, then
        // 12.
        File source = fileSource(book, "Fruit", "apple,3\r\n\"pear, \"\"ripe\"\"\",12\r\n", Handler.kDelimitedText);
        ((DelimitedText) source.getDataHandler()).setDelimiter(',');
        // The range is anchored at row 1, column 1, so record 1 field 1 lands in (1, 1) and the 3
        // in (1, 2).
        DataRange range = book.getDataRangeCollection(0).factory("FruitRange", 1, 1);
        source.registerDataRangeListener(range);

        book.getDataSourceCollection().refresh(source);

        assertEquals("apple", book.getText(1, 1));
        assertEquals(3, book.getNumber(1, 2));
        assertEquals("pear, \"ripe\"", book.getText(2, 1));
        assertEquals(12, book.getNumber(2, 2));
    }

    @Test
    void positionalTextSplitsAtThePositions() throws Exception {
        JBook book = new JBook();
        File source = fileSource(book, "Stock", "ab1234\r\ncd5678\r\n", Handler.kPositionalText);
        ((PositionalText) source.getDataHandler()).setDataPositions(new int[] {2, 4});
        // Positions {2, 4} cut each six-character line after characters 2 and 4. So ab1234 gives
        // ab, 12 and 34, and with the anchor at (0, 0) the second line's 78 lands at row 1, column
        // 2.
        DataRange range = book.getDataRangeCollection(0).factory("StockRange", 0, 0);
        source.registerDataRangeListener(range);

        book.getDataSourceCollection().refresh(source);

        assertEquals("ab", book.getText(0, 0));
        assertEquals(12, book.getNumber(0, 1));
        assertEquals(78, book.getNumber(1, 2));
    }

    @Test
    void streamSourceReadsLinesEndedByALineFeed() throws Exception {
        JBook book = new JBook();
        DataSourceCollection sources = book.getDataSourceCollection();
        // No delimiter is set on this handler, yet the assertions expect apple and 3 in separate
        // cells, so the test relies on the handler splitting at the tab. Lines end in a bare LF.
        InputStream delimited = (InputStream) sources.factory("Tab", DataSourceCollection.kInputStream);
        delimited.setInputStream(new ByteArrayInputStream("apple\t3\nplum\t7\n".getBytes("ISO-8859-1")));
        delimited.setDataHandler(Handler.kDelimitedText);
        delimited.registerDataRangeListener(book.getDataRangeCollection(0).factory("TabRange", 0, 0));
        InputStream positional = (InputStream) sources.factory("Pos", DataSourceCollection.kInputStream);
        // The last line has no line end, and cd56 must still be read as a record.
        positional.setInputStream(new ByteArrayInputStream("ab12\ncd56".getBytes("ISO-8859-1")));
        positional.setDataHandler(Handler.kPositionalText);
        ((PositionalText) positional.getDataHandler()).setDataPositions(new int[] {2});
        // Anchored at column 3, so the single position 2 puts ab at column 3 and 12 at column 4 of
        // row 0.
        positional.registerDataRangeListener(book.getDataRangeCollection(0).factory("PosRange", 0, 3));

        // The two ranges cover columns 0-1 and 3-4, so neither refresh writes into the other's
        // cells.
        sources.refresh(delimited);
        sources.refresh(positional);

        assertEquals("plum", book.getText(1, 0));
        assertEquals(12, book.getNumber(0, 4));
        assertEquals("cd", book.getText(1, 3));
        assertEquals(56, book.getNumber(1, 4));
    }

    @Test
    void startRowSkipsLinesEndedByALineFeed() throws Exception {
        JBook book = new JBook();
        File source = fileSource(book, "Plums", "Name\tQty\nplum\t7\n", Handler.kDelimitedText);
        ((DelimitedText) source.getDataHandler()).setStartRow(2);
        // Start row 2 skips the header line Name, Qty, so the plum record lands at the anchor (0,
        // 0).
        source.registerDataRangeListener(book.getDataRangeCollection(0).factory("PlumRange", 0, 0));

        book.getDataSourceCollection().refresh(source);

        assertEquals("plum", book.getText(0, 0));
        assertEquals(7, book.getNumber(0, 1));
    }
}
