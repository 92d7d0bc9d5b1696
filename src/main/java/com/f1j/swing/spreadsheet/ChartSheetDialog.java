package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.Book;
import com.f1j.spreadsheet.GRChart;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.GRObjectPos;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.UndoEntry;
import com.f1j.swing.JBook;
import com.elrevia.util.DoubleList;
import com.elrevia.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Displays a dialog allowing the user to choose whether a Chart is on it's
 * own Sheet (Chart Sheet) or if it's on a normal Sheet.  If Chart Sheet is
 * chosen the user can enter a Sheet name.  If a normal Sheet is chosen, the
 * user can choose what Sheet to place the Chart object on.
 *
 * @see Sheet
 */
public class ChartSheetDialog extends BaseDialog {
    private GRChart chart;
    private JRadioButton chartSheetRadio;
    private JRadioButton sheetRadio;
    private JTextField sheetNameField;
    private JComboBox sheetList;
    private DoubleList sheetIndexList;

    public ChartSheetDialog(JBook book, GRObject object) {
        super(book, true, 417);
        chart = (GRChart) object;
        sheetIndexList = new DoubleList();
    }

    /**
     * Updates the enabled controls and moves the focus when a radio button
     * is selected.
     */
    public void actionPerformed(ActionEvent e) {
        // The enabled state is updated before the focus moves, so focus never goes to a control
        // that is still disabled.
        onBuild();

        Object src = e.getSource();

        if (src == chartSheetRadio) {
            sheetNameField.requestFocus();
        } else if (src == sheetRadio) {
            sheetList.requestFocus();
        }

        super.actionPerformed(e);
    }

    /**
     * Throws {@link F1Exception} if there is another sheet with the same name.
     */
    private void checkSheetNameUnique(String name) throws F1Exception {
        String otherSheetName;
        int i = bookView.getNumSheets();

        // Walks the sheets from the last index down to 0 and returns normally when none has the
        // same name. With zero sheets it returns at once.
        do {
            if (i-- <= 0) return; // success
            otherSheetName = bookView.getSheetName(i);
            if (otherSheetName != null && otherSheetName.equals(name))
                throw new F1Exception((short) 50); // sheet names must be unique
        } while (true);
    }

    protected void onBuild() {
        sheetNameField.setEnabled(chartSheetRadio.isSelected());
        sheetList.setEnabled(sheetRadio.isSelected());
    }

    protected JComponent getFocusComponent() {
        if (sheetNameField.isEnabled()) return sheetNameField;

        return super.getFocusComponent();
    }


    /**
     * Initialize the list of sheets available to move to.
     */
    protected void populate() {
        Book book = bookView.getBook();
        int numSheets = book.getSheetCount();

        for (int i = 0; i < numSheets; i++) {
            Sheet s = book.getSheet(i);

            // Only sheets with hidden state 0 and sheet type 0 are listed. sheetIndexList stores
            // each one's real sheet number, since combo positions skip the other sheets.
            if (s.getHiddenState() == 0 && s.getSheetType() == 0) {
                sheetList.addItem(s.getName());
                sheetIndexList.add((double) i);
            }
        }

        Sheet sheet = chart.getSheet();

        if (sheet.getSheetType() == 1) {
            chartSheetRadio.setSelected(true);
            sheetNameField.setText(sheet.getName());
        } else {
            sheetRadio.setSelected(true);

            int sheetNumber = sheet.getSheetNumber();
            int sheetListIndex = findSheetListIndex(sheetNumber);

            // If the chart's sheet is not in the list, the combo keeps its default selection.
            if (sheetListIndex != -1) sheetList.setSelectedIndex(sheetListIndex);

            sheetNameField.setText(sheet.createSheetName(true));
        }
    }

    /**
     * Construct all the dialog's controls.
     */
    protected void initOnce() {
        super.initOnce();

        chartSheetRadio = getRadioButton(277);
        sheetRadio = getRadioButton(278);
        sheetNameField = getTextField(279);
        sheetList = getComboBox(280);
    }

    /**
     * {@inheritDoc}
     */
    protected void onOk() throws Throwable {
        UndoEntry undo = null;

        boolean isNewChartSheet = chartSheetRadio.isSelected();
        Sheet sheet = chart.getSheet();
        // Sheet type 1 marks a chart sheet. The four branches cover renaming it, leaving it,
        // creating one, or moving between normal sheets.
        if (sheet.getSheetType() == 1) {
            if (isNewChartSheet) { // Rename Chart Sheet
                undo = openSheetDialog(536870939);
                sheet.setName(sheetNameField.getText());
            } else {               // Move Chart from Chart Sheet
                undo = openSheetDialog(536870939);
                moveChartToSheet((int) sheetIndexList.get(sheetList.getSelectedIndex()));
                // The chart has already been moved off this sheet, so deleting the chart sheet
                // does not delete the chart.
                bookView.deleteSheets(sheet.getSheetNumber(), 1);
            }
        } else {
            if (isNewChartSheet) { // Move Chart to a New Chart Sheet
                // The uniqueness check runs before the undo entry starts, so a duplicate name
                // throws without leaving a half-open undo.
                checkSheetNameUnique(sheetNameField.getText());

                undo = openSheetDialog(536870939);

                int currentSheetNumber = bookView.getSheet();
                // The new sheet is inserted at the current index, so the chart is moved to that
                // same index.
                bookView.insertSheets(currentSheetNumber, 1);
                moveChartToSheet(currentSheetNumber);
                Sheet newSheet = chart.getSheet();
                newSheet.setSheetType((short) 1);
                newSheet.setName(sheetNameField.getText());
            } else {               // Move Chart to another Sheet
                undo = openSheetDialog(536870939);
                moveChartToSheet((int) sheetIndexList.get(sheetList.getSelectedIndex()));
            }
        }
        applyData(undo);
    }

    /**
     * Return the index of a Sheet in the combo box.
     */
    private int findSheetListIndex(int sheetNumber) {
        int count = sheetIndexList.getSize();
        for (int i = 0; i < count; i++)
            if ((int) sheetIndexList.get(i) == sheetNumber) return i;

        return -1;
    }

    /**
     * Move the current chart to another sheet.
     */
    private void moveChartToSheet(int destSheetNum) throws F1Exception {
        // Moving to the sheet the chart is already on does nothing, which also avoids deleting the
        // chart just copied.
        if (destSheetNum == chart.getSheet().getSheetNumber()) return;

        Book book = bookView.getBook();
        SheetImpl sheetSource = chart.getSheet();
        SheetImpl sheetDest = (SheetImpl) book.getSheet(destSheetNum);

        GRObjectPos pos = chart.getPos();

        // A new chart is created on the destination at the same position and copied from the old
        // one; the copy maps the sheets, so sheet references carry over.
        GRChart newChart = (GRChart)
                sheetDest.addGRObject((short) 5, pos.getX1(), pos.getY1(), pos.getX2(), pos.getY2());

        newChart.copy(chart);

        // The source chart is removed only after the copy succeeds.
        sheetSource.removeGRObject(chart);

        chart = newChart;
        bookView.setSheet(destSheetNum);

        // The destination view is scrolled to the source sheet's left column and top row, so the
        // chart stays in view.
        bookView.setLeftCol(sheetSource.getViewInfo().getFirstColumn());
        bookView.setTopRow(sheetSource.getViewInfo().getFirstRow());
    }
}
