/*
 * Opcode-16 token that pushRelNode appends for operator id 16; evaluation calls pushErrorTop on
 * the context and returns the next token.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;

public class CountNode extends FormulaToken {
    public CountNode(int pos) {
        super((short) 16, pos);
    }

    public FormulaToken copy(CopyContext target) {
        return new CountNode(this.index);
    }

    public FormulaToken evaluate(EvalContext ctx) {
        ctx.pushErrorTop();
        return this.next;
    }
}
