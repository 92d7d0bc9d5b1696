/*
 * Tab that edits the shared format through a FontPanel. The panel is created when the builder
 * requests the slot whose fontIndex is 61; populate and apply copy between it and the format and
 * need it to exist.
 */
package com.f1j.swing.chart;

import com.menu.swing.tools.FontPanel;
import com.elrevia.util.StyleRecordReader;

import javax.swing.JComponent;

class ListPage
    extends OptionsPageBase {
  FontPanel listEditor;

  ListPage (ChartPageBase owner) {
    super(owner, 0x60);
  }

  public JComponent getPage (StyleRecordReader reader) {
    if (reader.fontIndex == 61) {
      listEditor = getRange(65535);
      return listEditor;
    }
    else {
      return super.getPage(reader);
    }
  }

  protected void populate() throws Throwable {
    listEditor.loadFrom(format);

  }

  protected void apply() throws Throwable {
    listEditor.applyTo(format);

  }

}
