package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.ReferenceToken;
import com.f1j.spreadsheet.CopyContext;

/**
 * Range token built by createNode for references relative in both directions; it pushes through
 * pushRelative.
 */
public class RangeProductNode extends RangeNode {
    public RangeProductNode(int pos) {
        super(pos);
    }

    public FormulaToken copy(CopyContext target) {
        ReferenceToken newToken = new RangeProductNode(this.index);
        newToken.setReference(this.column, this.row, this.columnRelative, this.rowRelative);
        return newToken;
    }

    public FormulaToken evaluate(EvalContext ctx) {
        ctx.pushRelative(this.column, this.row);
        return this.next;
    }
}
