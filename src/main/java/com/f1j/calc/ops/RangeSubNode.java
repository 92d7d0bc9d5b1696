/*
 * Evaluation subtracts the resolved cell's number from the number on top of the stack, passing
 * only row and column to resolveOffset without the relative flags. When no cell is returned, the
 * top is left as it was. copy keeps the position, coordinates and flags.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.RelCellRef;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.FormatSample;

/**
 * Fused subtract for a fully relative reference; it reads the cell through resolveOffset.
 */
public class RangeSubNode extends SubtractRange {
    public RangeSubNode(int pos) {
        super(pos);
    }

    public FormulaToken copy(CopyContext target) {
        RelCellRef newToken = new RangeSubNode(this.index);
        newToken.set(this.row, this.col, this.relRow, this.relCol);
        return newToken;
    }

    public FormulaToken evaluate(EvalContext ctx) {
        FormatSample data = ctx.resolveOffset(this.row, this.col);
        if (data != null) {
            ((FormatSample) ctx.top).number -= data.number;
        }

        return this.next;
    }
}
