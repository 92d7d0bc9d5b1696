/*
 * Describes one data point of a series, the type Series.getDataPoint returns. It covers the
 * point's format, data label, number format, marker and shadow, colour slots and negative
 * inversion. Its text getters fill a caller-supplied buffer.
 */
package com.elrevia.chart;

import com.elrevia.util.F1Exception;
import com.elrevia.util.ResettableCharBuffer;

public abstract interface ChartGroup
{
  public abstract boolean isAutoFormat();

  public abstract FormatSource getFormat();

  public abstract int getIndex();

  public abstract DataLabel getDataLabel();

  public abstract Format getNumberFormat();

  public abstract int getMarkerStyle();

  public abstract DataPointStyle getPointStyle();

  public abstract int getMarkerSize();

  /**
   * ChartPainter draws a legend sample as a horizontal line for types 1 and 8 and as a filled
   * square for any other type.
   */
  public abstract short getType();

  public abstract boolean hasShadow();

  public abstract void setNumberFormat(Format paramFormat)
    throws F1Exception;

  public abstract void setShadow(boolean paramBoolean);

  /**
   * Each text getter writes into the buffer passed in and returns a buffer. ChartPainter passes
   * the view's shared buffer, so text must be used or copied before the next call.
   */
  public abstract ResettableCharBuffer getLabelText(ResettableCharBuffer paramResettableCharBuffer);

  public abstract ResettableCharBuffer getLegendText(ResettableCharBuffer paramResettableCharBuffer);

  public abstract ResettableCharBuffer getName(ResettableCharBuffer paramResettableCharBuffer);

  public abstract ResettableCharBuffer getValue(ResettableCharBuffer paramResettableCharBuffer);

  /**
   * The object a selection of this point's label holds.
   */
  public abstract Object getDataRef();

  /**
   * Colour index slots: A is the point's position, B its series'.
   */
  public abstract int getIndexA();

  public abstract int getIndexB();

  public abstract boolean isInvertNegative();

  public abstract void setInvertNegative(boolean paramBoolean);

  /**
   * True for a negative value drawn inverted.
   */
  public abstract boolean isReversed();

  public abstract Format toFormat();

  public abstract void setFormat(Format paramFormat)
    throws F1Exception;
}
