package com.f1j.swing.chart;

import javax.swing.JCheckBox;

// Print no color property tab

class PrintNoColorTab extends ChartPropertyTab
{
	/**
	 * Single checkbox for printing without color.
	 */
	private JCheckBox noColorBox;

	PrintNoColorTab(ChartPropertyDialog dialog)
	{
		super(dialog, 107);
	}

	protected void loadSettings() throws Throwable
	{
		noColorBox.setSelected(super.model.isPrintNoColor());
	}

	protected void initComponents()
	{
		super.initComponents();

		noColorBox = findCheckBox(125);
	}

	protected void saveSettings() throws Throwable
	{
		super.model.setPrintNoColor(noColorBox.isSelected());
	}
}
