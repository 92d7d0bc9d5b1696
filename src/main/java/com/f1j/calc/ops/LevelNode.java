/*
 * Opcode-14 token that pushRelNode appends for operator id 14; evaluation calls isNotEqualTop on
 * the context and then returns the next token.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;

public class LevelNode extends FormulaToken {
    public LevelNode(int pos) {
        super((short) 14, pos);
    }

    public FormulaToken copy(CopyContext target) {
        return new LevelNode(this.index);
    }

    public FormulaToken evaluate(EvalContext ctx) {
        ctx.isNotEqualTop();
        return this.next;
    }
}
