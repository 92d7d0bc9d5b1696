package com.f1j.swing.spreadsheet;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Page for the current sheet's name and the Lotus evaluation flag.
 */
class SheetNamePanel extends BasePanel {

	private JTextField sheetNameField;
	private JCheckBox lotusEvalBox;

	SheetNamePanel(PanelOwner owner) {
		super(owner, 496);
	}

	protected JComponent createComponent() {
		return sheetNameField;
	}

	protected void updateFromFormat() throws Throwable {
		sheetNameField.setText(super.sheetView
				.getSheetName(super.sheetView.getSheet()));
		lotusEvalBox.setSelected(super.sheetView.isLotusEvaluation());
	}

	protected void createControls() {
		super.createControls();
		sheetNameField = getTextField(194);
		lotusEvalBox = getCheckBox(493);
	}

	/**
	 * The name is written before the flag; if setting the name throws, the flag is not applied.
	 */
	protected void applyToFormat() throws Throwable {
		super.sheetView.setSheetName(super.sheetView.getSheet(),
				sheetNameField.getText());
		super.sheetView.setLotusEvaluation(lotusEvalBox
				.isSelected());
	}
}
