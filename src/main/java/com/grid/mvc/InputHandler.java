package com.grid.mvc;

import com.elrevia.util.Obj;

/**
 * describes an activity following a mouse click on screen.
 */
public class InputHandler
    extends Obj
{
    protected BaseController owner;
    protected short kind;
    protected boolean enabled;
    protected boolean selectable;

    public InputHandler(BaseController owner, short kind,
        boolean selectable)
    {
        this.owner = owner;
        this.kind = kind;
        this.selectable = selectable;
        // A handler starts enabled exactly when it is selectable.
        enabled = selectable;
    }

    public boolean canBegin()
    {
        return true;
    }

    /**
     * Takes focus and updates the view before the activity begins.
     */
    public boolean begin()
    {
        ((BaseController) owner).adapter.requestFocus();
        View2 w = getModel();
        w.update();
        return true;
    }

    public BaseController getOwner()
    {
        return owner;
    }

    public short getKind()
    {
        return kind;
    }

    public View2 getModel()
    {
        return owner.getOwner();
    }

    public int getMouseX()
    {
        return ((BaseController) owner).adapter.getMouseX();
    }

    public int getMouseY()
    {
        return ((BaseController) owner).adapter.getMouseY();
    }

    /**
     * Subclasses return true when the current pointer position should start their activity.
     */
    public boolean isEditing()
    {
        return false;
    }

    public boolean isMouseClick()
    {
        return ((BaseController) owner).adapter.isMouseClick();
    }

    public boolean isCtrlDown()
    {
        return ((BaseController) owner).adapter.isControlDown();
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isSelectable()
    {
        return selectable;
    }

    public boolean isShiftDown()
    {
        return ((BaseController) owner).adapter.isShiftDown();
    }

    public boolean canContinue()
    {
        return true;
    }

    public void onDrag(int x, int y)
    {
    }

    /**
     * The view scrolled its content by dx, dy pixels while this handler was active.
     */
    public void scrolled(int dx, int dy)
    {
    }

    public void setKind(short newKind)
    {
        kind = newKind;
    }

    public boolean canFinish()
    {
        return true;
    }

    public boolean isModal()
    {
        return false;
    }

    /**
     * Whether dragging past the left or right edge of the cells scrolls the view.
     */
    public boolean canScrollHorizontally()
    {
        return true;
    }

    /**
     * Whether dragging past the top or bottom edge of the cells scrolls the view.
     */
    public boolean canScrollVertically()
    {
        return true;
    }

}
