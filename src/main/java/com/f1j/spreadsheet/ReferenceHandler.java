package com.f1j.spreadsheet;

import com.elrevia.paint.Bounds;
import com.elrevia.paint.Canvas;

/**
 * Picks a reference with the mouse while a formula is typed: the cells pressed and dragged over
 * become the selection, and ViewState.updateRefText writes their reference into the formula.
 * While tracking, the picked range is outlined on the sheet.
 */
class ReferenceHandler extends CursorHandler
{
    /**
     * Set by begin and cleared by canFinish and cancel; paintOverlay draws only while it is set.
     */
    private boolean tracking;
    private Bounds outline = new Bounds();

    ReferenceHandler(ViewState state)
    {
        super(state);
    }

    /**
     * Claims the pointer only while a formula is being typed in an active session, and then only
     * where CursorHandler would as well.
     */
    public boolean isEditing()
    {
        return state.activeSession != null && state.activeSession.isFormulaInput() && super.isEditing();
    }

    public boolean begin()
    {
        tracking = true;
        return super.begin();
    }

    /**
     * Repaints so the outline drawn while tracking goes away. The release is always accepted.
     */
    public boolean canFinish()
    {
        tracking = false;
        state.getView().markDirty();
        return true;
    }

    boolean isTracking()
    {
        return tracking;
    }

    void cancel()
    {
        tracking = false;
        state.getView().markDirty();
    }

    /**
     * Outlines the active range of the selection while a reference is being picked.
     */
    void paintOverlay(ViewState owner, Canvas canvas)
    {
        if (!tracking)
            return;
        CellRange range = owner.getSelection().activeRange();
        // The outline is drawn only when hitTestRange fills it and reports success.
        if (owner.getLayout().hitTestRange(range.firstCol, range.firstRow, range.lastCol, range.lastRow, outline, true, true))
            canvas.drawRect(outline.left, outline.top, outline.getWidth(), outline.getHeight());
    }
}
