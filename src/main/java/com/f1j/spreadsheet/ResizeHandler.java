package com.f1j.spreadsheet;

import com.grid.mvc.InputHandler;
import com.elrevia.paint.Bounds;
import com.elrevia.util.F1Exception;

/**
 * Resizes a column or a row by dragging the border after it in the header. The border follows the
 * pointer; the new size is applied on release, or at each step of the drag when live is set.
 */
class ResizeHandler extends InputHandler
{
    ViewState state;
    private boolean live;
    private Bounds area = new Bounds();
    private boolean columns;
    private int index;
    private int start;
    private int pixels;

    ResizeHandler(ViewState state, boolean live)
    {
        super(state, (short) 0, true);
        this.state = state;
        this.live = live;
    }

    /**
     * The pointer is within two pixels of the far edge of a column (in the column header) or of a
     * row (in the row header).
     */
    public boolean isEditing()
    {
        SheetPainter layout = state.getLayout();
        int x = getMouseX(), y = getMouseY();
        // The column test comes first, so a point that lies in both areas resizes a column.
        if (layout.getVisibleRect(area) && area.contains(x, y))
        {
            columns = true;
            kind = 11;
            return findEdge(layout.colAxis, x);
        }
        if (layout.getRowHeaderBounds(area) && area.contains(x, y))
        {
            columns = false;
            kind = 10;
            return findEdge(layout.rowAxis, y);
        }
        return false;
    }

    private boolean findEdge(AxisLayout axis, int position)
    {
        // Only entries from segmentCount up to segmentsUsed are searched. An edge is hit within 2
        // pixels either way, a 5-pixel band, and the first match wins.
        for (int i = axis.segmentCount; i < axis.segmentsUsed; i++)
        {
            AxisEntry entry = axis.segments[i];
            if (position >= entry.end - 2 && position <= entry.end + 2)
            {
                index = entry.index;
                start = entry.start;
                // Both ends count: start 10 and end 29 give 20 pixels.
                pixels = entry.end - entry.start + 1;
                return true;
            }
        }
        return false;
    }

    public boolean begin()
    {
        super.begin();
        return true;
    }

    public boolean canContinue()
    {
        int position = columns ? getMouseX() : getMouseY();
        // The size runs from the fixed start to the pointer, both included. A pointer more than
        // one pixel before start gives 0, not a negative size.
        int size = position - start + 1;
        pixels = size < 0 ? 0 : size;
        if (live)
            apply();
        return true;
    }

    public boolean canFinish()
    {
        apply();
        return true;
    }

    public boolean canScrollHorizontally()
    {
        return false;
    }

    public boolean canScrollVertically()
    {
        return false;
    }

    /**
     * The width (or height) keeps its units: the stored size is scaled by the ratio of the new
     * pixel size to the shown one. A hidden or empty size falls back to the sheet default.
     */
    private void apply()
    {
        Sheet sheet = state.getCurrentSheet();
        HeaderSizer sizer = columns ? state.getLayout().colSpans : state.getLayout().rowSpans;
        int shown = sizer.sizeInPixels(index);
        int stored = columns ? sheet.getColWidth(index) : sheet.getRowHeight(index);
        // Dividing by 1 with the default size makes the result default * pixels.
        if (shown <= 0)
        {
            shown = 1;
            stored = columns ? sheet.getDefaultColWidth() : sheet.getDefaultRowHeight();
        }
        // The product is taken in long so a large stored size times pixels cannot overflow int.
        // For example, stored 2560, shown 64 and pixels 96 give 3840.
        int size = (int) ((long) stored * pixels / shown);
        try
        {
            if (columns)
                state.getCellWriter().applyStyle(index, index, size, false);
            else
                state.getCellWriter().applyStyleFlags(index, index, size, false, false);
        }
        catch (F1Exception e)
        {
            // A failure is shown in the view, and the drag still ends normally.
            state.getView().showException(e);
        }
    }
}
