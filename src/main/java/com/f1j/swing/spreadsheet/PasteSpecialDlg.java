package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.UndoEntry;
import com.f1j.swing.JBook;

import javax.swing.JCheckBox;

/**
 * Pastes the clipboard's parts that are checked: one check box for each of the three paste flag
 * bits (1, 2 and 4) that JBook.editPasteSpecial takes; all three make a plain paste.
 */
public class PasteSpecialDlg extends BaseDialog {
    private JCheckBox[] partBoxes;

    public PasteSpecialDlg(JBook book) {
        super(book, true, 229);
    }

    protected void initOnce() {
        partBoxes = new JCheckBox[] { new JCheckBox(), new JCheckBox(), new JCheckBox() };
        // All checked by default, which makes a plain paste.
        for (int i = 0; i < partBoxes.length; i++)
            partBoxes[i].setSelected(true);
        layoutControls(229, new String[3], partBoxes);
    }

    protected void onOk() throws Throwable {
        short flags = 0;
        for (int i = 0; i < partBoxes.length; i++)
            if (partBoxes[i].isSelected())
                flags |= 1 << i;
        UndoEntry undo = openSheetDialog(37748745);
        bookView.editPasteSpecial(flags);
        applyData(undo);
    }
}
