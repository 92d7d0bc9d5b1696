/*
 * Shows three sheet view flags as builder check boxes keyed by resource IDs, plus a combo for the
 * border width. populate reads these settings and apply writes them back.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.SheetOptions;

import javax.swing.JComboBox;

class SheetViewOptionsPanel extends BasePanel {
    private JComboBox modeCombo;

    SheetViewOptionsPanel(PanelOwner owner) {
        super(owner, 520);
    }

    protected void populate() throws Throwable {
        SheetOptions options = bookModel.getSheetViewInfo();
        builder.setChecked(533, options.isHidden());
        builder.setChecked(534, options.isFilled());
        builder.setChecked(535, options.hasBorders());
        // The border width is stored directly as the combo index, so the items set in relayout
        // must follow the width values in order; apply casts the index back to short.
        modeCombo.setSelectedIndex(options.getBorderWidth());
    }

    protected void relayout() {
        super.relayout();
        modeCombo = getComboBox(537);
        builder.setItems(modeCombo, 23);
    }

    protected void apply() throws Throwable {
        SheetOptions options = bookModel.getSheetViewInfo();
        options.setHidden(builder.endUpdate(533));
        options.setFilled(builder.endUpdate(534));
        options.setHasBorders(builder.endUpdate(535));
        options.setBorderWidth((short) modeCombo.getSelectedIndex());
    }
}
