package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.ReferenceToken;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.FormatSample;

/**
 * Fused subtract for a fully relative reference; it reads the cell through relativeValue.
 */
public class RangeSubNode extends SubtractRange {
    public RangeSubNode(int pos) {
        super(pos);
    }

    public FormulaToken copy(CopyContext target) {
        ReferenceToken newToken = new RangeSubNode(this.index);
        newToken.setReference(this.column, this.row, this.columnRelative, this.rowRelative);
        return newToken;
    }

    public FormulaToken evaluate(EvalContext ctx) {
        FormatSample data = ctx.relativeValue(this.column, this.row);
        // A null cell leaves the stack top unchanged, acting as subtracting zero.
        if (data != null) {
            ((FormatSample) ctx.top).number -= data.number;
        }

        return this.next;
    }
}
