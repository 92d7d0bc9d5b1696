package com.f1j.swing.spreadsheet;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollectionImpl;
import com.f1j.data.XSLTDocument;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.swing.JBook;
import com.elrevia.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/** Properties dialog of a data range. It lets the user set what happens to the
 * imported data and how cells are updated on the worksheet.<p>
 *
 * The <b>XSLT Settings</b> button opens XsltSettingsDialog.
 */
class DataRangePropertiesDialog extends BaseDialog
{
    // Add field names selector.
    private JCheckBox includeFieldNamesCheck;
    // Add row numbers selector.
    private JCheckBox includeRowNumbersCheck;
    // Adjust column width selector.
    private JCheckBox adjustColumnWidthCheck;
    // Fill down formulas selector.
    private JCheckBox fillDownFormulasCheck;
    // XSLT handler button.
    private JButton xsltButton;

    // Use XSLT transform option.
    private JRadioButton xsltFormatRadio;
    // Use data handler format option.
    private JRadioButton dataHandlerFormatRadio;

    // Overwrite existing cells option.
    private JRadioButton insertOverwriteRadio;
    // Insert entire rows option.
    private JRadioButton insertRowsRadio;
    // Insert entire columns option.
    private JRadioButton insertColumnsRadio;

    // Name of the selected range.
    private JTextField rangeNameField;

    // Jdbc source.
    private boolean jdbc;

    private JRadioButton valuesFormatRadio;
    private JRadioButton formulasFormatRadio;
    private JRadioButton defaultFormatRadio;

    private DataRange dataRange;           // Current range.

    /**
     * Creates dialog that edits given data range properties.
     * @param dataRange data range that properties will be modified.
     */
    DataRangePropertiesDialog (JBook book, DataRange dataRange)
    {    super(book, true, 426);

        this.dataRange = dataRange;
    }

    /**
     * Called whenever something appens.
     * @param event message arguments.
     */
    public void actionPerformed (ActionEvent event)
    {    Object source;    // Event source.
        source = event.getSource();

        // Any radio change re-applies the checkbox rules.
        if (source instanceof JRadioButton)
        {
            syncWithChild();

            return;
        }

        if (source == xsltButton)
        {    // Activate xsl settings dialog.
            // The XSLT settings may change the document's source type, so the checkbox rules are
            // re-applied.
            new XsltSettingsDialog(bookView, dataRange).setVisible(true);

            syncWithChild();

            return;
        }

        if (source == includeFieldNamesCheck)
        {    // Relabel the formulas option depending on whether field names are included.
            // The formulas option uses text 428 with field names and 427 without.
            if (includeFieldNamesCheck.isSelected())
            {
                formulasFormatRadio.setLabel(getString(428));
            }
            else
            {
                formulasFormatRadio.setLabel(getString(427));
            }

            return;
        }

        super.actionPerformed(event);
    }

    /**
     * Checks the new range name against the other ranges of the sheet.
     * @param rangeName range name to validate.
     * @returns always false.
     */
    protected boolean validateName (String rangeName) throws F1Exception
    {
        // Check name is itself.
        if (dataRange.getName().equalsIgnoreCase(rangeName))
            return false;

        ((DataRangeCollectionImpl) bookModel.getBook().getSheet(bookModel.getSheet())
                .getDataRanges())
                .checkIfNameExists(rangeName);

        // Always false. Any exception from checkIfNameExists propagates out of onOk before the
        // name is set. A case-insensitive match with the current name skips the check.
        return false;
    }

    /**
     * Returns dialog context initial focus.
     * @returns component requesting focus.
     */
    protected JComponent getInputComponent ()
    {
        return rangeNameField;
    }

    /**
     * Updates dialog contents.
     */
    protected void onShow ()
    {
        // jdbc decides later whether the field names option is offered.
        Source source = bookModel.getBook().getDataSourceCollection().find(dataRange);
        jdbc = (source instanceof JDBC);

        adjustColumnWidthCheck.setSelected(dataRange.isAdjustColWidth());
        // Initialize cell and worksheet update options
        fillDownFormulasCheck.setSelected(dataRange.isFillDownFormulasAdjacentToRange());

        short insertMode = dataRange.getInsertMode();
        // Mode 1 is overwrite and 2 is rows. Any other value shows the columns option, which onOk
        // writes back as 3.
        if (insertMode == 1)
            insertOverwriteRadio.setSelected(true);
        else if (insertMode == 2)
            insertRowsRadio.setSelected(true);
        else        // default option
            insertColumnsRadio.setSelected(true);

        // Disable the use data handler option for sources without that handler type.
        if (source.getDataHandlerType() != 3)
            dataHandlerFormatRadio.setEnabled(false);

        // Initialize data formatting option
        switch (dataRange.getCellFormattingMode())
        {
            case 2:
                valuesFormatRadio.setSelected(true);
                break;
            case 3:
                formulasFormatRadio.setSelected(true);
                break;
            case 4:
                xsltFormatRadio.setSelected(true);
                break;
            case 5:
                dataHandlerFormatRadio.setSelected(true);
                break;
            // Mode 1, which onOk writes for the default option, and unknown modes show the default
            // radio.
            default:
                defaultFormatRadio.setSelected(true);
                break;
        }

        // Initialize the row numbers and field names options from the range.
        includeRowNumbersCheck.setSelected(dataRange.isIncludeRowNumbers());
        if (jdbc)
            includeFieldNamesCheck.setSelected(dataRange.isIncludeFieldNames());

        // Run after the radios are set so the checkbox enable states match the range.
        syncWithChild();

        // Set the name of the range.
        rangeNameField.setText(dataRange.getName());
    }

