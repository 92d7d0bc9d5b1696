/*
 * Accumulator contract: operands go in through accumulateRef, literal values through
 * accumulateValue, result writes the total and resetState clears it.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;

abstract class AggregateBase extends Obj
{
    abstract void accumulateRef(EvalContext calculation, Operand result);

    abstract void accumulateValue(Group dict, FormatSample value);

    abstract void result(Operand dest);

    abstract void resetState();
}
