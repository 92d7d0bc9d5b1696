package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.elrevia.util.F1Exception;

// Dialog for defining the data labels properties

public class DataLabelDialog extends ChartPageBase
{
	// property tab selection
	private static int lastTab;

	/**
	 * Data label dialog applying to the whole series.
	 */
	public DataLabelDialog(JChart chart) throws F1Exception
	{
		super(chart, true, 72);

		// check the selection, then initialize tabs

		checkSelectionType();
		enableTabs(true);
		addFontPage();
		addDataLabelPage();

		// property tab

		addTab(new DataLabelTab(this)); // tab resource ID: 93
	}

	// Returns true if the data labels are supported by the specified chart type

	boolean acceptsSeriesType(short chartType)
	{
		// Selection types 10 and 12 both open this dialog.
		switch (chartType)
		{
			case 10:
			case 12:
				return true;

			default: // not a match or type not specified
				return false;
		}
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
