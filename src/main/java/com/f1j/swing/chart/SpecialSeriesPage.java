/*
 * Dialog that opens only for selection types 17 and 18; checkSelectionType throws before any tab
 * is built otherwise. It then adds a fill tab without border and a range tab.
 */
package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.elrevia.util.F1Exception;

/**
 * Dialog for adjusting some special series types.
 */

public class SpecialSeriesPage
    extends ChartPageBase {
  /**
   * Static, so the last selected tab is shared across instances and used as the next start tab.
   */
  private static int helpTopic;

  public SpecialSeriesPage (JChart chart) throws F1Exception {
    super(chart, true, 0x4c);

    checkSelectionType();

    enableTabs(false);
    addRangePage();

  }

  boolean acceptsSeriesType (short type) {
    switch (type) {
      case 17:
      case 18:
        return true;
    }

    return false;
  }

  protected int getStartTab() {
    return helpTopic;
  }

  protected void onTabSelected (int index) {
    helpTopic = index;
  }

}
