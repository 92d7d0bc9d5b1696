/*
 * Sets the width of the columns in every selected range to one typed value. initOnce builds the
 * numeric field, onShow fills it from the first selection's first column, and onOk opens an undo
 * entry, writes the width range by range and passes the entry to applyData.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.RangeRef;
import com.f1j.spreadsheet.UndoEntry;
import com.f1j.swing.JBook;
import com.menu.swing.tools.NumericField;

import javax.swing.JComponent;

/**
 * Sets the width of the selected columns, in the book's column width units.
 */
public class ColWidthDlg extends BaseDialog {
    private NumericField widthField;

    public ColWidthDlg(JBook book) {
        super(book, true, 283);
    }

    protected void initOnce() {
        // The field takes 0 to 65535, and onOk truncates its value to an int.
        widthField = new NumericField(getGroup2(), true, 0, 65535);
        layoutControls(283, new String[] { null }, new JComponent[] { widthField });
    }

    /**
     * Shows the width of the first selected column.
     */
    protected void onShow() {
        try {
            // Any failure while reading the width is swallowed, so the field keeps its previous
            // value.
            widthField.setValue(bookModel.getColWidth(bookModel.getSelection(0).getCol1()));
        } catch (Throwable e) {
        }
    }

    protected void onOk() throws Throwable {
        int width = (int) widthField.getValue();
        UndoEntry undo = openSheetDialog(75497475);
        // One call per selected range covers that range's columns from getCol1 to getCol2.
        for (int i = 0; i < bookModel.getSelectionCount(); i++) {
            RangeRef range = bookModel.getSelection(i);
            bookModel.setColWidth(range.getCol1(), range.getCol2(), width, false);
        }
        applyData(undo);
    }
}
