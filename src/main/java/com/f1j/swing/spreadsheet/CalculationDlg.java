/*
 * Edits recalculation settings. populate copies the auto-recalc, iteration and precision flags and
 * the two iteration limits into the controls. apply parses the two text fields and writes all five
 * settings back.
 */
package com.f1j.swing.spreadsheet;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

class CalculationDlg extends BasePanel {

    private JCheckBox autoRecalcCheck;
    private JCheckBox iterationCheck;
    private JCheckBox precisionCheck;
    private JTextField maxIterationsField;
    private JTextField maxChangeField;

    CalculationDlg(PanelOwner panel) {
        super(panel, 489);
    }

    @Override
    protected void populate() throws Throwable {
        autoRecalcCheck.setSelected(bookModel.isAutoRecalc());
        iterationCheck.setSelected(bookModel.isIterationEnabled());
        precisionCheck.setSelected(bookModel.isPrecisionAsDisplayed());


        maxIterationsField.setText(Integer.toString(bookModel.getIterationMax()));
        // Double.toString writes e.g. 0.001 as "0.001", which the field shows as is.
        maxChangeField.setText(Double.toString(bookModel.getIterationMaxChange()));
    }

    protected void relayout() {
        super.relayout();
        autoRecalcCheck = getCheckBox(89);
        iterationCheck = getCheckBox(440);
        precisionCheck = getCheckBox(438);
        maxIterationsField = getTextField(442);
        maxChangeField = getTextField(444);
    }

    @Override
    protected void apply() throws Throwable {

        // The fields are parsed before any flag is set, so if parsing throws, none of the flags
        // below are written.
        bookModel.setIterationMax(parseInt(maxIterationsField));
        bookModel.setIterationMaxChange(parseField(maxChangeField));
        bookModel.setAutoRecalc(autoRecalcCheck.isSelected());
        bookModel.setIterationEnabled(iterationCheck.isSelected());
        boolean displayedForm = precisionCheck.isSelected();
        // Turning precision-as-displayed on when the model has it off passes resource string 412
        // to lookupIndex; a result of 2 cancels the change and clears the check box so the control
        // matches the model.
        if (displayedForm
                && !bookModel.isPrecisionAsDisplayed()
                && lookupIndex(getString(412)) == 2) {
            displayedForm = false;
            precisionCheck.setSelected(false);
        }
        bookModel.setPrecisionAsDisplayed(displayedForm);

    }
}
