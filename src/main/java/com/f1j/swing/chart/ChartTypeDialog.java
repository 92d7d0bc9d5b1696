package com.f1j.swing.chart;

import com.elrevia.chart.Format;
import com.f1j.swing.JChart;

// Modal dialog for changing the chart type.

public class ChartTypeDialog extends ChartPageBase
{

	// property tab selection

	private static int lastTab;

	// constructs the chart type dialog widget

	public ChartTypeDialog(JChart chart)
	{
		// Chart type dialog with one tab and no format object.
		super(chart, true, 71);

		// property tab

		addTab(new ChartTypeTab(this)); // tab resource ID: 90
	}

	// this dialog uses no format object

	Format syncSelection() throws Throwable
	{
		// Returning null makes tabs work only on the model.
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
