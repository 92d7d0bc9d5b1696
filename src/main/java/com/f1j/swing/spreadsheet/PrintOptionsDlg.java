/*
 * Edits print options. populate copies four print flags and the page order from the book model
 * into check boxes and two radio buttons, and apply writes them back. In the model, page order is
 * a single left-to-right flag, which the dialog shows as a pair of radio buttons.
 */
package com.f1j.swing.spreadsheet;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

class PrintOptionsDlg extends BasePanel {

    private JCheckBox gridLinesCheck;
    private JCheckBox noColorCheck;
    private JCheckBox rowHeadingCheck;
    private JCheckBox colHeadingCheck;
    private JRadioButton topToBottomRadio;
    private JRadioButton leftToRightRadio;

    PrintOptionsDlg(PanelOwner panel) {
        super(panel, 521);
    }

    @Override
    protected void populate() throws Throwable {
        gridLinesCheck.setSelected(bookModel.isPrintGridLines());
        noColorCheck.setSelected(bookModel.isPrintNoColor());
        rowHeadingCheck.setSelected(bookModel.isPrintRowHeading());
        colHeadingCheck.setSelected(bookModel.isPrintColHeading());
        // Both radios are set from the one flag, so exactly one ends up selected whether or not
        // they share a button group.
        topToBottomRadio.setSelected(!bookModel.isPrintLeftToRight());
        leftToRightRadio.setSelected(bookModel.isPrintLeftToRight());
    }

    protected void relayout() {
        super.relayout();
        topToBottomRadio = getRadioButton(542);
        leftToRightRadio = getRadioButton(543);
        gridLinesCheck = getCheckBox(538);
        noColorCheck = getCheckBox(125);
        rowHeadingCheck = getCheckBox(539);
        colHeadingCheck = getCheckBox(540);
    }

    @Override
    protected void apply() throws Throwable {
        bookModel.setPrintGridLines(gridLinesCheck.isSelected());
        bookModel.setPrintNoColor(noColorCheck.isSelected());
        bookModel.setPrintRowHeading(rowHeadingCheck.isSelected());
        bookModel.setPrintColHeading(colHeadingCheck.isSelected());
        // Only the left-to-right radio is read; top-to-bottom being selected stores false.
        bookModel.setPrintLeftToRight(leftToRightRadio.isSelected());
    }
}
