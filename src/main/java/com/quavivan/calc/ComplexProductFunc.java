/*
 * Multiplies every value of a range into one complex product, kept as real and imaginary parts
 * plus a suffix bit set. Plain numbers scale both parts. Text is parsed by ComplexNumbers.parse
 * into row 0 of the scratch operand's grid as real, imaginary and suffix, and then multiplied in.
 * resetState must run first because it sets the product to 1 + 0i; only the first error code seen
 * is kept, and result formats the product back through the same scratch operand.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;

// Product of complex numbers; text arguments are parsed as complex values
// and the result is formatted back through the same helper.
class ComplexProductFunc extends AggregateBase {
    double real, imag;
    int suffix;
    int count;
    short errorCode;
    Operand scratch = new Operand(null, null);
    EvalContext owner;

    /**
     * Keeps the context for accumulateValue, which has no context parameter, and ties the scratch
     * operand to that context and to the engine's recalcLock group before accumulating.
     */
    void bind(EvalContext cx, int range, int count) {
        this.owner = cx;
        this.scratch.context = cx;
        this.scratch.group = cx.engine.recalcLock;
        cx.accumulateCells(this, range, count, false);
    }

    void accumulateRef(EvalContext cx, Operand value) {
        if (value.type == 1) {
            this.real *= value.number;
            this.imag *= value.number;
            ++this.count;
        } else if (value.type == 2) {
            // Text that fails to parse records error 6 unless an earlier error is already kept,
            // and it adds nothing to the product.
            if (!ComplexNumbers.parse(cx, value, this.scratch)) {
                if (this.errorCode == 0) {
                    this.errorCode = 6;
                }
                return;
            }
            FormatSample[] parts = this.scratch.grid.getRow(0);
            // The new real part goes into a temporary because the imaginary update still needs the
            // old real part; e.g. (1+2i)(3+4i) gives 1*3 - 2*4 = -5 and 1*4 + 2*3 = 10.
            double newReal = this.real * parts[0].number - this.imag * parts[1].number;
            this.imag = this.real * parts[1].number + this.imag * parts[0].number;
            this.real = newReal;
            this.suffix |= (int) parts[2].number;
            ++this.count;
        } else if (value.type == 4) {
            if (this.errorCode == 0) this.errorCode = (short) value.number;
        } else if (this.errorCode == 0) {
            this.errorCode = 6;
        }
    }

    void accumulateValue(Group g, FormatSample value) {
        if (value.type == 1) {
            this.real *= value.number;
            this.imag *= value.number;
            ++this.count;
        } else if (value.type == 2) {
            if (!ComplexNumbers.parse(this.owner, value, this.scratch)) {
                if (this.errorCode == 0) this.errorCode = 6;
                return;
            }
            FormatSample[] parts = this.scratch.grid.getRow(0);
            double newReal = this.real * parts[0].number - this.imag * parts[1].number;
            this.imag = this.real * parts[1].number + this.imag * parts[0].number;
            this.real = newReal;
            this.suffix |= (int) parts[2].number;
            ++this.count;
        } else if (value.type == 4) {
            if (this.errorCode == 0) {
                this.errorCode = (short) value.number;
            }
        } else if (this.errorCode == 0) {
            this.errorCode = 6;
        }
    }

    void result(Operand res) {
        if (res.type == 4) return;
        if (this.errorCode != 0) {
            res.setError(this.errorCode);
            return;
        }
        // While the context is marked incomplete, the result is the text 0.
        if (res.context.incomplete) {
            res.setText("0");
            return;
        }
        FormatSample[] parts = this.scratch.createGrid(1, 3).getRow(0);
        parts[0].type = 1;
        parts[0].number = this.real;
        parts[1].type = 1;
        parts[1].number = this.imag;
        parts[2].type = 1;
        parts[2].number = this.suffix;
        ComplexNumbers.format(res, this.scratch, this.owner);
    }

    void resetState() {
        this.real = 1.0;
        this.imag = 0.0;
        this.suffix = 0;
        this.count = 0;
        this.errorCode = 0;
    }
}
