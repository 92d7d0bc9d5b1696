/*
 * Control 60 is created only when getPage builds it from list model 4334. populate and apply then
 * pass the format from getFormat into and out of it, so getPage must run before either.
 */
package com.f1j.swing.spreadsheet;

import com.elrevia.paint.GridMetrics;
import com.menu.swing.tools.PatternPanel;
import com.elrevia.util.StyleRecordReader;

import javax.swing.JComponent;

/**
 * Page that loads and applies the value setting through a PatternPanel built from control 60.
 */
class ValuePanel extends BasePanel {

	private PatternPanel valueControl;
	private GridMetrics colorConverter;

	ValuePanel(PanelOwner owner) {
		super(owner, 95);
		colorConverter = owner.getAdapter().getPalette();
	}

	public JComponent getPage(StyleRecordReader spec) {
		if (spec.fontIndex == 60) {
			valueControl = getListModel(4334);
			return valueControl;
		} else {
			return super.getPage(spec);
		}
	}

	protected void populate() throws Throwable {
		valueControl.loadFromFormat(getFormat());
	}

	protected void apply() throws Throwable {
		valueControl.applyToFormat(getFormat());
	}
}
