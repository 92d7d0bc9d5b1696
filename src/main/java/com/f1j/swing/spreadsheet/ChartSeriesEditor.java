package com.f1j.swing.spreadsheet;

import com.elrevia.chart.ChartModel2;
import com.elrevia.chart.ChartTitle;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.GRChart;
import com.f1j.spreadsheet.GRObject;
import com.f1j.swing.Dialog;
import com.f1j.swing.JChart;
import com.menu.swing.tools.SortableList;
import com.elrevia.util.F1Exception;
import com.elrevia.util.StyleRecordReader;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.text.JTextComponent;

/**
 * ChartSeriesEditor - this is the Edit Series Dialog
 */
class ChartSeriesEditor extends BasePanel {

    /**
     * Every edit goes to the duplicate in chart. The sheet's chart changes only when apply()
     * copies the duplicate back, so leaving the dialog without applying leaves the sheet's chart
     * untouched.
     */
    private GRChart sheetChart,        // spreadsheet's chart object
                    chart;             // dlg's cloned chart object
    private JChart chartView;
    private JTextField seriesNameField,
                       xValueField,
                       yValueField,
                       sizeValueField,
                       categoryField,
                       titleField;
    private JButton addButton,
                    editButton,
                    removeButton;
    private JComboBox seriesTypeCombo;
    private SortableList seriesList;

    private String untitledName;
    /**
     * These hold the combo entry and list row whose values the fields currently show. The stored
     * values are applied before the selection moves on. A value of -1 means nothing is shown yet,
     * and applying with -1 does nothing.
     */
    private int lastTypeIndex = -1;
    private int lastSeriesRow = -1;

    /**
     * @param   owner       parent container
     * @param   grobject    the chart to edit
     */
    ChartSeriesEditor(PanelOwner owner, GRObject grobject) {
        super(owner, 0x1F3);
        untitledName = getString(0x1F4);
        loadChart(grobject);
    }

    /**
     * Every branch runs between refresh() and cancel(), which lock and unlock both charts. The
     * finally releases the locks even on the early return or a swallowed exception.
     */
    public void actionPerformed(ActionEvent actionevent) {
        Object obj = actionevent.getSource();
        refresh();
        try {
            if(obj == addButton) {
                // The current row's fields are applied first. If they fail, the error is reported
                // and no series is added, so the typed text stays for correction. A new series is
                // appended and selected as the last row.
                if(tryApplySeries(seriesList.getSelectedIndex())) {
                    chart.addSeries();
                    loadSeriesNames(chart.getSeriesCount() - 1);
                }
                setup();
            } else
            if(obj == removeButton) {
                int i = seriesList.getSelectedIndex();
                chart.removeSeries(getSeriesIndex(i));
                lastSeriesRow = -1;
                // Removing row 0 selects row 0 again; removing any other row selects the row above
                // it.
                loadSeriesNames(Math.max(0, i - 1));
                lastSeriesRow = seriesList.getSelectedIndex();
                showSeriesFormulas(lastSeriesRow);
                setup();
            } else
            if(obj == editButton) {
                ChartLinkRangeDialog chartlinkrangedialog = new ChartLinkRangeDialog(super.bookView, chart);
                chartlinkrangedialog.setVisible(true);
                if(chartlinkrangedialog.wasCanceled()) {
                    return;
                }
                populate();
                setup();
            } else {
                if(obj == seriesTypeCombo) {
                    int j = seriesTypeCombo.getSelectedIndex();
                    // Before switching, the field is applied to the previous entry. On failure the
                    // combo goes back, so the text stays with the title it was typed for. The
                    // event fired by that reset finds lastTypeIndex unchanged and does nothing.
                    if(lastTypeIndex != j) {
                        if(tryApplyTitle(lastTypeIndex)) {
                            lastTypeIndex = j;
                            showSeriesTitle(j);
                        } else {
                            seriesTypeCombo.setSelectedIndex(lastTypeIndex);
                        }
                    }
                }
                setup();
            }
        } catch(Throwable throwable) {
        } finally {
            cancel();
        }
        // This is skipped when the link range dialog was canceled, because that branch returns
        // earlier.
        super.actionPerformed(actionevent);
    }

