/*
 * Drives a shown JBook with synthetic mouse and key events sent straight to the component. It then
 * reads the result back through the selection model, cell text, column and row sizes, or pixels
 * painted into an image. The static helpers build the events and read the state. Each test creates
 * a frame, works inside onEdt steps and disposes the frame in a finally block, so a failing
 * assertion still closes the window. The last test calls CellRange.split directly, with no window.
 */
package com.f1j.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static com.f1j.spreadsheet.ShownBook.onEdt;
import static com.f1j.spreadsheet.ShownBook.show;
import static com.f1j.spreadsheet.ShownBook.cell;
import static com.f1j.spreadsheet.ShownBook.update;
import static com.f1j.spreadsheet.ShownBook.find;

import com.f1j.swing.JBook;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import javax.swing.JFrame;
import javax.swing.text.JTextComponent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Selecting with the mouse and the keyboard and resizing a column by dragging its header border,
 * through the mouse and key events a JBook receives.
 */
class SelectionTest {

    /**
     * Sends one press, one drag straight to the end point and one release there, all with button 1
     * and one timestamp. No intermediate moves are sent, so the handler sees the whole move as a
     * single jump.
     */
    static void drag(JBook book, int x1, int y1, int x2, int y2) {
        long t = System.currentTimeMillis();
        book.dispatchEvent(new MouseEvent(book, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_MASK, x1, y1, 1, false, MouseEvent.BUTTON1));
        book.dispatchEvent(new MouseEvent(book, MouseEvent.MOUSE_DRAGGED, t, InputEvent.BUTTON1_MASK, x2, y2, 1, false, MouseEvent.BUTTON1));
        book.dispatchEvent(new MouseEvent(book, MouseEvent.MOUSE_RELEASED, t, InputEvent.BUTTON1_MASK, x2, y2, 1, false, MouseEvent.BUTTON1));
    }

    static void mouse(JBook book, int id, int x, int y) {
        mouse(book, id, x, y, 1);
    }

    /**
     * The clicks argument becomes the event's click count. The double-click test sends a press and
     * release with count 1, then again with count 2.
     */
    static void mouse(JBook book, int id, int x, int y, int clicks) {
        book.dispatchEvent(new MouseEvent(book, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, y, clicks, false, MouseEvent.BUTTON1));
    }

