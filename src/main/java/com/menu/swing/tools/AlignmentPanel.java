/*
 * Edits a format's text orientation, word wrap, merge-cells and horizontal and vertical alignment,
 * and draws a sample text with the current choice. The controls are radio buttons, tri-state
 * boxes, a rotation spinner and two combo boxes. loadFromFormat pushes a Format's values into the
 * controls through setControlValues, and applyToFormat writes them back. paintPreview renders the
 * same control state through applyToDrawFormat into a reused CellValue2. A mixed or undefined
 * attribute shows as the stacked radio button, a tri-state box in state 2, or a placeholder first
 * item in a combo; saving such a control marks the attribute undefined.
 */
package com.menu.swing.tools;

import com.f1j.awt.Adapter;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Font2;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.CellValue2;
import com.f1j.spreadsheet.CellFormat;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Format;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.TextBuffer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;

public class AlignmentPanel extends FormatPanel implements TextListener
{
  private JRadioButton stackedButton;
  private JRadioButton rotateUpButton;
  private JRadioButton horizontalButton;
  private JRadioButton rotateDownButton;
  private JRadioButton rotate90Button;
  private JRadioButton rotateMinus90Button;
  private JRadioButton customAngleButton;
  private TriStateCheckBox wordWrapBox;
  private TriStateCheckBox mergeCellsBox;
  private JComboBox horizontalAlignCombo;
  private JComboBox verticalAlignCombo;
  private RotationField rotationField;
  private Bounds bounds;
  private TextBuffer previewText;
  private Font2 previewFont;
  private boolean legacyAlignment;
  /**
   * Visibility mask read by setControlVisible; all 16 low bits are set until initialize replaces
   * it with the caller's control flags.
   */
  private int visibleFlags = 65535;
  private boolean dirty = false;
  /**
   * Text of the placeholder first item a combo gets when its alignment is undefined. It is loaded
   * lazily from string 552 and stays null until first needed, so hasPlaceholder reports false
   * before then.
   */
  private String blankItemText;
  // Reused across redraws instead of being re-allocated each time.
  private CellValue2 drawOptions;

  public AlignmentPanel(Adapter adapter,int controlFlags,int defaultAlignStyle,int defaultVertAlign)
  {
	super();
	// All setup happens in initialize, so every control exists once construction returns.
	initialize(adapter,controlFlags,defaultAlignStyle,defaultVertAlign);
  }

//--------------------------------------
// ActionListener protocol

  public void actionPerformed(ActionEvent event)
  {
	Object source = event.getSource();
	// Preset buttons load their angle into the spinner: 90 and -90 for the right-angle buttons and
	// 0 for the other three. An action from the spinner itself switches to the custom-angle
	// button.
	if (source == rotateUpButton)
	{
	  rotationField.setValue(0);
	}
	else if (source == horizontalButton)
	{
	  rotationField.setValue(0);
	}
	else if (source == rotateDownButton)
	{
	  rotationField.setValue(0);
	}
	else if (source == rotate90Button)
	{
	  rotationField.setValue(90);
	}
	else if (source == rotateMinus90Button)
	{
	  rotationField.setValue(-90);
	}
	else if (source == rotationField)
	{
	  customAngleButton.setSelected(true);
	}
	// Runs for every action, including sources that match no branch above.
	refresh();
	fireChanged();
  } // actionPerformed

  /**
   * Turns the combo's selected index into an attribute position by skipping a leading placeholder:
   * with the placeholder present and item 2 selected, it returns 1.
   */
  private int comboIndex(JComboBox combo)
  {
	int idx = combo.getSelectedIndex();
	if (hasPlaceholder(combo))
	  idx--;
	return idx;
  }

