package com.quavivan.calc;

// SUMXMY2: sum of the squared differences of paired values
class SumXMY2Function extends PairStatistic {
    double sumSquaredDiff;

    void addPair(double numX, double numY) {
        // For pairs (3,1) and (2,5): 4 + 9 = 13.
        sumSquaredDiff += (numX - numY) * (numX - numY);
    }

    void setResult(Operand result) {
        // leave an error result as is
        if (result.type == 4) return;
        // With no pairs added, the result is 0 rather than an error value.
        double sum = sumSquaredDiff;
        result.type = 1;
        result.number = sum;
    }

    void reset() { sumSquaredDiff = 0.0; }
}
