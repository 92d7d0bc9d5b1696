package com.elrevia.chart;

import com.elrevia.paint.Canvas;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.CellValue2;
import com.elrevia.paint.ChartElement;
import com.elrevia.util.ResettableCharBuffer;

/**
 * Lays out and paints one legend entry, a symbol followed by text, inside its own Bounds2. Item
 * kind 0 is a Series, 1 a ChartGroup, and anything else a TrendLine.
 */
class ChartPainter extends Bounds2
{
  private ChartItemView itemView;
  private Object item;
  private short itemKind;

  ChartPainter(ChartItemView paramChartItemView)
  {
    this.itemView = paramChartItemView;
  }

  /**
   * Image map element kind 103 keeps a String copy of the text taken now, because getText writes
   * into the view's shared buffer.
   */
  void registerHotSpot(Canvas paramCanvas, int paramInt)
  {
    ChartElement localHotSpot = paramCanvas.getClip().createChild((short)103);
    localHotSpot.setPolygon(toPolygon());
    localHotSpot.setIndex(paramInt);
    localHotSpot.setName(getText().toString());
  }

  void paint(Canvas paramCanvas, CellValue2 paramCellValue)
  {
    Bounds2 localCellBounds = computeSymbolBounds(paramCanvas);
    switch (this.itemKind)
    {
    case 0:
      Series localSeries = (Series)this.item;
      short s = localSeries.getType();
      // Types 1 and 8 draw a line through the symbol's middle; other types draw a filled box.
      if ((s == 1) || 
        (s == 8))
      {
        this.itemView.applyLineStyleSimple(paramCanvas, localSeries);
        // Integer division picks the middle row: y 10 and height 11 give a line at y 15.
        paramCanvas.drawLine(localCellBounds.x, localCellBounds.y + localCellBounds.height / 2, localCellBounds.x + localCellBounds.width, localCellBounds.y + localCellBounds.height / 2);
      }
      else
      {
        this.itemView.applyLineStyleSimple(paramCanvas, localSeries);
        this.itemView.drawItemSimple(paramCanvas, localSeries);
        ChartItemView.drawScaledRect(paramCanvas, localCellBounds.x, localCellBounds.y, localCellBounds.width, localCellBounds.height, true);
      }
      break;
    case 1:
      ChartGroup localChartGroup = (ChartGroup)this.item;
      short i = localChartGroup.getType();
      if ((i == 1) || 
        (i == 8))
      {
        this.itemView.applyLineStyle(paramCanvas, localChartGroup);
        paramCanvas.drawLine(localCellBounds.x, localCellBounds.y + localCellBounds.height / 2, localCellBounds.x + localCellBounds.width, localCellBounds.y + localCellBounds.height / 2);
      }
      else
      {
        this.itemView.applyLineStyle(paramCanvas, localChartGroup);
        this.itemView.drawSeriesItem(paramCanvas, localChartGroup);
        ChartItemView.drawScaledRect(paramCanvas, localCellBounds.x, localCellBounds.y, localCellBounds.width, localCellBounds.height, true);
      }
      break;
    default:
      this.itemView.applyMarker(paramCanvas, (TrendLine)this.item);
      paramCanvas.drawLine(localCellBounds.x, localCellBounds.y + localCellBounds.height / 2, localCellBounds.x + localCellBounds.width, localCellBounds.y + localCellBounds.height / 2);
      break;
    }

    // Draw the text to the right of the symbol, shifted by the view origin
    int j = paramCanvas.getFontHeight();
    int k = this.itemView.insetX72;
    int m = this.itemView.insetY36;
    // The entry is its padding around the symbol column and the text; the text box is what is
    // left after the symbol column and the padding. Each change is undone in reverse order after
    // drawing, so the entry's bounds are the same afterwards.
    this.x += j;
    this.width -= j;
    grow(-k, -m);
    ChartItemView.drawCell(paramCanvas, getText(), this, paramCellValue);
    grow(k, m);
    this.width += j;
    this.x -= j;
  }

  /**
   * The square side is 75% of the line height minus one, centred in the symbol column and
   * bottom-aligned on the line. With line height 20 and symbol width 30, the side is 14, the x
   * offset 8 and the y offset 5.
   */
  private Bounds2 computeSymbolBounds(Canvas paramCanvas)
  {
    // The view's scratch bounds are reused, so the next call overwrites this result.
    Bounds2 localCellBounds = this.itemView.getDrawRect();
    int i = paramCanvas.getLineHeight();
    int j = paramCanvas.getFontHeight();
    int k = i * 75 / 100 - 1;
    localCellBounds.setBounds(this.x + (j - k) / 2 + this.itemView.insetX72, this.y + (i - k - 1) + this.itemView.insetY36, k, k);
    return localCellBounds;
  }

  void setItem(Object paramObject, short paramShort)
  {
    this.item = paramObject;
    this.itemKind = paramShort;
  }

  /**
   * Draws with option 32768 into a box of the given size, then clamps the size to those limits. It
   * then adds the entry's padding around the text and widens by the symbol column.
   */
  void measure(Canvas paramCanvas, CellValue2 paramCellValue, int paramInt1, int paramInt2)
  {
    this.width = paramInt1;
    this.height = paramInt2;
    paramCanvas.measureCellBoundsAt(getText(), this, paramCellValue, 32768);
    this.width = Math.min(this.width, paramInt1);
    this.height = Math.min(this.height, paramInt2);
    grow(this.itemView.insetX72, this.itemView.insetY36);
    this.width += paramCanvas.getFontHeight();
  }

  /**
   * Returns the view's shared buffer, which is valid only until the next call.
   */
  ResettableCharBuffer getText()
  {
    ResettableCharBuffer localResettableCharBuffer = this.itemView.getClipBuffer();
    switch (this.itemKind)
    {
    case 0:
      return ((Series)this.item).getLegendText(localResettableCharBuffer);
    case 1:
      return ((ChartGroup)this.item).getLegendText(localResettableCharBuffer);
    default:
      return ((TrendLine)this.item).getLegendText(localResettableCharBuffer);
    }
  }
}
