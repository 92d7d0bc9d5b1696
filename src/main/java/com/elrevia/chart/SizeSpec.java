/*
 * Width or height spec of a chart element: a unit, a mode and a value with validating setters.
 * ElementDimension keeps the mode within 0 to 3 and the value within 0 to 1440.
 */
package com.elrevia.chart;

import com.elrevia.util.F1Exception;

public abstract interface SizeSpec
{
  public abstract short getUnit();

  public abstract int getValue();

  public abstract short getMode();

  public abstract boolean isSet();

  public abstract void setUnit(short paramShort)
    throws F1Exception;

  public abstract void setValue(int paramInt)
    throws F1Exception;

  public abstract void setMode(short paramShort)
    throws F1Exception;
}
