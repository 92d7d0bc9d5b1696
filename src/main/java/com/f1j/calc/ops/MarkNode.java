/*
 * Opcode-13 token that pushRelNode appends for operator id 13; evaluation calls isGreaterTop on
 * the context and returns the next token.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;

public class MarkNode extends FormulaToken {
    public MarkNode(int pos) {
        super((short) 13, pos);
    }

    public FormulaToken copy(CopyContext target) {
        return new MarkNode(this.index);
    }

    public FormulaToken evaluate(EvalContext ctx) {
        ctx.isGreaterTop();
        return this.next;
    }
}
