package com.f1j.swing.chart;

import com.elrevia.chart.SeriesDefaults;
import com.f1j.swing.JChart;
import com.elrevia.util.F1Exception;

// Dialog for data series properties

public class SeriesDialog extends ChartPropertyDialog
{
	// property tab selection
	private static int lastTab;

	/**
	 * Tab order and which tab is shown depend on whether the chart is 3D.
	 */
	public SeriesDialog(JChart chart) throws F1Exception
	{
		super(chart, true, 73);
		initFormat();
		boolean allow3D = is3D();

		// need index to series marker settings
		int series = this.model.getSeriesIndex();

		// The marker tab's visibility depends on 3D: it is hidden only for 3D charts.
		addTab(addTab(SeriesDefaults.createMarker(series), false),
				!allow3D);

		// 3D charts get a symbol tab; flat charts get a pattern tab instead.
		if (allow3D)
		{
			addTab(SeriesDefaults.createSymbol(series));
		}
		else
		{
			addPatternTab();
		}
		addTab(createSeriesTab(series), allow3D);
		addOptionsTab();
		addTab(new InvertNegativeTab(this));
	}

	// Returns true if the specified chart type matches this dialog.

	boolean matchesChartType(short chartType)
	{
		// Only selection type 11 opens this dialog.
		switch (chartType)
		{
			case 11:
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
