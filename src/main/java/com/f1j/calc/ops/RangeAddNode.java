package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.RelCellRef;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.FormatSample;

/**
 * Fused add for a fully relative reference; it reads the cell through resolveOffset rather than
 * the absolute lookup.
 */
public class RangeAddNode extends RangeSumNode {
    public RangeAddNode(int pos) {
        super(pos);
    }

    public FormulaToken copy(CopyContext target) {
        RelCellRef newToken = new RangeAddNode(this.index);
        newToken.set(this.row, this.col, this.relRow, this.relCol);
        return newToken;
    }

    public FormulaToken evaluate(EvalContext ctx) {
        FormatSample data = ctx.resolveOffset(this.row, this.col);
        // A missing cell adds nothing, and the stack top is assumed to already hold a number since
        // its type is not checked.
        if (data != null) {
            ((FormatSample) ctx.top).number += data.number;
        }

        return this.next;
    }
}
