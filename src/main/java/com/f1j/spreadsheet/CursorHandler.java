package com.f1j.spreadsheet;

import com.grid.mvc.InputHandler;

/**
 * Selects cells with the mouse. A press picks the cell under the pointer: Shift extends the
 * active range to it and Ctrl starts another range there. Dragging extends the active range and
 * scrolls when the pointer passes the edges of the cell area.
 */
class CursorHandler extends InputHandler
{
    ViewState state;
    CellLocator cell = new CellLocator();

    CursorHandler(ViewState state)
    {
        super(state, (short) 0, true);
        this.state = state;
    }

    /**
     * The pointer is over the cells, past the row and column headers.
     */
    public boolean isEditing()
    {
        SheetPainter layout = state.getLayout();
        return getMouseX() > layout.colAxis.lastIndex && getMouseY() > layout.rowAxis.lastIndex;
    }

    public boolean begin()
    {
        super.begin();
        locate();
        // Ctrl together with Shift behaves like Shift alone: the active range is extended instead
        // of a new range being added.
        if (isCtrlDown() && !isShiftDown())
            state.getSelection().addArea(cell.row, cell.col, cell.row, cell.col);
        else
            state.selectCell(cell.row, cell.col, isShiftDown(), true);
        // The reference text is refreshed after every selection change so it follows the press and
        // the drag.
        state.updateRefText();
        return true;
    }

    public boolean canContinue()
    {
        state.getView().moveCursorByWheel(this, getMouseX(), getMouseY());
        locate();
        // Extending on every move keeps the anchor set at the press and moves only the far corner.
        state.selectCell(cell.row, cell.col, true, true);
        state.updateRefText();
        return true;
    }

    /**
     * Finds the cell under the pointer; a pointer outside the cells maps to the nearest one.
     */
    void locate()
    {
        state.getLayout().markRangeDirty(getMouseX(), getMouseY(), cell, true, true);
    }
}
