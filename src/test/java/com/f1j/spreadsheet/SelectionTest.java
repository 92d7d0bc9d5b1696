package com.f1j.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static com.f1j.spreadsheet.ShownBook.onEdt;
import static com.f1j.spreadsheet.ShownBook.show;
import static com.f1j.spreadsheet.ShownBook.cell;

import com.f1j.swing.JBook;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import javax.swing.JFrame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Selecting with the mouse and the keyboard and resizing a column by dragging its header border,
 * through the mouse and key events a JBook receives.
 */
class SelectionTest {

    static void drag(JBook book, int x1, int y1, int x2, int y2) {
        long t = System.currentTimeMillis();
        book.dispatchEvent(new MouseEvent(book, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_MASK, x1, y1, 1, false, MouseEvent.BUTTON1));
        book.dispatchEvent(new MouseEvent(book, MouseEvent.MOUSE_DRAGGED, t, InputEvent.BUTTON1_MASK, x2, y2, 1, false, MouseEvent.BUTTON1));
        book.dispatchEvent(new MouseEvent(book, MouseEvent.MOUSE_RELEASED, t, InputEvent.BUTTON1_MASK, x2, y2, 1, false, MouseEvent.BUTTON1));
    }

    /** The active range of the selection as {row1, col1, row2, col2}. */
    static int[] selection(JBook book) {
        CellRange r = book.getSSView().getSelectionModel().activeRange();
        return new int[] {r.firstCol, r.firstRow, r.lastCol, r.lastRow};
    }

    @Test
    @Timeout(120)
    void mouseKeyboardAndHeaderResize() throws Exception {
        JFrame frame = new JFrame();
        JBook book = show(frame, 700, 400);
        try {
            // Selections are shown (and the mouse handlers chosen) whether or not the view has focus.
            onEdt(() -> book.setShowSelections((short) 1));
            onEdt(() -> {
                book.getLock();
                try {
                    book.getSSView().update();
                } finally {
                    book.releaseLock();
                }
            });
            onEdt(() -> {
                Rectangle b2 = cell(book, 1, 1), d4 = cell(book, 3, 3);
                drag(book, b2.x + 3, b2.y + 3, d4.x + 3, d4.y + 3);
                assertEquals("1,1,3,3", join(selection(book)));
                book.dispatchEvent(new KeyEvent(book, KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_MASK, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
                assertEquals("1,1,3,4", join(selection(book)));
            });
            onEdt(() -> {
                // Dragging the border between the headers of B and C widens B.
                Rectangle b1 = cell(book, 0, 1);
                int before = book.getColWidth(1);
                int border = b1.x + b1.width;
                drag(book, border, b1.y - 5, border + 40, b1.y - 5);
                assertEquals(true, book.getColWidth(1) > before);
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    static String join(int[] a) {
        return a[0] + "," + a[1] + "," + a[2] + "," + a[3];
    }
}
