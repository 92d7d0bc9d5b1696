package com.f1j.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.f1j.spreadsheet.ShownBook.onEdt;
import static com.f1j.spreadsheet.ShownBook.show;
import static com.f1j.spreadsheet.ShownBook.update;

import com.f1j.swing.JBook;
import java.awt.event.KeyEvent;
import javax.swing.JFrame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Typing into a cell through the view: the first key starts the edit, the text shows in the
 * input line, Enter stores it and moves down, Escape drops an edit, an arrow stores and moves.
 */
class CellTypingTest {

    /**
     * The event goes straight to the book with no modifiers, not through the focus system.
     */
    static void key(JBook book, int id, int code, char ch) {
        book.dispatchEvent(new KeyEvent(book, id, System.currentTimeMillis(), 0, code, ch));
    }

    @Test
    @Timeout(120)
    void typedValueGoesIntoTheCellAndTheInputLine() throws Exception {
        JFrame frame = new JFrame();
        JBook book = show(frame, 600, 400);
        try {
            onEdt(() -> book.setShowEditBar(true));
            // The view lays out the input line when it is updated (the adapter's update job).
            onEdt(() -> update(book));
            onEdt(() -> {
                // Row 1, column 2 (C2); rows and columns count from 0.
                book.setActiveCell(1, 2);
                key(book, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, '4');
                ViewState state = book.getSSController();
                assertTrue(state.isEditing());
                // The edit was started by '4', so the field then holds "42".
                state.getFocusedField().replaceSelection("2");
                // The input line shows the text being typed.
                assertEquals("42", book.getSSView().scrollBar.textArea.getText());
                key(book, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, '\n');
                assertEquals(42.0, book.getNumber(1, 2));
                // Enter stores the value and moves down.
                assertEquals(2, book.getActiveRow());
                assertEquals(2, book.getActiveCol());
                key(book, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, '7');
                key(book, KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE, (char) 27);
                // Escape dropped the '7', so C3 is still empty.
                assertEquals("", book.getText(2, 2));
                // An arrow ends a typed entry and moves on.
                key(book, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, '8');
                // An arrow press carries no character, hence CHAR_UNDEFINED.
                key(book, KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
                assertEquals(8.0, book.getNumber(2, 2));
                assertEquals(3, book.getActiveCol());
            });
        } finally {
            // Disposed in finally so a failed assertion still closes the window.
            onEdt(frame::dispose);
        }
    }
}
