/*
 * Drives the spreadsheet dialogs end to end against a fresh JBook. Each test builds a dialog for
 * the book and shows it non-modally. It then fills text fields or clicks buttons, picking each one
 * by its position in the content pane's component tree, presses OK or Cancel, and reads the book
 * back. The helpers share no state. The index given to find, type and press counts matches in
 * find's depth-first walk. Showing, typing and pressing run through invokeAndWait, so each
 * assertion sees the book after the event has finished.
 */
package com.f1j.swing.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elrevia.util.F1Exception;
import com.f1j.swing.EqualWidthButton;
import com.f1j.swing.JBook;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The dialogs built in code: each is shown as BookFrame shows it, its controls set, and OK or
 * Cancel pressed.
 */
@Timeout(60)
class CellDialogsTest {

    /**
     * Searches depth-first in getComponents order, adding a match before searching its own
     * children, so a control nested in panels is still reached; the list passed in is filled and
     * returned.
     */
    private static <T> List<T> find(Container container, Class<T> type, List<T> found) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Container)
                find((Container) c, type, found);
        }
        return found;
    }

    /**
     * Index n counts matches from the content pane in walk order; an index past the last match
     * makes get throw IndexOutOfBoundsException.
     */
    private static <T> T find(BaseDialog dialog, Class<T> type, int n) {
        return find(dialog.getContentPane(), type, new ArrayList<T>()).get(n);
    }

    /**
     * Turning modality off first keeps setVisible from blocking the event thread, which would
     * otherwise hold invokeAndWait until the dialog closed.
     */
    private static void show(BaseDialog dialog) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            dialog.setModal(false);
            dialog.setVisible(true);
        });
    }

    /**
     * OK and Cancel are the dialog's first two equal-width buttons.
     */
    private static void press(BaseDialog dialog, int button) throws Exception {
        // doClick runs the button's action listeners before returning, so the book has already
        // changed when invokeAndWait returns.
        SwingUtilities.invokeAndWait(() -> find(dialog, EqualWidthButton.class, button).doClick());
    }

    private static void type(BaseDialog dialog, int field, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(dialog, JTextField.class, field).setText(text));
    }

    @Test
    void columnWidthAppliesOnOkOnly() throws Exception {
        JBook book = new JBook();
        // The asserts below show columns 1 and 2 inside the selection and column 3 outside it; the
        // width read here is the starting value for all three.
        book.setSelection(0, 1, 3, 2);
        int width = book.getColWidth(1);
        ColWidthDlg dialog = new ColWidthDlg(book);
        show(dialog);
        assertEquals(Integer.toString(width), find(dialog, JTextField.class, 0).getText());
        type(dialog, 0, "5000");
        // Button 1 is Cancel, so the typed 5000 must not reach column 2.
        press(dialog, 1);
        assertEquals(width, book.getColWidth(2));

        dialog = new ColWidthDlg(book);
        show(dialog);
        type(dialog, 0, "5000");
        press(dialog, 0);
        assertEquals(5000, book.getColWidth(1));
        assertEquals(5000, book.getColWidth(2));
        // Column 3 lies outside the selection, so OK leaves its width alone.
        assertEquals(width, book.getColWidth(3));
    }

    @Test
    void rowHeightApplies() throws Exception {
        JBook book = new JBook();
        book.setSelection(2, 0, 2, 0);
        RowHeightDlg rows = new RowHeightDlg(book);
        show(rows);
        type(rows, 0, "600");
        press(rows, 0);
        assertEquals(600, book.getRowHeight(2));
    }

    @Test
    void defaultRowHeightReachesRowsNotSized() throws Exception {
        JBook book = new JBook();
        // Row 2 gets an explicit height, so the new default later reaches row 5 but leaves row 2
        // at 600.
        book.setRowHeight(2, 600);
        DefRowHeightDlg dialog = new DefRowHeightDlg(book);
        show(dialog);
        assertEquals(Integer.toString(book.getDefaultRowHeight()), find(dialog, JTextField.class, 0).getText());
        type(dialog, 0, "400");
        press(dialog, 0);
        assertEquals(400, book.getDefaultRowHeight());
        assertEquals(400, book.getRowHeight(5));
        assertEquals(600, book.getRowHeight(2));
    }

    @Test
    void defaultColWidthReachesColumnsNotSized() throws Exception {
        JBook book = new JBook();
        // Column 2 is sized explicitly, so it keeps 5000 while unsized column 5 follows the new
        // default of 3000.
        book.setColWidth(2, 5000);
        DefColWidthDlg dialog = new DefColWidthDlg(book);
        show(dialog);
        assertEquals(Integer.toString(book.getDefaultColWidth()), find(dialog, JTextField.class, 0).getText());
        type(dialog, 0, "3000");
        press(dialog, 0);
        assertEquals(3000, book.getDefaultColWidth());
        assertEquals(3000, book.getColWidth(5));
        assertEquals(5000, book.getColWidth(2));
    }

    @Test
    void deleteAndInsertShiftTheCells() throws Exception {
        JBook book = new JBook();
        // The 7 starts at row 1; deleting the selected A1 with the default choice moves it up to
        // (0, 0).
        book.setNumber(1, 0, 7);
        book.setSelection(0, 0, 0, 0);
        DeleteDlg delete = new DeleteDlg(book);
        show(delete);
        press(delete, 0);
        // The default choice shifts the cells below up.
        assertEquals(7.0, book.getNumber(0, 0));

        InsertDlg insert = new InsertDlg(book);
        show(insert);
        // This index counts every AbstractButton in walk order, radio buttons and check boxes
        // included, not only the equal-width OK and Cancel buttons.
        SwingUtilities.invokeAndWait(() -> find(insert, AbstractButton.class, 0).doClick());
        press(insert, 0);
        // The first choice shifts the selected cells right.
        assertEquals(7.0, book.getNumber(0, 1));
    }

    @Test
    void gotoFindAndReplace() throws Exception {
        JBook book = new JBook();
        book.setText(4, 2, "apple");
        GotoDlg go = new GotoDlg(book);
        show(go);
        type(go, 0, "A1:D10");
        press(go, 0);
        // Stripping the dollar signs lets the check pass whether the selection comes back with
        // absolute references or not.
        assertEquals("A1:D10", book.getSelection().replace("$", ""));

        FindDlg find = new FindDlg(book);
        show(find);
        type(find, 0, "apple");
        press(find, 0);
        assertEquals(4, book.getActiveRow());
        assertEquals(2, book.getActiveCol());

        ReplaceDlg replace = new ReplaceDlg(book);
        show(replace);
        type(replace, 0, "apple");
        type(replace, 1, "pear");
        press(replace, 0);
        assertEquals("pear", book.getText(4, 2));
    }

    @Test
    void namesSheetsAndOutlines() throws Exception {
        JBook book = new JBook();
        DefinedNameDlg names = new DefinedNameDlg(book);
        show(names);
        // The name goes into the first combo box, and the reference goes into the second
        // JTextField in the walk.
        SwingUtilities.invokeAndWait(() -> find(names, JComboBox.class, 0).setSelectedItem("Total"));
        type(names, 1, "$A$1");
        press(names, 0);
        // The stored definition carries the first sheet's name as a prefix before the reference.
        assertEquals(book.getSheetName(0) + "!$A$1", book.getDefinedName("Total"));

        // A second sheet is inserted at index 1, so there is a sheet besides the first one to
        // hide.
        book.insertSheets(1, 1);
        SheetVisibilityDlg sheets = new SheetVisibilityDlg(book);
        show(sheets);
        SwingUtilities.invokeAndWait(() -> find(sheets, AbstractButton.class, 1).doClick());
        press(sheets, 0);
        assertEquals(1, book.getBook().getSheet(1).getHiddenState());

        boolean before = book.isShowOutlines();
        OutlineOptionsDlg outlines = new OutlineOptionsDlg(book);
        show(outlines);
        SwingUtilities.invokeAndWait(() -> find(outlines, AbstractButton.class, 2).doClick());
        press(outlines, 0);
        // The test only checks that the option flipped, so it holds whatever the starting value
        // is.
        assertEquals(!before, book.isShowOutlines());
    }

    @Test
    void pasteSpecialValuesAndDefaultFont() throws Exception {
        JBook book = new JBook();
        book.setFormula(0, 0, "2+3");
        book.setSelection(0, 0, 0, 0);
        book.editCopy();
        book.setSelection(0, 2, 0, 2);
        // The three boxes are the paste parts 1, 2 and 4 (formulas, values, formats); keep values.
        PasteSpecialDlg paste = new PasteSpecialDlg(book);
        show(paste);
        SwingUtilities.invokeAndWait(() -> {
            find(paste, JCheckBox.class, 0).setSelected(false);
            find(paste, JCheckBox.class, 2).setSelected(false);
        });
        press(paste, 0);
        // The copied formula 2+3 arrives as the plain value 5 with no formula behind it.
        assertEquals(5.0, book.getNumber(0, 2));
        assertEquals("", book.getFormula(0, 2));
        // No paste part past formats.
        assertThrows(F1Exception.class, () -> book.editPasteSpecial((short) 8));

        DefFontDlg font = new DefFontDlg(book);
        show(font);
        type(font, 1, "14");
        // Cancel keeps the size at 200, which is 10 times 20. After OK, the typed 14 is read back
        // as 14 times 20, which is 280.
        press(font, 1);
        assertEquals(200, book.getDefaultFontSize());
        font = new DefFontDlg(book);
        show(font);
        type(font, 1, "14");
        press(font, 0);
        assertEquals(280, book.getDefaultFontSize());
    }
}
