/*
 * Fills an integer-only field bounded 0 to 65535 with one row's height when the dialog is shown;
 * on OK it writes that single height to every row of every selected range under one undo entry.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.RangeRef;
import com.f1j.spreadsheet.UndoEntry;
import com.f1j.swing.JBook;
import com.menu.swing.tools.NumericField;

import javax.swing.JComponent;

/**
 * Sets the height of the selected rows, in the book's row height units.
 */
public class RowHeightDlg extends BaseDialog {
    private NumericField heightField;

    public RowHeightDlg(JBook book) {
        super(book, true, 278);
    }

    protected void initOnce() {
        heightField = new NumericField(getGroup2(), true, 0, 65535);
        layoutControls(278, new String[] { null }, new JComponent[] { heightField });
    }

    /**
     * Shows the height of the first selected row.
     */
    protected void onShow() {
        // If reading the selection or the row height throws, the exception is dropped and the
        // field keeps whatever it held.
        try {
            heightField.setValue(bookModel.getRowHeight(bookModel.getSelection(0).getRow1()));
        } catch (Throwable e) {
        }
    }

    protected void onOk() throws Throwable {
        int height = (int) heightField.getValue();
        // The undo entry is opened before the first row changes and is passed to applyData only
        // after every selected range has been set.
        UndoEntry undo = openSheetDialog(83886082);
        for (int i = 0; i < bookModel.getSelectionCount(); i++) {
            RangeRef range = bookModel.getSelection(i);
            bookModel.setRowHeight(range.getRow1(), range.getRow2(), height, false, false);
        }
        applyData(undo);
    }
}
