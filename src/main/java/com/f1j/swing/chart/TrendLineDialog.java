package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.elrevia.util.F1Exception;
import com.elrevia.paint.ColorState;

// Dialog for trendline properties.

public class TrendLineDialog extends ChartPageBase
{
	// property tab selection
	private static int lastTab;

	public TrendLineDialog(JChart chart) throws F1Exception
	{
		super(chart, true, 82);
		checkSelectionType();

		// tab definitions

		addRangePage(new ColorState(1, 0, 30, true));
		addTab(new TrendLineTab(this));
	}

	// Returns true if the specified chart type matches this dialog

	boolean acceptsSeriesType(short chartType)
	{
		switch (chartType)
		{
			case 19:
				return true;
				
			default:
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
