/*
 * Dialog that opens only when the current selection type is 7, 8, 13, 14, 15, 16 or 19; the
 * constructor otherwise throws an F1Exception from checkSelectionType. It then adds a single range
 * tab.
 */
package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.elrevia.util.F1Exception;

/**
 * Dialog for adjusting series of several selection types.
 */

public class CategorySeriesPage
    extends ChartPageBase {
  /**
   * Static, so the last selected tab is shared by every instance and becomes the start tab of the
   * next dialog.
   */
  private static int helpTopic;

  public CategorySeriesPage (JChart chart) throws F1Exception {
    super(chart, true, 0x4b);

    checkSelectionType();
    addRangePage();

  }

  boolean acceptsSeriesType (short type) {
    switch (type) {
      case 7:
      case 8:
      case 13:
      case 14:
      case 15:
      case 16:
      case 19:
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
