package com.f1j.swing.chart;

import com.menu.swing.tools.TitledPanel;
import com.elrevia.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

// Property tab for trendline customization

class TrendLineTab extends OptionsPageBase
{
	// TrendLine components

	private TitledPanel interceptPanel;
	private TitledPanel forecastPanel;
	private JComboBox typeCombo;
	private JTextField periodField;
	private JTextField orderField;
	private JTextField forecastForwardField;
	private JTextField forecastBackwardField;
	private JTextField textField;
	private JTextField interceptField;
	private JCheckBox displayEquationBox;
	private JCheckBox displayRSquaredBox;
	private JCheckBox automaticTextBox;
	private JCheckBox automaticInterceptBox;
	private JLabel periodLabel;
	private JLabel orderLabel;

	/**
	 * Trendline tab: fields are enabled by type and saved only when enabled.
	 */
	TrendLineTab(ChartPageBase dialog)
	{
		super(dialog, 115);
	}

	public void actionPerformed(ActionEvent event)
	{
		setup();
		super.actionPerformed(event);
	}

	// Turns on/off controls which vary depending on the selected trendline type

	protected void setup()
	{
		try
		{
			// chart trendline type selected
			short type = (short) (typeCombo.getSelectedIndex() - 1);
			boolean noneType = type == -1;
			boolean linearType = type == 0;
			boolean logType = type == 1;
			boolean movingAverage = type == 4;

			// conditionally disable period field
			JComponent period1 = periodLabel;
			JComponent period2 = periodField;
			period1.setEnabled(movingAverage);
			period2.setEnabled(movingAverage);

			// conditionally disable order field

			JComponent order1 = orderLabel;
			JComponent order2 = orderField;
			order1.setEnabled(linearType);
			order2.setEnabled(linearType);

			// conditionally disable intercept field
			setEnabledRecursive(interceptPanel, noneType || linearType || logType);
			// Checked after setAllEnabled so the field follows the automatic checkbox only when
			// the panel is active.
			if (interceptPanel.isEnabled())
			{
				interceptField.setEnabled(!automaticInterceptBox.isSelected());
			}

			// conditionally disable forecast fields
			setEnabledRecursive(forecastPanel, !movingAverage);

			// Hide display equation and display r^2 check boxes
			displayEquationBox.setVisible(false);
			displayRSquaredBox.setVisible(false);

			// Enable custom text field only when automatic text is off
			textField.setEnabled(!automaticTextBox.isSelected());

		}
		catch (Throwable t)
		{
			/* ignore model errors */
		}
	}

	// Initializes controls with the trendline settings of the currently selected series
	// Populates the trendline type items and sets the currently selected item

	protected void populate() throws Throwable
	{
		periodField.setText(Integer.toString(chartModel.getTrendLinePeriod()));
		orderField.setText(Integer.toString(chartModel.getTrendLineOrder()));
		forecastForwardField.setText(Double.toString(chartModel.getTrendLineForecastForward()));
		forecastBackwardField.setText(Double.toString(chartModel.getTrendLineForecastBackward()));
		interceptField.setText(Double.toString(chartModel.getTrendLineIntercept()));
		textField.setText(chartModel.getTrendLineText());

		// array position 0 means "None" (-1 returned)
		typeCombo.setSelectedIndex(chartModel.getTrendLineType() + 1);
		displayEquationBox.setSelected(chartModel.isTrendLineDisplayEquation());
		displayRSquaredBox.setSelected(chartModel.isTrendLineDisplayRSquared());
		automaticTextBox.setSelected(chartModel.isTrendLineAutomaticText());
		automaticInterceptBox.setSelected(chartModel.isTrendLineAutomaticIntercept());
	}

	// Locate the controls of this tab

	protected void relayout()
	{
		super.relayout();

		// combobox
		typeCombo = getComboBox(178);

		// editable fields
		orderField = getTextField(181);
		periodField = getTextField(183);
		forecastForwardField = getTextField(188);
		forecastBackwardField = getTextField(190);
		textField = getTextField(194);
		interceptField = getTextField(197);

		// display labels
		periodLabel = getLabel(182);
		orderLabel = getLabel(180);

		// panels
		interceptPanel = getCustomPanel(195);
		forecastPanel = getCustomPanel(186);

		// checkboxes
		displayEquationBox = getCheckBox(184);
		displayRSquaredBox = getCheckBox(185);
		automaticTextBox = getCheckBox(193);
		automaticInterceptBox = getCheckBox(196);
	}

	// Commits the control settings to the selected series' trendline settings

	protected void apply() throws Throwable
	{
		// Remembers the last field attempted so the error message names it; the first failure
		// skips the rest.
		int resourceId = 0;

		try
		{
			// do not save the intercept value if it was disabled
			if (interceptPanel.isEnabled())
			{
				resourceId = 24;
				chartModel.setTrendLineIntercept(parseField(interceptField),
						automaticInterceptBox.isSelected());
			}

			if (periodField.isEnabled())
			{
				resourceId = 63;
				chartModel.setTrendLinePeriod(parseInt(periodField));
			}

			if (orderField.isEnabled())
			{
				resourceId = 64;
				chartModel.setTrendLineOrder(parseInt(orderField));
			}

			// do not save forecast values if they were disabled
			if (forecastPanel.isEnabled())
			{
				resourceId = 65;
				chartModel.setTrendLineForecastForward(parseField(forecastForwardField));
				chartModel.setTrendLineForecastBackward(parseField(forecastBackwardField));
			}
		}
		catch (F1Exception ex)
		{
			setSelected(resourceId);
		}

		// array position 0 means "None" (-1 returned)

		short index = (short) (typeCombo.getSelectedIndex() - 1);
		chartModel.setTrendLineType(index);
		chartModel.setTrendLineDisplayEquation(displayEquationBox.isSelected());
		chartModel.setTrendLineDisplayRSquared(displayRSquaredBox.isSelected());
		chartModel.setTrendLineText(textField.getText(), automaticTextBox.isSelected());
	}
}
