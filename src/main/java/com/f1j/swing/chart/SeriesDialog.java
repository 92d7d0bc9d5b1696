package com.f1j.swing.chart;

import com.elrevia.chart.ChartTables;
import com.f1j.swing.JChart;
import com.elrevia.util.F1Exception;

// Dialog for data series properties

public class SeriesDialog extends ChartPageBase
{
	// property tab selection
	private static int lastTab;

	/**
	 * Tab order and which tab is shown depend on whether the chart is 3D.
	 */
	public SeriesDialog(JChart chart) throws F1Exception
	{
		super(chart, true, 73);
		checkSelectionType();
		boolean allow3D = isSpecialSeriesType();

		// need index to series marker settings
		int series = chartModel.getSeriesIndex();

		// The marker tab's visibility depends on 3D: it is hidden only for 3D charts.
		setTabEnabled(addFillPageWithFormat(ChartTables.createMarker(series), false),
				!allow3D);

		// 3D charts get a symbol tab; flat charts get a pattern tab instead.
		if (allow3D)
		{
			addRangePage(ChartTables.createSymbol(series));
		}
		else
		{
			addRangePage();
		}
		setTabEnabled(addListPage(series), allow3D);
		addScalePage();
		addTab(new InvertNegativeTab(this));
	}

	// Returns true if the specified chart type matches this dialog.

	boolean acceptsSeriesType(short chartType)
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
