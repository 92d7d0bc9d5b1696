/*
 * Chooser button whose popup holds a GrayGrid; the offset setters forward to that grid and repaint
 * the preview.
 */
package com.menu.swing.tools;

import com.f1j.awt.Adapter;

/**
 * Shade Chooser Button
 * @exclude
 */

public class GrayButton extends ChooserButton {

    private GrayGrid grid2;

// contructors /////////////////////////////////////////////////////////

  public GrayButton(com.f1j.awt.Adapter adapter)
  {
    grid2 = new GrayGrid(adapter);
    // grid2 keeps the concrete type so the offset setters can reach GrayGrid.
    setGrid ((ColorPickerBase) grid2);
  }
  public void setOffsets (int first, int second) {
    grid2.setOffsets (first, second);
    // Repaints the button so its preview reflects the new offsets.
    repaint ();
  }
  
  public void setFirstOffset (int first) {
    grid2.setFirstOffset (first);
    repaint ();
  }
  
  public void setSecondOffset (int second) {
    grid2.setSecondOffset (second);
    repaint ();
  }
}
