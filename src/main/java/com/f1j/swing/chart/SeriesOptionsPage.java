package com.f1j.swing.chart;

import com.menu.swing.tools.TitledPanel;
import com.elrevia.util.F1Exception;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * Tab for plot-wide series options: category and bar gaps, start angle, doughnut percent, bubble
 * size, explosion, and check boxes for stacking, percent, weighting, colors and line types. setup
 * enables controls from the chart model's capability queries, populate loads the values, and apply
 * parses the six numeric fields before writing the check boxes.
 */
class SeriesOptionsPage
    extends OptionsPageBase {
  private JTextField categoryGapField;
  private JTextField barGapField;
  private JTextField startAngleField;
  private JTextField doughnutField;
  private JTextField bubbleSizeField;
  private JTextField explosionField;
  private JCheckBox stackedBox;
  private JCheckBox percentBox;
  private JCheckBox weightedBox;
  private JCheckBox varyColorsBox;
  private JCheckBox highLowBox;
  private JCheckBox dropLinesBox;
  private JCheckBox openCloseBox;
  private JCheckBox dataLabelLinesBox;
  private JCheckBox seriesLinesBox;
  /**
   * These panels group controls whose children are enabled or disabled together by
   * setEnabledRecursive.
   */
  private TitledPanel barOptions;
  private TitledPanel axisGroup;
  private TitledPanel sizeOptions;
  private TitledPanel stockOptions;

  SeriesOptionsPage (ChartPageBase owner) {
    super(owner, 0x6d);
  }

  /**
   * The stacked and percent boxes share one capability test. The axis group is enabled only when
   * the chart does not use axes, the reverse of the other groups.
   */
  protected void setup() {
    boolean stacked = chartModel.usesStacking();
    stackedBox.setEnabled(stacked);
    percentBox.setEnabled(stacked);

    varyColorsBox.setEnabled(chartModel.usesVaryColors());
    seriesLinesBox.setEnabled(chartModel.usesSeriesLines());

    setEnabledRecursive(barOptions, chartModel.usesBarOptions());
    setEnabledRecursive(axisGroup, !chartModel.usesAxes());
    setEnabledRecursive(stockOptions, chartModel.usesStockOptions());
    setEnabledRecursive(sizeOptions, chartModel.usesSizeValues());

  }

  protected void populate() throws Throwable {
    dataLabelLinesBox.setSelected(chartModel.isDataLabelLinesVisible());
    seriesLinesBox.setSelected(chartModel.isSeriesLinesVisible());
    varyColorsBox.setSelected(chartModel.isVarySeriesColors());
    weightedBox.setSelected(chartModel.isPiesWeighted());
    stackedBox.setSelected(chartModel.isPlotStacked());
    percentBox.setSelected(chartModel.isPlotPercent());

    highLowBox.setSelected(chartModel.isHighLowLinesVisible());
    dropLinesBox.setSelected(chartModel.isDropLinesVisible());
    openCloseBox.setSelected(chartModel.isOpenCloseBarsVisible());

    // All six numeric values are shown as plain integers, with no scaling.
    categoryGapField.setText(Integer.toString(chartModel.
                                              getBarGapRatioBetweenCategories()));
    barGapField.setText(Integer.toString(chartModel.getBarGapRatio()));
    startAngleField.setText(Integer.toString(chartModel.getStartAngle()));
    doughnutField.setText(Integer.toString(chartModel.getDoughnutPercent()));
    bubbleSizeField.setText(Integer.toString(chartModel.getBubbleSize()));
    explosionField.setText(Integer.toString(chartModel.getExplosion()));

  }

  /**
   * relayout binds every widget, and must run before setup, populate or apply use them.
   */
  protected void relayout() {
    super.relayout();
    this.stockOptions = getCustomPanel(0x93);
    this.axisGroup = getCustomPanel(0x88);
    this.barOptions = getCustomPanel(0x83);
    this.sizeOptions = getCustomPanel(0x90);
    this.stackedBox = this.getCheckBox(0x7f);
    this.percentBox = this.getCheckBox(0x40);
    this.weightedBox = this.getCheckBox(0x89);
    this.varyColorsBox = this.getCheckBox(0x80);
    this.highLowBox = this.getCheckBox(0x94);
    this.dropLinesBox = this.getCheckBox(0x95);
    this.openCloseBox = this.getCheckBox(0x96);
    this.dataLabelLinesBox = this.getCheckBox(0x82);
    this.seriesLinesBox = this.getCheckBox(0x81);
    this.categoryGapField = this.getTextField(0x85);
    this.barGapField = this.getTextField(0x87);
    this.startAngleField = this.getTextField(0x8b);
    this.doughnutField = this.getTextField(0x8d);
    this.bubbleSizeField = this.getTextField(0x92);
    this.explosionField = this.getTextField(0x8f);
  }

  /**
   * Fields are parsed in a fixed order, with control holding the code of the current one. The
   * first failure skips the rest: a bad bar gap leaves the category gap written, passes 55 to
   * setSelected, and keeps the model's bubble size, start angle, doughnut and explosion. Note that
   * bubble size is written before start angle, unlike the order in populate.
   */
  protected void apply() throws Throwable {
    int control = 0;
    try {
      control = 54;
      chartModel.setBarGapRatioBetweenCategories(parseInt(categoryGapField));

      control = 55;
      chartModel.setBarGapRatio(parseInt(barGapField));

      control = 56;
      chartModel.setBubbleSize(parseInt(bubbleSizeField));

      control = 57;
      chartModel.setStartAngle(parseInt(startAngleField));

      control = 58;
      chartModel.setDoughnutPercent(parseInt(doughnutField));

      control = 59;
      chartModel.setExplosion(parseInt(explosionField));
    }
    catch (F1Exception e) {
      setSelected(control);
    }

    // Check boxes are written even when setup has disabled them; a disabled box still sends its
    // ticked state to the model.
    chartModel.setVarySeriesColors(varyColorsBox.isSelected());
    chartModel.setPlotStacked(stackedBox.isSelected());
    chartModel.setPlotPercent(percentBox.isSelected());

    chartModel.setHighLowLinesVisible(highLowBox.isSelected());
    chartModel.setDropLinesVisible(dropLinesBox.isSelected());
    chartModel.setOpenCloseBarsVisible(openCloseBox.isSelected());

    chartModel.setPiesWeighted(weightedBox.isSelected());
    chartModel.setDataLabelLinesVisible(dataLabelLinesBox.isSelected());
    chartModel.setSeriesLinesVisible(seriesLinesBox.isSelected());
  }

}
