/*
 * Shows the chart's print-without-color setting as one check box, which populate loads from the
 * model and apply writes back.
 */
package com.f1j.swing.chart;

import javax.swing.JCheckBox;

// Print no color property tab

class PrintNoColorTab extends OptionsPageBase
{
	private JCheckBox noColorBox;

	PrintNoColorTab(ChartPageBase dialog)
	{
		super(dialog, 107);
	}

	protected void populate() throws Throwable
	{
		noColorBox.setSelected(chartModel.isPrintNoColor());
	}

	protected void relayout()
	{
		super.relayout();

		noColorBox = getCheckBox(125);
	}

	protected void apply() throws Throwable
	{
		chartModel.setPrintNoColor(noColorBox.isSelected());
	}
}
