/*
 * Edits the data validation rule and message of the cell format through two scrollable text areas;
 * the rule area's text area is returned as the dialog component.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.CellFormat;
import com.menu.swing.tools.ScrollableTextArea;

import javax.swing.JComponent;

class ValidationPanel extends BasePanel {

	private ScrollableTextArea validationRuleField, validationTextField;

	ValidationPanel(PanelOwner owner) {
		super(owner, 522);
	}

	protected JComponent getDialogComponent() {
		return validationRuleField.getTextArea();
	}

	protected void populate() throws Throwable {
		CellFormat cellFormat = getCellFormat();
		validationRuleField.setText(cellFormat.getValidationRule());
		validationTextField.setText(cellFormat.getValidationText());
	}

	protected void relayout() {
		super.relayout();
		validationRuleField = getPair(545);
		validationTextField = getPair(59);
	}

	/**
	 * The rule is set together with the book and the active cell's row and column, while the
	 * message text is set by itself.
	 */
	protected void apply() throws Throwable {
		CellFormat cellFormat = getCellFormat();
		cellFormat.setValidationRule(super.bookModel.getBook(),
				validationRuleField.getText(), super.bookModel.getActiveRow(),
				super.bookModel.getActiveCol());
		cellFormat.setValidationText(validationTextField.getText());
	}

}
