/*
 * Combines logical values into an AND result when useAllMode is set, or an OR result otherwise. It
 * reports error code 3 when nothing usable was seen or any error was met.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;

class LogicalAggregate extends AggregateBase
{
    boolean allTrue;
    boolean anyTrue;
    boolean hasValue;
    boolean hasError;
    boolean useAllMode;

    LogicalAggregate(boolean useAllMode)
    {
        this.useAllMode = useAllMode;
    }

    void accumulateRef(EvalContext calculation, Operand result)
    {
        // An operand that fails toBoolean marks the whole result as an error.
        if (result.toBoolean(calculation))
        {
            boolean truth = result.isNonZero();
            allTrue &= truth;
            anyTrue |= truth;
            hasValue = true;
        }
        else
        {
            hasError = true;
        }
    }

    void accumulateValue(Group dict, FormatSample value)
    {
        // Only types 3 and 1 take part; type 4 marks an error, and every other type is skipped.
        if (value.type != 3 && value.type != 1)
        {
            if (value.type == 4)
            {
                hasError = true;
            }
            return;
        }
        boolean truth = value.isNonZero();
        allTrue &= truth;
        anyTrue |= truth;
        hasValue = true;
    }

    void result(Operand dest)
    {
        if (hasValue && !hasError)
        {
            boolean resValue = useAllMode ? allTrue : anyTrue;

            ((FormatSample)dest).type = 3;
            ((FormatSample)dest).number = resValue ? 1.0 : 0.0;
        }
        else
        {
            dest.setError((short)3);
        }
    }

    void resetState()
    {
        // allTrue starts true and anyTrue false, so each flag only changes on a contrary value.
        allTrue = true;
        anyTrue = false;
        hasValue = false;
        hasError = false;
    }
}
