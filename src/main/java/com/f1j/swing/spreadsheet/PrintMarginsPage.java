/*
 * Print margins tab page. It shows the book's six margins as text in a selectable unit and writes
 * the margins, the centering flags and the unit back to the book. relayout fetches the controls,
 * populate fills them in the converter's unit mode, actionPerformed converts the text when the
 * unit combo changes, and apply validates every field before setting anything. currentUnit, the
 * unit the field text is in, is shared by all of these steps.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.stdgui.ss.UnitConverter;
import com.f1j.swing.Dialog;
import com.menu.swing.tools.InvalidValueException;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

class PrintMarginsPage extends BasePanel
{
  private JTextField topMarginField;
  private JTextField bottomMarginField;
  private JTextField leftMarginField;
  private JTextField rightMarginField;
  private JTextField headerMarginField;
  private JTextField footerMarginField;
  private JCheckBox centerHorizontalBox;
  private JCheckBox centerVerticalBox;
  private JComboBox unitsCombo;
  private UnitConverter unitConverter;
  /**
   * Unit codes start at 1 and combo indices at 0, so unit code = combo index + 1.
   */
  private short currentUnit;

  PrintMarginsPage(PanelOwner owner)
  {
    super(owner, 0x63);
    unitConverter = new UnitConverter(owner.bookModel);
  }

  public void actionPerformed(ActionEvent actionevent)
  {
    if (actionevent.getSource() == unitsCombo)
    {
      // The combo index is 0-based and unit codes start at 1, so index 2 means unit 3. Every field
      // is converted from currentUnit before currentUnit is updated; updating it first would leave
      // the text in the old unit.
      short word0 = (short)(unitsCombo.getSelectedIndex() + 1);
      topMarginField.setText(unitConverter.convertString(topMarginField.getText(), currentUnit, word0));
      bottomMarginField.setText(unitConverter.convertString(bottomMarginField.getText(), currentUnit, word0));
      leftMarginField.setText(unitConverter.convertString(leftMarginField.getText(), currentUnit, word0));
      rightMarginField.setText(unitConverter.convertString(rightMarginField.getText(), currentUnit, word0));
      headerMarginField.setText(unitConverter.convertString(headerMarginField.getText(), currentUnit, word0));
      footerMarginField.setText(unitConverter.convertString(footerMarginField.getText(), currentUnit, word0));
      currentUnit = word0;
    }
    else
    {
      super.actionPerformed(actionevent);
    }
  }

  protected JComponent getDialogComponent()
  {
    return topMarginField;
  }

  protected void populate()
    throws Throwable
  {
    currentUnit = unitConverter.getUnitMode();
    // Unit 2 is passed here and again in readMargin, so formatting and parsing convert between the
    // same pair of units.
    topMarginField.setText(unitConverter.formatValue(super.bookModel.getPrintTopMargin(),
                                                     currentUnit, (short)2));
    bottomMarginField.setText(unitConverter.formatValue(super.bookModel.getPrintBottomMargin(),
                                                        currentUnit, (short)2));
    leftMarginField.setText(unitConverter.formatValue(super.bookModel.getPrintLeftMargin(),
                                                      currentUnit, (short)2));
    rightMarginField.setText(unitConverter.formatValue(super.bookModel.getPrintRightMargin(),
                                                       currentUnit, (short)2));
    headerMarginField.setText(unitConverter.formatValue(super.bookModel.getPrintHeaderMargin(),
                                                        currentUnit, (short)2));
    footerMarginField.setText(unitConverter.formatValue(super.bookModel.getPrintFooterMargin(),
                                                        currentUnit, (short)2));
    // Reverses the unit mapping: unit 1 selects index 0.
    unitsCombo.setSelectedIndex(currentUnit - 1);
    centerHorizontalBox.setSelected(super.bookModel.isPrintHCenter());
    centerVerticalBox.setSelected(super.bookModel.isPrintVCenter());
  }

  protected void relayout()
  {
    super.relayout();
    // The fields are null until relayout runs, so it must come before populate, actionPerformed or
    // apply.
    topMarginField = getTextField(0x46);
    bottomMarginField = getTextField(0x44);
    leftMarginField = getTextField(0x48);
    rightMarginField = getTextField(0x47);
    headerMarginField = getTextField(0x52);
    footerMarginField = getTextField(0x54);
    centerHorizontalBox = getCheckBox(0x56);
    centerVerticalBox = getCheckBox(0x57);
    unitsCombo = getComboBox(0x4f);
  }

  private double readMargin(JTextField textfield)
    throws InvalidValueException
  {
    // Accepts only text that parses and converts to a value from 0 through 48 inclusive. For
    // example, 0 and 48 pass, while -0.1 and 48.5 raise InvalidValueException for that field with
    // message 0x18.
    if (unitConverter.parseAndConvert(textfield.getText(), currentUnit,
                                      (short)2) &&
         ! (unitConverter.convertedValue < 0.0D) &&
         ! (unitConverter.convertedValue > 48D))
      return unitConverter.convertedValue;
    else
      throw new InvalidValueException(textfield, dialog.resources.getPlainText(0x18));
  }

  protected void apply()
    throws Throwable
  {
    // All six fields are read before any setter runs, so a single bad field stops apply with no
    // margin changed.
    double d = readMargin(topMarginField);
    double d1 = readMargin(bottomMarginField);
    double d2 = readMargin(leftMarginField);
    double d3 = readMargin(rightMarginField);
    double d4 = readMargin(headerMarginField);
    double d5 = readMargin(footerMarginField);
    super.bookModel.setPrintTopMargin(d);
    super.bookModel.setPrintBottomMargin(d1);
    super.bookModel.setPrintLeftMargin(d2);
    super.bookModel.setPrintRightMargin(d3);
    super.bookModel.setPrintHeaderMargin(d4);
    super.bookModel.setPrintFooterMargin(d5);
    super.bookModel.setPrintHCenter(centerHorizontalBox.isSelected());
    super.bookModel.setPrintVCenter(centerVerticalBox.isSelected());
    // Saving the unit makes the next populate open in the same unit.
    unitConverter.setUnitMode(currentUnit);
  }

}