  public void applyToFormat(Format format) throws InvalidValueException
  {
	// An F1Exception from any setter ends the method silently, and attributes already written
	// before it stay in place.
	try
	{
	  // Radio buttons are tested in a fixed order and the first selected one wins; with none
	  // selected, orientation is left untouched. The stacked button marks attribute 12 undefined,
	  // the attribute loadFromFormat reads as orientation.
	  if (stackedButton != null && stackedButton.isSelected())
	  {
		format.setUndefined((short)12,true);
	  }
	  else if (rotateUpButton != null && rotateUpButton.isSelected())
	  {
		// The rotate-up and rotate-down buttons store codes 92 and 91, which setControlValues maps
		// back to these same buttons.
		format.setOrientation((short)92);
	  } else if (horizontalButton != null && horizontalButton.isSelected())
	  {
		format.setOrientation((short)0);
	  } else if (rotateDownButton != null && rotateDownButton.isSelected())
	  {
		format.setOrientation((short)91);
	  } else if (rotate90Button != null && rotate90Button.isSelected())
	  {
		format.setOrientation((short)90);
	  } else if (rotateMinus90Button != null && rotateMinus90Button.isSelected())
	  {
		format.setOrientation((short)-90);
	  } else if (customAngleButton != null && customAngleButton.isSelected())
	  {
		format.setOrientation((short)rotationField.getValue());
	  }
	  if (wordWrapBox != null)
	  {
		// A box that is not selectable marks word wrap, attribute 11, undefined instead of writing
		// a value.
		if (wordWrapBox.isSelectable())
		{
		  format.setWordWrap(wordWrapBox.isSelected());
		}
		else
		{
		  format.setUndefined((short)11,true);
		}
	  }
	  // Merge is only written to a CellFormat; for other formats the box is ignored.
	  if (mergeCellsBox != null && format instanceof CellFormat)
	  {
		if (mergeCellsBox.isSelectable())
		{
		  CellFormat fmt = (CellFormat)format;
		  fmt.setMergeCells(mergeCellsBox.isSelected());
		}
		else
		{
		  format.setUndefined((short)34,true);
		}
	  }
	  if (horizontalAlignCombo != null)
	  {
		if (isRealSelection(horizontalAlignCombo))
		{
		  int selectedIdx;
		  selectedIdx = comboIndex(horizontalAlignCombo);
		  // Outside legacy mode the four combo choices are stored as 1, 2, 3 and 5, so index 3
		  // writes 5, and any other index falls back to 1. In legacy mode the index is written
		  // unchanged.
		  if ( !legacyAlignment ) {
			switch (selectedIdx) {
			  case 0:
				selectedIdx = 1;
				break;
			  case 1:
				selectedIdx = 2;
				break;
			  case 2:
				selectedIdx = 3;
				break;
			  case 3:
				selectedIdx = 5;
				break;
			  default:
				selectedIdx = 1;
				break;
			}
		  }
		  format.setHorizontalAlignment((short)selectedIdx);
		}
		else
		{
		  format.setUndefined((short)9,true);
		}
	  }
	  // Vertical alignment stores the combo index directly, with no remapping.
	  if (verticalAlignCombo == null){

	  }else if (isRealSelection(verticalAlignCombo)){
		  int selectedIdx = comboIndex(verticalAlignCombo);
		  format.setVerticalAlignment((short)selectedIdx);
	  }else{
		  format.setUndefined((short)10,true);
	  }
	}
	catch (F1Exception e)
	{
	  ; // do nothing
	}
  } // applyToFormat

  // returns a flag indicating whether the fmt reflects a valid
  // user selection

	private boolean applyToDrawFormat(CellValue2 drawFormat,boolean ok2throw)
	  throws InvalidValueException
	{
		boolean isValid = true;  // we assume valid until processing various ways in which we might get invalid data
		// Follows applyToFormat's radio order but sets drawing orientation codes 0 to 3. The
		// stacked choice, which setControlValues selects for an undefined orientation, draws
		// horizontally and counts as invalid.
		if (stackedButton != null && stackedButton.isSelected())
		{
			isValid = false;
			drawFormat.setOrientation(0);
		} else if (rotateUpButton != null && rotateUpButton.isSelected()) {
			drawFormat.setOrientation(0);
			drawFormat.setStacked(true);
		} else if (horizontalButton != null && horizontalButton.isSelected()) {
			drawFormat.setOrientation(0);
		} else if (rotateDownButton != null && rotateDownButton.isSelected()) {
			drawFormat.setOrientation(1);
		} else if (rotate90Button != null && rotate90Button.isSelected()) {
			drawFormat.setOrientation(2);
		} else if (rotateMinus90Button != null && rotateMinus90Button.isSelected()) {
			drawFormat.setOrientation(3);
		} else if (customAngleButton != null && customAngleButton.isSelected()) {
			// With ok2throw set, a rejected rotation propagates to the caller; otherwise it falls
			// back to orientation 0 and the result is marked invalid.
			if (ok2throw) {
			  drawFormat.setRotation((int)rotationField.getValue());
			} else {
				try {
					drawFormat.setRotation((int)rotationField.getValue());
				} catch (Throwable t) {
					isValid = false;
					drawFormat.setOrientation(0);
				}
			}
		}
		if (wordWrapBox != null){
			if (wordWrapBox.isSelectable()){
				drawFormat.setWordWrap(wordWrapBox.isSelected());
			}else{
				// A mixed word-wrap box still needs a concrete value to draw with, so wrap is
				// turned on and the result marked invalid.
				drawFormat.setWordWrap(true);
				isValid = false;
			}
		}
		if (horizontalAlignCombo != null) 	{
			if (isRealSelection(horizontalAlignCombo)){
			  int seli = comboIndex(horizontalAlignCombo);
			  // Same remapping as in applyToFormat, so the preview draws with the value that would
			  // be saved.
			  if ( !legacyAlignment ) {
				switch (seli) {
				  case 0:
					seli = 1;
					break;
				  case 1:
					seli = 2;
					break;
				  case 2:
					seli = 3;
					break;
				  case 3:
					seli = 5;
					break;
				  default:
					seli = 1;
					break;
				}
			  }
			  drawFormat.setHorizontalAlignment(seli);
			}else{
				drawFormat.setHorizontalAlignment(1);//must draw with something
				isValid = false;
			}
		}
		if (verticalAlignCombo != null) {
			if (isRealSelection(verticalAlignCombo)) {
				drawFormat.setVerticalAlignment(comboIndex(verticalAlignCombo));
			} else {
				drawFormat.setVerticalAlignment(2);//must draw with something
				isValid = false;
			}
		}

		return isValid;
	} // applyToDrawFormat

