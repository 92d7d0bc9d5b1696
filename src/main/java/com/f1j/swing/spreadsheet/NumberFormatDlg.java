/*
 * Creates or edits a JDBC data source from name, driver, database, user and password fields plus a
 * handler combo. Test builds a separate JDBC object from the typed values and reports an error if
 * isValid returns false. onOk writes the fields into the source, creating it through the
 * collection factory when none was given, and maps the combo index to a handler type through
 * handlerTypes. It then checks validity, disposes this dialog and opens a JdbcQueryDialog for the
 * source. The password field comes from getPage while the other components are bound in initOnce.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.data.source.JDBC;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.swing.JBook;
import com.menu.swing.tools.ValueChangeField;
import com.elrevia.util.StyleRecordReader;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class NumberFormatDlg extends BaseDialog {

    private JTextField driverField,
                       databaseField,
                       userField,
                       passwordField,
                       nameField;

    private JButton testButton;

    private JComboBox handlerCombo;

    private JDBC source;

    /**
     * Fixed in the constructor as true when an existing source was passed in; onOk hands it to
     * JdbcQueryDialog, since source itself is non-null by then.
     */
    private boolean isEditing = false;

    /**
     * Combo index maps to handler type: index 0 gives type 0, 1 gives 2 and 2 gives 3; onShow uses
     * the same table in reverse.
     */
    private static final int handlerTypes[] = {
        0,
        2,
        3
    };

    public NumberFormatDlg(JBook jbook) {
        this(jbook, null);
    }

    NumberFormatDlg(JBook jbook, JDBC jdbc) {
        super(jbook, true, 0x1c5);
        source = jdbc;
        isEditing = source != null;
    }

    public void actionPerformed(ActionEvent actionevent) {
        Object obj = actionevent.getSource();
        if(obj == testButton) {
            runTest();
        } else {
            super.actionPerformed(actionevent);
        }
    }

    /**
     * Tries a connection with the typed driver, database, user and password; a failure is told
     * with the message onOk gives for an invalid source.
     */
    private void runTest() {
        // The test object is built with the constructor, not the collection factory used by onOk,
        // and the edited source is not changed.
        JDBC test = new JDBC(nameField.getText(), (BookImpl)bookModel.getBook());
        test.setDriverName(driverField.getText());
        test.setDatabase(databaseField.getText());
        test.setUserName(userField.getText());
        test.setPassword(passwordField.getText());
        if(!test.isValid())
            showError(new Exception(getString(0x273)));
    }

    public JComponent getPage(StyleRecordReader record) {
        switch(record.fontIndex) {
        default:
            return super.getPage(record);
        // Page record 385 is supplied as a ValueChangeField of size 10, and passwordField is
        // assigned here because initOnce does not bind it.
        case 385:
            return passwordField = new ValueChangeField(10);
        }
    }

    protected JComponent getInputComponent() {
        return nameField;
    }

    protected void onShow() {
        if(source != null) {
            nameField.setText(source.getName());
            driverField.setText(source.getDriverName());
            databaseField.setText(source.getDatabase());
            userField.setText(source.getUserName());
            passwordField.setText(source.getPassword());
            int j = source.getDataHandlerType();
            // The handler type is looked up in handlerTypes to find its combo index, so type 3
            // selects index 2; a type with no match leaves the selection unchanged.
            for(int i = 0; i < handlerCombo.getItemCount(); i++) {
                if(handlerTypes[i] == j) {
                    handlerCombo.setSelectedIndex(i);
                    return;
                }
            }

        }
    }

    protected void initOnce() {
        super.initOnce();
        driverField = getTextField(0x17c);
        databaseField = getTextField(0x121);
        userField = getTextField(0x17f);
        nameField = getTextField(0x162);
        testButton = getPanelField(0x15f);
        handlerCombo = getComboBox(0x166);
    }

    protected void onOk() throws Throwable {
        if(source == null) {
            source = (JDBC)bookModel.getBook().getDataSourceCollection().factory(nameField.getText(), 0);
        }
        source.setName(nameField.getText());
        source.setDatabase(databaseField.getText());
        source.setDriverName(driverField.getText());
        source.setUserName(userField.getText());
        source.setPassword(passwordField.getText());
        source.setDataHandler(handlerTypes[handlerCombo.getSelectedIndex()]);
        try {
            // A false result is turned into a throw so it reaches the same failWith call as an
            // exception raised by isValid itself.
            boolean flag = source.isValid();
            if(!flag) {
                throw new Throwable();
            }
        } catch(Throwable throwable) {
            failWith(nameField, 0x273);
        }
        dispose();
        (new JdbcQueryDialog(super.bookView, source, isEditing)).setVisible(true);
    }
}