    /**
     * Create local chart object
     * initialize chart view
     */
    private void loadChart(GRObject grobject) {
        // This uses the base refresh and cancel rather than the overrides, because the overrides
        // lock sheetChart and chart, which are not assigned yet.
        super.refresh();
        try {
            sheetChart = (GRChart)grobject;
            chart = (GRChart)sheetChart.duplicate(sheetChart.getSheet(), new CopyContext());
            chartView = new JChart(chart.getChartCore());
            int resolution = getToolkit().getScreenResolution();
            // The preview size is 4 by 1.5 inches at screen resolution. Multiplying before
            // dividing keeps integer precision: at 96 dpi this gives 384 by 144 pixels.
            Dimension dimension = new Dimension(resolution * 400 / 100, resolution * 150 / 100);
            chartView.setPreferredSize(dimension);
            chartView.setViewScale(50);
            // With selections off, the view is only a preview of the duplicate.
            chartView.setAllowSelections(false);
            return;
        } catch(Throwable throwable) {
            return;
        } finally {
            super.cancel();
        }
    }

    /** Overridden to add the local chart */
    public JComponent getPage(StyleRecordReader record) {
        // A record with this font index gets the preview view instead of a builder component.
        return record.fontIndex == 0x206 ? chartView : super.getPage(record);
    }

    /**
     * Set the enabled/visible states of this page to reflect existing elements.
     */
    protected void setup() {
        int i = seriesList.getCount();
        boolean flag = i > 0;
        JComponent component2 = seriesNameField;
        JComponent component3 = yValueField;
        JComponent component4 = categoryField;
        JComponent component5 = xValueField;
        JComponent component6 = sizeValueField;
        // A chart holds at most 255 series. Remove needs at least two, so the chart always keeps
        // one.
        addButton.setEnabled(i < 255);
        removeButton.setEnabled(i > 1);
        JComponent component = super.builder.getComponent(0xce);
        component.setEnabled(flag);
        component2.setEnabled(flag);
        component = super.builder.getComponent(0x1ff);
        component.setEnabled(flag);
        component3.setEnabled(flag);
        component = super.builder.getComponent(0x203);
        // Without X values the shared category field is used; with them, the per-series X field is
        // used. Each field is enabled together with its companion builder component.
        component.setEnabled(flag && !chart.hasXValues());
        component4.setEnabled(flag && !chart.hasXValues());
        component = super.builder.getComponent(0x1fd);
        component.setEnabled(flag && chart.hasXValues());
        component5.setEnabled(flag && chart.hasXValues());
        component = super.builder.getComponent(0x201);
        component.setEnabled(flag && chart.hasSizeValues());
        component6.setEnabled(flag && chart.hasSizeValues());
    }

    /**
     * Fills the series list with the series names of the local chart
     * and selects the series at the given index
     * @param   i   index of the series to select
     */
    private void loadSeriesNames(int i) {
        ChartModel2 chartmodel2 = chart.getChartCore();
        chartmodel2.isPrinting();
        int j = chartmodel2.getTitle().getSeriesTotal();
        Vector vector = new Vector(j);
        for(int k = 0; k < j; k++) {
            String s = chartmodel2.getTitle().getSeries(k).getName();
            // Empty series names appear in the list as the untitled text.
            if(s.length() == 0)  {
                s = untitledName;
            }
            vector.addElement(s);
        }

        seriesList.setItems(vector);
        // An index outside the list leaves nothing selected.
        if(j > 0 && i < j) {
            seriesList.setSelectedIndex(i);
            seriesList.ensureVisible(i);
        }
    }

    /**
     * The entry order must match showSeriesTitle and applySeriesTitle. Index 0 is the chart title,
     * 1 is axis group 0, and each index i of 2 or more is axis group 1 entry i-2. An axis count of
     * 3 gives five entries; 0 or 1 gives three.
     */
    private void populateSeriesTypes(int i) {
        // The combo is cleared so that a repeat populate does not stack duplicate entries.
        if(seriesTypeCombo.getItemCount() > 0) {
            seriesTypeCombo.removeAllItems();
        }
        seriesTypeCombo.addItem(getString(0x1f5));
        seriesTypeCombo.addItem(getString(0x1f6));
        seriesTypeCombo.addItem(super.dialog.resources.formatWithOneArg(0x1f7, String.valueOf(1)));
        int j = chart.getChartCore().getTitle().getAxisCount();
        for(int k = 1; k < j; k++) {
            if(k == 1) {
                seriesTypeCombo.addItem(super.dialog.resources.formatWithOneArg(0x1f7, String.valueOf(2)));
            } else {
                seriesTypeCombo.addItem(super.dialog.resources.formatWithOneArg(0x1f8, String.valueOf(k - 1)));
            }
        }

        seriesTypeCombo.setSelectedIndex(i);
    }

