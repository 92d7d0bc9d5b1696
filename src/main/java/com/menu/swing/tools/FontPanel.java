/*
 * Edits a font description (name, size, color, bold, italic, strikeout and underline) and paints a
 * preview of it. Values come in through setFormat from a Font2, or through loadFrom from a Format
 * that can mark each attribute undefined. They go out through fillFormat or buildFormat into a
 * Font2, or through applyTo into a Format, where blank or indeterminate controls become undefined
 * attribute codes. The name and the size each pair a list with a text field, and the updating flag
 * keeps list selections and field edits from echoing into each other. User changes end in refresh
 * and fireChanged, so the preview repaints and listeners are told.
 */
package com.menu.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.awt.AwtGraphicsFactory;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Font2;
import com.elrevia.util.CellFormat2;
import com.elrevia.util.Format;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.TextBuffer;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;

public class FontPanel extends FormatPanel {

	private TriStateCheckBox boldCheck;
	private TriStateCheckBox italicCheck;
	private TriStateCheckBox strikeoutCheck;
	private TriStateCheckBox underlineCheck;

	private SortableList fontNameList;
	private SortableList fontSizeList;

	private JTextField fontNameField;
	private NumericField fontSizeField;

	private ColorGrid colorChooser;
	private Bounds previewBounds;
	private TextBuffer previewText;
	private Font2 defaultFormat;
	/**
	 * Label for an undefined color in the chooser, read from the resources the first time loadFrom
	 * needs it.
	 */
	private String undefinedText;

	private int visibilityFlags;
	/**
	 * This field and lastSizeText hold a name or size text that was appended to its list because
	 * the list lacked it, so that extra entry can be removed when a different value is set.
	 */
	private String lastFontName;
	private String lastSizeText;

	/**
	 * Reused by paintPreview on each paint instead of allocating a new Font2.
	 */
	private Font2 previewFormat;
	/**
	 * True while handleDocumentChange moves a list selection to match typed text, so the list
	 * events this triggers are ignored instead of writing back into the field.
	 */
	private boolean updating = false;

