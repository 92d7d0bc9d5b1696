package com.quavivan.calc;

// SUMX2PY2: only the accumulated x^2 + y^2 sum is tracked
class SumX2PY2Function extends PairStatistic {
    double total;

    /**
     * For the pair (3,1): 9 + 1 = 10, added to the total.
     */
    void addPair(double x, double y) { total += x * x + y * y; }

    void setResult(Operand result) {
        // leave an error result as is
        if (result.type == 4) return;
        // With no pairs the result is 0 rather than an error.
        double value = total;
        result.type = 1;
        result.number = value;
    }

    void reset() { total = 0.0; }
}
