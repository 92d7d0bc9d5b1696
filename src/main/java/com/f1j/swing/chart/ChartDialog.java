/*
 * Base for chart floating dialogs: it keeps the chart and its model for subclasses, drops both
 * references once the window closes, and disposes itself on opening if the chart is already
 * destroyed.
 */
package com.f1j.swing.chart;

import com.elrevia.chart.ChartModel;
import com.elrevia.chart.Constants;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JChart;
import com.menu.swing.tools.FloatingDialog;

import java.awt.event.WindowEvent;

/**
 * This is the abstract super class for chart floating dialogs.
 */
abstract class ChartDialog extends FloatingDialog implements Constants
{
	JChart chart;

	ChartModel chartModel;

	public ChartDialog(JChart chart, boolean modal, int titleResourceId)
	{
		super(chart, chart.getAdapter(),
				Resources.forGroup((chart.getAdapter()).getGroup()),
				modal, titleResourceId, titleResourceId);

		this.chart = chart;
		chartModel = this.chart.getChartModel();
	}

	public void windowClosed(WindowEvent event)
	{
		super.windowClosed(event);
		// After closing, chart and chartModel are null, so subclass code must not use them.
		this.chart = null;
		this.chartModel = null;
	}

	public void windowOpened(WindowEvent event)
	{
		super.windowOpened(event);

		if (chart.isDestroyed())
		{
			dispose();
		}
	}

}
