/*
 * Supplies empty bodies for the chart and chart-view listener callbacks, so a subclass overrides
 * only the events it handles. Every callback shown ignores its event argument and returns at once.
 */
package com.elrevia.chart;

import com.elrevia.util.Obj;

public class ChartAdapter extends Obj
  implements ChartListener, ChartViewListener
{
  public void viewChanged(ChartSelectionEvent paramChartSelectionEvent)
  {
  }

  public void selectionChanged(ChartSelectionEvent paramChartSelectionEvent)
  {
  }

  public void modified()
  {
  }

  public void chartChanged(ChartEvent paramChartEvent)
  {
  }

  public void seriesChanged(ChartEvent paramChartEvent)
  {
  }

  public void plotChanged(ChartEvent paramChartEvent)
  {
  }

  public void axisChanged(ChartEvent paramChartEvent)
  {
  }

  public void dataChanged(ChartEvent paramChartEvent)
  {
  }

  public void titleChanged(ChartEvent paramChartEvent)
  {
  }

  public void legendChanged(ChartEvent paramChartEvent)
  {
  }

  public void dataPointChanged(ChartEvent paramChartEvent)
  {
  }
}
