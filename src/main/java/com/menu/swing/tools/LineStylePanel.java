/*
 * Edits a line as a mode (undefined, automatic, none, solid or custom pattern) together with a
 * color and a weight, and previews it. loadFrom and loadLine both pass through updateState, which
 * picks the mode and fills in the color and weight. applyTo writes the result to a Format, while
 * buildLine, fillLine and fillLineChecked write it to a ColorState, using colorA for color, colorB
 * for style and colorC for weight. storedLine holds the line last given to setLine, and automatic
 * mode reproduces it. isSelectionValid requires a readable weight before any output, except in
 * modes that need no weight.
 */
package com.menu.swing.tools;

import com.f1j.awt.Adapter;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.ColorState;
import com.elrevia.util.CellFormat2;
import com.elrevia.util.Format;
import com.elrevia.util.StyleRecordReader;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class LineStylePanel
	extends FormatPanel
	implements TextListener {

	private JRadioButton undefinedButton;
	private JRadioButton autoButton;
	private JRadioButton noLineButton;
	private JRadioButton solidButton;
	private JRadioButton customButton;

	private JLabel captionLabel;
	private TitledPanel styleList;
	private ColorGrid colorChooser;
	private LinePreviewPanel stylePicker;
	private RotationField weightField;

	/**
	 * Visibility bits kept from construction, so updateState shows the undefined and auto buttons
	 * only where these bits allow them.
	 */
	private int flags;

	private ColorState storedLine = new ColorState();
	/**
	 * Set by applyStoredValues when the weight was loaded as -1, so an empty weight field still
	 * passes isSelectionValid.
	 */
	private boolean weightUndefined = false;
	private String undefinedText;
	/**
	 * Reused by paintPreview on each paint.
	 */
	private ColorState paintLine;

	public LineStylePanel(Adapter adapter) {

		// Passing storedLine itself makes setLine skip the copy; 255 sets all eight visibility
		// bits, so every control starts visible.
		initialize(adapter, storedLine, 255);
	}
	public void actionPerformed(ActionEvent e) {

		Object obj = e.getSource();
		// This test stands apart from the chain below, but the undefined button matches none of
		// its branches, so only the refresh and change notice follow.
		if (obj == undefinedButton)
			selectUndefinedMode();

		if (obj == autoButton)
			selectAutoMode();
		else if (obj == noLineButton)
			selectNoneMode();
		else if (obj == solidButton)
			selectSolidMode();
		else if (obj == customButton)
			selectCustomMode();
		else if (obj == colorChooser) {
			// The chosen palette index is handed to the style picker as its sample style, so the
			// sample lines redraw.
			int selectedLine = colorChooser.getSelectedPaletteIndex();
			stylePicker.setStyle(selectedLine);
		}

		refresh();
		fireChanged();
	}
	public JComponent getPage(StyleRecordReader reader) {

		// Page 617 is the style picker built in initialize, and every other page comes from the
		// base panel.
		switch (reader.fontIndex) {

			case 617 :
				return stylePicker;

			default :
				return super.getPage(reader);
		}
	}
	private boolean applyWeightAndColor(ColorState style) {

		boolean result = true;

		// apply the selected palette index; 1979 marks an undefined color
		if (colorChooser == null
			|| colorChooser.getSelectedPaletteIndex() == 1979)
			result = false;
		else
			style.setColorA(colorChooser.getSelectedPaletteIndex());

		// The weight is read only when the selection is valid; an empty field or a value that
		// fails to parse leaves colorC unchanged and gives false. Example: 0.75 points gives 0.75
		// * 20 + 0.5 = 15.5, stored as 15.
		if (isSelectionValid()) {
			String weightValue = weightField.getValueText();
			if (weightValue == null || weightValue.length() < 1)
				result = false;
			else {
				try {
					// points to twentieths of a point
					double val = weightField.getValue();
					style.setColorC((int)((val * 20d) + 0.5));
				}
				catch (Throwable e) {
					result = false;
				}
			}
		}

		return result;
	}
	/**
	 * The Format counterpart of applyWeightAndColor, using code 35 for color and 36 for weight; a
	 * parse failure here goes up to applyTo instead of returning false.
	 */
	private void applyColorAndWeight(Format cellFormat) throws Throwable {

		if (colorChooser == null
			|| colorChooser.getSelectedPaletteIndex() == 1979)
			cellFormat.setUndefined((short) 35, true);
		else
			cellFormat.setLineColorIndex(colorChooser.getSelectedPaletteIndex());

		if (isSelectionValid()) {
			String weightValue = weightField.getValueText();
			if (weightValue == null || weightValue.length() < 1)
				cellFormat.setUndefined((short) 36, true);
			else {
				double val = weightField.getValue();
				cellFormat.setLineWeight((int)((val * 20d) + 0.5));
			}
		}
	}
	public void applyTo(Format cellFormat) throws InvalidValueException {

		// Validation runs before any write, so an unreadable weight is reported against the weight
		// text field before the format is touched.
		if (!isSelectionValid())
			throw new InvalidValueException(
				weightField.textField,
				super.resources.getPlainText(24));

		// A failure after writing has begun stops quietly and keeps whatever was already set.
		try {
			if (undefinedButton != null && undefinedButton.isSelected())
				cellFormat.setUndefined((short) 34, true);
			else if (autoButton != null && autoButton.isSelected()) {
				// set the fields we got from the original style
				cellFormat.setLineStyle((short)storedLine.getColorB());
				cellFormat.setLineColorIndex(storedLine.getColorA());
				cellFormat.setLineWeight(storedLine.getColorC());
				cellFormat.setLineAuto(true);
			}
			else {
				// Style codes are 255 for no line, 1 for solid, and 3 plus the picker's grid width
				// for a custom pattern; code 34 marks the whole style undefined.
				cellFormat.setLineAuto(false);
				if (noLineButton != null && noLineButton.isSelected())
					cellFormat.setLineStyle((short)255);
				else if (solidButton != null && solidButton.isSelected()) {
					cellFormat.setLineStyle((short)1);
					applyColorAndWeight(cellFormat);
				}
				else if (customButton != null && customButton.isSelected() && stylePicker != null) {
					cellFormat.setLineStyle(
						(short)(3 + stylePicker.getGridWidth()));
					applyColorAndWeight(cellFormat);
				}
			}
		}
		catch (Throwable e) {
			return;
		}
	}
	public ColorState buildLine() throws InvalidValueException {

		if (!isSelectionValid())
			throw new InvalidValueException(
				weightField.textField,
				super.resources.getPlainText(24));

		ColorState result = new ColorState();
		// fillLine's result is ignored, so undefined parts of the selection leave the new
		// ColorState's initial values.
		fillLine(result);

		return result;
	}
	public boolean fillLine(ColorState dest) throws InvalidValueException {

		return fillLineChecked(dest, true);
	}
	public boolean fillLineChecked(ColorState dest, boolean checked)
		throws InvalidValueException {

		boolean result = true;
		// The else belongs to the inner if: checked callers get an exception, while paintPreview
		// passes false and just gets false back.
		if (!isSelectionValid())
			if (checked)
				throw new InvalidValueException(
					weightField.textField,
					super.resources.getPlainText(24));
			else
				return false;

		// Undefined mode leaves dest untouched and returns false, and automatic mode copies
		// storedLine whole; the other modes clear the solid flag, which loadLine reads back as the
		// auto state.
		if (undefinedButton != null && undefinedButton.isSelected())
			result = false;
		else if (autoButton != null && autoButton.isSelected())
			dest.copyFrom(storedLine);
		else {
			dest.setSolid(false);
			if (noLineButton != null && noLineButton.isSelected())
				dest.setColorB(255);
			else if (solidButton != null && solidButton.isSelected()) {
				dest.setColorB(1);
				result = applyWeightAndColor(dest);
			}
			else if (customButton != null && customButton.isSelected() && stylePicker != null) {
				dest.setColorB(3 + stylePicker.getGridWidth());
				result = applyWeightAndColor(dest);
			}
		}
		return result;
	}
	private void initialize(Adapter adapter, ColorState line, int flags) {

		this.flags = flags;
		stylePicker = new LinePreviewPanel(adapter);
		super.initPanel(adapter, 559, 559, "penChanged");
		undefinedButton = super.controls.getRadioButton(582);
		this.autoButton = super.controls.getRadioButton(121);
		noLineButton = super.controls.getRadioButton(62);
		solidButton = super.controls.getRadioButton(585);
		customButton = super.controls.getRadioButton(616);
		styleList = super.controls.getCustomPanel(430);
		captionLabel = super.controls.getLabel(618);
		colorChooser = super.controls.getSpinnerAt(431);
		weightField = super.controls.getSpinner(619);
		colorChooser.setFirstColor(0);
		// Edits in the weight field go to textValueChanged, so the preview follows them.
		weightField.textField.addTextListener(this);
		applyVisibilityFlags(flags);
		setLine(line);
	}
	void applyVisibilityFlags(int flags) {

		// The bits are 0x80 for undefined, 0x01 auto, 0x02 none, 0x04 solid, 0x08 custom together
		// with the style picker, 0x20 the weight label and field, 0x10 the style list and 0x40 the
		// preview.
		if ((flags & 0x80) == 0)
			undefinedButton.setVisible(false);

		if ((flags & 1) == 0)
			autoButton.setVisible(false);

		if ((flags & 2) == 0)
			noLineButton.setVisible(false);

		if ((flags & 4) == 0)
			solidButton.setVisible(false);

		if ((flags & 8) == 0) {
			customButton.setVisible(false);
			this.stylePicker.setVisible(false);
		}

		if ((flags & 0x20) == 0) {
			captionLabel.setVisible(false);
			weightField.setVisible(false);
		}

		if ((flags & 0x10) == 0)
			styleList.setVisible(false);

		if ((flags & 0x40) == 0)
			super.preview.setVisible(false);
	}
	private boolean isSelectionValid() {

		// Modes that carry no weight are valid as long as their button is visible and selected;
		// the null checks let this run before every control exists.
		if (undefinedButton != null && undefinedButton.isVisible() && undefinedButton.isSelected()
			|| autoButton != null && autoButton.isVisible() && autoButton.isSelected()
			|| this.noLineButton != null && this.noLineButton.isVisible() && this.noLineButton.isSelected())
			return true;

		if (weightField != null) {
			// an empty weight is accepted while the weight was loaded as undefined
			if (weightUndefined) {
				String weightValue = weightField.getValueText();
				if (weightValue == null || weightValue.length() <= 0)
					return true;
			}
			// Otherwise the weight must parse: getValue throwing means invalid, and so does a
			// missing weight field.
			try {
				weightField.getValue();
				return true;
			}
			catch (Throwable e) {
			}
		}
		return false;
	}
	protected void paintPreview(Graphics g) {

		Canvas canvas =
			super.adapter.getDC(super.preview, g, super.adapter, false);
		try {
			if (paintLine == null)
				paintLine = new ColorState();
			if (fillLineChecked(paintLine, false)) {
				canvas.selectLine(paintLine);
				Dimension d = super.preview.getSize();
				// The line sits 4 pixels below the middle, for example at y = 24 in a preview 40
				// pixels high, with 10 pixels of margin at each end; it is drawn only when
				// fillLineChecked succeeds, so an undefined mode, an undefined color or an empty
				// weight shows nothing.
				int midHeight = d.height / 2 + 4;
				canvas.moveTo(10, midHeight);
				canvas.lineToXY(d.width - 10, midHeight);
			}
		}
		catch (Throwable e) {
		}
		super.adapter.release(canvas);
	}
	/**
	 * Automatic, none and undefined modes disable the color, weight and pattern controls; solid
	 * enables all of them except the pattern picker, and custom enables everything.
	 */
	private void selectAutoMode() {

		styleList.setEnabled(false);
		colorChooser.setEnabled(false);
		captionLabel.setEnabled(false);
		weightField.setEnabled(false);
		stylePicker.setEnabled(false);
		autoButton.setSelected(true);
	}
	public void setLine(ColorState src) {

		if (src != storedLine) // copy only on external calls
			storedLine.copyFrom(src);
		colorChooser.setFirstColor(storedLine.getColorA());
		refresh();
	}
	private void applyStoredValues(int storedColor, int storedWeight) {

		// A color of -1 puts the chooser in its undefined state, with index 1979 and the undefined
		// label.
		if (storedColor == -1) {
			if (undefinedText == null)
				undefinedText = super.controls.getString(552);
			colorChooser.setBottomLabel(undefinedText);
			colorChooser.setLastColor(1979);
			colorChooser.selectIndex(1979);
		}
		else
			colorChooser.selectIndex(storedColor);

		// A weight of -1 shows an empty field; otherwise twentieths become points, so 15 gives
		// 0.75.
		weightUndefined = (storedWeight == -1);
		if (storedWeight == -1)
			weightField.setValueText("");
		else {
			double val = storedWeight / 20.0d;
			weightField.setValue(val);
		}
	}
	private void selectCustomMode() {

		styleList.setEnabled(true);
		colorChooser.setEnabled(true);
		captionLabel.setEnabled(true);
		weightField.setEnabled(true);
		customButton.setSelected(true);
		stylePicker.setEnabled(true);
	}
	public void loadFrom(Format cellFormat) {

		try {
			// The Format must be a CellFormat2 so the auto button can depend on attribute 37 being
			// used, and an undefined color or weight is passed as -1; any failure, a failed cast
			// included, skips updateState and leaves the panel as it was.
			updateState(
				cellFormat.isUndefined((short) 34),
				((CellFormat2)cellFormat).isUsed((short) 37),
				cellFormat.isLineAuto(),
				cellFormat.getLineStyle(),
				cellFormat.isUndefined((short) 35) ? -1
					: cellFormat.getLineColorIndex(),
				cellFormat.isUndefined((short) 36) ? -1
					: cellFormat.getLineWeight());
		}
		catch (Throwable e) {
			return;
		}
	}
	private void selectNoneMode() {

		styleList.setEnabled(false);
		colorChooser.setEnabled(false);
		captionLabel.setEnabled(false);
		weightField.setEnabled(false);
		noLineButton.setSelected(true);
		stylePicker.setEnabled(false);
	}
	public void loadLine(ColorState src) {

		// A ColorState has no undefined style and always allows the auto button, and its solid
		// flag is taken as the auto state.
		updateState(false, true,
			src.isSolid(), src.getColorB(),
			src.getColorA(), src.getColorC());
	}
	private void updateState(
		boolean styleUndefined,
		boolean autoUsed, boolean autoState,
		int lineStyle, int color, int weight) {

		// Each optional button shows only when the loaded data calls for it and its visibility bit
		// is set.
		if (undefinedButton != null)
			undefinedButton.setVisible(styleUndefined
				&& ((flags & 0x80) != 0));

		if (autoButton != null)
			autoButton.setVisible(autoUsed && ((flags & 1) != 0));

		// The chooser and picker are reset first, so no undefined label or earlier pattern
		// survives the new load.
		colorChooser.setFirstColor(0);
		colorChooser.setBottomLabel((String)null);
		colorChooser.setLastColor(-1);
		stylePicker.setGridValue(0);

		// The order is undefined, then auto, then style 255 as none and 1 as solid, with any other
		// style taken as custom; style 2 leaves the picker at 0, and others select lineStyle - 3,
		// so style 5 selects 2.
		if (styleUndefined)
			selectUndefinedMode();
		else if (autoState)
			selectAutoMode();
		else if (lineStyle == 255)
			selectNoneMode();
		else if (lineStyle == 1) {
			selectSolidMode();
			applyStoredValues(color, weight);
		}
		else {
			selectCustomMode();
			applyStoredValues(color, weight);
			if (lineStyle != 2)
				stylePicker.setGridValue(lineStyle - 3);
		}

		refresh();
	}
	private void selectSolidMode() {

		styleList.setEnabled(true);
		colorChooser.setEnabled(true);
		captionLabel.setEnabled(true);
		weightField.setEnabled(true);
		stylePicker.setEnabled(false);
		solidButton.setSelected(true);
	}
	private void selectUndefinedMode() {

		styleList.setEnabled(false);
		colorChooser.setEnabled(false);
		captionLabel.setEnabled(false);
		weightField.setEnabled(false);
		stylePicker.setEnabled(false);
		undefinedButton.setSelected(true);
	}
	public void textValueChanged(TextEvent e) {

		// Weight edits repaint the preview and notify listeners, just as button and chooser
		// actions do.
		refresh();
		fireChanged();
	}
}
