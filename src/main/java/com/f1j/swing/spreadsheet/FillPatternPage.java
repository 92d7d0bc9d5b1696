/*
 * Fill-pattern tab page. For a style record whose fontIndex is 7 it builds an AlignmentPanel
 * through getCell, using three values that default to 0xfffe, 0x212 and 0x213 and can be replaced
 * through the four-argument constructor. populate and apply copy the owner's format into and out
 * of that panel.
 */
package com.f1j.swing.spreadsheet;

import com.menu.swing.tools.AlignmentPanel;
import com.elrevia.util.StyleRecordReader;

import javax.swing.JComponent;

class FillPatternPage extends BasePanel
{
  private int firstValue = 0xfffe;
  private int secondValue= 0x212;
  private int thirdValue = 0x213;
  private AlignmentPanel panel;

  FillPatternPage(PanelOwner owner)
  {
    super(owner, 0x53);
  }

  FillPatternPage(PanelOwner owner, int firstvalue, int value2, int value3)
  {
    super(owner, 0x53);
    firstValue = firstvalue;
    secondValue = value2;
    thirdValue = value3;
  }

  public JComponent getPage(StyleRecordReader styleRecordReader)
  {
    if (styleRecordReader.fontIndex == 7)
    {
      panel = this.getCell(this.firstValue,this.secondValue,this.thirdValue);
      return panel;
    }
    else
    {
        // Any other record gets the superclass page and leaves panel unset, so populate and apply
        // need the fontIndex 7 page to have been built first.
        return super.getPage(styleRecordReader);
    }
  }

  protected void populate()
    throws Throwable
  {
    panel.loadFromFormat(getFormat());
  }

  protected void apply()
    throws Throwable
  {
    panel.applyToFormat(getFormat());
  }

}
