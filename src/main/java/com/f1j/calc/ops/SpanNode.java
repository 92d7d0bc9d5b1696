package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;

/**
 * Token for opcode 15; evaluation delegates to the context's span step and continues with the next
 * token.
 */
public class SpanNode extends FormulaToken {
    SpanNode(int pos) {
        super((short) 15, pos);
    }

    public FormulaToken copy(CopyContext target) {
        return new SpanNode(this.index);
    }

    public FormulaToken evaluate(EvalContext ctx) {
        ctx.compareRanges();
        return this.next;
    }
}
