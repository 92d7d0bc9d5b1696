/*
 * Renders a JChart into an offscreen image once for each chart type from eColumn to eBubble. It
 * counts the strongly coloured pixels to check that each type draws its series, and that filled
 * types cover more than line and marker types. A second test sets a series format back on the
 * model. It checks that the marker's automatic flag comes back as it was set, both on and off.
 */
package com.elrevia.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f1j.swing.JChart;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class ChartTypesTest {

    /**
     * The image takes the chart's current size, so setSize must come first: a BufferedImage with
     * zero width or height throws. Filling it white makes untouched pixels background for colored.
     */
    static BufferedImage paint(JChart chart) {
        BufferedImage image = new BufferedImage(chart.getWidth(), chart.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        // A window's paint always comes with a clip.
        g.setClip(0, 0, image.getWidth(), image.getHeight());
        chart.paint(g);
        g.dispose();
        return image;
    }

    // Pixels in a colour (not white, grey or black): the series fills and lines.
    static int colored(BufferedImage image) {
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) {
                int p = image.getRGB(x, y);
                int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
                // A pixel counts when its largest and smallest channels differ by more than 40, so
                // white, black and greys never count: (200,60,60) gives 140 and counts,
                // (128,128,128) gives 0.
                if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 40)
                    count++;
            }
        return count;
    }

    @Test
    void drawsEachChartType() throws Exception {
        JChart chart = new JChart();
        chart.setSize(480, 320);
        // What the window's layout does on a resize: the chart takes its new size.
        chart.doLayout();
        ChartModel model = chart.getChartModel();
        // Indexed directly by chart type, so every type from eColumn to eBubble must lie between 0
        // and 9 or the store throws.
        int[] drawn = new int[10];
        for (short type = Constants.eColumn; type <= Constants.eBubble; type++) {
            model.setChartType(type);
            assertEquals(type, model.getChartType());
            drawn[type] = colored(paint(chart));
            assertTrue(drawn[type] > 300, "chart type " + type + " drew its series");
        }
        // Filled types cover more than lines and markers.
        assertTrue(drawn[Constants.eColumn] > drawn[Constants.eLine]);
        assertTrue(drawn[Constants.ePie] > drawn[Constants.eScatter]);
    }

    @Test
    void aSeriesFormatSetBackKeepsItsMarkerAutomaticOrNot() throws Exception {
        ChartModel model = new JChart().getChartModel();
        model.setChartType(Constants.eLine);
        SeriesFormat format = (SeriesFormat) model.getSeriesFormat(0);
        // The first round trip changes nothing, so the marker must stay automatic. After the flag
        // is cleared, the second must leave it off.
        model.setSeriesFormat(0, format);
        assertTrue(((SeriesFormat) model.getSeriesFormat(0)).isMarkerAuto());
        format.setMarkerAuto(false);
        model.setSeriesFormat(0, format);
        assertEquals(false, ((SeriesFormat) model.getSeriesFormat(0)).isMarkerAuto());
    }
}
