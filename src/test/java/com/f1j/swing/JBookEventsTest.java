/*
 * Drives a JBook shown in a frame and checks that its listeners get edit, selection, modified,
 * view, recalc, validation and object events, and that a listener's answer changes the result.
 * Work on the book runs on the Swing event thread, either through invokeAndWait with checked
 * exceptions wrapped or through ShownBook.onEdt. Some events arrive later from the event queue.
 * The tests that depend on these wait up to ten seconds for a first entry, clear the log, and then
 * expect exactly the events of one call. Each test disposes its frame on the event thread.
 */
package com.f1j.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.f1j.spreadsheet.ShownBook.onEdt;
import static com.f1j.spreadsheet.ShownBook.show;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static com.f1j.spreadsheet.ShownBook.cell;
import static com.f1j.spreadsheet.ShownBook.find;
import static com.f1j.spreadsheet.ShownBook.update;
import static com.f1j.spreadsheet.ShownBook.shownBar;

import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.Constants;
import com.elrevia.util.F1Exception;
import com.f1j.spreadsheet.GRObject;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

class JBookEventsTest {

    @Test
    void editEventsReachTheListenersAndTheirTextGoesIntoTheCell() throws Exception {
        StringBuilder log = new StringBuilder();
        // Holds A1 and A2 after each edit; they are read on the event thread and checked on the
        // test thread once invokeAndWait returns.
        double[] a1 = new double[2];
        JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                JBook book = new JBook();
                frame[0] = new JFrame();
                frame[0].getContentPane().add(book);
                frame[0].setSize(400, 300);
                frame[0].setVisible(true);
                // A start edit listener sets the text the editor opens with; an end edit listener
                // may replace the text that goes into the cell.
                StartEditListener start = e -> {
                    log.append("start[").append(e.getEditString()).append("] ");
                    e.setEditString("7");
                };
                EndEditListener end = e -> {
                    log.append("end[").append(e.getEditString()).append("] ");
                    e.setEditString("42");
                };
                book.addStartEditListener(start);
                book.addEndEditListener(end);
                book.setActiveCell(0, 0);
                // A1 is empty, so the start listener logs start[] and hands 7 to the editor;
                // ending the edit logs end[7], and the end listener's 42 goes into A1.
                book.startEdit(true, true, false);
                book.endEdit();
                a1[0] = book.getNumber(0, 0);

                // Without the end edit listener the listener's start text goes in as typed.
                book.removeEndEditListener(end);
                book.setActiveCell(1, 0);
                book.startEdit(true, true, false);
                book.endEdit();
                a1[1] = book.getNumber(1, 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        SwingUtilities.invokeAndWait(() -> frame[0].dispose());
        // A2's edit adds only start[] to the log, because the end listener was removed.
        assertEquals("start[] end[7] start[] ", log.toString());
        assertEquals(42.0, a1[0]);
        assertEquals(7.0, a1[1]);
    }

    @Test
    void selectionModifiedAndViewEventsReachTheListeners() throws Exception {
        // StringBuffer is synchronized, since listeners append to it on the event thread while the
        // test thread reads it in the loop below.
        StringBuffer log = new StringBuffer();
        JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                JBook book = new JBook();
                frame[0] = new JFrame();
                frame[0].getContentPane().add(book);
                frame[0].setSize(400, 300);
                frame[0].setVisible(true);
                book.addSelectionChangedListener(e -> log.append("selection "));
                book.addModifiedListener(e -> log.append("modified "));
                book.addViewChangedListener(e -> log.append("view "));
                // Each call should bring its own event: a selection change, a value edit and a
                // scroll.
                book.setSelection(1, 1, 2, 2);
                book.setNumber(0, 0, 5);
                book.setTopRow(20);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The book sends them once the calls are done, from the event queue.
        long end = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to ten seconds; the empty invokeAndWait lets queued events on
        // the event thread run before the next check.
        while ((log.indexOf("selection") < 0 || log.indexOf("modified") < 0 || log.indexOf("view") < 0)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> { });
        }
        SwingUtilities.invokeAndWait(() -> frame[0].dispose());
        String events = log.toString();
        assertTrue(events.contains("selection "), events);
        assertTrue(events.contains("modified "), events);
        assertTrue(events.contains("view "), events);
    }

