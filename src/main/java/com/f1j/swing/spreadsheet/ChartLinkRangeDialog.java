package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.GRChart;
import com.f1j.swing.JBook;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * ChartLinkRangeDialog - this is the Link Range dialog
 * which can be opened from the ChartSeriesEditor.
 */
class ChartLinkRangeDialog extends BaseDialog {

    private GRChart chart;

    private JTextField rangeField;

    private JLabel warningLabel;

    private JRadioButton rowsButton;
    private JRadioButton columnsButton;

    /**
     * This edits the given chart directly. The series editor passes its duplicate, so the sheet's
     * chart changes only when that editor applies.
     */
    ChartLinkRangeDialog(JBook jbook, GRChart grchart) {
        super(jbook, true, 0x1a0);
        chart = grchart;
    }

    protected JComponent getInitialFocus() {
        return rangeField;
    }

    /**
     * Populates the range field from the chart if available
     * Sets the seriesByRows setting as per the chart
     * Hides the warning if the chart has a link range
     */
    protected void onShow() {
        String linkERange = chart.getLinkRangeLocal();
        // When the chart has no link range, the field stays empty and the warning stays visible.
        if(linkERange != null) {
            rangeField.setText(linkERange);
            warningLabel.setVisible(false);
        }

        if(chart.isSeriesInRows()) {
            rowsButton.setSelected(true);
        } else{
            columnsButton.setSelected(true);
        }
    }

    protected void initOnce() {
        super.initOnce();
        rangeField = getTextField(0x110);
        warningLabel = getLabel(0x114);
        rowsButton = getRadioButton(0x112);
        columnsButton = getRadioButton(0x113);
    }

    protected void onOk() throws Throwable {
        // The range text is passed as typed. Orientation is by rows only when the rows button is
        // selected.
        chart.setLinkRangeLocal(rangeField.getText(), rowsButton.isSelected());
    }

}
