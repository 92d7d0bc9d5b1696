package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;

/**
 * Token for opcode 12; evaluation delegates to the context's row step and continues with the next
 * token.
 */
public class RowNode extends FormulaToken {
    public RowNode(int pos) {
        super((short) 12, pos);
    }

    public FormulaToken copy(CopyContext target) {
        return new RowNode(this.index);
    }

    public FormulaToken evaluate(EvalContext ctx) {
        ctx.isGreaterEqualTop();
        return this.next;
    }
}
