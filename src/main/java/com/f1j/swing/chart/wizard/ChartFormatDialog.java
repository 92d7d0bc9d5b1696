/*
 * Builds the chart format dialog: a tab of predefined formats, plus tabs for custom and
 * user-defined formats only when the chart model reports that user-defined formatting is
 * available.
 */
package com.f1j.swing.chart.wizard;

import com.f1j.swing.JChart;

public class ChartFormatDialog extends ChartWizardDialogBase {

	private static int lastPage;
	
	public ChartFormatDialog(JChart chart) {
		super(chart,true,119);
		addTab(new ChartFormatPage(this));
		if (chartModel.isUserDefinedFormattingAvailable()) {
			addTab(new CustomFormatPage(this));
			addTab(new UserFormatPage(this));
		}
	}

	protected int getStartTab() {
		return lastPage;
	}
	
	protected void onTabSelected(int page) {
		lastPage = 0;
	}
}