  // Whether the combo's first item is the blank placeholder.
  private boolean hasPlaceholder(JComboBox combo)
  {
	// Compares item 0 with blankItemText by reference first, then with equals; a null item never
	// matches.
	if (blankItemText != null)
	{
	  String item = (String)combo.getItemAt(0);
	  if (blankItemText == item || blankItemText.equals(item))
	  {
		return true;
	  }
	}
	return false;
  } // hasPlaceholder

  void initialize(Adapter adapter,int controlFlags,int defaultAlignStyle,int defaultVertAlign)
  {
	super.initPanel(adapter,529,529,"alignmentChanged");
	int lcid = adapter.getUILocale();
	previewFont = new Font2(LocaleUtil.factory.getDefaultFontName(lcid),240,false,false);
	super.preview.setPreferredSize(new java.awt.Dimension(100,100));

	previewText = new TextBuffer(super.controls.getString(534));
	bounds = new Bounds();

	stackedButton = super.controls.getRadioButton(582);
	rotateUpButton = super.controls.getRadioButton(121);
	horizontalButton = super.controls.getRadioButton(62);
	rotateDownButton = super.controls.getRadioButton(542);
	rotate90Button = super.controls.getRadioButton(583);
	rotateMinus90Button = super.controls.getRadioButton(584);
	customAngleButton = super.controls.getRadioButton(90);

	wordWrapBox = super.controls.getButton(580);
	mergeCellsBox = super.controls.getButton(581);

	rotationField = super.controls.getSpinner(63);
	horizontalAlignCombo = super.controls.getComboBox(552);
	verticalAlignCombo = super.controls.getComboBox(554);

	super.controls.setItems(horizontalAlignCombo, defaultAlignStyle);
	super.controls.setItems(verticalAlignCombo, defaultVertAlign);

	// Typing in the spinner's text field reaches textValueChanged, which selects the custom-angle
	// button.
	rotationField.textField.addTextListener(this);

	// setVisibleControls reads the flags argument directly, so it does not need visibleFlags yet.
	// visibleFlags is stored just after, for later setControlVisible calls.
	setVisibleControls(controlFlags);
	// Legacy mode, chosen when the horizontal item style is 530, makes combo indexes equal the
	// stored alignment values.
	this.legacyAlignment = (defaultAlignStyle == 530);
	visibleFlags  = controlFlags;
  } // initialize



// The show methods are careful that they only show a control if they are
// allowed to; they do this by checking a flag, which indicates whether a
// control area is supposed to be shown, and then checking a specific flag
// in the visibility mask (which can turn off the control without affecting
// the basic suitability of showing the area).

  void setVisibleControls(int flags)
  {
	// Only hides: a clear bit hides its control, and a set bit leaves the control as it is. The
	// stacked button has no bit here; setControlValues handles it with bit 2048.
	if ((flags & 1) == 0)
	  rotateUpButton.setVisible(false);
	if ((flags & 4) == 0)
	  rotateDownButton.setVisible(false);
	if ((flags & 8) == 0)
	  rotate90Button.setVisible(false);
	if ((flags & 0x10) == 0)
	  rotateMinus90Button.setVisible(false);
	if ((flags & 0x20) == 0)
	  customAngleButton.setVisible(false);
	if ((flags & 2) == 0)
	  horizontalButton.setVisible(false);
	if ((flags & 0x40) == 0)
	  wordWrapBox.setVisible(false);
	if ((flags & 0x100) == 0)
	  mergeCellsBox.setVisible(false);
	if ((flags & 0x80) == 0)
	  super.preview.setVisible(false);
  } // setVisibleControls

