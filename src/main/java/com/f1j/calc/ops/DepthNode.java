/*
 * Opcode-8 token that pushRelNode appends for operator id 8; evaluation calls concatTop on the
 * context and returns the next token.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;

public class DepthNode extends FormulaToken {
    public DepthNode(int pos) {
        super((short) 8, pos);
    }

    public FormulaToken copy(CopyContext target) {
        return new DepthNode(this.index);
    }

    public FormulaToken evaluate(EvalContext ctx) {
        ctx.concatTop();
        return this.next;
    }
}
