/*
 * Tab page that edits the number of Y axes and their flags. The primary axis is addressed as group
 * 0, index 0, with visibility, major grid and log scale. The axis picked in the selector list is
 * addressed as group 1 at the list index, with visibility and both grids. The list is rebuilt from
 * the model's Y-axis count, and valueChanged reloads the secondary boxes when the selection moves.
 * apply writes the count first, then the flags, then rebuilds the list.
 */
package com.f1j.swing.chart;

import com.elrevia.util.RscBase;
import com.menu.swing.tools.SortableList;
import com.elrevia.util.F1Exception;

import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

class AxisSettingsPage
    extends OptionsPageBase {
  private JTextField axisCountField;
  private SortableList axisSelector;
  private JCheckBox primaryAxisVisibleBox;
  private JCheckBox primaryGridBox;
  private JCheckBox secondaryAxisVisibleBox;
  private JCheckBox secondaryMajorGridBox;
  private JCheckBox secondaryMinorGridBox;
  private JCheckBox logScaleBox;

  /**
   * Holds the last index handled by valueChanged, so repeated events for the same selection are
   * ignored.
   */
  private int lastSelectedAxis = -1;

  AxisSettingsPage (ChartPageBase owner) {
    super(owner, 0x54);
  }



  /**
   * The log-scale box is disabled when the model uses X values, and apply then leaves the scale
   * type untouched.
   */
  protected void setup() {
    logScaleBox.setEnabled(!chartModel.usesXValues());

  }

  /**
   * The list is rebuilt only when its size differs from the model's Y-axis count. The old
   * selection is clamped into the new range: index 4 with a new count of 3 becomes 2, and -1
   * becomes 0.
   */
  private void rebuildAxisList() {
    if (axisSelector.getCount() == chartModel.getYAxisCount()) {
      return;
    }

    int sel = axisSelector.getSelectedIndex();
    int count = chartModel.getYAxisCount();
    Vector<String> items = new Vector<String>(count);

    for (int i = 0; i < count; i++) {
      // The first two entries use string 0x55 numbered 1 and 2. Later entries use string 0x56
      // numbered again from 1, so i = 2 gives 1.
      if (i < 2) {
        items.addElement( RscBase.substitutePlaceholders(getString(0x55), String.valueOf(i + 1), null, null));
      }
      else {
        items.addElement( RscBase.substitutePlaceholders(getString(0x56), String.valueOf(i - 1), null, null));
      }
    }

    axisSelector.setItems(items);

    int last = axisSelector.getCount() - 1;

    sel = (sel < 0) ? 0 : (sel > last) ? last : sel;

    axisSelector.setSelectedIndex(sel);
  }

  protected void populate() throws Throwable {
    rebuildAxisList();

    axisCountField.setText(Integer.toString(chartModel.getYAxisCount()));
    primaryAxisVisibleBox.setSelected(
        chartModel.isAxisVisible((short) 0, 0));
    primaryGridBox.setSelected(
        chartModel.isMajorGridVisible((short) 0, 0));
    // The box is ticked only when the primary scale type is 2.
    logScaleBox.setSelected(
        chartModel.getAxisScaleType((short) 0, 0) == 2);

    loadSecondaryAxis();

  }

  protected void relayout() {
    super.relayout();
    this.primaryAxisVisibleBox = this.getCheckBox(0x11);
    this.primaryGridBox = this.getCheckBox(0x12);

    this.secondaryAxisVisibleBox = this.getCheckBox(0xd);
    this.secondaryMajorGridBox = this.getCheckBox(0xe);
    this.secondaryMinorGridBox = this.getCheckBox(0xf);
    this.logScaleBox = this.getCheckBox(0x13);
    this.axisCountField = this.getTextField(10);
    this.axisSelector = this.getList(0xb);
  }

  /**
   * Reads the group-1 flags at the current list index, so the list must already have a selection.
   */
  private void loadSecondaryAxis() throws F1Exception {
    int index = axisSelector.getSelectedIndex();
    secondaryAxisVisibleBox.setSelected(
        chartModel.isAxisVisible((short) 1, index));
    secondaryMajorGridBox.setSelected(
        chartModel.isMajorGridVisible((short) 1, index));
    secondaryMinorGridBox.setSelected(
        chartModel.isMinorGridVisible((short) 1, index));
  }

  /**
   * The count is set first, so the index check below compares against the new count. On a parse
   * failure, setSelected gets 49 and the model keeps its old count.
   */
  protected void apply() throws Throwable {
    try {
      chartModel.setYAxisCount(parseInt(axisCountField));
    }
    catch (F1Exception e) {
      setSelected(49);
    }

    int index = axisSelector.getSelectedIndex();

    // If the count dropped to or below the selected index, no secondary flags are written for that
    // index.
    if (index < chartModel.getYAxisCount()) {
      chartModel.setAxisVisible((short) 1, index,
                                secondaryAxisVisibleBox.isSelected());
      chartModel.setMajorGridVisible((short) 1, index,
                                     secondaryMajorGridBox.isSelected());
      chartModel.setMinorGridVisible((short) 1, index,
                                     secondaryMinorGridBox.isSelected());

    }

    chartModel.setAxisVisible((short) 0, 0, primaryAxisVisibleBox.isSelected());
    chartModel.setMajorGridVisible((short) 0, 0, primaryGridBox.isSelected());
    if (logScaleBox.isEnabled()) {
      chartModel.setAxisScaleType((short) 0, 0,
                                  logScaleBox.isSelected() ? (short) 2 :
                                  (short) 0);

    }

    // Rebuilding after the count change keeps the list size in step with the model.
    rebuildAxisList();

  }

  /**
   * A negative selection, as when the list is cleared, is recorded but loads nothing. Errors
   * during loading are swallowed.
   */
  public void valueChanged (ListSelectionEvent evt) {
    int sel = axisSelector.getSelectedIndex();

    if (lastSelectedAxis == sel) {
      return;
    }

    lastSelectedAxis = sel;

    try {
      if (sel < 0) {
        return;
      }

      loadSecondaryAxis();
    }
    catch (Throwable e) {

    }

  }

}
