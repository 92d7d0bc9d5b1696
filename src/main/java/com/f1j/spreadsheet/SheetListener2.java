/*
 * Callbacks for sheet switching, object moves and selection, sheet closing, and finished
 * recalculation or refresh.
 */
package com.f1j.spreadsheet;

public interface SheetListener2 extends Constants {
    void onSheetSwitched();

    void onObjectMoved(GRObject object);

    void onObjectSelected(GRObject object);

    void onSheetClosed();

    void onRecalcDone();

    void onRefreshDone();
}
