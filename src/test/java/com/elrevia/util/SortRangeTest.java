/*
 * Sorts a two-column block of five rows by one key and by two keys, then reads each row back as
 * name and amount joined.
 */
package com.elrevia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.f1j.spreadsheet.BookModel;
import com.f1j.swing.JBook;
import org.junit.jupiter.api.Test;

class SortRangeTest {

    /**
     * Reads rows 1 to 5 only, each as the text of columns 0 and 1 with no separator, and separates
     * rows by one space.
     */
    private static String rows(JBook book) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int row = 1; row <= 5; row++)
            text.append(book.getText(row, 0)).append(book.getText(row, 1)).append(' ');
        return text.toString().trim();
    }

    @Test
    void sortsByOneAndTwoKeys() throws Exception {
        JBook book = new JBook();
        String[] names = {"pear", "Apple", "fig", "apple", "kiwi"};
        double[] amounts = {3, 2, 5, 1, 4};
        for (int i = 0; i < names.length; i++) {
            book.setText(i + 1, 0, names[i]);
            book.setNumber(i + 1, 1, amounts[i]);
        }
        BookModel model = book.getBookModel();
        // As SortDlg asks: the range, by rows, and the key columns (negative for descending).
        model.sort(1, 0, 5, 1, true, new int[] {1});
        // With key 1 alone, Apple and apple tie and keep their input order, so Apple2 comes before
        // apple1.
        assertEquals("Apple2 apple1 fig5 kiwi4 pear3", rows(book));
        // With both keys negative, names run descending and the tied apples go by amount
        // descending, so Apple2 precedes apple1.
        model.sort(1, 0, 5, 1, true, new int[] {-1, -2});
        assertEquals("pear3 kiwi4 fig5 Apple2 apple1", rows(book));
        // With amounts as an ascending second key, apple1 now comes before Apple2.
        model.sort(1, 0, 5, 1, true, new int[] {1, 2});
        assertEquals("apple1 Apple2 fig5 kiwi4 pear3", rows(book));
    }
}
