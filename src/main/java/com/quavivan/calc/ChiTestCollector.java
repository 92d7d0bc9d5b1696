package com.quavivan.calc;

// Chi-square statistic Σ((x - y)^2 / y) over the pairs; a zero expected
// value y sets a flag instead of being added
class ChiTestCollector extends PairStatistic {
    double statistic;
    short flag;

    /**
     * The flag survives until reset, and later pairs keep adding, so a zero in the middle does not
     * stop the sum.
     */
    void addPair(double x, double y) {
        // Only the first zero expected value sets flag 2, and that pair adds nothing.
        if (y == 0.0) {
            if (flag == 0) flag = 2;
        }
        else {
            double diff = x - y;
            // For x = 5 and y = 4: 1/4 = 0.25.
            statistic += diff * diff / y;
        }
    }

    void setResult(Operand result) {}

    void reset() { statistic = 0.0; flag = 0; }
}
