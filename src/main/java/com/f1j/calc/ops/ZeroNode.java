package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;

/**
 * Token for opcode 10; evaluation delegates to the context's zero step and continues with the next
 * token.
 */
public class ZeroNode extends FormulaToken {
    public ZeroNode(int pos) {
        super((short) 10, pos);
    }

    public FormulaToken copy(CopyContext target) {
        return new ZeroNode(this.index);
    }

    public FormulaToken evaluate(EvalContext ctx) {
        ctx.isLessEqualTop();
        return this.next;
    }
}
