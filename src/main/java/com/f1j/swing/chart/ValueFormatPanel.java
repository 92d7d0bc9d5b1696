/*
 * Edits the number format of the current chart format. It uses a NumberFormatEditor that the panel
 * builds in place of layout slot 97, seeded with nine value-format lists from the chart model.
 * populate loads the editor and its link box; apply writes them back.
 */
package com.f1j.swing.chart;

import com.menu.swing.tools.NumberFormatEditor;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.StyleRecordReader;

import javax.swing.JComponent;

class ValueFormatPanel extends OptionsPageBase {
    private NumberFormatEditor valueFormatsPanel;

    ValueFormatPanel(ChartPageBase adapter) {
        super(adapter, 102);
    }

    public JComponent getPage(StyleRecordReader reader) {
        if(reader.fontIndex == 97) {
            this.valueFormatsPanel = this.formatString(65535, this.collectValueFormats());
            return this.valueFormatsPanel;
        } else {
            return super.getPage(reader);
        }
    }

    private Object[] collectValueFormats() {
        // Nine entries, indices 0 to 8, each holding the model's value formats for that index
        // under the default locale format info.
        Object[] result = new Object[9];
        for(int i = 0; i < result.length; ++i) {
            result[i] = this.chartModel.getValueFormats(i, LocaleUtil.defaultFormatInfo());
        }
        return result;
    }

    protected void populate() throws Throwable {
        this.valueFormatsPanel.loadFormat(this.format);
        this.valueFormatsPanel.setChecked(this.format.isValueFormatLinkedToDataSource());
    }

    protected void apply() throws Throwable {
        boolean linked = this.valueFormatsPanel.isChecked();
        // While linked to the data source, the editor's format is not applied; only the link flag
        // is written, so the stored format stays unchanged.
        if(!linked) {
            this.valueFormatsPanel.applyFormat(this.format);
        }

        this.format.setValueFormatLinkedToDataSource(linked);
    }
}
