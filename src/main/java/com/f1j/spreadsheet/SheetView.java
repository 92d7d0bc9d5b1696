package com.f1j.spreadsheet;

/**
 * Bounds, type and state of a sheet view, with copy, evaluation and reset hooks.
 */
public interface SheetView {
    SheetView copyFor(CopyContext context);

    int getFirstRow();

    int getLastRow();

    int getFirstCol();

    int getLastCol();

    int getType();

    boolean isEmpty();

    boolean isLocked();

    /**
     * True for a shared formula, whose first token holds the block of cells that share it (the
     * block is set through evaluate).
     */
    boolean isSimpleRef();

    void evaluate(CalcEngine engine, int row1, int col1, int row2, int col2);

    void reset();
}
