/*
 * Callback surface through which the spreadsheet model reports to a view: objects, sheets, single
 * cells and areas to redraw, selection moves, messages, redraw switching and reference resolution,
 * plus access to painter and display. Its single default method, `notifyChange`, forwards to
 * `refreshCell`.
 */
package com.f1j.spreadsheet;

import com.elrevia.paint.GridMetrics;
import com.elrevia.paint.TextPainter;
import com.elrevia.util.F1Exception;
import com.elrevia.util.TextBuffer;

public interface ChangeTracker extends Constants {
    GridMetrics getPainter();

    TextPainter getDisplay();

    void setRedrawEnabled(boolean rerenderGrid);

    void updateObject(GRObject object, boolean selectionChanged, boolean textObject);

    void updateSheet(Sheet sheet, boolean layoutChanged, boolean preserveSelection);

    void refreshCell(int rowId, int colId);

    /**
     * A setting changed: id 8 the sheet's view settings, 2 the book's; the view lays itself out
     * again.
     */
    default void notifyChange(int id, int detail) {
        // `id` and `detail` are passed unchanged as `refreshCell`'s `rowId` and `colId`.
        refreshCell(id, detail);
    }

    void refreshArea(int colId, int rowId, int selectionStartRow, int selectionEndRow, int selectionStartCol,
                     int selectionEndCol, int anchorRow, int anchorCol);

    void removeObject(GRObject object);

    boolean moveSelection(int rowId, int colId, int extendX, int extendY, boolean clearSelection) throws F1Exception;

    void showMessage(String message);

    void repaint();

    short resolveReference(Sheet sheet, int rowId, int colId, short mode, TextBuffer refStart,
                           TextBuffer refEnd);
}
