/*
 * Concrete ChartElement that starts with an AxisScale state and adds an enabled flag and a count.
 * The count answers both major and minor unit, and the flag answers isReversed and isCrossing.
 * setAutoScale writes the flag, and setCount accepts 1 to 100. Both fields stay false and 0 until
 * resetBorder sets them to true and 1.
 */
package com.elrevia.chart;

import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;

public class CountedElement extends ChartElement
{
  public boolean enabled;
  public int count;

  CountedElement(ChartDataModel paramChartDataModel)
  {
    super(paramChartDataModel);
  }

  public Obj clone(CopyInfo paramCopyInfo) throws F1Exception
  {
    // The new element runs initDefaults on the document's seriesCollection, and copy then
    // overwrites its settings from this element.
    CountedElement localCountedElement = new CountedElement(((CopyContext)paramCopyInfo).document.seriesCollection);
    localCountedElement.copy(this, paramCopyInfo);
    return localCountedElement;
  }

  public void copy(Obj paramObj, CopyInfo paramCopyInfo)
    throws F1Exception
  {
    super.copy(paramObj, paramCopyInfo);
    CountedElement localCountedElement = (CountedElement)paramObj;
    this.enabled = localCountedElement.enabled;
    this.count = localCountedElement.count;
  }

  /**
   * Runs from ChartElement's constructor while state is still null, and so creates an AxisScale.
   * Later calls keep a state already of kind 1.
   */
  public void initDefaults()
  {
    if ((this.state == null) || 
      (this.state.getStyleKind() != 1))
      this.state = new AxisScale(this);
  }

  public int getAxisIndex()
  {
    return this.owner.groupList.indexOf(this);
  }

  public int getMajorUnit() throws F1Exception
  {
    return this.count;
  }

  public int getMinorUnit()
  {
    return this.count;
  }

  public short getAxisType()
  {
    return 1;
  }

  void resetBorder()
  {
    super.resetBorder();
    this.enabled = true;
    this.count = 1;
  }

  public boolean isReversed() throws F1Exception
  {
    return this.enabled;
  }

  public boolean isCrossing()
  {
    return this.enabled;
  }

  public boolean isAuto()
  {
    return this.owner.isLinked();
  }

  /**
   * For example, 0 or 101 throws code 2. A real change fires layout without 2048, which sends 3.
   */
  public void setCount(int paramInt) throws F1Exception
  {
    if ((paramInt < 1) || 
      (paramInt > 100))
      throw new F1Exception((short)2);
    if (this.count != paramInt)
    {
      this.count = paramInt;
      setNeedsLayout(false);
    }
  }

  /**
   * A real change fires layout with 2048, which sends 2051.
   */
  public void setAutoScale(boolean paramBoolean) throws F1Exception
  {
    if (this.enabled != paramBoolean)
    {
      this.enabled = paramBoolean;
      setNeedsLayout(true);
    }
  }
}
