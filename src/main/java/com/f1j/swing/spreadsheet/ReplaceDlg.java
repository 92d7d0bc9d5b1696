package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.FindReplaceInfo;
import com.f1j.spreadsheet.UndoEntry;
import com.f1j.swing.JBook;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Replaces the text in the next matching cell of the selection, or in every one when the
 * replace-all box is checked.
 */
public class ReplaceDlg extends FindDlg {
    private JTextField replaceField;
    private JCheckBox replaceAllBox;

    public ReplaceDlg(JBook book) {
        // Own command id, but it shares the find dialog's controls and saved text.
        super(book, 243);
    }

    protected void initOnce() {
        createControls();
        replaceField = new JTextField(20);
        replaceAllBox = new JCheckBox();
        // The find dialog's controls, plus the replacement field and the replace-all box.
        layoutControls(243, new String[] { null, null, null, null, null, null, null },
                new JComponent[] { findField, replaceField, flagBoxes[0], flagBoxes[1], flagBoxes[2], flagBoxes[3],
                        replaceAllBox });
    }

    /**
     * No match changes nothing and beeps.
     */
    protected void onOk() throws Throwable {
        lastText = findField.getText();
        // Replace-all joins the find flags, so the search and the replace see the same flags.
        int flags = getFlags() | (replaceAllBox.isSelected() ? FindReplaceInfo.kReplaceAll : 0);
        FindReplaceInfo info = bookModel.findFirst(lastText, flags);
        if (info == null) {
            playBeep();
            return;
        }
        // The undo entry opens only once a match exists.
        UndoEntry undo = openSheetDialog(37748745);
        bookModel.replace(lastText, replaceField.getText(), flags, info);
        applyData(undo);
    }
}
