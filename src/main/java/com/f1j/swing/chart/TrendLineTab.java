package com.f1j.swing.chart;

import com.menu.swing.tools.GroupPanel;
import com.menu.swing.tools.PropertyPanel;
import com.elrevia.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

// Property tab for trendline customization

class TrendLineTab extends ChartPropertyTab
{
	// TrendLine components

	private GroupPanel interceptPanel;
	private GroupPanel forecastPanel;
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
	TrendLineTab(ChartPropertyDialog dialog)
	{
		super(dialog, 115);
	}

	public void actionPerformed(ActionEvent event)
	{
		updateEnabledState();
		super.actionPerformed(event);
	}

	// Turns on/off controls which vary depending on the selected trendline type

	protected void updateEnabledState()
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
			PropertyPanel.setAllEnabled(interceptPanel, noneType || linearType || logType);
			// Checked after setAllEnabled so the field follows the automatic checkbox only when
			// the panel is active.
			if (interceptPanel.isEnabled())
			{
				interceptField.setEnabled(!automaticInterceptBox.isSelected());
			}

			// conditionally disable forecast fields
			PropertyPanel.setAllEnabled(forecastPanel, !movingAverage);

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

	protected void loadSettings() throws Throwable
	{
		periodField.setText(Integer.toString(super.model.getTrendLinePeriod()));
		orderField.setText(Integer.toString(super.model.getTrendLineOrder()));
		forecastForwardField.setText(Double.toString(super.model.getTrendLineForecastForward()));
		forecastBackwardField.setText(Double.toString(super.model.getTrendLineForecastBackward()));
		interceptField.setText(Double.toString(super.model.getTrendLineIntercept()));
		textField.setText(super.model.getTrendLineText());

		// array position 0 means "None" (-1 returned)
		typeCombo.setSelectedIndex(super.model.getTrendLineType() + 1);
		displayEquationBox.setSelected(super.model.isTrendLineDisplayEquation());
		displayRSquaredBox.setSelected(super.model.isTrendLineDisplayRSquared());
		automaticTextBox.setSelected(super.model.isTrendLineAutomaticText());
		automaticInterceptBox.setSelected(super.model.isTrendLineAutomaticIntercept());
	}

	// Locate the controls of this tab

	protected void initComponents()
	{
		super.initComponents();

		// combobox
		typeCombo = findComboBox(178);

		// editable fields
		orderField = findTextField(181);
		periodField = findTextField(183);
		forecastForwardField = findTextField(188);
		forecastBackwardField = findTextField(190);
		textField = findTextField(194);
		interceptField = findTextField(197);

		// display labels
		periodLabel = findLabel(182);
		orderLabel = findLabel(180);

		// panels
		interceptPanel = findGroupPanel(195);
		forecastPanel = findGroupPanel(186);

		// checkboxes
		displayEquationBox = findCheckBox(184);
		displayRSquaredBox = findCheckBox(185);
		automaticTextBox = findCheckBox(193);
		automaticInterceptBox = findCheckBox(196);
	}

	// Commits the control settings to the selected series' trendline settings

	protected void saveSettings() throws Throwable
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
				super.model.setTrendLineIntercept(parseDouble(interceptField),
						automaticInterceptBox.isSelected());
			}

			if (periodField.isEnabled())
			{
				resourceId = 63;
				super.model.setTrendLinePeriod(parseInt(periodField));
			}

			if (orderField.isEnabled())
			{
				resourceId = 64;
				super.model.setTrendLineOrder(parseInt(orderField));
			}

			// do not save forecast values if they were disabled
			if (forecastPanel.isEnabled())
			{
				resourceId = 65;
				super.model.setTrendLineForecastForward(parseDouble(forecastForwardField));
				super.model.setTrendLineForecastBackward(parseDouble(forecastBackwardField));
			}
		}
		catch (F1Exception ex)
		{
			reportInvalid(resourceId);
		}

		// array position 0 means "None" (-1 returned)

		short index = (short) (typeCombo.getSelectedIndex() - 1);
		super.model.setTrendLineType(index);
		super.model.setTrendLineDisplayEquation(displayEquationBox.isSelected());
		super.model.setTrendLineDisplayRSquared(displayRSquaredBox.isSelected());
		super.model.setTrendLineText(textField.getText(), automaticTextBox.isSelected());
	}
}
