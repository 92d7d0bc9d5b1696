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
        if (state.getSelection().size() == 0)
            return false;
        CellRange range = state.getSelection().activeRange();
        if (!state.getLayout().hitTestRange(range.firstCol, range.firstRow, range.lastCol, range.lastRow, area, true, true))
            return false;
        return Math.abs(getMouseX() - area.right) <= 3 && Math.abs(getMouseY() - area.bottom) <= 3;
    }

    public boolean begin()
    {
        super.begin();
        source.assignFrom(state.getSelection().activeRange());
        // Target starts equal to the source, so a release without a move fills nothing.
        target.assignFrom(source);
        return true;
    }

    public boolean canContinue()
    {
        state.getView().moveCursorByWheel(this, getMouseX(), getMouseY());
        state.getLayout().markRangeDirty(getMouseX(), getMouseY(), cell, true, true);
        // Rebuilt from the source on every move, so pulling back undoes earlier growth and the
        // range never shrinks below the source.
        target.assignFrom(source);
        // A CellRange keeps the row in firstCol/lastCol and the column in firstRow/lastRow.
        int down = cell.row - source.lastCol, right = cell.col - source.lastRow;
        // Example: source ends at row 5, column 3, and the pointer is at row 9, column 4: down 4
        // beats right 1, so it grows down to row 9. A tie goes down.
        if (down >= right && down > 0)
            target.lastCol = cell.row;
        else if (right > 0)
            target.lastRow = cell.col;
        state.getSelection().updateFull(target.firstCol, target.firstRow, target.lastCol, target.lastRow, source.firstCol, source.firstRow, target.lastCol, target.lastRow);
        return true;
    }

    public boolean canFinish()
    {
        // Fill only when the target actually grew.
        if (target.lastCol != source.lastCol || target.lastRow != source.lastRow)
            fill(target.lastCol, target.lastRow);
        return true;
    }

    /**
     * Called with target.lastCol and target.lastRow, which hold the last row and the last column
     * under CellRange's layout.
     */
    void fill(int lastRow, int lastCol)
    {
        try
        {
            ((SheetImpl) state.getCurrentSheet()).autoFill(source.firstCol, source.firstRow, source.lastCol, source.lastRow, lastRow, lastCol, 0);
        }
        catch (F1Exception e)
        {
            state.getView().showException(e);
        }
    }
}
