/*
 * Shared counter for the counting aggregates; result reports it as an integer.
 */
package com.quavivan.calc;

abstract class CountBase extends AggregateBase
{
    int count;

    void result(Operand dest)
    {
        dest.setInteger(count);
    }

    void resetState()
    {
        count = 0;
    }
}
