package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.UndoEntry;
import com.f1j.swing.JBook;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 * Deletes the selected cells, shifting the cells beyond them left or up, or deletes their whole
 * rows or columns. The rows and columns choices bear the pop-up menu's texts for them (373, 372).
 */
public class DeleteDlg extends BaseDialog {
    private JRadioButton[] shiftRadios;

    public DeleteDlg(JBook book) {
        super(book, true, 240);
    }

    protected void initOnce() {
        // One choice per shift type, in the order of eShiftHorizontal to eShiftColumns.
        shiftRadios = new JRadioButton[] { new JRadioButton(), new JRadioButton(),
                new JRadioButton(resources.getFirstLine(373)), new JRadioButton(resources.getFirstLine(372)) };
        // One group, so choosing one choice clears the others.
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < shiftRadios.length; i++)
            group.add(shiftRadios[i]);
        // Button index is shift value minus one; the default shifts cells up.
        shiftRadios[eShiftVertical - 1].setSelected(true);
        layoutControls(240, new String[4], shiftRadios);
    }

    protected void onOk() throws Throwable {
        short shift = eShiftHorizontal;
        // Button i stands for shift value i + 1. The group keeps one choice selected, which this
        // loop needs to stop inside the array.
        while (!shiftRadios[shift - 1].isSelected())
            shift++;
        UndoEntry undo = openSheetDialog(71303192);
        bookModel.editDelete(shift);
        applyData(undo);
    }
}
