package com.elrevia.paint;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f1j.spreadsheet.CellFormat;
import com.f1j.swing.JBook;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class GridPaintTest {

    @Test
    void gridPaintsCellTextFillAndBorders() throws Exception {
        JBook book = new JBook();
        book.setSize(400, 240);
        book.doLayout();
        book.setText(0, 0, "WWWWWW");
        CellFormat format = book.getCellFormat();
        format.setPattern((short) 1);
        format.setPatternFG(0xff0000);
        format.setBottomBorder((short) 5);
        book.setCellFormat(format, 2, 2, 2, 2);

        BufferedImage image = new BufferedImage(400, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 400, 240);
        g.setClip(0, 0, 400, 240);
        book.paint(g);
        g.dispose();

        int dark = 0, red = 0, grey = 0;
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 400; x++) {
                int rgb = image.getRGB(x, y) & 0xffffff;
                if (rgb == 0) {
                    dark++;
                } else if (rgb == 0xff0000) {
                    red++;
                } else if (rgb == 0xc0c0c0 || rgb == 0x808080) {
                    grey++;
                }
            }
        }
        assertTrue(dark > 20, "text and border pixels: " + dark);
        assertTrue(red > 100, "fill pixels: " + red);
        assertTrue(grey > 200, "gridline and header pixels: " + grey);
    }
}
