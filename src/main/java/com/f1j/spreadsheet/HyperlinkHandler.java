package com.f1j.spreadsheet;

/**
 * A button whose name holds a link shows the hand cursor where it takes its own click (not
 * selected, no Shift or Ctrl), and the click is reported to the listeners as an object click,
 * which opens the link.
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
        // Only an object that takes its own click qualifies; when canBegin holds, a press selects
        // or moves it instead.
        if (!super.isEditing() || super.canBegin())
            return false;
        String name = binding.object.getName();
        // Set again after the hit test, which may change kind through this handler.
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
