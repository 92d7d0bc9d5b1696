/*
 * Lets the user edit the arrow style, length and width of one drawing object through three radio
 * groups. populate selects each group from the object's current value, and apply writes each
 * group's selected index back to the object as a short.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.GRObject;

/**
 * ArrowStylePage.java
 *
 * Handle arrow style.
 *
 */

class ArrowStylePage extends BasePanel
{
  private GRObject arrowObject;

  ArrowStylePage(PanelOwner owner, GRObject obj)
  {
    super(owner, 0x1f2);
    arrowObject = obj;
  }

  protected void populate()
    throws Throwable
  {
    builder.selectRadio(0x1ee, arrowObject.getArrowStyle());
    builder.selectRadio(0x1f2, arrowObject.getArrowLength());
    builder.selectRadio(0x1f6, arrowObject.getArrowWidth());
  }

  protected void relayout()
  {
    super.relayout();
  }

  protected void apply()
    throws Throwable
  {
    arrowObject.setArrowStyle((short)builder.getSelectedIndex(0x1ee));
    arrowObject.setArrowLength((short)builder.getSelectedIndex(0x1f2));
    arrowObject.setArrowWidth((short)builder.getSelectedIndex(0x1f6));
  }
}
