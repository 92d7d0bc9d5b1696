package com.quavivan.calc;

import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;
import com.elrevia.util.TextBuffer;

/**
 * The complex number functions, which FormulaFunction creates with the other add-in groups
 * (Mapper entry 54): ImProduct folds its arguments through ComplexProductFunc and ImSum through
 * Accumulator. A complex number is text such as "3+4i", "-2.5j" or "7": parse leaves the real
 * part, the imaginary part and the suffix (1 for i, 2 for j, 0 for none) in row 0 of a 1x3 grid,
 * and format writes such a grid back as text.
 */
public class ComplexNumbers extends FormulaFunction {
    byte code;

    ComplexNumbers(byte code, String name) {
        super(name, -1, true, 255, 1, 29);
        this.code = code;
    }

    /**
     * Codes 0 and 1 select the branch taken in evaluate.
     */
    ComplexNumbers() {
        FormulaFunction function = new ComplexNumbers((byte) 0, "ImProduct");
        function.setAllArgsValue();
        function.flags = 4128;
        function = new ComplexNumbers((byte) 1, "ImSum");
        function.setAllArgsValue();
        function.flags = 4128;
    }

    public void evaluate(EvalContext context, int argCount) {
        if (this.code == 0) {
            // Each helper is made once per context and then bound again on every call with the
            // argument count and the top slot.
            if (context.aggregateA == null) {
                context.aggregateA = new ComplexProductFunc();
            }
            ((ComplexProductFunc) context.aggregateA).bind(context, argCount, context.top.slot);
        } else {
            if (context.aggregateB == null) {
                context.aggregateB = new Accumulator();
            }
            ((Accumulator) context.aggregateB).attach(context, argCount, context.top.slot);
        }
    }

    static boolean parse(EvalContext cx, FormatSample value, Operand into) {
        // Whitespace around the text is dropped before parsing.
        String text = value.text.toString().trim();
        int suffix = 0;
        double real = 0.0;
        double imag = 0.0;
        try {
            if (text.endsWith("i") || text.endsWith("j")) {
                suffix = text.endsWith("i") ? 1 : 2;
                String body = text.substring(0, text.length() - 1);
                // The rightmost sign separates the real part from the imaginary one: for "3+4i"
                // the body "3+4" splits at index 1 into 3 and "+4".
                int split = Math.max(body.lastIndexOf('+'), body.lastIndexOf('-'));
                // A sign right after an exponent mark belongs to the exponent.
                while (split > 0 && (body.charAt(split - 1) == 'e' || body.charAt(split - 1) == 'E')) {
                    // For "2e-3i" no earlier sign exists, so split becomes -1 and the whole body,
                    // 0.002, is the imaginary part.
                    split = Math.max(body.lastIndexOf('+', split - 1), body.lastIndexOf('-', split - 1));
                }
                String imagText = split < 0 ? body : body.substring(split);
                // A split at 0 is a leading sign, so "-2.5j" has real part 0 and imaginary part
                // -2.5.
                if (split > 0) {
                    real = Double.parseDouble(body.substring(0, split));
                }
                // A bare or signed suffix means a unit part: "i" gives 1 and "3-i" gives -1.
                imag = imagText.length() == 0 || imagText.equals("+") ? 1.0
                        : imagText.equals("-") ? -1.0 : Double.parseDouble(imagText);
            } else {
                real = Double.parseDouble(text);
            }
        } catch (NumberFormatException e) {
            return false;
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

    /**
     * Arguments that mix the suffixes i and j give error 3.
     */
    static void format(Operand res, Operand parts, EvalContext cx) {
        FormatSample[] row = parts.grid.getRow(0);
        double real = row[0].number;
        double imag = row[1].number;
        if (row[2].number == 3.0) {
            res.setError((short) 3);
            return;
        }
        Group group = cx.engine.recalcLock;
        TextBuffer text = new TextBuffer();
        // The real part is written when it is nonzero or when both parts are zero, so 0 and 0 give
        // "0".
        if (real != 0.0 || imag == 0.0) {
            group.formatNumber(real, text, '.');
        }
        if (imag != 0.0) {
            // A positive imaginary part needs '+' only after a real part: 3 and 4 give "3+4i",
            // while 0 and 4 give "4i".
            if (imag > 0.0 && real != 0.0) {
                text.append3('+');
            }
            // A unit imaginary part writes only its sign: 3 and -1 give "3-i".
            if (imag == -1.0) {
                text.append3('-');
            } else if (imag != 1.0) {
                group.formatNumber(imag, text, '.');
            }
            // Suffix 0, from a number written without one, is written as i.
            text.append3(row[2].number == 2.0 ? 'j' : 'i');
        }
        res.setText(text.toString());
    }
}
