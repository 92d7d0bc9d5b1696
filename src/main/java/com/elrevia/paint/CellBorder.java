/*
 * Holds a style byte and a color byte for each of a cell's four edges and paints them on a Canvas.
 * drawBorder shifts the left and top coordinates back by one, then sends each edge with a non-zero
 * style to drawHorizontal or drawVertical; left and right are also gated by the caller's two
 * flags. Both edge painters call drawStyle to set the canvas pen values, derive an origin from the
 * canvas screen and print sizes, and fill rectangles shaped by the style number. configure, draw
 * and isSameAs forward to set, drawBorder and sameAs.
 */
package com.elrevia.paint;

import com.elrevia.util.Obj;

import java.io.Serializable;

public class CellBorder extends Obj
  implements Serializable
{

  /**
   * Per-edge style; 0 (NONE) means the edge is not painted.
   */
  public byte leftStyle;
  public byte topStyle;
  public byte rightStyle;
  public byte bottomStyle;
  /**
   * Per-edge color value, passed unchanged to drawStyle.
   */
  public byte leftColor;
  public byte topColor;
  public byte rightColor;
  public byte bottomColor;
  /** The style of an edge with no border */
  public static final short NONE = 0;
  /** Negated, the style that gridlines are painted with: the hair line, 7 */
  public static final short ALT_STYLE = -7;
  public static short spare = 0;
  public static short defaultWidth = 1;

  public CellBorder()
  {
  }

  /**
   * Overwrites all eight bytes; a null argument throws NullPointerException.
   */
  public void copyFrom(CellBorder cellborder)
  {
    leftStyle = cellborder.leftStyle;
    topStyle = cellborder.topStyle;
    rightStyle = cellborder.rightStyle;
    bottomStyle = cellborder.bottomStyle;
    leftColor = cellborder.leftColor;
    topColor = cellborder.topColor;
    rightColor = cellborder.rightColor;
    bottomColor = cellborder.bottomColor;
  }

  /**
   * i and k are the left and right x, j and l the top and bottom y. Edges are painted top, left,
   * right, bottom, so later fills can cover earlier ones at the corners.
   */
  public void drawBorder(Canvas canvas, int i, int j, int k, int l, boolean flag, boolean flag1)
  {
    // Only the left and top coordinates move back by one; right and bottom edges use k and l as
    // given.
    i--;
    j--;
    if(topStyle != 0)
      drawHorizontal(canvas, true, j, i, k, topStyle, topColor);
    if(flag && leftStyle != 0)
      drawVertical(canvas, true, i, j, l, leftStyle, leftColor);
    if(flag1 && rightStyle != 0)
      drawVertical(canvas, false, k, j, l, rightStyle, rightColor);
    if(bottomStyle != 0)
      drawHorizontal(canvas, false, l, i, k, bottomStyle, bottomColor);
  }

  /**
   * Paints the edge along row i from x j to x k; flag is true for the top edge and only matters
   * for style 6.
   */
  public void drawHorizontal(Canvas canvas, boolean flag, int i, int j, int k, int l, int i1)
  {
    drawStyle(canvas, l, i1, false);
    int j1 = canvas.getScreenWidth();
    int k1 = canvas.getScreenHeight();
    int l1 = canvas.getPrintWidth();
    // Span plus one screen-width unit, e.g. j=9, k=20, screen width 1 gives 12.
    int i2 = k - j + j1;
    // Centres the print width inside the screen width: with screen width 3 and print width 1, j2 =
    // j - 1.
    int j2 = (j - j1) + 1 + (j1 - l1) / 2;
    int k2 = (i - k1) + 1 + (k1 - canvas.getPrintHeight()) / 2;
    switch(l)
    {
    // Style 7 is one unit tall and runs to k, ignoring the screen height.
    case 7: // '\007'
      canvas.fillRect(j2, k2, k - j2, 1);
      break;

    case 8: // '\b'
    case 10: // '\n'
    case 12: // '\f'
      // Extends the strip left by one unit when the left edge is style 2, so the corner joins.
      int l2 = leftStyle != 2 ? 0 : j1;
      canvas.fillRect(j2 - l2, k2 - k1, i2 + l2, k1 * 2);
      break;

    case 1: // '\001'
    case 9: // '\t'
    case 11: // '\013'
    case 13: // '\r'
      canvas.fillRect(j2, k2, i2, k1);
      break;

    case 3: // '\003'
    case 4: // '\004'
      canvas.fillRect(j2, k2, i2, k1);
      break;

    case 5: // '\005'
      // Widens at either end when the neighbouring vertical edge is style 5 or 6.
      int i3 = leftStyle != 5 && leftStyle != 6 && 0 == 0 ? 0 : j1;
      int k4 = rightStyle != 5 && rightStyle != 6 && 0 == 0 ? 0 : j1;
      canvas.fillRect(j2 - i3, k2 - j1, (i2 + i3) + k4, k1 * 3);
      break;

    case 6: // '\006'
      int j3 = leftStyle != 5 && leftStyle != 6 && 0 == 0 ? 0 : canvas.getScreenWidth();
      int l4 = rightStyle != 5 && rightStyle != 6 && 0 == 0 ? 0 : canvas.getScreenWidth();
      // Puts the first strip above the row for the top edge and below it otherwise; the second
      // strip goes on the opposite side, narrowed by the same end extensions.
      int i5 = flag ? k1 : -k1;
      canvas.fillRect(j2 - j3, k2 - i5, (i2 + j3) + l4, k1);
      canvas.fillRect(j2 + j3, k2 + i5, (i2 - j3) - l4, k1);
      canvas.drawRectFramed(j2, k2, i2, k1);
      break;

    case 2: // '\002'
      int k3 = leftStyle != 2 ? 0 : j1;
      canvas.fillRect(j2 - k3, k2 - k1, i2 + k3, k1 * 2);
      break;
    }
  }

  /**
   * flag picks between paired values: true for vertical edges, false for horizontal. Styles not
   * listed use 1.
   */
  public void drawStyle(Canvas canvas, int i, int j, boolean flag)
  {
    int k = 1;
    switch(i)
    {
    case 4: // '\004'
      k = !flag ? 30 : 31;
      break;

    case 3: // '\003'
    case 8: // '\b'
      k = !flag ? 6 : 5;
      break;

    case 13: // '\r'
      k = !flag ? 8 : 7;
      break;

    case 7: // '\007'
      // A scaled width of 100 gives 2, 121 gives 1.
      k = canvas.getScaledWidth() > 120 ? 1 : 2;
      break;
    }
    canvas.setTextStyleValues(k, j, 1);
  }

  /**
   * Mirror of drawHorizontal with axes swapped: column i from y j to y k, flag true for the left
   * edge.
   */
  public void drawVertical(Canvas canvas, boolean flag, int i, int j, int k, int l, int i1)
  {
    drawStyle(canvas, l, i1, true);
    int j1 = canvas.getScreenWidth();
    int k1 = canvas.getScreenHeight();
    int l1 = canvas.getPrintHeight();
    // Unlike the horizontal span, no screen unit is added: j=5, k=14 gives 10.
    int i2 = (k - j) + 1;
    int j2 = (i - j1) + 1 + (j1 - canvas.getPrintWidth()) / 2;
    int k2 = (j - k1) + 1 + (k1 - l1) / 2;
    switch(l)
    {
    case 7: // '\007'
      canvas.fillRect(j2, k2, 1, k - k2);
      break;

    case 2: // '\002'
    case 8: // '\b'
    case 10: // '\n'
    case 12: // '\f'
      canvas.fillRect(j2 - j1, k2 - k1, j1 * 2, i2 + k1);
      break;

    case 1: // '\001'
    case 3: // '\003'
    case 9: // '\t'
    case 11: // '\013'
    case 13: // '\r'
      canvas.fillRect(j2, k2, j1, i2);
      break;

    case 4: // '\004'
      canvas.fillRect(j2, k2, j1, i2);
      break;

    case 5: // '\005'
      // Lengthens the strip when the top or bottom edge is style 5 or 6.
      int j3 = topStyle != 5 && topStyle != 6 && 0 == 0 ? 0 : k1;
      int k3 = bottomStyle != 5 && bottomStyle != 6 && 0 == 0 ? 0 : k1;
      canvas.fillRect(j2 - j1, k2 - j3, j1 * 3, (i2 + j3) + k3);
      break;

    case 6: // '\006'
      int i3 = topStyle != 5 && topStyle != 6 && 0 == 0 ? 0 : k1;
      int l3 = bottomStyle != 5 && bottomStyle != 6 && 0 == 0 ? 0 : k1;
      int i4 = flag ? j1 : -j1;
      canvas.fillRect(j2 - i4, k2 - i3, j1, (i2 + i3) + l3);
      canvas.fillRect(j2 + i4, k2 + i3, j1, (i2 - i3) - l3);
      canvas.drawRectFramed(j2, k2, j1, i2);
      break;
    }
  }

  /**
   * Compares all eight bytes; a null argument throws NullPointerException.
   */
  public boolean sameAs(CellBorder cellborder)
  {
    if(topStyle == cellborder.topStyle && topColor == cellborder.topColor && leftStyle == cellborder.leftStyle && leftColor == cellborder.leftColor && bottomStyle == cellborder.bottomStyle && bottomColor == cellborder.bottomColor && rightStyle == cellborder.rightStyle && rightColor == cellborder.rightColor)
      return true;
    else
      return false;
  }

  public void set(int i, int j, int k, int l, int i1, int j1, int k1, int l1)
  {
    // The casts keep only the low 8 bits, so 300 is stored as 44.
    leftStyle = (byte)i;
    topStyle = (byte)j;
    rightStyle = (byte)k;
    bottomStyle = (byte)l;
    leftColor = (byte)i1;
    topColor = (byte)j1;
    rightColor = (byte)k1;
    bottomColor = (byte)l1;
  }

  /* The names that callers give the members above. */

  public void configure(int i, int j, int k, int l, int i1, int j1, int k1, int l1)
  {
    set(i, j, k, l, i1, j1, k1, l1);
  }

  public void draw(Canvas canvas, int i, int j, int k, int l, boolean flag, boolean flag1)
  {
    drawBorder(canvas, i, j, k, l, flag, flag1);
  }

  public boolean isSameAs(CellBorder cellborder)
  {
    return sameAs(cellborder);
  }
}
