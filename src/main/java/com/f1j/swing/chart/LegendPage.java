/*
 * Tab for legend visibility and placement. The placement radios are enabled only while the
 * visibility box is ticked, and the enabled state is refreshed on each action event.
 */
package com.f1j.swing.chart;

import com.menu.swing.tools.TitledPanel;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;

class LegendPage
    extends OptionsPageBase {
  private JCheckBox legendVisibleBox;
  private TitledPanel legendPlacement;

  LegendPage (ChartPageBase owner) {
    super(owner, 0x62);
  }

  public void actionPerformed (ActionEvent evt) {
    setup();
    super.actionPerformed(evt);
  }

  protected void setup() {
    setEnabledRecursive(legendPlacement, legendVisibleBox.isSelected());

  }

  protected void populate() throws Throwable {
    legendVisibleBox.setSelected(chartModel.isLegendVisible());
    // The placement radio is loaded only while automatic layout is on; otherwise it keeps its
    // earlier selection.
    if (chartModel.isAutomaticLayout()) {
      builder.selectRadio(68, chartModel.getLegendPlacement());
    }

  }

  protected void relayout() {
    super.relayout();
    this.legendVisibleBox = this.getCheckBox(0x15);
    this.legendPlacement = getCustomPanel(16);
  }

  protected void apply() throws Throwable {
    boolean selected = legendVisibleBox.isSelected();
    chartModel.setLegendVisible(selected);
    short placement = (short) builder.getSelectedIndex(68);

    // A hidden legend, or no placement selected (-1), leaves placement and layout alone. Otherwise
    // applying a placement also turns automatic layout on.
    if (!selected || placement == -1) {
      return;
    }

    chartModel.setLegendPlacement(placement);
    chartModel.setAutomaticLayout(true);

  }

}
