/*
 * Checks a chart linked to a sheet range. Its series, names and value scale come from the cells,
 * it rescales and renames when those cells change, its title and trend line are checked, and a
 * click leaves it where it was placed. chartOnSheet fills A1:C5 and adds the linked chart; these
 * tests and ChartImageEncoderTest build on it. A JChart wraps the sheet chart's core, so its model
 * can be read and the chart painted off screen. Tests that show the book do their book work inside
 * invokeAndWait and wait or read results on the test thread.
 */
package com.f1j.swing.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrevia.chart.ChartModel;
import com.elrevia.chart.Constants;
import com.elrevia.chart.Format;
import com.f1j.spreadsheet.GRChart;
import com.f1j.spreadsheet.GRObjectPos;
import com.f1j.spreadsheet.ShownBook;
import com.f1j.swing.JBook;
import com.f1j.swing.JChart;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import javax.swing.JFrame;
import org.junit.jupiter.api.Test;

class ChartRangeTest {

    // Two series in columns B and C, categories in A and names in row 1, charted on the sheet.
    static GRChart chartOnSheet(JBook book) throws Exception {
        // Row 0 holds the series names over columns B and C. Rows 1 to 4 hold Q1 to Q4 in A, 10,
        // 20, 30, 40 in B and 50 - 5 * row, that is 45, 40, 35, 30, in C, so the largest value is
        // 45.
        book.setText(0, 1, "North");
        book.setText(0, 2, "South");
        for (int row = 1; row <= 4; row++) {
            book.setText(row, 0, "Q" + row);
            book.setNumber(row, 1, row * 10);
            book.setNumber(row, 2, 50 - row * 5);
        }
        // The chart's position is given as 4, 1, 10, 15; clickOnTheChartLeavesItInPlace reads
        // these same numbers back as X1, Y1, X2 and Y2.
        GRChart sheetChart = (GRChart) book.addObject((short) 5, 4, 1, 10, 15);
        // Linking A1:C5 gives two series of four points each, named by row 1 and placed in
        // categories by column A.
        sheetChart.setLinkRangeLocal("A1:C5", false);
        return sheetChart;
    }

    @Test
    void chartOverARangeIsDrawn() throws Exception {
        JBook book = new JBook();
        GRChart sheetChart = chartOnSheet(book);
        // The JChart works on the sheet chart's own core, so the model read here reflects the
        // linked range.
        JChart chart = new JChart(sheetChart.getChartCore());
        chart.setSize(480, 320);
        chart.doLayout();
        ChartModel model = chart.getChartModel();
        assertEquals(2, model.getSeriesCount());
        assertEquals("South", model.getSeriesName(1));
        // With 45 as the largest value, the automatic scale of value axis 0 (axis type 1) rounds
        // up to 50.
        assertEquals(50.0, model.getAxisScaleMaximum((short) 1, 0), 1e-9);

        BufferedImage image = new BufferedImage(480, 320, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 480, 320);
        g.setClip(0, 0, 480, 320);
        chart.paint(g);
        // Colored pixels are counted as in ChartDialogsTest: the largest and smallest channels
        // must differ by more than 40, which leaves out white, black and grays.
        int colored = 0;
        for (int p : image.getRGB(0, 0, 480, 320, null, 0, 480)) {
            int r = p >> 16 & 255, gr = p >> 8 & 255, b = p & 255;
            if (Math.max(r, Math.max(gr, b)) - Math.min(r, Math.min(gr, b)) > 40)
                colored++;
        }
        // Two series of four points give eight bars, which must color more than 5000 of the 480 *
        // 320 = 153600 pixels.
        assertTrue(colored > 5000, "the eight bars are drawn");
        // On a bar chart the value axis lies across, so its new title reads across too.
        model.setChartType(Constants.eBar);
        // The title is set after the type change, so its orientation is worked out for the bar
        // chart.
        sheetChart.setAxisTitleLocal((short) 1, 0, "Units");
        assertEquals(Format.eOrientationNone, model.getAxisTitleFormat((short) 1, 0).getOrientation());
    }

