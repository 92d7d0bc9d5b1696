package com.f1j.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.f1j.spreadsheet.ShownBook.onEdt;
import static com.f1j.spreadsheet.ShownBook.show;

import com.f1j.swing.JBook;
import javax.swing.JFrame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Drawing objects made through JBook.addObject are of their own class (GRObject makes them by id
 * through the Mapper), and can be brought to front and sent to back.
 */
class DrawingObjectsTest {

    @Test
    @Timeout(120)
    void objectsOfEachKindReorder() throws Exception {
        JFrame frame = new JFrame();
        JBook book = show(frame, 600, 400);
        try {
            onEdt(() -> {
                GRObject line = book.addObject((short) 1, 1, 1, 3, 3);
                GRObject rect = book.addObject((short) 2, 1, 1, 3, 3);
                GRObject oval = book.addObject((short) 3, 2, 2, 4, 4);
                GRObject text = book.addObject((short) 6, 5, 1, 7, 3);
                assertEquals(ArrowLine.class, line.getClass());
                assertEquals(LineShape.class, rect.getClass());
                assertEquals(BasicShape.class, oval.getClass());
                assertEquals(TextBoxObject.class, text.getClass());

                SheetImpl sheet = (SheetImpl) book.getSSView().getSheet();
                book.setSelection(rect);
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
}
