package com.f1j.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.f1j.spreadsheet.ShownBook.onEdt;
import static com.f1j.spreadsheet.ShownBook.show;

import com.f1j.swing.JBook;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Form controls bound to a cell: changing the control changes the cell and the other way round.
 */
class FormControlsTest {

    @Test
    @Timeout(120)
    void checkBoxAndListFollowTheirCells() throws Exception {
        JFrame frame = new JFrame();
        JBook book = show(frame, 600, 400);
        try {
            onEdt(() -> {
                SheetImpl sheet = (SheetImpl) book.getSSView().getSheet();
                CheckBoxObject box = (CheckBoxObject) book.addObject((short) 102, 1, 1, 3, 2);
                box.setCell((short) 1, 4, 2);
                box.setChecked(true);
                assertTrue(sheet.getLogical(4, 2, false));
                book.setFormula(4, 2, "FALSE");
                book.recalc();
                assertFalse(box.isChecked());

                DropDownObject list = (DropDownObject) book.addObject((short) 101, 4, 1, 6, 2);
                list.setItems("red;green;blue");
                list.setCell((short) 1, 5, 2);
                list.setValue(2);
                assertEquals(2.0, book.getNumber(5, 2));
                book.setNumber(5, 2, 1);
                book.recalc();
                assertEquals(1, list.getValue());
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    @Timeout(120)
    void objectMovesBesideAButtonAndAList() throws Exception {
        JFrame frame = new JFrame();
        JBook book = show(frame, 600, 400);
        try {
            GRObject[] rect = new GRObject[1];
            onEdt(() -> {
                book.addObject((short) 7, 1, 6, 3, 8);
                book.addObject((short) 104, 1, 9, 3, 12);
                rect[0] = book.addObject((short) 2, 1, 1, 3, 4);
            });
            // The controls are made as the sheet paints; moving an object makes them again.
            onEdt(() -> book.paintImmediately(0, 0, 600, 400));
            onEdt(() -> {
                rect[0].setPos(4, 15, 6, 17);
                assertEquals(15.0, rect[0].getPos().getY1());
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    @Timeout(120)
    void listIsLaidOutWhenMadeAgain() throws Exception {
        JFrame frame = new JFrame();
        JBook book = show(frame, 600, 400);
        try {
            GRObject[] rect = new GRObject[1];
            onEdt(() -> {
                book.addObject((short) 104, 1, 9, 3, 12).setItems("red;green;blue");
                rect[0] = book.addObject((short) 2, 1, 1, 3, 4);
            });
            onEdt(() -> book.paintImmediately(0, 0, 600, 400));
            onEdt(() -> {
                book.removeObject(rect[0]);
                book.paintImmediately(0, 0, 600, 400);
                JScrollPane list = null;
                for (java.awt.Component c : book.getComponents())
                    if (c instanceof JScrollPane)
                        list = (JScrollPane) c;
                assertTrue(list.getViewport().getWidth() > 100, "the items show across the list");
            });
        } finally {
            onEdt(frame::dispose);
        }
    }
}
