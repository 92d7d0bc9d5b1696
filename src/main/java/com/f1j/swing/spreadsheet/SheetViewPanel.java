package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.ColumnLabelWriter;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.SheetOptions;
import com.menu.swing.tools.DialogPage;
import com.elrevia.util.F1Exception;
import com.elrevia.util.TextBuffer;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Page for sheet view options: display flags, scroll bar modes, zoom and the visible range.
 */
class SheetViewPanel extends BasePanel {

	private JCheckBox showFormulasBox, showGridLinesBox, showZeroValuesBox,
			showRowHeadingBox, showColHeadingBox, showOutlinesBox;
	private JTextField scaleField, rangeField;
	private JComboBox hScrollCombo, vScrollCombo;

	SheetViewPanel(PanelOwner owner) {
		super(owner, 523);
	}

	protected void updateFromFormat() throws Throwable {
		SheetOptions sheetOptions = super.sheetView.getSheetViewInfo();
		showFormulasBox.setSelected(sheetOptions.isSelected());
		showGridLinesBox.setSelected(sheetOptions.isActive());
		showZeroValuesBox.setSelected(sheetOptions.isEnabled());
		showRowHeadingBox.setSelected(sheetOptions.isVisible());
		showColHeadingBox.setSelected(sheetOptions.isFrozen());
		hScrollCombo.setSelectedIndex(sheetOptions.getBorderStyle());
		vScrollCombo.setSelectedIndex(sheetOptions.getBorderColor());
		scaleField.setText(Integer.toString(sheetOptions.getZoom()));
		TextBuffer buffer = new TextBuffer();
		int col = sheetOptions.getFirstColumn();
		int row = sheetOptions.getFirstRow();
		// The range is shown as one label when first and last cell match, else as "first:last".
		ColumnLabelWriter.appendColumnLabel(row, buffer);
		buffer.append(col + 1);
		String firstLabel = buffer.toString();
		buffer.clear();
		col = sheetOptions.getMaxColumn();
		row = sheetOptions.getMaxRow();
		ColumnLabelWriter.appendColumnLabel(row, buffer);
		buffer.append(col + 1);
		String secondLabel = buffer.toString();
		if (firstLabel.equals(secondLabel)) {
			rangeField.setText(firstLabel);
		} else {
			rangeField.setText(new StringBuffer(String.valueOf(firstLabel))
					.append(":").append(secondLabel).toString());
		}
		showOutlinesBox.setSelected(super.sheetView.isShowOutlines());
	}

	protected void createControls() {
		super.createControls();
		showFormulasBox = getCheckBox(410);
		showGridLinesBox = getCheckBox(538);
		showZeroValuesBox = getCheckBox(547);
		showRowHeadingBox = getCheckBox(539);
		showColHeadingBox = getCheckBox(548);
		showOutlinesBox = getCheckBox(549);
		scaleField = getTextField(556);
		rangeField = getTextField(558);
		hScrollCombo = getComboBox(552);
		vScrollCombo = getComboBox(554);
		// Both scroll combos share list 23, and the selected index is stored as the scroll bar
		// mode.
		super.controls.fillComboBox(hScrollCombo, 23);
		super.controls.fillComboBox(vScrollCombo, 23);
	}

	/**
	 * A bad zoom is reported under message 414 and the rest still applies; a range text that is
	 * not exactly one range raises error 0xe.
	 */
	protected void applyToFormat() throws Throwable {
		int nID = 0;
		try {
			nID = 414;
			super.sheetView.setViewScale(getIntValue(scaleField));
		} catch (F1Exception f1Exception) {
			reportError(nID);
		}
		((DialogPage) this).errorField = rangeField;
		RangeList rangeList = super.sheetView.getSSView().parseRangeList(
				rangeField.getText(), super.sheetView.getBook().getGroup()
						.getLocaleInfo());
		if (rangeList.getCount() != 1) {
			raiseError((short) 0xe);
		}
		CellRange suCellRange = rangeList.get(0);
		int row1 = suCellRange.row1;
		int row2 = suCellRange.row2;
		// If the new first row lies past the current maximum, the maximum is raised first so the
		// minimum never passes it; e.g. current rows 0..10, new 20..30 sets max 30 then min 20.
		if (row1 <= super.sheetView.getMaxRow()) {
			super.sheetView.setMinRow(row1);
			super.sheetView.setMaxRow(row2);
		} else {
			super.sheetView.setMaxRow(row2);
			super.sheetView.setMinRow(row1);
		}
		int col1 = suCellRange.col1;
		int col2 = suCellRange.col2;
		// Same ordering for columns, keeping min <= max at every step.
		if (col1 <= super.sheetView.getMaxCol()) {
			super.sheetView.setMinCol(col1);
			super.sheetView.setMaxCol(col2);
		} else {
			super.sheetView.setMaxCol(col2);
			super.sheetView.setMinCol(col1);
		}
		super.sheetView.setShowFormulas(showFormulasBox.isSelected());
		super.sheetView.setShowGridLines(showGridLinesBox
				.isSelected());
		super.sheetView.setShowZeroValues(showZeroValuesBox
				.isSelected());
		super.sheetView.setShowRowHeading(showRowHeadingBox
				.isSelected());
		super.sheetView.setShowColHeading(showColHeadingBox
				.isSelected());
		super.sheetView.setShowHScrollBar((short) hScrollCombo
				.getSelectedIndex());
		super.sheetView.setShowVScrollBar((short) vScrollCombo
				.getSelectedIndex());
		super.sheetView.setShowOutlines(showOutlinesBox.isSelected());
	}
}
