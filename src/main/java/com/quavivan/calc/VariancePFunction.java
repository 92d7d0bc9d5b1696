/*
 * Computes the population variance of a range from the count, the sum and the sum of squares,
 * keeping the first error code seen, and reports error 2 when no value was counted.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;

// Population variance from the sum, the sum of squares and the count
class VariancePFunction extends AggregateBase {
    double sum, sumSquares;
    int count;
    short errorCode;

    void accumulateRef(EvalContext cx, Operand value) {
        if (value.type == 1) {
            sum += value.number;
            sumSquares += value.number * value.number;
            ++count;
        }

        else if ((value.type == 2) || (value.type == 3)) {
            // Text and booleans are converted with toNumber; on failure the operand's number
            // becomes the error code and the value adds nothing.
            if (!value.toNumber(cx)) {  // convert the value to a number
                if (errorCode == 0)
                    errorCode = (short) value.number;
                return;
            }
            sum += value.number;
            sumSquares += value.number * value.number;
            ++count;
        }

        else if (value.type == 4) {
            if (errorCode == 0) errorCode = (short) value.number;
            return;
        }

        else if (value.type == 0) {
            // treat empty as numeric zero
            value.number = 0.0;
            // An empty cell counts as a zero value, so it raises n while adding nothing to the
            // sums.
            sum += value.number;
            sumSquares += value.number * value.number;
            ++count;
        }
    }
    void accumulateValue(Group g, FormatSample v) {
        if (v.type == 1) {
            sum += v.number;
            sumSquares += v.number * v.number;
            ++count;
        }
        else if (v.type == 2) ++count;
        else if (v.type == 3) {
            // Among direct values, text counts toward n with no value, and a true boolean adds 1
            // to both sums.
            if (v.isTruthy(g, true)) {
                sum += 1.0;
                sumSquares += 1.0;
            }
            ++count;
        }
        else if (v.type == 4) {
            if (errorCode == 0) errorCode = (short) v.number;
        }
    }

    public void evaluate(EvalContext cx, Operand[] args, int funcLoc, int location) {
        cx.accumulateCells(this, location, funcLoc, true);
    }
    void result(Operand res) {
        if (res.type == 4) return;
        if (this.errorCode != 0) res.setError(this.errorCode);
        else if (count <= 0)
            res.setError((short) 2);
        else {
            // E.g. 2, 4, 6: 3 * 56 - 144 = 24, and 24 / 9 is about 2.667; the clamp keeps a
            // numerator made negative by rounding at zero.
            double n = Math.max(0.0, count * sumSquares - sum * sum);
            double var = n / (count * (double) count);
            res.type = 1;
            res.number = var;
        }
    }
    void resetState() { sum = sumSquares = 0.0; count = 0; errorCode = 0; }
}