    @Test
    void percentStackedAxisSpansAllOverACategoryOfZeros() throws Exception {
        JBook book = new JBook();
        GRChart sheetChart = chartOnSheet(book);
        // Q2 is 0 in both series, so its share of an empty group is 0, not 0 / 0.
        book.setNumber(2, 1, 0);
        // With Q2 at 0 in B and C, the percent scale must still end at 1.0, the whole of a group,
        // whatever share that empty group gets.
        book.setNumber(2, 2, 0);
        JChart chart = new JChart(sheetChart.getChartCore());
        chart.setSize(480, 320);
        chart.doLayout();
        ChartModel model = chart.getChartModel();
        // Stacked is set before percent; both calls go to the model directly, with no sheet change
        // between them.
        model.setPlotStacked(true);
        model.setPlotPercent(true);
        assertEquals(1.0, model.getAxisScaleMaximum((short) 1, 0), 1e-9);
    }

    @Test
    void titleIsDrawnInItsFont() throws Exception {
        JBook book = new JBook();
        GRChart sheetChart = chartOnSheet(book);
        sheetChart.setTitleLocal("Sales");
        JChart chart = new JChart(sheetChart.getChartCore());
        chart.setSize(480, 320);
        chart.doLayout();
        // The first paint covers the whole chart and nothing is cleared before it. The band is
        // cleared only afterwards, so the pixels counted below come from the second paint, which
        // is clipped to the top 40 rows.
        BufferedImage image = new BufferedImage(480, 320, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setClip(0, 0, 480, 320);
        chart.paint(g);
        // Painted again over the title band alone, where no other part sets a font first.
        g.setColor(Color.white);
        g.fillRect(0, 0, 480, 320);
        g.setClip(0, 0, 480, 40);
        chart.paint(g);
        // The band from y 5 to 34 is scanned over x 20 to 459, and a pixel is dark when its blue
        // channel is under 128. Dark pixels between x 201 and 279 count as the centered title; any
        // dark pixel left of x 160 counts as something else drawn in the band.
        int left = 0, middle = 0;
        for (int y = 5; y < 35; y++)
            for (int x = 20; x < 460; x++)
                if ((image.getRGB(x, y) & 255) < 128) {
                    if (x < 160) left++; else if (x > 200 && x < 280) middle++;
                }
        assertTrue(middle > 20, "the title is drawn in the middle");
        assertEquals(0, left, "nothing but the title is drawn in the band");
    }

    @Test
    void titleIsSetWhileTheBookRecalculates() throws Exception {
        // One-element arrays let the lambdas that run on the event thread hand the book, the frame
        // and the chart back to the test thread.
        JBook[] book = new JBook[1];
        JFrame frame = new JFrame();
        GRChart[] chart = new GRChart[1];
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            try {
                book[0] = new JBook();
                frame.getContentPane().add(book[0]);
                frame.setSize(600, 400);
                frame.setVisible(true);
                chart[0] = chartOnSheet(book[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        try {
            // Each new value starts a recalculation on the book's thread while the title parses.
            for (int i = 0; i < 40; i++) {
                // n is a copy of i because a lambda may capture only effectively final locals.
                int n = i;
                javax.swing.SwingUtilities.invokeAndWait(() -> {
                    try {
                        book[0].setNumber(1, 1, n);
                        chart[0].setTitleLocal("Sales");
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                // Sleeping after every third step gives the book's thread time to recalculate
                // between some of the steps, so they are not all queued back to back.
                if (i % 3 == 0) Thread.sleep(5);
            }
            // However the steps interleave, the title read back must be the one that was set.
            assertEquals("Sales", chart[0].getTitleLocal());
        } finally {
            javax.swing.SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void trendLineForecastGoesForward() throws Exception {
        JBook book = new JBook();
        for (int row = 0; row < 5; row++)
            book.setNumber(row, 0, (row + 1) * 2);
        GRChart sheetChart = (GRChart) book.addObject((short) 5, 4, 1, 10, 15);
        sheetChart.setLinkRangeLocal("A1:A5", false);
        // Column A holds 2, 4, 6, 8 and 10, so the single series follows y = 2x for x from 1 to 5.
        ChartModel model = new JChart(sheetChart.getChartCore()).getChartModel();
        model.setChartType(Constants.eLine);
        // addTrendLine returns the new line's index within series 0, and the forecast call needs
        // that index.
        int trend = model.addTrendLine(0);
        // A forward forecast of 3 carries the trend line three points past the last one.
        model.setTrendLineForecastForward(0, trend, 3);
        // y = 2x from the fifth point on to the eighth: the value axis takes in 16
        assertEquals(18.0, model.getAxisScaleMaximum((short) 1, 0), 1e-9);
    }

    @Test
    void chartFollowsTheRange() throws Exception {
        // The book is shown, so it is only touched on the event thread, as a program must.
        JBook[] book = new JBook[1];
        JFrame[] frame = new JFrame[1];
        JChart[] chart = new JChart[1];
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            try {
                book[0] = new JBook();
                frame[0] = new JFrame();
                frame[0].getContentPane().add(book[0]);
                frame[0].setSize(600, 400);
                frame[0].setVisible(true);
                chart[0] = new JChart(chartOnSheet(book[0]).getChartCore());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        try {
            ChartModel model = chart[0].getChartModel();
            // Before any change the largest value is 45 in column C, so the scale ends at 50, as
            // in chartOverARangeIsDrawn.
            assertEquals(50.0, model.getAxisScaleMaximum((short) 1, 0), 1e-9);
            javax.swing.SwingUtilities.invokeAndWait(() -> {
                try {
                    // B3 becomes 400, and C1, the second series' name, becomes West. Both changes
                    // are made on the event thread because the book is shown.
                    book[0].setNumber(2, 1, 400);
                    book[0].setText(0, 2, "West");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // The book refreshes its objects when its view updates.
            for (int i = 0; i < 50 && model.getAxisScaleMaximum((short) 1, 0) < 400; i++)
                Thread.sleep(100);
            // The wait polls every 100 ms for at most 50 rounds, about 5 seconds. The scale is
            // checked again here, so a timeout fails instead of passing unnoticed.
            assertTrue(model.getAxisScaleMaximum((short) 1, 0) >= 400, "scale follows the new value");
            assertEquals("West", model.getSeriesName(1));
        } finally {
            // Disposing in finally removes the shown frame even when an assertion above fails.
            javax.swing.SwingUtilities.invokeAndWait(() -> frame[0].dispose());
        }
    }

    /**
     * Sends a left-button event of the given id straight to the component, at a third of its width
     * and half its height, with a click count of 1. dispatchEvent delivers it synchronously, so no
     * real mouse and no event queue are needed.
     */
    static void mouse(Component c, int id) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK,
                c.getWidth() / 3, c.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void clickOnTheChartLeavesItInPlace() throws Exception {
        JBook book = new JBook();
        JFrame frame = new JFrame();
        GRChart[] sheetChart = new GRChart[1];
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            try {
                frame.getContentPane().add(book);
                frame.setSize(1200, 500);
                frame.setVisible(true);
                sheetChart[0] = chartOnSheet(book);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        try {
            // The chart's component comes with the first paint.
            Thread.sleep(500);
            javax.swing.SwingUtilities.invokeAndWait(() -> {
                // ShownBook.find looks up the JChart among the book's components; the sleep above
                // lets the book paint first, since that paint creates the chart's component.
                Component chart = ShownBook.find(book, JChart.class);
                // The book has not the input when the press comes; the press gives it the input.
                book.dispatchEvent(new FocusEvent(book, FocusEvent.FOCUS_LOST));
                // The events follow the order of a real click: the book loses focus, the press
                // reaches the chart, the chart gains focus, and the book updates before the
                // release arrives.
                mouse(chart, MouseEvent.MOUSE_PRESSED);
                chart.dispatchEvent(new FocusEvent(chart, FocusEvent.FOCUS_GAINED));
                ShownBook.update(book);
                mouse(chart, MouseEvent.MOUSE_RELEASED);
                GRObjectPos pos = sheetChart[0].getPos();
                // The position must still read 4, 1, 10, 15, as chartOnSheet placed it, so the
                // click neither moved nor resized the chart.
                assertEquals("4.0 1.0 10.0 15.0", pos.getX1() + " " + pos.getY1() + " " + pos.getX2() + " " + pos.getY2());
                // The click must leave the chart as the only selected object.
                assertEquals(1, book.getSelectedObjectCount());
            });
        } finally {
            javax.swing.SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}
