/*
 * Receives view and selection changes, each as a ChartSelectionEvent. ChartAdapter gives both
 * callbacks empty bodies.
 */
package com.elrevia.chart;

import java.util.EventListener;

public abstract interface ChartViewListener extends EventListener
{
  public abstract void viewChanged(ChartSelectionEvent paramChartSelectionEvent);

  public abstract void selectionChanged(ChartSelectionEvent paramChartSelectionEvent);
}
