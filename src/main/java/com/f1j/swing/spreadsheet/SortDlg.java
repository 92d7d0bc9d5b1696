/*
 * Sorts the first selected range. onShow fills keyCombo with numbered sort keys and fills
 * orderCombo with the columns or rows to sort on, plus an extra entry at index 0. sortOrder keeps
 * one signed value per key: the magnitude is an orderCombo index and a minus sign marks the
 * negative choice. actionPerformed keeps sortOrder in step with the controls. onOk sorts by the
 * leading non-zero entries inside an undo entry, and the ascending/descending radios also switch
 * between column and row mode.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.ColumnLabelWriter;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.spreadsheet.UndoEntry;
import com.f1j.swing.JBook;
import com.elrevia.util.F1Exception;
import com.elrevia.util.ResettableCharBuffer;

import java.awt.event.ActionEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;

public class SortDlg extends BaseDialog {

    private JRadioButton ascendingButton;
    private JRadioButton descendingButton;
    private JRadioButton absoluteButton;
    private JRadioButton negativeButton;
    private JComboBox keyCombo;
    private JComboBox orderCombo;
    /**
     * True while ascendingButton is chosen; decides whether keys are columns (up to 256) or rows
     * (up to 2000).
     */
    private boolean byColumn = true;
    /**
     * One entry per key. 0 means unused and ends the key list in onOk; value k picks orderCombo
     * entry |k|. Null while onShow rebuilds.
     */
    private int[] sortOrder;
    private ResettableCharBuffer textBuffer;

    // Sort an area of the sheet
    public SortDlg(JBook book) throws F1Exception {
        super(book, true, 468);
        ensureInitialized();
        textBuffer = new ResettableCharBuffer();
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source instanceof JRadioButton || source instanceof JComboBox) {
            if (source == ascendingButton || source == descendingButton) {
                byColumn = source == ascendingButton;
                // onShow runs between beginBusy and endBusy, and finally makes endBusy run even if
                // onShow throws.
                beginBusy();
                try {
                    onShow();
                } finally {
                    endBusy();
                }
            } else if (sortOrder != null) {
                int n = keyCombo.getSelectedIndex();
                int result = sortOrder[n];
                if (source == absoluteButton) {
                    sortOrder[n] = Math.abs(result);
                } else if (source == negativeButton) {
                    sortOrder[n] = -Math.abs(result);
                } else if (source == keyCombo) {
                    // Picking another key shows its stored value: the sign sets the radio and the
                    // magnitude selects the order entry, e.g. -3 selects negative and entry 3. The
                    // radio is set first, so any orderCombo event fired by setSelectedIndex writes
                    // back the same signed value.
                    if (result < 0) {
                        negativeButton.setSelected(true);
                    } else {
                        absoluteButton.setSelected(true);
                    }
                    orderCombo.setSelectedIndex(Math.abs(result));
                } else if (source == orderCombo) {
                    int order = orderCombo.getSelectedIndex();
                    // Index 0 is the extra leading entry, so choosing it stores 0, which onOk
                    // treats as the end of the keys.
                    sortOrder[n] = absoluteButton.isSelected() ? order : -order;
                }
            }
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected void onShow() {
        try {
            // Cleared first, so actionPerformed ignores combo events fired while the models are
            // replaced.
            sortOrder = null;
            RangeRef range = bookModel.getSelection(0);
            int startIndex = range.getCol1();
            int labelIndex = 471;
            int n;
            if (byColumn) {
                // Key count is the selection width, e.g. columns 2 to 5 give 4 keys, capped at
                // 256.
                n = range.getCol2() - range.getCol1() + 1;
                n = Math.min(n, 256);
            } else {
                labelIndex = 470;
                n = range.getRow2() - range.getRow1() + 1;
                n = Math.min(n, 2000);
            }
            if (keyCombo.getItemCount() > 0) {
                keyCombo.removeAllItems();
            }
            if (orderCombo.getItemCount() > 0) {
                orderCombo.removeAllItems();
            }
            Object[] keys = new Object[n];
            Object[] fields = new Object[n];
            for (int i = 0; i < n; i++) {
                String s1, s2;
                s1 = Integer.toString(i + 1);
                s2 = resources.formatWithOneArg(469, s1);
                keys[i] = s2;
                if (byColumn) {
                    s2 = bookModel.getColText(startIndex + i);
                    // With no column text from the model, the label is written from the column
                    // index into the shared buffer, which is cleared first so earlier labels don't
                    // remain.
                    if (s2 == null) {
                        // Build the column label manually
                        textBuffer.clear();
                        ColumnLabelWriter.writeColumnLabel(startIndex + i, textBuffer);
                        s2 = textBuffer.toString();
                    }
                } else {
                    // In row mode the label is the 1-based position within the selection, not the
                    // sheet row number.
                    s2 = s1;
                }
                s2 = resources.formatWithOneArg(labelIndex, s2);
                fields[i] = s2;
            }
            keyCombo.setModel(new DefaultComboBoxModel(keys));
            orderCombo.setModel(new DefaultComboBoxModel(fields));
            // Inserting at 0 shifts every column or row entry up by one, so orderCombo index k
            // refers to fields[k-1] and index 0 means none.
            orderCombo.insertItemAt(resources.getPlainText(472), 0);

            absoluteButton.setSelected(true);
            // Every key starts unused (0) except the first, which points at entry 1, the first
            // column or row of the selection, with the absolute choice.
            sortOrder = new int[n];
            sortOrder[0] = 1;
        } catch (F1Exception e) {
        }
    }

    @Override
    protected void initOnce() {
        super.initOnce();
        ascendingButton = getRadioButton(274);
        descendingButton = getRadioButton(275);
        absoluteButton = getRadioButton(421);
        negativeButton = getRadioButton(422);
        keyCombo = getComboBox(417);
        orderCombo = getComboBox(419);
        // Preselects ascending so the radios match byColumn's default of true.
        ascendingButton.setSelected(true);
    }

    @Override
    protected void onOk() throws Throwable {
        int i;
        // Counts the leading non-zero keys; e.g. {2, -1, 0, 3} gives 2, so the 3 after the first 0
        // is dropped.
        for (i = 0; i < sortOrder.length; i++) {
            if (sortOrder[i] == 0) {
                break;
            }
        }
        if (i > 0) {
            int[] keyOrder = new int[i];
            System.arraycopy(sortOrder, 0, keyOrder, 0, i);
            RangeRef range = bookModel.getSelection(0);
            // The undo entry is opened before bookModel.sort and handed to applyData after it.
            UndoEntry undo = openSheetDialog(301989901);
            bookModel.sort(range.getRow1(), range.getCol1(),
                    range.getRow2(), range.getCol2(), ascendingButton
                    .isSelected(), keyOrder);
            applyData(undo);
        } else {
            // If the first key is unused, nothing is sorted and resource text 473 is thrown as the
            // error.
            throw new Throwable(getString(473));
        }
    }
}