  private boolean isRealSelection(JComboBox combo)
  {
	// Without a placeholder every selection is real; with one, only the placeholder item itself
	// counts as no selection.
	if (hasPlaceholder(combo))
	{
	  if (blankItemText == null)
		blankItemText = super.controls.getString(552);
	  String fixedText = blankItemText;
	  String currText  = (String)combo.getSelectedItem();
	  return (fixedText != currText && !fixedText.equals(currText));
	}
	return true;
  } // isRealSelection

  protected void paintPreview(Graphics graphics)
  {
		  if (drawOptions == null) {
			  drawOptions = new CellValue2();
		  }

	// Errors are ignored and the validity flag is dropped, so the preview always draws with
	// whatever fallback values applyToDrawFormat filled in.
	try { applyToDrawFormat(drawOptions,false); }
	catch (Throwable t) {
		}

	// A canvas is obtained on each paint and released once the cell is drawn.
	Canvas dc = super.adapter.getDC(super.preview,graphics,super.adapter,false);
	dc.setFont(previewFont);
	dc.setTextColor(previewFont.getColor());

	java.awt.Dimension size = (java.awt.Dimension)super.preview.getSize();
	// Insets the text box 5 pixels left and right, 10 at the top and 5 at the bottom: a 100 by 100
	// preview draws into 5,10, sized 90 by 85.
	bounds.setBounds(5,10,size.width-10,size.height-15);
	dc.drawCell(previewText,bounds,drawOptions);
	super.adapter.release(dc);
  } // paintPreview

