/*
 * Builds the tabbed dialog for an axis selection. It places one scale tab, chosen by the model's
 * axis scale type, between the range page and the font, data-label, topic and axis-option pages.
 */
package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.elrevia.util.F1Exception;

public class AxisScaleDialog extends ChartPageBase {
	/**
	 * Static, so every instance shares the last selected tab and the next dialog reopens on it.
	 */
	private static int savedTab;

	public AxisScaleDialog(JChart chart) throws F1Exception {
		super(chart, true, 69);
		this.checkSelectionType();
		this.addRangePage();
		// Scale types other than 0, 1 and 2 add no scale tab.
		switch(this.chartModel.getAxisScaleType()) {
			case 0:
				this.addTab(new AxisScaleCategoryPanel(this));
				break;
			case 1:
				this.addTab(new AxisScaleLinearPanel(this));
				break;
			case 2:
				this.addTab(new AxisScaleTimePanel(this));
		}

		this.addFontPage();
		this.addDataLabelPage();
		this.addTopicPage(65215);
		this.addTab(new AxisOptionsPage(this));
	}

	boolean acceptsSeriesType(short selectionType) {
		switch(selectionType) {
			case 5:
				return true;
			default:
				return false;
		}
	}

	protected int getStartTab() {
		return savedTab;
	}

	protected void onTabSelected(int tab) {
		savedTab = tab;
	}
}
