package com.f1j.swing.spreadsheet;

import com.f1j.awt.AwtGraphicsFactory;
import com.f1j.spreadsheet.UndoEntry;
import com.f1j.swing.JBook;
import com.menu.swing.tools.NumericField;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Sets the book's default font: a name from the system's fonts and a size in points.
 */
public class DefFontDlg extends BaseDialog {
    private JComboBox nameCombo;
    private NumericField sizeField;

    public DefFontDlg(JBook book) {
        super(book, true, 300);
    }

    protected void initOnce() {
        // Editable, so a font name missing from the system list can still be typed.
        nameCombo = new JComboBox(AwtGraphicsFactory.getInstance().getFontList2());
        nameCombo.setEditable(true);
        sizeField = new NumericField(getGroup2(), 1, 409);
        layoutControls(300, new String[] { null, null }, new JComponent[] { nameCombo, sizeField });
    }

    /**
     * The book keeps the size in twentieths of a point; the field shows points.
     */
    protected void onShow() {
        nameCombo.setSelectedItem(bookModel.getDefaultFontName());
        // A stored 210 shows as 10.5 points.
        sizeField.setValue(bookModel.getDefaultFontSize() / 20.0);
    }

    protected void onOk() throws Throwable {
        // Points to twentieths, rounded to nearest: 10.5 gives 210, and 10.53 gives 211.
        int size = (int) (sizeField.getValue() * 20 + 0.5);
        UndoEntry undo = openSheetDialog(335544327);
        // The item may be typed text rather than a listed font.
        bookModel.setDefaultFont((String) nameCombo.getSelectedItem(), size);
        applyData(undo);
    }
}
