package com.f1j.spreadsheet;

import com.grid.mvc.InputHandler;
import com.elrevia.paint.Bounds;

/**
 * A press on the corner box where the row and column headers meet selects the whole sheet.
 */
class SheetSelectHandler extends InputHandler
{
    ViewState state;
    private Bounds area = new Bounds();

    SheetSelectHandler(ViewState state)
    {
        super(state, (short) 0, true);
        this.state = state;
    }

    public boolean isEditing()
    {
        return state.getLayout().getCellBounds(area) && area.contains(getMouseX(), getMouseY());
    }

    public boolean begin()
    {
        super.begin();
        // The selection is replaced before updateRefText, so the reference text matches the
        // whole-sheet range.
        state.getSelection().updateFull(0, 0, 1073741823, 32767, 0, 0, 0, 0);
        state.updateRefText();
        return true;
    }
}
