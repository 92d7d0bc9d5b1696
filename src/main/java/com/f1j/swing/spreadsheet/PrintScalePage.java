/*
 * Page setup tab for orientation, scaling, page numbering and paper size. relayout looks up the
 * controls, populate loads them from the book model, setup enables only the fields that belong to
 * the chosen options, and apply writes everything back. Scaling is either a percentage or a fit to
 * a number of pages across and down. Numbering is either automatic or starts at a given number.
 */
package com.f1j.swing.spreadsheet;

import com.menu.swing.tools.RotationField;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

class PrintScalePage extends BasePanel
{
  private RotationField scaleField;
  private RotationField fitWidthField;
  private RotationField fitHeightField;
  private RotationField startNumberField;
  private JRadioButton landscapeRadio;
  private JRadioButton portraitRadio;
  private JRadioButton percentRadio;
  private JRadioButton fitToPageRadio;
  private JComboBox paperSizeCombo;
  private JRadioButton autoNumberRadio;
  private JRadioButton startNumberRadio;
  private JLabel scaleLabel;
  private JLabel fitWidthLabel;
  private JLabel fitHeightLabel;

  PrintScalePage(PanelOwner owner)
  {
    super(owner, 0x6a);
  }

  public void actionPerformed(ActionEvent actionevent)
  {
    Object obj = actionevent.getSource();
    // Clicks on the scaling or numbering radios re-run setup before the normal handling; other
    // sources go straight to the superclass.
    if (obj == percentRadio || obj == fitToPageRadio ||
         obj == autoNumberRadio || obj == startNumberRadio)
      setup();
    super.actionPerformed(actionevent);
  }

  protected void setup()
  {
    boolean flag = percentRadio.isSelected();
    scaleField.setEnabled(flag);
    scaleLabel.setEnabled(flag);
    boolean flag1 = fitToPageRadio.isSelected();
    fitWidthField.setEnabled(flag1);
    fitHeightField.setEnabled(flag1);
    fitWidthLabel.setEnabled(flag1);
    fitHeightLabel.setEnabled(flag1);
    // The start number field is enabled only when automatic numbering is off.
    startNumberField.setEnabled(!autoNumberRadio.isSelected());
  }

  protected void populate()
    throws Throwable
  {
    if (super.bookModel.isPrintLandscape())
      landscapeRadio.setSelected(true);
    else
      portraitRadio.setSelected(true);
    if (super.bookModel.isPrintScaleFitToPage())
      fitToPageRadio.setSelected(true);
    else
      percentRadio.setSelected(true);
    fitWidthField.setValue(super.bookModel.getPrintScaleFitHPages());
    fitHeightField.setValue(super.bookModel.getPrintScaleFitVPages());
    scaleField.setValue(super.bookModel.getPrintScale());
    if (super.bookModel.isPrintAutoPageNumbering())
    {
      autoNumberRadio.setSelected(true);
      // With automatic numbering the start field shows 1 rather than the model's start page
      // number.
      startNumberField.setValue(1.0D);
    }
    else
    {
      startNumberRadio.setSelected(true);
      startNumberField.setValue(super.bookModel.getPrintStartPageNumber());
    }
    // Paper size codes start at 1 and combo indices at 0, so size 1 selects the first entry.
    paperSizeCombo.setSelectedIndex(super.bookModel.getPrintPaperSize() - 1);
  }

  protected void relayout()
  {
    super.relayout();
    portraitRadio = getRadioButton(0x65);
    landscapeRadio = getRadioButton(0x68);
    percentRadio = getRadioButton(0x6b);
    fitToPageRadio = getRadioButton(0x6f);
    scaleField = getSpinner(0x6c);
    scaleLabel = getLabel(0x6d);
    scaleLabel.setForeground(percentRadio.getForeground());
    fitWidthField = getSpinner(0x70);
    fitWidthLabel = getLabel(0x71);
    fitHeightField = getSpinner(0x72);
    fitHeightLabel = getLabel(0x73);
    fitWidthLabel.setForeground(fitToPageRadio.getForeground());
    fitHeightLabel.setForeground(fitToPageRadio.getForeground());
    paperSizeCombo = getComboBox(0x77);
    autoNumberRadio = getRadioButton(0x79);
    startNumberRadio = getRadioButton(0x7a);
    startNumberField = getSpinner(0x7b);
  }

  protected void apply()
    throws Throwable
  {
    super.bookModel.setPrintLandscape(landscapeRadio.isSelected());
    // Only the active scaling mode is written: fit-to-page sets both page counts, and percentage
    // sets only the scale, so the inactive values in the model stay as they were.
    if (fitToPageRadio.isSelected())
    {
      super.bookModel.setPrintScaleFitToPage(true);
      int i;
      // The value is truncated to int before the check, so 0.9 becomes 0 and throws code 2, while
      // anything from 1.0 up passes.
      if ((i = (int)fitWidthField.getValue()) < 1)
        throwError((short)2);
      super.bookModel.setPrintScaleFitHPages(i);
      if ((i = (int)fitHeightField.getValue()) < 1)
        throwError((short)2);
      super.bookModel.setPrintScaleFitVPages(i);
    }
    else
    {
      super.bookModel.setPrintScaleFitToPage(false);
      // The percentage is truncated to int, with no range check here.
      super.bookModel.setPrintScale((int)scaleField.getValue());
    }
    if (autoNumberRadio.isSelected())
    {
      super.bookModel.setPrintAutoPageNumbering(true);
    }
    else
    {
      super.bookModel.setPrintAutoPageNumbering(false);
      // The start number is written only when automatic numbering is off.
      super.bookModel.setPrintStartPageNumber((int)startNumberField.getValue());
    }
    // Adds 1 to the combo index, reversing populate's mapping.
    super.bookModel.setPrintPaperSize((short)(paperSizeCombo.getSelectedIndex() + 1));
  }
}
