/*
 * Literal numeric token with opcode 31. Evaluation advances ctx.top to the next operand slot and
 * stores the value there as type 1, so the constant is pushed rather than written over the current
 * top. Two tokens are sameAs only if the base check passes and their values are equal, which makes
 * NaN never match. The hash mixes in the value truncated to int, and rendering formats it with the
 * engine's recalcLock and the current decimal separator.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.BiffWriter;
import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaText;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.FormatSample;

public class NumberNode extends FormulaToken {
    public double value;

    public NumberNode(double value, int pos) {
        super((short) 31, pos);
        this.value = value;
    }

    public NumberNode(int pos) {
        super((short) 31, pos);
    }

    public FormulaToken copy(CopyContext target) {
        return new NumberNode(this.value, this.index);
    }

    public boolean sameAs(FormulaToken token) {
        if (!super.sameAs(token)) {
            return false;
        } else {
            NumberNode other = (NumberNode) token;
            return this.value != other.value ? false : true;
        }
    }

    public FormulaToken evaluate(EvalContext ctx) {
        FormatSample data = (FormatSample) (ctx.top = ctx.top.next);
        data.type = 1;
        data.number = this.value;
        return this.next;
    }

    public int hashCode() {
        return super.hashCode() * 31 + (int) this.value;
    }

    public void render(FormulaText ctx) {
        ctx.engine.recalcLock.formatNumber(this.value, ctx.buffers[++ctx.bufferIndex], ctx.settings.decimalSep);
    }

    public void write(BiffWriter dest) {
        // values that fit in an unsigned 16-bit integer are written in the short form
        int intValue = (int) this.value & '\uffff';
        // Example: 42.0 masks to 42 and matches, so it is written as byte 30 plus a short; 70000
        // masks to 4464, -1 to 65535 and 2.5 to 2, so none matches and each uses byte 31 plus the
        // full double.
        if ((double) intValue == this.value) {
            dest.writeByte(30);
            dest.writeShort(intValue);
        } else {
            dest.writeByte(31);
            dest.writeDouble(this.value);
        }

    }
}
