/*
 * Edits a value axis scale: minimum, maximum, major and minor divisions, intersection, and the
 * automatic, logarithmic, reversed and cross-max flags. relayout binds the widgets from the layout
 * and populate loads them from the chart model. setup greys out the groups that the checked flags
 * make automatic. apply writes everything back in a fixed order, then reloads the range fields
 * from the model. Each action event reruns setup before the base handler sees it.
 */
package com.f1j.swing.chart;

import com.menu.swing.tools.AbstractDialogPanel;
import com.menu.swing.tools.TitledPanel;
import com.elrevia.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class AxisScaleLinearPanel extends OptionsPageBase {
	private JLabel intersectionLabel;
	/**
	 * Looked up and hidden in relayout; nothing else in this class reads it.
	 */
	private JLabel unusedLabel;
	private JTextField minimumField;
	private JTextField maximumField;
	private JTextField majorDivisionsField;
	private JTextField minorDivisionsField;
	private JTextField intersectionField;
	private JTextField unusedField;
	private JCheckBox automaticCheck;
	private JCheckBox automaticIntersectionCheck;
	private JCheckBox logarithmicCheck;
	private JCheckBox reversedCheck;
	private JCheckBox crossMaxCheck;
	private JPanel rangePanel;
	private TitledPanel scalePanel;

	AxisScaleLinearPanel(ChartPageBase adapter) {
		super(adapter, 116);
	}

	public void actionPerformed(ActionEvent event) {
		// Runs for every action event, whatever its source, so the enabled states follow the
		// checkboxes as they are clicked.
		this.setup();
		super.actionPerformed(event);
	}

	protected void setup() {
		// The range group is enabled only while automatic is off, and the scale group only while
		// logarithmic is off. The intersection label and field are enabled only while automatic
		// intersection is off.
		AbstractDialogPanel.setEnabledRecursive(this.rangePanel, !this.automaticCheck.isSelected());
		AbstractDialogPanel.setEnabledRecursive(this.scalePanel, !this.logarithmicCheck.isSelected());
		this.intersectionLabel.setEnabled(!this.automaticIntersectionCheck.isSelected());
		this.intersectionField.setEnabled(!this.automaticIntersectionCheck.isSelected());
	}

	protected void populate() throws Throwable {
		this.loadRangeValues();
		this.intersectionField.setText(Double.toString(this.chartModel.getAxisScaleIntersection()));
		this.automaticCheck.setSelected(this.chartModel.isAxisScaleAutomatic());
		this.automaticIntersectionCheck.setSelected(this.chartModel.isAxisScaleAutomaticIntersection());
		this.logarithmicCheck.setSelected(this.chartModel.isAxisScaleLogarithmic());
		this.reversedCheck.setSelected(this.chartModel.isAxisScaleReversed());
		this.crossMaxCheck.setSelected(this.chartModel.isAxisScaleCrossMax());
	}

	/**
	 * Shared by populate and apply. Because apply calls it last, the fields show what the model
	 * holds after the write, including when automatic is on and no manual values were sent.
	 */
	private void loadRangeValues() throws F1Exception {
		this.minimumField.setText(Double.toString(this.chartModel.getAxisScaleMinimum()));
		this.maximumField.setText(Double.toString(this.chartModel.getAxisScaleMaximum()));
		this.majorDivisionsField.setText(Integer.toString(this.chartModel.getAxisScaleMajorDivisions()));
		this.minorDivisionsField.setText(Integer.toString(this.chartModel.getAxisScaleMinorDivisions()));
	}

	protected void relayout() {
		super.relayout();
		this.rangePanel = this.getPanel(12);
		this.scalePanel = getCustomPanel(16);
		this.intersectionLabel = this.getLabel(50);
		this.unusedLabel = this.getLabel(200);
		this.unusedLabel.setVisible(false);
		this.minimumField = this.getTextField(168);
		this.maximumField = this.getTextField(170);
		this.majorDivisionsField = this.getTextField(203);
		this.minorDivisionsField = this.getTextField(205);
		this.intersectionField = this.getTextField(51);
		this.unusedField = this.getTextField(201);
		this.unusedField.setVisible(false);
		this.automaticCheck = this.getCheckBox(166);
		this.automaticIntersectionCheck = this.getCheckBox(165);
		this.logarithmicCheck = this.getCheckBox(199);
		this.reversedCheck = this.getCheckBox(43);
		this.crossMaxCheck = this.getCheckBox(45);
	}

	protected void apply() throws Throwable {
		// Logarithmic and automatic are written before the range, so the range and divisions are
		// set after the model already has the new mode.
		boolean logarithmic = this.logarithmicCheck.isSelected();
		this.chartModel.setAxisScaleLogarithmic(logarithmic);
		boolean automatic = this.automaticCheck.isSelected();
		this.chartModel.setAxisScaleAutomatic(automatic);
		// Records which group was being written when an F1Exception occurs: 62 while setting the
		// range and 61 while setting the divisions. The catch passes it to setSelected. A failure
		// on the range also skips both division setters.
		int errorField = 0;

		try {
			// With automatic on, the manual range and divisions are not sent to the model at all.
			if(automatic == false) {
				errorField = 62;
				this.chartModel.setAxisScaleValueRange(this.parseField(this.minimumField), this.parseField(this.maximumField));
				errorField = 61;
				this.chartModel.setAxisScaleMajorDivisions(this.parseInt(this.majorDivisionsField));
				this.chartModel.setAxisScaleMinorDivisions(this.parseInt(this.minorDivisionsField));
			}
		} catch (F1Exception e) {
			this.setSelected(errorField);
		}

		boolean automaticIntersection = this.automaticIntersectionCheck.isSelected();
		// With automatic intersection the field is not parsed; 1.0 is passed along with true. A
		// parse failure here is outside the try, so it propagates out of apply.
		this.chartModel.setAxisScaleIntersection(automaticIntersection?1.0D:this.parseField(this.intersectionField), automaticIntersection);
		this.chartModel.setAxisScaleReversed(this.reversedCheck.isSelected());
		this.chartModel.setAxisScaleCrossMax(this.crossMaxCheck.isSelected());
		this.loadRangeValues();
	}
}
