/*
 * Sets the sheet's default row height from a numeric field. onShow loads the current default; onOk
 * truncates the field to an int, opens an undo entry, writes the height and passes that entry to
 * applyData.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.UndoEntry;
import com.f1j.swing.JBook;
import com.menu.swing.tools.NumericField;

import javax.swing.JComponent;

/**
 * Sets the sheet's default row height, in the book's row height units.
 */
public class DefRowHeightDlg extends BaseDialog {
    private NumericField heightField;

    public DefRowHeightDlg(JBook book) {
        super(book, true, 281);
    }

    protected void initOnce() {
        // The field takes 0 to 65535, and the int cast in onOk drops any fraction.
        heightField = new NumericField(getGroup2(), true, 0, 65535);
        layoutControls(281, new String[] { null }, new JComponent[] { heightField });
    }

    protected void onShow() {
        heightField.setValue(bookModel.getDefaultRowHeight());
    }

    protected void onOk() throws Throwable {
        int height = (int) heightField.getValue();
        UndoEntry undo = openSheetDialog(83886082);
        bookModel.setDefaultRowHeight(height);
        applyData(undo);
    }
}
