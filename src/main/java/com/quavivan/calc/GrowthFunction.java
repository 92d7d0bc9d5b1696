/*
 * Multiplies factor by 1 + x for each numeric value and ignores values of type 0; any other type
 * sets error 3 and stops further updates. For example, factor 1 with 0.1 and 0.2 gives 1.1 * 1.2 =
 * 1.32. resetState clears only the error and leaves factor as it is.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;

final class GrowthFunction extends AggregateBase {
    double factor;
    short error;

    void accumulateRef(EvalContext ctx, Operand operand) {
        this.accumulateValue(ctx.engine.recalcLock, operand);
    }

    void accumulateValue(Group group, FormatSample value) {
        if (this.error == 0) {
            if (value.type == 1) {
                this.factor *= ((double) 1.0F + value.number);
            } else if (value.type != 0) {
                this.error = 3;
            }
        }

    }

    void result(Operand ctx) {
        if (this.error == 0) {
            ((FormatSample) ctx).type = 1;
            ((FormatSample) ctx).number = this.factor;
        } else {
            ctx.setError(this.error);
        }

    }

    void resetState() {
        this.error = 0;
    }
}