    /**
     * Each call must be paired with cancel(), and both charts must already be loaded.
     */
    protected void refresh() {
        super.refresh();
        sheetChart.getChartCore().getLock();
        chart.getChartCore().getLock();
    }

    /**
     * For the series at the given index in the list:
     * show the series name and its y, x or category and size formulas
     * @param   i       the list index of the series whose formulas should be shown
     * @throws  F1Exception     if anything goes wrong
     */
    private void showSeriesFormulas(int i) throws F1Exception {
        // List rows are mapped to the chart's own series numbers, which can differ from row
        // positions.
        int j = getSeriesIndex(i);
        if(j != -1) {
            seriesNameField.setText(chart.getSeriesNameLocal(j));
            yValueField.setText(chart.getSeriesYValueFormulaLocal(j));
            // The category formula is one value shared by all series, not a per-series value.
            if(chart.hasXValues()) {
                xValueField.setText(chart.getSeriesXValueFormulaLocal(j));
            } else {
                categoryField.setText(chart.getCategoryFormulaLocal());
            }
            if(chart.hasSizeValues()) {
                sizeValueField.setText(chart.getSeriesSizeValueFormulaLocal(j));
            }
        }
    }

    /**
     * Sets the chart or axis title selected by the given index in the title field
     * @param   i   0 for the chart title, 1 for the category axis, higher for the value axes
     * @throws  F1Exception     if anything goes wrong
     */
    private void showSeriesTitle(int i) throws F1Exception {
        String s;
        // A value of -1 means no combo entry is selected, and the title field is left unchanged.
        if(i == -1) {
            return;
        }
        switch(i) {
        case 0:
            s = chart.getTitleLocal();
            break;
        case 1:
            s = chart.getAxisTitleLocal((short)0, 0);
            break;
        default:
            s = chart.getAxisTitleLocal((short)1, i - 2);
            break;
        }
        titleField.setText(s);
    }

    /**
     * Initialize to the first series in the chart
     * @throws  Throwable       if anything goes wrong
     */
    protected void populate() throws Throwable {
        // Both markers are reset so the next selection change does not write field text onto
        // series or titles that changed under it.
        lastTypeIndex = -1;
        lastSeriesRow = -1;
        loadSeriesNames(0);
        populateSeriesTypes(0);
    }

    /** Sets local fields including the series list */
    protected void relayout() {
        // Field references are fetched again after every layout, so they must not be cached across
        // relayouts.
        super.relayout();
        seriesNameField = getTextField(0xc2);
        xValueField = getTextField(0x1fe);
        yValueField = getTextField(0x200);
        sizeValueField = getTextField(0x202);
        categoryField = getTextField(0x204);
        addButton = getButton(0x143);
        removeButton = getButton(0xd7);
        editButton = getButton(0x110);
        seriesList = getList(0x9e);
        seriesTypeCombo = getComboBox(0x1fa);
        titleField = getTextField(0x1fb);
    }

    /**
     * Return a series number for use with ChartModel2 charts based on the
     * location of the given index in the list.
     * @param   i       a list index
     * @return  an index corresponding to the given list index. -1 is returned if the given index
     *          isn't a valid index for the list.
     */
    private int getSeriesIndex(int i) {
        ChartTitle charttitle = chart.getChartCore().getTitle();
        // Out-of-range rows give -1, which the show and apply methods treat as no-op.
        return i >= 0 && i < charttitle.getSeriesTotal() ? charttitle.getSeries(i).getSeriesIndex() : -1;
    }

    /** Overridden to release the lock */
    protected void cancel() {
        super.cancel();
        sheetChart.getChartCore().releaseLock();
        chart.getChartCore().releaseLock();
    }

