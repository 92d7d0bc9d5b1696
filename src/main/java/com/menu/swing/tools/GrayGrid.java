/*
 * Five-by-three picker grid whose cells paint pattern numbers 51 to 64 through the adapter's
 * canvas, using two adjustable offsets.
 */
package com.menu.swing.tools;

import com.f1j.awt.Adapter;
import com.elrevia.paint.Canvas;

import java.awt.Graphics;

public class GrayGrid extends ColorPickerBase
{

    private Adapter adapter;
    private int firstOffset = 4;
    private int secondOffset = 5;

// contructors /////////////////////////////////////////////////////////

  public GrayGrid(Adapter adapter)
  {
    // 5 columns, 3 rows
    super(5, 3, 30, 4);
    this.adapter = adapter; 
  }
  
  protected int indexAt(int x, int y)
  {
    int cell = super.indexAt(x, y);
    // Cell n maps to pattern n+51, so cell 14 (pattern 65) and anything outside return -1 and
    // cannot be picked.
    return (cell == -1 || (cell + 51 > 64)) ? -1 : cell;
  }

  public void paintCell(Graphics g,
                    int cell,
                    int c, int r,
                    int w, int h)
  {
    // With the same mapping, cell 0 paints 51 and cell 14 would be 65, so it is left blank.
    cell += 51; // offset for gray scale range
    if (cell > 64)
        return;

    // The adapter lock covers canvas use and is released in finally even if painting throws.
    adapter.getLock();
    try
    {
      Canvas cv = adapter.getDC(this, g, adapter, false);
      cv.resetBackground();
      cv.setPattern(cell, firstOffset, secondOffset);
      cv.fillRect(c, r, w, h);
      adapter.release(cv);
    }
    finally
    {
      adapter.releaseLock();
    }
  }
  public void setOffsets (int first, int second) {
    firstOffset = first;
    secondOffset = second;
    repaint ();
  }
  
  public void setFirstOffset (int first) {
    setOffsets (first, secondOffset);
  }
  
  public void setSecondOffset (int second) {
    setOffsets (firstOffset, second);
  }
}
