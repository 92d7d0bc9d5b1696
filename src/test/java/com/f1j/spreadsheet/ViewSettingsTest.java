/*
 * Shows a JBook in a 700 by 400 frame and checks where the view places cells, measured through
 * rangeToPixels. The changes tested are zoom, hidden column headings, frozen rows with scrolling,
 * one outline level, and the scroll bar settings. Every step runs on the event thread through
 * onEdt, with a separate paintImmediately step between a change and the reads that depend on it.
 * Each frame is disposed in finally, so a failed assertion still closes the window.
 */
package com.f1j.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.f1j.spreadsheet.ShownBook.onEdt;
import static com.f1j.spreadsheet.ShownBook.show;
import static com.f1j.spreadsheet.ShownBook.cell;
import static com.f1j.spreadsheet.ShownBook.shownBar;

import com.f1j.swing.JBook;
import java.awt.Rectangle;
import javax.swing.JFrame;
import javax.swing.JScrollBar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Zoom, headers, frozen panes and scrolling change where the view places the cells.
 */
class ViewSettingsTest {

    @Test
    @Timeout(120)
    void zoomHeadersFrozenPanesAndScrolling() throws Exception {
        JFrame frame = new JFrame();
        JBook book = show(frame, 700, 400);
        try {
            Rectangle[] a4 = new Rectangle[1];
            onEdt(() -> {
                // B2 and A4 are measured at a scale of 100 with headings shown; they are the
                // references for the later checks.
                Rectangle b2 = cell(book, 1, 1);
                a4[0] = cell(book, 3, 0);
                book.setViewScale(200);
                Rectangle zoomed = cell(book, 1, 1);
                // At 200 the width must grow by more than half, which allows for rounding without
                // demanding an exact doubling.
                assertTrue(zoomed.width > b2.width * 3 / 2, zoomed + " vs " + b2);
                book.setViewScale(100);

                book.setShowColHeading(false);
                // Without column headings the grid moves up, so B2's top is above where it was.
                assertTrue(cell(book, 1, 1).y < b2.y);
                book.setShowColHeading(true);

                // Three frozen rows stay while the rest scrolls to row 20.
                book.setFixedRows(0, 3);
                // Row 20 becomes the top of the scrolling part below the three frozen rows.
                book.setTopRow(20);
            });
            // The paint is a step of its own, between the changes and the position checks.
            onEdt(() -> book.paintImmediately(0, 0, 700, 400));
            onEdt(() -> {
                assertEquals(20, book.getTopRow());
                // Row 20 comes right after the three frozen rows, where row 3 was before scrolling.
                assertEquals(a4[0].y, cell(book, 20, 0).y);
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    @Timeout(120)
    void outlinedRowsShowTheOutlineGutter() throws Exception {
        JFrame frame = new JFrame();
        JBook book = show(frame, 700, 400);
        try {
            int[] x = new int[1];
            onEdt(() -> {
                // A1's left edge before any outline is the reference point.
                x[0] = cell(book, 0, 0).x;
                book.setRowOutlineLevel(1, 3, 1, false);
            });
            onEdt(() -> book.paintImmediately(0, 0, 700, 400));
            // One level takes a gutter of 4 + 13 * 2 pixels left of the row headers.
            onEdt(() -> assertEquals(x[0] + 30, cell(book, 0, 0).x));
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    @Timeout(120)
    void scrollBarBringsBackTheFirstRow() throws Exception {
        JFrame frame = new JFrame();
        JBook book = show(frame, 700, 400);
        try {
            onEdt(() -> book.setShowVScrollBar(Constants.eShowOn));
            onEdt(() -> book.paintImmediately(0, 0, 700, 400));
            onEdt(() -> {
                // The bar's arrows and thumb set its value; the view follows it down and back to row 1.
                JScrollBar bar = shownBar(book, JScrollBar.VERTICAL);
                // Setting the value the way the arrows or the thumb would moves the top row to 3,
                // and 0 brings row 0 back to the top.
                bar.setValue(3);
                assertEquals(3, book.getTopRow());
                bar.setValue(0);
                assertEquals(0, book.getTopRow());
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    @Test
    @Timeout(120)
    void sheetTabsAndScrollBarModes() throws Exception {
        JFrame frame = new JFrame();
        JBook book = show(frame, 700, 400);
        try {
            onEdt(() -> {
                // A new JBook shows its tabs at the bottom.
                assertEquals(Constants.eTabsBottom, book.getShowTabs());
                book.setShowHScrollBar(Constants.eShowOn);
                book.setShowVScrollBar(Constants.eShowOn);
            });
            onEdt(() -> book.paintImmediately(0, 0, 700, 400));
            // shownBar finds only visible bars longer than 100 pixels, so both bars must have been
            // laid out by the paint.
            onEdt(() -> assertTrue(shownBar(book, JScrollBar.HORIZONTAL) != null && shownBar(book, JScrollBar.VERTICAL) != null));
            onEdt(() -> book.setShowHScrollBar(Constants.eShowOff));
            onEdt(() -> book.paintImmediately(0, 0, 700, 400));
            onEdt(() -> {
                assertEquals(Constants.eShowOff, book.getShowHScrollBar());
                // Turning the horizontal bar off hides it, while the vertical bar stays.
                assertNull(shownBar(book, JScrollBar.HORIZONTAL));
                assertNotNull(shownBar(book, JScrollBar.VERTICAL));
            });
        } finally {
            onEdt(frame::dispose);
        }
    }
}
