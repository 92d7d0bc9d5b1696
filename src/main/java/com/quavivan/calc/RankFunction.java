/*
 * Squares the coefficient the base class leaves in the first argument; an error result passes
 * through unchanged.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;

// Square of the correlation coefficient
class RankFunction extends RegressionSums {
    public void evaluate(EvalContext cx, Operand[] args, int location) {
        super.evaluate(cx, args, location);
        FormatSample r = args[location];
        if (r.type == 1) r.number *= r.number;
    }
}
