/*
 * Uses the cell-edit handler whenever its hit test finds a row or separator under the mouse, and
 * otherwise the default handler.
 */
package com.grid.mvc;

public class GridController
    extends BaseController
{
    CellEditHandler cellHandler;

    public GridController(ScrollableRowView view)
    {
        super(view);
        cellHandler = new CellEditHandler(this);
    }

    public InputHandler getActiveHandler()
    {
        if (cellHandler.isEditing())
            return activeHandler = cellHandler;
        else
            return super.getActiveHandler();
    }
}
