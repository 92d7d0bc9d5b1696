package com.f1j.swing.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrevia.chart.ChartModel;
import com.f1j.spreadsheet.GRChart;
import com.f1j.swing.JBook;
import com.f1j.swing.JChart;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class ChartRangeTest {

    @Test
    void chartOverARangeIsDrawn() throws Exception {
        // Two series in columns B and C, categories in A and names in row 1.
        JBook book = new JBook();
        book.setText(0, 1, "North");
        book.setText(0, 2, "South");
        for (int row = 1; row <= 4; row++) {
            book.setText(row, 0, "Q" + row);
            book.setNumber(row, 1, row * 10);
            book.setNumber(row, 2, 50 - row * 5);
        }
        GRChart sheetChart = (GRChart) book.addObject((short) 5, 4, 1, 10, 15);
        sheetChart.setLinkRangeLocal("A1:C5", false);

        JChart chart = new JChart(sheetChart.getChartCore());
        chart.setSize(480, 320);
        chart.doLayout();
        ChartModel model = chart.getChartModel();
        assertEquals(2, model.getSeriesCount());
        assertEquals("South", model.getSeriesName(1));
        assertEquals(50.0, model.getAxisScaleMaximum((short) 1, 0), 1e-9);

        BufferedImage image = new BufferedImage(480, 320, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 480, 320);
        g.setClip(0, 0, 480, 320);
        chart.paint(g);
        int colored = 0;
        for (int p : image.getRGB(0, 0, 480, 320, null, 0, 480)) {
            int r = p >> 16 & 255, gr = p >> 8 & 255, b = p & 255;
            if (Math.max(r, Math.max(gr, b)) - Math.min(r, Math.min(gr, b)) > 40)
                colored++;
        }
        assertTrue(colored > 5000, "the eight bars are drawn");
    }
}
