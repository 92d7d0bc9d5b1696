/*
 * Counts numbers only: referenced operands that convert through toNumber, and literal values of
 * type 1.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;

class CountAggregate extends CountBase
{
    void accumulateRef(EvalContext calculation, Operand result)
    {
        if (result.toNumber(calculation)) { count++; }
    }

    void accumulateValue(Group symbolTable, FormatSample number)
    {
        if (number.type == 1)
        {
            count++;
        }
    }
}
