/*
 * Opcode-3 token that pushRelNode appends for operator id 3 when no fusion applies; evaluation
 * calls addTop and continues with the next token.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;

public class BlankNode extends FormulaToken {
    public BlankNode(int pos) {
        super((short) 3, pos);
    }

    public FormulaToken copy(CopyContext target) {
        return new BlankNode(this.index);
    }

    public FormulaToken evaluate(EvalContext ctx) {
        ctx.addTop();
        return this.next;
    }
}
