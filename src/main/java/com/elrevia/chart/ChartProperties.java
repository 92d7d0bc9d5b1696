/*
 * Describes the scale settings held in a ChartElement's state and returned by getTitleFormat. They
 * cover category items as FormatSample entries, value bounds with their auto flags, major and
 * minor units, tick and label intervals, logarithmic, reversed and cross-at-maximum flags, a
 * crossing value and item formatting. ElementProperties is the shown base implementation, and its
 * getters for settings a kind lacks throw F1Exception code 37.
 */
package com.elrevia.chart;

import com.elrevia.util.F1Exception;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.FormatSample;
import com.elrevia.util.DoubleList;

public abstract interface ChartProperties
{
  public abstract void setStartIndex(int paramInt);

  /**
   * In ElementProperties an index at or past getItemCount yields null.
   */
  public abstract FormatSample getItem(int paramInt);

  public abstract int getItemCount();

  public abstract DoubleList getValues();

  public abstract short getUnitType()
    throws F1Exception;

  public abstract short getStyleKind();

  public abstract int getLabelCount();

  public abstract boolean isAutoMinimum()
    throws F1Exception;

  public abstract boolean isAutoValue();

  public abstract double getMinimum()
    throws F1Exception;

  /**
   * The base implementation returns 0 for any input.
   */
  public abstract double toScale(double paramDouble);

  public abstract double getMaximum()
    throws F1Exception;

  public abstract int getMinorUnit()
    throws F1Exception;

  public abstract int getMajorUnit()
    throws F1Exception;

  public abstract boolean isLogarithmic();

  public abstract int getTickInterval()
    throws F1Exception;

  public abstract int getBaseUnit()
    throws F1Exception;

  public abstract int getLabelInterval()
    throws F1Exception;

  public abstract boolean isEnabled();

  public abstract int getPrecision();

  public abstract boolean isAutoMaximum()
    throws F1Exception;

  /**
   * In ElementProperties this is true when exactly one of isReversed and isCrossAtMaximum holds.
   */
  public abstract boolean isFlipped();

  public abstract boolean isAutoMinorUnit();

  public abstract boolean isCrossAtMaximum();

  public abstract double getDefaultValue();

  public abstract boolean isReversed();

  public abstract boolean isAutoMajorUnit()
    throws F1Exception;

  public abstract int getTickTotal();

  /**
   * This value pairs with isAutoValue. setNumericValue sets both together.
   */
  public abstract double getNumericValue();

  public abstract void setReversed(boolean paramBoolean);

  public abstract void setEnabled(boolean paramBoolean)
    throws F1Exception;

  public abstract void setLogarithmic(boolean paramBoolean)
    throws F1Exception;

  public abstract void setAutoMajorUnit(boolean paramBoolean)
    throws F1Exception;

  public abstract void setCrossAtMaximum(boolean paramBoolean);

  public abstract void setMinorUnit(int paramInt)
    throws F1Exception;

  public abstract void setLabelInterval(int paramInt)
    throws F1Exception;

  public abstract void setTickInterval(int paramInt)
    throws F1Exception;

  public abstract void setMajorUnit(int paramInt)
    throws F1Exception;

  /**
   * The base implementation throws code 37.
   */
  public abstract void setBaseUnit(short paramShort, int paramInt)
    throws F1Exception;

  /**
   * ElementProperties rejects a value its kind's isValidValue refuses with code 2, and fires a
   * change only when the value or the flag differs.
   */
  public abstract void setNumericValue(double paramDouble, boolean paramBoolean)
    throws F1Exception;

  public abstract void setRange(double paramDouble1, double paramDouble2)
    throws F1Exception;

  public abstract void setAutoMinimum(boolean paramBoolean)
    throws F1Exception;

  public abstract void setAutoMaximum(boolean paramBoolean)
    throws F1Exception;

  public abstract void refresh();

  public abstract void release();

  /**
   * Returns the buffer that was passed in, cleared when the item is missing or fails to format.
   */
  public abstract ResettableCharBuffer formatItem(int paramInt, ResettableCharBuffer paramResettableCharBuffer);
}
