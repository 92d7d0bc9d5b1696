/*
 * Tab that edits the shared format's fill through a PatternPanel, with the panel's border check
 * box mapped to the format's fill-shadow flag. An optional CellValue replaces the pattern loaded
 * from the format each time the page is populated.
 */
package com.f1j.swing.chart;

import com.elrevia.paint.CellValue;
import com.menu.swing.tools.PatternPanel;
import com.elrevia.util.StyleRecordReader;

import javax.swing.JComponent;

class FillOptionsPage
    extends OptionsPageBase {
  private CellValue secondaryFormat;
  /**
   * The constructor's border argument, passed to getModel when the panel is built.
   */
  private boolean filled;
  private PatternPanel fillPanel;

  FillOptionsPage (ChartPageBase owner, boolean border) {
    super(owner, 0x5f);
    filled = border;
  }

  FillOptionsPage (ChartPageBase owner, boolean border, CellValue secondary) {
    this(owner, border);
    secondaryFormat = secondary;
  }

  /**
   * The panel is created only when the builder asks for the slot whose fontIndex is 60. populate
   * and apply depend on this having happened first.
   */
  public JComponent getPage (StyleRecordReader reader) {
    if (reader.fontIndex == 60) {
      fillPanel = getModel(filled);
      return fillPanel;
    }
    else {
      return super.getPage(reader);
    }
  }

  protected void populate() throws Throwable {
    fillPanel.loadFromFormat(format);
    if (secondaryFormat != null) {
      fillPanel.setPattern(secondaryFormat);
    }
    fillPanel.setBorderChecked(format.isFillShadow());
  }

  protected void apply() throws Throwable {
    fillPanel.applyToFormat(format);
    format.setFillShadow(fillPanel.isBorderChecked());
  }

}
