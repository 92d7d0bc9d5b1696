/*
 * Edits a defined name through an editable combo of the book's names and a formula field. populate
 * fills the combo, actionPerformed copies the chosen name's formula into the field, and onOk
 * deletes or sets the name. Unlike the other sheet dialogs here, onOk opens no undo entry and
 * calls no applyData.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.swing.JBook;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Defines a name: the name list offers the book's names (choosing one shows its formula), and OK
 * sets the typed name to the typed formula. An empty formula deletes the name.
 */
public class DefinedNameDlg extends BaseDialog {
    private JComboBox nameCombo;
    private JTextField formulaField;

    public DefinedNameDlg(JBook book) {
        super(book, true, 258);
    }

    protected void initOnce() {
        nameCombo = new JComboBox();
        nameCombo.setEditable(true);
        formulaField = new JTextField(30);
        layoutControls(258, new String[] { null, null }, new JComponent[] { nameCombo, formulaField });
    }

    protected void populate() {
        for (int i = 0; i < bookModel.getDefinedNameCount(); i++) {
            try {
                // A name that can't be read is skipped, and the loop goes on with the rest.
                nameCombo.addItem(bookModel.getDefinedName(i));
            } catch (Throwable e) {
            }
        }
    }

    public void actionPerformed(ActionEvent event) {
        // Only events from the combo load a formula; every other source goes to the superclass.
        if (event.getSource() == nameCombo) {
            try {
                formulaField.setText(bookModel.getDefinedName((String) nameCombo.getSelectedItem()));
            } catch (Throwable e) {
                // Any failure while looking up the name clears the field, so no formula from an
                // earlier name remains.
                formulaField.setText("");
            }
        } else
            super.actionPerformed(event);
    }

    protected void onOk() throws Throwable {
        String name = (String) nameCombo.getSelectedItem();
        // An empty formula field deletes the typed name instead of defining it.
        if (formulaField.getText().length() == 0)
            bookModel.deleteDefinedName(name);
        else
            bookModel.setDefinedName(name, formulaField.getText());
    }
}
