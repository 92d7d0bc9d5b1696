package com.quavivan.calc;

// Correlation coefficient from the sums ΣX, ΣY, Σ(X²), Σ(Y²) and ΣXY
class RegressionSums extends PairStatistic {
    double sumX, sumY, sumXSquared, sumYSquared, sumXY;

    /**
     * The order is y, then x.
     */
    void addPair(double y, double x) {
        sumX += x; sumY += y;
        sumXSquared += x * x;
        sumYSquared += y * y;
        sumXY += y * x;
    }

    /**
     * A non-positive spread product means x or y is constant, and the division would fail. For x =
     * 1, 2, 3 and y = 2, 4, 6: 12 / sqrt(6·24) = 1.
     */
    void setResult(Operand result) {

        // leave an error result as is
        if (result.type == 4) return;

        // no pairs, or no spread in x or y
        if (pairCount <= 0 || ((pairCount * sumXSquared - sumX * sumX)
            * (pairCount * sumYSquared - sumY * sumY)) <= 0.0) {
            result.setError((short) 2);
            return;
        }

        // correlation between x and y
        double coefficient = (pairCount * sumXY - sumX * sumY)
            / Math.sqrt((pairCount * sumXSquared - sumX * sumX)
            * (pairCount * sumYSquared - sumY * sumY));
        result.type = 1;
        result.number = coefficient;
    }

    void reset() { sumX = sumY = sumXSquared = sumYSquared = sumXY = 0.0; }
}
