package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;

/**
 * Token for opcode 9; evaluation delegates to the context's reset step and continues with the next
 * token.
 */
public class ResetNode extends FormulaToken {
    public ResetNode(int pos) {
        super((short) 9, pos);
    }

    public FormulaToken copy(CopyContext target) {
        return new ResetNode(this.index);
    }

    public FormulaToken evaluate(EvalContext ctx) {
        ctx.isLessTop();
        return this.next;
    }
}
