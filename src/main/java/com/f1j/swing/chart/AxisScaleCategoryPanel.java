/*
 * Edits the scale of a category axis: populate copies the tick frequency, tick-label frequency,
 * intersection and three flags from the shared chart model into widgets, and apply writes them
 * back. relayout assigns every widget field, so it must run before setup, populate or apply.
 */
package com.f1j.swing.chart;

import com.elrevia.util.F1Exception;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

class AxisScaleCategoryPanel extends OptionsPageBase {
	private JTextField tickFrequencyField;
	private JTextField tickLabelFrequencyField;
	private JTextField intersectionField;
	private JCheckBox crossBetweenCheck;
	private JCheckBox reversedCheck;
	private JCheckBox crossMaxCheck;

	AxisScaleCategoryPanel(ChartPageBase adapter) {
		super(adapter, 88);
	}

	protected void setup() {
		// The cross-between box is editable only when the chart model reports that it uses
		// cross-between.
		this.crossBetweenCheck.setEnabled(this.chartModel.usesCrossBetween());
	}

	protected void populate() throws Throwable {
		this.tickFrequencyField.setText(Integer.toString(this.chartModel.getAxisScaleTickFrequency()));
		this.tickLabelFrequencyField.setText(Integer.toString(this.chartModel.getAxisScaleTickLabelFrequency()));
		// The model holds the intersection as a double, but it is shown cut to an int, so 2.7
		// appears as 2.
		this.intersectionField.setText(Integer.toString((int)this.chartModel.getAxisScaleIntersection()));
		this.crossBetweenCheck.setSelected(this.chartModel.isAxisScaleCrossBetween());
		this.reversedCheck.setSelected(this.chartModel.isAxisScaleReversed());
		this.crossMaxCheck.setSelected(this.chartModel.isAxisScaleCrossMax());
	}

	protected void relayout() {
		super.relayout();
		this.reversedCheck = this.getCheckBox(43);
		this.crossBetweenCheck = this.getCheckBox(44);
		this.crossMaxCheck = this.getCheckBox(45);
		this.tickFrequencyField = this.getTextField(47);
		this.tickLabelFrequencyField = this.getTextField(49);
		this.intersectionField = this.getTextField(51);
	}

	protected void apply() throws Throwable {
		try {
			this.chartModel.setAxisScaleTickFrequency(this.parseInt(this.tickFrequencyField));
			this.chartModel.setAxisScaleTickLabelFrequency(this.parseInt(this.tickLabelFrequencyField));
			this.chartModel.setAxisScaleIntersection((double)this.parseInt(this.intersectionField), false);
		} catch (F1Exception e) {
			// If any numeric value fails with an F1Exception, the remaining numeric setters are
			// skipped and setSelected receives 53. The three checkbox values below are still
			// written.
			this.setSelected(53);
		}

		this.chartModel.setAxisScaleCrossBetween(this.crossBetweenCheck.isSelected());
		this.chartModel.setAxisScaleReversed(this.reversedCheck.isSelected());
		this.chartModel.setAxisScaleCrossMax(this.crossMaxCheck.isSelected());
	}
}
