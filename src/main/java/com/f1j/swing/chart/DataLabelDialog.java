package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.elrevia.util.F1Exception;

// Dialog for defining the data labels properties

public class DataLabelDialog extends ChartPropertyDialog
{
	// property tab selection
	private static int lastTab;

	/**
	 * Data label dialog applying to the whole series.
	 */
	public DataLabelDialog(JChart chart) throws F1Exception
	{
		super(chart, true, 72);

		// set local cache then initialize tabs

		initFormat();
		// Applies changes to the whole series rather than a single point.
		setApplyToSeries(true);
		addPatternTab();
		addFontTab();
		addNumberTab();
		// The number tab uses format id 65214.
		setFormatId(65214);

		// property tab

		addTab(new DataLabelTab(this)); // tab resource ID: 93
	}

	// Returns true if the data labels are supported by the specified chart type

	boolean matchesChartType(short chartType)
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

	protected int getSavedTab()
	{
		return lastTab;
	}

	// Saves the last tab the user selected.

	protected void setSavedTab(int index)
	{
		lastTab = index;
	}
}