	public FontPanel(Adapter adapter, int flags) {

		initialize(adapter, flags);
	}
	public void actionPerformed(ActionEvent e) {

		// A list click copies its value into the paired field, and that text change reaches
		// handleDocumentChange, which selects the same item under the updating guard.
		if (!updating) {
			Object src = e.getSource();
			if (src == fontSizeList.getList())
				fontSizeField.setText(fontSizeList.getSelectedValue());
			else if (src == fontNameList.getList())
				fontNameField.setText(fontNameList.getSelectedValue());
		}

		refresh();
		fireChanged();
	}
	void populateSizes() {

		// Fills the font name list too, then adds the fixed sizes: 8 to 12 by one, 14 to 28 by
		// two, and then 36, 48 and 72, which makes sixteen entries and matches the vector's
		// initial capacity.
		fontNameList.setItemArray(AwtGraphicsFactory.getInstance().getFontList2());

		Vector sizes = new Vector(16);
		for (int i = 8; i <= 12; i++)
			sizes.addElement(Integer.toString(i));
		for (int n = 14; n <= 28; n += 2)
			sizes.addElement(Integer.toString(n));
		sizes.addElement("36");
		sizes.addElement("48");
		sizes.addElement("72");

		fontSizeList.setItems(sizes);
	}
	public Font2 buildFormat() throws Throwable {

		Font2 font = new Font2();
		// Succeeds only when every attribute is defined; otherwise the partly filled font is
		// discarded and the panel itself is reported as the invalid component.
		if (!fillFormat(font))
			throw new InvalidValueException(this, super.controls.getString(24));

		return font;
	}
	/**
	 * Fills every attribute of f even when some are undefined, using the defaultFormat value in
	 * their place, so the preview can still draw; the return value tells whether all seven
	 * attributes were defined.
	 */
	public boolean fillFormat(Font2 f) throws Throwable {

		boolean result = true;
		// A selected list entry takes priority, and the field text is read only when nothing is
		// selected.
		String fontName = fontNameList.getSelectedValue();
		if (fontName == null)
			fontName = fontNameField.getText();

		if (fontName == null || fontName.length() < 1) {
			result = false;
			fontName = defaultFormat.getName();
		}

		String sizeStr = fontSizeField.getText();
		int fontHeight = defaultFormat.getHeight();
		// Example: the text "10.5" gives 10.5 * 20 + 0.5 = 210.5, which the cast truncates to 210.
		if (sizeStr == null || sizeStr.length() <= 0)
			result = false;
		else
			// points to twentieths of a point
			fontHeight = (int)(fontSizeField.getValue() * 20.0d + 0.5d);

		int colorIndex = defaultFormat.getColorIndex();
		// The chooser reports 1979 after loadFrom has put it in its undefined state, so that index
		// counts as no color chosen.
		if (colorChooser.getSelectedPaletteIndex() != 1979)
			colorIndex = colorChooser.getSelectedPaletteIndex();
		else
			result = false;

		boolean bold = defaultFormat.bold;
		// A check box that isn't selectable counts as undefined, so the default flag is kept and
		// result is cleared.
		if (boldCheck.isSelectable())
			bold = boldCheck.isSelected();
		else
			result = false;

		boolean italic = defaultFormat.italic;
		if (italicCheck.isSelectable())
			italic = italicCheck.isSelected();
		else
			result = false;

		boolean strikeout = defaultFormat.strikeout;
		if (strikeoutCheck.isSelectable())
			strikeout = strikeoutCheck.isSelected();
		else
			result = false;

		boolean underline = defaultFormat.underline;
		if (underlineCheck.isSelectable())
			underline = underlineCheck.isSelected();
		else
			result = false;

		// The argument order is height, bold, italic, underline, strikeout, two flags fixed at
		// false, color index and name; underline comes before strikeout here.
		f.set(
			fontHeight,
			bold,
			italic,
			underline, strikeout,
			false,
			false,
			colorIndex,
			fontName);

		return result;
	}
	/**
	 * Writes each defined control to the Format and marks each blank or indeterminate one
	 * undefined by its code: 0 name, 1 size, 2 bold, 3 italic, 4 underline, 5 strikeout and 6
	 * color, the same codes loadFrom reads back.
	 */
	public void applyTo(Format cellFormat) throws Throwable {

		String fontName = fontNameList.getSelectedValue();
		if (fontName == null)
			fontName = fontNameField.getText();

		if (fontName == null || fontName.length() < 1)
			cellFormat.setUndefined((short) 0, true);
		else
			cellFormat.setFontName(fontName);

		String sizeStr = fontSizeField.getText();
		if (sizeStr == null || sizeStr.length() < 1)
			cellFormat.setUndefined((short) 1, true);
		else
			cellFormat.setFontSizeInPoints(fontSizeField.getValue());

		int colorIndex = colorChooser.getSelectedPaletteIndex();
		if (colorIndex == 1979)
			cellFormat.setUndefined((short) 6, true);
		else
			cellFormat.setFontColorIndex(colorIndex);

		if (boldCheck.isSelectable())
			cellFormat.setFontBold(boldCheck.isSelected());
		else
			cellFormat.setUndefined((short) 2, true);

		if (italicCheck.isSelectable())
			cellFormat.setFontItalic(italicCheck.isSelected());
		else
			cellFormat.setUndefined((short) 3, true);

		if (strikeoutCheck.isSelectable())
			cellFormat.setFontStrikeout(strikeoutCheck.isSelected());
		else
			cellFormat.setUndefined((short) 5, true);

		if (underlineCheck.isSelectable())
			cellFormat.setFontUnderline(underlineCheck.isSelected());
		else
			cellFormat.setUndefined((short) 4, true);
	}
	void initialize(Adapter adapter, int flags) {

		super.initPanel(adapter, 550, 550, "fontChanged");
		visibilityFlags = flags;
		int locale = adapter.getUILocale();
		// Fallback font for the UI locale with height 200, which setFontSize shows as 200 / 20 =
		// "10".
		defaultFormat =
			new Font2(LocaleUtil.factory.getDefaultFontName(locale),
				200,
				false,
				false);

		super.preview.setPreferredSize(new Dimension(100, 80));
		previewText = new TextBuffer(super.controls.getString(551));
		previewBounds = new Bounds();
		fontNameList = super.controls.getList(601);
		fontNameList.configure(true, true, adapter.getGroup());
		fontSizeList = super.controls.getList(603);
		colorChooser = super.controls.getSpinnerAt(431);
		fontNameField = super.controls.getTextField(600);
		fontNameField.getDocument().addDocumentListener(this);
		// The cast requires control 602 to be a NumericField, whose getValue reads the size as a
		// number.
		fontSizeField = (NumericField)super.controls.getTextField(602);
		fontSizeField.getDocument().addDocumentListener(this);
		fontSizeField.setColumns(6);

		boldCheck = super.controls.getButton(604);
		italicCheck = super.controls.getButton(605);
		underlineCheck = super.controls.getButton(607);
		strikeoutCheck = super.controls.getButton(606);
		// Visibility is applied only after every control is fetched, because the flag handling
		// hides some of them.
		applyVisibilityFlags(flags);

		// The lists are filled before setFormat so the default name and size "10" are selected
		// from them instead of being added as extra entries.
		populateSizes();
		setFormat(defaultFormat);
	}
	void applyVisibilityFlags(int flags) {

		// Each clear bit hides a group: bit 1 hides panel 428 and cuts both lists to eight rows,
		// bit 2 hides panel 430, bit 4 hides the name list, field and panel 599, and bit 8 hides
		// the size list, field and panel 91.
		if ((flags & 1) == 0) {
			super.controls.getCustomPanel(428).setVisible(false);
			fontNameList.getList().setVisibleRowCount(8);
			fontSizeList.getList().setVisibleRowCount(8);
		}

		if ((flags & 2) == 0)
			super.controls.getCustomPanel(430).setVisible(false);

		if ((flags & 4) == 0) {
			fontNameList.setVisible(false);
			fontNameField.setVisible(false);
			super.controls.getCustomPanel(599).setVisible(false);
		}

		if ((flags & 8) == 0) {
			fontSizeList.setVisible(false);
			fontSizeField.setVisible(false);
			super.controls.getCustomPanel(91).setVisible(false);
		}

	}
	public void insertUpdate(DocumentEvent e) {

		handleDocumentChange(e);
	}
	protected void paintPreview(Graphics g) {

		try {
			if (previewFormat == null)
				previewFormat = new Font2();

			// The result is ignored, so undefined attributes are previewed with the default
			// values.
			fillFormat(previewFormat);
			Canvas ic =
				super.adapter.getDC(super.preview, g, super.adapter, false);

			ic.selectFont(previewFormat);
			ic.setTextColor(previewFormat.getColorIndex());
			Dimension d = super.preview.getSize();
			// The text area is inset 5 pixels at the left, right and bottom and 15 at the top.
			previewBounds.setBounds(5, 15, d.width - 10, d.height - 20);
			ic.drawTextIn(previewText, previewBounds, 1186);

			super.adapter.release(ic);
		}
		catch (Throwable e) {
			return;
		}
	}
	public void removeUpdate(DocumentEvent e) {

		handleDocumentChange(e);
	}
	public void setFormat(Font2 f) {

		setFontName(f.getName());
		setFontSize(f.getHeight());
		boldCheck.setSelected(f.bold);
		italicCheck.setSelected(f.italic);
		strikeoutCheck.setSelected(f.strikeout);
		underlineCheck.setSelected(f.underline);
		// Clearing the bottom label and last color takes the chooser out of the undefined state
		// that loadFrom may have set.
		colorChooser.setBottomLabel((String)null);
		colorChooser.setLastColor(-1);
		colorChooser.selectIndex(f.getColorIndex());

		refresh();
	}
	private void setFontName(String fontName) {

		// A previously appended entry is dropped once a different name or null arrives, so the
		// list holds at most one name it did not start with; for example, "Foo" missing from the
		// list is added and selected, and a later call with "Arial" removes it.
		if (lastFontName != null && (fontName == null || !lastFontName.equals(fontName))) {
			int lastIndex = fontNameList.indexOf(lastFontName);
			if (lastIndex >= 0)
				fontNameList.removeItemAt(lastIndex);
			lastFontName = null;
		}

		// A null name shows an empty field, which fillFormat and applyTo then treat as undefined.
		fontNameField.setText(fontName == null ? "" : fontName);
		if (!fontNameList.selectItem(fontName) && fontName != null) {
			lastFontName = fontName;
			fontNameList.addItem(fontName);
			fontNameList.selectItem(lastFontName);
		}
	}
	private void setFontSize(int fontSize) {

		// A size of -1 means undefined and leaves sizeStr null; whole points drop the decimal so
		// they match list entries, so 240 gives "12" while 210 gives "10.5".
		String sizeStr = null;
		if (fontSize != -1) {
			double sizeInPoints =
				((double) fontSize) / 20.0;
			if (fontSize % 20 == 0)
				sizeStr = Integer.toString((int) sizeInPoints);
			else
				sizeStr = Double.toString(sizeInPoints);
		}

		// The same single-extra-entry rule as in setFontName, applied to the size list.
		if (lastSizeText != null && (sizeStr == null || !lastSizeText.equals(sizeStr))) {
			int lastIndex = fontSizeList.indexOf(lastSizeText);
			if (lastIndex >= 0)
				fontSizeList.removeItemAt(lastIndex);
			lastSizeText = null;
		}

		fontSizeField.setText(sizeStr == null ? "" : sizeStr);
		if (!fontSizeList.selectItem(sizeStr) && sizeStr != null) {
			lastSizeText = sizeStr;
			fontSizeList.addItem(lastSizeText);
			fontSizeList.selectItem(lastSizeText);
		}
	}
	/**
	 * Shows an undefined name or size as empty text, an undefined style flag as state 2 of its
	 * check box, and an undefined color as index 1979 with the undefined label.
	 */
	public void loadFrom(Format cellFormat) {

		try {
			setFontName(
				cellFormat.isUndefined((short) 0)
					? null
					: cellFormat.getFontName());
			setFontSize(cellFormat.isUndefined((short) 1) ? -1
					: cellFormat.getFontSize());

			if (cellFormat.isUndefined((short) 2))
				boldCheck.setState(2);
			else
				boldCheck.setSelected(cellFormat.isFontBold());

			if (cellFormat.isUndefined((short) 3))
				italicCheck.setState(2);
			else
				italicCheck.setSelected(cellFormat.isFontItalic());

			if (cellFormat.isUndefined((short) 5))
				strikeoutCheck.setState(2);
			else
				strikeoutCheck.setSelected(cellFormat.isFontStrikeout());

			if (cellFormat.isUndefined((short) 4))
				underlineCheck.setState(2);
			else
				underlineCheck.setSelected(cellFormat.isFontUnderline());

			if (cellFormat.isUndefined((short) 6)) {
				if (undefinedText == null)
					undefinedText = super.controls.getString(552);
				colorChooser.setBottomLabel(undefinedText);
				colorChooser.setLastColor(1979);
				colorChooser.selectIndex(1979);
			} else {
				colorChooser.setBottomLabel((String)null);
				colorChooser.setLastColor(-1);
				colorChooser.selectIndex(cellFormat.getFontColorIndex());
			}

			// The Format must be a CellFormat2 to tell which attributes are in use, and unused
			// ones disable their controls; a failed cast, like any other failure, skips the
			// remaining steps, but refresh still runs.
			CellFormat2 realFormat = (CellFormat2)cellFormat;
			boldCheck.setEnabled(realFormat.isUsed((short) 2));
			italicCheck.setEnabled(realFormat.isUsed((short) 3));
			strikeoutCheck.setEnabled(realFormat.isUsed((short) 5));
			underlineCheck.setEnabled(realFormat.isUsed((short) 4));
			fontNameList.setEnabled(realFormat.isUsed((short) 0));
			fontNameField.setEnabled(realFormat.isUsed((short) 0));
			fontSizeList.setEnabled(realFormat.isUsed((short) 1));
			fontSizeField.setEnabled(realFormat.isUsed((short) 1));
			colorChooser.setEnabled(realFormat.isUsed((short) 6));

		}
		catch (Throwable e) {
		}

		refresh();
	}
	private void handleDocumentChange(DocumentEvent e) {

		// The guard makes this handler non-reentrant: selecting the matching list item fires a
		// list event, which valueChanged drops while updating is true.
		if (!updating) {
			updating = true;
			if (e.getDocument() == fontNameField.getDocument())
				fontNameList.selectItem(fontNameField.getText());
			else if (e.getDocument() == fontSizeField.getDocument())
				fontSizeList.selectItem(fontSizeField.getText());

			refresh();
			updating = false;
		}
	}
	public void valueChanged(ListSelectionEvent e) {

		// Selections made while the panel isn't showing, such as those from setFormat during
		// construction, raise no change notice; the others are routed through actionPerformed with
		// the "fontChanged" command.
		if (isShowing() && !updating)
			actionPerformed(
				new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "fontChanged"));
	}
}
