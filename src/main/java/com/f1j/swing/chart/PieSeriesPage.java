/*
 * Dialog for a selection of type 9. It builds a fill tab seeded with the series' marker, a range
 * tab, a marker list tab, a scale tab and a series order tab. For special series types (1 or 8),
 * the list tab is enabled and the fill tab disabled, and the range tab receives a symbol created
 * for the series index.
 */
package com.f1j.swing.chart;

import com.elrevia.chart.ChartTables;
import com.f1j.swing.JChart;
import com.elrevia.util.F1Exception;

/**
 * Dialog for adjusting the selected series.
 */

public class PieSeriesPage
    extends ChartPageBase {
  private static int helpTopic;

  public PieSeriesPage (JChart chart) throws F1Exception {
    super(chart, true, 0x50);

    checkSelectionType();

    boolean special = isSpecialSeriesType();
    int index = chartModel.getSeriesIndex();

    // the fill tab and the list tab are enabled for opposite series types

    FillOptionsPage marker =
        addFillPageWithFormat(ChartTables.createMarker(index), false);

    setTabEnabled(marker, !special);

    // Special types seed the range tab with a symbol built for the series index, which replaces
    // the loaded line on each populate.
    if (special) {
      addRangePage(ChartTables.createSymbol(index));
    }
    else {
      addRangePage();
    }

    MarkerTab list = addListPage(index);
    setTabEnabled(list, special);

    addScalePage();
    addTab(new SeriesOrderTab(this));
  }

  boolean acceptsSeriesType (short type) {
    return (type == 9);
  }

  protected int getStartTab() {
    return helpTopic;
  }

  protected void onTabSelected (int index) {
    helpTopic = index;
  }

}