    // Looks up the dialog's controls.
    protected void initOnce ()
    {    // Cache pointers to form elements for manipulation.
        super.initOnce();

        includeFieldNamesCheck = getCheckBox(303);
        includeRowNumbersCheck = getCheckBox(304);
        adjustColumnWidthCheck = getCheckBox(305);
        fillDownFormulasCheck = getCheckBox(317);

        valuesFormatRadio = getRadioButton(310);
        formulasFormatRadio = getRadioButton(311);
        defaultFormatRadio = getRadioButton(312);

        xsltFormatRadio = getRadioButton(308);
        dataHandlerFormatRadio = getRadioButton(309);

        insertOverwriteRadio = getRadioButton(314);
        insertRowsRadio = getRadioButton(315);
        insertColumnsRadio = getRadioButton(316);

        rangeNameField = getTextField(300);

        xsltButton = getPanelField(318);
    }

    /**
     * Setup export data. Get data from dialog.
     */
    protected void onOk () throws Throwable
    {
        // Check the new name.
        validateName(rangeNameField.getText());

        // Set new name to dataRange.
        dataRange.setName(rangeNameField.getText());
        // Checkbox states are written even when the box is disabled.
        dataRange.setIncludeFieldNames(includeFieldNamesCheck.isSelected());
        dataRange.setIncludeRowNumbers(includeRowNumbersCheck.isSelected());
        dataRange.setAdjustColWidth(adjustColumnWidthCheck.isSelected());

        // Set the cell and worksheet update options.
        dataRange.setFillDownFormulasAdjacentToRange(fillDownFormulasCheck.isSelected());

        // Set source values as text.
        if (valuesFormatRadio.isSelected())
            dataRange.setCellFormattingMode((short) 2);
            // Set as formulas.
        else if (formulasFormatRadio.isSelected())
            dataRange.setCellFormattingMode((short) 3);
            // If no XSLT document is loaded then do not set
            // the XSLT option and issue a message.
        else if (xsltFormatRadio.isSelected())
        {    // Either the document contents or its path must be valid.
            XSLTDocument xsltDoc = dataRange.getXSLTDocument();
            String fpath = xsltDoc.getDocumentPath();
            StringBuffer fcont = xsltDoc.getDocument();

            // Needs document content or a path longer than one character. Otherwise message 429 is
            // thrown after the name and checkbox settings above are already applied.
            if (((fcont == null) || (fcont.length() <= 1)) &&
                    ((fpath == null) || (xsltDoc.getDocumentPath().length() <= 1)))
            {
                throw new Throwable(getString(429));
            }
            dataRange.setCellFormattingMode((short) 4);
        }
        // Set the use data handler flag.
        else if (dataHandlerFormatRadio.isSelected())
            dataRange.setCellFormattingMode((short) 5);
            // Otherwise use the default formatting.
        else
            dataRange.setCellFormattingMode((short) 1);

        // Set the insert mode for the cells.
        if (insertColumnsRadio.isSelected())
            dataRange.setInsertMode((short) 3);
        else if (insertRowsRadio.isSelected())
            dataRange.setInsertMode((short) 2);
        else
            dataRange.setInsertMode((short) 1);
    }

    /**
     * Update dialog checkboxes.
     */
    private void syncWithChild ()
    {
        // Field names are offered only for JDBC sources. When the box is disabled it keeps
        // whatever selection it had.
        includeRowNumbersCheck.setEnabled(true);
        includeFieldNamesCheck.setEnabled(false);

        // Row numbers are not offered when the XSLT document has a source.
        if (dataRange.getXSLTDocument().getSourceType() != 0)
        {
            // A nonzero XSLT source type both disables and clears row numbers.
            includeRowNumbersCheck.setEnabled(false);
            includeRowNumbersCheck.setSelected(false);
        }

        // If a jdbc datasource then field names option is available.
        if (jdbc)
        {
            includeFieldNamesCheck.setEnabled(true);
        }
    }
}
