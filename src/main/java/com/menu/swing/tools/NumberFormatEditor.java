/*
 * Edits a number format code: a text field holds the code, a type list picks a row of codes shown
 * in a second list, and a check box can disable both side panels. Typing in the field, picking a
 * listed code or an action event all reach actionPerformed, which updates the panels, parses the
 * code under the adapter lock, formats a sample number into a buffer that paintPreview draws, and
 * fires a change. Choosing a type only refills the code list through applyRow. loadFormat fills
 * the controls from a Format, and applyFormat writes the committed code back.
 */
package com.menu.swing.tools;

import com.f1j.awt.Adapter;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Font2;
import com.elrevia.paint.Bounds;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Format;
import com.elrevia.util.Group;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.CellStyle;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.FormatSample;
import com.elrevia.util.TextCursor;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;

public class NumberFormatEditor extends FormatPanel {
	private JCheckBox toggleBox;
	private JTextField formatField;
	private SortableList typeCombo;
	private SortableList localeList;

	// Panels
	private JPanel leftPanel;
	private JPanel rightPanel;

	// Rows for the combo box
	private Object[] formatRows;
	private Bounds sampleBounds;

	// Sample values
	private ResettableCharBuffer sampleStyle;
	private FormatSample sampleValue;

	// Preview font
	private Font2 previewFont;
	private CellStyle formatter;
	private String formatCode;
	/**
	 * Last type row applied; starting at -1 makes the first selection always apply, and
	 * valueChanged ignores a reselection of the same row.
	 */
	int lastRow;

	public NumberFormatEditor(Adapter adapter, int checkBoxStyle,
			Object[] formatRows) {
		lastRow = -1;
		initialize(adapter, checkBoxStyle, formatRows);
	}

	public void actionPerformed(ActionEvent event) {
		updatePanels();
		// The preview refreshes only when the code parsed; on failure sampleStyle keeps the
		// previous text, yet listeners are still notified.
		if (commitFormat()) {
			refresh();
		}
		fireChanged();
	}

	void updatePanels() {
		// Both panels are enabled exactly when the check box is cleared.
		boolean e = !toggleBox.isSelected();
		FloatingDialog.setEnabledRecursive(leftPanel, e);
		FloatingDialog.setEnabledRecursive(rightPanel, e);
	}

	// Applies the given row to the format code list
	void applyRow(int row) {
		// formatRows[row] must be a String[]; if several entries equal the field text, the last
		// one ends up selected, and with no match the selection is left as set here.
		localeList.setItemArray((String[]) formatRows[row]);
		int j = localeList.getCount();
		for (int i = 0; i < j; i++) {
			if (formatField.getText().equals(localeList.getItem(i))) {
				localeList.setSelectedIndex(i);
				localeList.ensureVisible(i);
			}
		}
	}

	public void loadFormat(Format format) {
		FormatSample sample = format.getValueFormatSampleValue();
		// A null sample keeps the current one, which starts as the number 1234567.89.
		if (sample != null) {
			sampleValue = sample;
		}
		short format_type = format.getValueFormatType();
		formatCode = format.getValueFormatLocal();
		formatField.setText(formatCode);
		// The format type is used directly as the row index of the type list.
		typeCombo.setSelectedIndex(format_type);
		refresh();
	}

	void initialize(Adapter adapter, int checkBoxStyle, Object[] formatRows) {

		// Super
		super.initPanel(adapter, 556, 556, "numberFormatChanged");
		// Base font
		int ui_locale = adapter.getUILocale();
		previewFont = new Font2(LocaleUtil.factory.getDefaultFontName(ui_locale),
				240, false, false);
		this.formatRows = formatRows;

		sampleBounds = new Bounds();
		sampleStyle = new ResettableCharBuffer();
		sampleValue = new FormatSample();
		// With this default, the preview shows how the code renders 1234567.89 until loadFormat
		// supplies another sample.
		sampleValue.type = 1;
		sampleValue.number = 1234567.89;
		formatter = new CellStyle(0, false);

		// Controls
		formatField = super.controls.getTextField(613);
		typeCombo = super.controls.getList(610);
		localeList = super.controls.getList(614);
		toggleBox = super.controls.getCheckBox(615);
		leftPanel = super.controls.getPanel(608);
		rightPanel = super.controls.getPanel(611);

		super.controls.setItems(typeCombo, 557);

		// Hide controls if we're not using them
		hideUnusedControls(checkBoxStyle);
	}

