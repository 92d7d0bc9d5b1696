/*
 * Edits the chart's print orientation, scale and paper size. populate copies the model values into
 * the radio buttons, the scale spinner and the paper-size combo, and apply writes them back.
 */
package com.f1j.swing.chart;

import com.menu.swing.tools.RotationField;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;

// Print orientation property tab

class PrintLayoutTab extends OptionsPageBase
{
	private JComboBox paperSizeCombo;
	private JRadioButton portraitRadio;
	private JRadioButton landscapeRadio;
	private RotationField scaleField;

	PrintLayoutTab(ChartPageBase dialog)
	{
		super(dialog, 106);
	}

	protected void populate() throws Throwable
	{
		if (chartModel.isPrintLandscape())
			landscapeRadio.setSelected(true);
		else
			portraitRadio.setSelected(true);

		scaleField.setValue((double) chartModel.getPrintScale());

		// Paper sizes count from 1 and combo indexes from 0, so size 1 shows as index 0, and apply
		// adds the 1 back.
		paperSizeCombo.setSelectedIndex(
				chartModel.getPrintPaperSize() - 1);
	}

	protected void relayout()
	{
		super.relayout();

		paperSizeCombo = getComboBox(119);
		portraitRadio = getRadioButton(101);
		landscapeRadio = getRadioButton(104);
		scaleField = getSpinner(108);

		super.builder.hideControl(110);
		super.builder.hideControl(120);
		super.builder.hideControl(107);
	}

	protected void apply() throws Throwable
	{
		chartModel.setPrintLandscape(landscapeRadio.isSelected());

		// The spinner returns a double, and the cast to int drops any fraction.
		chartModel.setPrintScale((int) scaleField.getValue());

		chartModel.setPrintPaperSize(
				(short) (paperSizeCombo.getSelectedIndex() + 1));
	}
}
