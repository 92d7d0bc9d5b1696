/*
 * Contract for aggregates fed plain doubles through accumulate, then read with result and cleared
 * with resetState.
 */
package com.quavivan.calc;

import com.elrevia.util.Obj;

abstract class NumericAggregate extends Obj
{
    abstract void accumulate(double value);

    abstract void result(Operand dest);

    abstract void resetState();
}
