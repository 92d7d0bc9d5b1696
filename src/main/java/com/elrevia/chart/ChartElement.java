/*
 * Base of chart elements owned by a ChartDataModel. The constructor builds the element's helper
 * objects, and the Axis getters hand these helpers out under their interface types. The scale
 * settings live in the replaceable state object, which setStyleKind swaps among ScaleBase,
 * AxisScale and DateScale. Each change notification funnels through setFlag into the document's
 * fireAxisChanged. Settings this class cannot answer throw F1Exception code 37, and subclasses
 * override them.
 */
package com.elrevia.chart;

import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;

public abstract class ChartElement extends ChartFormatBase
  implements Axis
{
  ChartDataModel owner;
  public ElementProperties state;
  boolean visible;
  public SeriesFormat2 dataSettings;
  public ElementLayout layoutHelper;
  public ElementDimension widthSpec;
  public ElementDimension heightSpec;
  public ElementBinding xBinding;
  public ElementBinding yBinding;

  /**
   * owner is assigned first because ElementLayout's constructor reaches the document through
   * getOwner, which reads owner.owner. initDefaults runs from here, before any subclass
   * constructor body, so an override can rely only on owner and state.
   */
  ChartElement(ChartDataModel paramChartDataModel)
  {
    this.owner = paramChartDataModel;
    initDefaults();
    this.dataSettings = new SeriesFormat2(this.owner.owner);
    this.layoutHelper = new ElementLayout(this);
    this.widthSpec = new ElementDimension(this);
    this.heightSpec = new ElementDimension(this);
    this.xBinding = new ElementBinding(this);
    this.yBinding = new ElementBinding(this);
  }

  public void copy(Obj paramObj, CopyInfo paramCopyInfo)
    throws F1Exception
  {
    // Requires paramObj to be a ChartElement and paramCopyInfo to be a CopyContext, or the casts
    // throw. Helpers are copied into the objects this element already holds, so their owner links
    // stay pointing at this element.
    ChartElement localChartElement = (ChartElement)paramObj;
    super.copyFrom(localChartElement);
    this.widthSpec.copyFrom(localChartElement.widthSpec);
    this.heightSpec.copyFrom(localChartElement.heightSpec);
    this.xBinding.copyFrom(localChartElement.xBinding);
    this.yBinding.copyFrom(localChartElement.yBinding);
    this.layoutHelper.copyFrom(localChartElement.layoutHelper);
    this.dataSettings.copyFrom(localChartElement.dataSettings);
    // A state of a different style kind is cloned whole, with the context's owner set to this
    // element first. A state of the same kind is copied in place.
    if (this.state.getStyleKind() != localChartElement.state.getStyleKind())
    {
      ((CopyContext)paramCopyInfo).owner = this;
      this.state = ((ElementProperties)localChartElement.state.clone(paramCopyInfo));
    }
    else
    {
      this.state.copy(localChartElement.state, paramCopyInfo);
    }
    this.visible = localChartElement.visible;
  }

  public abstract void initDefaults();

  void dispose()
  {
    this.dataSettings.resolveDefaults();
    this.layoutHelper.resolveDefaults();
  }

  public ScaleBase getStyle()
  {
    // Throws ClassCastException unless state is a ScaleBase. getDateScale and getAxisScale make
    // the same kind of cast to their own types.
    return (ScaleBase)this.state;
  }

  DefaultChartDocument getOwner()
  {
    return this.owner.owner;
  }

  ChartLayout getDocumentSettings()
  {
    return getOwner().getLayout();
  }

  void applyTo(SeriesFormat paramSeriesFormat)
  {
    this.dataSettings.applyTo(paramSeriesFormat);
    super.applyTo(paramSeriesFormat);
  }

  public abstract int getAxisIndex();

  public PlotArea getScale()
  {
    return this.dataSettings;
  }

  public int getMajorUnit()
    throws F1Exception
  {
    // The base element has no major unit, and CountedElement overrides this to return its count.
    throw new F1Exception((short)37);
  }

  public int getMinorUnit()
  {
    return 1;
  }

  public ChartFormat getOwnerFormat()
  {
    return this.xBinding;
  }

  public SizeSpec getLabelSettings()
  {
    return this.widthSpec;
  }

  public ChartFormat getTickFormat()
  {
    return this.yBinding;
  }

  public SizeSpec getGridSettings()
  {
    return this.heightSpec;
  }

  public ChartProperties getTitleFormat()
  {
    return this.state;
  }

  public DateScale getDateScale()
  {
    return (DateScale)this.state;
  }

  public ChartStyle getDataSource()
  {
    return this.layoutHelper;
  }

  public abstract short getAxisType();

  public AxisScale getAxisScale()
  {
    return (AxisScale)this.state;
  }

  /**
   * Restores the defaults: the element and its border are visible and the helpers are reset.
   * initDefaults runs before state.reset, so the reset reaches a state that initDefaults may just
   * have replaced. Nothing here fires a change.
   */
  void resetBorder()
  {
    this.visible = true;
    super.borderFormat.setVisible(true);
    this.dataSettings.reset(true);
    ((SeriesFormat2)this.dataSettings).markerFormat.setAutoScale(true);
    this.xBinding.resetBorder();
    this.yBinding.resetBorder();
    // setDimension also forces unit 3. The width gets mode 3 and value 60, while the height's mode
    // 0 makes its isSet false.
    this.widthSpec.setDimension((short)3, 60);
    this.heightSpec.setDimension((short)0, 30);
    this.layoutHelper.reset(true);
    initDefaults();
    this.state.reset();
  }

  void notifyChanged()
  {
    setNeedsLayout(false);
  }

  /**
   * The flag 2048 marks a request made with true. For example, setNeedsLayout(true) fires 3|2048 =
   * 2051, and setNeedsRedraw(true) fires 1536|2048 = 3584.
   */
  void setFlag(int paramInt, boolean paramBoolean)
  {
    if (paramBoolean)
      paramInt |= 2048;
    getOwner().fireAxisChanged(paramInt);
  }

  void setNeedsLayout(boolean paramBoolean)
  {
    setFlag(3, paramBoolean);
  }

  void setNeedsRedraw(boolean paramBoolean)
  {
    setFlag(1536, paramBoolean);
  }

  public boolean isDefaultStyle()
  {
    // Style kind 1 is the one setStyleKind maps to AxisScale.
    if (this.state.getStyleKind() != 1)
    {
      return false;
    }
    return true;
  }

  public boolean isLaidOut()
  {
    // Both the element's own flag and the superclass's visibility must hold. super.isVisible is
    // called explicitly because the override below returns only the flag.
    if ((!this.visible) || 
      (!super.isVisible()))
    {
      return false;
    }
    return true;
  }

  public boolean isVisible()
  {
    return this.visible;
  }

  public boolean isReversed()
    throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public boolean isCrossing()
  {
    return true;
  }

  public boolean isLogScale()
  {
    return this.state.isLogarithmic();
  }

  public abstract boolean isAuto();

  public boolean isVisibleValue()
  {
    // True for any nonzero width unit, so an element fresh from resetBorder (unit 3) answers true.
    if (this.widthSpec.getUnit() == 0)
    {
      return false;
    }
    return true;
  }

  void refreshLayout()
  {
    this.dataSettings.resolveDefaults();
    this.layoutHelper.resolveDefaults();
  }

  void readFrom(SeriesFormat paramSeriesFormat)
  {
    this.dataSettings.applyFillTo(paramSeriesFormat);
    super.readFrom(paramSeriesFormat);
  }

  public void setCount(int paramInt) throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public void setAxisType(short paramShort) throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public void setAutoScale(boolean paramBoolean) throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  /**
   * Turning the element on with a default border sets the border type to 1. A real change always
   * fires layout with 2048.
   */
  public void setVisible(boolean paramBoolean)
  {
    if (this.visible != paramBoolean)
    {
      this.visible = paramBoolean;
      if ((paramBoolean) && 
        (super.isDefaultBorder()))
      {
        super.borderFormat.setType(1);
      }
      setNeedsLayout(true);
    }
  }

  /**
   * A new state object starts from reset, so settings of the old kind are lost. Values other than
   * 0, 1 and 2 keep the current object and only reset it. No change is fired here.
   */
  public void setStyleKind(short paramShort)
  {
    if (this.state.getStyleKind() != paramShort)
    {
      switch (paramShort)
      {
      case 0:
        this.state = new ScaleBase(this);
        break;
      case 1:
        this.state = new AxisScale(this);
        break;
      case 2:
        this.state = new DateScale(this);
      }
      this.state.reset();
    }
  }
}
