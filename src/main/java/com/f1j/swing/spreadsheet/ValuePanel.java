package com.f1j.swing.spreadsheet;

import com.elrevia.paint.GridMetrics;
import com.menu.swing.tools.FillPanel;
import com.elrevia.util.ControlSpec;

import javax.swing.JComponent;

/**
 * Page that loads and applies the value setting through a FillPanel built from spec kind 60.
 */
class ValuePanel extends BasePanel {

	private FillPanel valueControl;
	private GridMetrics colorConverter;

	ValuePanel(PanelOwner owner) {
		super(owner, 95);
		colorConverter = owner.getAdapter().getView().getGridMetrics();
	}

	public JComponent createComponent(ControlSpec spec) {
		if (spec.kind == 60) {
			valueControl = getFillPanel(4334);
			return valueControl;
		} else {
			return super.createComponent(spec);
		}
	}

	/**
	 * valueControl is only set in createComponent, so this page must have built its component
	 * first.
	 */
	protected void updateFromFormat() throws Throwable {
		valueControl.loadFromFormat(getFormatTarget());
	}

	protected void applyToFormat() throws Throwable {
		valueControl.applyToFormat(getFormatTarget());
	}
}
