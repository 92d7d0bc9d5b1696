/*
 * Edits the up to three conditional formats held by the owning FormatConditionalDlg, one condition
 * at a time. The condition radios and the add and remove buttons change the dialog's current
 * condition, and setup then recomputes which controls are enabled from the condition count and the
 * type radios. populate loads the current format into the fields and apply saves the fields back
 * into it. Both directions convert formulas relative to the book's active row and column.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.ConditionalFormat;
import com.menu.swing.tools.TitledPanel;
import com.elrevia.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

class ConditionalFormatPanel extends BasePanel {
    private JPanel formulaPanel;
    private TitledPanel valuePanel;
    private JTextField formula1Field;
    private JTextField formula2Field;
    private JTextField expressionField;
    private JRadioButton firstConditionRadio;
    private JRadioButton secondConditionRadio;
    private JRadioButton thirdConditionRadio;
    private JRadioButton valueTypeRadio;
    private JRadioButton formulaTypeRadio;
    private JComboBox operatorCombo;
    private JLabel betweenLabel;
    private JButton addButton;
    private JButton removeButton;

    ConditionalFormatPanel(PanelOwner owner) {
        super(owner, 493);
    }

    /**
     * Every action first updates the dialog's condition state and then calls setup, so enabled
     * states always follow the new count.
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        if (src == firstConditionRadio)
            ((FormatConditionalDlg) dialog).selectCondition(0, true, true);
        else if (src == secondConditionRadio)
            ((FormatConditionalDlg) dialog).selectCondition(1, true, true);
        else if (src == thirdConditionRadio)
            ((FormatConditionalDlg) dialog).selectCondition(2, true, true);
        else if (src == addButton) {
            ((FormatConditionalDlg) dialog).addCondition();
            // After add or remove, the radio matching the dialog's current condition is selected
            // again.
            selectConditionRadio(((FormatConditionalDlg) dialog).getCurrentCondition());
        } else if (src == removeButton) {
            ((FormatConditionalDlg) dialog).removeCondition();
            selectConditionRadio(((FormatConditionalDlg) dialog).getCurrentCondition());
        }

        setup();
        super.actionPerformed(e);
    }

    protected void setup() {
        int count = ((FormatConditionalDlg) dialog).getConditionCount();

        // With a count of 0, all three radios, remove and the value panel are disabled. With a
        // count of 3, add is disabled, capping conditions at three.
        firstConditionRadio.setEnabled(count > 0);
        secondConditionRadio.setEnabled(count > 1);
        thirdConditionRadio.setEnabled(count > 2);
        addButton.setEnabled(count < 3);
        removeButton.setEnabled(count > 0);

        setEnabledRecursive(valuePanel, count > 0);

        // These controls are switched only when a condition exists: the value fields follow the
        // value-type radio, and the expression field follows the formula-type radio.
        if (count > 0) {
            setEnabledRecursive(formulaPanel, valueTypeRadio.isSelected());
            expressionField.setEnabled(formulaTypeRadio.isSelected());
        }

        int operatorIndex = operatorCombo.getSelectedIndex();
        // Only operator indexes 0 and 1 show the second formula field and its label. For example,
        // index 2 hides both.
        formula2Field.setVisible(operatorIndex <= 1);
        betweenLabel.setVisible(operatorIndex <= 1);
    }

    protected void populate() throws Throwable {
        loadFormat();
    }

    /**
     * Sets the user interface values based on the current conditional format.
     */
    private void loadFormat() {
        ConditionalFormat format = ((FormatConditionalDlg) dialog).getCurrentFormat();

        short type = format.getType();
        // Type 1 selects the value radio and type 2 the formula radio; any other type clears both.
        valueTypeRadio.setSelected(type == 1);
        formulaTypeRadio.setSelected(type == 2);

        // Stored operators are one-based and combo indexes zero-based, so operator 1 selects index
        // 0; saveFormat adds the 1 back.
        operatorCombo.setSelectedIndex(format.getOperator() - 1);

        int activeRow = bookModel.getActiveRow();
        int activeCol = bookModel.getActiveCol();

        formula1Field.setText(format.getFormula1(activeRow, activeCol));
        formula2Field.setText(format.getFormula2(activeRow, activeCol));
        // The expression field also shows formula1, because saveFormat stores a formula-type
        // expression there.
        expressionField.setText(format.getFormula1(activeRow, activeCol));
    }


    protected void relayout() {
        super.relayout();

        formulaPanel = getPanel(467);
        valuePanel = getCustomPanel(464);
        formula1Field = getTextField(469);
        formula2Field = getTextField(471);
        expressionField = getTextField(335);
        firstConditionRadio = getRadioButton(461);
        // The first condition's radio starts selected after every layout.
        firstConditionRadio.setSelected(true);
        secondConditionRadio = getRadioButton(462);
        thirdConditionRadio = getRadioButton(463);
        valueTypeRadio = getRadioButton(465);
        formulaTypeRadio = getRadioButton(466);
        operatorCombo = getComboBox(468);
        addButton = getButton(323);
        removeButton = getButton(215);
        betweenLabel = getLabel(470);
    }

    protected void apply() throws Throwable {
        saveFormat();
    }

    /**
     * Selects one of the three radio buttons.
     */
    private void selectConditionRadio(int conditionIndex) {
        firstConditionRadio.setSelected(conditionIndex == 0);
        secondConditionRadio.setSelected(conditionIndex == 1);
        thirdConditionRadio.setSelected(conditionIndex == 2);
    }

    /**
     * Save the user interface values in the conditional format.
     */
    private void saveFormat() throws F1Exception {
        ConditionalFormat format = ((FormatConditionalDlg) dialog).getCurrentFormat();

        int activeRow = bookModel.getActiveRow();
        int activeCol = bookModel.getActiveCol();

        // For formula type, only the type and formula1 are written, so the stored operator and
        // formula2 keep their earlier values. If neither radio is selected, nothing is saved.
        if (valueTypeRadio.isSelected()) {
            format.setType((short) 1);
            format.setOperator((short) (operatorCombo.getSelectedIndex() + 1));
            format.setFormula1(formula1Field.getText(), activeRow, activeCol);
            format.setFormula2(formula2Field.getText(), activeRow, activeCol);
        } else if (formulaTypeRadio.isSelected()) {
            format.setType((short) 2);
            format.setFormula1(expressionField.getText(), activeRow, activeCol);
        }
    }
}