    /** The book painted whole into an image. */
    static BufferedImage paint(JBook book) {
        // getRGB on a TYPE_INT_RGB image reports 0xff in the alpha byte, so the tests mask with
        // 0xffffff and black then reads as 0.
        BufferedImage image = new BufferedImage(book.getWidth(), book.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setClip(0, 0, book.getWidth(), book.getHeight());
        book.paint(g);
        g.dispose();
        return image;
    }

    /** The active range of the selection as {row1, col1, row2, col2}. */
    static int[] selection(JBook book) {
        CellRange r = book.getSSView().getSelectionModel().activeRange();
        // The slots are filled from firstCol, firstRow, lastCol and lastRow, in that order. Traced
        // through the tests, a drag from cell(book, 1, 1) to cell(book, 4, 3) reads "1,1,4,3", so
        // the slots follow the cell helper's argument order.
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
            // The update runs as its own step after the flag changes and before the cell
            // rectangles are measured in the next step.
            onEdt(() -> update(book));
            onEdt(() -> {
                Rectangle b2 = cell(book, 1, 1), d4 = cell(book, 3, 3);
                // Both points lie 3 pixels inside the cell's top-left corner, so they fall within
                // the cell rather than on a grid line.
                drag(book, b2.x + 3, b2.y + 3, d4.x + 3, d4.y + 3);
                assertEquals("1,1,3,3", join(selection(book)));
                // Shift+Right keeps the anchor at 1,1 and grows the last slot from 3 to 4.
                book.dispatchEvent(new KeyEvent(book, KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_MASK, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
                assertEquals("1,1,3,4", join(selection(book)));
            });
            onEdt(() -> {
                // Dragging the border between the headers of B and C widens B.
                Rectangle b1 = cell(book, 0, 1);
                int before = book.getColWidth(1);
                int border = b1.x + b1.width;
                // The border x lies just past B1's right edge, and y lies 5 pixels above B1's top,
                // in the header row. Only growth is asserted, not the full 40 pixels.
                drag(book, border, b1.y - 5, border + 40, b1.y - 5);
                assertEquals(true, book.getColWidth(1) > before);
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    @Timeout(120)
    void fullPaintDrawsTheSelectionBox() throws Exception {
        JFrame frame = new JFrame();
        JBook book = show(frame, 700, 400);
        try {
            onEdt(() -> {
                book.setShowSelections((short) 1);
                book.setSelection(1, 1, 1, 1);
            });
            onEdt(() -> book.paintImmediately(0, 0, 700, 400));
            onEdt(() -> {
                Rectangle b2 = cell(book, 1, 1);
                // The pixel checked sits one below B2's bottom edge, at its horizontal middle.
                BufferedImage image = paint(book);
                // The box runs black along B2's bottom edge, just under the grid line.
                assertEquals(0, image.getRGB(b2.x + b2.width / 2, b2.y + b2.height + 1) & 0xffffff);
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    @Timeout(120)
    void objectSelectionLeavesNoBoxAtTheCell() throws Exception {
        JFrame frame = new JFrame();
        JBook book = show(frame, 700, 400);
        try {
            onEdt(() -> {
                book.setShowSelections((short) 1);
                book.setSelection(1, 1, 1, 1);
                // The object returned by addObject becomes the selection and replaces the B2 cell
                // selection made just before it.
                book.setSelection(book.addObject(GRObject.eRectangle, 4, 4, 6, 6));
            });
            onEdt(() -> book.paintImmediately(0, 0, 700, 400));
            onEdt(() -> {
                Rectangle b2 = cell(book, 1, 1);
                BufferedImage image = paint(book);
                // With only the rectangle selected, B2 is a plain white cell.
                assertEquals(0xffffff, image.getRGB(b2.x + b2.width / 2, b2.y + b2.height / 2) & 0xffffff);
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    @Timeout(120)
    void dragsKeepTheirHandlerWhileTheViewUpdates() throws Exception {
        JFrame frame = new JFrame();
        JBook book = show(frame, 700, 400);
        try {
            onEdt(() -> {
                book.setShowSelections((short) 1);
                book.setNumber(0, 0, 1);
                book.setNumber(1, 0, 2);
            });
            onEdt(() -> {
                // From the middle of B2 over its right border (where a press would move it) to D5.
                Rectangle b2 = cell(book, 1, 1), d5 = cell(book, 4, 3);
                // The press lands at B2's centre, then the drag moves to the last pixel column
                // inside B2. The update arrives mid-drag, yet the later drag to D5 must still
                // extend the selection.
                mouse(book, MouseEvent.MOUSE_PRESSED, b2.x + b2.width / 2, b2.y + b2.height / 2);
                mouse(book, MouseEvent.MOUSE_DRAGGED, b2.x + b2.width - 1, b2.y + b2.height / 2);
                update(book);
                mouse(book, MouseEvent.MOUSE_DRAGGED, d5.x + 3, d5.y + 3);
                mouse(book, MouseEvent.MOUSE_RELEASED, d5.x + 3, d5.y + 3);
                // The range reads 1,1,4,3 and A1 keeps "1", which shows the drag extended the
                // selection and moved no cell contents.
                assertEquals("1,1,4,3", join(selection(book)));
                assertEquals("1", book.getText(0, 0));
            });
            onEdt(() -> {
                // The fill handle of A1:A2 dragged down to A6 over A4.
                book.setSelection(0, 0, 1, 0);
                Rectangle a2 = cell(book, 1, 0), a4 = cell(book, 3, 0), a6 = cell(book, 5, 0);
                mouse(book, MouseEvent.MOUSE_PRESSED, a2.x + a2.width - 1, a2.y + a2.height - 1);
                mouse(book, MouseEvent.MOUSE_DRAGGED, a4.x + 3, a4.y + 3);
                update(book);
                mouse(book, MouseEvent.MOUSE_DRAGGED, a6.x + 3, a6.y + 3);
                mouse(book, MouseEvent.MOUSE_RELEASED, a6.x + 3, a6.y + 3);
                assertEquals("3 4 5 6", book.getText(2, 0) + " " + book.getText(3, 0) + " " + book.getText(4, 0) + " " + book.getText(5, 0));
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    @Timeout(120)
    void rowHeaderBorderDragSetsTheHeight() throws Exception {
        JFrame frame = new JFrame();
        JBook book = show(frame, 700, 400);
        try {
            onEdt(() -> book.setShowSelections((short) 1));
            onEdt(() -> {
                // The border between the headers of rows 1 and 2, dragged 20 pixels down.
                Rectangle a1 = cell(book, 0, 0);
                int before = book.getRowHeight(0);
                int border = a1.y + a1.height;
                // An x 10 pixels left of A1 lies in the row header, and y starts on A1's bottom
                // edge. Only growth is asserted.
                drag(book, a1.x - 10, border, a1.x - 10, border + 20);
                update(book);
                assertEquals(true, book.getRowHeight(0) > before);
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    @Timeout(120)
    void doubleClickEditsTheCellAfterItsText() throws Exception {
        JFrame frame = new JFrame();
        JBook book = show(frame, 700, 400);
        try {
            onEdt(() -> {
                book.setShowSelections((short) 1);
                book.setText(5, 1, "abc");
            });
            onEdt(() -> {
                Rectangle b6 = cell(book, 5, 1);
                // The first pass, with click count 1, selects B6. The second, with count 2, is the
                // double click that opens the in-cell editor, which find then locates inside the
                // book.
                for (int clicks = 1; clicks <= 2; clicks++) {
                    mouse(book, MouseEvent.MOUSE_PRESSED, b6.x + b6.width / 2, b6.y + b6.height / 2, clicks);
                    mouse(book, MouseEvent.MOUSE_RELEASED, b6.x + b6.width / 2, b6.y + b6.height / 2, clicks);
                }
                JTextComponent editor = find(book, JTextComponent.class);
                // The X is typed into the editor, not into the book, and endEdit commits it.
                // "abcX" shows the caret started after the existing text.
                editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'X'));
                book.endEdit();
                assertEquals("abcX", book.getText(5, 1));
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    @Timeout(120)
    void keysWithOnlyAnObjectSelectedStartNoCellEdit() throws Exception {
        // The StringBuffer lets the listener lambda append to an effectively final local. It stays
        // empty unless an edit starts.
        StringBuffer log = new StringBuffer();
        JFrame frame = new JFrame();
        JBook book = show(frame, 700, 400);
        try {
            onEdt(() -> {
                book.addStartEditListener(e -> log.append("start "));
                book.setSelection(book.addObject(GRObject.eRectangle, 4, 4, 6, 6));
                // With the rectangle selected, a typed 'x' must not fire the start-edit listener.
                book.dispatchEvent(new KeyEvent(book, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'));
                assertEquals("", log.toString());
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    void splitByAnInnerRangeGivesAllFourPieces() {
        // In the printed slot order, the pieces 0,0,2,9 and 6,0,9,9 cover the full span on either
        // side of 3..5. The pieces 3,0,5,2 and 3,6,5,9 cover what lies before and after the inner
        // range within 3..5. Together with the inner range they tile the whole.
        CellRange[] pieces = new CellRange(0, 0, 9, 9).split(new CellRange(3, 3, 5, 5));
        StringBuilder text = new StringBuilder();
        for (CellRange piece : pieces) {
            text.append(join(new int[] {piece.firstCol, piece.firstRow, piece.lastCol, piece.lastRow})).append(' ');
        }
        assertEquals("0,0,2,9 3,0,5,2 3,6,5,9 6,0,9,9 ", text.toString());
    }

    /**
     * Expects at least four entries and joins the first four with commas.
     */
    static String join(int[] a) {
        return a[0] + "," + a[1] + "," + a[2] + "," + a[3];
    }
}
