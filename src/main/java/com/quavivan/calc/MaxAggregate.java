/*
 * Finds the largest accumulated number. hasValue lets the first value win even when it is
 * negative, so -3 and -7 give -3 rather than the initial 0.0. Empty input reports 0.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;

final class MaxAggregate extends NumericAggregate
{
    boolean hasValue;
    double  max;

    void accumulate(double value)
    {
        if (!hasValue || value > max)
        {
            max = value;
            hasValue = true;
        }
    }

    void result(Operand dest)
    {
        double value = max;
        ((FormatSample)dest).type = 1;
        ((FormatSample)dest).number = value;
    }

    void resetState()
    {
        hasValue = false;
        max = 0.0;
    }
}
