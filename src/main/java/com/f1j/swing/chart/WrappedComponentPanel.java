/*
 * Wraps an AlignmentPanel built from the given component id in layout 83. It loads the current
 * format into the panel on populate and copies the panel back on apply.
 */
package com.f1j.swing.chart;

import com.menu.swing.tools.AlignmentPanel;
import com.elrevia.util.StyleRecordReader;

import javax.swing.JComponent;

class WrappedComponentPanel extends OptionsPageBase {
	private AlignmentPanel stackedButton;
	private int componentId;

	WrappedComponentPanel(ChartPageBase adapter, int componentId) {
		super(adapter, 83);
		this.componentId = componentId;
	}

	public JComponent getPage(StyleRecordReader reader) {
		switch(reader.fontIndex) {
			case 7:
				// Built from componentId with 532 and 533. populate and apply use this field, so
				// slot 7 must be built before either runs.
				this.stackedButton = this.getCell(this.componentId, 532, 533);
				return this.stackedButton;
			default:
				return super.getPage(reader);
		}
	}

	protected void populate() throws Throwable {
		this.stackedButton.loadFromFormat(this.format);
	}

	protected void apply() throws Throwable {
		this.stackedButton.applyToFormat(this.format);
	}
}
