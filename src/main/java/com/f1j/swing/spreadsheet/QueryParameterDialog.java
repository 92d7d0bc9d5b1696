package com.f1j.swing.spreadsheet;

import com.f1j.data.source.JDBC;
import com.f1j.swing.JBook;
import com.menu.swing.tools.SortableList;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

class QueryParameterDialog extends BaseDialog
{
    /**
     * -1 means no parameter loaded yet, and saveParameter skips it.
     */
    private int selectedRow = -1;

    // Parameter type options.
    private JRadioButton typeRadio93;
    private JRadioButton typeRadio92;
    private JRadioButton typeRadio91;
    private JRadioButton booleanTypeRadio;
    private JRadioButton textTypeRadio;
    private JRadioButton defaultTypeRadio;

    // Value of the selected parameter.
    private JTextField valueField;
    private SortableList parameterList;

    private JButton backButton;
    private JButton nextButton;

    private JDBC jdbcSource;
    private boolean existing;

    QueryParameterDialog (JBook book, JDBC jdbcSource, boolean isEdit)
    {    super(book, true, 460);

        this.jdbcSource = jdbcSource;
        existing = isEdit;
    }

    public void actionPerformed (ActionEvent event)
    {
        Object panelSource = event.getSource();

        if (panelSource == nextButton)
        {
            okAction();

            return;
        }

        if (panelSource == backButton)
        {
            // Reopens the query step with the same source and edit flag.
            dispose();
            new JdbcQueryDialog(bookView, this.jdbcSource, existing).setVisible(true);

            return;
        }

        if (panelSource == cancelButton)
        {    // Delete DS.
            // A new source is deleted on cancel. An existing one is kept.
            if (existing == false)
                bookModel.getBook().getDataSourceCollection().delete(jdbcSource);

            super.cancelAction();

            return;
        }

        super.actionPerformed(event);
    }

    /**
     * Read SQL query and add one option for each variable on the query.
     */
    private void syncWithChild ()
    {
        // One list entry per occurrence of character 462. For example, two occurrences give
        // entries label 1 and label 2.
        int variableCount = 0;                                  // Number of variables in query.

        // Get the entered sql query.
        String query = jdbcSource.getQuery();
        int queryLength = query.length();

        // Determine the number of variables in the SQL query.
        char variableChar = resources.getMnemonic(462);
        for (int i = 0 ; i < queryLength ; i++)
            if (query.charAt(i) == variableChar)
                variableCount++;

        // Create variable list entries. Label them based on their number.
        String variableLabel = getString(461);
        // Entries are appended to the list as it stands.
        for (int i = 0 ; i < variableCount ; i++)
            parameterList.addItem(new StringBuffer(variableLabel).append(i + 1).toString());

        // If items count higher than zero, select first variable.
        if (parameterList.getCount() > 0)
        {
            // Selecting index 0 loads the first parameter through valueChanged.
            parameterList.setSelectedIndex(0);
        }
    }

    protected void onShow ()
    {
        syncWithChild();
    }

    protected void initOnce ()
    {
        super.initOnce();

        valueField = getTextField(399);
        backButton = getPanelField(350);
        nextButton = getPanelField(352);

        parameterList = getButtonField(396);

        defaultTypeRadio = getRadioButton(401);
        textTypeRadio = getRadioButton(402);
        booleanTypeRadio = getRadioButton(403);
        typeRadio91 = getRadioButton(404);
        typeRadio92 = getRadioButton(405);
        typeRadio93 = getRadioButton(406);
    }

    /**
     * Selects the radio button respective to the type.
     * @param dataSourceType java.sql.Types code of the parameter.
     */
    private void selectTypeRadio (int dataSourceType)
    {
        switch (dataSourceType)
        {
            // Every numeric code shows the text option, which saveParameter writes back as 2. For
            // example, type 4 is saved again as 2.
            case -7:
                booleanTypeRadio.setSelected(true);
                break;
            // Numeric type codes.
            case -6:
            case -5:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                textTypeRadio.setSelected(true);
                break;
            case 91:
                typeRadio91.setSelected(true);
                break;

            case 92:
                typeRadio92.setSelected(true);
                break;

            case 93:
                typeRadio93.setSelected(true);
                break;

            default:
                defaultTypeRadio.setSelected(true);
        }
    }

    protected void onOk () throws Throwable
    {    // Save last data.
        // Save the row being edited first, so its value is included in the empty check.
        saveParameter(parameterList.getSelectedIndex());

        // Search through list to determine parameters without a value.
        int itemCount = parameterList.getCount();  // Number of parameters found.
        for (int i = 0 ; i < itemCount ; i++)
        {
            String labelText = jdbcSource.getParameterValue(i);     // Current parameter value.

            // Warn user if no valid value for this variable.
            if ((labelText == null) || (labelText.length() == 0))
            {
                // Each parameter with a null or empty value is selected and reported through
                // failWith on the value field.
                parameterList.setSelectedIndex(i);

                // Prompt the user.
                failWith(valueField, 463);
            }
        }

        // If the jdbc handler support changing of dataHandler then call the appropiate dialog
        int dataHandlerType = jdbcSource.getDataHandlerType();

        // Display a dialog to change the data handler?
        if ((dataHandlerType == 2) || (dataHandlerType == 4))
        {
            // Only handler types 2 and 4 continue to the data handler step.
            dispose();
            new DataHandlerDialog(bookView, jdbcSource, null, existing).setVisible(true);
        }
    }

    /**
     * Save last entered parameter.
     * @param row parameter row.
     */
    private void saveParameter (int row)
    {    // Get last focused variable index and save its value.
        if (row != -1)
        {    // Default type is saved as -1 (unknown).
            // Written as -1 unless one of the typed radios is selected. Row -1 is never saved.
            int type = -1;

            // Validate each of the type radios.
            if (textTypeRadio.isSelected())
                type = 2;
            else if (booleanTypeRadio.isSelected())
                type = -7;
            else if (typeRadio91.isSelected())
                type = 91;
            else if (typeRadio92.isSelected())
                type = 92;
            else if (typeRadio93.isSelected())
                type = 93;

            jdbcSource.setParameter(row, type, valueField.getText());
        }
    }

    // Setup last focused variable and respective type and value.
    private boolean saveParameterSafely (int row)
    {
        try
        {    // Save last data.
            // Errors are caught so the caller can keep the list on the current row.
            saveParameter(row);
        }
        catch (Throwable ex)
        {    // Display error without focusing the list box. The focus
            // remains on the valueField componet.
            showError(ex);
            valueField.requestFocus();

            return false;
        }

        return true;
    }

    /**
     * Setup last focused variable and respective type and value.
     */
    public void valueChanged (ListSelectionEvent event)
    {
        if (event.getSource() == parameterList.getList())
        {
            int newRow = parameterList.getSelectedIndex();      // New row.

            // Prevent a call if new row is the same as old.
            if (selectedRow != newRow)
            {
                // The old row is saved before the new one is loaded. On failure the list reselects
                // the old row, which fires again with an equal row and does nothing.
                if (saveParameterSafely(selectedRow) == true)
                {
                    selectedRow = newRow;
                    valueField.setText(jdbcSource.getParameterValue(newRow));
                    selectTypeRadio(jdbcSource.getParameterType(newRow));
                }
                else        // restore position
                    // Revert the variable list to its location prior to this
                    // edit.
                    parameterList.setSelectedIndex(selectedRow);
            }
        }
    }
}
