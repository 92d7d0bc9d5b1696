/*
 * Draws one sample line in each grid cell, with a pen style taken from the cell index, and redraws
 * when getCellBounds changes the lineStyle shared by every pen.
 */
package com.menu.swing.tools;

import com.f1j.awt.Adapter;
import com.elrevia.paint.Canvas;

import java.awt.Graphics;

public class LineSampleCanvas
	extends ColorPickerBase {
	
	private int lineStyle = 4;
	private Adapter adapter;

	public LineSampleCanvas(Adapter adapter) {
		
		super(1, 7, 50, 16, 4, 4, null, null);		
		
		this.adapter = adapter;
	}
	public void paintCell(
		Graphics g,
		int cellIndex,
		int minX,
		int minY,
		int cellWidth,
		int cellHeight) {

		// The adapter lock is held while drawing and is released in the finally block even if
		// drawing throws.
		adapter.getLock();
		try {
			getSize();
			Canvas canvas = adapter.getDC(this, g, adapter, false);
			// cell styles start after the first three line styles, drawn one point wide
			canvas.selectPen(cellIndex + 3, 20, lineStyle);
			canvas.moveTo(minX + 5, minY + cellHeight / 2);
			canvas.lineToXY(minX + cellWidth - 5, minY + cellHeight / 2);
			adapter.release(canvas);
		}
		finally {
			adapter.releaseLock();
		}
	}
	public void getCellBounds(int newStyle) {
		lineStyle = newStyle;
		
		repaint();
	}
}
