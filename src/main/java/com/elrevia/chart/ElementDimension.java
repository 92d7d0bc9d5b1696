/*
 * Holds a width or height spec of a ChartElement as a unit, a mode and a value. The public setters
 * validate their input and act only on a real change. A unit change notifies the owner's state
 * with true and a mode or value change with false, so only unit changes add the 2048 flag to the
 * layout event.
 */
package com.elrevia.chart;

import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;

public class ElementDimension extends Obj
  implements SizeSpec
{
  public short unit;
  public short mode;
  public int value;
  private ChartElement owner;

  ElementDimension(ChartElement paramChartElement)
  {
    this.owner = paramChartElement;
  }

  public void copyFrom(ElementDimension paramElementDimension)
  {
    this.value = paramElementDimension.value;
    this.mode = paramElementDimension.mode;
    this.unit = paramElementDimension.unit;
  }

  public short getUnit()
  {
    return this.unit;
  }

  public int getValue()
  {
    return this.value;
  }

  public short getMode()
  {
    return this.mode;
  }

  /**
   * Skips validation and notification and always forces unit 3. resetBorder relies on this for its
   * defaults.
   */
  void setDimension(short paramShort, int paramInt)
  {
    this.mode = paramShort;
    this.value = paramInt;
    this.unit = 3;
  }

  void notifyChange(boolean paramBoolean)
  {
    this.owner.state.notifyChange(paramBoolean);
  }

  /**
   * Both mode and value must be nonzero. For example, mode 0 with value 30 counts as not set.
   */
  public boolean isSet()
  {
    if ((this.mode == 0) || 
      (this.value == 0))
    {
      return false;
    }
    return true;
  }

  public void setUnit(short paramShort) throws F1Exception
  {
    if ((paramShort < 0) || 
      (paramShort > 3))
    {
      throw new F1Exception((short)2);
    }
    if (this.unit != paramShort)
    {
      // Any nonzero unit is stored as 3, so setUnit(2) leaves unit 3 and only 0 or 3 is ever kept.
      if (paramShort != 0)
        paramShort = 3;
      this.unit = paramShort;
      notifyChange(true);
    }
  }

  public void setValue(int paramInt) throws F1Exception
  {
    // Accepts 0 to 1440, and for example 1441 throws code 2.
    if ((paramInt < 0) || 
      (paramInt > 1440))
    {
      throw new F1Exception((short)2);
    }
    if (this.value != paramInt)
    {
      this.value = paramInt;
      notifyChange(false);
    }
  }

  public void setMode(short paramShort) throws F1Exception
  {
    if ((paramShort < 0) || 
      (paramShort > 3))
    {
      throw new F1Exception((short)2);
    }
    if (this.mode != paramShort)
    {
      this.mode = paramShort;
      notifyChange(false);
    }
  }
}
