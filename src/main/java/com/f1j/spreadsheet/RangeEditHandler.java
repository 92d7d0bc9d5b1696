package com.f1j.spreadsheet;

import com.grid.mvc.InputHandler;
import com.elrevia.util.F1Exception;

/**
 * Draws a new object while the controller is in a drawing mode (the mode is the object type: line,
 * rectangle, oval, button, ...). The press anchors one corner, dragging moves the other, and the
 * release places the object and returns to the normal mode. A polygon takes one point per press
 * until it is closed.
 */
class RangeEditHandler extends InputHandler
{
    ViewState state;
    GRObject object;
    int pressX, pressY;

    RangeEditHandler(ViewState state)
    {
        super(state, (short) 9, true);
        this.state = state;
    }

    public boolean isEditing()
    {
        SheetPainter layout = state.getLayout();
        // The handler is active only in a non-zero mode and with the pointer beyond the lastIndex
        // of both axes.
        return state.getMode() != 0 && getMouseX() > layout.colAxis.lastIndex && getMouseY() > layout.rowAxis.lastIndex;
    }

    public boolean begin()
    {
        super.begin();
        pressX = getMouseX();
        pressY = getMouseY();
        try
        {
            // An unfinished object of the same type is reused, so a polygon keeps collecting
            // points across presses.
            if (object == null || object.getType() != state.getMode())
                object = ((SheetImpl) state.getCurrentSheet()).createObject(state.getMode());
            // selectAt returning true ends the object, as when a polygon is closed near its first
            // point.
            if (object.selectAt(state, pressX, pressY))
                finish();
        }
        catch (F1Exception e)
        {
            object = null;
            state.getView().showException(e);
            return false;
        }
        return true;
    }

    /**
     * Content that scrolls by dx, dy carries the press point with it.
     */
    public void scrolled(int dx, int dy)
    {
        pressX += dx;
        pressY += dy;
    }

    public boolean canContinue()
    {
        if (object != null)
            object.onDrag(state, getMouseX() - pressX, getMouseY() - pressY);
        return true;
    }

    public boolean canFinish()
    {
        // A polygon is not finished on release. It ends only when selectAt returns true.
        if (object != null && object.getType() != GRObject.ePolygon)
        {
            object.drop(state, getMouseX() - pressX, getMouseY() - pressY);
            finish();
        }
        return true;
    }

    private void finish()
    {
        object = null;
        state.setMode((short) 0);
    }
}
