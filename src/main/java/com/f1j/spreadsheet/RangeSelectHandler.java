package com.f1j.spreadsheet;

import com.grid.mvc.InputHandler;
import com.elrevia.paint.Bounds;

/**
 * Selects whole columns from the column header and whole rows from the row header. Shift extends
 * the active range, Ctrl adds another range, and dragging along the header extends the active
 * one.
 */
class RangeSelectHandler extends InputHandler
{
    ViewState state;
    private CellLocator cell = new CellLocator();
    private Bounds area = new Bounds();
    private boolean columns;
    private int first;
    private ResizeHandler edge;

    RangeSelectHandler(ViewState state)
    {
        super(state, (short) 0, true);
        this.state = state;
        edge = new ResizeHandler(state, false);
    }

    /**
     * The pointer is over a header, away from the borders where a drag resizes.
     */
    public boolean isEditing()
    {
        SheetPainter layout = state.getLayout();
        int x = getMouseX(), y = getMouseY();
        // The resize handler takes precedence, so a press on a header border resizes instead of
        // selecting.
        if (edge.isEditing())
            return false;
        // A hit in the first area selects columns, and a hit in the row header selects rows. The
        // order decides which wins if the two overlap.
        if (layout.getVisibleRect(area) && area.contains(x, y))
        {
            columns = true;
            return true;
        }
        if (layout.getRowHeaderBounds(area) && area.contains(x, y))
        {
            columns = false;
            return true;
        }
        return false;
    }

    public boolean begin()
    {
        super.begin();
        int index = locate();
        BorderSet selection = state.getSelection();
        if (isShiftDown())
        {
            CellRange active = selection.activeRange();
            first = columns ? active.firstRow : active.firstCol;
        }
        else
            first = index;
        // Ctrl adds a one-column or one-row area only without Shift. Shift with Ctrl extends the
        // active range instead.
        if (isCtrlDown() && !isShiftDown())
        {
            if (columns)
                selection.addArea(0, index, 1073741823, index);
            else
                selection.addArea(index, 0, index, 32767);
        }
        else
            select(index);
        state.updateRefText();
        return true;
    }

    public boolean canContinue()
    {
        state.getView().moveCursorByWheel(this, getMouseX(), getMouseY());
        select(locate());
        state.updateRefText();
        return true;
    }

    /**
     * Dragging along column headers scrolls only sideways, and along row headers only vertically.
     */
    public boolean canScrollHorizontally()
    {
        return columns;
    }

    public boolean canScrollVertically()
    {
        return !columns;
    }

    private int locate()
    {
        state.getLayout().markRangeDirty(getMouseX(), getMouseY(), cell, true, true);
        return columns ? cell.col : cell.row;
    }

    /**
     * Makes the columns (or rows) from first to index, in either order, the active range.
     */
    private void select(int index)
    {
        int low = Math.min(first, index), high = Math.max(first, index);
        BorderSet selection = state.getSelection();
        if (columns)
            selection.updateFull(0, low, 1073741823, high, 0, first, 0, first);
        else
            selection.updateFull(low, 0, high, 32767, first, 0, first, 0);
    }
}
