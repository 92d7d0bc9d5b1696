/*
 * Edits the chart's four print margins. populate reads each margin from the model in unit 2 and
 * shows it in the converter's unit mode. Changing the units combo converts the field texts in
 * place. apply parses every field back to unit 2, accepts only 0 to 48, writes the margins and
 * saves the chosen unit mode. currentUnit always names the unit the fields are shown in.
 */
package com.f1j.swing.chart;

import com.f1j.stdgui.ss.UnitConverter;
import com.f1j.swing.Dialog;
import com.menu.swing.tools.InvalidValueException;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

// Margins property tab

class MarginsTab extends OptionsPageBase
{
	private JComboBox unitsCombo;
	private JTextField topMarginField;
	private JTextField bottomMarginField;
	private JTextField leftMarginField;
	private JTextField rightMarginField;
	private UnitConverter unitConverter;
	private short currentUnit;

	MarginsTab(ChartPageBase dialog)
	{
		super(dialog, 99);
		// The converter is built from the adapter's group and is shared by populate, parseMargin
		// and the combo handler.
		unitConverter = new UnitConverter(dialog.getChart().getAdapter().getGroup());
	}

	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
		if (source == unitsCombo)
		{
			// update all controls with translated values
			short newUnit = (short) (unitsCombo.getSelectedIndex() + 1);

			topMarginField.setText(unitConverter.convertString(
					topMarginField.getText(), currentUnit, newUnit));

			bottomMarginField.setText(unitConverter.convertString(
					bottomMarginField.getText(), currentUnit, newUnit));

			leftMarginField.setText(unitConverter.convertString(
					leftMarginField.getText(), currentUnit, newUnit));

			rightMarginField.setText(unitConverter.convertString(
					rightMarginField.getText(), currentUnit, newUnit));

			// This is updated only after all four fields are converted, because each conversion
			// starts from the old unit.
			currentUnit = newUnit;
		}
		super.actionPerformed(event);
	}

	protected JComponent getFocusComponent()
	{
		return topMarginField;
	}

	protected void populate() throws Throwable
	{
		// This starts from the converter's saved mode, which apply stores.
		currentUnit = unitConverter.getUnitMode();

		// display in the current unit, converted from unit 2
		topMarginField.setText(unitConverter.formatValue(chartModel.getPrintTopMargin(),
				currentUnit, (short) 2));

		bottomMarginField.setText(unitConverter.formatValue(chartModel.getPrintBottomMargin(),
				currentUnit, (short) 2));

		leftMarginField.setText(unitConverter.formatValue(chartModel.getPrintLeftMargin(),
				currentUnit, (short) 2));

		rightMarginField.setText(unitConverter.formatValue(chartModel.getPrintRightMargin(),
				currentUnit, (short) 2));

		// Combo indexes run one below unit numbers, so unit 2 selects index 1, and actionPerformed
		// adds the 1 back.
		unitsCombo.setSelectedIndex(currentUnit - 1);
	}

	protected void relayout()
	{
		super.relayout();

		topMarginField = getTextField(70);
		bottomMarginField = getTextField(68);
		leftMarginField = getTextField(72);
		rightMarginField = getTextField(71);
		unitsCombo = getComboBox(79);

		super.builder.hideControl(80);
		super.builder.hideControl(85);
	}

	// Parse margin value, throwing exception if invalid

	private double parseMargin(JTextField field) throws InvalidValueException
	{
		// parse margin value with conversion to unit 2
		if (!unitConverter.parseAndConvert(field.getText(), currentUnit, (short) 2)
			|| unitConverter.convertedValue < 0.0
			|| unitConverter.convertedValue > 48.0)
		{
			// This is thrown when the text fails to parse or the converted value falls outside 0
			// to 48.
			throw new InvalidValueException(field,
					getString(24));
		}
		return unitConverter.convertedValue;
	}

	protected void apply() throws Throwable
	{
		// All four margins are parsed before any setter runs, so one bad field leaves the model
		// unchanged.
		double top = parseMargin(topMarginField);
		double bottom = parseMargin(bottomMarginField);
		double left = parseMargin(leftMarginField);
		double right = parseMargin(rightMarginField);

		chartModel.setPrintTopMargin(top);
		chartModel.setPrintBottomMargin(bottom);
		chartModel.setPrintLeftMargin(left);
		chartModel.setPrintRightMargin(right);

		// The unit mode is saved only after every margin is accepted.
		unitConverter.setUnitMode(currentUnit);
	}
}
