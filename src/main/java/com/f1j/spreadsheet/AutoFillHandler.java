package com.f1j.spreadsheet;

/**
 * A double click on the fill handle fills the active range down as far as the data in the column
 * beside it reaches (the column to the left, or else the one to the right).
 */
class AutoFillHandler extends FillHandleHandler
{
    AutoFillHandler(ViewState state)
    {
        super(state);
    }

    public boolean begin()
    {
        return false;
    }

    /**
     * All the work happens here and true is always returned, while begin always returns false.
     */
    public boolean canBegin()
    {
        source.assignFrom(state.getSelection().activeRange());
        Sheet sheet = state.getCurrentSheet();
        // A CellRange keeps the row in firstCol/lastCol and the column in firstRow/lastRow.
        int col = source.firstRow > 0 && sheet.getCell(source.lastCol + 1, source.firstRow - 1) != null ? source.firstRow - 1 : source.lastRow + 1;
        int row = source.lastCol;
        // The walk stops at the first empty cell in that column, so a gap ends the fill.
        while (row < 1073741823 && sheet.getCell(row + 1, col) != null)
            row++;
        // Nothing is filled or reselected when the next cell down is empty.
        if (row > source.lastCol)
        {
            fill(row, source.lastRow);
            state.getSelection().updateFull(source.firstCol, source.firstRow, row, source.lastRow, source.firstCol, source.firstRow, row, source.lastRow);
        }
        return true;
    }
}
