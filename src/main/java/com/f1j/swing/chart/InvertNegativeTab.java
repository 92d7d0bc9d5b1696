package com.f1j.swing.chart;

import javax.swing.JCheckBox;

// Property tab for the invert-negative setting

class InvertNegativeTab extends OptionsPageBase
{
	private JCheckBox invertNegativeBox;

	/**
	 * Single-checkbox tab for inverting negative values of the selected series.
	 */
	InvertNegativeTab(ChartPageBase dialog)
	{
		super(dialog, 92);
	}

	protected void setup()
	{
		try
		{
			// enable controls depending on whether we have legal data
			invertNegativeBox.setEnabled(isSupportedSeriesType());
		}
		catch (Throwable t)
		{
			/* ignore model errors */
		}
	}

	protected void populate() throws Throwable
	{
		invertNegativeBox.setSelected(chartModel.isInvertNegative());
	}

	protected void relayout()
	{
		super.relayout();

		invertNegativeBox = getCheckBox(55);
	}

	protected void apply() throws Throwable
	{
		chartModel.setInvertNegative(invertNegativeBox.isSelected());
	}

	
}
