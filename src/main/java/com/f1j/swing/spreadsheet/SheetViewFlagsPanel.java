package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.SheetOptions;

/**
 * Page of on/off sheet options, each tied to a checkbox control id from 473 to 485.
 */
class SheetViewFlagsPanel extends BasePanel {

	SheetViewFlagsPanel(PanelOwner owner) {
		super(owner, 494);
	}

	protected void updateFromFormat() throws Throwable {
		SheetOptions sheetOptions = sheetView.getSheetViewInfo();
		controls.setChecked(473, sheetOptions
				.isShowGridlines());
		controls.setChecked(474, sheetOptions.isShowComments());
		controls.setChecked(475, sheetOptions.isLocked());
		controls.setChecked(476, sheetOptions.isJustified());
		controls.setChecked(477, sheetOptions.isShowFormulas());
		controls.setChecked(478, sheetOptions.isUnderlined());
		controls.setChecked(479, sheetOptions.isMerged());
		controls.setChecked(481, sheetOptions.isProtected());
		controls.setChecked(482, sheetOptions.isWrapText());
		controls.setChecked(483, sheetOptions.isBordered());
		controls.setChecked(484, sheetOptions.isShowNotes());
		controls.setChecked(485, sheetOptions.isShrinkToFit());
	}

	/**
	 * Writes go to the object returned by getSheetViewInfo; each control id here must match the
	 * one read in updateFromFormat.
	 */
	protected void applyToFormat() throws Throwable {
		SheetOptions sheetOptions = sheetView.getSheetViewInfo();
		sheetOptions.setShowGridlines(controls
				.isChecked(473));
		sheetOptions.setShowComments(controls
				.isChecked(474));
		sheetOptions.setLocked(controls
				.isChecked(475));
		sheetOptions.setJustified(controls
				.isChecked(476));
		sheetOptions.setShowFormulas(controls
				.isChecked(477));
		sheetOptions.setUnderlined(controls
				.isChecked(478));
		sheetOptions.setMerged(controls
				.isChecked(479));
		sheetOptions.setProtected(controls
				.isChecked(481));
		sheetOptions.setWrapText(controls
				.isChecked(482));
		sheetOptions.setBordered(controls
				.isChecked(483));
		sheetOptions.setShowNotes(controls
				.isChecked(484));
		sheetOptions.setShrinkToFit(controls
				.isChecked(485));
	}

}
