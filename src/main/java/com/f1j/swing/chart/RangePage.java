/*
 * Tab that edits the shared format's line style through a LineStylePanel, created for the slot
 * whose fontIndex is 126. An optional ColorState replaces the loaded line on every populate. apply
 * writes back only what the panel holds.
 */
package com.f1j.swing.chart;

import com.elrevia.paint.ColorState;
import com.menu.swing.tools.LineStylePanel;
import com.elrevia.util.StyleRecordReader;

import javax.swing.JComponent;

class RangePage
    extends OptionsPageBase {
  private ColorState extraRange;
  private LineStylePanel rangeEditor;

  RangePage (ChartPageBase owner) {
    super(owner, 0x6c);
  }

  RangePage (ChartPageBase owner, ColorState range) {
    this(owner);
    extraRange = range;
  }

  public JComponent getPage (StyleRecordReader reader) {
    if (reader.fontIndex == 126) {
      rangeEditor = getLineStylePanel();
      return rangeEditor;
    }
    else {
      return super.getPage(reader);
    }
  }

  protected void populate() throws Throwable {
    rangeEditor.loadFrom(format);
    if (extraRange != null) {
      rangeEditor.setLine(extraRange);
    }
  }

  protected void apply() throws Throwable {
    rangeEditor.applyTo(format);
  }

}
