package com.f1j.swing.spreadsheet;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.ColumnLabelWriter;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.spreadsheet.Sheet;
import com.f1j.swing.JBook;
import com.elrevia.util.CharBuffer;
import com.elrevia.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

// Dialog that places a data range on the sheet and links it to a data source.
public class SpecialPasteDlg extends BaseDialog
{    // Working dataRange
    /**
     * Null until onShow finds a range at the active cell, or until syncWithChild creates a default
     * one.
     */
    private DataRange dataRange;
    // Whether we are editting an existing range.
    private boolean  editing;
    // Whether dataRange was created by this dialog.
    private boolean  created;
    // Name of the current source.
    private String   sourceName;

    // Use Selected Range option.
    private JRadioButton useRangeRadio;
    // New Sheet option.
    private JRadioButton newSheetRadio;
    // Location to paste.
    private JTextField   locationField;
    // Selected data source.
    private JComboBox    sourceComboBox;
    // Properties button.
    private JButton      propertiesButton;
    // New Source button.
    private JButton      newSourceButton;

    // Creates new default dialog.
    public SpecialPasteDlg (JBook book)
    {    this(book, false);
    }

    // Creates new default dialog.
    public SpecialPasteDlg (JBook book, boolean isEdit)
    {    super(book, true, 423);

        // When false, cancelling unlinks and deletes the range this dialog created, and the New
        // Source button stays enabled.
        editing = isEdit;
    }

    /**
     * Handles button actions.
     */
    public void actionPerformed (ActionEvent event)
    {    Object   source;     // Actual source.
        source = event.getSource();

        // The properties dialog needs a range, so a default one is created first if the active
        // cell has none.
        if (source == propertiesButton)
        {           // Check we have a range
            if (dataRange == null)
                syncWithChild();

            // Editing existing range
            new DataRangePropertiesDialog(bookView, dataRange).setVisible(true);

            return;
        }
        if (source == newSourceButton)
        {
            // A source may have been added, so reload the names and recompute which buttons are
            // enabled.
            new SourceTypeDialog(bookView).setVisible(true);

            loadSourceNames();

            onBuild();

            return;
        }
        if (source == cancelButton)
        {           // If we are not on edit mode then unregister the (default)
            // range from its source and delete it from the sheet.
            if ((editing == false) && created && (dataRange != null))
            {
                // F1Exception is swallowed so that the dialog still closes when the cleanup fails.
                try
                {
                    String  dataSourceName;      // Name if the current source.
                    Source  dataSource;      // Source the range listens to.
                    dataSourceName = sourceName;
                    // Find the source with the given name.
                    dataSource = bookModel.getBook().getDataSourceCollection()
                            .find(dataSourceName);
                    // The source may have been deleted since the range was registered, so only
                    // unregister when it is found.
                    if (dataSource != null)
                        dataSource.unregisterDataRangeListener(dataRange);
                    // Delete the range from the associated worksheet.
                    bookModel.getBook().getSheet(bookModel.getSheet())
                            .getDataRanges().delete(dataRange);
                }
                catch (F1Exception e)
                {
                }
            }

            // This runs whether or not the cleanup above succeeded.
            super.cancelAction();
            return;
        }

        // OK and any other controls go to the base dialog.
        super.actionPerformed(event);
    }

    /*   Creates a default range at the active cell and registers it with the
   first data source in the combo box.
 */
    private void syncWithChild ()
    {
        try
        {
            String   uniqueName;     // Name of the the range.
            DataRangeCollection drc; // Ranges collectio info.
            // Get a reference to the active sheet's range collection.
            drc = bookModel.getBook().getSheet(bookModel.getSheet())
                    .getDataRanges();
            // Generate a unique name for the range from the default range name.
            uniqueName = getString(424);
            // The range is anchored at the active cell and gets a name that no existing range on
            // the sheet uses, compared case-insensitively.
            dataRange = drc.factory(uniqueRangeName(drc.getNames(), uniqueName),
                    bookModel.getActiveRow(), bookModel.getActiveCol());
            created = true;

            // set sourceName field
            sourceName = (String) sourceComboBox.getItemAt(0);
            // retrieve DS object
            String sourceName2 = sourceName;
            Source DSource = bookModel.getBook()
                    .getDataSourceCollection().find(sourceName2);

            // Ranges of type 3 sources start in formatting mode 5, the mode
            // DataRangePropertiesDialog offers only to type 3 sources.
            if (DSource.getDataHandlerType() == 3)
            {
                dataRange.setCellFormattingMode((short) 5);
            }
            // Register range with the respective data source
            // so it listens to the DS.
            DSource.registerDataRangeListener(dataRange);
        }
        catch (F1Exception exc)
        {
        }
    }

