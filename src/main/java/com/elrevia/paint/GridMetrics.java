/*
 * Keeps a 73-entry table of packed 0xRRGGBB colors seeded from a static default table, with reads,
 * writes, resets and a nearest-color search. setRgb, resetColor, resetColors and copyFrom each
 * report the changed index range through notifyChanged, which clips it to 8..63 and hands one
 * reused PaletteChange to every registered PaletteListener. No listener list exists until
 * addListener is first called. Most remaining public members are alternate names forwarding to
 * colorAt, nearestColorIndex, setRgb, setColor, resetColors, resetColor, luminance or copyFrom.
 */
package com.elrevia.paint;

import com.elrevia.util.Obj;

import java.io.Serializable;
import java.util.Vector;

public class GridMetrics extends Obj
  implements Marker, Serializable
{

  protected int colors[];
  protected static final int defaultColors[];
  /**
   * Transient, so after deserialization both stay null until addListener runs.
   */
  transient Vector listeners;
  transient PaletteChange change;

  public GridMetrics()
  {
    // The array must exist before resetColors copies 73 entries into it.
    colors = new int[73];
    resetColors();
  }

  /**
   * Creates the list and the shared change object on first use; adding the same listener twice
   * makes it notified twice.
   */
  public void addListener(PaletteListener palettelistener)
  {
    if(listeners == null)
    {
      listeners = new Vector(1);
      change = new PaletteChange();
    }
    listeners.addElement(palettelistener);
  }

  public void clear()
  {
    resetColors();
  }

  public void copyFrom(GridMetrics gridmetrics)
  {
    // Copies this table's length from the source; a shorter source array throws.
    System.arraycopy(gridmetrics.colors, 0, colors, 0, colors.length);
    notifyChanged(0, colors.length - 1);
  }

  /**
   * Squared RGB distance with bits above the low 24 ignored; 0xff0000 against 0x800000 gives 127
   * squared, 16129.
   */
  public static int colorDistance(int i, int j)
  {
    int k = (i >> 16 & 0xff) - (j >> 16 & 0xff);
    if(k < 0)
      k = -k;
    int l = (i >> 8 & 0xff) - (j >> 8 & 0xff);
    if(l < 0)
      l = -l;
    int i1 = (i & 0xff) - (j & 0xff);
    if(i1 < 0)
      i1 = -i1;
    return k * k + l * l + i1 * i1;
  }

  /**
   * Clipping can invert the range: resetColor(3) reports first 8, last 3.
   */
  private void notifyChanged(int i, int j)
  {
    if(listeners == null || listeners.size() <= 0)
      return;
    if(i < 8)
      i = 8;
    if(j > 63)
      j = 63;
    // One object is shared by all calls, so a listener that keeps it sees later changes.
    change.set(this, i, j);
    for(int k = 0; k < listeners.size(); k++)
    {
      PaletteListener palettelistener = (PaletteListener)listeners.elementAt(k);
      if(palettelistener != null)
        palettelistener.modified(change);
    }

  }

  /**
   * i is an RGB value, j a hint index. The hint wins only when it lies in 0..7 or above 63 and
   * matches exactly; a hint above 72 throws. Otherwise 8..63 are scanned, ties keeping the lower
   * index, stopping at the first exact match. If i is a gray shade, only gray entries from 9 up
   * compete, though index 8 remains the starting best.
   */
  public int nearestColorIndex(int i, int j)
  {
    if((j >= 0 && j < 8 || j > 63) && colorDistance(i, colorAt(j)) == 0)
      return j;
    boolean flag = isGrayShade(i);
    int k = 8;
    int l = colorDistance(i, colorAt(k));
    for(int i1 = 9; l != 0 && i1 <= 63; i1++)
    {
      int j1 = colorAt(i1);
      if(!flag || isGrayShade(j1))
      {
        int k1 = colorDistance(i, colorAt(i1));
        if(k1 == 0)
          return i1;
        if(k1 < l)
        {
          k = i1;
          l = k1;
        }
      }
    }

    return k;
  }

  public int colorAt(int i)
  {
    return colors[i];
  }

  /**
   * Weights sum to 1000, so results run 0..255000; white gives 255000.
   */
  public int luminance(int i)
  {
    int j = colorAt(i);
    return (j >> 16 & 0xff) * 299 + (j >> 8 & 0xff) * 587 + (j & 0xff) * 114;
  }

  /**
   * Equal channels strictly between 15 and 240; near-black and near-white do not count.
   */
  private boolean isGrayShade(int i)
  {
    int j = i >> 16 & 0xff;
    return j == (i >> 8 & 0xff) && j == (i & 0xff) && j < 240 && j > 15;
  }

  /**
   * Only the user range 8..63 is compared.
   */
  public boolean isDefault()
  {
    for(int i = 8; i <= 63; i++)
    {
      if(defaultColors[i] != colors[i])
        return false;
    }

    return true;
  }

  public void removeListener(PaletteListener palettelistener)
  {
    listeners.removeElement(palettelistener);
  }

  public void resetColor(int i)
  {
    colors[i] = defaultColors[i];
    notifyChanged(i, i);
  }

  public void setColor(int i, int j)
  {
    // Bits above the low 24 are dropped.
    setRgb(i, j >> 16 & 0xff, j >> 8 & 0xff, j & 0xff);
  }

  public void setRgb(int i, int j, int k, int l)
  {
    // Each channel must be 0..255; larger values overlap neighbouring channels.
    colors[i] = (j << 16 | k << 8 | l);
    notifyChanged(i, i);
  }

  public void resetColors()
  {
    System.arraycopy(defaultColors, 0, colors, 0, 73);
    // Reported as 8..63 after clipping.
    notifyChanged(0, 72);
  }

  /* The names that callers give the members above. */

  public int getColor(int i)
  {
    return colorAt(i);
  }

  public int getRgb(int i)
  {
    return colorAt(i);
  }

  public int getRGB(int i)
  {
    return colorAt(i);
  }

  public int getPaletteColor(int i)
  {
    return colorAt(i);
  }

  public int indexToColor(int i)
  {
    return colorAt(i);
  }

  public int colorToIndex(int i, int j)
  {
    return nearestColorIndex(i, j);
  }

  public int findColorIndex(int i, int j)
  {
    return nearestColorIndex(i, j);
  }

  public int findNearest(int i, int j)
  {
    return nearestColorIndex(i, j);
  }

  public int getColorIndex(int i, int j)
  {
    return nearestColorIndex(i, j);
  }

  public int getIndex(int i, int j)
  {
    return nearestColorIndex(i, j);
  }

  public int getPaletteIndex(int i, int j)
  {
    return nearestColorIndex(i, j);
  }

  public int nearestIndex(int i, int j)
  {
    return nearestColorIndex(i, j);
  }

  public void setColor(int i, int j, int k, int l)
  {
    setRgb(i, j, k, l);
  }

  public void setRgb(int i, int j)
  {
    setColor(i, j);
  }

  public int colorRank(int i)
  {
    return luminance(i);
  }

  public void reset()
  {
    resetColors();
  }

  public void setPalette(GridMetrics gridmetrics)
  {
    copyFrom(gridmetrics);
  }

  public void updateEntry(int i)
  {
    resetColor(i);
  }

  /**
   * Channels first and the index last, unlike setRgb.
   */
  public void setEntry(int j, int k, int l, int i)
  {
    setRgb(i, j, k, l);
  }

  /**
   * Entries not assigned stay 0.
   */
  static 
  {
    int ai[] = new int[73];
    ai[1] = 0xffffff;
    ai[2] = 0x808080;
    ai[3] = 0xc0c0c0;
    ai[5] = 0xffffff;
    ai[6] = 0xff0000;
    ai[7] = 65280;
    ai[9] = 0xffffff;
    ai[10] = 0xff0000;
    ai[11] = 65280;
    ai[12] = 255;
    ai[13] = 0xffff00;
    ai[14] = 0xff00ff;
    ai[15] = 65535;
    ai[16] = 0x800000;
    ai[17] = 32768;
    ai[18] = 128;
    ai[19] = 0x808000;
    ai[20] = 0x800080;
    ai[21] = 32896;
    ai[22] = 0xc0c0c0;
    ai[23] = 0x808080;
    ai[24] = 0x9999ff;
    ai[25] = 0x993366;
    ai[26] = 16777164;
    ai[27] = 0xccffff;
    ai[28] = 0x660066;
    ai[29] = 0xff8080;
    ai[30] = 26316;
    ai[31] = 0xccccff;
    ai[32] = 128;
    ai[33] = 0xff00ff;
    ai[34] = 0xffff00;
    ai[35] = 65535;
    ai[36] = 0x800080;
    ai[37] = 0x800000;
    ai[38] = 32896;
    ai[39] = 255;
    ai[40] = 0xccff;
    ai[41] = 0xccffff;
    ai[42] = 0xccffcc;
    ai[43] = 16777113;
    ai[44] = 0x99ccff;
    ai[45] = 0xff99cc;
    ai[46] = 0xcc99ff;
    ai[47] = 0xffcc99;
    ai[48] = 0x3366ff;
    ai[49] = 0x33cccc;
    ai[50] = 0x99cc00;
    ai[51] = 0xffcc00;
    ai[52] = 16750848;
    ai[53] = 0xff6600;
    ai[54] = 0x666699;
    ai[55] = 0x969696;
    ai[56] = 13158;
    ai[57] = 0x339966;
    ai[58] = 13056;
    ai[59] = 0x333300;
    ai[60] = 0x993300;
    ai[61] = 0x993366;
    ai[62] = 0x333399;
    ai[63] = 0x333333;
    ai[64] = 255;
    ai[65] = 0x808080;
    ai[66] = 0xc0c0c0;
    ai[67] = 0x404040;
    ai[68] = 0xffff00;
    ai[69] = 65535;
    ai[70] = 0xff00ff;
    ai[71] = 0x404040;
    ai[72] = 0x404040;
    defaultColors = ai;
  }
}
