package com.f1j.infobus;

import com.f1j.spreadsheet.SheetImpl;
import com.elrevia.util.CellGrid;

/**
 * The values of a block of sheet cells as they were last read, row by row, so that a change of
 * any of them can be seen.
 */
public class ItemCache extends CellGrid {

    /**
     * Reads the values of the block; true when they differ from those held before, which they
     * then replace.
     */
    boolean read(SheetImpl sheet, int firstRow, int firstCol, int rows, int cols) {
        // The block is read into a new grid and compared as a whole, so the held values are
        // untouched when nothing changed.
        CellGrid values = new CellGrid();
        values.resize(rows, cols);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                sheet.getValue(firstRow + r, firstCol + c, values.getCell(r, c));
            }
        }
        if (values.sameCells(this)) {
            return false;
        }
        copyFrom(values);
        return true;
    }
}
