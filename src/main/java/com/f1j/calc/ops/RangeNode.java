/*
 * Opcode-68 reference token: evaluation calls ctx.loadRef with both coordinates and their relative
 * flags. copy duplicates the position, coordinates and flags, and createNode builds it for
 * absolute or mixed references.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.RelCellRef;
import com.f1j.spreadsheet.CopyContext;

public class RangeNode extends RelCellRef {
    public RangeNode(int pos) {
        super((short) 68, pos);
    }

    public FormulaToken copy(CopyContext target) {
        RelCellRef newToken = new RangeNode(this.index);
        newToken.set(this.row, this.col, this.relRow, this.relCol);
        return newToken;
    }

    public FormulaToken evaluate(EvalContext ctx) {
        ctx.loadRef(this.row, this.relRow, this.col, this.relCol);
        return this.next;
    }
}
