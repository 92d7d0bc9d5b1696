/*
 * Renames a graphic object. The title label's text, captured in relayout, serves as a template
 * that populate fills with the object's ID, and apply stores the name field's text as the object's
 * name.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.GRObject;
import com.elrevia.util.RscBase;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

class ObjectNameDialog extends BasePanel {
    private JLabel titleLabel;
    private JTextField nameField;
    private String titleFormat;
    private GRObject chartObject;

    ObjectNameDialog(PanelOwner owner, GRObject chartObject) {
        super(owner, 505);
        this.chartObject = chartObject;
    }

    protected JComponent getDialogComponent() {
        return nameField;
    }

    protected void populate() throws Throwable {
        titleLabel.setText(RscBase.substitutePlaceholders(titleFormat,
                Integer.toString(chartObject.getID()), null, null));
        nameField.setText(chartObject.getName());
    }

    protected void relayout() {
        super.relayout();
        titleLabel = getLabel(206);
        nameField = getTextField(194);
        // The template is captured right after layout, before populate overwrites the label, so
        // each populate still formats from the original text.
        titleFormat = titleLabel.getText();
    }

    protected void apply() throws Throwable {
        chartObject.setName(nameField.getText());
    }
}
