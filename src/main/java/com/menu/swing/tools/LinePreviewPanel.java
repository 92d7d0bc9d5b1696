/*
 * A chooser button whose grid is a LineSampleCanvas; setStyle hands the new style to that canvas
 * and repaints.
 */
package com.menu.swing.tools;

import com.f1j.awt.Adapter;

public class LinePreviewPanel extends ChooserButton {

	private LineSampleCanvas sample;

	public LinePreviewPanel(Adapter adapter) {

		sample = new LineSampleCanvas(adapter);
		setGrid(sample);
	}
	public void setStyle(int newStyle) {
		sample.getCellBounds(newStyle);
		repaint();
	}
}
