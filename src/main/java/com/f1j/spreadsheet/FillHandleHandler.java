package com.f1j.spreadsheet;

import com.grid.mvc.InputHandler;
import com.elrevia.paint.Bounds;
import com.elrevia.util.F1Exception;

/**
 * Drags the fill handle, the corner at the bottom right of the active range. The range grows down
 * or to the right, whichever the pointer has moved further, and on release the cells it gained are
 * filled from the source range (a series where the source makes one, copies otherwise).
 */
class FillHandleHandler extends InputHandler
{
    ViewState state;
    CellRange source = new CellRange();
    CellRange target = new CellRange();
    private CellLocator cell = new CellLocator();
    private Bounds area = new Bounds();

    FillHandleHandler(ViewState state)
    {
        super(state, (short) 9, true);
        this.state = state;
    }

    /**
     * The pointer is within three pixels of the bottom right corner of the active range.
     */
    public boolean isEditing()
    {
        CellRange range = state.getSelection().activeRange();
        if (!state.getLayout().hitTestRange(range.firstRow, range.firstCol, range.lastRow, range.lastCol, area, true, true))
            return false;
        return Math.abs(getMouseX() - area.right) <= 3 && Math.abs(getMouseY() - area.bottom) <= 3;
    }

    public boolean begin()
    {
        super.begin();
        source.assignFrom(state.getSelection().activeRange());
        target.assignFrom(source);
        return true;
    }

    public boolean canContinue()
    {
        state.getView().moveCursorByWheel(this, getMouseX(), getMouseY());
        state.getLayout().markRangeDirty(getMouseX(), getMouseY(), cell, true, true);
        target.assignFrom(source);
        int down = cell.row - source.lastRow, right = cell.col - source.lastCol;
        if (down >= right && down > 0)
            target.lastRow = cell.row;
        else if (right > 0)
            target.lastCol = cell.col;
        state.getSelection().updateFull(target.firstRow, target.firstCol, target.lastRow, target.lastCol, source.firstRow, source.firstCol, target.lastRow, target.lastCol);
        return true;
    }

    public boolean canFinish()
    {
        if (target.lastRow != source.lastRow || target.lastCol != source.lastCol)
            fill(target.lastRow, target.lastCol);
        return true;
    }

    void fill(int lastRow, int lastCol)
    {
        try
        {
            ((SheetImpl) state.getCurrentSheet()).autoFill(source.firstRow, source.firstCol, source.lastRow, source.lastCol, lastRow, lastCol, 0);
        }
        catch (F1Exception e)
        {
            state.getView().showException(e);
        }
    }
}
