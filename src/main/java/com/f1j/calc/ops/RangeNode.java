package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.ReferenceToken;
import com.f1j.spreadsheet.CopyContext;

/**
 * Reference token with opcode 68 that pushes the cell through the absolute or relative lookup
 * chosen by its flags.
 */
public class RangeNode extends ReferenceToken {
    public RangeNode(int pos) {
        super((short) 68, pos);
    }

    public FormulaToken copy(CopyContext target) {
        ReferenceToken newToken = new RangeNode(this.index);
        newToken.setReference(this.column, this.row, this.columnRelative, this.rowRelative);
        return newToken;
    }

    public FormulaToken evaluate(EvalContext ctx) {
        // Relative flags are passed along so the context resolves each axis on its own.
        ctx.pushCell(this.column, this.columnRelative, this.row, this.rowRelative);
        return this.next;
    }
}
