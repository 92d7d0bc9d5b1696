package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;

/**
 * Token for opcode 20; evaluation delegates to the context's tag step and continues with the next
 * token.
 */
public class TagNode extends FormulaToken {
    public TagNode(int pos) {
        super((short) 20, pos);
    }

    public FormulaToken copy(CopyContext target) {
        return new TagNode(this.index);
    }

    public FormulaToken evaluate(EvalContext ctx) {
        ctx.percentTop();
        return this.next;
    }
}
