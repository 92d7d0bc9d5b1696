/*
 * Edits the data-label type of the current format through radio group 62, and disables the choices
 * that the chart type cannot show.
 */
package com.f1j.swing.chart;

class DataLabelsPanel extends OptionsPageBase {
    DataLabelsPanel(ChartPageBase adapter) {
        super(adapter, 97);
    }

    protected void setup() {
        // Buttons 64 and 66 are enabled only for charts without axes; 67 is enabled only when the
        // chart uses size values.
        boolean usesAxes = this.chartModel.usesAxes();
        this.getRadioButton(64).setEnabled(!usesAxes);
        this.getRadioButton(66).setEnabled(!usesAxes);
        this.getRadioButton(67).setEnabled(this.chartModel.usesSizeValues());
    }

    protected void populate() throws Throwable {
        // When attribute 500 is undefined, no radio is preselected, yet apply still writes
        // whichever index is selected.
        if(!this.format.isUndefined((short)500)) {
            this.builder.selectRadio(62, this.format.getDataLabelType());
        }

    }

    protected void apply() throws Throwable {
        this.format.setDataLabelType((short)this.builder.getSelectedIndex(62));
    }
}
