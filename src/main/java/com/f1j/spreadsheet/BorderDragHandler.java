package com.f1j.spreadsheet;

import com.grid.mvc.InputHandler;
import com.elrevia.paint.Bounds;
import com.elrevia.util.F1Exception;

/**
 * Moves a range by dragging its border: the outline of the active range follows the pointer cell
 * by cell, and on release the cells are moved to where it was dropped.
 */
class BorderDragHandler extends InputHandler
{
    /**
     * The handler's ViewState, kept here because every step reads the selection, layout and view
     * from it.
     */
    ViewState state;
    private CellRange source = new CellRange();
    private CellLocator cell = new CellLocator();
    private Bounds area = new Bounds();
    private int pressRow, pressCol, rowOffset, colOffset;

    BorderDragHandler(ViewState state)
    {
        super(state, (short) 13, true);
        this.state = state;
    }

    /**
     * The pointer is within two pixels of the outline of the active range, away from the fill
     * handle corner.
     */
    public boolean isEditing()
    {
        if (state.getSelection().size() == 0)
            return false;
        CellRange range = state.getSelection().activeRange();
        if (!state.getLayout().hitTestRange(range.firstCol, range.firstRow, range.lastCol, range.lastRow, area, true, true))
            return false;
        int x = getMouseX(), y = getMouseY();
        // The corner within three pixels belongs to the fill handle: FillHandleHandler claims
        // exactly this square, so the two handlers never both match one pointer position.
        if (Math.abs(x - area.right) <= 3 && Math.abs(y - area.bottom) <= 3)
            return false;
        // Each edge band is limited to the outline's span widened by two pixels, so a point on the
        // line of an edge but beyond the range is no hit.
        boolean inX = x >= area.left - 2 && x <= area.right + 2, inY = y >= area.top - 2 && y <= area.bottom + 2;
        return (inY && (Math.abs(x - area.left) <= 2 || Math.abs(x - area.right) <= 2))
            || (inX && (Math.abs(y - area.top) <= 2 || Math.abs(y - area.bottom) <= 2));
    }

    public boolean begin()
    {
        super.begin();
        source.assignFrom(state.getSelection().activeRange());
        // The pressed cell is the anchor: offsets are measured from it, so the range moves by the
        // pointer's cell delta wherever in the range the press was.
        state.getLayout().markRangeDirty(getMouseX(), getMouseY(), cell, true, true);
        pressRow = cell.row;
        pressCol = cell.col;
        // Reset so that a press and release without movement moves nothing.
        rowOffset = colOffset = 0;
        return true;
    }

    public boolean canContinue()
    {
        state.getView().moveCursorByWheel(this, getMouseX(), getMouseY());
        state.getLayout().markRangeDirty(getMouseX(), getMouseY(), cell, true, true);
        // A CellRange keeps the row in firstCol/lastCol and the column in firstRow/lastRow.
        // The range is kept inside the sheet.
        rowOffset = Math.max(cell.row - pressRow, -source.firstCol);
        // Example: a range whose first row is 2, dragged up 5 rows, gets rowOffset -2 and lands on
        // row 0.
        colOffset = Math.max(cell.col - pressCol, -source.firstRow);
        // The upper clamps keep the last row at most 1073741823 and the last column at most 32767.
        rowOffset = Math.min(rowOffset, 1073741823 - source.lastCol);
        colOffset = Math.min(colOffset, 32767 - source.lastRow);
        state.getSelection().setSingleCell(source.firstCol + rowOffset, source.firstRow + colOffset);
        state.getSelection().setEndBounds(source.lastCol + rowOffset, source.lastRow + colOffset);
        return true;
    }

    public boolean canFinish()
    {
        // A drop back on the start position leaves the cells untouched.
        if (rowOffset != 0 || colOffset != 0)
        {
            try
            {
                state.getCellWriter().shiftCells(source.firstCol, source.firstRow, source.lastCol, source.lastRow, rowOffset, colOffset, false, false, 0, null);
            }
            catch (F1Exception e)
            {
                state.getView().showException(e);
            }
        }
        return true;
    }
}
