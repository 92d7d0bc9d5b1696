/*
 * onShow puts the current selection's reference into the field, which also takes the focus on
 * opening. onOk passes whatever is typed straight to setSelection, without an undo entry.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.swing.JBook;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Selects the cell or range whose reference (or defined name) is typed.
 */
public class GotoDlg extends BaseDialog {
    private JTextField referenceField;

    public GotoDlg(JBook book) {
        super(book, true, 244);
    }

    protected void initOnce() {
        referenceField = new JTextField(20);
        layoutControls(244, new String[] { null }, new JComponent[] { referenceField });
    }

    protected JComponent getInputComponent() {
        return referenceField;
    }

    protected void onShow() {
        // The field is prefilled, so OK with no edits passes the current selection back to
        // setSelection.
        referenceField.setText(bookModel.getSelection());
    }

    protected void onOk() throws Throwable {
        bookModel.setSelection(referenceField.getText());
    }
}
