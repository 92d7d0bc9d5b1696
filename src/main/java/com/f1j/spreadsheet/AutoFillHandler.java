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

    public boolean canBegin()
    {
        source.assignFrom(state.getSelection().activeRange());
        Sheet sheet = state.getCurrentSheet();
        int col = source.firstCol > 0 && sheet.getCell(source.lastRow + 1, source.firstCol - 1) != null ? source.firstCol - 1 : source.lastCol + 1;
        int row = source.lastRow;
        while (row < 1073741823 && sheet.getCell(row + 1, col) != null)
            row++;
        if (row > source.lastRow)
        {
            fill(row, source.lastCol);
            state.getSelection().updateFull(source.firstRow, source.firstCol, row, source.lastCol, source.firstRow, source.firstCol, row, source.lastCol);
        }
        return true;
    }
}
