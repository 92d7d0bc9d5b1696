package com.f1j.swing.chart;

import com.f1j.stdgui.tools.UnitConverter;
import com.f1j.swing.Dialog;
import com.menu.swing.tools.InvalidValueException;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

// Margins property tab

class MarginsTab extends ChartPropertyTab
{
	private JComboBox unitsCombo;
	private JTextField topMarginField;
	private JTextField bottomMarginField;
	private JTextField leftMarginField;
	private JTextField rightMarginField;
	private UnitConverter unitConverter;
	/**
	 * Unit the fields currently display; combo row plus 1.
	 */
	private short currentUnit;

	MarginsTab(ChartPropertyDialog dialog)
	{
		super(dialog, 99);
		unitConverter = new UnitConverter(dialog.getChart());
	}

	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
		if (source == unitsCombo)
		{
			// update all controls with translated values
			short newUnit = (short) (unitsCombo.getSelectedIndex() + 1);

			topMarginField.setText(unitConverter.convert(
					topMarginField.getText(), currentUnit, newUnit));

			bottomMarginField.setText(unitConverter.convert(
					bottomMarginField.getText(), currentUnit, newUnit));

			leftMarginField.setText(unitConverter.convert(
					leftMarginField.getText(), currentUnit, newUnit));

			rightMarginField.setText(unitConverter.convert(
					rightMarginField.getText(), currentUnit, newUnit));

			// Must follow the conversions, which read the old unit.
			currentUnit = newUnit;
		}
		super.actionPerformed(event);
	}

	protected JComponent getFocusComponent()
	{
		return topMarginField;
	}

	protected void loadSettings() throws Throwable
	{
		currentUnit = unitConverter.getUnits();

		// display in the current unit, converted from unit 2
		topMarginField.setText(unitConverter.format(super.model.getPrintTopMargin(),
				currentUnit, (short) 2));

		bottomMarginField.setText(unitConverter.format(super.model.getPrintBottomMargin(),
				currentUnit, (short) 2));

		leftMarginField.setText(unitConverter.format(super.model.getPrintLeftMargin(),
				currentUnit, (short) 2));

		rightMarginField.setText(unitConverter.format(super.model.getPrintRightMargin(),
				currentUnit, (short) 2));

		unitsCombo.setSelectedIndex(currentUnit - 1);
	}

	protected void initComponents()
	{
		super.initComponents();

		topMarginField = findTextField(70);
		bottomMarginField = findTextField(68);
		leftMarginField = findTextField(72);
		rightMarginField = findTextField(71);
		unitsCombo = findComboBox(79);

		super.builder.hideItem(80);
		super.builder.hideItem(85);
	}

	// Parse margin value, throwing exception if invalid

	private double parseMargin(JTextField field) throws InvalidValueException
	{
		// parse margin value with conversion to unit 2
		if (!unitConverter.parse(field.getText(), currentUnit, (short) 2)
			|| unitConverter.value < 0.0
			|| unitConverter.value > 48.0)
		{
			throw new InvalidValueException(field,
					((Dialog) owner).resources.getString(24));
		}
		return unitConverter.value;
	}

	protected void saveSettings() throws Throwable
	{
		// All four are parsed before any is set, so an invalid field saves no margins.
		double top = parseMargin(topMarginField);
		double bottom = parseMargin(bottomMarginField);
		double left = parseMargin(leftMarginField);
		double right = parseMargin(rightMarginField);

		super.model.setPrintTopMargin(top);
		super.model.setPrintBottomMargin(bottom);
		super.model.setPrintLeftMargin(left);
		super.model.setPrintRightMargin(right);

		// Keeps the chosen unit for the next time margins are shown.
		unitConverter.setUnits(currentUnit);
	}
}