    @Test
    void aSelectionChangeReachesTheSelectionListeners() throws Exception {
        StringBuffer log = new StringBuffer();
        JFrame frame = new JFrame();
        JBook book = show(frame, 400, 300);
        try {
            onEdt(() -> book.addSelectionChangedListener(e -> log.append("selection ")));
            // the first paint tells of the selection once
            for (long end = System.currentTimeMillis() + 10000; log.length() == 0 && System.currentTimeMillis() < end; )
                onEdt(() -> { });
            // Once the first event has come, the log is cleared and the active cell moved; the
            // check follows in the same step, so the event must arrive during the call itself.
            onEdt(() -> {
                log.setLength(0);
                book.setActiveCell(2, 2);
                assertEquals("selection ", log.toString());
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    void aRecalcByAnEditReachesTheRecalcListeners() throws Exception {
        StringBuffer log = new StringBuffer();
        JFrame frame = new JFrame();
        JBook book = show(frame, 400, 300);
        try {
            onEdt(() -> {
                book.setNumber(0, 0, 5);
                book.setFormula(0, 1, "A1*2");
                // Reading B1 happens before the listeners are added, so any recalc that this read
                // needs is not logged.
                book.getNumber(0, 1);
                book.addStartRecalcListener(e -> log.append("start "));
                book.addEndRecalcListener(e -> log.append("end "));
                book.setNumber(0, 0, 7);
                assertEquals(14.0, book.getNumber(0, 1));
                // The pattern allows one or more start and end pairs but never a start without its
                // end; 14 is the new A1 value, 7, doubled.
                assertTrue(log.toString().matches("(start end )+"), log.toString());
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    void aRecalcListenerThatReadsACellHearsOneStartAndOneEnd() throws Exception {
        StringBuffer log = new StringBuffer();
        JFrame frame = new JFrame();
        JBook book = show(frame, 400, 300);
        try {
            onEdt(() -> {
                // held throughout, so that no background recalc runs between the edits and recalc()
                book.getLock();
                book.setNumber(0, 0, 1);
                book.setFormula(0, 1, "A1*2");
                book.addStartRecalcListener(e -> {
                    try {
                        // Reading B1 inside the start listener must not set off a nested recalc
                        // with its own start and end; at that point B1 reads 2.0, which is A1 = 1
                        // doubled.
                        log.append("start ").append(book.getNumber(0, 1)).append(' ');
                    } catch (F1Exception x) {
                        throw new RuntimeException(x);
                    }
                });
                book.addEndRecalcListener(e -> log.append("end "));
                book.recalc();
                book.releaseLock();
                assertEquals("start 2.0 end ", log.toString());
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    void aValidationFailureReachesTheListenersAndTheirActionIsTaken() throws Exception {
        StringBuffer log = new StringBuffer();
        int[] failures = new int[1];
        JFrame frame = new JFrame();
        JBook book = show(frame, 400, 300);
        try {
            onEdt(() -> {
                // the rule as ValidationPanel sets it
                book.setActiveCell(2, 2);
                CellFormat format = book.getCellFormat();
                format.setValidationRule(book.getBook(), "C3>0", 2, 2);
                format.setValidationText("must be positive");
                book.setCellFormat(format);
                // The listener logs the refused entry with the rule's text, then offers 5 in its
                // place.
                book.addValidationFailedListener(e -> {
                    log.append(e.getEntry()).append(": ").append(e.getMessage()).append(' ');
                    // try again once with the listener's entry
                    e.setEntry("5");
                    try {
                        // The first failure asks for a retry with 5; any later failure ends with
                        // eFail, so a retry that failed again could not loop.
                        e.setAction(++failures[0] == 1 ? ValidationFailedEvent.eRetry : ValidationFailedEvent.eFail);
                    } catch (F1Exception x) {
                        throw new RuntimeException(x);
                    }
                });
            });
            // sent through the queue, so that a modal message can't hold the test: disposing of the
            // frame closes it
            SwingUtilities.invokeLater(() -> {
                try {
                    // -7 fails C3>0 and the retry with 5 passes, so the catch is not reached and
                    // rejected never appears in the log.
                    book.setEntry(2, 2, "-7");
                } catch (F1Exception e) {
                    log.append("rejected ");
                }
            });
            // This step is posted after the invokeLater task, so its checks follow the entry.
            onEdt(() -> {
                assertEquals("-7: must be positive ", log.toString());
                assertEquals(5.0, book.getNumber(2, 2));
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    void scrollingAndZoomingReachTheViewListeners() throws Exception {
        StringBuffer log = new StringBuffer();
        JFrame frame = new JFrame();
        JBook book = show(frame, 400, 300);
        try {
            // the first paint tells of the view once
            onEdt(() -> {
                // The bar is turned on so that shownBar can find it after the first paint.
                book.setShowVScrollBar(Constants.eShowOn);
                book.addViewChangedListener(e -> log.append("view "));
            });
            for (long end = System.currentTimeMillis() + 10000; log.length() == 0 && System.currentTimeMillis() < end; )
                onEdt(() -> { });
            onEdt(() -> {
                // the scroll bar's arrows and thumb set its value
                log.setLength(0);
                // Each of the three view changes, through the scroll bar, the top row and the
                // zoom, must send exactly one view event during the call.
                shownBar(book, JScrollBar.VERTICAL).setValue(3);
                assertEquals("view ", log.toString());
                log.setLength(0);
                book.setTopRow(20);
                assertEquals("view ", log.toString());
                log.setLength(0);
                book.setViewScale(150);
                assertEquals("view ", log.toString());
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    void aDoubleClickOnAButtonAChartOrATextBoxReachesTheObjectListenersOnceAndOpensTheBoxsEdit() throws Exception {
        StringBuffer log = new StringBuffer();
        JFrame frame = new JFrame();
        JBook book = show(frame, 400, 300);
        try {
            onEdt(() -> {
                book.setShowSelections((short) 1);
                // The three objects that the test double-clicks: a text box, a button and a chart.
                book.addObject(GRObject.eText, 1, 1, 3, 4);
                book.addObject(GRObject.eButton, 1, 6, 3, 8);
                book.addObject(GRObject.eChart, 1, 10, 3, 13);
                book.addObjectListener(new ObjectListener() {
                    public void objectClicked(ObjectEvent e) { }
                    public void objectDblClicked(ObjectEvent e) { log.append("dbl "); }
                    public void objectGotFocus(ObjectEvent e) { }
                    public void objectLostFocus(ObjectEvent e) { }
                    public void objectValueChanged(ObjectEvent e) { }
                });
                // The view update runs as the adapter's timer would, followed by a paint, before
                // find searches for the components.
                update(book);
                book.paintImmediately(0, 0, 400, 300);
                // the button's component (made by the paint) hands its events to the adapter, which
                // also listens on it; the chart's own view listens on the chart before the book
                for (JComponent c : new JComponent[] {find(book, Button.class), find(book, JChart.class), book}) {
                    // The button and the chart get the click at (5, 5) in their own coordinates;
                    // the book gets the middle of cell (2, 2), so that the click lands on the text
                    // box.
                    Rectangle r = c == book ? cell(book, 2, 2) : new Rectangle(0, 0, 10, 10);
                    // A press and release with click count 1, then another with count 2, as a real
                    // double click arrives; only the second pair may count as a double click.
                    for (int clicks = 1; clicks <= 2; clicks++)
                        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
                            c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK,
                                    r.x + r.width / 2, r.y + r.height / 2, clicks, false, MouseEvent.BUTTON1));
                }
                // One dbl per object: the first click of each pair sends none, and no object
                // reports its double click twice.
                assertEquals("dbl dbl dbl ", log.toString());
                // A text component inside the book shows that the double click opened the text
                // box's editor.
                assertNotNull(find(book, JTextComponent.class));
            });
        } finally {
            onEdt(frame::dispose);
        }
    }
}
