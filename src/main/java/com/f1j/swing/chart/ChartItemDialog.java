/*
 * Builds the tabbed dialog for selection types 2 and 6, with range, font and topic pages and tabs
 * enabled. It reopens at the last selected tab, which is kept in a static field shared by all
 * instances.
 */
package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.elrevia.util.F1Exception;

public class ChartItemDialog extends ChartPageBase {
	private static int savedTab;

	public ChartItemDialog(JChart chart) throws F1Exception {
		super(chart, true, 81);
		this.checkSelectionType();
		this.enableTabs(true);
		this.addRangePage();
		this.addFontPage();
		this.addTopicPage(65214);
	}

	boolean acceptsSeriesType(short selectionType) {
		switch(selectionType) {
			case 2:
			case 6:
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
