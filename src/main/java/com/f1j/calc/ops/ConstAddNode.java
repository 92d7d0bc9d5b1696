/*
 * Token that pushRelNode substitutes when an add follows a constant. Evaluation adds value to the
 * top operand; a non-number is converted first with toNumber, and if that conversion fails the add
 * is skipped. It renders and writes as the constant followed by operator 3, and the +3 in its hash
 * keeps it apart from a plain constant of the same value.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.BiffWriter;
import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaText;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.Operand;
import com.quavivan.calc.TokenRenderer;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.FormatSample;

public class ConstAddNode extends NumberNode {
    public ConstAddNode(int pos) {
        super(pos);
    }

    public FormulaToken copy(CopyContext target) {
        NumberNode newToken = new ConstAddNode(this.index);
        newToken.value = this.value;
        return newToken;
    }

    public FormulaToken evaluate(EvalContext ctx) {
        Operand target = ctx.top;
        if (((FormatSample) target).type == 1 || target.toNumber(ctx)) {
            ((FormatSample) target).number += this.value;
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
