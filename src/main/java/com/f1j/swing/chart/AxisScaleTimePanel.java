/*
 * Edits a time axis scale: date fields for minimum, maximum and intersection, a unit combo with
 * its interval, tick frequencies, and the automatic, cross-between, reversed and cross-max flags.
 * While the page is built, getPage supplies DateField components for three layout slots. relayout
 * binds the other widgets and fills the unit combo, and populate copies the model into them
 * through loadRangeValues. apply writes back in a fixed order, then reloads. Each action event
 * reruns setup.
 */
package com.f1j.swing.chart;

import com.menu.swing.tools.AbstractDialogPanel;
import com.menu.swing.tools.DateField;
import com.elrevia.util.F1Exception;
import com.elrevia.util.StyleRecordReader;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class AxisScaleTimePanel extends OptionsPageBase {
	private DateField minimumField;
	private DateField maximumField;
	private DateField intersectionField;
	private JLabel intersectionLabel;
	private JCheckBox crossMaxCheck;
	private JCheckBox crossBetweenCheck;
	private JCheckBox reversedCheck;
	private JCheckBox automaticCheck;
	private JCheckBox automaticIntersectionCheck;
	private JComboBox unitCombo;
	private JTextField tickFrequencyField;
	private JTextField tickLabelFrequencyField;
	private JTextField unitIntervalField;
	private JPanel rangePanel;
	private JPanel unitPanel;

	AxisScaleTimePanel(ChartPageBase adapter) {
		super(adapter, 112);
	}

	public void actionPerformed(ActionEvent event) {
		// Choosing a unit overwrites the interval field with that unit's default: index 0 gives
		// 21600, 1 gives 1440, 2 gives 24, and any other index keeps 1. A custom interval the user
		// typed is replaced.
		if(event.getSource() == this.unitCombo) {
			int interval = 1;
			switch(this.unitCombo.getSelectedIndex()) {
				case 0:
					interval = 21600;
					break;
				case 1:
					interval = 1440;
					break;
				case 2:
					interval = 24;
			}

			this.unitIntervalField.setText(Integer.toString(interval));
		}

		this.setup();
		super.actionPerformed(event);
	}

	public JComponent getPage(StyleRecordReader reader) {
		// Slots 51, 168 and 170 get DateFields built with 10, and all other slots come from the
		// base builder. The three date fields are assigned only here, so these slots must be built
		// before setup, populate or apply read them.
		switch(reader.fontIndex) {
			case 51:
				this.intersectionField = new DateField(this.getAdapter(), 10);
				return this.intersectionField;
			case 168:
				this.minimumField = new DateField(this.getAdapter(), 10);
				return this.minimumField;
			case 170:
				this.maximumField = new DateField(this.getAdapter(), 10);
				return this.maximumField;
			default:
				return super.getPage(reader);
		}
	}

	protected void setup() {
		boolean manual = !this.automaticCheck.isSelected();
		// The range and unit groups are enabled only while automatic is off. The intersection
		// follows the automatic-intersection box, and cross-between follows the model's
		// usesCrossBetween.
		AbstractDialogPanel.setEnabledRecursive(this.rangePanel, manual);
		AbstractDialogPanel.setEnabledRecursive(this.unitPanel, manual);
		this.intersectionLabel.setEnabled(!this.automaticIntersectionCheck.isSelected());
		this.intersectionField.setEnabled(!this.automaticIntersectionCheck.isSelected());
		this.crossBetweenCheck.setEnabled(this.chartModel.usesCrossBetween());
	}

	protected void populate() throws Throwable {
		this.loadRangeValues();
		this.intersectionField.setValue(this.chartModel.getAxisScaleIntersection());
		this.automaticIntersectionCheck.setSelected(this.chartModel.isAxisScaleAutomaticIntersection());
		this.automaticCheck.setSelected(this.chartModel.isAxisScaleAutomatic());
		this.crossBetweenCheck.setSelected(this.chartModel.isAxisScaleCrossBetween());
		this.reversedCheck.setSelected(this.chartModel.isAxisScaleReversed());
		this.crossMaxCheck.setSelected(this.chartModel.isAxisScaleCrossMax());
	}

	protected void relayout() {
		super.relayout();
		this.intersectionLabel = this.getLabel(50);
		this.automaticIntersectionCheck = this.getCheckBox(165);
		this.reversedCheck = this.getCheckBox(43);
		this.crossBetweenCheck = this.getCheckBox(44);
		this.crossMaxCheck = this.getCheckBox(45);
		this.automaticCheck = this.getCheckBox(166);
		this.unitCombo = this.getComboBox(172);
		this.rangePanel = this.getPanel(12);
		this.unitPanel = this.getPanel(28);
		this.tickFrequencyField = this.getTextField(47);
		this.tickLabelFrequencyField = this.getTextField(49);
		this.unitIntervalField = this.getTextField(174);
		this.builder.setItems(this.unitCombo, 113);
	}

	/**
	 * Also called at the end of apply, so the widgets show what the model holds after the write.
	 */
	private void loadRangeValues() throws Throwable {
		this.minimumField.setValue(this.chartModel.getAxisScaleMinimum());
		this.maximumField.setValue(this.chartModel.getAxisScaleMaximum());
		this.tickFrequencyField.setText(Integer.toString(this.chartModel.getAxisScaleTickFrequency()));
		this.tickLabelFrequencyField.setText(Integer.toString(this.chartModel.getAxisScaleTickLabelFrequency()));
		// The model's unit value is used directly as the combo index, so the items loaded from 113
		// must be in the model's unit order.
		this.unitCombo.setSelectedIndex(this.chartModel.getAxisScaleUnit());
		this.unitIntervalField.setText(Integer.toString(this.chartModel.getAxisScaleUnitInterval()));
	}

	protected void apply() throws Throwable {
		boolean automatic = this.automaticCheck.isSelected();
		this.chartModel.setAxisScaleAutomatic(automatic);
		int errorField = 0;

		try {
			if(automatic == false) {
				// Holds 53 during the unit/interval and tick-frequency writes and 62 during the
				// range write. On an F1Exception the later setters in the block are skipped and
				// setSelected receives the recorded value.
				errorField = 53;
				this.chartModel.setAxisScaleUnitAndInterval((short)this.unitCombo.getSelectedIndex(), this.parseInt(this.unitIntervalField));
				// Assigned before the range write, so if that write fails focusTarget already
				// names the minimum field.
				this.focusTarget = this.minimumField;
				errorField = 62;
				this.chartModel.setAxisScaleValueRange(this.minimumField.getValue(), this.maximumField.getValue());
				errorField = 53;
				this.chartModel.setAxisScaleTickFrequency(this.parseInt(this.tickFrequencyField));
				this.chartModel.setAxisScaleTickLabelFrequency(this.parseInt(this.tickLabelFrequencyField));
			}
		} catch (F1Exception e) {
			this.setSelected(errorField);
		}

		boolean automaticIntersection = this.automaticIntersectionCheck.isSelected();
		// With automatic intersection the date field is not read; 1.0 is passed along with true.
		this.chartModel.setAxisScaleIntersection(automaticIntersection?1.0D:this.intersectionField.getValue(), automaticIntersection);
		this.chartModel.setAxisScaleCrossBetween(this.crossBetweenCheck.isSelected());
		this.chartModel.setAxisScaleReversed(this.reversedCheck.isSelected());
		this.chartModel.setAxisScaleCrossMax(this.crossMaxCheck.isSelected());
		this.loadRangeValues();
	}
}
