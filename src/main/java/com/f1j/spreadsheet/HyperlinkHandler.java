package com.f1j.spreadsheet;

/**
 * While objects run (display mode 1), a button whose name holds a link shows the hand cursor, and
 * a click on it is reported to the listeners as an object click, which opens the link.
 */
class HyperlinkHandler extends MoveHandler
{
    HyperlinkHandler(ViewState state)
    {
        super(state);
        kind = 12;
    }

    public boolean isEditing()
    {
        if (state.getDisplayMode() != 1 || !super.isEditing())
            return false;
        String name = binding.object.getName();
        kind = 12;
        return binding.object.getType() == GRObject.eButton && name != null && name.length() > 0;
    }

    public boolean begin()
    {
        return true;
    }

    public boolean canContinue()
    {
        return true;
    }

    public boolean canFinish()
    {
        if (binding != null && super.isEditing())
            state.objectMoved(binding.object);
        return true;
    }
}
