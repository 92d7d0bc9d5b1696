package com.quavivan.calc;

// ZTEST: one-tailed p-value P(Z > (sampleMean - mu) / (s / sqrt(n))); s is the
// sample standard deviation unless a known sigma is used
class ZTestCollector extends NumericAggregate {
    boolean useKnownSigma;
    int count;
    double sum, sumSquares;
    /**
     * When useKnownSigma is false, result overwrites sigma with the estimate.
     */
    double sigma, mean;
    DistributionFunction normal;

    // accumulate Σx, Σx^2 and the count
    void accumulate(double v) { sum += v; sumSquares += v * v; ++count; }

    void result(Operand res) {
        // leave an error result as is, else check there are enough values
        if (res.type == 4) return;
        // A known sigma needs one value. An estimated s needs two, because n − 1 divides.
        if (count <= 0 || !useKnownSigma && count <= 1) {
            res.setError((short) 2);
            return;
        }
        // count is at least 1 here, so the division is defined.
        double sampleMean = sum / count;

        // else s = sqrt((n(Σx^2) - (Σx)^2) / (n(n - 1)))
        if (!useKnownSigma) sigma = Math.sqrt(
            (count * sumSquares - sum * sum) / (count * (double) (count - 1)));
        // For mean 12, mu 10, sigma 4 and n 16: z = 2 / (4/4) = 2, so p ≈ 0.023.
        double deviation = (sampleMean - mean) / (sigma / Math.sqrt(count));
        double cumulative = DistributionFunction.normalCdf(deviation);
        // One minus the lower tail gives the upper tail: z = 0 gives 0.5.
        double p = 1.0 - cumulative;
        res.type = 1;
        res.number = p;
    }

    /**
     * sigma, mean and useKnownSigma are left unchanged.
     */
    void resetState() { count = 0; sum = sumSquares = 0.0; }
}
