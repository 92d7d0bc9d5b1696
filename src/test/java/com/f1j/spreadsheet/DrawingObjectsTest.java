/*
 * Tests drawing objects on a shown book. Objects are drawn by putting the book in a drawing mode
 * and sending it synthetic mouse events at cell centres. Their class, selection, size, corner
 * points, fill, painting and stacking order are then checked. Each shown test builds its frame
 * through ShownBook, runs its steps on the event thread with onEdt, and disposes the frame in
 * finally. Several tests spread their steps over separate onEdt calls so that events queued by one
 * step are handled before the next. The last test needs no frame: it checks that an object's
 * format carries a new name and visibility back to the object.
 */
package com.f1j.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.f1j.spreadsheet.ShownBook.cell;
import static com.f1j.spreadsheet.ShownBook.onEdt;
import static com.f1j.spreadsheet.ShownBook.show;
import static com.f1j.spreadsheet.ShownBook.update;
import static com.f1j.spreadsheet.ShownBook.find;

import com.f1j.swing.JBook;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Drawing objects made through JBook.addObject are of their own class (GRObject makes them by id
 * through the Mapper), and can be brought to front and sent to back. In a drawing mode
 * (JBook.setMode) the mouse on the grid places a new object.
 */
class DrawingObjectsTest {

    static void mouse(JBook book, int id, Rectangle cell) {
        // Sends one button-1 event of the given kind at the centre of the cell's rectangle,
        // straight to the book and not through the screen.
        book.dispatchEvent(new MouseEvent(book, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK,
                cell.x + cell.width / 2, cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1));
    }

    /** Presses in one cell, drags through the cells on the way and releases in the last. */
    static void drag(JBook book, Rectangle... cells) {
        // After the press, a drag event goes to every cell, the first and last included, then the
        // release goes to the last. So the object spans from the first cell's centre to the
        // last's.
        mouse(book, MouseEvent.MOUSE_PRESSED, cells[0]);
        for (Rectangle c : cells)
            mouse(book, MouseEvent.MOUSE_DRAGGED, c);
        mouse(book, MouseEvent.MOUSE_RELEASED, cells[cells.length - 1]);
    }

    /** A polygon drawn by clicks: corners B3, E3 and E6, then B3 again closes it. */
    static void drawTriangle(JBook book) throws Exception {
        // Each corner is a press and release in one place. cell takes zero-based row and column,
        // so (2, 1) is B3, and clicking B3 again closes the shape.
        book.setMode(GRObject.ePolygon);
        for (Rectangle c : new Rectangle[] {cell(book, 2, 1), cell(book, 2, 4), cell(book, 5, 4), cell(book, 2, 1)}) {
            mouse(book, MouseEvent.MOUSE_PRESSED, c);
            mouse(book, MouseEvent.MOUSE_RELEASED, c);
        }
    }

    /** A new shown book whose mouse handlers are chosen whether or not it has the focus. */
    static JBook showBook(JFrame frame) throws Exception {
        JBook book = show(frame, 700, 500);
        onEdt(() -> book.setShowSelections((short) 1));
        return book;
    }

