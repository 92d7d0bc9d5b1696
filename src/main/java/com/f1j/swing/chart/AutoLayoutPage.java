/*
 * Tab page that shows the chart model's automatic-layout flag and writes it back, with a second
 * box that asks for the chart to be reinitialized on apply.
 */
package com.f1j.swing.chart;

import javax.swing.JCheckBox;

class AutoLayoutPage
    extends OptionsPageBase {
  private JCheckBox autoLayoutBox;
  private JCheckBox reinitBox;

  AutoLayoutPage (ChartPageBase owner) {
    super(owner, 0x59);
  }

  protected void populate() throws Throwable {
    autoLayoutBox.setSelected(chartModel.isAutomaticLayout());

  }

  /**
   * relayout must run before populate or apply, because it fetches both check boxes that those
   * methods read.
   */
  protected void relayout() {
    super.relayout();
    this.autoLayoutBox = this.getCheckBox(0x34);
    this.reinitBox = this.getCheckBox(0x35);
  }

  protected void apply() throws Throwable {
    chartModel.setAutomaticLayout(this.autoLayoutBox.isSelected());

    // When the reinit box is ticked, the chart is reinitialized only if the lookup returns 0. The
    // box is then cleared, so a later apply does not repeat the request.
    if (!reinitBox.isSelected()) {
      return;
    }

    if (lookupIndex(getString(0x30)) == 0) {
      format.setAllChanged(false);
      chartModel.initChart();
      ok();

    }

    reinitBox.setSelected(false);

  }

}