	void hideUnusedControls(int checkBoxStyle) {

		// Bit 1 shows the check box, bit 2 shows the preview
		if ((checkBoxStyle & 1) == 0) {
			toggleBox.setVisible(false);
		}
		if ((checkBoxStyle & 2) == 0) {
			super.preview.setVisible(false);
		}
	}

	public void insertUpdate(DocumentEvent docevent) {
		actionPerformed(new ActionEvent(formatField, 1001,
				"numberFormatChanged"));
	}

	public boolean isChecked() {
		return toggleBox.isSelected();
	}

	public void applyFormat(Format format) throws InvalidValueException {
		try {
			// formatCode is the text last read by commitFormat or loadFormat, with an empty field
			// stored as "General".
			format.setValueFormatLocal(formatCode);
		} catch (F1Exception localf1exception) {
			throw new InvalidValueException(formatField,
					super.resources.getPlainText(558));
		}
	}

	protected void paintPreview(Graphics graphics) {
		Canvas pd = super.adapter.getDC(super.preview, graphics, super.adapter, false);
		pd.setFont(previewFont);
		pd.setTextColor(previewFont.getColor());
		Dimension size = super.preview.getSize();
		// The sample is drawn inset 5 pixels at the sides, 15 at the top and 5 at the bottom.
		sampleBounds.setBounds(5, 15, size.width - 10, size.height - 20);
		pd.drawTextIn(sampleStyle, sampleBounds, 1186);
		super.adapter.release(pd);
	}

	public void removeUpdate(DocumentEvent docevent) {
		actionPerformed(new ActionEvent(formatField, 1001,
				"numberFormatChanged"));
	}

	public void setChecked(boolean enabled) {
		toggleBox.setSelected(enabled);
		updatePanels();
	}

	private boolean commitFormat() {
		boolean flag1;

		// Lock
		super.adapter.getLock();

		// Try block
		try {
			formatCode = formatField.getText();
			// An empty field falls back to "General", so the parser never gets empty text.
			if (formatCode.length() == 0) {
				formatCode = "General";
			}
			Group owner = getGroup2();
			TextCursor nf = owner.allocRefFrom(formatCode);
			// sampleStyle is overwritten only on a successful parse; the finally block releases
			// the lock even if parsing throws.
			if (formatter.parseTokens(owner, nf, null, owner.getFormatInfo())) {
				formatter.formatValue(owner, sampleValue, sampleStyle);
				flag1 = true;
			} else {
				flag1 = false;
			}
		}

		// Finally block
		finally {
			super.adapter.releaseLock();
		}

		// Return
		return flag1;
	}

	public void valueChanged(ListSelectionEvent event) {
		Object src = event.getSource();
		if (src == typeCombo.getList()) {
			int row = typeCombo.getSelectedIndex();
			if (row == lastRow) {
				return;
			}
			lastRow = row;
			applyRow(row);
		} else if (src == localeList.getList()) {
			String selValue = localeList.getSelectedValue();
			if (selValue == null) {
				return;
			}
			// Skipping equal text stops a selection made by applyRow from firing another change
			// for the code already in the field.
			if (!formatField.getText().equals(selValue)) {
				formatField.setText(selValue);
				actionPerformed(new ActionEvent(event.getSource(), 1001,
						"numberFormatChanged"));
			}
		}
	}

}
