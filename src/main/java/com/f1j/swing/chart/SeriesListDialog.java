package com.f1j.swing.chart;

import com.elrevia.chart.ChartModel;
import com.elrevia.chart.Selection;
import com.f1j.swing.JChart;
import com.menu.swing.tools.SortableList;
import com.elrevia.util.F1Exception;

import java.util.Vector;

import javax.swing.JComponent;

// dialog for selecting a series from the active chart

class SeriesListDialog extends ChartDialog
{
	private SortableList seriesList;

	/**
	 * Dialog listing the chart's series to pick one for editing.
	 */
	public SeriesListDialog(JChart chart) throws F1Exception
	{
		super(chart, true, 79);
	}

	protected JComponent getMainComponent()
	{
		return seriesList;
	}

	// Initializes the contents of the series list

	protected void populate()
	{
		try
		{
			// add series names to list
			int seriesCount = chartModel.getSeriesCount();
			Vector seriesNames = new Vector(seriesCount);

			for (int ii = 0; ii < seriesCount; ii++)
			{
				seriesNames.addElement(chartModel.getSeriesName(ii));
			}
			seriesList.setItems(seriesNames);
			// The first series is preselected so opening the editor always has a row.
			seriesList.setSelectedIndex(0);
		}
		catch (F1Exception ex)
		{
			/* ignore */
		}
	}

	// Locates the series list component

	protected void onBuild()
	{
		super.onBuild();
		seriesList = getButtonField(4);
	}

	// Opens the series format dialog with the series currently
	// selected in the list

	protected void onOk() throws Throwable
	{
		// Copied to locals because windowClosed clears these fields after dispose.
		final JChart _chart = super.chart;
		final ChartModel _chartModel = this.chartModel;

		// Closed before the series dialog opens, so only one dialog is shown.
		dispose();

		// select the requested series, then open the series dialog

		_chartModel.setSelection(new Selection((short) 9,
				this.seriesList.getSelectedIndex()));

		(new PieSeriesPage(_chart)).setVisible(true);

	}
}