    @Test
    @Timeout(120)
    void cellsTakeTheMouseAgainAfterAnObjectIsDrawn() throws Exception {
        JFrame frame = new JFrame();
        JBook book = showBook(frame);
        try {
            onEdt(() -> {
                // In text-box mode, dragging from B2 to D5 draws one box, which stays selected.
                book.setMode(GRObject.eText);
                drag(book, cell(book, 1, 1), cell(book, 4, 3));
                assertEquals(1, book.getSelectedObjectCount());
                // A click on B8 must clear the object selection and make B8, row 7 and column 1,
                // the active cell. That shows the grid has the mouse again.
                Rectangle b8 = cell(book, 7, 1);
                mouse(book, MouseEvent.MOUSE_PRESSED, b8);
                mouse(book, MouseEvent.MOUSE_RELEASED, b8);
                assertEquals(0, book.getSelectedObjectCount());
                assertEquals(7, book.getRow());
                assertEquals(1, book.getCol());
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    @Timeout(120)
    void aDrawnTextBoxTakesWhatIsTyped() throws Exception {
        JFrame frame = new JFrame();
        JBook book = showBook(frame);
        try {
            GRObject[] box = new GRObject[1];
            onEdt(() -> {
                book.setMode(GRObject.eText);
                drag(book, cell(book, 1, 1), cell(book, 4, 3));
                // The new box is kept here because the click on B8 later deselects it.
                box[0] = book.getSelectedObject(0);
                // update runs the view's pending work, after which the box's text editor is found
                // in the next step.
                update(book);
            });
            onEdt(() -> {
                // The box's editor has opened; a click on B8 ends it.
                JTextComponent editor = find(book, JTextComponent.class);
                for (char c : "Abc".toCharArray())
                    editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
                mouse(book, MouseEvent.MOUSE_PRESSED, cell(book, 7, 1));
                mouse(book, MouseEvent.MOUSE_RELEASED, cell(book, 7, 1));
                assertEquals("Abc", ((TextBoxObject) box[0]).getText());
                // The text stays in the box, and cell A1 is left empty.
                assertEquals("", book.getText(0, 0));
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    @Timeout(120)
    void shapesDrawnOneAfterAnotherTakeTheDraggedSize() throws Exception {
        JFrame frame = new JFrame();
        JBook book = showBook(frame);
        try {
            onEdt(() -> {
                // Each mode drags the diagonal from B2 to F6. Positions are in column and row
                // units, so from centre 1.5 to centre 5.5 is 4.0 both ways, whatever was drawn
                // before.
                for (short mode : new short[] {GRObject.eOval, GRObject.eArc, GRObject.eRectangle}) {
                    book.setMode(mode);
                    // Dragging through every cell on the way resizes the shape at each step before
                    // the release.
                    drag(book, cell(book, 1, 1), cell(book, 2, 2), cell(book, 3, 3), cell(book, 4, 4), cell(book, 5, 5));
                    GRObjectPos pos = book.getSelectedObject(0).getPos();
                    assertEquals(4.0, pos.getX2() - pos.getX1(), 1e-9, "mode " + mode);
                    assertEquals(4.0, pos.getY2() - pos.getY1(), 1e-9, "mode " + mode);
                }
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    @Timeout(120)
    void polygonMovesWholeAndCornerByCorner() throws Exception {
        JFrame frame = new JFrame();
        JBook book = showBook(frame);
        try {
            onEdt(() -> {
                drawTriangle(book);
                GRObjectPos pos = book.getSelectedObject(0).getPos();
                // A cell's centre is at .5 in column and row units. Corners in columns 1 and 4 and
                // rows 2 and 5 give the bounding box 1.5 2.5 4.5 5.5.
                assertEquals("1.5 2.5 4.5 5.5", pos.getX1() + " " + pos.getY1() + " " + pos.getX2() + " " + pos.getY2());
            });
            onEdt(() -> {
                // In edit-points mode the selection shows the three corners' handles, not the
                // frame's eight, and the corner at E6 dragged to E8 moves alone.
                book.setPolyEditMode((short) 1);
                update(book);
                assertEquals(3, book.getSSView().selectionRegion.size());
            });
            onEdt(() -> {
                // Dragging the corner at E6 down to E8 moves only the bottom edge, from 5.5 to
                // 7.5.
                drag(book, cell(book, 5, 4), cell(book, 7, 4));
                GRObjectPos pos = book.getSelectedObject(0).getPos();
                assertEquals("1.5 2.5 4.5 7.5", pos.getX1() + " " + pos.getY1() + " " + pos.getX2() + " " + pos.getY2());
            });
            onEdt(() -> {
                // Out of it, its body dragged a row down moves it whole.
                book.setPolyEditMode((short) 0);
                // Dragging the body from D4 to D5 shifts both y values by one row, 2.5 to 3.5 and
                // 7.5 to 8.5, while x stays 1.5 to 4.5.
                drag(book, cell(book, 3, 3), cell(book, 4, 3));
                GRObjectPos pos = book.getSelectedObject(0).getPos();
                assertEquals("1.5 3.5 4.5 8.5", pos.getX1() + " " + pos.getY1() + " " + pos.getX2() + " " + pos.getY2());
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    @Timeout(120)
    void polygonIsFilledWithItsBrush() throws Exception {
        JFrame frame = new JFrame();
        JBook book = showBook(frame);
        try {
            onEdt(() -> {
                drawTriangle(book);
                // Red becomes the pattern foreground. Selecting A10 then deselects the polygon
                // before it is painted.
                book.getSelectedObject(0).setPatternFG(0xff0000);
                book.setSelection(9, 0, 9, 0);
            });
            onEdt(() -> {
                Rectangle e4 = cell(book, 3, 4);
                // The left edge of E4 at mid-height lies inside the triangle B3, E3, E6, and the
                // mask drops the alpha byte before the compare.
                assertEquals(0xff0000, SelectionTest.paint(book).getRGB(e4.x, e4.y + e4.height / 2) & 0xffffff);
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    @Timeout(120)
    void pictureWithNoImageIsACrossedWhiteBox() throws Exception {
        JFrame frame = new JFrame();
        JBook book = showBook(frame);
        try {
            onEdt(() -> {
                book.setMode(GRObject.ePicture);
                drag(book, cell(book, 1, 1), cell(book, 6, 4));
                book.setSelection(9, 0, 9, 0);
            });
            onEdt(() -> {
                Rectangle b2 = cell(book, 1, 1);
                Rectangle e7 = cell(book, 6, 4);
                // x and y are the middle between B2's top-left corner and E7's bottom-right
                // corner, where the picture's diagonals should cross.
                int x = (b2.x + e7.x + e7.width) / 2;
                int y = (b2.y + e7.y + e7.height) / 2;
                BufferedImage image = SelectionTest.paint(book);
                // White inside, crossed from corner to corner in black through the middle.
                assertEquals(0xffffff, image.getRGB(x + 10, b2.y + b2.height / 2 + 3) & 0xffffff);
                boolean crossed = false;
                // A 3x3 search around the middle allows a pixel of rounding in where the black
                // cross lands.
                for (int i = -1; i <= 1; i++)
                    for (int j = -1; j <= 1; j++)
                        crossed |= (image.getRGB(x + i, y + j) & 0xffffff) == 0;
                assertTrue(crossed);
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    @Timeout(120)
    void handlesLeaveAListBoxWhenTheProgramSelectsACell() throws Exception {
        JFrame frame = new JFrame();
        JBook book = showBook(frame);
        try {
            onEdt(book::requestFocusInWindow);
            // Waits so the focus request is handled before drawing starts.
            Thread.sleep(300);
            onEdt(() -> {
                book.setMode(GRObject.eListBox);
                drag(book, cell(book, 2, 2), cell(book, 7, 4));
            });
            // The list comes with the paint; then it paints alone, as it does when its items change.
            Thread.sleep(500);
            Rectangle area = new Rectangle();
            onEdt(() -> {
                JScrollPane list = ShownBook.find(book, JScrollPane.class);
                // The list repaints by itself, then the program selects A1, which should take the
                // object's handles away.
                list.paintImmediately(0, 0, list.getWidth(), list.getHeight());
                book.setSelection(0, 0, 0, 0);
                update(book);
                area.setBounds(list.getBounds());
                area.translate(book.getLocationOnScreen().x, book.getLocationOnScreen().y);
                // The capture covers the list's bounds on screen, grown 4 pixels on each side to
                // take in the border around it.
                area.grow(4, 4);
            });
            Thread.sleep(300);
            Robot robot = new Robot();
            // The screen as left after the update is compared pixel by pixel with a full repaint,
            // and any leftover handle would make them differ.
            BufferedImage shown = robot.createScreenCapture(area);
            onEdt(() -> book.paintImmediately(0, 0, book.getWidth(), book.getHeight()));
            BufferedImage repainted = robot.createScreenCapture(area);
            for (int x = 0; x < area.width; x++)
                for (int y = 0; y < area.height; y++)
                    assertEquals(repainted.getRGB(x, y), shown.getRGB(x, y), x + "," + y);
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    @Timeout(120)
    void objectsOfEachKindReorder() throws Exception {
        JFrame frame = new JFrame();
        JBook book = show(frame, 600, 400);
        try {
            onEdt(() -> {
                // Object types 1, 2, 3 and 6 yield the four classes asserted below.
                GRObject line = book.addObject((short) 1, 1, 1, 3, 3);
                GRObject rect = book.addObject((short) 2, 1, 1, 3, 3);
                GRObject oval = book.addObject((short) 3, 2, 2, 4, 4);
                GRObject text = book.addObject((short) 6, 5, 1, 7, 3);
                assertEquals(ArrowLine.class, line.getClass());
                assertEquals(LineShape.class, rect.getClass());
                assertEquals(BasicShape.class, oval.getClass());
                assertEquals(TextBoxObject.class, text.getClass());

                // grObjects is the sheet's object list, and the test checks its first and last
                // entries.
                SheetImpl sheet = (SheetImpl) book.getSSView().getSheet();
                book.setSelection(rect);
                // Sending the rectangle to back makes it first in the list. Bringing it to front
                // makes it last, and it stays the one selected object.
                book.objectSendToBack();
                assertSame(rect, sheet.grObjects.first);
                book.objectBringToFront();
                assertSame(rect, sheet.grObjects.last);
                assertTrue(book.getSelectedObjectCount() == 1);
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    /** The object's format, as the Format Object dialog fills it in, renames and hides the object. */
    @Test
    void objectFormatRenamesAndHidesTheObject() throws Exception {
        JBook book = new JBook();
        GRObject rect = book.addObject((short) 2, 1, 1, 3, 4);
        rect.setName("Box");
        // The changes made to the format reach the object through setObjectFormat, after which the
        // name and visibility are checked.
        ObjectProperties format = (ObjectProperties) rect.getObjectFormat();
        format.setName("Crate");
        format.setVisible(false);
        rect.setObjectFormat(format);
        assertEquals("Crate", rect.getName());
        assertFalse(rect.isVisible());
    }
}