  private void setControlValues(boolean isOrientationUsed,boolean isOrientationDefined,int orientation,
	boolean isWordWrapUsed,boolean isWordWrapDefined,boolean isWordWrapOn,
	boolean isCellFormatDialog,boolean isMergeUsed,boolean isMergeCells,
	boolean isHorizontalAlignUsed,boolean isHorizontalAlignDefined,int horizontalAlignAttr,
	boolean isVerticalAlignUsed,boolean isVerticalAlignDefined,int verticalAlignAttr)
  {
	// Each control is shown only when its attribute is used and its bit in visibleFlags is set.
	// The stacked button appears only for a used but undefined orientation, giving that mixed
	// state a selection.
	setControlVisible(stackedButton,2048,isOrientationUsed && !(isOrientationDefined));
	setControlVisible(rotateUpButton,1,isOrientationUsed);
	setControlVisible(horizontalButton,2,isOrientationUsed);
	setControlVisible(rotateDownButton,4,isOrientationUsed);
	setControlVisible(rotate90Button,8,isOrientationUsed);
	setControlVisible(rotateMinus90Button,16,isOrientationUsed);
	setControlVisible(customAngleButton,32,isOrientationUsed);
	setControlVisible(rotationField,32,isOrientationUsed);
	if (isOrientationUsed)
	{
	  if (isOrientationDefined)
	  {
		// Codes 92 and 91 select their buttons and reset the spinner to 0. Codes 0, 90 and -90
		// select their buttons and keep that value. Any other angle, such as 45, selects the
		// custom button, and the spinner shows 45.
		switch (orientation)
		{
		  case 92:
			if (rotateUpButton != null)
			  rotateUpButton.setSelected(true);
			orientation = 0;
			break;
		  case 0:
			if (horizontalButton != null)
			  horizontalButton.setSelected(true);
			break;
		  case 91:
			if (rotateDownButton != null)
			  rotateDownButton.setSelected(true);
			orientation = 0;
			break;
		  case 90:
			if (rotate90Button != null)
			  rotate90Button.setSelected(true);
			break;
		  case -90:
			if (rotateMinus90Button != null)
			  rotateMinus90Button.setSelected(true);
			break;
		  default:
			if (customAngleButton != null)
			  customAngleButton.setSelected(true);
			break;
		}
	  }
	  else
	  {
		if (stackedButton != null)
		  stackedButton.setSelected(true);
	  }
	  rotationField.setValue(orientation);
	}
	// setControlVisible reports whether the control ended up visible, so hidden controls are not
	// loaded.
	if (setControlVisible(wordWrapBox,64,isWordWrapUsed))
	{
	  if (isWordWrapDefined)
	  {
		wordWrapBox.setSelected(isWordWrapOn);
	  }
	  else
	  {
		// An undefined value puts the box in tri-state mode 2 instead of checked or unchecked.
		wordWrapBox.setState(2);
	  }
	}
	// The merge box depends on the format being a CellFormat; isMergeUsed carries whether merge is
	// defined.
	if (setControlVisible(mergeCellsBox,256,isCellFormatDialog))
	{
	  if (isMergeUsed)
	  {
		mergeCellsBox.setSelected(isMergeCells);
	  }
	  else
	  {
		mergeCellsBox.setState(2);
	  }
	}
	if (setControlVisible(horizontalAlignCombo,512,isHorizontalAlignUsed))
	{
	  if (isHorizontalAlignDefined)
	  {
		JComboBox combo = horizontalAlignCombo;
		// A defined value drops the placeholder before selecting, so indexes line up with the
		// remapped value. In non-legacy mode attribute 5 selects index 3, and unknown values
		// select index 0.
		if (hasPlaceholder(combo))
		{
		  combo.removeItemAt(0);
		}
		int sel;
		if ( legacyAlignment ) {
		  sel = horizontalAlignAttr;
		} else {
		  switch (horizontalAlignAttr) {
			case 1:
			  sel = 0;
			  break;
			case 2:
			  sel = 1;
			  break;
			case 3:
			  sel = 2;
			  break;
			case 5:
			  sel = 3;
			  break;
			default:
			  sel = 0;
			  break;
		  }
		}
		horizontalAlignCombo.setSelectedIndex(sel);
	  }
	  else
	  {
		// An undefined value inserts the placeholder at index 0 if it is absent and selects it,
		// which isRealSelection later reports as no selection.
		JComboBox combo = horizontalAlignCombo;
		if (!hasPlaceholder(combo))
		{
		  if (blankItemText == null)
			blankItemText = super.controls.getString(552);
		  combo.insertItemAt(blankItemText,0);
		}
		combo.setSelectedIndex(0);
	  }
	}
	if (setControlVisible(verticalAlignCombo,1024,isVerticalAlignUsed)) {
		if (isVerticalAlignDefined) {
			JComboBox combo = verticalAlignCombo;
			if (hasPlaceholder(combo)) {
				combo.removeItemAt(0);
			}
			// Vertical values map straight to combo indexes.
			verticalAlignCombo.setSelectedIndex(verticalAlignAttr);
		}else{
			JComboBox combo = verticalAlignCombo;
			if (!hasPlaceholder(combo)) {
			  if (blankItemText == null) blankItemText = super.controls.getString(552);
			  combo.insertItemAt(blankItemText,0);
			}
			combo.setSelectedIndex(0);
		}

	}
  } // setControlValues

  public void loadFromFormat(Format attr)
  {
	try
	{
	  // Merge arguments are only read from a CellFormat; for other formats both are false. Any
	  // exception while reading the attributes skips setControlValues entirely and leaves the
	  // controls as they were, but refresh still runs.
	  boolean isCellFormatDialog = attr instanceof CellFormat;
	  setControlValues(attr.isUsed((short)12),!attr.isUndefined((short)12),attr.getOrientation(),
		attr.isUsed((short)11),!attr.isUndefined((short)11),attr.isWordWrap(),
		isCellFormatDialog,isCellFormatDialog ? !attr.isUndefined((short)34) : false,isCellFormatDialog ? ((CellFormat)attr).isMergeCells() : false,
		attr.isUsed((short)9),!attr.isUndefined((short)9),attr.getHorizontalAlignment(),
		attr.isUsed((short)10),!attr.isUndefined((short)10), (int)attr.getVerticalAlignment());
	}
	catch (Throwable t)
	{
	  ; // ignore
	}
	refresh();
 } // loadFromFormat


  private boolean setControlVisible(Component component,int toggleFlag,boolean preState)
  {
	// A null component is left alone and reports false, so callers skip loading it.
	boolean currState = false;
	if (component != null)
	{
	  currState = preState && ((visibleFlags & toggleFlag) != 0);
	  component.setVisible(currState);
	}
	return currState;
  } // setControlVisible

  public void textValueChanged(TextEvent event)  // for rotation field
  {
	// Only edits in the spinner's text field select the custom button, but every text event
	// refreshes and notifies listeners.
	boolean checkMenuItem = (event.getSource() == rotationField.textField);
	if(checkMenuItem){
		customAngleButton.setSelected(true);}
	refresh();
	fireChanged();

  } // textValueChanged


} //  class AlignmentPanel
