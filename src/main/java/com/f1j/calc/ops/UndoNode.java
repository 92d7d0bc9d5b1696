package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;

/**
 * Token for opcode 17; evaluation delegates to the context's undo step and continues with the next
 * token.
 */
public class UndoNode extends FormulaToken {
    public UndoNode(int pos) {
        super((short) 17, pos);
    }

    public FormulaToken copy(CopyContext target) {
        return new UndoNode(this.index);
    }

    public FormulaToken evaluate(EvalContext ctx) {
        ctx.concatenateTop();
        return this.next;
    }
}
