package com.quavivan.calc;

import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;
import com.elrevia.util.TextBuffer;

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
     * accumulateValue gets no context, so the context is stored here. The scratch operand is set
     * up before the scan uses it.
     */
    void bind(EvalContext cx, int range, int count) {
        this.owner = cx;
        this.scratch.context = cx;
        this.scratch.group = cx.engine.recalcLock;
        cx.accumulateCells(this, range, count, false);
    }

    void accumulateRef(EvalContext cx, Operand value) {
        // A real number scales both parts.
        if (value.type == 1) {
            this.real *= value.number;
            this.imag *= value.number;
            ++this.count;
        } else if (value.type == 2) {
            // The parse leaves the real part, the imaginary part and the suffix flags in scratch
            // row 0.
            if (!ComplexNumbers.parse(cx, value, this.scratch)) {
                if (this.errorCode == 0) {
                    this.errorCode = 6;
                }
                return;
            }
            FormatSample[] parts = this.scratch.grid.getRow(0);
            // (a+bi)(c+di) = (ac − bd) + (ad + bc)i. The old real is still needed for imag. For
            // example, (1+2i)(3+4i) = −5 + 10i.
            double newReal = this.real * parts[0].number - this.imag * parts[1].number;
            this.imag = this.real * parts[1].number + this.imag * parts[0].number;
            this.real = newReal;
            // Suffix bits are combined across all arguments.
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
        // An incomplete context gives the text "0" without formatting.
        if (res.context.incomplete) {
            res.setText("0");
            return;
        }
        // The product is packed as real, imaginary and suffix for formatting.
        FormatSample[] parts = this.scratch.createGrid(1, 3).getRow(0);
        parts[0].type = 1;
        parts[0].number = this.real;
        parts[1].type = 1;
        parts[1].number = this.imag;
        parts[2].type = 1;
        parts[2].number = this.suffix;
        ComplexNumbers.format(res, this.scratch, this.owner);
    }

    /**
     * The product starts at 1 + 0i, so with no arguments it formats 1.
     */
    void resetState() {
        this.real = 1.0;
        this.imag = 0.0;
        this.suffix = 0;
        this.count = 0;
        this.errorCode = 0;
    }

    /**
     * Complex numbers as text, such as "3+4i", "-2.5j" or "7": parse leaves the real part, the
     * imaginary part and the suffix (1 for i, 2 for j, 0 for none) in row 0 of a 1x3 grid; format
     * writes such a grid back as text.
     */
    static final class ComplexNumbers {
        static boolean parse(EvalContext cx, FormatSample value, Operand into) {
            String text = value.text.toString().trim();
            int suffix = 0;
            double real = 0.0;
            double imag = 0.0;
            if (text.endsWith("i") || text.endsWith("j")) {
                suffix = text.endsWith("i") ? 1 : 2;
                String body = text.substring(0, text.length() - 1);
                int split = Math.max(body.lastIndexOf('+'), body.lastIndexOf('-'));
                // A sign right after an exponent mark belongs to the exponent.
                while (split > 0 && (body.charAt(split - 1) == 'e' || body.charAt(split - 1) == 'E')) {
                    split = Math.max(body.lastIndexOf('+', split - 1), body.lastIndexOf('-', split - 1));
                }
                String imagText = split < 0 ? body : body.substring(split);
                try {
                    if (split > 0) {
                        real = Double.parseDouble(body.substring(0, split));
                    }
                    imag = imagText.length() == 0 || imagText.equals("+") ? 1.0
                            : imagText.equals("-") ? -1.0 : Double.parseDouble(imagText);
                } catch (NumberFormatException e) {
                    return false;
                }
            } else {
                try {
                    real = Double.parseDouble(text);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            FormatSample[] parts = into.createGrid(1, 3).getRow(0);
            parts[0].type = 1;
            parts[0].number = real;
            parts[1].type = 1;
            parts[1].number = imag;
            parts[2].type = 1;
            parts[2].number = suffix;
            return true;
        }

        static void format(Operand res, Operand parts, EvalContext cx) {
            FormatSample[] row = parts.grid.getRow(0);
            double real = row[0].number;
            double imag = row[1].number;
            Group group = cx.engine.recalcLock;
            TextBuffer text = new TextBuffer();
            if (real != 0.0 || imag == 0.0) {
                group.formatNumber(real, text, '.');
            }
            if (imag != 0.0) {
                if (imag > 0.0 && real != 0.0) {
                    text.append3('+');
                }
                if (imag == -1.0) {
                    text.append3('-');
                } else if (imag != 1.0) {
                    group.formatNumber(imag, text, '.');
                }
                text.append3(row[2].number == 2.0 ? 'j' : 'i');
            }
            res.setText(text.toString());
        }
    }
}
