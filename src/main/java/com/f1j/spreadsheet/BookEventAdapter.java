/*
 * Gives empty default bodies for the callbacks of ChangeTracker, SheetListener2 and SheetObserver.
 * Void methods do nothing, the getters return null, moveSelection returns false, and the other
 * boolean and short methods hand back the value passed in. A subclass can override only the
 * callbacks it needs. refreshCell is the one method that calls another, forwarding to refreshArea.
 */
package com.f1j.spreadsheet;

import com.elrevia.paint.GridMetrics;
import com.elrevia.paint.TextPainter;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.TextBuffer;

public class BookEventAdapter extends Obj implements ChangeTracker, SheetListener2, SheetObserver {
    public void refresh() {
    }

    /**
     * No painter is supplied by default, so this returns null.
     */
    public GridMetrics getPainter() {
        return null;
    }

    public TextPainter getDisplay() {
        return null;
    }

    /**
     * Returns handled unchanged, so the default leaves the caller's decision as it was; the text
     * is not touched.
     */
    public boolean applyFormat(TextBuffer text, boolean handled) {
        return handled;
    }

    public void setRedrawEnabled(boolean enabled) {
    }

    public void updateObject(GRObject object, boolean repaint, boolean notify) {
    }

    public void updateSheet(Sheet sheet, boolean repaint, boolean notify) {
    }

    public void onSheetSwitched() {
    }

    public void refreshCell(int col, int row) {
        // Routes a single-cell refresh through refreshArea with fixed extra arguments, so a
        // subclass that overrides refreshArea alone also receives cell refreshes; col and row pass
        // through unchanged.
        this.refreshArea(col, row, 32768, 1073741824, 32768, -2, -2, -2);
    }

    public void refreshArea(int col, int row, int rowSpan, int colSpan, int rowLimit, int colOffset, int rowOffset, int flags) {
    }

    public void onObjectAdded(GRObject object) {
    }

    public void onObjectRemoved(GRObject object) {
    }

    public void onObjectMoved(GRObject object) {
    }

    public void onObjectSelected(GRObject object) {
    }

    public void removeObject(GRObject object) {
    }

    public void onSheetClosed() {
    }

    /**
     * By default no move happens and false is reported.
     */
    public boolean moveSelection(int col1, int row1, int col2, int row2, boolean extend) throws F1Exception {
        return false;
    }

    public void showMessage(String message) {
    }

    public boolean previewFormat(TextBuffer text, boolean handled) {
        return handled;
    }

    public void repaint() {
    }

    /**
     * Returns kind unchanged and writes nothing into either buffer.
     */
    public short resolveReference(Sheet sheet, int col, int row, short kind, TextBuffer text, TextBuffer reference) {
        return kind;
    }

    public void onRecalcDone() {
    }

    public void onRefreshDone() {
    }

    public void onCancelEdit() {
    }

    public boolean onStartEdit(TextBuffer text, boolean handled) {
        return handled;
    }

    public boolean onEndEdit(TextBuffer text, boolean handled) {
        return handled;
    }

    public void onStartRecalc() {
    }

    public void onEndRecalc(boolean interrupted) {
    }

    public void onModified() {
    }

    public void onObjectClicked(GRObject object) {
    }

    public void onObjectDblClicked(GRObject object) {
    }

    public void onObjectGotFocus(GRObject object) {
    }

    public void onObjectLostFocus(GRObject object) {
    }

    public void onObjectValueChanged(GRObject object) {
    }

    public void onSelectionChanged() {
    }

    public void onViewChanged() {
    }

    public void onUpdate() {
    }
}
