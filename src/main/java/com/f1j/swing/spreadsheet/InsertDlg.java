package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.UndoEntry;
import com.f1j.swing.JBook;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 * Inserts cells at the selection, shifting the selected cells right or down, or inserts whole
 * rows or columns. The rows and columns choices bear the pop-up menu's texts for them (370, 369).
 */
public class InsertDlg extends BaseDialog {
    private JRadioButton[] shiftRadios;

    public InsertDlg(JBook book) {
        super(book, true, 253);
    }

    protected void initOnce() {
        // One choice per shift type, in the order of eShiftHorizontal to eShiftColumns.
        shiftRadios = new JRadioButton[] { new JRadioButton(), new JRadioButton(),
                new JRadioButton(resources.getFirstLine(370)), new JRadioButton(resources.getFirstLine(369)) };
        // One group, so choosing one choice clears the others.
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < shiftRadios.length; i++)
            group.add(shiftRadios[i]);
        // Button index is shift value minus one; the default shifts cells down.
        shiftRadios[eShiftVertical - 1].setSelected(true);
        layoutControls(253, new String[4], shiftRadios);
    }

    protected void onOk() throws Throwable {
        short shift = eShiftHorizontal;
        // Button i stands for shift value i + 1. The group keeps one choice selected, which this
        // loop needs to stop inside the array.
        while (!shiftRadios[shift - 1].isSelected())
            shift++;
        UndoEntry undo = openSheetDialog(71303182);
        bookModel.editInsert(shift);
        applyData(undo);
    }
}
