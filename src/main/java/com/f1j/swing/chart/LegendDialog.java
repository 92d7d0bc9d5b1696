/*
 * Opens a tabbed legend dialog with range and font pages and locks its tabs. It reads and writes
 * the legend format directly on the chart model and reopens at the last selected tab.
 */
package com.f1j.swing.chart;

import com.elrevia.chart.Format;
import com.f1j.swing.JChart;

public class LegendDialog extends ChartPageBase {
	private static int savedTab;

	public LegendDialog(JChart chart) {
		super(chart, true, 74);
		this.enableTabs(true);
		this.addRangePage();
		this.addFontPage();
		this.lockTabs(true);
	}

	protected int getStartTab() {
		return savedTab;
	}

	Format syncSelection() throws Throwable {
		return this.chartModel.getLegendFormat();
	}

	protected void onTabSelected(int tab) {
		savedTab = tab;
	}

	void setFormat(Format format) throws Throwable {
		this.chartModel.setLegendFormat(format);
	}
}
