/*
 * Checks that the model calls made by the chart dialog pages and by the print dialog change what a
 * JChart draws. paint renders the chart into a white 480 by 320 image and returns its pixels, so
 * each step in dialogChangesAreDrawn compares the new pixel array with the one taken before that
 * step. chartPrintsOntoAPage passes JChart.print a PrintJob whose graphics draw into a page-sized
 * image, then counts that image's strongly colored pixels.
 */
package com.f1j.swing.chart;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrevia.chart.ChartModel;
import com.elrevia.chart.Constants;
import com.elrevia.chart.Format;
import com.elrevia.chart.Selection;
import com.f1j.swing.JChart;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ChartDialogsTest {

    /**
     * Renders the chart off screen and returns its pixels row by row, 480 to a row, so that two
     * calls can be compared with Arrays.equals. The white fill and the full clip give every call
     * the same background and drawing area, so two arrays differ only when the chart draws
     * something different.
     */
    static int[] paint(JChart chart) {
        BufferedImage image = new BufferedImage(480, 320, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 480, 320);
        g.setClip(0, 0, 480, 320);
        chart.paint(g);
        g.dispose();
        return image.getRGB(0, 0, 480, 320, null, 0, 480);
    }

    // The dialogs are built from the resource tables, which are empty, so their pages can't be
    // laid out; each step makes the model call the page's apply makes and checks the drawing.
    @Test
    void dialogChangesAreDrawn() throws Exception {
        // The chart is sized and laid out before the first paint, so the baseline and every later
        // image are drawn at the same size and can be compared pixel for pixel.
        JChart chart = new JChart();
        chart.setSize(480, 320);
        chart.doLayout();
        ChartModel model = chart.getChartModel();
        int[] before = paint(chart);

        // LegendPage.apply
        model.setLegendVisible(true);
        // Each step compares with the image from the step before, not with the baseline, so a step
        // that changed nothing fails even when an earlier step did change the picture.
        model.setLegendPlacement((short) 0);
        model.setAutomaticLayout(true);
        int[] legend = paint(chart);
        assertFalse(Arrays.equals(before, legend), "legend drawn");

        // AxisScaleLinearPanel.apply, on the selected value axis
        Selection axis = new Selection(Constants.eSelectionAxis, 0);
        axis.setAxisType((short) 1);
        // The selection is set before the scale calls because they act on the selected axis; with
        // automatic scaling off, the fixed range 0 to 20 is what gets drawn.
        model.setSelection(axis);
        model.setAxisScaleAutomatic(false);
        model.setAxisScaleValueRange(0, 20);
        int[] scaled = paint(chart);
        assertFalse(Arrays.equals(legend, scaled), "new scale drawn");

        // DataLabelsPanel.apply writes the label type into the series' format
        Format labels = model.getDataLabelFormat(0);
        // The format is read, changed and written back for series 0; only setDataLabelFormat is
        // relied on to make the chart use it.
        labels.setDataLabelType(Constants.eDataLabelValue);
        model.setDataLabelFormat(0, labels);
        assertFalse(Arrays.equals(scaled, paint(chart)), "labels drawn");
    }

    // PrintDialog's apply hands its job to JChart.print; a job of one letter page at 72 dpi.
    @Test
    void chartPrintsOntoAPage() throws Exception {
        // 612 by 792 pixels is a letter page of 8.5 by 11 inches at 72 dots per inch, the same
        // numbers getPageDimension and getPageResolution report below.
        BufferedImage page = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
        PrintJob job = new PrintJob() {
            // The page is cleared to white on each call, so every pixel counted afterwards comes
            // from what print drew.
            public Graphics getGraphics() {
                Graphics g = page.getGraphics();
                g.setColor(Color.white);
                g.fillRect(0, 0, 612, 792);
                return g;
            }
            public Dimension getPageDimension() { return new Dimension(612, 792); }
            public int getPageResolution() { return 72; }
            public boolean lastPageFirst() { return false; }
            public void end() { }
        };
        JChart chart = new JChart();
        chart.setSize(480, 320);
        chart.print(false, job);
        // A pixel counts as colored when its largest and smallest RGB channels differ by more than
        // 40, so white, black and grays are left out; for example 0x3366CC has 0xCC - 0x33 = 153
        // and counts.
        int colored = 0;
        for (int p : page.getRGB(0, 0, 612, 792, null, 0, 612)) {
            int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
            if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 40)
                colored++;
        }
        // More than 20000 of the page's 612 * 792 = 484704 pixels must be colored.
        assertTrue(colored > 20000, "the chart fills the page inside its margins");
    }
}
