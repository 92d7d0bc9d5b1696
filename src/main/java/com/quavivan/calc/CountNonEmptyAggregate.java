/*
 * Counts every referenced operand unconditionally, and every literal value except those of type 0.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;

class CountNonEmptyAggregate extends CountBase
{
    void accumulateRef(EvalContext calculation, Operand result)
    {
        count++;
    }

    void accumulateValue(Group dict, FormatSample number)
    {
        if (number.type != 0)
        {
            count++;
        }
    }
}
