/*
 * Hosts a NumberFormatEditor as a panel page. getPage builds the editor for page records with font
 * index 97, populate loads it from the current cell format, and apply writes the edits back.
 * getPage is the only place formatEditor is assigned, so it has to run before populate or apply.
 */
package com.f1j.swing.spreadsheet;

import com.menu.swing.tools.NumberFormatEditor;
import com.elrevia.util.StyleRecordReader;

import javax.swing.JComponent;

class NumberFormatDlg2 extends BasePanel {

    private NumberFormatEditor formatEditor;

    NumberFormatDlg2(PanelOwner panel) {
        super(panel, 102);
    }

    public JComponent getPage(StyleRecordReader page) {
        if (page.fontIndex == 97) {
            formatEditor = formatString(65534,
                    getFormatValues());
            return formatEditor;
        } else {
            return super.getPage(page);
        }
    }

    private Object[] getFormatValues() {
        // Collects the value formats for indexes 0 to 8, using the book group's format info, to
        // seed the editor.
        Object[] values = new Object[9];
        for (int i = 0; i < values.length; i++) {
            values[i] = bookModel.getBook().getValueFormats(i,
                    bookModel.getBook().getGroup().getFormatInfo());
        }
        return values;
    }

    protected void populate() throws Throwable {
        formatEditor.loadFormat(getCellFormat());
    }

    @Override
    protected void apply() throws Throwable {
        formatEditor.applyFormat(getCellFormat());
    }
}
