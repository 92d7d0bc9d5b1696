/*
 * Adds the square of each value and reports the total as a number; for example, 3 and 4 give 9 +
 * 16 = 25.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;

final class SumOfSquaresAggregate extends NumericAggregate
{
    double sumOfSquares;

    void accumulate(double value)
    {
        sumOfSquares += value * value;
    }

    void result(Operand dest)
    {
        double value = sumOfSquares;
        ((FormatSample)dest).type = 1;
        ((FormatSample)dest).number = value;
    }

    void resetState()
    {
        sumOfSquares = 0.0;
    }
}
