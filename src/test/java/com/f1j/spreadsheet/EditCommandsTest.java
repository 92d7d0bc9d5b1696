package com.f1j.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrevia.util.Setup;
import org.junit.jupiter.api.Test;

class EditCommandsTest {

    private static BookModelImpl book() {
        Setup.initialize();
        return new BookModelImpl();
    }

    @Test
    void insertAndDeleteShiftTheCells() throws Exception {
        BookModelImpl book = book();
        book.setNumber(0, 0, 1);
        book.setNumber(1, 0, 2);
        book.setSelection(0, 0, 0, 0);
        book.editInsert(Constants.eShiftRows);
        assertEquals(1.0, book.getNumber(1, 0));
        assertEquals(2.0, book.getNumber(2, 0));
        book.editDelete(Constants.eShiftRows);
        assertEquals(1.0, book.getNumber(0, 0));
        // Copying a range to another book keeps values (the clipboard's path).
        BookModelImpl target = book();
        target.copyRange(0, 0, 1, 0, book, 0, 0, 1, 0);
        assertEquals(2.0, target.getNumber(1, 0));
    }

    @Test
    void findReplaceAndGoto() throws Exception {
        BookModelImpl book = book();
        book.setText(2, 3, "needle");
        FindReplaceInfo found = book.findFirst(0, 0, 10, 10, "needle", 0);
        assertNotNull(found);
        assertEquals(2, found.getRow());
        assertEquals(3, found.getCol());
        int row = found.getRow(), col = found.getCol();
        assertTrue(book.replace("needle", "pin", FindReplaceInfo.kReplaceAll, found));
        assertEquals("pin", book.getText(2, 3));
        book.setActiveCell(row, col);
        assertEquals(2, book.getActiveRow());
        assertEquals(3, book.getActiveCol());
    }

    @Test
    void sortOrdersTheRows() throws Exception {
        BookModelImpl book = book();
        book.setNumber(0, 0, 3);
        book.setNumber(1, 0, 1);
        book.setNumber(2, 0, 2);
        book.sort(0, 0, 2, 0, true, new int[] {1});
        assertEquals(1.0, book.getNumber(0, 0));
        assertEquals(2.0, book.getNumber(1, 0));
        assertEquals(3.0, book.getNumber(2, 0));
    }

    @Test
    void fillDownAndRightCopyTheFirstLine() throws Exception {
        BookModelImpl book = book();
        book.setNumber(0, 0, 7);
        book.setSelection(0, 0, 2, 0);
        book.editCopyDown();
        assertEquals(7.0, book.getNumber(2, 0));
        book.setSelection(0, 0, 0, 2);
        book.editCopyRight();
        assertEquals(7.0, book.getNumber(0, 2));
    }
}
