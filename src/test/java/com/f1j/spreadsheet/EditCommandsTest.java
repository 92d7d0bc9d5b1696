/*
 * Exercises the spreadsheet's editing commands on BookModelImpl and JBook: inserting and deleting
 * cells, rows, columns and sheets, hiding, transactions, find and replace, copy and paste with
 * formats and row heights, and selection formats. Each model test first calls Setup.initialize and
 * then creates a fresh book. The last two tests show a JBook in a frame and touch it only on the
 * event thread: one checks that a row height set by hand survives a paint, the other right-clicks
 * a row header and runs the shortcut menu's Delete and Insert items through its callback.
 */
package com.f1j.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrevia.util.F1Exception;
import com.elrevia.util.Setup;
import com.f1j.swing.JBook;
import com.menu.swing.tools.ContextMenu;
import com.menu.swing.tools.MenuCallback;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import javax.swing.JFrame;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class EditCommandsTest {

    /**
     * Setup.initialize must run before a BookModelImpl is created, so every model test starts
     * here.
     */
    private static BookModelImpl book() {
        Setup.initialize();
        return new BookModelImpl();
    }

    @Test
    void columnsSheetsAndHiding() throws Exception {
        BookModelImpl book = book();
        // B1 (row 0, column 1) holds 5; inserting columns at A1 moves it to C1 and deleting them
        // brings it back to B1.
        book.setNumber(0, 1, 5);
        book.setSelection(0, 0, 0, 0);
        book.editInsert(Constants.eShiftColumns);
        assertEquals(5.0, book.getNumber(0, 2));
        book.editDelete(Constants.eShiftColumns);
        assertEquals(5.0, book.getNumber(0, 1));
        book.setColHidden(1, true);
        book.setRowHidden(2, true);
        assertTrue(book.isColHidden(1) && book.isRowHidden(2));
        // A hidden column reports a width of 0.
        assertEquals(0, book.getColWidth(1));

        // One sheet is inserted in front, so the book has two; naming the second "First" as well
        // is refused with error 50.
        book.insertSheets(0, 1);
        book.setSheetName(0, "First");
        assertEquals("First", book.getSheetName(0));
        assertEquals(50, assertThrows(F1Exception.class, () -> book.setSheetName(1, "First")).getError());
        // a sheet may be hidden while another stays visible
        book.getBook().getSheet(1).setHiddenState((short) 1);
        // With sheet 1 hidden, hiding sheet 0 would leave no visible sheet, and the test expects
        // error 56.
        assertEquals(56, assertThrows(F1Exception.class,
                () -> book.getBook().getSheet(0).setHiddenState((short) 1)).getError());
        book.getBook().getSheet(1).setHiddenState((short) 0);
        // Sheet 1 is shown again and the inserted sheet 0 deleted, leaving the original sheet with
        // B1 still 5.
        book.deleteSheets(0, 1);
        assertEquals(1, book.getNumSheets());
        assertEquals(5.0, book.getNumber(0, 1));
    }

    @Test
    void insertingCellsKeepsTheRowsAndColumnsOwnSizes() throws Exception {
        BookModelImpl book = book();
        book.setRowHeight(1, 700);
        book.setColWidth(1, 5000);
        // Row 2 and column 2 sizes before any insertion, used to show that partial inserts leave
        // them alone.
        int height = book.getRowHeight(2), width = book.getColWidth(2);
        // Cells opened in part of a row or column take cell formats only.
        book.setSelection(2, 1, 2, 2);
        book.editInsert(Constants.eShiftVertical);
        book.setSelection(1, 2, 3, 2);
        book.editInsert(Constants.eShiftHorizontal);
        assertEquals(height, book.getRowHeight(2));
        assertEquals(width, book.getColWidth(2));
        // A whole row or column opened takes the size of the one before it.
        book.setSelection(2, 0, 2, 32767);
        book.editInsert(Constants.eShiftRows);
        book.setSelection(0, 2, 1073741823, 2);
        book.editInsert(Constants.eShiftColumns);
        assertEquals(700, book.getRowHeight(2));
        assertEquals(5000, book.getColWidth(2));
    }

    @Test
    void transactRollbackRestoresTheBookAsItWas() throws Exception {
        BookModelImpl book = book();
        book.setNumber(0, 0, 1);
        // B1 = A1*2 is 2 before the transaction.
        book.setFormula(0, 1, "A1*2");
        book.transactStart();
        book.setNumber(0, 0, 5);
        book.setNumber(0, 5, 9);
        book.setFormula(1, 1, "A1+1");
        book.setNumber(4, 2, 7);
        // Rollback must undo value, new-cell and formula changes alike: B1 is 2 again and F1, B2
        // and C5 are empty.
        book.transactRollback();
        assertEquals(2.0, book.getNumber(0, 1));
        assertEquals(Constants.eTypeEmpty, book.getType(0, 5));
        assertEquals(Constants.eTypeEmpty, book.getType(1, 1));
        assertEquals(Constants.eTypeEmpty, book.getType(4, 2));
        // A1 = 3 gives B1 = 6, showing the formula still follows A1 after the rollback.
        book.setNumber(0, 0, 3);
        assertEquals(6.0, book.getNumber(0, 1));
    }

    @Test
    void findReplaceAndGoto() throws Exception {
        BookModelImpl book = book();
        book.setText(2, 3, "needle");
        // Searches rows and columns 0 to 10 for the text placed at D3 (row 2, column 3).
        FindReplaceInfo found = book.findFirst(0, 0, 10, 10, "needle", 0);
        assertNotNull(found);
        assertEquals(2, found.getRow());
        assertEquals(3, found.getCol());
        // The position is kept before replace, which is passed the found info.
        int row = found.getRow(), col = found.getCol();
        assertTrue(book.replace("needle", "pin", FindReplaceInfo.kReplaceAll, found));
        assertEquals("pin", book.getText(2, 3));
        book.setActiveCell(row, col);
        assertEquals(2, book.getActiveRow());
        assertEquals(3, book.getActiveCol());
    }

    /** A formatted cell is copied and pasted within its book, and copied into another book. */
    @Test
    void formattedCellCopiesWithinAndBetweenBooks() throws Exception {
        Setup.initialize();
        // Two visible-component books, so the copy can be checked both inside one book and across
        // books.
        JBook book = new JBook(), other = new JBook();
        book.setNumber(0, 0, 5);
        CellFormat format = book.getCellFormat(0, 0, 0, 0);
        // With format "0.00" the number 5 shows as "5.00", which is what both pasted copies must
        // show.
        format.setValueFormat("0.00");
        book.setCellFormat(format, 0, 0, 0, 0);
        book.setSelection(0, 0, 0, 0);
        book.editCopy();
        book.setSelection(2, 2, 2, 2);
        book.editPaste();
        assertEquals("5.00", book.getFormattedText(2, 2));
        // Destination comes first: B2 of other receives A1 of book.
        other.copyRange(1, 1, 1, 1, book, 0, 0, 0, 0);
        assertEquals("5.00", other.getFormattedText(1, 1));
    }

    /** A whole row pasted over rows of mixed heights gives each of them its height. */
    @Test
    void wholeRowPastesItsHeightOverEveryTargetRow() throws Exception {
        BookModelImpl book = book();
        book.setRowHeight(0, 600);
        book.setRowHeight(6, 900);
        // Copies all of row 1 (height 600) over rows 5 to 9, including row 7, which was set to
        // 900.
        book.copyRange(4, 0, 8, 32767, book, 0, 0, 0, 32767);
        for (int row = 4; row <= 8; row++)
            assertEquals(600, book.getRowHeight(row), "row " + (row + 1));
    }

    /** The selection's format is read from its own cells. */
    @Test
    void selectionFormatComesFromTheSelectedCells() throws Exception {
        BookModelImpl book = book();
        // Arguments run row, column, row, column: A4:B5 is made bold, then D1:E2 right-aligned.
        CellFormat format = book.getCellFormat(3, 0, 4, 1);
        format.setFontBold(true);
        book.setCellFormat(format, 3, 0, 4, 1);
        format = book.getCellFormat(0, 3, 1, 4);
        format.setHorizontalAlignment(CellFormat.eHorizontalAlignmentRight);
        book.setCellFormat(format, 0, 3, 1, 4);
        // D1:E2 overlaps only the right-aligned cells, so the format read must be right-aligned
        // and not bold.
        book.setSelection("D1:E2");
        format = book.getCellFormat();
        assertFalse(format.isFontBold());
        assertEquals(CellFormat.eHorizontalAlignmentRight, format.getHorizontalAlignment());
    }

    /** A height set on a row with text is its own: the fit before the next paint leaves it. */
    @Test
    @Timeout(60)
    void rowHeightSetOnTextStaysAfterAPaint() throws Exception {
        JFrame frame = new JFrame();
        // One-element arrays carry the book and the results out of the event-thread lambdas.
        JBook[] book = new JBook[1];
        SwingUtilities.invokeAndWait(() -> {
            book[0] = new JBook();
            frame.getContentPane().add(book[0]);
            frame.setSize(500, 300);
            frame.setVisible(true);
        });
        int[] height = new int[1];
        boolean[] automatic = new boolean[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    // F1Exception is checked, so it is rethrown unchecked from inside the
                    // Runnable.
                    book[0].setText(1, 0, "x");
                    book[0].setRowHeight(1, 900);
                    // Painting is what would fit the row to its text; the height must stay 900 and
                    // no longer count as automatic.
                    book[0].paintImmediately(0, 0, 500, 300);
                    height[0] = book[0].getRowHeight(1);
                    automatic[0] = book[0].isRowHeightAutomatic(1);
                } catch (F1Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        } finally {
            // The frame is disposed on the event thread even when the check fails.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
        assertEquals(900, height[0]);
        assertFalse(automatic[0]);
    }

    /** The shortcut menu on a row header: Delete (365) takes the row out, Insert (364) puts one in. */
    @Test
    @Timeout(60)
    void shortcutMenuDeletesAndInsertsTheRow() throws Exception {
        JFrame frame = new JFrame();
        JBook book = ShownBook.show(frame, 500, 300);
        try {
            ShownBook.onEdt(() -> {
                book.setAllowShortcutMenus(true);
                book.setShowSelections((short) 1);
                // A1 to A4 hold 1 to 4, and B1 = A4*10 shows how formulas follow rows that move.
                for (int i = 0; i < 4; i++)
                    book.setNumber(i, 0, i + 1);
                book.setFormula(0, 1, "A4*10");
                // the view's update, queued ahead of a user's click, applies show selections 1: the
                // unfocused book's first click then selects (mode 2 would only activate the view)
                ShownBook.update(book);
                // Deleting row 2 moves 3 up into A2 and turns B1's reference into A3; inserting a
                // row there leaves A2 empty and the reference back at A4.
                rowHeaderMenu(book).onItemAction(365, 0, null);
                assertEquals(3.0, book.getNumber(1, 0));
                assertEquals("A3*10", book.getFormula(0, 1));
                rowHeaderMenu(book).onItemAction(364, 0, null);
                assertEquals(Constants.eTypeEmpty, book.getType(1, 0));
                assertEquals("A4*10", book.getFormula(0, 1));
            });
        } finally {
            ShownBook.onEdt(frame::dispose);
        }
    }

    /** Right-clicks the header of row 2 and gives the shortcut menu that comes up. */
    private static MenuCallback rowHeaderMenu(JBook book) throws Exception {
        // Presses and releases the right button 10 pixels left of A2, inside the row header, at
        // the row's mid height; the press is marked as the popup trigger.
        Rectangle a2 = ShownBook.cell(book, 1, 0);
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
            book.dispatchEvent(new MouseEvent(book, id, System.currentTimeMillis(), InputEvent.BUTTON3_MASK,
                    a2.x - 10, a2.y + a2.height / 2, 1, id == MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3));
        // The open shortcut menu is first on the selected menu path; it is hidden and only its
        // callback is returned, so the caller runs items directly.
        ContextMenu menu = (ContextMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        menu.setVisible(false);
        return menu.callback;
    }
}
