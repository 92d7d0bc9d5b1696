/*
 * Format tied to a ChartElement, serving as its x or y binding. It reaches the document through
 * the element, and a change asks the element for layout without 2048.
 */
package com.elrevia.chart;

public class ElementBinding extends ChartFormatBase
{
  private ChartElement owner;

  ElementBinding(ChartElement paramChartElement)
  {
    this.owner = paramChartElement;
  }

  DefaultChartDocument getOwner()
  {
    return this.owner.getOwner();
  }

  void notifyChanged()
  {
    this.owner.state.notifyChange(false);
  }
}
