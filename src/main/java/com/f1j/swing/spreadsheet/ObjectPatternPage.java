/*
 * Object pattern tab page. The style record with fontIndex 0x3d gets a FontPanel from
 * getRange(0xffff), and populate and apply load that panel from the owner's format and write it
 * back, so that page must be built before either runs.
 */
package com.f1j.swing.spreadsheet;

import com.menu.swing.tools.FontPanel;
import com.elrevia.util.StyleRecordReader;

import javax.swing.JComponent;

class ObjectPatternPage extends BasePanel
{
  FontPanel patternChooser;

  ObjectPatternPage(PanelOwner owner)
  {
    super(owner, 0x60);
  }

  public JComponent getPage(StyleRecordReader styleRecordReader)
  {
    if (styleRecordReader.fontIndex == 0x3d)
    {
      patternChooser = this.getRange(0xffff);
      return patternChooser;
    }
    else
    {
      return super.getPage(styleRecordReader);
    }
  }

  protected void populate()
    throws Throwable
  {
    patternChooser.loadFrom(getFormat());
  }

  protected void apply()
    throws Throwable
  {
    patternChooser.applyTo(getFormat());
  }

}
