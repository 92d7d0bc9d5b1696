package com.f1j.swing.spreadsheet;

import com.f1j.data.handler.Text;
import com.f1j.data.source.File;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.swing.JBook;
import com.menu.swing.tools.RotationField;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

// Dialog for choosing the data handler of a source.
class DataHandlerDialog extends BaseDialog
{    
    private JRadioButton defaultHandlerRadio;
    private JRadioButton alternateHandlerRadio;
    private RotationField startRowSpinner;

    private JButton refreshButton;
    private JButton backButton;
    private JButton nextButton;

    /**
     * queryText is handed on unchanged to the import dialogs.
     */
    private Source source;
    private String queryText;
    /**
     * When false, cancelling deletes the source from the collection.
     */
    private boolean existing;

    // Creates new default dialog.
    DataHandlerDialog (JBook book, Source source, String queryText, boolean isEdit)
    {    super(book, true, 524);

        this.source = source;
        this.queryText = queryText;
        existing = isEdit;
    }

    /**
     * Called whenever something appens.
     * @param event message arguments.
     */
    public void actionPerformed (ActionEvent event)
    {    Object panelSource = event.getSource();     // Initial panel source.

        // If cancel then delete the datasource.
        if (panelSource == cancelButton)
        {
            if (!existing)
                bookModel.getBook().getDataSourceCollection().delete(source);

            super.cancelAction();

            return;
        }

        if (panelSource == nextButton)
        {
            // Store the handler choice first so the import dialog sees the chosen handler type.
            okAction();

            if (defaultHandlerRadio.isSelected())
                new DelimitedImportDialog(bookView, source, queryText, existing).setVisible(true);
            else
                new PositionalImportDialog(bookView, source, queryText, existing).setVisible(true);

            return;
        }

        if (panelSource == refreshButton)
        {
            okAction();

            return;
        }

        if (panelSource == backButton)
        {
            // Back reopens the dialog matching the source type. Other source types just close.
            dispose();

            // Return to the dialog for the source's type.
            if (source instanceof JDBC)
                new JdbcQueryDialog(bookView, (JDBC) source, existing).setVisible(true);
            else if (source instanceof File)
                new CustomFormatDlg(bookView, (File) source).setVisible(true);
        }
        else
            super.actionPerformed(event);
    }

    /**
     * Returns dialog context initial focus.
     * @returns component requesting focus.
     */
    protected JComponent getInputComponent ()
    {
        return refreshButton;
    }

    /**
     * Retrieve source specific options.
     */
    protected void onShow ()
    {
        // The source's handler must be a Text handler, or this cast throws.
        startRowSpinner.setValue(((Text) source.getDataHandler()).getStartRow());
        // Type 4 selects the alternate option. Any other type shows the default.
        if (source.getDataHandlerType() == 4)
            alternateHandlerRadio.setSelected(true);
        else
            defaultHandlerRadio.setSelected(true);
    }

    protected void initOnce ()
    {    // Cache pointers to form elements for manipulation.
        super.initOnce();

        defaultHandlerRadio = getRadioButton(561);
        alternateHandlerRadio = getRadioButton(562);

        nextButton = getPanelField(351);
        refreshButton = getPanelField(352);
        backButton = getPanelField(350);

        startRowSpinner = getListBox(564);
    }

    // Stores the chosen data handler and start row.
    protected void onOk () throws Throwable
    {
        // The handler is replaced first, so the start row is written to the new handler object.
        // Alternate maps to 4, default to 2.
        source.setDataHandler((alternateHandlerRadio.isSelected() ?
                4 : 2));
        ((Text) source.getDataHandler()).setStartRow((int) startRowSpinner.getValue());
    }
} // end class
