/*
 * Mirrors twelve sheet option flags as checkboxes keyed by control ids 473 to 485, without 480.
 * populate sets each box from a SheetOptions getter through builder.setChecked, and apply reads
 * each one back through builder.endUpdate into the matching setter.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.SheetOptions;

class SheetViewFlagsPanel extends BasePanel {

	SheetViewFlagsPanel(PanelOwner owner) {
		super(owner, 494);
	}

	/**
	 * Each id here must pair with the same option in apply; adding a flag means adding it to both
	 * lists with one id.
	 */
	protected void populate() throws Throwable {
		SheetOptions sheetOptions = bookModel.getSheetViewInfo();
		builder.setChecked(473, sheetOptions
				.isShowGridlines());
		builder.setChecked(474, sheetOptions.isShowComments());
		builder.setChecked(475, sheetOptions.isLocked());
		builder.setChecked(476, sheetOptions.isJustified());
		builder.setChecked(477, sheetOptions.isShowFormulas());
		builder.setChecked(478, sheetOptions.isUnderlined());
		builder.setChecked(479, sheetOptions.isMerged());
		builder.setChecked(481, sheetOptions.isProtected());
		builder.setChecked(482, sheetOptions.isWrapText());
		builder.setChecked(483, sheetOptions.isBordered());
		builder.setChecked(484, sheetOptions.isShowNotes());
		builder.setChecked(485, sheetOptions.isShrinkToFit());
	}

	protected void apply() throws Throwable {
		SheetOptions sheetOptions = bookModel.getSheetViewInfo();
		sheetOptions.setShowGridlines(builder
				.endUpdate(473));
		sheetOptions.setShowComments(builder
				.endUpdate(474));
		sheetOptions.setLocked(builder
				.endUpdate(475));
		sheetOptions.setJustified(builder
				.endUpdate(476));
		sheetOptions.setShowFormulas(builder
				.endUpdate(477));
		sheetOptions.setUnderlined(builder
				.endUpdate(478));
		sheetOptions.setMerged(builder
				.endUpdate(479));
		sheetOptions.setProtected(builder
				.endUpdate(481));
		sheetOptions.setWrapText(builder
				.endUpdate(482));
		sheetOptions.setBordered(builder
				.endUpdate(483));
		sheetOptions.setShowNotes(builder
				.endUpdate(484));
		sheetOptions.setShrinkToFit(builder
				.endUpdate(485));
	}

}
