package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.CellFormat;
import com.menu.swing.tools.ScrollableTextArea;

import javax.swing.JComponent;

/**
 * Page for a cell's validation rule and its text.
 */
class ValidationPanel extends BasePanel {

	private ScrollableTextArea validationRuleField, validationTextField;

	ValidationPanel(PanelOwner owner) {
		super(owner, 522);
	}

	protected JComponent createComponent() {
		return validationRuleField.getTextArea();
	}

	protected void updateFromFormat() throws Throwable {
		CellFormat cellFormat = getCellFormat();
		validationRuleField.setText(cellFormat.getValidationRule());
		validationTextField.setText(cellFormat.getValidationText());
	}

	protected void createControls() {
		super.createControls();
		validationRuleField = getScrollableTextArea(545);
		validationTextField = getScrollableTextArea(59);
	}

	/**
	 * The rule is parsed relative to the active cell, so relative references depend on which cell
	 * is active when applied.
	 */
	protected void applyToFormat() throws Throwable {
		CellFormat cellFormat = getCellFormat();
		cellFormat.setValidationRule(super.sheetView.getBook(),
				validationRuleField.getText(), super.sheetView.getActiveRow(),
				super.sheetView.getActiveCol());
		cellFormat.setValidationText(validationTextField.getText());
	}

}
