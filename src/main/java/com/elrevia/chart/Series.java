/*
 * Describes a chart series: its type, values and value lists, category names, its points as
 * ChartGroup objects, its trend lines and its formats. It also covers the axis group, plot order,
 * marker, line width, shadow and smoothing. Legend drawing in ChartPainter uses getType and
 * getLegendText.
 */
package com.elrevia.chart;

import com.elrevia.util.F1Exception;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.RefCounted;
import com.elrevia.util.DoubleList;

public abstract interface Series
{
  public abstract int getPlotOrder()
    throws F1Exception;

  public abstract boolean supportsType(short paramShort);

  public abstract double getExplosion();

  public abstract FormatSource getFormat();

  public abstract DataLabel getDataLabel();

  /**
   * Returns the point as a ChartGroup, which carries the point's own format, label and colour
   * slots.
   */
  public abstract ChartGroup getDataPoint(int paramInt);

  public abstract int getDataPointCount();

  public abstract String[] getCategoryNames();

  public abstract int getAxisGroup();

  public abstract Format getNumberFormat();

  public abstract int getMarkerStyle();

  public abstract String getName();

  public abstract int getMarkerSize();

  public abstract DoubleList[] getValueLists();

  public abstract RefCounted getValues();

  /**
   * ChartPainter draws the legend sample as a line for types 1 and 8 and as a filled square
   * otherwise.
   */
  public abstract short getType();

  public abstract TrendLine getTrendLine(int paramInt);

  public abstract int getTrendLineCount();

  public abstract int getLineWidth();

  public abstract int getSeriesIndex();

  /**
   * The palette index the series is drawn in while its fill and line are automatic.
   */
  public abstract int getPatternIndex();

  public abstract boolean isSmooth();

  public abstract boolean hasShadow();

  public abstract boolean isVaryColors();

  /**
   * Fills the buffer passed in and returns a buffer, as the ChartGroup text getters do.
   */
  public abstract ResettableCharBuffer getLegendText(ResettableCharBuffer paramResettableCharBuffer);

  public abstract void setPlotOrder(int paramInt)
    throws F1Exception;

  public abstract void setSmooth(boolean paramBoolean);

  public abstract void setNumberFormat(Format paramFormat)
    throws F1Exception;

  public abstract void setShadow(boolean paramBoolean);

  public abstract void setAxisGroup(int paramInt)
    throws F1Exception;

  public abstract void setType(short paramShort);

  public abstract void setMarkerStyle(int paramInt);

  public abstract int addTrendLine()
    throws F1Exception;

  public abstract void removeTrendLine(int paramInt)
    throws F1Exception;

  public abstract Format toFormat();

  public abstract void setFormat(Format paramFormat)
    throws F1Exception;

  public abstract boolean isDrawBarsAsLines();

  public abstract void setDrawBarsAsLines(boolean paramBoolean);

  public abstract boolean isInvertNegative();

  public abstract void setInvertNegative(boolean paramBoolean);

  /**
   * The sum of the point values.
   */
  public abstract double getTotalValue();

  public abstract void writeLineFormat(SeriesFormat paramSeriesFormat);
}
