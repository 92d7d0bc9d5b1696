/*
 * Creates or edits a file data source. onShow fills the name and path fields, the handler combo
 * and a three-flag refresh array, either from the given source or from defaults. Browse fills the
 * path through a file chooser with text, XML and catch-all filters. Settings passes the flag array
 * to an ImportOptionsDialog and keeps the array it hands back. onOk writes everything into the
 * source, creating one through the collection factory when none was given. For the first handler
 * choice it then closes this dialog and opens a DataHandlerDialog.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.data.source.File;
import com.f1j.swing.JBook;
import com.menu.swing.tools.ExtensionFileFilter;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class CustomFormatDlg extends BaseDialog {

    private JTextField nameField, pathField;

    private JButton browseButton, settingsButton;

    private JComboBox handlerCombo;

    /**
     * Null means a new source is created in onOk; otherwise the given source is edited in place.
     */
    private File source;

    /** Boolean array for storing the various import options settings */
    private boolean refreshOptions[];

    public CustomFormatDlg(JBook jbook) {
        this(jbook, null);
    }

    CustomFormatDlg(JBook jbook, File file) {
        super(jbook, true, 0x1b9);
        source = file;
    }

    public void actionPerformed(ActionEvent actionevent) {
        Object obj = actionevent.getSource();

        if(obj == browseButton) {
            ExtensionFileFilter extensionfilefilter[] = new ExtensionFileFilter[3];
            extensionfilefilter[0] = createEntry("txt", 0x270, (short)0);
            extensionfilefilter[1] = createEntry("xml", 0x271, (short)1);
            // The third filter uses the pattern "*", so any file can be picked besides the text
            // and XML types.
            extensionfilefilter[2] = createEntry("*", 12, (short)2);
            String s = chooseFile(pathField.getText(), extensionfilefilter, 0);
            pathField.setText(s);
            pathField.requestFocus();
        } else if(obj == settingsButton) {
            ImportOptionsDialog importoptionsdialog = new ImportOptionsDialog(super.bookView, refreshOptions);
            importoptionsdialog.setVisible(true);
            // The array returned by syncWithChild replaces the current flags, so the dialog's
            // changes are carried into onOk.
            refreshOptions = importoptionsdialog.syncWithChild();
        } else {
            super.actionPerformed(actionevent);
        }
    }

    protected JComponent getInitialFocus() {
        return nameField;
    }

    protected void onShow() {
        if(source != null) {
            nameField.setText(source.getName());
            pathField.setText(source.getFilePath());
            // Handler type 2 maps to combo index 0 and type 3 to index 1; any other type leaves
            // the combo selection unchanged.
            switch(source.getDataHandlerType()) {
            default:
                break;
            case 2:
                handlerCombo.setSelectedIndex(0);
                break;
            case 3:
                handlerCombo.setSelectedIndex(1);
                break;
            }
            // Index 0 holds background refresh, 1 refresh on file open and 2 source removal before
            // save, the same order onOk reads them back in.
            refreshOptions = new boolean[3];
            refreshOptions[0] = source.isEnableBackgroundRefresh();
            refreshOptions[1] = source.isEnableRefreshOnFileOpen();
            refreshOptions[2] = source.isEnableSourceRemovalBeforeSave();
        } else {
            // A new source starts with background refresh on and the other two options off.
            refreshOptions = new boolean[3];
            refreshOptions[0] = true;
            refreshOptions[1] = false;
            refreshOptions[2] = false;
        }
    }

    protected void initOnce() {
        super.initOnce();
        pathField = getTextField(0x164);
        nameField = getTextField(0x162);
        settingsButton = getPanelField(0x167);
        browseButton = getPanelField(0x10d);
        handlerCombo = getComboBox(0x166);
    }

    protected void onOk() throws Throwable {
        // Records whether an existing source was being edited, before the factory call below makes
        // source non-null; the value is passed to DataHandlerDialog.
        boolean flag = source != null;
        if(source == null) {
            source = (File)bookModel.getBook().getDataSourceCollection().factory(nameField.getText(), 2);
        }
        source.setName(nameField.getText());
        source.setFilePath(pathField.getText());
        source.setEnableBackgroundRefresh(refreshOptions[0]);
        source.setEnableRefreshOnFileOpen(refreshOptions[1]);
        source.setEnableSourceRemovalBeforeSave(refreshOptions[2]);
        // Combo index 1 sets handler type 3 and returns at once, so the dialog is not disposed
        // here and no DataHandlerDialog opens.
        if(handlerCombo.getSelectedIndex() == 1) {
            source.setDataHandler(3);
            return;
        }
        int i = source.getDataHandlerType();
        // Types 4 and 2 are kept and anything else becomes 2; for example, a source of type 3 with
        // the combo moved to index 0 is reset to 2.
        if(i != 4 && i != 2) {
            source.setDataHandler(2);
        }
        dispose();
        (new DataHandlerDialog(super.bookView, source, pathField.getText(), flag)).setVisible(true);
    }

}
