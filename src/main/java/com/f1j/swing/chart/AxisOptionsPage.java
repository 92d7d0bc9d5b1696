/*
 * Tab page for one axis: its visibility, major and minor grids, tick styles and lengths, and label
 * position, plus the adjacent flag and length ratio for axis type 1. relayout binds the widgets,
 * populate copies model values into them, and apply writes them back. setup turns controls on or
 * off from the scale type, the axis type and the selected tick-style radios. Because
 * actionPerformed calls setup on every action, enabled states follow each click.
 */
package com.f1j.swing.chart;

import com.menu.swing.tools.TitledPanel;
import com.elrevia.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

class AxisOptionsPage
    extends OptionsPageBase {
  private JCheckBox axisVisibleBox;
  private JCheckBox majorGridBox;
  private JCheckBox minorGridBox;
  private JCheckBox adjacentBox;
  private JCheckBox labelPositionBox;
  private JLabel majorTickLabel;
  private JLabel minorTickLabel;
  private JLabel ratioLabel;
  private JTextField majorTickField;
  private JTextField minorTickField;
  private JTextField ratioField;
  private TitledPanel tickStyleCombo;

  AxisOptionsPage (ChartPageBase owner) {
    super(owner, 0x57);
  }

  /**
   * setup runs before the base handler, so the enabled states are already current when the base
   * reacts to the event.
   */
  public void actionPerformed (ActionEvent evt) {
    setup();
    super.actionPerformed(evt);
  }

  /**
   * Minor-grid and minor tick-style controls are enabled only for scale type 1, and the adjacent
   * and ratio controls only for axis type 1. Any exception from the model is swallowed, so
   * controls keep their previous state.
   */
  protected void setup() {
    try {
      boolean log = (chartModel.getAxisScaleType() == 1);
      boolean adj = (chartModel.getAxisType() == 1);

      minorGridBox.setEnabled(log);

      adjacentBox.setEnabled(adj);
      ratioLabel.setEnabled(adj);
      ratioField.setEnabled(adj);

      setEnabledRecursive(tickStyleCombo, log);

      // The major tick length label and field are disabled while radio button 30 is selected.
      boolean none = !getRadioButton(30).isSelected();

      majorTickLabel.setEnabled(none);
      majorTickField.setEnabled(none);

      // For any scale type other than 1, the minor tick length controls are left as they were,
      // neither enabled nor disabled here.
      if (!log) {
        return;
      }

      none = !getRadioButton(37).isSelected();

      minorTickLabel.setEnabled(none);
      minorTickField.setEnabled(none);

    }
    catch (Throwable e) {

    }

  }

  protected void populate() throws Throwable {
    axisVisibleBox.setSelected(chartModel.isAxisVisible());
    majorGridBox.setSelected(chartModel.isMajorGridVisible());
    minorGridBox.setSelected(chartModel.isMinorGridVisible());

    labelPositionBox.setSelected(chartModel.getTickLabelPosition() != 0);

    // For other axis types, the adjacent box and ratio field are not loaded and keep whatever they
    // showed before.
    if (chartModel.getAxisType() == 1) {
      adjacentBox.setSelected(chartModel.isAxisAdjacentVisible());
      ratioField.setText(Integer.toString(chartModel.getAxisLengthRatio()));

    }

    this.builder.selectRadio(30, chartModel.getMajorTickStyle());
    // Tick lengths are stored as integer twentieths and shown divided by 20, so a stored 30
    // appears as "1.5".
    majorTickField.setText(Double.toString(chartModel.getMajorTickLength() /
        (double) 20));

    this.builder.selectRadio(37, chartModel.getMinorTickStyle());
    minorTickField.setText(Double.toString(chartModel.getMinorTickLength() /
                                           (double) 20));

  }

  protected void relayout() {
    super.relayout();
    this.axisVisibleBox = this.getCheckBox(21);
    this.majorGridBox = this.getCheckBox(22);
    this.minorGridBox = this.getCheckBox(23);
    this.adjacentBox = this.getCheckBox(24);
    this.labelPositionBox = this.getCheckBox(25);
    this.majorTickLabel = this.getLabel(34);
    this.minorTickLabel = this.getLabel(41);
    this.ratioLabel = this.getLabel(26);
    this.majorTickField = this.getTextField(35);
    this.minorTickField = this.getTextField(42);
    this.ratioField = this.getTextField(27);
    this.tickStyleCombo = getCustomPanel(36);
  }

  /**
   * control records which field is being parsed. On an F1Exception, setSelected gets 50 for either
   * tick length field or 52 for the ratio. Fields after the failing one are skipped, but the
   * styles and check boxes below are still applied.
   */
  protected void apply() throws Throwable {
    int control = 0;
    try {
      control = 50;
      // Multiplying by 20 and adding 0.5 before truncation rounds non-negative input to the
      // nearest twentieth: 1.53 gives 30.6 + 0.5 = 31.1, stored as 31.
      chartModel.setMajorTickLength( (int) (
          parseField(majorTickField) * 20.0 + 0.5));
      chartModel.setMinorTickLength( (int) (
          parseField(minorTickField) * 20.0 + 0.5));
      if (chartModel.getAxisType() == 1) {
        control = 52;
        chartModel.setAxisLengthRatio(parseInt(ratioField));
      }
    }
    catch (F1Exception e) {
      setSelected(control);
    }

    chartModel.setMajorTickStyle( (short) this.builder.getSelectedIndex(30));
    chartModel.setMinorTickStyle( (short) this.builder.getSelectedIndex(37));
    chartModel.setAxisVisible(axisVisibleBox.isSelected());
    chartModel.setMajorGridVisible(majorGridBox.isSelected());
    chartModel.setMinorGridVisible(minorGridBox.isSelected());

    if (chartModel.getAxisType() == 1) {
      chartModel.setAxisAdjacentVisible(adjacentBox.isSelected());

    }

    // A ticked box writes 3 and an unticked one writes 0. populate treats any nonzero value as
    // ticked, so a stored 1 would be rewritten as 3.
    chartModel.setTickLabelPosition(labelPositionBox.isSelected() ?
                                    (short) 3 : (short) 0);
  }

}
