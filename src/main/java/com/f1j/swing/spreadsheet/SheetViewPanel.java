/*
 * Edits the sheet's view settings: the display checkboxes, the two scroll bar combos, the zoom
 * scale and the visible cell range. populate fills the controls from SheetOptions and bookModel,
 * apply parses the scale and the range text and writes everything back, and relayout must first
 * fetch the controls and fill both combos from item list 23.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.ColumnLabelWriter;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.SheetOptions;
import com.elrevia.util.F1Exception;
import com.elrevia.util.TextBuffer;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

class SheetViewPanel extends BasePanel {

	private JCheckBox showFormulasBox, showGridLinesBox, showZeroValuesBox,
			showRowHeadingBox, showColHeadingBox, showOutlinesBox;
	private JTextField scaleField, rangeField;
	private JComboBox hScrollCombo, vScrollCombo;

	SheetViewPanel(PanelOwner owner) {
		super(owner, 523);
	}

	protected void populate() throws Throwable {
		SheetOptions sheetOptions = super.bookModel.getSheetViewInfo();
		showFormulasBox.setSelected(sheetOptions.isSelected());
		showGridLinesBox.setSelected(sheetOptions.isActive());
		showZeroValuesBox.setSelected(sheetOptions.isEnabled());
		showRowHeadingBox.setSelected(sheetOptions.isVisible());
		showColHeadingBox.setSelected(sheetOptions.isFrozen());
		hScrollCombo.setSelectedIndex(sheetOptions.getBorderStyle());
		vScrollCombo.setSelectedIndex(sheetOptions.getBorderColor());
		scaleField.setText(Integer.toString(sheetOptions.getZoom()));
		// Each label is what ColumnLabelWriter writes for the stored row value, followed by the
		// stored column value plus one.
		TextBuffer buffer = new TextBuffer();
		int col = sheetOptions.getFirstColumn();
		int row = sheetOptions.getFirstRow();
		ColumnLabelWriter.appendColumnLabel(row, buffer);
		buffer.append(col + 1);
		String firstLabel = buffer.toString();
		buffer.clear();
		col = sheetOptions.getMaxColumn();
		row = sheetOptions.getMaxRow();
		ColumnLabelWriter.appendColumnLabel(row, buffer);
		buffer.append(col + 1);
		String secondLabel = buffer.toString();
		// A range that covers a single cell shows one label; otherwise it shows "first:second".
		if (firstLabel.equals(secondLabel)) {
			rangeField.setText(firstLabel);
		} else {
			rangeField.setText(new StringBuffer(String.valueOf(firstLabel))
					.append(":").append(secondLabel).toString());
		}
		showOutlinesBox.setSelected(super.bookModel.isShowOutlines());
	}

	protected void relayout() {
		super.relayout();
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
		builder.setItems(hScrollCombo, 23);
		builder.setItems(vScrollCombo, 23);
	}

	/**
	 * nID is set before parsing so that a failed scale parse is reported with message 414, and
	 * apply then goes on to the range.
	 */
	protected void apply() throws Throwable {
		int nID = 0;
		try {
			nID = 414;
			super.bookModel.setViewScale(parseInt(scaleField));
		} catch (F1Exception f1Exception) {
			reportError(new Exception(getString(nID)));
		}
		focusTarget = rangeField;
		RangeList rangeList = super.bookModel.getSSView().getRegion(
				rangeField.getText(), super.bookModel.getBook().getGroup()
						.getFormatInfo());
		// The region text must parse to exactly one range, otherwise error 0xe is thrown.
		if (rangeList.size() != 1) {
			throwError((short) 0xe);
		}
		CellRange suCellRange = rangeList.endUpdate(0);
		// The range's column fields feed the row bounds here, and its row fields feed the column
		// bounds below.
		int row1 = suCellRange.firstCol;
		int row2 = suCellRange.lastCol;
		// The order is chosen so that min never passes max in between. Example: current rows 0..10
		// and new 20..30 give 20 > 10, so max becomes 30 before min becomes 20.
		if (row1 <= super.bookModel.getMaxRow()) {
			super.bookModel.setMinRow(row1);
			super.bookModel.setMaxRow(row2);
		} else {
			super.bookModel.setMaxRow(row2);
			super.bookModel.setMinRow(row1);
		}
		int col1 = suCellRange.firstRow;
		int col2 = suCellRange.lastRow;
		if (col1 <= super.bookModel.getMaxCol()) {
			super.bookModel.setMinCol(col1);
			super.bookModel.setMaxCol(col2);
		} else {
			super.bookModel.setMaxCol(col2);
			super.bookModel.setMinCol(col1);
		}
		super.bookModel.setShowFormulas(showFormulasBox.isSelected());
		super.bookModel.setShowGridLines(showGridLinesBox
				.isSelected());
		super.bookModel.setShowZeroValues(showZeroValuesBox
				.isSelected());
		super.bookModel.setShowRowHeading(showRowHeadingBox
				.isSelected());
		super.bookModel.setShowColHeading(showColHeadingBox
				.isSelected());
		super.bookModel.setShowHScrollBar((short) hScrollCombo
				.getSelectedIndex());
		super.bookModel.setShowVScrollBar((short) vScrollCombo
				.getSelectedIndex());
		super.bookModel.setShowOutlines(showOutlinesBox.isSelected());
	}
}
