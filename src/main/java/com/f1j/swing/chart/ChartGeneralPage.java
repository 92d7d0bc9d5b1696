/*
 * Dialog for the whole chart's format. syncSelection and setFormat send the base class's format
 * exchange to the chart format instead of the selection format. Its tabs are fill without border,
 * range, font, series with the base title, legend with the base title, and auto layout.
 */
package com.f1j.swing.chart;

import com.elrevia.chart.Format;
import com.f1j.swing.JChart;

/**
 * Dialog for adjusting global chart properties.
 */

public class ChartGeneralPage extends ChartPageBase {
  private static int helpTopic;

  public ChartGeneralPage (JChart chart) {
    super(chart, true, 0x46);

    // enableTabs adds a fill page, and lockTabs adds a legend page; false means no border and no
    // own title respectively.
    enableTabs(false);
    addRangePage();
    addFontPage();
    addSeriesPage(false);
    lockTabs(false);
    addTab(new AutoLayoutPage(this));
  }

  protected int getStartTab() {
    return helpTopic;
  }

  Format syncSelection() throws Throwable {
    return chartModel.getChartFormat();

  }

  protected void onTabSelected (int index) {
    helpTopic = index;
  }

  void setFormat (Format format) throws Throwable {
    chartModel.setChartFormat(format);

  }

}
