package com.f1j.swing.chart;

import com.elrevia.chart.Format;
import com.f1j.swing.JChart;

// Modal dialog for changing the default print settings for the chart

public class PrintDialog extends ChartPageBase
{

	// property tab selection

	private static int lastTab;

	// constructs the print settings dialog widget

	public PrintDialog(JChart chart)
	{
		// Print settings dialog; edits model print options, not a format.
		super(chart, true, 77);

		// property tab

		addTab(new PrintLayoutTab(this)); // tab resource ID: 106
		addTab(new MarginsTab(this)); // tab resource ID: 99
		addTab(new PrintNoColorTab(this)); // tab resource ID: 107
	}

	// this dialog uses no format object

	Format syncSelection() throws Throwable
	{
		// No format object; tabs write to the model.
		return null;
	}

	// Returns the last tab selected in the dialog.

	protected int getStartTab()
	{
		return lastTab;
	}

	// Saves the last tab the user selected.

	protected void onTabSelected(int index)
	{
		lastTab = index;
	}
}
