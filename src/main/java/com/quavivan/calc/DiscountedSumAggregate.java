/*
 * Sums the values, each divided by successive powers of ratio starting at ratio itself. With ratio
 * 1.1, the values 110 and 121 give 100 + 100 = 200.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;

final class DiscountedSumAggregate extends NumericAggregate
{
    double ratio;
    double power;
    double sum;

    void accumulate(double value)
    {
        sum += value / power;
        power *= ratio;
    }

    void result(Operand dest)
    {
        double value = sum;
        ((FormatSample)dest).type = 1;
        ((FormatSample)dest).number = value;
    }

    void resetState()
    {
        power = ratio;
        sum = 0.0;
    }
}
