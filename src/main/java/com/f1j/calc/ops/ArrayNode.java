/*
 * Opcode-7 token built by CalcEngine.pushRelNode for operator id 7: evaluating it calls powerTop
 * on the context and returns the next token.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;

public class ArrayNode extends FormulaToken {
    public ArrayNode(int pos) {
        super((short) 7, pos);
    }

    public FormulaToken copy(CopyContext target) {
        return new ArrayNode(this.index);
    }

    public FormulaToken evaluate(EvalContext ctx) {
        ctx.powerTop();
        return this.next;
    }
}
