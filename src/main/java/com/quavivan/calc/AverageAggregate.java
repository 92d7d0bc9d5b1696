/*
 * Arithmetic mean: sum and count grow together, so 2, 4 and 9 give 15 / 3 = 5.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;

class AverageAggregate extends NumericAggregate
{
    int    count;
    double sum;

    void accumulate(double value)
    {
        sum += value;
        count++;
    }

    void result(Operand dest)
    {
        // With nothing accumulated, the result is error code 2 instead of a division by zero.
        if (count != 0)
        {
            double avg = sum / count;

            ((FormatSample)dest).type = 1;
            ((FormatSample)dest).number = avg;
        }
        else
        {
            dest.setError((short)2);
        }
    }

    void resetState()
    {
        count = 0;
        sum = 0.0;
    }
}
