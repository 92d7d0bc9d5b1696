/*
 * Drives ChartImageEncoder on a chart placed on a shown sheet. encode renders the chart once,
 * writeImage then writes that result in each requested format, and ImageIO reads each one back to
 * check its size. The image map built alongside is checked for its plot outline.
 */
package com.f1j.swing.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f1j.spreadsheet.GRChart;
import com.f1j.swing.ChartImageEncoder;
import com.f1j.swing.JBook;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import javax.swing.JFrame;
import org.junit.jupiter.api.Test;

class ChartImageEncoderTest {

    @Test
    void encoderWritesPngAndGif() throws Exception {
        // The book is shown, so it is only touched on the event thread, as a program must.
        Exception[] failure = new Exception[1];
        // invokeAndWait can't rethrow a checked exception from the lambda, so the first one is
        // kept in failure and rethrown on the test thread, where JUnit reports it.
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            try {
                encode();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private static void encode() throws Exception {
        JBook book = new JBook();
        JFrame frame = new JFrame();
        try {
            frame.getContentPane().add(book);
            frame.setSize(600, 400);
            frame.setVisible(true);
            GRChart sheetChart = ChartRangeTest.chartOnSheet(book);
            ChartImageEncoder encoder = new ChartImageEncoder();
            // The image map is turned on before encode, so getImageMapPlotCoordinates has a
            // polygon to return afterwards.
            encoder.setCreateImageMap(true);
            encoder.encode(book, sheetChart);
            for (String format : new String[] {"PNG", "GIF"}) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                encoder.writeImage(out, format);
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
                assertTrue(image.getWidth() > 100 && image.getHeight() > 100, format);
            }
            // The plot area's outline in the image map must be a polygon of exactly four points.
            assertEquals(4, encoder.getImageMapPlotCoordinates().npoints);
        } finally {
            // Disposing in finally closes the frame even when an assertion fails, so no window
            // outlives the test.
            frame.dispose();
        }
    }
}
