/*
 * Fused add that pushRelNode picks when an add follows an array-flagged reference that is not
 * relative in both directions. Evaluation resolves the cell with resolveRef, using both
 * coordinates and their flags, and adds its number to the top operand; a null result leaves the
 * top unchanged. Rendering and writing append operator 3 after the reference.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.BiffWriter;
import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaText;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.RelCellRef;
import com.quavivan.calc.TokenRenderer;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.FormatSample;

public class RangeSumNode extends RangeNode {
    public RangeSumNode(int pos) {
        super(pos);
    }

    public FormulaToken copy(CopyContext target) {
        RelCellRef newToken = new RangeSumNode(this.index);
        newToken.set(this.row, this.col, this.relRow, this.relCol);
        return newToken;
    }

    public FormulaToken evaluate(EvalContext ctx) {
        FormatSample data = ctx.resolveRef(this.row, this.relRow, this.col, this.relCol);
        if (data != null) {
            ((FormatSample) ctx.top).number += data.number;
        }

        return this.next;
    }

    public int hashCode() {
        return super.hashCode() * 31 + 3;
    }

    public void render(FormulaText ctx) {
        super.render(ctx);
        TokenRenderer.render((short) 3, ctx);
    }

    public void write(BiffWriter dest) {
        super.write(dest);
        dest.writeByte(3);
    }
}
