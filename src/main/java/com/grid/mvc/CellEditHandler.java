/*
 * Handles a press in a row strip in one of two ways: a press on the separator just right of the
 * row area starts a drag that moves the separator, and a press on a row edits its text or changes
 * the selection. isEditing is the hit test and must run before the other methods, since it sets
 * dragging, startRow and kind, which canBegin, begin and canContinue read.
 */
package com.grid.mvc;

import com.elrevia.util.F1Exception;
import com.elrevia.util.RscBase;
import com.elrevia.util.TextBuffer;

class CellEditHandler extends InputHandler
{
    ScrollableRowView view;
    int startRow, dragOffset; boolean dragging;

    CellEditHandler(GridController controller)
    {
        super(controller, (short) 3, false);
        this.view = (ScrollableRowView) controller.getOwner();
    }

    public boolean canBegin()
    {
        // Repeats the prompt while setRowText rejects the text, showing each error; a null result
        // from editText counts as cancel. The drag case skips the prompt.
        while (!dragging)
        {
            TextBuffer text = new TextBuffer();
            view.getRowText(startRow, text);
            RscBase rsc = Resources.getResources(view.getModelGroup(),
                view.getAdapter().getUILocale());
            String newText = view.getAdapter().editText(rsc.getString(0),
                text.toString(), 1, 40, -1, -1);
            if (newText == null)
                return true;
            try
            {
                view.setRowText(startRow, newText);
                return true;
            }
            catch (F1Exception ex)
            {
                view.showException(ex);
            }
        }
        return true;
    }

    public boolean begin()
    {
        if (dragging)
        {
            // Keeps the grip offset so the separator does not jump to the pointer when the drag
            // starts.
            dragOffset = getMouseX() - view.contentRight;
            return true;
        }
        // Shift selects the whole range between the pressed row and the selected index, swapped so
        // the bounds rise; pressed 5 and selected 2 give rows 2 to 5.
        if (isShiftDown())
        {
            int row2 = view.getSelectedIndex();
            if (startRow > row2)
            {
                int tmp = startRow;
                startRow = row2;
                row2 = tmp;
            }
            for (int i = 0; i < view.getRowCount(); i++)
                view.setRowSelected(i, i >= startRow && i <= row2);

        }
        else if (isCtrlDown())
        {
            view.selectRow(startRow);
        }
        else
        {
            view.onChange(startRow);
        }
        view.update();
        return true;
    }

    public boolean isEditing()
    {
        int x, y;
        x = getMouseX();
        y = getMouseY();
        kind = 0;
        // The drag zone lies between itemRect's right edge and contentRight, where
        // layoutScrollbars places the separator.
        dragging = y >= view.itemRect.y
            && y < view.itemRect.y
            + view.itemRect.height
            && x >= view.itemRect.x
            + view.itemRect.width
            && x <= view.contentRight;
        if (dragging)
        {
            kind = 3;
            return true;
        }
        int row = view.rowAt(x,y);
        if (row != -1)
            startRow = row;
        if (row == -1)
            return false;
        return true;
    }

    public boolean canContinue()
    {
        if (dragging)
        {
            int x = getMouseX(), y = getMouseY();
            x -= dragOffset;
            int width = view.rectCtrl.width;
            // Maps the pointer to a rounded per-mille ratio of the content width: width 400 and x
            // 100 give (100000 + 200) / 400 = 250, then the result is clamped to 0..1000.
            int i = ((x) * 1000 + width / 2) / width;
            if (i < 0)
                i = 0;
            else if (i > 1000)
                i = 1000;
            if (view.getScrollRatio() != i)
            {
                view.setScrollRatio(i);
                view.layoutScrollbars();
            }
        }
        return true;
    }

}