    /**
     * Apply any changes that have been made in the current series
     * Apply any changes made to the chart title
     * @throws  Throwable       if anything goes wrong
     */
    protected void apply() throws Throwable {
        // The current fields are applied to the duplicate before it is copied to the sheet's
        // chart. If any apply throws, copyFrom is never reached.
        applySeriesFormulas(seriesList.getSelectedIndex());
        applySeriesTitle(seriesTypeCombo.getSelectedIndex());
        sheetChart.copyFrom(chart, new CopyContext());
    }

    /**
     * For the series at the given list index:
     * set the series name and its y, x or category and size formulas in the local chart
     * @param   i       the list index of the series whose formulas should be applied
     * @throws  Throwable       if anything goes wrong
     */
    private void applySeriesFormulas(int i) throws Throwable {
        int j = getSeriesIndex(i);
        if(j != -1) {
            chart.setSeriesNameLocal(j, getFormulaText(seriesNameField));
            chart.setSeriesYValueFormulaLocal(j, getFormulaText(yValueField));
            if(chart.hasXValues()) {
                chart.setSeriesXValueFormulaLocal(j, getFormulaText(xValueField));
            } else {
                // Each series apply rewrites the category formula, which all series share.
                chart.setCategoryFormulaLocal(getFormulaText(categoryField));
            }
            if(chart.hasSizeValues()) {
                chart.setSeriesSizeValueFormulaLocal(j, getFormulaText(sizeValueField));
            }
        }
    }

    /**
     * Applies the title field to the chart or axis title selected by the given index
     * @param   i   0 for the chart title, 1 for the category axis, higher for the value axes
     * @throws  Throwable       if anything goes wrong
     */
    private void applySeriesTitle(int i) throws Throwable {
        if(i != -1) {
            String s = getFormulaText((JTextComponent)titleField);
            switch(i) {
            case 0:
                chart.setTitleLocal(s);
                break;
            case 1:
                chart.setAxisTitleLocal((short)0, 0, s);
                break;
            default:
                chart.setAxisTitleLocal((short)1, i - 2, s);
                break;
            }
        }
    }

    /**
     * Gets the given text component and strips the leading "=".
     * @param   jtextcomponent      the text component whose contents are to be fetched
     * @throws  Throwable        if anything goes wrong
     */
    private String getFormulaText(JTextComponent jtextcomponent) throws Throwable {
        // The last field read is recorded. When parsing throws, reportError runs before the try
        // methods clear it, so the recorded field is the one that failed.
        focusTarget = jtextcomponent;
        String s = jtextcomponent.getText();
        // Only one leading '=' is removed: "=A1" becomes "A1", "==1" becomes "=1", and "" stays
        // "".
        if(s.length() > 0 && s.charAt(0) == '=') {
            s = s.substring(1);
        }
        return s;
    }

    /** Applies the series formulas, reporting any error; returns whether they were applied */
    private boolean tryApplySeries(int i) {
        boolean flag;
        try {
            try {
                applySeriesFormulas(i);
                flag = true;
            } catch(Throwable throwable) {
                reportError(throwable);
                flag = false;
            }
        } finally {
            focusTarget = null;
        }
        return flag;
    }

    /** Applies the title, reporting any error; returns whether it was applied */
    private boolean tryApplyTitle(int i) {
        boolean flag;
        try {
            try {
                applySeriesTitle(i);
                flag = true;
            } catch(Throwable throwable) {
                reportError(throwable);
                flag = false;
            }
        } finally {
            focusTarget = null;
        }
        return flag;
    }

    /**
     * Leaving a row applies its fields first. On failure the selection returns to the old row so
     * the rejected text stays editable. The first selection starts from -1 and so applies nothing.
     */
    public void valueChanged(ListSelectionEvent listselectionevent) {
        refresh();
        try {
            int i = seriesList.getSelectedIndex();
            if(lastSeriesRow != i) {
                if(tryApplySeries(lastSeriesRow)) {
                    lastSeriesRow = i;
                    showSeriesFormulas(i);
                } else {
                    seriesList.setSelectedIndex(lastSeriesRow);
                }
            }
        } catch(Throwable throwable) {
        } finally {
            cancel();
        }
    }

    /** Overridden to release the chart view */
    protected void release() {
        // The view is removed and destroyed, then the chart references are cleared, before the
        // base release.
        remove(chartView);
        chartView.destroy();
        chartView = null;
        chart = null;
        sheetChart = null;
        super.release();
    }

}
