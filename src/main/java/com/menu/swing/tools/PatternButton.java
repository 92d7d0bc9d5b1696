/*
 * Chooser button whose popup holds a PatternGrid built from the given adapter, with no further
 * behaviour.
 */
package com.menu.swing.tools;

import com.f1j.awt.Adapter;

/**
 * Pattern Color Chooser Button
 * @exclude
 */

public class PatternButton extends ChooserButton
{

    private PatternGrid grid3;

// contructors /////////////////////////////////////////////////////////

  public PatternButton(com.f1j.awt.Adapter adapter)
  {
    grid3 = new PatternGrid(adapter);
    setGrid ((ColorPickerBase) grid3);
  }

}
