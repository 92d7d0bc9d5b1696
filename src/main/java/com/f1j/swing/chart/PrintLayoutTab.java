package com.f1j.swing.chart;

import com.menu.swing.tools.RotationField;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;

// Print orientation property tab

class PrintLayoutTab extends ChartPropertyTab
{
	private JComboBox paperSizeCombo;
	private JRadioButton portraitRadio;
	private JRadioButton landscapeRadio;
	private RotationField scaleField;

	PrintLayoutTab(ChartPropertyDialog dialog)
	{
		super(dialog, 106);
	}

	protected void loadSettings() throws Throwable
	{
		if (super.model.isPrintLandscape())
			landscapeRadio.setSelected(true);
		else
			portraitRadio.setSelected(true);

		scaleField.setValue((double) super.model.getPrintScale());

		// Paper sizes start at 1 while combo rows start at 0, so size 1 is row 0.
		paperSizeCombo.setSelectedIndex(
				super.model.getPrintPaperSize() - 1);
	}

	protected void initComponents()
	{
		super.initComponents();

		paperSizeCombo = findComboBox(119);
		portraitRadio = findRadioButton(101);
		landscapeRadio = findRadioButton(104);
		scaleField = findRotationField(108);

		// These items are hidden and never edited here.
		super.builder.hideItem(110);
		super.builder.hideItem(120);
		super.builder.hideItem(107);
	}

	protected void saveSettings() throws Throwable
	{
		super.model.setPrintLandscape(landscapeRadio.isSelected());

		super.model.setPrintScale((int) scaleField.getValue());

		// Row 0 is saved as paper size 1.
		super.model.setPrintPaperSize(
				(short) (paperSizeCombo.getSelectedIndex() + 1));
	}
}
