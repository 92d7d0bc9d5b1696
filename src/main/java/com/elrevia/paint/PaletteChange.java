/*
 * Carries a GridMetrics and the first and last changed indices; getFirstIndex and getLastIndex
 * repeat getFirst and getLast.
 */
package com.elrevia.paint;

import com.elrevia.util.Obj;

public class PaletteChange extends Obj
{

  private GridMetrics source;
  private int first;
  private int last;

  public PaletteChange()
  {
  }

  public int getLast()
  {
    return last;
  }

  public int getFirst()
  {
    return first;
  }

  public void set(GridMetrics gridmetrics, int i, int j)
  {
    source = gridmetrics;
    first = i;
    last = j;
  }

  public int getFirstIndex()
  {
    return first;
  }

  public int getLastIndex()
  {
    return last;
  }
}
