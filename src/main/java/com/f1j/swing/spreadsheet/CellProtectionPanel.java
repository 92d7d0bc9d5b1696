/*
 * Shows and sets the locked and hidden flags of the cell format: relayout fetches checkboxes 528
 * and 529, populate copies the format's flags into them, and apply writes the checkbox states
 * back, so relayout must run first.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.CellFormat;

import javax.swing.JCheckBox;

class CellProtectionPanel extends BasePanel {

	private JCheckBox lockedBox;
	private JCheckBox hiddenBox;

	CellProtectionPanel(PanelOwner owner) {
		super(owner, 513);
	}

	protected void populate() throws Throwable {
		CellFormat cellFormat = getCellFormat();
		lockedBox.setSelected(cellFormat.isLocked());
		hiddenBox.setSelected(cellFormat.isHidden());
	}

	protected void relayout() {
		super.relayout();
		lockedBox = getCheckBox(528);
		hiddenBox = getCheckBox(529);
	}

	protected void apply() throws Throwable {
		CellFormat cellFormat = getCellFormat();
		cellFormat.setLocked(lockedBox.isSelected());
		cellFormat.setHidden(hiddenBox.isSelected());
	}
}
