/*
 * Renders the cells of a color picker: cell 0 shows a resource text centred in the cell, and every
 * other cell shows a bar drawn by CellBorder configured with that cell's index. The adapter lock
 * is held for the whole paint and released in finally.
 */
package com.menu.swing.tools;

import com.f1j.awt.Adapter;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.CellBorder;
import com.f1j.stdgui.Resources;

import java.awt.FontMetrics;
import java.awt.Graphics;

public class TextCell extends ColorPickerBase {

    private CellBorder bar;
    private String text;
    private Adapter adapter;

    public TextCell(Adapter adapter) {
        super(1, 8, 50, 14, 4, 4, null, null);
        this.adapter = adapter;
        // The text is looked up once, at construction.
        text = Resources.getResources(adapter.getGroup()).getString(478);
    }

    public void paintCell(Graphics g, int index, int x, int y, int width, int height) {
        adapter.getLock();
        try {
            Canvas dc = adapter.getDC(this, g, adapter, false);
            if (index == 0) {
                FontMetrics fontMetrics = g.getFontMetrics();
                // Centres the text: width 50 with text 30 wide draws at x + 10; the baseline is
                // the vertical middle plus half the font height, minus the descent.
                g.drawString(text, x + (width - fontMetrics.stringWidth(text)) / 2,
                        y + (height + fontMetrics.getHeight()) / 2 - fontMetrics.getDescent());
            } else {
                // Created lazily and reused for every cell.
                if (bar == null) {
                    bar = new CellBorder();
                }

                bar.configure(0, index, 0, 0, 0, 4, 0, 0);

                // The bar fills the lower half of the cell, from mid-height to the bottom.
                bar.draw(dc, x, y + height / 2, x + width, y + height, false, false);
            }
            adapter.release(dc);
        } finally {
            adapter.releaseLock();
        }
    }

}
