package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.Book;
import com.f1j.spreadsheet.Sheet;
import com.f1j.swing.JBook;
import com.menu.swing.tools.CheckBoxScrollPane;

import javax.swing.JComponent;

/**
 * Shows or hides sheets: one check box per sheet, checked while the sheet shows. A sheet hidden
 * in a stronger state (2) stays so unless it is checked.
 */
public class SheetVisibilityDlg extends BaseDialog {
    private CheckBoxScrollPane sheetList;

    public SheetVisibilityDlg(JBook book) {
        super(book, true, 289);
    }

    protected void initOnce() {
        sheetList = createIntHolder(8);
        layoutControls(289, new String[] { null }, new JComponent[] { sheetList });
    }

    protected void populate() {
        Book book = bookView.getBook();
        for (int i = 0; i < book.getSheetCount(); i++) {
            Sheet sheet = book.getSheet(i);
            sheetList.addCheckBox(sheet.getName());
            // List index i is sheet i; any nonzero hidden state shows unchecked.
            sheetList.setChecked(i, sheet.getHiddenState() == 0);
        }
    }

    protected void onOk() throws Throwable {
        Book book = bookView.getBook();
        // Relies on the sheet count being the same as when populate ran.
        for (int i = 0; i < book.getSheetCount(); i++) {
            Sheet sheet = book.getSheet(i);
            // Checked shows the sheet. Unchecked hides only a shown sheet, as state 1, so state 2
            // is kept.
            if (sheetList.isChecked(i))
                sheet.setHiddenState((short) 0);
            else if (sheet.getHiddenState() == 0)
                sheet.setHiddenState((short) 1);
        }
    }
}
