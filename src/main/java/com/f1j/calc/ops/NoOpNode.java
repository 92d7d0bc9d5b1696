/*
 * Opcode-18 token that pushRelNode appends for operator id 18; evaluation leaves the context
 * untouched and only passes control to the next token.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;

public class NoOpNode extends FormulaToken {
    public NoOpNode(int pos) {
        super((short) 18, pos);
    }

    public FormulaToken copy(CopyContext target) {
        return new NoOpNode(this.index);
    }

    public FormulaToken evaluate(EvalContext ctx) {
        return this.next;
    }
}
