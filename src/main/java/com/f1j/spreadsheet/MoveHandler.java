package com.f1j.spreadsheet;

import com.grid.mvc.InputHandler;
import com.elrevia.paint.Bounds;

/**
 * Selects, moves and resizes drawing objects. A press on an object selects it (Shift or Ctrl add
 * it to the selection); dragging its body moves it and dragging one of its handles resizes it.
 * The object takes its new place on release.
 */
class MoveHandler extends InputHandler
{
    ViewState state;
    ControlBinding binding;
    GRObject pressed;
    int pressX, pressY;

    MoveHandler(ViewState state)
    {
        super(state, (short) 13, true);
        this.state = state;
    }

    public boolean isEditing()
    {
        binding = findBinding(getMouseX(), getMouseY());
        return binding != null;
    }

    /**
     * Returns the binding of the topmost object under the point. A selected object is also hit on
     * its handles, which set the cursor kind.
     */
    ControlBinding findBinding(int x, int y)
    {
        ControlBinding hit = null;
        for (ControlBinding b = state.getLayout().overlays; b != null; b = b.next)
        {
            Bounds r = b.bounds;
            // Reset before each test, since a hit test may set the kind through this handler.
            kind = 13;
            if (b.object.hitTestCell(state, r.getWidth(), r.getHeight(), x - r.left, y - r.top, state.getSelection().hasObject(b.object), this))
                hit = b;
        }
        // After the loop the kind belongs to the last object tested, so the hit is tested again to
        // set its own kind.
        if (hit != null)
        {
            Bounds r = hit.bounds;
            kind = 13;
            hit.object.hitTestCell(state, r.getWidth(), r.getHeight(), x - r.left, y - r.top, state.getSelection().hasObject(hit.object), this);
        }
        return hit;
    }

    /**
     * A control that is not selected takes the click itself; Shift or Ctrl selects it.
     */
    public boolean canBegin()
    {
        // Charts are never treated as controls here, so a press always selects or moves them.
        return binding != null && !(binding.object.isControl() && binding.object.getType() != GRObject.eChart
                && !state.getSelection().hasObject(binding.object) && !state.isExtendSelection());
    }

    public boolean begin()
    {
        super.begin();
        // pressed stays null for an object that takes its own click, so canContinue drags nothing.
        pressed = canBegin() ? binding.object : null;
        if (pressed == null)
            return false;
        pressX = getMouseX();
        pressY = getMouseY();
        pressed.restoreRect(state, binding.bounds, pressX, pressY);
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
        if (pressed != null)
            pressed.onDrag(state, getMouseX() - pressX, getMouseY() - pressY);
        return pressed != null;
    }

    public boolean canFinish()
    {
        // A press that another handler took (the view took the input on it, or a drawing ended
        // on it) begins here, as a click with no movement.
        if ((binding == null || pressed != binding.object) && !begin())
            return false;
        // The offset is measured from the press, so a press at 100,50 and a release at 130,40
        // commits 30,-10.
        pressed.dragAndCommit(state, getMouseX() - pressX, getMouseY() - pressY);
        // Cleared so that the next release without its own press goes through begin again.
        pressed = null;
        return true;
    }
}
