/*
 * Accumulates values divided by powers of factor = 1 + guess, with the first value undivided:
 * guess 0.1 with values -100 and 110 sums to -100 + 100 = 0. evaluateIterative returns false
 * unless more than one value was accumulated.
 */
package com.quavivan.calc;

class IterativeAggregate extends NumericAggregate
{
    int    count;
    double factor;
    double product;
    double sum;

    void accumulate(double value)
    {
        sum += value / product;
        product *= factor;
        count++;
    }

    void result(Operand dest)
    {
    }

    void resetState()
    {
        count = 0;
        product = 1.0;
        sum = 0.0;
    }

    boolean evaluateIterative(EvalContext calculation, double guess, int maxIterations)
    {
        factor = 1.0 + guess;
        calculation.accumulateNumeric(this, 1, maxIterations);

        if (count <= 1L) { return false; }
        return true;
    }
}
