/*
 * Running totals feed a sample standard deviation. The accumulate methods add values, resetState
 * clears the totals and the first error, and result combines them, leaving any result that already
 * has type 4 untouched.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;

// Sample standard deviation from the sum, the sum of squares and the count
class StandardDeviation extends AggregateBase {
    double sum, sumSquares;
    int count;
    short errorCode;

    /**
     * Types 2 and 3 count only when toNumber succeeds, and type 4 or a failed conversion keeps the
     * first error code. Types other than 0 to 4 are ignored.
     */
    void accumulateRef(EvalContext cx, Operand value) {
        if (value.type == 1) {
            sum += value.number;
            sumSquares += value.number * value.number;
            ++count;
        }

        else if ((value.type == 2) || (value.type == 3)) {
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
            sum += value.number;
            sumSquares += value.number * value.number;
            ++count;
        }
    }
    /**
     * Text (type 2) is counted with a contribution of zero. Type 3 adds 1 to both sums when
     * isTruthy holds and otherwise counts as zero.
     */
    void accumulateValue(Group g, FormatSample v) {
        if (v.type == 1) {
            sum += v.number;
            sumSquares += v.number * v.number;
            ++count;
        }
        else if (v.type == 2) ++count;
        else if (v.type == 3) {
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
        if (errorCode != 0)
            res.setError(errorCode);
        else if (count <= 1)
            res.setError((short) 2);

        else {
            // A single value has no sample deviation, which is why it gets error 2 above. Example:
            // 2 and 4 give num = 2·20 − 36 = 4 and √(4/2) = √2. The max keeps rounding from making
            // num negative.
            double num = Math.max(0.0, count * sumSquares - sum * sum);
            double stdev = Math.sqrt(num / (count * (count - 1.0)));
            res.type = 1;
            res.number = stdev;
        }
    }
    void resetState() { sum = sumSquares = 0.0; count = 0; errorCode = 0; }
}
