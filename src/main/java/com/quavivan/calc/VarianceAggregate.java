/*
 * Computes a variance from the running count, sum and sum of squares, or its square root when
 * isVariance is false. sampleAdjust is 1 for the n - 1 divisor and 0 for n.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;

final class VarianceAggregate extends NumericAggregate
{
    int     sampleAdjust;
    boolean isVariance;
    int     count;
    double  sum;
    double  sumOfSquares;

    VarianceAggregate(boolean ignoreVariance, boolean isVariance)
    {
        sampleAdjust = ignoreVariance ? 1 : 0;
        this.isVariance = isVariance;
    }

    void accumulate(double value)
    {
        sum += value;
        sumOfSquares += value * value;
        count++;
    }

    void result(Operand dest)
    {
        if (count > sampleAdjust)
        {
            // Computes (n·Σx² − (Σx)²) / (n(n − adjust)), floored at 0 against rounding. For 2 and
            // 4 with adjust 1 this gives (40 − 36) / 2 = 2, and the square root is about 1.414.
            double variance = Math.max(0.0, (count * sumOfSquares - sum * sum) / (count * (count - sampleAdjust)));
            ((FormatSample)dest).type = 1;
            ((FormatSample)dest).number = variance;
            if (isVariance == false)
            {
                ((FormatSample)dest).number = Math.sqrt(((FormatSample)dest).number);
                return;
            }
        }
        else
        {
            // When count is at or below sampleAdjust, the divisor would be zero, so error code 2
            // is reported instead.
            dest.setError((short)2);
        }
    }

    void resetState()
    {
        count = 0;
        sum = 0.0;
        sumOfSquares = 0.0;
    }
}
