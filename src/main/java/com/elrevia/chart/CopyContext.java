/*
 * CopyInfo that carries the target document for copy and clone. ChartElement.copy sets owner
 * before it clones a state.
 */
package com.elrevia.chart;

import com.elrevia.util.CopyInfo;

public class CopyContext extends CopyInfo
{
  DefaultChartDocument document;
  ChartElement owner;
  ChartSeries sink;

  public CopyContext(DefaultChartDocument paramDefaultChartDocument)
  {
    this.document = paramDefaultChartDocument;
  }
}
