/*
 * Describes a series' trend line, a ChartFormat with a shape, order, period, forward and backward
 * forecast and an optional intercept. It also covers equation and R-squared display, a label with
 * an auto flag, coefficient lists and legend text. ChartPainter draws its legend sample as a
 * horizontal line after applying the line's marker style.
 */
package com.elrevia.chart;

import com.elrevia.util.F1Exception;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.DoubleList;

public abstract interface TrendLine extends ChartFormat
{
  public abstract double getForecastForward();

  public abstract double getForecastBackward();

  public abstract int getOrder();

  public abstract double getIntercept();

  public abstract int getPeriod();

  public abstract int getPointCount();

  public abstract DoubleList[] getCoefficients(int paramInt);

  public abstract int getSeriesIndex();

  public abstract String getLabel();

  public abstract short getShape();

  public abstract boolean isEquationShown();

  public abstract boolean isRSquaredShown();

  public abstract boolean isInterceptSet();

  public abstract boolean isAutoLabel();

  public abstract boolean isValid();

  /**
   * Fills the buffer passed in and returns a buffer. ChartPainter passes the view's shared buffer.
   */
  public abstract ResettableCharBuffer getLegendText(ResettableCharBuffer paramResettableCharBuffer);

  public abstract void setShape(short paramShort)
    throws F1Exception;

  public abstract void setEquationShown(boolean paramBoolean);

  public abstract void setRSquaredShown(boolean paramBoolean);

  public abstract void setForecastForward(double paramDouble)
    throws F1Exception;

  public abstract void setForecastBackward(double paramDouble)
    throws F1Exception;

  public abstract void setIntercept(double paramDouble, boolean paramBoolean)
    throws F1Exception;

  public abstract void setOrder(int paramInt)
    throws F1Exception;

  public abstract void setPeriod(int paramInt)
    throws F1Exception;

  public abstract void setLabel(String paramString, boolean paramBoolean);

  /**
   * The position of the line among its series' trend lines.
   */
  public abstract int getIndex();

  public abstract boolean isCurved();
}
