/*
 * Edits the current sheet's name and the workbook's Lotus evaluation flag. relayout fetches the
 * text field and checkbox, populate fills them from bookModel, and apply writes both back. The
 * name field is returned as the dialog component.
 */
package com.f1j.swing.spreadsheet;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

class SheetNamePanel extends BasePanel {

	private JTextField sheetNameField;
	private JCheckBox lotusEvalBox;

	SheetNamePanel(PanelOwner owner) {
		super(owner, 496);
	}

	protected JComponent getDialogComponent() {
		return sheetNameField;
	}

	protected void populate() throws Throwable {
		sheetNameField.setText(super.bookModel
				.getSheetName(super.bookModel.getSheet()));
		lotusEvalBox.setSelected(super.bookModel.isLotusEvaluation());
	}

	protected void relayout() {
		super.relayout();
		sheetNameField = getTextField(194);
		lotusEvalBox = getCheckBox(493);
	}

	/**
	 * Writes the name to the sheet index from getSheet, the same index populate read the name
	 * from.
	 */
	protected void apply() throws Throwable {
		super.bookModel.setSheetName(super.bookModel.getSheet(),
				sheetNameField.getText());
		super.bookModel.setLotusEvaluation(lotusEvalBox
				.isSelected());
	}
}
