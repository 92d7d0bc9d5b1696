/*
 * Base of the scale objects held in ChartElement.state. It keeps the reversed, cross-at-maximum,
 * crossing-value and auto-value settings and stores category items in the RefCounted items and
 * size. Getters and setters for settings a kind lacks throw F1Exception code 37. Changes reach the
 * owner as setNeedsLayout or setNeedsRedraw. Subclasses supply value checks, counts, precision,
 * style kind and init.
 */
package com.elrevia.chart;

import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.RefCounted;
import com.elrevia.util.FormatSample;
import com.elrevia.util.DoubleList;

public abstract class ElementProperties extends RefCounted
  implements ChartProperties
{
  public boolean autoValue;
  public double numericValue;
  public boolean reversed;
  public boolean crossAtMaximum;
  ChartElement owner;

  ElementProperties(ChartElement paramChartElement)
  {
    this.owner = paramChartElement;
  }

  public void setStartIndex(int paramInt)
  {
  }

  /**
   * Only the upper bound is checked. An index at or past size formats as an empty buffer, and the
   * index must not be negative.
   */
  ResettableCharBuffer formatItemAt(int paramInt, ResettableCharBuffer paramResettableCharBuffer)
  {
    return formatValue(paramInt >= super.size ? null : (FormatSample)super.items[paramInt], paramResettableCharBuffer);
  }

  public abstract boolean isValidValue(double paramDouble);

  /**
   * Copies only the four settings and leaves the items alone. copy requires its argument to be an
   * ElementProperties.
   */
  public void copyFrom(ElementProperties paramElementProperties)
  {
    this.reversed = paramElementProperties.reversed;
    this.crossAtMaximum = paramElementProperties.crossAtMaximum;
    this.numericValue = paramElementProperties.numericValue;
    this.autoValue = paramElementProperties.autoValue;
  }

  public void copy(Obj paramObj, CopyInfo paramCopyInfo)
    throws F1Exception
  {
    copyFrom((ElementProperties)paramObj);
  }

  /**
   * The slot of a point index along the category axis: the index itself here; a time scale gives
   * the step its date falls in.
   */
  int mapIndex(int paramInt)
  {
    return paramInt;
  }

  public boolean isEnabled()
  {
    return true;
  }

  // True when exactly one of the two flags is set
  public boolean isFlipped()
  {
    if ((!this.crossAtMaximum) && 
      (!this.reversed))
    {
      return false;
    }
    // For example, reversed true with crossAtMaximum false gives true, while both true gives
    // false.
    if (this.crossAtMaximum == this.reversed)
    {
      return false;
    }
    return true;
  }

  public short getUnitType() throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public int getBaseUnit() throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  DefaultChartDocument getDocument()
  {
    return this.owner.getOwner();
  }

  ChartLayout getLayout()
  {
    return this.owner.getDocumentSettings();
  }

  Group getGroup()
  {
    return getDocument().getGroup();
  }

  public double getNumericValue()
  {
    return this.numericValue;
  }

  public abstract double getDefaultValue();

  public int getMajorUnit() throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public abstract int getTickTotal();

  public int getMinorUnit() throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public abstract int getLabelCount();

  /**
   * The base kind imposes no limit, so getUpperLimit and getSpanLimit both return
   * Double.MAX_VALUE.
   */
  double getUpperLimit()
  {
    return 1.7976931348623157E+308D;
  }

  double getSpanLimit()
  {
    return 1.7976931348623157E+308D;
  }

  public double getMinimum() throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public double getMaximum()
    throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public int getLabelInterval() throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public DoubleList getValues()
  {
    return null;
  }

  /**
   * The base kind maps every value to 0.
   */
  public double toScale(double paramDouble)
  {
    return 0.0D;
  }

  ChartDataModel getModel()
  {
    return this.owner.owner;
  }

  public int getTickInterval() throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public abstract int getPrecision();

  public abstract short getStyleKind();

  public FormatSample getItem(int paramInt)
  {
    return paramInt >= super.size ? null : (FormatSample)super.items[paramInt];
  }

  public int getItemCount()
  {
    return super.size;
  }

  /**
   * Fires nothing, so resetBorder and setStyleKind change state without an event from here.
   */
  void reset()
  {
    this.crossAtMaximum = false;
    this.reversed = false;
    this.numericValue = 0.0D;
    this.autoValue = true;
  }

  /**
   * notifyChange sends the owner's layout flag 3 and notifyDisplay sends the redraw flag 1536,
   * each with 2048 when passed true.
   */
  void notifyChange(boolean paramBoolean)
  {
    this.owner.setNeedsLayout(paramBoolean);
  }

  void notifyDisplay(boolean paramBoolean)
  {
    this.owner.setNeedsRedraw(paramBoolean);
  }

  public boolean isAutoValue()
  {
    return this.autoValue;
  }

  public boolean isAutoMinimum() throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public boolean isLogarithmic()
  {
    return false;
  }

  public boolean isAutoMaximum() throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public boolean isReversed()
  {
    return this.reversed;
  }

  /**
   * Whether the point of that index lies on the axis; a time scale leaves out dates past its
   * bounds.
   */
  boolean isItemShown(int paramInt)
  {
    return true;
  }

  public boolean isAutoMajorUnit() throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  /**
   * Answers false, while isAutoMajorUnit throws code 37.
   */
  public boolean isAutoMinorUnit()
  {
    return false;
  }

  public boolean isCrossAtMaximum()
  {
    return this.crossAtMaximum;
  }

  public void setAutoMinimum(boolean paramBoolean)
    throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public void setBaseUnit(short paramShort, int paramInt)
    throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public void setAutoMaximum(boolean paramBoolean) throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public int getLabelStep()
  {
    return 1;
  }

  public void setEnabled(boolean paramBoolean) throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public void setLogarithmic(boolean paramBoolean) throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  /**
   * A real change fires layout with 2048, which sends 2051.
   */
  public void setReversed(boolean paramBoolean)
  {
    if (this.reversed != paramBoolean)
    {
      this.reversed = paramBoolean;
      notifyChange(true);
    }
  }

  public void setNumericValue(double paramDouble, boolean paramBoolean) throws F1Exception
  {
    // The value is validated before any field changes, so a rejected call leaves both fields
    // untouched.
    if (!isValidValue(paramDouble))
    {
      throw new F1Exception((short)2);
    }
    if ((this.numericValue != paramDouble) || 
      (this.autoValue != paramBoolean))
    {
      this.numericValue = paramDouble;
      this.autoValue = paramBoolean;
      notifyChange(false);
    }
  }

  public void setMajorUnit(int paramInt) throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public void setAutoMajorUnit(boolean paramBoolean) throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public void setMinorUnit(int paramInt) throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public void setRange(double paramDouble1, double paramDouble2)
    throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public void setLabelInterval(int paramInt) throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  /**
   * A real change asks for a redraw with 2048, which sends 3584.
   */
  public void setCrossAtMaximum(boolean paramBoolean)
  {
    if (this.crossAtMaximum != paramBoolean)
    {
      this.crossAtMaximum = paramBoolean;
      notifyDisplay(true);
    }
  }

  public void setTickInterval(int paramInt) throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  abstract void init();

  public void refresh()
  {
  }

  public void release()
  {
  }

  /**
   * A null sample gives an empty buffer. Linked data settings format through formatDefault;
   * otherwise their defaultBuffer formats with the document's group. A false result from either
   * path clears the buffer.
   */
  private ResettableCharBuffer formatValue(FormatSample paramFormatSample, ResettableCharBuffer paramResettableCharBuffer)
  {
    boolean bool;
    if (paramFormatSample == null)
      bool = false;
    else if (((SeriesFormat2)((ChartElement)this.owner).dataSettings).linked == true)
      bool = formatDefault(paramFormatSample, paramResettableCharBuffer, getGroup());
    else
      bool = ((SeriesFormat2)((ChartElement)this.owner).dataSettings).defaultBuffer.formatValue(getGroup(), paramFormatSample, paramResettableCharBuffer);
    if (!bool)
      paramResettableCharBuffer.clear();
    return paramResettableCharBuffer;
  }

  public ResettableCharBuffer formatItem(int paramInt, ResettableCharBuffer paramResettableCharBuffer)
  {
    return formatValue(getItem(paramInt), paramResettableCharBuffer);
  }

  /**
   * Writes the sample through its own writeTo under the group, and a subclass may override this
   * for linked formatting.
   */
  boolean formatDefault(FormatSample paramFormatSample, ResettableCharBuffer paramResettableCharBuffer, Group paramGroup)
  {
    return paramFormatSample.writeTo(paramResettableCharBuffer, paramGroup);
  }
}
