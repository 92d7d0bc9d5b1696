package com.quavivan.calc;

// Standard error of the y values predicted by the regression line
class TrendFunction extends RegressionSums {
    void setResult(Operand result) {

        // leave an error result as is
        if (result.type == 4) return;

        // needs at least three pairs
        if (pairCount <= 2) { result.setError((short) 2); return; }
        // e is the share of y's spread explained by the line, and f is what remains.
        double nc = pairCount * sumXY - sumX * sumY;
        // For y 1, 2, 4 at x 1, 2, 3: nc = 9, e = 81/6 = 13.5, f = 63 − 49 − 13.5 = 0.5, so the
        // result is √(0.5/3) ≈ 0.408.
        double e = nc * nc / (pairCount * sumXSquared - sumX * sumX);
        double f = pairCount * sumYSquared - sumY * sumY - e;
        // n(n − 2) leaves two degrees of freedom for slope and intercept.
        double stdError = Math.sqrt(1.0 / (pairCount * (pairCount - 2)) * f);
        result.type = 1;
        result.number = stdError;
    }
}