    // Returns a unique range name based on the given name and the existing range name list.
    private String uniqueRangeName (String[] rangeNames, String newName)
    {    boolean isDone;      // Loop flag.
        // Example: existing {"Range", "Range_1"} and newName "Range" gives "Range", then
        // "Range_1", then "Range_2", which is returned.
        int     index = 1;   // Range ordinal.
        String  currName;    // Range generated name

        // With no existing names, newName is returned unchanged.
        if (rangeNames == null)
            return newName;

        currName = newName;
        isDone = false;

        while (isDone == false)
        {
            boolean isChanged; // New retrieved name is compared to the current one and if they are equal
            // then a new comparison needs to take place.

            isChanged = false;

            // Check if current name belongs to existing ranges.
            if (containsName(rangeNames, currName) == true)
            {                  // Create name with the appropiate order.
                // The first collision appends "_1". Later collisions replace everything after the
                // last '_' with the next ordinal.
                if (index == 1)// first range
                    currName = new StringBuffer(currName).append("_").append(index)
                            .toString();
                else        // more ranges
                {           // To create a new name the ordinal (_1, _2, ...) must be removed and replaced with
                    // a new one (correct one) in order to get a unique name.
                    String prefix;   // Name without ordinal
                    // Remove all way to the lasst '_' (therefore, the ordinal is removed)
                    // and get the name prefix.
                    prefix = currName.substring(0, currName.lastIndexOf('_') + 1);
                    // Add a new ordinal.
                    currName = new StringBuffer(prefix).append(index).toString();
                }
                // Interation flags.
                isChanged = true;
                // The loop ends at the first generated name that is not in the list.
                index++;
            }
            // If no changes were made then the new name is unique in the collection.
            if (isChanged == false)
                isDone = true;
        }

        return currName;
    }

    // Set buttons states in case of creating a new source.
    protected void onBuild ()
    {
        // New sources can only be added outside edit mode, and Properties and OK need at least one
        // source to pick.
        newSourceButton.setEnabled(editing == false);

        boolean isEnabled = sourceComboBox.getItemCount() > 0;
        propertiesButton.setEnabled(isEnabled);
        okButton.setEnabled(isEnabled);
    }

    /**
     * Load book's datasource in combo box.
     * @returns true if the book has data source names.
     */
    private boolean loadSourceNames ()
    {       // Delete any other name.
        // Clear first so that repeated loads do not duplicate entries.
        sourceComboBox.removeAllItems();

        // Load the existing source names.
        String[] names = bookModel.getBook().getDataSourceCollection().
                getNames();
        // Returns false only when the collection reports null. An empty array still returns true.
        if (names != null)
        {           // Set names in reverse order in order to have the
            // higher order first.
            for (int i = names.length - 1 ; i >= 0 ; i--)
                sourceComboBox.addItem(names[i]);

            return true;
        }

        return false;
    }

    // Displays dialog contents.
    protected void onShow ()
    {    // Set use selected range.
        useRangeRadio.setSelected(true);

        // Get a reference to the active sheet's range collection.
        DataRangeCollection drc = bookModel.getBook().getSheet(bookModel.getSheet())
                .getDataRanges();

        // Get active cell position.
        int row = bookModel.getActiveRow();
        int col = bookModel.getActiveCol();
        // Check if a range exists in the active sheet.
        dataRange = drc.find(row, col);
        created = false;

        // With sources available, either create a default range linked to the first combo item, or
        // record the source of the range found.
        if (loadSourceNames() == true)
        {           // If no range was found then create a default one
            // based on the first named DS (if any).
            if (dataRange == null)
            {
                syncWithChild();
            }
            else
                //Set the combo
                sourceName = bookModel.getBook().getDataSourceCollection().find(dataRange).getName();

            // Falls back to the first item when sourceName is null or not in the combo.
            int defaultIndex = 0;  //This is set based on the data range definition.
            int nameCnt = sourceComboBox.getItemCount();
            for (int i = 0 ; i < nameCnt ; i++)
            {
                // The source name associated with the active
                // data range must exist in the combo box
                if ((sourceName != null) && (sourceName.equals(sourceComboBox.getItemAt(i))))
                {
                    defaultIndex = i;
                    break;
                }
            }

            sourceComboBox.setSelectedIndex(defaultIndex);
        }

        // Show the range location as an absolute cell reference.
        if (editing)
        {
            // In edit mode the field shows the range's own first cell instead of the active cell.
            // The cast requires a DataRangeImpl. CellRange keeps the row in firstCol.
            CellRange r = ((DataRangeImpl) dataRange).getCellRange();
            row = r.firstCol;
            col = r.firstRow;
        }
        // Builds an absolute reference of the form $column$row. The zero-based row index is passed
        // as row + 1.
        CharBuffer label = new CharBuffer();
        label.append3('$');
        ColumnLabelWriter.appendColumnLabel(col, label);
        label.append3('$');
        label.appendInt(row + 1);
        locationField.setText(label.toString());
    }

