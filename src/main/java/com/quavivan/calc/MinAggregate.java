/*
 * Finds the smallest accumulated number. hasValue lets the first value win even when it is
 * positive, so 3 and 7 give 3 rather than the initial 0.0. Empty input reports 0.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;

final class MinAggregate extends NumericAggregate
{
    boolean hasValue;
    double  min;

    void accumulate(double value)
    {
        if (!hasValue || value < min)
        {
            min = value;
            hasValue = true;
        }
    }

    void result(Operand dest)
    {
        double value = min;
        ((FormatSample)dest).type = 1;
        ((FormatSample)dest).number = value;
    }

    void resetState()
    {
        hasValue = false;
        min = 0.0;
    }
}
