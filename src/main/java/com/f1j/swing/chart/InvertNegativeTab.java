package com.f1j.swing.chart;

import javax.swing.JCheckBox;

// Property tab for the invert-negative setting

class InvertNegativeTab extends ChartPropertyTab
{
	private JCheckBox invertNegativeBox;

	/**
	 * Single-checkbox tab for inverting negative values of the selected series.
	 */
	InvertNegativeTab(ChartPropertyDialog dialog)
	{
		super(dialog, 92);
	}

	protected void updateEnabledState()
	{
		try
		{
			// enable controls depending on whether we have legal data
			invertNegativeBox.setEnabled(isDataValid());
		}
		catch (Throwable t)
		{
			/* ignore model errors */
		}
	}

	protected void loadSettings() throws Throwable
	{
		invertNegativeBox.setSelected(super.model.isInvertNegative());
	}

	protected void initComponents()
	{
		super.initComponents();

		invertNegativeBox = findCheckBox(55);
	}

	protected void saveSettings() throws Throwable
	{
		super.model.setInvertNegative(invertNegativeBox.isSelected());
	}

	
}
