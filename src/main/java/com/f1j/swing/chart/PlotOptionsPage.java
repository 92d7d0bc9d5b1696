/*
 * Dialog for the plot area's format, with syncSelection and setFormat targeting the plot format.
 * Its tabs are fill with border, range, axis settings, scale, and series with its own title.
 */
package com.f1j.swing.chart;

import com.elrevia.chart.Format;
import com.f1j.swing.JChart;

/**
 * Dialog for adjusting various plot area properties.
 */

public class PlotOptionsPage extends ChartPageBase {
  private static int helpTopic;

  public PlotOptionsPage (JChart chart) {
    super(chart, true, 0x4e);

    enableTabs(true);
    addRangePage();

    AxisSettingsPage axisSettings = new AxisSettingsPage(this);
    addTab(axisSettings);
    // The axis settings tab is added in every case but is enabled only when the chart uses axes.
    setTabEnabled(axisSettings, chartModel.usesAxes());

    addScalePage();
    addSeriesPage(true);
  }

  protected int getStartTab() {
    return helpTopic;
  }

  Format syncSelection() throws Throwable {
    return chartModel.getPlotFormat();
  }

  protected void onTabSelected (int index) {
    helpTopic = index;
  }

  void setFormat (Format format) throws Throwable {
    chartModel.setPlotFormat(format);
  }

}