    // Dynamically create the dialog
    protected void initOnce ()
    {
        super.initOnce();

        // The controls are looked up by resource id here, and onShow, onBuild and onOk rely on
        // them being set.
        locationField = getTextField(296);
        useRangeRadio = getRadioButton(295);
        newSheetRadio = getRadioButton(297);
        propertiesButton = getPanelField(299);
        newSourceButton = getPanelField(298);
        sourceComboBox = getComboBox(294);
    }

    /**
     * Returns true if the name exists in the list, false otherwise.
     * @param nameList  a list of strings.
     * @param name name.
     * @returns True if string name exists in the list, false otherwise.
     */
    private boolean containsName (String[] nameList, String name)
    {    int listCnt = nameList.length;    // Number of list elements.

        // Parse through the elements until a match.
        for (int i = 0 ; i < listCnt ; i++)
        {
            // Compare names not taking into account case sensitivity.
            if (nameList[i].equalsIgnoreCase(name) == true)
                return true;
        }

        return false;
    }

    /*    Move the data range
  */
    private void moveRange (Sheet destinationWorksheet, int row, int col)
            throws Throwable
    {       // New source(named) selected from the associated DS names.
        Source newDSource;
        String newName; //Selected DS name

        // Get the selected data source
        newName = (String) sourceComboBox.getSelectedItem();

        // Nothing to do without a selected source.
        if (newName == null)
            return;

        // A non-null sourceName means the range is already linked. It is then unregistered from
        // that source and registered with the selected one, even if the name is unchanged.
        Source oldDSource = null;

        // If current name not null it was set on reset so the current linked range is
        // unregister and registered the selected(if changed) one.
        if (sourceName == null)
        {
            // No link recorded yet: either create a default range or register the existing range
            // with the selected source.
            newDSource = bookModel.getBook().getDataSourceCollection().find(newName);

            // If no range was selected then the selected Data source name (SDSN)
            // must be registered and the name (CDSN) must be updated in order
            // to get the corresponding object.
            if (dataRange == null)
            {
                sourceName = newName;

                syncWithChild();
            }
            else
            {
                // Register the existing range with the selected source.
                newDSource.registerDataRangeListener(dataRange);
            }
        }
        else
        {  // Retrieve the DS object registered for this range
            String oldName = sourceName;
            oldDSource = bookModel.getBook().getDataSourceCollection().find(oldName);

            // Remove the DS registration
            oldDSource.unregisterDataRangeListener(dataRange);

            // retrieve the current select DS object
            newDSource = bookModel.getBook().getDataSourceCollection().find(newName);

            // Register range with the respective data source
            // so it listens to the DS.
            newDSource.registerDataRangeListener(dataRange);

            sourceName = newName;
        }

        // The active sheet that currently holds the range.
        Sheet srcWorksheet = bookModel.getBook().getSheet(bookModel
                .getSheet());

        // The range is moved from the active sheet to the destination, and the new source is then
        // refreshed to fill it.
        destinationWorksheet.getDataRanges().move(newDSource, dataRange,
                srcWorksheet, row, col);

        // Refresh the Data source data for this range
        bookModel.getBook().getDataSourceCollection().refresh(newDSource);
    }

    // Moves the range to the chosen location.
    protected void onOk () throws Throwable
    {        // Get a reference to the active sheet.
        // Fetched before any sheet insertion below.
        Sheet ws = bookModel.getBook().getSheet(bookModel.getSheet());

        if (useRangeRadio.isSelected() == true)
        {
            String rng = locationField.getText();       // Range reference formula.
            // Only the first row and column of the parsed reference are used as the target.
            RangeRef ref = bookModel.formulaToRangeRef(rng);
            moveRange(ws, ref.getRow1(), ref.getCol1());
        }
        else if (newSheetRadio.isSelected() == true)
        {
            // Inserts one sheet at index 0, which becomes the active sheet; moveRange then takes
            // the range out of ws's collection to row 0, column 0 of that new sheet.
            bookModel.insertSheets(0, 1);
            moveRange(ws, 0, 0);
        }
    }
}
