/*
 * Tests a chart linked to a sheet range. The model-only test builds a small table, links a chart
 * to it and checks how columns and rows become series and categories. It also checks that values
 * follow an edit once the chart's data is cleared, and that a date in the range gives the chart a
 * date format. The shown-book test adds a chart on the event thread, paints, moves the chart and
 * paints again, then looks for a visible chart component among the book's children. An exception
 * inside the event-thread task is kept and rethrown on the test thread, so it fails the test.
 */
package com.f1j.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrevia.util.Setup;
import com.f1j.swing.JBook;
import com.f1j.swing.JChart;
import java.awt.Component;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ChartLinkTest {

    @Test
    void chartSeriesFollowTheLinkedRange() throws Exception {
        Setup.initialize();
        BookModelImpl book = new BookModelImpl();
        // The table fills A1:C3. North and South head B1:C1, Q1 and Q2 label A2:A3, and the
        // numbers fill B2:C3.
        book.setText(0, 1, "North");
        book.setText(0, 2, "South");
        book.setText(1, 0, "Q1");
        book.setText(2, 0, "Q2");
        book.setNumber(1, 1, 10);
        book.setNumber(2, 1, 20);
        book.setNumber(1, 2, 30);
        book.setNumber(2, 2, 40);
        SheetImpl sheet = (SheetImpl) book.getBook().getSheet(0);
        // Object type 5 yields a GRChart, which the cast requires.
        GRChart chart = (GRChart) sheet.addGRObject((short) 5, 0, 0, 3000, 2000);
        // Series come from the columns. North is 10, 20 and South is 30, 40, each with two points,
        // and the categories are Q1 and Q2.
        chart.setLinkRangeLocal("A1:C3", false);

        assertEquals(2, chart.getSeriesCount());
        assertEquals(2, chart.getSeriesSize(0));
        assertEquals("North", chart.getSeriesValues(0).text.toString());
        assertEquals("Q2", chart.getSeriesAt(1).text.toString());
        assertEquals(40.0, chart.getSeriesData(1).links[GRChart.VALUES].getItem(1).number);
        // The link text may carry a sheet prefix, so only its end is compared, and the text itself
        // is shown on failure.
        assertTrue(chart.getLinkRangeLocal().endsWith("A1:C3"), chart.getLinkRangeLocal());

        book.setNumber(2, 2, 400);
        book.recalc();
        // clearData is called before reading, so the series are rebuilt from the range and show
        // C3's new 400.
        chart.clearData();
        assertEquals(400.0, chart.getSeriesData(1).links[GRChart.VALUES].getItem(1).number);
        // a date in the range keeps its number format for the chart's labels
        book.setEntry(1, 1, "1/15/2024");
        // Cleared again, so the data format is taken afresh from B2, which now holds a date.
        chart.clearData();
        assertTrue(chart.getDataFormat().isDate());
    }

    /** On a shown book the chart is the adapter's chart view, a child of the book that stays when the chart moves. */
    @Test
    @Timeout(120)
    void aShownChartIsAChartViewThatMoves() throws Exception {
        JFrame frame = new JFrame();
        // The arrays let the event-thread lambdas hand the book, any exception and the result back
        // to the test thread.
        JBook[] b = new JBook[1];
        SwingUtilities.invokeAndWait(() -> {
            b[0] = new JBook();
            frame.getContentPane().add(b[0]);
            frame.setSize(700, 400);
            frame.setVisible(true);
        });
        JBook book = b[0];
        Exception[] failure = new Exception[1];
        boolean[] shown = new boolean[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    book.setNumber(0, 0, 10);
                    book.setNumber(1, 0, 20);
                    // The chart is added, linked and moved inside the event-thread task because
                    // the book is on screen.
                    GRChart chart = (GRChart) book.addObject((short) 5, 2, 1, 8, 10);
                    chart.setLinkRangeLocal("A1:A2", false);
                    // Painting before and after setPos checks that the chart's view is still a
                    // visible child once the chart has moved.
                    book.paintImmediately(0, 0, 700, 400);
                    chart.setPos(3, 2, 9, 12);
                    book.paintImmediately(0, 0, 700, 400);
                    for (Component child : book.getComponents())
                        shown[0] |= child instanceof JChart && child.isVisible();
                } catch (Exception e) {
                    failure[0] = e;
                }
            });
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
        // The exception is rethrown here, after the frame has been disposed, so JUnit reports it.
        if (failure[0] != null)
            throw failure[0];
        assertTrue(shown[0]);
    }
}
