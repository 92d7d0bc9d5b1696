package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.ReferenceToken;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.FormatSample;

/**
 * Fused add for a fully relative reference; it reads the cell through relativeValue rather than
 * the absolute lookup.
 */
public class RangeAddNode extends RangeSumNode {
    public RangeAddNode(int pos) {
        super(pos);
    }

    public FormulaToken copy(CopyContext target) {
        ReferenceToken newToken = new RangeAddNode(this.index);
        newToken.setReference(this.column, this.row, this.columnRelative, this.rowRelative);
        return newToken;
    }

    public FormulaToken evaluate(EvalContext ctx) {
        FormatSample data = ctx.relativeValue(this.column, this.row);
        // A missing cell adds nothing, and the stack top is assumed to already hold a number since
        // its type is not checked.
        if (data != null) {
            ((FormatSample) ctx.top).number += data.number;
        }

        return this.next;
    }
}
