/*
 * Puts form controls on a sheet shown in a frame and checks that each control and its linked cell
 * keep each other up to date, and that the Swing components behind the controls behave. Objects
 * come from addObject with a type code: the casts show that 102 gives a CheckBoxObject, 101 a
 * DropDownObject and 104 a ListBoxObject. Control components exist only after the sheet paints, so
 * tests paint or sleep before looking for them. Book work runs on the event thread through onEdt,
 * and the frame is disposed afterward. Clicks are sent as synthetic mouse events.
 */
package com.f1j.spreadsheet;

import static com.f1j.spreadsheet.ShownBook.onEdt;
import static com.f1j.spreadsheet.ShownBook.show;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f1j.swing.JBook;
import com.f1j.swing.ObjectEvent;
import com.f1j.swing.ObjectListener;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JList;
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
                // Links the check box to row 4, column 2: checking it makes that cell TRUE, and
                // the formula FALSE followed by recalc unchecks it.
                CheckBoxObject box = (CheckBoxObject) book.addObject((short) 102, 1, 1, 3, 2);
                box.setCell((short) 1, 4, 2);
                box.setChecked(true);
                assertTrue(sheet.getLogical(4, 2, false));
                book.setFormula(4, 2, "FALSE");
                book.recalc();
                assertFalse(box.isChecked());

                DropDownObject list = (DropDownObject) book.addObject((short) 101, 4, 1, 6, 2);
                // Items are separated by semicolons; setValue(2) writes 2 into the linked cell at
                // row 5, column 2, and writing 1 there followed by recalc sets the value back to
                // 1.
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
                // A button, a list box and a rectangle are placed side by side, so moving the
                // rectangle makes the controls again.
                book.addObject((short) 7, 1, 6, 3, 8);
                book.addObject((short) 104, 1, 9, 3, 12);
                rect[0] = book.addObject((short) 2, 1, 1, 3, 4);
            });
            // The controls are made as the sheet paints; moving an object makes them again.
            onEdt(() -> book.paintImmediately(0, 0, 600, 400));
            onEdt(() -> {
                rect[0].setPos(4, 15, 6, 17);
                // setPos takes x1, y1, x2, y2, so after the move the top edge is 15.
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
                // Removing an object and repainting makes the list's component again; its viewport
                // must still be laid out wider than 100.
                book.removeObject(rect[0]);
                book.paintImmediately(0, 0, 600, 400);
                JScrollPane list = null;
                // The loop keeps the last JScrollPane among the book's children, taken here as the
                // list.
                for (java.awt.Component c : book.getComponents())
                    if (c instanceof JScrollPane)
                        list = (JScrollPane) c;
                assertTrue(list.getViewport().getWidth() > 100, "the items show across the list");
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    @Timeout(120)
    void multipleSelectionSetThroughTheFormatKeepsTheSelection() throws Exception {
        JFrame frame = new JFrame();
        JBook book = show(frame, 600, 400);
        try {
            onEdt(() -> {
                ListBoxObject list = (ListBoxObject) book.addObject((short) 104, 1, 1, 3, 6);
                list.setItems("red;green;blue");
                // Item 1 is selected before inverted is set through the format, and that selection
                // must survive the switch to multiple selection.
                list.setValue(1);
                ObjectProperties format = (ObjectProperties) list.getObjectFormat();
                format.setInverted(true);
                list.setObjectFormat(format);
                assertTrue(list.allowsMultipleSelections());
                // Unused slots stay -1, so "1,-1,-1" means only item 1 is selected.
                int[] selections = {-1, -1, -1};
                list.getSelections(selections);
                assertEquals("1,-1,-1", selections[0] + "," + selections[1] + "," + selections[2]);
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    @Timeout(120)
    void valuesSetByTheProgramShowInTheControls() throws Exception {
        JFrame frame = new JFrame();
        JBook book = show(frame, 700, 400);
        try {
            GRObject[] list = new GRObject[1];
            onEdt(() -> {
                // The check box is linked to row 9, column 0, so setting that cell to 1 and
                // recalculating must tick the JCheckBox.
                book.addObject((short) 102, 1, 1, 3, 3).setCell((short) 1, 9, 0);
                list[0] = book.addObject((short) 104, 4, 1, 6, 6);
                list[0].setItems("red;green;blue");
            });
            // The controls' components come with the first paint.
            Thread.sleep(500);
            onEdt(() -> {
                book.setNumber(9, 0, 1);
                book.recalc();
                // ShownBook.update applies the pending view update, after which the JList must
                // show item 2 as selected.
                list[0].setValue(2);
                ShownBook.update(book);
                assertTrue(ShownBook.find(book, JCheckBox.class).isSelected());
                assertEquals(2, ShownBook.find(book, JList.class).getSelectedIndex());
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    @Timeout(120)
    void buttonNamedForALinkShowsTheHand() throws Exception {
        JFrame frame = new JFrame();
        JBook book = show(frame, 700, 400);
        try {
            onEdt(() -> {
                book.setShowSelections((short) 1);
                // A name that is a link makes the button show the hand cursor on the book while
                // the mouse moves over it.
                book.addObject((short) 7, 1, 1, 3, 3).setName("http://example.com/doc");
            });
            Thread.sleep(500);
            onEdt(() -> {
                Component button = ShownBook.find(book, com.f1j.swing.Button.class);
                button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 5, 5, 0, false));
                assertEquals(Cursor.HAND_CURSOR, book.getCursor().getType());
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    static void click(Component c, Point p) {
        // Sends press, release and click with button 1 and a click count of 1, the order a real
        // single click arrives in.
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
            c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    @Timeout(120)
    void clicksReachTheControls() throws Exception {
        JFrame frame = new JFrame();
        JBook book = show(frame, 700, 400);
        // Slot 0 counts single clicks on objects, slot 1 double clicks.
        int[] clicked = new int[2];
        try {
            onEdt(() -> {
                book.setShowSelections((short) 1);
                // Check box linked to row 8, list to row 9, column 0, drop-down to row 9, column
                // 2; type 7 is the button found later.
                book.addObject((short) 102, 1, 1, 3, 3).setCell((short) 1, 8, 0);
                GRObject list = book.addObject((short) 104, 4, 1, 6, 6);
                list.setItems("red;green;blue");
                list.setCell((short) 1, 9, 0);
                book.addObject((short) 7, 7, 1, 9, 3);
                GRObject drop = book.addObject((short) 101, 1, 4, 3, 5);
                drop.setItems("red;green;blue");
                drop.setCell((short) 1, 9, 2);
                book.addObjectListener(new ObjectListener() {
                    public void objectClicked(ObjectEvent e) { clicked[0]++; }
                    public void objectDblClicked(ObjectEvent e) { clicked[1]++; }
                    public void objectGotFocus(ObjectEvent e) { }
                    public void objectLostFocus(ObjectEvent e) { }
                    public void objectValueChanged(ObjectEvent e) { }
                });
            });
            // The controls' components come with the first paint.
            Thread.sleep(500);
            onEdt(() -> {
                Component box = ShownBook.find(book, JCheckBox.class);
                // The first click ticks the box and stores 1, the second clears it back to 0.
                click(box, new Point(5, box.getHeight() / 2));
                assertEquals(1.0, book.getNumber(8, 0));
                click(box, new Point(5, box.getHeight() / 2));
                assertEquals(0.0, book.getNumber(8, 0));
                JList<?> items = ShownBook.find(book, JList.class);
                java.awt.Rectangle green = items.getCellBounds(1, 1);
                // getCellBounds(1, 1) is the row of "green", the second item; clicking it writes 1
                // to the list's cell.
                click(items, new Point(green.x + 5, green.y + green.height / 2));
                assertEquals(1.0, book.getNumber(9, 0));
                Component button = ShownBook.find(book, com.f1j.swing.Button.class);
                // A button click fires objectClicked once and leaves no object selected.
                click(button, new Point(5, 5));
                assertEquals(1, clicked[0]);
                assertEquals(0, book.getSelectedObjectCount());
                // The drop-down takes its clicks: the cell under it is not selected.
                Component choice = ShownBook.find(book, Choice.class);
                String selection = book.getSelection();
                click(choice, new Point(5, 5));
                // A press with click count 2 must fire objectDblClicked once, and the sheet
                // selection must not change.
                choice.dispatchEvent(new MouseEvent(choice, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, 5, 5, 2, false, MouseEvent.BUTTON1));
                assertEquals(1, clicked[1]);
                assertEquals(selection, book.getSelection());
            });
        } finally {
            onEdt(frame::dispose);
        }
    }
}
