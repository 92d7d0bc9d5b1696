/*
 * Opcode-11 token that pushRelNode appends for operator id 11; evaluation calls isEqualTop on the
 * context and returns the next token.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;

public class FrameNode extends FormulaToken {
    public FrameNode(int pos) {
        super((short) 11, pos);
    }

    public FormulaToken copy(CopyContext target) {
        return new FrameNode(this.index);
    }

    public FormulaToken evaluate(EvalContext ctx) {
        ctx.isEqualTop();
        return this.next;
    }
}
