/*
 * CategoryLabel bound to a ChartElement. A reset asks the element for layout, and bindSource
 * fetches the source from the data source by the element's axis type and index.
 */
package com.elrevia.chart;

public class ElementLayout extends CategoryLabel
{
  private ChartElement owner3;

  ElementLayout(ChartElement paramChartElement)
  {
    super(paramChartElement.getOwner());
    this.owner3 = paramChartElement;
  }

  void onReset()
  {
    this.owner3.setNeedsLayout(false);
  }

  void bindSource()
  {
    boolean bool = isLinked();
    super.source = getDataSource().getAxis(this.owner3.getAxisType(), this.owner3.getAxisIndex());
    // Only when the element has just become linked
    if ((bool) || 
      (!isLinked()) || 
      (!this.owner3.isAuto()))
      return;
    // Marker autoscale is turned off and orientation 2 is set only when the element is also auto.
    this.markerFormat.setAutoScale(false);
    this.markerFormat.setOrientation(2);
  }
}
