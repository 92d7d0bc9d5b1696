/*
 * Base tab page: it builds its widgets from the resource group and text mode, and copies the chart
 * model from its owning dialog. It receives the shared Format from ChartPageBase.resetTabs through
 * setFormat, and release clears both references.
 */
package com.f1j.swing.chart;

import com.elrevia.chart.ChartModel;
import com.elrevia.chart.Constants;
import com.elrevia.chart.Format;
import com.menu.swing.tools.AbstractDialogPanel;
import com.elrevia.util.F1Exception;

abstract class OptionsPageBase
    extends AbstractDialogPanel
    implements Constants {
  ChartModel chartModel;
  Format format;
  private boolean useOwnTitle;

  /**
   * The single-value constructor uses the same number for the resource group and the text mode.
   */
  OptionsPageBase (ChartPageBase owner, int i) {
    this(owner, i, i);
  }

  OptionsPageBase (ChartPageBase owner, int resourceGroup, int textMode) {
    super(owner);
    createBuilder(resourceGroup, textMode);
    chartModel = owner.chartModel;
  }

  /**
   * When flagged, the title comes from string 43 instead of the base title.
   */
  public String getTitle() {
    return useOwnTitle ? getString(43) : super.getTitle();
  }

  /**
   * Only series types 4 and 0 count as supported.
   */
  boolean isSupportedSeriesType() throws F1Exception {
    short seriesType = chartModel.getSeriesType();
    return (seriesType == 4 || seriesType == 0);
  }

  void setUseOwnTitle (boolean useOwner) {
    useOwnTitle = useOwner;

  }

  void setFormat (Format format) {
    this.format = format;
  }

  protected void release() {
    super.release();
    chartModel = null;
    format = null;
  }

}
