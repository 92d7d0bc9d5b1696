package com.quavivan.calc;

// Population covariance from the regression sums
class ProbabilityFunction extends RegressionSums {
    void setResult(Operand result) {

        // leave an error result as is
        if (result.type == 4) return;

        // no pairs
        if (pairCount <= 0) {
            // No pairs gives error 2; dividing by a zero count would give NaN.
            result.setError((short) 2);
            return;
        }

        // This divides by n, not n − 1. For pairs (1,1) and (2,2): (5 − 9/2) / 2 = 0.25.
        double covar = (sumXY - (sumX * sumY / pairCount)) / pairCount;
        result.type = 1;
        result.number = covar;
    }
}
