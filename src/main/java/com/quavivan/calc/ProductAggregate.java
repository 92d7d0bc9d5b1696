/*
 * Keeps a running product starting from 1, so 2, 3 and 4 give 24. hasValue makes empty input
 * report 0 rather than the starting 1.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;

final class ProductAggregate extends NumericAggregate
{
    boolean hasValue;
    double  product;

    void accumulate(double value)
    {
        product *= value;
        hasValue = true;
    }

    void result(Operand dest)
    {
        double result = hasValue ? product : 0.0;
        ((FormatSample)dest).type = 1;
        ((FormatSample)dest).number = result;
    }

    void resetState()
    {
        hasValue = false;
        product = 1.0;
    }
}
