/*
 * Mirrors three outline flags of the book in three check boxes. onShow copies each flag into its
 * box, and onOk writes each box back in the same order, with no undo entry.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.swing.JBook;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Sets where outline summary rows and columns stand (before or after their detail) and whether
 * the outline symbols show.
 */
public class OutlineOptionsDlg extends BaseDialog {
    private JCheckBox rowSummaryBox;
    private JCheckBox colSummaryBox;
    private JCheckBox showOutlinesBox;

    public OutlineOptionsDlg(JBook book) {
        super(book, true, 319);
    }

    protected void initOnce() {
        rowSummaryBox = new JCheckBox();
        colSummaryBox = new JCheckBox();
        showOutlinesBox = new JCheckBox();
        // The label array holds three null entries, one per control, in the same form that
        // layoutControls receives in the other dialogs here.
        layoutControls(319, new String[3], new JComponent[] { rowSummaryBox, colSummaryBox, showOutlinesBox });
    }

    protected void onShow() {
        rowSummaryBox.setSelected(bookModel.isRowSummaryBeforeDetail());
        colSummaryBox.setSelected(bookModel.isColSummaryBeforeDetail());
        showOutlinesBox.setSelected(bookModel.isShowOutlines());
    }

    protected void onOk() throws Throwable {
        // All three setters run even when a box is unchanged, and an exception from one skips the
        // setters after it.
        bookModel.setRowSummaryBeforeDetail(rowSummaryBox.isSelected());
        bookModel.setColSummaryBeforeDetail(colSummaryBox.isSelected());
        bookModel.setShowOutlines(showOutlinesBox.isSelected());
    }
}
