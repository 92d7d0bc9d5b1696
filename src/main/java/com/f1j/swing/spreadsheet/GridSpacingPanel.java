/*
 * Maps two palette selectors to the sheet view's row and column outline levels. populate selects
 * the stored levels as indexes, and apply writes the selected indexes back.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.SheetOptions;
import com.menu.swing.tools.ColorGrid;

class GridSpacingPanel extends BasePanel {
    private ColorGrid colWidthField;
    private ColorGrid rowHeightField;

    GridSpacingPanel(PanelOwner owner) {
        super(owner, 490);
    }


    protected void populate() throws Throwable {
        SheetOptions options = bookModel.getSheetViewInfo();
        // The column-width selector holds the row outline level and the row-height selector the
        // column level; apply keeps the same pairing.
        colWidthField.selectIndex(options.getRowOutlineLevel());
        rowHeightField.selectIndex(options.getColumnOutlineLevel());
    }

    protected void relayout() {
        super.relayout();
        colWidthField = getEditorAt(446);
        rowHeightField = getEditorAt(448);
    }

    protected void apply() throws Throwable {
        SheetOptions options = bookModel.getSheetViewInfo();
        options.setRowOutlineLevel(colWidthField.getSelectedPaletteIndex());
        options.setColumnOutlineLevel(rowHeightField.getSelectedPaletteIndex());
    }
}
