/*
 * Sets the sheet's default column width from a numeric field. onShow loads the current default;
 * onOk truncates the field to an int, opens an undo entry, writes the default and passes the entry
 * to applyData.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.UndoEntry;
import com.f1j.swing.JBook;
import com.menu.swing.tools.NumericField;

import javax.swing.JComponent;

/**
 * Sets the sheet's default column width, in the book's column width units.
 */
public class DefColWidthDlg extends BaseDialog {
    private NumericField widthField;

    public DefColWidthDlg(JBook book) {
        super(book, true, 287);
    }

    protected void initOnce() {
        // Same 0 to 65535 range as the column width dialog.
        widthField = new NumericField(getGroup2(), true, 0, 65535);
        layoutControls(287, new String[] { null }, new JComponent[] { widthField });
    }

    protected void onShow() {
        widthField.setValue(bookModel.getDefaultColWidth());
    }

    protected void onOk() throws Throwable {
        int width = (int) widthField.getValue();
        UndoEntry undo = openSheetDialog(75497475);
        bookModel.setDefaultColWidth(width);
        applyData(undo);
    }
}
