/*
 * Reads x from the first argument, fits the line over the arguments after it, and then replaces x
 * with the prediction or with the fit's error code.
 */
package com.quavivan.calc;

// Value predicted by the fitted line: intercept + slope * x
class ForecastFunction extends LinearRegression {
    public void evaluate(EvalContext cx, Operand[] args, int location) {
        Operand arg = args[location];
        if (!arg.toNumber(cx)) return;
        super.evaluate(cx, args, location + 1);
        if (firstCell.type != 4) {
            double y = intercept + slope * arg.number;
            arg.type = 1;
            arg.number = y;
            return;
        }
        arg.setError((short) firstCell.number);
    }
}
