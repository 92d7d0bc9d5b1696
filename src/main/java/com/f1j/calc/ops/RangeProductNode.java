package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.RelCellRef;
import com.f1j.spreadsheet.CopyContext;

/**
 * Range token built by createNode for references relative in both directions; it pushes through
 * loadOffset.
 */
public class RangeProductNode extends RangeNode {
    public RangeProductNode(int pos) {
        super(pos);
    }

    public FormulaToken copy(CopyContext target) {
        RelCellRef newToken = new RangeProductNode(this.index);
        newToken.set(this.row, this.col, this.relRow, this.relCol);
        return newToken;
    }

    public FormulaToken evaluate(EvalContext ctx) {
        ctx.loadOffset(this.row, this.col);
        return this.next;
    }
}
