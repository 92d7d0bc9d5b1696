package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.SheetOptions;

import javax.swing.JComboBox;

class SheetViewOptionsPanel extends BasePanel {
    private JComboBox modeCombo;

    SheetViewOptionsPanel(PanelOwner owner) {
        super(owner, 520);
    }

    protected void loadSettings() throws Throwable {
        SheetOptions options = book.getSheetViewInfo();
        controls.setChecked(533, options.isHidden());
        controls.setChecked(534, options.isFilled());
        controls.setChecked(535, options.hasBorders());
        // The combo's selected index and the stored border width are the same number, so the
        // combo's item order must match the width values.
        modeCombo.setSelectedIndex(options.getBorderWidth());
    }

    protected void initControls() {
        super.initControls();
        modeCombo = comboBox(537);
        controls.fillComboBox(modeCombo, 23);
    }

    protected void saveSettings() throws Throwable {
        SheetOptions options = book.getSheetViewInfo();
        options.setHidden(controls.isChecked(533));
        options.setFilled(controls.isChecked(534));
        options.setHasBorders(controls.isChecked(535));
        // Written back as a short, so the combo must never list more entries than a short can
        // index.
        options.setBorderWidth((short) modeCombo.getSelectedIndex());
    }
}
