/*
 * Implements statistical distribution, test and counting functions for a formula evaluator, along
 * with the numeric routines they rely on. Each instance carries a one-byte opcode, and the two
 * evaluate overloads switch on it. Arguments are read from consecutive operand slots starting at
 * index, range-checked, and most cases overwrite the first slot with a number or an error code.
 * The numerics are layered: logGamma and gamma feed the regularized incomplete gamma and beta
 * functions, which give the chi-square, Poisson, F, Student t, binomial and beta probabilities,
 * and the quantile routines invert these by bracketing, interpolation and Newton steps. The test
 * functions keep their accumulators on the EvalContext, creating each one the first time it is
 * needed.
 */
package com.quavivan.calc;


public class DistributionFunction extends FormulaFunction
{
    /**
     * Selects the switch case in evaluate. The same value names different functions in the
     * fixed-count and the count-taking overloads, so it only has meaning together with the
     * overload that is called.
     */
    byte m_opCode;

    // Creates one instance for each function id, paired with the opcode used by evaluate.
    DistributionFunction()
    {
        // None of the objects created here are kept in this body, and the instance under
        // construction gets no opcode, so its m_opCode stays at the default 0.
        new DistributionFunction((short) 273, (byte) 0).flags = 4128;
        new DistributionFunction((short) 278, (byte) 1).flags = 4128;
        new DistributionFunction((short) 274, (byte) 2).flags = 4128;
        new DistributionFunction((short) 275, (byte) 3).flags = 4128;
        new DistributionFunction((short) 280, (byte) 4).flags = 4128;
        new DistributionFunction((short) 281, (byte) 5).flags = 4128;
        new DistributionFunction((short) 282, (byte) 6).flags = 4128;
        new DistributionFunction((short) 286, (byte) 7).flags = 4128;
        new DistributionFunction((short) 287, (byte) 8).flags = 4128;
        new DistributionFunction((short) 289, (byte) 9).flags = 4128;
        new DistributionFunction((short) 290, (byte) 10).flags = 4128;
        new DistributionFunction((short) 291, (byte) 11).flags = 4128;
        new DistributionFunction((short) 293, (byte) 12).flags = 4128;
        new DistributionFunction((short) 294, (byte) 13).flags = 4128;
        new DistributionFunction((short) 295, (byte) 14).flags = 4128;
        new DistributionFunction((short) 296, (byte) 15).flags = 4128;
        new DistributionFunction((short) 297, (byte) 16).flags = 4128;
        new DistributionFunction((short) 300, (byte) 17).flags = 4128;
        new DistributionFunction((short) 301, (byte) 18).flags = 4128;
        new DistributionFunction((short) 332, (byte) 19).flags = 4128;
        new DistributionFunction((short) 302, (byte) 20).flags = 4128;
        new DistributionFunction((short) 283, (byte) 21).flags = 4128;
        new DistributionFunction((short) 284, (byte) 22).flags = 4128;
        new DistributionFunction((short) 306, (byte) 23).flags = 4128;
        new DistributionFunction((short) 310, (byte) 24).flags = 4128;
        new DistributionFunction((short) 316, (byte) 25).flags = 4128;
        new DistributionFunction((short) 271, (byte) 26).flags = 4128;
        new DistributionFunction((short) 276, (byte) 27).flags = 4128;
        new DistributionFunction((short) 299, (byte) 28).flags = 4128;
        new DistributionFunction((short) 277, (byte) 29).flags = 4128;
        new DistributionFunction((short) 292, (byte) 30).flags = 4128;
        // The last three entries start again at opcodes 0, 1 and 2, which match the cases of the
        // count-taking evaluate overload rather than the fixed-count one.
        new DistributionFunction((short) 270, (byte) 0).flags = 4128;
        new DistributionFunction((short) 272, (byte) 1).flags = 4128;
        new DistributionFunction((short) 324, (byte) 2).flags = 4128;
    }

    /**
     * Hands the function id to the superclass and stores the opcode that both evaluate switches
     * read.
     */
    DistributionFunction(short id, byte opCode)
    {
        super(id);
        m_opCode = opCode;
    }

    /**
     * Cumulative binomial P(X ≤ successes) for trials draws with success chance p, computed as the
     * regularized incomplete beta I(1-p; trials-successes, successes+1). Neither early exit ever
     * calls betaCdf with a zero first shape: successes equal to trials means certainty, and zero
     * successes reduces to (1-p)^trials. Example: successes 0, trials 3, p 0.5 gives 0.5^3 =
     * 0.125. Callers keep 0 ≤ successes ≤ trials, as BINOMDIST checks.
     */
    public static double binomialCdf(int successes, int trials, double p)
    {
        if (successes == trials)
            return 1.0D;
        double failures = trials - successes;
        if (successes == 0)
            return Math.pow(1.0D - p, failures);
        else
            return betaCdf(failures, successes + 1, 1.0D - p);
    }

    /**
     * betaQuantile returns a point in [0,1], and the linear map lower + result·(upper-lower) moves
     * it onto the requested interval. The map is skipped for the default bounds 0 and 1. Example:
     * a unit quantile of 0.25 with bounds 2 and 6 becomes 2 + 0.25·4 = 3.
     */
    public static double scaledBeta(double p, double alpha, double beta, double lower, double upper)
    {
        double result = betaQuantile(alpha, beta, p);
        if (lower != 0.0D || upper != 1.0D)
            result = (result * (upper - lower)) + lower;
        return result;
    }

    /**
     * The flag chooses between the cumulative value from binomialCdf and the point mass C(trials,
     * successes)·p^s·(1-p)^(trials-s). Example: successes 2, trials 4, p 0.5 gives 6·0.25·0.25 =
     * 0.375.
     */
    public static double binomialProbability(int successes, int trials, double p, boolean cumulative)
    {
        if (cumulative)
            return binomialCdf(successes, trials, p);
        else
            return binomialCoefficient(trials, successes) * Math.pow(p, successes) * Math.pow(1.0D - p, trials - successes);
    }

    /**
     * Computes n choose k as exp(lnΓ(n+1) - lnΓ(k+1) - lnΓ(n-k+1)), so no intermediate factorial
     * is formed and large n stays finite. The result is a floating value from exp, not an exact
     * integer. Example: n 5, k 2 gives exp(ln 120 - ln 2 - ln 6) = 10. A k above n drives the last
     * gamma argument to zero or below, which is why COMBIN rejects it first.
     */
    public static double binomialCoefficient(int n, int k)
    {
        return Math.exp(logGamma(n + 1.0D) - (logGamma(k + 1.0D) + logGamma(n + 1.0D - k)));
    }

    /**
     * Finds the smallest integer k whose binomial CDF reaches alpha. It keeps a bracket [lowK,
     * highK] with the CDF at each end and jumps to where linear interpolation of the CDF meets
     * alpha. The first guess is alpha·trials, truncated. The factor slightly below 1 lets a CDF
     * that misses alpha only by rounding count as reaching it. Returns NaN if 100 rounds do not
     * settle.
     */
    public static double binomialQuantile(int trials, double p, double alpha)
    {
        double lowK = 0.0D;
        double lowCdf = 0.0D;
        double highK = trials;
        double highCdf = 1.0D;
        double k = (int) (alpha * trials);
        for (int iter = 0; iter < 100; iter++)
        {
            double cdf = binomialCdf((int) k, trials, p);
            // Trace for trials 10, p 0.5, alpha 0.5. k starts at 5 with CDF 0.623, which is above
            // alpha, so the else branch interpolates towards lowK 0 and truncates to 4. CDF(4) is
            // 0.377, below alpha, and since 4 ≥ highK-1 the answer is highK, 5.
            if (cdf < 0.9999999999999951D * alpha)
            {
                // Once the bracket ends are neighbours, the upper end is the answer, because its
                // CDF is already known to meet alpha.
                if (k >= highK - 1.0D)
                    return highK;
                double next = (int) (k + (alpha - cdf) / (highCdf - cdf) * (highK - k));
                lowK = k;
                // If truncation leaves the interpolated point at or below k, k moves up by one so
                // every round makes progress.
                k = k < next ? next : k + 1.0D;
                lowCdf = cdf;
            } else
            {
                // A CDF that is not above alpha here matched it within the tolerance, so k is
                // returned as it is.
                if (!(cdf > alpha))
                    return k;
                // k lies just above a count known to fall short, so it is the smallest count that
                // qualifies.
                if (k <= lowK + 1.0D)
                    return k;
                double next = (int) (k + (alpha - cdf) / (lowCdf - cdf) * (lowK - k));
                highK = k;
                // Keeps the next guess strictly above lowK so the bracket keeps shrinking.
                k = next > lowK ? next : lowK + 1.0D;
                highCdf = cdf;
            }
        }
        return Double.NaN;
    }

    /**
     * Entry point for functions with a fixed number of arguments. evalRun(n, index) and
     * evalPair(index) must succeed before any number is read. When they fail, most cases break
     * without writing a result. The cases that take a cumulative flag instead call propagateErrors
     * over all their arguments. Successful cases store the result, or an error code, in
     * operands[index].
     */
    @Override
    public void evaluate(EvalContext context, Operand operands[], int index)
    {
        switch (m_opCode)
        {
            // The flag must convert through toBoolean as well. Afterwards it is read as the
            // operand's number, and any nonzero value means cumulative. Trials are capped at the
            // int maximum because both counts are cast to int before the call. Example: 3
            // successes in 10 trials at p 0.5, not cumulative, gives 120/1024 ≈ 0.117.
            case 0: // BINOMDIST
            {
                Operand successes = (Operand) operands[index];
                Operand trials = (Operand) operands[index + 1];
                Operand probability = (Operand) operands[index + 2];
                Operand cumulative = operands[index + 3];
                if (context.evalRun(3, index) && cumulative.toBoolean(context))
                {
                    if (successes.number < 0.0D || successes.number > trials.number || trials.number > 2.147483647E09D
                            || probability.number < 0.0D || probability.number > 1.0D)
                    {
                        successes.setError((short) 6);
                        return;
                    }
                    // The int casts truncate fractional counts, so 2.9 successes are treated as 2.
                    successes.number = binomialProbability((int) successes.number, (int) trials.number, probability.number,
                            ((Operand) cumulative).number != 0.0D);
                    return;
                }
                context.propagateErrors(4, index);
                return;
            }

            case 1: // CRITBINOM
            {
                // CRITBINOM needs a probability strictly between 0 and 1, while alpha may be
                // exactly 0 or 1. binomialQuantile returns the smallest count whose cumulative
                // probability reaches alpha.
                Operand trials = (Operand) operands[index];
                Operand probability = (Operand) operands[index + 1];
                Operand alpha = (Operand) operands[index + 2];
                if (context.evalRun(3, index))
                {
                    if (trials.number < 0.0D || trials.number > 2.147483647E09D || probability.number <= 0.0D
                            || probability.number >= 1.0D || alpha.number < 0.0D || alpha.number > 1.0D)
                    {
                        trials.setError((short) 6);
                        return;
                    }
                    trials.number = binomialQuantile((int) trials.number, probability.number, alpha.number);
                    return;
                }
                break;
            }

            case 2: // CHIDIST
            {
                // CHIDIST returns the right-tail chi-square probability Q(df/2, x/2). The cast
                // truncates the degrees to a whole number before they are halved. Example: x 2
                // with 2 degrees gives Q(1, 1) = e^-1 ≈ 0.368.
                Operand x = (Operand) operands[index];
                Operand degrees = (Operand) operands[index + 1];
                if (context.evalPair(index))
                {
                    if (x.number < 0.0D || degrees.number < 1.0D || degrees.number >= 1E10D)
                    {
                        x.setError((short) 6);
                        return;
                    }
                    double xValue = x.number;
                    x.number = regularizedGammaUpper((long) degrees.number / 2.0D, xValue / 2.0D);
                    return;
                }
                break;
            }

            case 3: // CHIINV
            {
                // gammaQuantile inverts the upper incomplete gamma, so this gives the x whose
                // right-tail chi-square probability is p; doubling undoes the x/2 used by CHIDIST.
                // p of 0 makes gammaQuantile return positive infinity, and p of 1 returns 0.
                Operand probability = (Operand) operands[index];
                Operand degrees = (Operand) operands[index + 1];
                if (context.evalPair(index))
                {
                    if (probability.number < 0.0D || probability.number > 1.0D || degrees.number < 1.0D
                            || degrees.number >= 1E10D)
                    {
                        probability.setError((short) 6);
                        return;
                    }
                    double p = probability.number;
                    probability.number = 2.0D * gammaQuantile(0.5D * (long) degrees.number, p);
                    return;
                }
                break;
            }

            case 4: // EXPONDIST
            {
                // EXPONDIST rejects negative x and non-positive lambda. A nonzero flag selects the
                // CDF 1 - e^(-λx) instead of the density λe^(-λx). Example: x 1, lambda 2,
                // cumulative gives 1 - e^-2 ≈ 0.865.
                Operand x = (Operand) operands[index];
                Operand lambda = (Operand) operands[index + 1];
                Operand cumulative = operands[index + 2];
                if (context.evalPair(index) && cumulative.toBoolean(context))
                {
                    if (x.number < 0.0D || lambda.number <= 0.0D)
                    {
                        x.setError((short) 6);
                        return;
                    }
                    x.number = exponentialDistribution(x.number, lambda.number, ((Operand) cumulative).number != 0.0D);
                    return;
                }
                context.propagateErrors(3, index);
                return;
            }

            case 5: // FDIST
            {
                // FDIST returns the right-tail F probability through fDistributionCdf. Both
                // degrees are truncated to whole numbers and limited to 1..1e10. Example: x 1 with
                // equal degrees gives 0.5, because the beta function evaluated at 0.5 with equal
                // shapes is symmetric.
                Operand x = (Operand) operands[index];
                Operand degrees1 = (Operand) operands[index + 1];
                Operand degrees2 = (Operand) operands[index + 2];
                if (context.evalRun(3, index))
                {
                    if (x.number < 0.0D || degrees1.number < 1.0D || degrees1.number > 1E10D || degrees2.number < 1.0D
                            || degrees2.number > 1E10D)
                    {
                        x.setError((short) 6);
                        return;
                    }
                    x.number = fDistributionCdf(x.number, (long) degrees1.number, (long) degrees2.number);
                    return;
                }
                break;
            }

            case 6: // FINV
            {
                // Inverse of FDIST: p maps to the F value whose right tail equals p, with the same
                // limits on the degrees.
                Operand probability = (Operand) operands[index];
                Operand degrees1 = (Operand) operands[index + 1];
                Operand degrees2 = (Operand) operands[index + 2];
                if (context.evalRun(3, index))
                {
                    if (probability.number < 0.0D || probability.number > 1.0D || degrees1.number < 1.0D
                            || degrees1.number > 1E10D || degrees2.number < 1.0D || degrees2.number > 1E10D)
                    {
                        probability.setError((short) 6);
                        return;
                    }
                    probability.number = fDistributionQuantile(probability.number, (long) degrees1.number,
                            (long) degrees2.number);
                    return;
                }
                break;
            }

            case 7: // GAMMADIST
            {
                // With the flag nonzero, gammaPdf returns the lower regularized gamma P(α, x/β);
                // otherwise it returns the density. Example: α 1, β 2, x 2, cumulative gives 1 -
                // e^-1 ≈ 0.632.
                Operand x = (Operand) operands[index];
                Operand alpha = (Operand) operands[index + 1];
                Operand beta = (Operand) operands[index + 2];
                Operand cumulative = operands[index + 3];
                if (context.evalRun(3, index) && cumulative.toBoolean(context))
                {
                    if (x.number < 0.0D || alpha.number <= 0.0D || beta.number <= 0.0D)
                    {
                        x.setError((short) 6);
                        return;
                    }
                    x.number = gammaPdf(x.number, alpha.number, beta.number, ((Operand) cumulative).number != 0.0D);
                    return;
                }
                context.propagateErrors(4, index);
                return;
            }

            case 8: // GAMMAINV
            {
                // p is a lower-tail probability, but gammaQuantile works on the upper tail, so 1 -
                // p is passed in. The unit-scale answer is then multiplied by β. Example: α 1, β
                // 2, p 0.632 gives x ≈ 1 on the unit scale, so the result is about 2.
                Operand probability = (Operand) operands[index];
                Operand alpha = (Operand) operands[index + 1];
                Operand beta = (Operand) operands[index + 2];
                if (context.evalRun(3, index))
                {
                    if (probability.number < 0.0D || probability.number > 1.0D || alpha.number <= 0.0D
                            || beta.number <= 0.0D)
                    {
                        probability.setError((short) 6);
                        return;
                    }
                    double p = probability.number;
                    double alphaValue = alpha.number;
                    double betaValue = beta.number;
                    probability.number = gammaQuantile(alphaValue, 1.0D - p) * betaValue;
                    return;
                }
                break;
            }

            case 9: // HYPGEOMDIST
            {
                // All four values are truncated to long and must describe a feasible draw.
                // Successes must lie between max(0, draws - population + populationSuccesses) and
                // min(draws, populationSuccesses), and neither draws nor populationSuccesses may
                // exceed population. Example: 1 success in 2 draws from 5 items containing 3
                // successes gives 3·2/10 = 0.6.
                Operand result = (Operand) operands[index];
                if (context.evalRun(4, index))
                {
                    long successes = (long) result.number;
                    long draws = (long) ((Operand) operands[index + 1]).number;
                    long populationSuccesses = (long) ((Operand) operands[index + 2]).number;
                    long population = (long) ((Operand) operands[index + 3]).number;
                    if (successes >= 0L && successes <= draws && successes <= populationSuccesses
                            && successes >= draws - population + populationSuccesses && draws <= population
                            && populationSuccesses <= population)
                    {
                        result.number = hypergeometricPmf(successes, draws, populationSuccesses, population);
                        return;
                    }
                    result.setError((short) 6);
                    return;
                }
                break;
            }

            case 10: // LOGNORMDIST
            {
                // This case only has a cumulative form: the standard normal CDF of (ln x -
                // mean)/deviation. The mean is not range-checked. Example: x 1, mean 0 gives
                // normalCdf(0) = 0.5.
                Operand x = (Operand) operands[index];
                Operand mean = (Operand) operands[index + 1];
                Operand deviation = (Operand) operands[index + 2];
                if (context.evalRun(3, index))
                {
                    if (x.number <= 0.0D || deviation.number <= 0.0D)
                    {
                        x.setError((short) 6);
                        return;
                    }
                    double xValue = x.number;
                    double meanValue = mean.number;
                    double deviationValue = deviation.number;
                    x.number = normalCdf((Math.log(xValue) - meanValue) / deviationValue);
                    return;
                }
                break;
            }

            case 11: // LOGINV
            {
                // Inverse of LOGNORMDIST: exp(mean + deviation·z(p)). p of 0 gives a huge negative
                // z, so the result becomes 0. p of 1 gives a huge positive z, so exp overflows to
                // infinity.
                Operand probability = (Operand) operands[index];
                Operand mean = (Operand) operands[index + 1];
                Operand deviation = (Operand) operands[index + 2];
                if (context.evalRun(3, index))
                {
                    if (probability.number < 0.0D || probability.number > 1.0D || deviation.number <= 0.0D)
                    {
                        probability.setError((short) 6);
                        return;
                    }
                    double p = probability.number;
                    probability.number = Math.exp(mean.number + deviation.number * normalQuantile(p));
                    return;
                }
                break;
            }

            case 12: // NORMDIST
            {
                // Only the deviation is range-checked. A nonzero flag selects the CDF, otherwise
                // the density. Example: x equal to the mean with deviation 1 gives the density
                // 1/√(2π) ≈ 0.399.
                Operand x = (Operand) operands[index];
                Operand mean = (Operand) operands[index + 1];
                Operand deviation = (Operand) operands[index + 2];
                Operand cumulative = operands[index + 3];
                if (context.evalRun(3, index) && cumulative.toBoolean(context))
                {
                    if (deviation.number <= 0.0D)
                    {
                        x.setError((short) 6);
                        return;
                    }
                    x.number = normalDistribution(x.number, mean.number, deviation.number,
                            ((Operand) cumulative).number != 0.0D);
                    return;
                }
                context.propagateErrors(4, index);
                return;
            }

            case 13: // NORMSDIST
            {
                // The single argument is converted with toNumber and replaced by its standard
                // normal CDF. No range check is needed, because normalCdf saturates at 0 and 1.
                Operand operand = operands[index];
                if (operand.toNumber(context))
                {
                    ((Operand) operand).number = normalCdf(((Operand) operand).number);
                    return;
                }
                break;
            }

            case 14: // NORMINV
            {
                // Scales the standard normal quantile as mean + z(p)·deviation. Example: p 0.5,
                // mean 10, deviation 3 gives 10.
                Operand probability = (Operand) operands[index];
                Operand mean = (Operand) operands[index + 1];
                Operand deviation = (Operand) operands[index + 2];
                if (context.evalRun(3, index))
                {
                    if (probability.number < 0.0D || probability.number > 1.0D || deviation.number <= 0.0D)
                    {
                        probability.setError((short) 6);
                        return;
                    }
                    double p = probability.number;
                    double meanValue = mean.number;
                    double deviationValue = deviation.number;
                    probability.number = normalQuantile(p) * deviationValue + meanValue;
                    return;
                }
                break;
            }

            case 15: // NORMSINV
            {
                // The endpoints 0 and 1 pass the check and come back as the largest-magnitude
                // finite values that normalQuantile returns.
                Operand operand = operands[index];
                if (operand.toNumber(context))
                {
                    if (((Operand) operand).number < 0.0D || ((Operand) operand).number > 1.0D)
                    {
                        operand.setError((short) 6);
                        return;
                    }
                    ((Operand) operand).number = normalQuantile(((Operand) operand).number);
                    return;
                }
                break;
            }

            case 16: // STANDARDIZE
            {
                // Plain z-score (x - mean)/deviation. Example: x 7, mean 5, deviation 2 gives 1.
                Operand x = (Operand) operands[index];
                Operand mean = (Operand) operands[index + 1];
                Operand deviation = (Operand) operands[index + 2];
                if (context.evalRun(3, index))
                {
                    if (deviation.number <= 0.0D)
                    {
                        x.setError((short) 6);
                        return;
                    }
                    x.number = (x.number - mean.number) / deviation.number;
                    return;
                }
                break;
            }

            case 17: // POISSON
            {
                // x is truncated to a long, and the upper check keeps it inside the long range
                // before the cast. Example: x 0, mean 2 gives e^-2 ≈ 0.135 in both the cumulative
                // and the point form.
                Operand x = (Operand) operands[index];
                Operand mean = (Operand) operands[index + 1];
                Operand cumulative = operands[index + 2];
                if (context.evalPair(index) && cumulative.toBoolean(context))
                {
                    if (x.number < 0.0D || mean.number < 0.0D || x.number > 9.223372036854776E18D)
                    {
                        x.setError((short) 6);
                        return;
                    }
                    x.number = poissonDistribution((long) x.number, mean.number, ((Operand) cumulative).number != 0.0D);
                    return;
                }
                context.propagateErrors(3, index);
                return;
            }

            case 18: // TDIST
            {
                // Degrees are truncated and capped at ten million for the series in studentTCdf.
                // The lower tail at -x equals the upper tail at x, and multiplying by tails
                // doubles it for a two-tailed result. Example: x 0 gives 0.5 per tail, so 1 for
                // two tails.
                Operand x = (Operand) operands[index];
                if (context.evalRun(3, index))
                {
                    long degrees = (long) ((Operand) operands[index + 1]).number;
                    int tails = (int) ((Operand) operands[index + 2]).number;
                    if (x.number < 0.0D || degrees < 1L || tails < 1 || tails > 2)
                    {
                        x.setError((short) 6);
                        return;
                    }
                    double xValue = x.number;
                    long clampedDegrees = degrees;
                    long tailCount = tails;
                    if (clampedDegrees > 10000000L)
                        clampedDegrees = 10000000L;
                    x.number = studentTCdf(clampedDegrees, -xValue) * tailCount;
                    return;
                }
                break;
            }

            case 19: // TINV
            {
                // The probability is treated as two-tailed. Half of it goes to studentTQuantile,
                // whose lower-tail quantile is negative, and the sign is then flipped. Degrees are
                // capped at one hundred million here, not ten million as in TDIST. Example: p 1
                // gives 0.5, which studentTQuantile maps straight to 0.
                Operand probability = (Operand) operands[index];
                if (context.evalPair(index))
                {
                    long degrees = (long) ((Operand) operands[index + 1]).number;
                    if (probability.number < 0.0D || probability.number > 1.0D || degrees < 1L)
                    {
                        probability.setError((short) 6);
                        return;
                    }
                    double p = probability.number;
                    long clampedDegrees = degrees;
                    if (clampedDegrees > 100000000L)
                        clampedDegrees = 100000000L;
                    probability.number = -studentTQuantile(clampedDegrees, p / 2.0D);
                    return;
                }
                break;
            }

            case 20: // WEIBULL
            {
                // alpha is the exponent and beta divides x in weibullDistribution. A nonzero flag
                // gives 1 - exp(-(x/β)^α). Example: x equal to β gives 1 - e^-1 ≈ 0.632 for any
                // alpha.
                Operand x = (Operand) operands[index];
                Operand alpha = (Operand) operands[index + 1];
                Operand beta = (Operand) operands[index + 2];
                Operand cumulative = operands[index + 3];
                if (context.evalRun(3, index) && cumulative.toBoolean(context))
                {
                    if (x.number < 0.0D || alpha.number <= 0.0D || beta.number <= 0.0D)
                    {
                        x.setError((short) 6);
                        return;
                    }
                    x.number = weibullDistribution(x.number, alpha.number, beta.number,
                            ((Operand) cumulative).number != 0.0D);
                    return;
                }
                context.propagateErrors(4, index);
                return;
            }

            case 21: // FISHER
            {
                // The bounds are open because ln((1+x)/(1-x)) diverges at ±1. Example: x 0.5 gives
                // 0.5·ln 3 ≈ 0.549.
                Operand operand = operands[index];
                if (operand.toNumber(context))
                {
                    if (((Operand) operand).number <= -1.0D || ((Operand) operand).number >= 1.0D)
                    {
                        operand.setError((short) 6);
                        return;
                    }
                    double x = ((Operand) operand).number;
                    ((Operand) operand).number = 0.5D * Math.log((1.0D + x) / (1.0D - x));
                    return;
                }
                break;
            }

            case 22: // FISHERINV
            {
                // Inverse of FISHER through hyperbolicTangent, so applying both returns the
                // original x. No range check is applied.
                Operand operand = operands[index];
                if (operand.toNumber(context))
                {
                    ((Operand) operand).number = hyperbolicTangent(((Operand) operand).number);
                    return;
                }
                break;
            }

            case 23: // CHITEST
            {
                // A single ChiTestCollector is kept on the context and reused by every CHITEST
                // evaluated with it. After its evaluate call, this code reads the statistic, the
                // pair count, the first range's rows and columns, and an error flag from its
                // fields. The p-value is the chi-square right tail Q(df/2, statistic/2).
                if (context.chiTestCollector == null)
                    context.chiTestCollector = new ChiTestCollector();
                ChiTestCollector collector = (ChiTestCollector) context.chiTestCollector;
                collector.evaluate(context, operands, index);
                Operand result = (Operand) operands[index];
                // Unless the collector left the result with type 4, the fields are checked in
                // order: a nonzero flag becomes the error, no pairs give error 2, and fewer than
                // one degree of freedom gives error 7.
                if (result.type != 4)
                {
                    if (collector.flag != 0)
                    {
                        result.setError(collector.flag);
                        return;
                    }
                    if (collector.pairCount <= 0)
                    {
                        result.setError((short) 2);
                        return;
                    }
                    long degrees;
                    // Degrees of freedom follow the first range's shape: (rows-1)(cols-1) for a
                    // table, cols-1 for a single row, and rows-1 otherwise. Example: 3 rows by 4
                    // columns gives 6, and a single column of 5 gives 4. A 1×1 range gives 0 and
                    // is rejected below.
                    if (collector.firstRowCount > 1 && collector.firstCols > 1)
                        degrees = (collector.firstRowCount - 1) * (collector.firstCols - 1);
                    else if (collector.firstRowCount == 1)
                        degrees = collector.firstCols - 1;
                    else
                        degrees = collector.firstRowCount - 1;
                    if (degrees < 1L)
                    {
                        result.setError((short) 7);
                        return;
                    }
                    // Example: a statistic of 2 with 2 degrees gives Q(1, 1) = e^-1 ≈ 0.368.
                    double probability = regularizedGammaUpper(degrees / 2.0D, collector.statistic / 2.0D);
                    result.type = 1;
                    result.number = probability;
                    return;
                }
                break;
            }

            case 24: // FTEST
            {
                // A VarianceAggregate kept on the context receives each argument through
                // accumulateNumeric. The argument operand's number is then used as that sample's
                // variance, and stats.count as its size. The larger variance goes in the
                // numerator, and the one-sided F tail is doubled to give a two-sided probability.
                if (context.sampleStats == null)
                    context.sampleStats = new VarianceAggregate(true, true);
                VarianceAggregate stats = (VarianceAggregate) context.sampleStats;
                Operand first = (Operand) operands[index];
                Operand second = (Operand) operands[index + 1];
                context.accumulateNumeric(stats, 1, index);
                if (first.type != 4)
                {
                    // The same aggregate object is reused for the second argument, so the first
                    // count is read between the two accumulations.
                    int firstCount = stats.count;
                    context.accumulateNumeric(stats, 1, index + 1);
                    if (second.type == 4)
                    {
                        context.propagateErrors(2, index);
                        return;
                    }
                    int secondCount = stats.count;
                    if (first.type != 4 && second.type != 4)
                    {
                        double firstVariance = first.number;
                        double secondVariance = second.number;
                        if (firstVariance != 0.0D && secondVariance != 0.0D)
                        {
                            double ratio;
                            long numeratorDegrees;
                            long denominatorDegrees;
                            if (firstVariance > secondVariance)
                            {
                                ratio = firstVariance / secondVariance;
                                numeratorDegrees = firstCount - 1;
                                denominatorDegrees = secondCount - 1;
                            } else
                            {
                                ratio = secondVariance / firstVariance;
                                numeratorDegrees = secondCount - 1;
                                denominatorDegrees = firstCount - 1;
                            }
                            double probability = 2.0D * fDistributionCdf(ratio, numeratorDegrees, denominatorDegrees);
                            first.type = 1;
                            first.number = probability;
                            // A doubled tail above 1 is folded back as 2 - p so the result stays a
                            // probability; otherwise the break keeps the value already stored.
                            // Example: a doubled tail of 1.2 becomes 0.8.
                            if (first.number > 1.0D)
                            {
                                first.number = 2.0D - first.number;
                                return;
                            }
                            break;
                        }
                        // A zero variance in either sample leaves the ratio undefined, so error 2
                        // is stored instead.
                        first.setError((short) 2);
                        return;
                    }
                }
                break;
            }

            case 25: // TTEST
            {
                // Tails must be 1 or 2 and the type 1, 2 or 3. Type 1 is a paired test using
                // RegressionSums, type 2 pools the two sample variances, and type 3 keeps them
                // separate with fractional degrees of freedom. sampleStats is the same context
                // object FTEST uses. Every result is the one-tail probability multiplied by tails.
                if (context.pairedStats == null)
                    context.pairedStats = new RegressionSums();
                RegressionSums paired = (RegressionSums) context.pairedStats;
                if (context.sampleStats == null)
                    context.sampleStats = new VarianceAggregate(true, true);
                VarianceAggregate stats = (VarianceAggregate) context.sampleStats;
                Operand first = (Operand) operands[index];
                Operand second = (Operand) operands[index + 1];
                Operand tailsOperand = operands[index + 2];
                Operand typeOperand = operands[index + 3];
                if (tailsOperand.toInteger(context) && typeOperand.toInteger(context))
                {
                    long tails = (long) ((Operand) tailsOperand).number;
                    int testType = (int) ((Operand) typeOperand).number;
                    if (tails != 1L && tails != 2L || testType < 1 || testType > 3)
                    {
                        first.setError((short) 6);
                        return;
                    }
                    if (testType == 1)
                    {
                        paired.evaluate(context, operands, index);
                        if (first.type != 4)
                        {
                            // Paired test: the variance of the pair differences, var(x) + var(y) -
                            // 2cov, divided by n gives the squared standard error of the mean
                            // difference. t is the mean difference over that error, on n-1 degrees
                            // capped at ten million. Example: differences of 1, 2 and 3 give mean
                            // 2, standard error √(1/3) ≈ 0.577 and t ≈ 3.46 on 2 degrees.
                            double covariance = (paired.sumXY - paired.sumX * paired.sumY / paired.pairCount) / (paired.pairCount - 1);
                            double standardError = Math.sqrt(((paired.pairCount * paired.sumXSquared - paired.sumX * paired.sumX)
                                    / ((double) paired.pairCount * (paired.pairCount - 1)) + (paired.pairCount * paired.sumYSquared - paired.sumY * paired.sumY)
                                    / ((double) paired.pairCount * (paired.pairCount - 1)) - 2.0D * covariance) / paired.pairCount);
                            double t = Math.abs((paired.sumX / paired.pairCount - paired.sumY / paired.pairCount) / standardError);
                            long degrees = paired.pairCount - 1;
                            if (degrees > 10000000L)
                                degrees = 10000000L;
                            double probability = studentTCdf(degrees, -t) * tails;
                            first.type = 1;
                            first.number = probability;
                            return;
                        }
                    } else
                    {
                        // The running sum, sum of squares and count are copied out between the two
                        // accumulations, because the same aggregate is reused for the second
                        // sample.
                        context.accumulateNumeric(stats, 1, index);
                        double sum1 = stats.sum;
                        double sumOfSquares1 = stats.sumOfSquares;
                        int count1 = stats.count;
                        context.accumulateNumeric(stats, 1, index + 1);
                        double sum2 = stats.sum;
                        double sumOfSquares2 = stats.sumOfSquares;
                        int count2 = stats.count;
                        if (first.type != 4 && second.type != 4)
                        {
                            if (testType == 2)
                            {
                                // Pooled test: the sums of squared deviations of both samples,
                                // divided by n1+n2-2, estimate one common variance. That variance
                                // is scaled by 1/n1 + 1/n2, and the degrees are n1+n2-2. Example:
                                // samples of sizes 3 and 5 use 6 degrees.
                                double t = Math.abs((sum1 / count1 - sum2 / count2) / Math.sqrt((sumOfSquares1 - sum1 * sum1 / count1
                                        + (sumOfSquares2 - sum2 * sum2 / count2)) / (count1 + count2 - 2.0D) * (1.0D / count1 + 1.0D / count2)));
                                long degrees = count1 + count2 - 2;
                                if (degrees > 10000000L)
                                    degrees = 10000000L;
                                double probability = studentTCdf(degrees, -t) * tails;
                                first.type = 1;
                                first.number = probability;
                                return;
                            }
                            // Unequal variances: each sample variance comes from its raw sums. The
                            // degrees are (v1/n1 + v2/n2)² divided by the sum of (vi/ni)²/(ni-1),
                            // which is usually fractional. For that reason the tail comes from
                            // betaCdf directly rather than from studentTCdf, which takes whole
                            // degrees.
                            double variance1 = (count1 * sumOfSquares1 - sum1 * sum1) / ((double) count1 * (count1 - 1));
                            double variance2 = (count2 * sumOfSquares2 - sum2 * sum2) / ((double) count2 * (count2 - 1));
                            double combined = variance1 / count1 + variance2 / count2;
                            double t = Math.abs((sum1 / count1 - sum2 / count2) / Math.sqrt(combined));
                            double degrees = combined * combined / (variance1 / count1 * (variance1 / count1) / (count1 - 1)
                                    + variance2 / count2 * (variance2 / count2) / (count2 - 1));
                            // 0.5·I(df/(df+t²); df/2, 1/2) is the one-sided Student t tail, and it
                            // also works for a non-integer df.
                            double probability = 0.5D * betaCdf(0.5D * degrees, 0.5D, degrees / (degrees + t * t)) * tails;
                            first.type = 1;
                            first.number = probability;
                            return;
                        }
                        context.propagateErrors(4, index);
                    }
                    return;
                }
                context.propagateErrors(4, index);
                return;
            }

            case 26: // GAMMALN
            {
                // Natural log of the gamma function, defined here only for positive arguments.
                // Example: 5 gives ln 24 ≈ 3.178.
                Operand operand = operands[index];
                if (operand.toNumber(context))
                {
                    if (((Operand) operand).number <= 0.0D)
                    {
                        operand.setError((short) 6);
                        return;
                    }
                    ((Operand) operand).number = logGamma(((Operand) operand).number);
                    return;
                }
                break;
            }

            case 27: // COMBIN
            {
                // Both values are truncated to int before the call, so COMBIN(5.9, 2.2) acts as 5
                // choose 2 = 10. A k above n, or a negative k, is rejected.
                Operand n = (Operand) operands[index];
                Operand k = (Operand) operands[index + 1];
                if (context.evalPair(index))
                {
                    if (n.number < k.number || k.number < 0.0D || n.number > 2.147483647E09D)
                    {
                        n.setError((short) 6);
                        return;
                    }
                    n.number = binomialCoefficient((int) n.number, (int) k.number);
                    return;
                }
                break;
            }

            case 28: // PERMUT
            {
                // Computes n!/(n-k)! as exp(lnΓ(n+1) - lnΓ(n-k+1)) on truncated values. Example: n
                // 5, k 2 gives 120/6 = 20.
                Operand n = (Operand) operands[index];
                Operand k = (Operand) operands[index + 1];
                if (context.evalPair(index))
                {
                    if (n.number < k.number || k.number < 0.0D || n.number > 2.147483647E09D)
                    {
                        n.setError((short) 6);
                        return;
                    }
                    int nValue = (int) n.number;
                    int kValue = (int) k.number;
                    n.number = Math.exp(logGamma(nValue + 1.0D) - logGamma(nValue + 1.0D - kValue));
                    return;
                }
                break;
            }

            case 29: // CONFIDENCE
            {
                // Half-width z(1 - α/2)·σ/√n, with the sample size rounded down. Example: α 0.05,
                // σ 1, size 4.7 gives about 1.96/2 = 0.98.
                Operand alpha = (Operand) operands[index];
                Operand deviation = (Operand) operands[index + 1];
                Operand size = (Operand) operands[index + 2];
                if (context.evalRun(3, index))
                {
                    if (alpha.number <= 0.0D || alpha.number >= 1.0D || deviation.number <= 0.0D || size.number < 1.0D)
                    {
                        alpha.setError((short) 6);
                        return;
                    }
                    double alphaValue = alpha.number;
                    double deviationValue = deviation.number;
                    double floor = Math.floor(size.number);
                    alpha.number = normalQuantile(1.0D - alphaValue / 2.0D) * deviationValue / Math.sqrt(floor);
                    return;
                }
                break;
            }

            case 30: // NEGBINOMDIST
                // After evalRun, the three values are reached through the operands' next links
                // instead of array positions. The first is the failure count, the second the
                // success count and the third the success probability, which must lie strictly
                // between 0 and 1. Example: 2 failures, 3 successes, p 0.5 gives 6/32 = 0.1875.
                if (context.evalRun(3, index))
                {
                    Operand operand = operands[index];
                    double failures = ((Operand) operand).number;
                    Operand next = operand.next;
                    double successes = ((Operand) next).number;
                    double probability = ((Operand) next.next).number;
                    if (failures < 0.0D || successes <= 0.0D || probability <= 0.0D || probability >= 1.0D)
                    {
                        operand.setError((short) 6);
                        return;
                    }
                    ((Operand) operand).number = betaPdf(failures, successes, probability);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Entry point for functions that take a variable number of arguments. count is the number
     * actually supplied: BETADIST and BETAINV read lower at count 4 or more and upper at exactly
     * 5, and ZTEST reads the sigma argument only when count is 3.
     */
    @Override
    public void evaluate(EvalContext context, Operand operands[], int index, int count)
    {
        switch (m_opCode)
        {
            case 0: // BETADIST
            {
                // Without bounds, lower defaults to 0 and upper to 1. x must lie in [lower, upper]
                // and is mapped onto [0,1] before betaCdf. Example: x 3 with bounds 2 and 6
                // becomes 0.25.
                Operand x = (Operand) operands[index];
                if (context.evalRun(count, index))
                {
                    double lower = count >= 4 ? ((Operand) operands[index + 3]).number : 0.0D;
                    double upper = count == 5 ? ((Operand) operands[index + 4]).number : 1.0D;
                    double xValue = x.number;
                    double alpha = ((Operand) operands[index + 1]).number;
                    double beta = ((Operand) operands[index + 2]).number;
                    if (alpha <= 0.0D || beta <= 0.0D || lower >= upper || xValue < lower || xValue > upper)
                    {
                        x.setError((short) 6);
                        return;
                    }
                    double scaled = xValue;
                    if (lower != 0.0D || upper != 1.0D)
                        scaled = (scaled - lower) / (upper - lower);
                    x.number = betaCdf(alpha, beta, scaled);
                    return;
                }
                break;
            }

            case 1: // BETAINV
            {
                // p must lie in (0, 1]. At p 1, betaQuantile returns 1, which scaledBeta turns
                // into the upper bound.
                Operand probability = (Operand) operands[index];
                if (context.evalRun(count, index))
                {
                    double lower = count >= 4 ? ((Operand) operands[index + 3]).number : 0.0D;
                    double upper = count == 5 ? ((Operand) operands[index + 4]).number : 1.0D;
                    double p = probability.number;
                    double alpha = ((Operand) operands[index + 1]).number;
                    double beta = ((Operand) operands[index + 2]).number;
                    if (alpha <= 0.0D || beta <= 0.0D || lower >= upper || p <= 0.0D || p > 1.0D)
                    {
                        probability.setError((short) 6);
                        return;
                    }
                    probability.number = scaledBeta(p, alpha, beta, lower, upper);
                    return;
                }
                break;
            }

            case 2: // ZTEST
            {
                // A ZTestCollector kept on the context receives this instance, the second
                // argument's number as mean, and, with three arguments, the sigma value.
                // accumulateNumeric then feeds the first argument to it. This case writes no
                // result itself and only reports a zero sigma as an error.
                if (context.zTestCollector == null)
                    context.zTestCollector = new ZTestCollector();
                ZTestCollector collector = (ZTestCollector) context.zTestCollector;
                collector.normal = this;
                Operand result = (Operand) operands[index];
                Operand xOperand = operands[index + 1];
                Operand sigmaOperand = operands[index + 2];
                collector.useKnownSigma = count == 3;
                if (xOperand.toNumber(context) && (!collector.useKnownSigma || sigmaOperand.toNumber(context)))
                {
                    collector.mean = ((Operand) xOperand).number;
                    if (collector.useKnownSigma)
                    {
                        collector.sigma = ((Operand) sigmaOperand).number;
                        if (((Operand) sigmaOperand).number == 0.0D)
                        {
                            result.setError((short) 6);
                            return;
                        }
                    }
                    context.accumulateNumeric(collector, 1, index);
                    return;
                }
                context.propagateErrors(count, index);
                return;
            }

            default:
                break;
        }
    }

    /**
     * e^(-λx) is computed once and serves both forms: the density λe^(-λx) and the CDF 1 -
     * e^(-λx).
     */
    public static double exponentialDistribution(double x, double lambda, boolean cumulative)
    {
        double exp = Math.exp(-lambda * x);
        if (!cumulative)
            return lambda * exp;
        else
            return 1.0D - exp;
    }

    /**
     * With w = n2/(n2 + n1·x), I(w; n2/2, n1/2) is the probability that an F variable exceeds x,
     * so the value returned is the right tail. Example: x 0 gives w 1 and a result of 1.
     */
    public static double fDistributionCdf(double x, long degrees1, long degrees2)
    {
        double n1 = degrees1;
        double n2 = degrees2;
        return betaCdf(0.5D * n2, 0.5D * n1, n2 / (n2 + n1 * x));
    }

    /**
     * Inverts fDistributionCdf by solving for w with betaQuantile and mapping it back to F. When p
     * is below the tail value at w = 0.5, or under 0.001, it solves I(w; n2/2, n1/2) = p and sets
     * F = n2(1-w)/(n1·w). Otherwise it solves the complementary I(w; n1/2, n2/2) = 1 - p and sets
     * F = n2·w/(n1(1-w)).
     */
    public static double fDistributionQuantile(double p, long degrees1, long degrees2)
    {
        double n1 = degrees1;
        double n2 = degrees2;
        if (betaCdf(0.5D * n2, 0.5D * n1, 0.5D) > p || p < 0.001D)
        {
            double w = betaQuantile(0.5D * n2, 0.5D * n1, p);
            return (n2 - n2 * w) / (n1 * w);
        } else
        {
            double w = betaQuantile(0.5D * n1, 0.5D * n2, 1.0D - p);
            return n2 * w / (n1 * (1.0D - w));
        }
    }

    /**
     * tanh from a single exponential: (e^{2x} - 1)/(e^{2x} + 1). Example: x 0 gives 0.
     */
    public static double hyperbolicTangent(double x)
    {
        double exp = Math.exp(2.0D * x);
        return (exp - 1.0D) / (exp + 1.0D);
    }

    /**
     * Gamma function. NaN passes through, +∞ returns itself and -∞ gives NaN, while |x| above 33
     * goes to stirlingGamma. Otherwise the recurrence Γ(x) = (x-1)Γ(x-1) moves x into [2,3), with
     * product collecting the factors, and a rational approximation in t = x - 2 supplies Γ(2+t).
     */
    public static double gamma(double x)
    {
        if (Double.isNaN(x))
            return x;
        if (x >= Double.POSITIVE_INFINITY)
            return x;
        if (x <= Double.NEGATIVE_INFINITY)
            return Double.NaN;
        if (Math.abs(x) > 33.0D)
            return stirlingGamma(x);
        double product = 1.0D;
        // Example: 4.5 steps to 3.5 and then 2.5, with product 3.5·2.5 = 8.75, so Γ(4.5) =
        // 8.75·Γ(2.5) ≈ 8.75·1.329 ≈ 11.63.
        while (x >= 3.0D)
        {
            x -= 1.0D;
            product *= x;
        }
        // Values below 2 move upward instead, dividing the product by each x. Once x drops below
        // 1e-9 the loop ends: exactly 0 yields NaN, and any other value is finished with
        // product/((1 + c·x)·x).
        for (; x < 2.0D; x += 1.0D)
        {
            if (x < 1e-09)
            {
                if (x == 0.0D)
                    return Double.NaN;
                return product / ((1.0D + 0.5772156649015329D * x) * x);
            }
            product /= x;
        }
        // Γ(2) = 1, so the product is already the answer. Example: gamma(3) steps to 2 with
        // product 2.
        if (x == 2.0D)
            return product;
        double t = x - 2.0D;
        return product * ((((((0.0001601195224767519 * t + 0.001191351470065864) * t + 0.010421379756176158) * t
                + 0.04763678004571373) * t + 0.20744822764843596) * t + 0.4942148268014971) * t + 1.0)
                / (((((((-2.3158187332412018e-05 * t + 0.0005396055804933034) * t + -0.004456419138517973) * t
                + 0.011813978522206045) * t + 0.035823639860549865) * t + -0.23459179571824337) * t
                + 0.0714304917030273) * t + 1.0);
    }

    /**
     * With the flag set, returns the lower regularized gamma P(α, x/β). Otherwise it returns the
     * density x^(α-1)e^(-x/β)/(β^α Γ(α)), formed in logarithms so the separate powers never
     * overflow. x of 0 returns 0, since log(0) is -∞.
     */
    public static double gammaPdf(double x, double alpha, double beta, boolean cumulative)
    {
        if (cumulative)
            return regularizedGammaLower(alpha, x / beta);
        if (x == 0.0D)
            return 0.0D;
        else
            return Math.exp(Math.log(x) * (alpha - 1.0D) + -x / beta - (Math.log(beta) * alpha + logGamma(alpha)));
    }

    /**
     * Natural log of Γ(x). Below 13, x is shifted into [2,3) as in gamma: shift tracks the offset
     * and product the factors, and a rational correction in t = x + shift - 2 is added to
     * log(product). From 13 up, a Stirling series (x-0.5)ln x - x plus a constant and 1/x
     * corrections is used, and x beyond about 2.556e305 gives +∞. Example: x 0.5 shifts up twice
     * with product 1/(0.5·1.5) = 4/3, giving ln(4/3) + lnΓ(2.5) ≈ 0.572.
     */
    public static double logGamma(double x)
    {
        if (x < 13.0D)
        {
            double product = 1.0D;
            double shift = 0.0D;
            double z = x;
            while (z >= 3.0D)
            {
                shift -= 1.0D;
                z = x + shift;
                product *= z;
            }
            for (; z < 2.0D; z = x + shift)
            {
                product /= z;
                shift += 1.0D;
            }
            // Both 1 and 2 reach z exactly 2 with product 1, so they return log(1) = 0.
            if (z == 2.0D)
                return Math.log(product);
            double t = x + (shift - 2.0D);
            return Math.log(product) + t * (((((-1378.2515256912088 * t + -38801.63151346379) * t + -331612.9927388712)
                    * t + -1.1623709749276233E06) * t + -1.7217370082083966E06) * t + -853555.6642457655) / ((((((t
                    + -351.81570143652357) * t + -17064.21066518812) * t + -220528.59055385448) * t
                    + -1.1393344436798252E06) * t + -2.5325230717758294E06) * t + -2.018891414335328E06);
        }
        if (x > 2.5563480000000002E305D)
            return Double.POSITIVE_INFINITY;
        double result = (x - 0.5D) * Math.log(x) - x + 0.9189385332046728D;
        if (x > 1E08D)
            return result;
        double inverseSquare = 1.0D / (x * x);
        double corrected;
        // Between 13 and 1000 the five-term correction polynomial is used, from 1000 up two terms
        // are enough, and past 1e8 no correction is added.
        if (x >= 1000.0D)
            corrected = result + ((0.0007936507936507937 * inverseSquare - 0.002777777777777778) * inverseSquare
                    + 0.08333333333333336) / x;
        else
            corrected = result + ((((0.0008116141674705084 * inverseSquare + -0.0005950619042843015) * inverseSquare
                    + 0.000793650340457717) * inverseSquare + -0.0027777777773009965) * inverseSquare
                    + 0.0833333333333332) / x;
        return corrected;
    }

    /**
     * Hypergeometric probability C(K,k)·C(N-K,n-k)/C(N,n). Each coefficient is written as
     * log-gamma differences, the logs are added and subtracted, and exp is applied once. Example:
     * k 1, n 2, K 3, N 5 gives 3·2/10 = 0.6. Inputs must pass the feasibility checks of
     * HYPGEOMDIST, or some gamma argument drops to zero or below.
     */
    public static double hypergeometricPmf(long successes, long draws, long populationSuccesses, long population)
    {
        return Math.exp(logGamma(populationSuccesses + 1.0D)
                - (logGamma(successes + 1.0D) + logGamma(populationSuccesses + 1.0D - successes))
                + (logGamma(population - populationSuccesses + 1.0D) - (logGamma(draws - successes + 1.0D)
                        + logGamma(population - populationSuccesses + 1.0D - (draws - successes))))
                - (logGamma(population + 1.0D) - (logGamma(draws + 1.0D) + logGamma(population + 1.0D - draws))));
    }

    // Regularized lower incomplete gamma function, by series expansion.
    public static double regularizedGammaLower(double a, double x)
    {
        // Non-positive x or a give 0.
        if (x <= 0.0D || a <= 0.0D)
            return 0.0D;
        // For x > 1 and x > a the complement of the continued fraction is used.
        // regularizedGammaUpper delegates back only when x < 1 or x < a, which cannot hold here,
        // so the two functions never bounce between each other more than once.
        if (x > 1.0D && x > a)
            return 1.0D - regularizedGammaUpper(a, x);
        // Log of the common factor x^a e^{-x}/Γ(a). Below the exp underflow limit the probability
        // is taken as 0 without summing the series.
        double logPrefix = a * Math.log(x) - x - logGamma(a);
        if (logPrefix < -709.7827128933841D)
            return 0.0D;
        double prefix = Math.exp(logPrefix);
        double denominator = a;
        double term = 1.0D;
        double sum = 1.0D;
        // Sums Σ x^n/((a+1)…(a+n)), updating term by x/(a+n) at each step, and stops once the
        // newest term falls below a relative 1.1e-16 of the sum. The final division by a supplies
        // the leading 1/a. Example: a 1, x 0.5 gives a sum of (e^0.5 - 1)/0.5, and the result is 1
        // - e^-0.5 ≈ 0.393.
        do
        {
            denominator += 1.0D;
            term *= x / denominator;
            sum += term;
        } while (term / sum > 1.1102230246251565e-16);
        return sum * prefix / a;
    }

    // Regularized upper incomplete gamma function, by continued fraction.
    public static double regularizedGammaUpper(double a, double x)
    {
        // Non-positive x or a give 1, the complement of the lower function's 0.
        if (x <= 0.0D || a <= 0.0D)
            return 1.0D;
        if (x < 1.0D || x < a)
            return 1.0D - regularizedGammaLower(a, x);
        double logPrefix = a * Math.log(x) - x - logGamma(a);
        if (logPrefix < -709.7827128933841D)
            return 0.0D;
        double prefix = Math.exp(logPrefix);
        // The continued fraction is evaluated with the three-term recurrence for the numerators pk
        // and denominators qk. Each convergent pk/qk is compared with the previous one, and a zero
        // denominator counts as not yet converged.
        double y = 1.0D - a;
        double z = x + y + 1.0D;
        double c = 0.0D;
        double pkm2 = 1.0D;
        double qkm2 = x;
        double pkm1 = x + 1.0D;
        double qkm1 = z * x;
        double ans = pkm1 / qkm1;
        double error;
        do
        {
            c += 1.0D;
            y += 1.0D;
            z += 2.0D;
            double yc = y * c;
            double pk = pkm1 * z - pkm2 * yc;
            double qk = qkm1 * z - qkm2 * yc;
            if (qk != 0.0D)
            {
                double ratio = pk / qk;
                error = Math.abs((ans - ratio) / ratio);
                ans = ratio;
            } else
            {
                error = 1.0D;
            }
            pkm2 = pkm1;
            pkm1 = pk;
            qkm2 = qkm1;
            qkm1 = qk;
            // Once the numerator passes 2^52, all four stored terms are scaled by 2^-52. The
            // ratios stay the same, but the recurrence remains inside the double range.
            if (Math.abs(pk) > 4.503599627370496E15D)
            {
                pkm2 *= 2.220446049250313e-16;
                pkm1 *= 2.220446049250313e-16;
                qkm2 *= 2.220446049250313e-16;
                qkm1 *= 2.220446049250313e-16;
            }
        } while (error > 1.1102230246251565e-16);
        // Multiplying by the factor x^a e^{-x}/Γ(a) turns the fraction into Q(a, x). Example: a 1,
        // x 2 gives e^-2 ≈ 0.135.
        return ans * prefix;
    }

    // Inverse of the regularized upper incomplete gamma function.
    public static double gammaQuantile(double a, double y0)
    {
        // Q falls as x grows, so xLow/yAtLow and xHigh/yAtHigh mark points where Q is known to be
        // above and below y0. xHigh starts at a huge sentinel meaning no upper bound has been
        // found yet.
        double xHigh = 1.7976931348623155E308D;
        double yAtHigh = 0.0D;
        double xLow = 0.0D;
        double yAtLow = 1.0D;
        double d = 1.0D / (9.0D * a);
        // y0 below 1e-20 returns +∞ and y0 of 1 or more returns 0, the two limits of the upper
        // tail.
        if (y0 < 1.0000000000000001e-20)
            return Double.POSITIVE_INFINITY;
        if (y0 >= 1.0D)
            return 0.0D;
        // Starting guess x = a·(1 - d - z·√d)³, where d = 1/(9a) and z is the normal quantile of
        // y0. Example: a 1, y0 0.5 gives z 0, y = 8/9 and x ≈ 0.702, close to the true value ln 2
        // ≈ 0.693.
        double y = 1.0D - d - normalQuantile(y0) * Math.sqrt(d);
        double x = a * y * y * y;
        double lgm = logGamma(a);
        // Runs up to ten Newton steps. The derivative of Q is minus the density
        // x^(a-1)e^{-x}/Γ(a), so the step is (Q - y0)/(-density). Each new point also tightens the
        // bracket. Leaving the bracket, a Q value that contradicts it, or an underflowing density
        // ends Newton early.
        for (int i = 0; i < 10; i++)
        {
            if (x > xHigh || x < xLow)
                break;
            double q = regularizedGammaUpper(a, x);
            if (q < yAtHigh || q > yAtLow)
                break;
            if (q < y0)
            {
                xHigh = x;
                yAtHigh = q;
            } else
            {
                xLow = x;
                yAtLow = q;
            }
            double logDensity = (a - 1.0D) * Math.log(x) - x - lgm;
            if (logDensity < -709.7827128933841D)
                break;
            double step = (q - y0) / -Math.exp(logDensity);
            // Converged once the step is below a relative 5.6e-17 of x.
            if (Math.abs(step / x) < 5.551115123125783e-16)
                return x;
            x -= step;
        }

        // If no point with Q below y0 has been seen, x is multiplied by 1 + 1/16, then 1 + 1/8, 1
        // + 1/4 and so on until one is found to serve as the upper bound.
        double factor = 0.0625D;
        if (xHigh == 1.7976931348623155E308D)
        {
            if (x <= 0.0D)
                x = 1.0D;
            while (xHigh == 1.7976931348623155E308D)
            {
                x = (1.0D + factor) * x;
                double q = regularizedGammaUpper(a, x);
                if (q < y0)
                {
                    xHigh = x;
                    yAtHigh = q;
                    break;
                }
                factor += factor;
            }
        }
        // Up to 400 interval steps. fraction is normally the linear interpolation of y0 between
        // the bracket values. After repeated moves of the same end it is pulled toward the other
        // end (0.5f + 0.5 when the low end keeps moving, 0.5f when the high end does), and a
        // change of side resets it to a halving. dir counts the consecutive moves.
        double fraction = 0.5D;
        int dir = 0;
        for (int i = 0; i < 400; i++)
        {
            x = xLow + fraction * (xHigh - xLow);
            double q = regularizedGammaUpper(a, x);
            // Stops when the bracket is relatively narrower than 5.6e-17, when Q matches y0 to
            // that relative tolerance, or when x is not positive. If all 400 steps run out, the
            // last x is returned.
            if (Math.abs((xHigh - xLow) / (xLow + xHigh)) < 5.551115123125783e-16
                    || Math.abs((q - y0) / y0) < 5.551115123125783e-16 || x <= 0.0D)
                break;
            if (q >= y0)
            {
                xLow = x;
                yAtLow = q;
                if (dir < 0)
                {
                    dir = 0;
                    fraction = 0.5D;
                } else
                if (dir > 1)
                    fraction = 0.5D * fraction + 0.5D;
                else
                    fraction = (y0 - yAtHigh) / (yAtLow - yAtHigh);
                dir++;
            } else
            {
                xHigh = x;
                yAtHigh = q;
                if (dir > 0)
                {
                    dir = 0;
                    fraction = 0.5D;
                } else
                if (dir < -1)
                    fraction = 0.5D * fraction;
                else
                    fraction = (y0 - yAtHigh) / (yAtLow - yAtHigh);
                dir--;
            }
        }

        return x;
    }

    /**
     * Continued fraction for the incomplete beta, with two recurrence updates per round. The odd
     * coefficient is -x(a+n)(a+b+n)/((a+2n)(a+2n+1)) and the even one
     * x(n+1)(b-n-1)/((a+2n+1)(a+2n+2)); k1 to k8 hold the running factors. Stops when successive
     * convergents agree to a relative 3.3e-16, or after 300 rounds.
     */
    private static double betaContinuedFraction(double a, double b, double x)
    {
        double pkm1 = 1.0D;
        double pkm2 = 0.0D;
        double qkm1 = 1.0D;
        double qkm2 = 1.0D;
        double k1 = a;
        double k2 = a + b;
        double k3 = a;
        double k4 = a + 1.0D;
        double k5 = 1.0D;
        double k6 = b - 1.0D;
        double k7 = k4;
        double k8 = a + 2.0D;
        double r = 1.0D;
        double ans = 1.0D;
        int n = 0;
        do
        {
            double xk = -(x * k1 * k2) / (k3 * k4);
            double pk = pkm1 + pkm2 * xk;
            double qk = qkm1 + qkm2 * xk;
            pkm2 = pkm1;
            pkm1 = pk;
            qkm2 = qkm1;
            qkm1 = qk;
            xk = x * k5 * k6 / (k7 * k8);
            pk = pkm1 + pkm2 * xk;
            qk = qkm1 + qkm2 * xk;
            pkm2 = pkm1;
            pkm1 = pk;
            qkm2 = qkm1;
            qkm1 = qk;
            if (qk != 0.0D)
                r = pk / qk;
            double error;
            if (r != 0.0D)
            {
                error = Math.abs((ans - r) / r);
                ans = r;
            } else
            {
                error = 1.0D;
            }
            if (error < 3.3306690738754696e-16)
                return ans;
            k1 += 1.0D;
            k2 += 1.0D;
            k3 += 2.0D;
            k4 += 2.0D;
            k5 += 1.0D;
            k6 -= 1.0D;
            k7 += 2.0D;
            k8 += 2.0D;
            // Terms are scaled down by 2^-52 when they grow past 2^52, and up by 2^52 when either
            // falls below 2^-52. This keeps the recurrence inside the double range without
            // changing the ratio.
            if (Math.abs(qk) + Math.abs(pk) > 4.503599627370496E15D)
            {
                pkm2 *= 2.220446049250313e-16;
                pkm1 *= 2.220446049250313e-16;
                qkm2 *= 2.220446049250313e-16;
                qkm1 *= 2.220446049250313e-16;
            }
            if (Math.abs(qk) < 2.220446049250313e-16 || Math.abs(pk) < 2.220446049250313e-16)
            {
                pkm2 *= 4.503599627370496E15D;
                pkm1 *= 4.503599627370496E15D;
                qkm2 *= 4.503599627370496E15D;
                qkm1 *= 4.503599627370496E15D;
            }
        } while (++n < 300);
        return ans;
    }

    /**
     * Second form of the fraction, in z = x/(1-x). The odd coefficient is
     * -z(a+n)(b-n-1)/((a+2n)(a+2n+1)) and the even one z(n+1)(a+b+n)/((a+2n+1)(a+2n+2)). betaCdf
     * divides its value by 1 - x. The stopping and rescaling rules are the same as in
     * betaContinuedFraction.
     */
    private static double betaContinuedFractionAlt(double a, double b, double x)
    {
        double pkm1 = 1.0D;
        double pkm2 = 0.0D;
        double qkm1 = 1.0D;
        double qkm2 = 1.0D;
        double k1 = a;
        double k2 = b - 1.0D;
        double k3 = a;
        double k4 = a + 1.0D;
        double k5 = 1.0D;
        double k6 = a + b;
        double k7 = a + 1.0D;
        double k8 = a + 2.0D;
        double r = 1.0D;
        double ans = 1.0D;
        double z = x / (1.0D - x);
        int n = 0;
        do
        {
            double xk = -(z * k1 * k2) / (k3 * k4);
            double pk = pkm1 + pkm2 * xk;
            double qk = qkm1 + qkm2 * xk;
            pkm2 = pkm1;
            pkm1 = pk;
            qkm2 = qkm1;
            qkm1 = qk;
            xk = z * k5 * k6 / (k7 * k8);
            pk = pkm1 + pkm2 * xk;
            qk = qkm1 + qkm2 * xk;
            pkm2 = pkm1;
            pkm1 = pk;
            qkm2 = qkm1;
            qkm1 = qk;
            if (qk != 0.0D)
                r = pk / qk;
            double error;
            if (r != 0.0D)
            {
                error = Math.abs((ans - r) / r);
                ans = r;
            } else
            {
                error = 1.0D;
            }
            if (error < 3.3306690738754696e-16)
                return ans;
            k1 += 1.0D;
            k2 -= 1.0D;
            k3 += 2.0D;
            k4 += 2.0D;
            k5 += 1.0D;
            k6 += 1.0D;
            k7 += 2.0D;
            k8 += 2.0D;
            if (Math.abs(qk) + Math.abs(pk) > 4.503599627370496E15D)
            {
                pkm2 *= 2.220446049250313e-16;
                pkm1 *= 2.220446049250313e-16;
                qkm2 *= 2.220446049250313e-16;
                qkm1 *= 2.220446049250313e-16;
            }
            if (Math.abs(qk) < 2.220446049250313e-16 || Math.abs(pk) < 2.220446049250313e-16)
            {
                pkm2 *= 4.503599627370496E15D;
                pkm1 *= 4.503599627370496E15D;
                qkm2 *= 4.503599627370496E15D;
                qkm1 *= 4.503599627370496E15D;
            }
        } while (++n < 300);
        return ans;
    }

    // Regularized incomplete beta function.
    public static double betaCdf(double a, double b, double x)
    {
        // Negative shapes, or x outside [0,1], give NaN. The endpoints 0 and 1 return exactly.
        if (a < 0.0D || b < 0.0D || x < 0.0D || x > 1.0D)
            return Double.NaN;
        if (x == 0.0D)
            return 0.0D;
        if (x == 1.0D)
            return 1.0D;
        int reflected = 0;
        double result;
        // A small b·x with x not near 1 goes to the power series.
        if (b * x <= 1.0D && x <= 0.9500000000000001D)
        {
            result = betaSeries(a, b, x);
        } else
        {
            double w = 1.0D - x;
            double aa;
            double bb;
            double xc;
            double xx;
            // Above the mean a/(a+b), the identity I_x(a,b) = 1 - I_{1-x}(b,a) is used: the shapes
            // swap, xx becomes 1 - x, and reflected marks the final complement. Example: a 2, b 2,
            // x 0.8 is evaluated as I_{0.2}(2,2) = 0.104 through the series and returned as 0.896.
            if (x > a / (a + b))
            {
                reflected = 1;
                aa = b;
                bb = a;
                xc = x;
                xx = w;
            } else
            {
                aa = a;
                bb = b;
                xc = w;
                xx = x;
            }
            if (reflected == 1 && bb * xx <= 1.0D && xx <= 0.9500000000000001D)
            {
                result = betaSeries(aa, bb, xx);
            } else
            {
                double fraction;
                // The sign of xx(aa+bb-2) - (aa-1), which says whether xx lies below
                // (aa-1)/(aa+bb-2), picks the continued fraction form.
                if (xx * (aa + bb - 2.0D) - (aa - 1.0D) < 0.0D)
                    fraction = betaContinuedFraction(aa, bb, xx);
                else
                    fraction = betaContinuedFractionAlt(aa, bb, xx) / xc;
                double logX = aa * Math.log(xx);
                double logXc = bb * Math.log(xc);
                // The factor xx^aa·xc^bb/(aa·B(aa,bb)) is formed directly with gamma and pow when
                // aa+bb and both log powers are small enough to stay finite. Otherwise it is
                // formed in logarithms, and a log below the underflow limit gives 0.
                if (aa + bb < 171.62437695630274D && Math.abs(logX) < 709.7827128933841D
                        && Math.abs(logXc) < 709.7827128933841D)
                {
                    result = Math.pow(xc, bb) * Math.pow(xx, aa) / aa * fraction * (gamma(aa + bb) / (gamma(aa) * gamma(bb)));
                } else
                {
                    double t = logX + (logXc + logGamma(aa + bb) - logGamma(aa) - logGamma(bb) + Math.log(fraction / aa));
                    if (t < -708.3964185322642D)
                        result = 0.0D;
                    else
                        result = Math.exp(t);
                }
            }
        }
        // A reflected result at or below 1.1e-16 becomes the largest double below 1, so the
        // complement never reads as exactly 1.
        if (reflected == 1)
        {
            if (result <= 1.1102230246251565e-16)
                result = 0.9999999999999999D;
            else
                result = 1.0D - result;
        }
        return result;
    }

    // Inverse of the regularized incomplete beta function, by interval halving and Newton steps.
    public static double betaQuantile(double alpha, double beta, double p)
    {
        // p at or below 0 returns 0, and p at or above 1 returns 1.
        if (p <= 0.0D)
            return 0.0D;
        if (p >= 1.0D)
            return 1.0D;
        // The bracket [xLow, xHigh] tracks the CDF values yLow and yHigh at its ends. useNewton
        // picks the phase each time the iterate loop restarts, and newtonDone limits the Newton
        // phase to a single pass.
        double xLow = 0.0D;
        double yLow = 0.0D;
        double xHigh = 1.0D;
        double yHigh = 1.0D;
        int newtonDone = 0;
        int useNewton = 0;
        int reflected;
        double x;
        search:
        {
            double threshold;
            double a;
            double b;
            double y0;
            double y;
            // When both shapes exceed 1, the start comes from a normal-quantile based
            // approximation. It always works on the lower tail: for p > 0.5 the shapes swap and 1
            // - p is used, and reflected marks the final 1 - x. If the start already brings the
            // CDF within 20 percent of the target, the interval phase is skipped.
            if (!(alpha <= 1.0D) && !(beta <= 1.0D))
            {
                threshold = 0.0001D;
                double yp = -normalQuantile(p);
                if (p > 0.5D)
                {
                    reflected = 1;
                    a = beta;
                    b = alpha;
                    y0 = 1.0D - p;
                    yp = -yp;
                } else
                {
                    reflected = 0;
                    a = alpha;
                    b = beta;
                    y0 = p;
                }
                double lgm = (yp * yp - 3.0D) / 6.0D;
                double h = 2.0D / (1.0D / (2.0D * a - 1.0D) + 1.0D / (2.0D * b - 1.0D));
                double w = 2.0D * (yp * Math.sqrt(h + lgm) / h - (1.0D / (2.0D * b - 1.0D) - 1.0D / (2.0D * a - 1.0D))
                        * (lgm + 0.8333333333333334D - 2.0D / (3.0D * h)));
                if (w < -708.3964185322642D && 1.0D <= 0.0D)
                {
                    x = 0.0D;
                    break search;
                }
                x = a / (a + b * Math.exp(w));
                y = betaCdf(a, b, x);
                if (Math.abs((y - y0) / y0) < 0.2D)
                    useNewton = 1;
            } else
            {
                // Otherwise the search starts at the mean a/(a+b), with a looser 1e-6 threshold
                // and no reflection.
                threshold = 1.0000000000000002e-06;
                reflected = 0;
                a = alpha;
                b = beta;
                y0 = p;
                x = a / (a + b);
                y = betaCdf(a, b, x);
            }
            iterate:
            while (true)
            {
                if (useNewton == 0)
                {
                    // Interval phase of up to 100 steps. The first round keeps the starting x;
                    // later rounds take x = xLow + di·(xHigh - xLow). di is a linear
                    // interpolation, a halving after a change of side, or grows more one-sided
                    // after repeated moves of the same end. x is kept strictly inside (0,1).
                    int dir = 0;
                    double di = 0.5D;
                    for (int iter = 0; iter < 100; iter++)
                    {
                        if (iter != 0)
                        {
                            x = xLow + di * (xHigh - xLow);
                            if (x == 1.0D)
                                x = 0.9999999999999999D;
                            if (x == 0.0D)
                            {
                                di = 0.5D;
                                x = xLow + di * (xHigh - xLow);
                                if (x == 0.0D && x <= 0.0D)
                                {
                                    x = 0.0D;
                                    break iterate;
                                }
                            }
                            y = betaCdf(a, b, x);
                            // Once the bracket or the CDF error is within threshold, control
                            // passes to the Newton phase.
                            if (Math.abs((xHigh - xLow) / (xHigh + xLow)) < threshold)
                            {
                                useNewton = 1;
                                continue iterate;
                            }
                            if (Math.abs((y - y0) / y0) < threshold)
                            {
                                useNewton = 1;
                                continue iterate;
                            }
                        }
                        if (y < y0)
                        {
                            xLow = x;
                            yLow = y;
                            if (dir < 0)
                            {
                                dir = 0;
                                di = 0.5D;
                            } else
                            if (dir > 3)
                                di = 1.0D - (1.0D - di) * (1.0D - di);
                            else
                            if (dir > 1)
                                di = 0.5D * di + 0.5D;
                            else
                                di = (y0 - y) / (yHigh - yLow);
                            dir++;
                            // If the lower end passes 0.75, the problem is mirrored. The shapes
                            // swap, the target becomes its complement, x becomes 1 - x and the
                            // bracket resets to [0,1], so the search continues in the lower half.
                            if (xLow > 0.75D)
                            {
                                if (reflected == 1)
                                {
                                    reflected = 0;
                                    a = alpha;
                                    b = beta;
                                    y0 = p;
                                } else
                                {
                                    reflected = 1;
                                    a = beta;
                                    b = alpha;
                                    y0 = 1.0D - p;
                                }
                                x = 1.0D - x;
                                y = betaCdf(a, b, x);
                                xLow = 0.0D;
                                yLow = 0.0D;
                                xHigh = 1.0D;
                                yHigh = 1.0D;
                                continue iterate;
                            }
                        } else
                        {
                            xHigh = x;
                            // In a reflected search, an upper end below 1.1e-16 means the answer
                            // is within rounding of 1. x is set to 0, and the final reflection
                            // turns it into the largest double below 1.
                            if (reflected == 1 && xHigh < 1.1102230246251565e-16)
                            {
                                x = 0.0D;
                                break iterate;
                            }
                            yHigh = y;
                            if (dir > 0)
                            {
                                dir = 0;
                                di = 0.5D;
                            } else
                            if (dir < -3)
                                di *= di;
                            else
                            if (dir < -1)
                                di = 0.5D * di;
                            else
                                di = (y - y0) / (yHigh - yLow);
                            dir--;
                        }
                        if (xLow >= 1.0D)
                        {
                            x = 0.9999999999999999D;
                            break iterate;
                        }
                    }
                    // If the interval phase drives x to 0 or below, the whole search ends with 0.
                    if (x <= 0.0D)
                    {
                        x = 0.0D;
                        break;
                    }
                    // after the bisection steps, Newton's method finishes the search
                    useNewton = 1;
                    continue;
                }
                // Newton runs only once. The second time the interval phase hands over, its x is
                // final.
                if (newtonDone != 0)
                    break;
                newtonDone = 1;
                // Log of 1/B(a,b), reused in the density of every Newton step.
                double logBeta = logGamma(a + b) - logGamma(a) - logGamma(b);
                int iter = 0;
                while (true)
                {
                    newton:
                    {
                        // Up to eight Newton steps. Each recomputed CDF first tightens the
                        // bracket, or snaps x back to an end when the value falls outside it. The
                        // step is then (y - y0)/density.
                        if (iter < 8)
                        {
                            if (iter != 0)
                                y = betaCdf(a, b, x);
                            if (y < yLow)
                            {
                                x = xLow;
                                y = yLow;
                            } else
                            if (y > yHigh)
                            {
                                x = xHigh;
                                y = yHigh;
                            } else
                            if (y < y0)
                            {
                                xLow = x;
                                yLow = y;
                            } else
                            {
                                xHigh = x;
                                yHigh = y;
                            }
                            if (x != 1.0D && x != 0.0D)
                            {
                                double logDensity = (a - 1.0D) * Math.log(x) + (b - 1.0D) * Math.log(1.0D - x) + logBeta;
                                // An underflowing density ends the whole search with the current
                                // x.
                                if (logDensity < -708.3964185322642D)
                                    break;
                                if (!(logDensity > 709.7827128933841D))
                                {
                                    double delta = (y - y0) / Math.exp(logDensity);
                                    double next = x - delta;
                                    // A step that would leave the bracket is replaced by a point
                                    // between x and that end, in proportion to how far x sits from
                                    // it. A replacement that reaches 0 or 1 abandons Newton.
                                    if (next <= xLow)
                                    {
                                        y = (x - xLow) / (xHigh - xLow);
                                        next = xLow + 0.5D * y * (x - xLow);
                                        if (next <= 0.0D)
                                            break newton;
                                    }
                                    if (next >= xHigh)
                                    {
                                        y = (xHigh - x) / (xHigh - xLow);
                                        next = xHigh - 0.5D * y * (xHigh - x);
                                        if (next >= 1.0D)
                                            break newton;
                                    }
                                    x = next;
                                    // A relative step below about 1.4e-14 ends the search with x.
                                    if (!(Math.abs(delta / x) < 1.4210854715202004e-14))
                                    {
                                        iter++;
                                        continue;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // Reached when Newton runs out of steps, finds a density too large to use, or
                    // abandons a step. The threshold is tightened and the interval phase runs once
                    // more.
                    threshold = 2.842170943040401e-14;
                    useNewton = 0;
                    continue iterate;
                }
                break;
            }
        }
        // Undoes the reflection. Values within 1.1e-16 of 0 map to the largest double below 1
        // instead of to 1.
        if (reflected != 0)
        {
            if (x <= 1.1102230246251565e-16)
                x = 0.9999999999999999D;
            else
                x = 1.0D - x;
        }
        return x;
    }

    /**
     * Negative binomial point probability Γ(f+s)/(Γ(s)Γ(f+1))·p^s·(1-p)^f, formed in logarithms.
     * For whole numbers the gamma ratio equals C(f+s-1, f). Non-integer counts are used as they
     * are.
     */
    public static double betaPdf(double failures, double successes, double p)
    {
        return Math.exp(logGamma(failures + successes) - (logGamma(successes) + logGamma(failures + 1.0D))
                + (Math.log(p) * successes + Math.log(1.0D - p) * failures));
    }

    /**
     * The density divides by deviation·√(2π). The CDF standardises the argument and calls
     * normalCdf.
     */
    public static double normalDistribution(double x, double mean, double deviation, boolean cumulative)
    {
        if (!cumulative)
            return Math.exp(-0.5D * Math.pow((x - mean) / deviation, 2.0D)) / (deviation * 2.5066282746310007D);
        else
            return normalCdf((x - mean) / deviation);
    }

    /**
     * Standard normal CDF through the error function, with the argument divided by √2. For |x|
     * below 1 it is 0.5 + 0.5·erf(x) from a rational approximation. Larger |x| uses a rational
     * erfc approximation with two coefficient sets split at |x| = 8. Example: value 0 gives
     * exactly 0.5.
     */
    public static double normalCdf(double value)
    {
        double x = value * 0.7071067811865476D;
        double absX = Math.abs(x);
        if (absX < 1.0D)
        {
            double z = x * x;
            return 0.5D + 0.5D * (x * ((((9.604973739870516 * z + 90.02601972038427) * z + 2232.005345946843) * z
                    + 7003.325141128053) * z + 55592.3013010395) / (((((z + 33.56171416475031) * z
                    + 521.3579497801528) * z + 4594.3238297098005) * z + 22629.000061389095) * z + 49267.3942608636));
        }
        double sign = x;
        double t = absX;
        // exponent is -x². If exp of it would underflow, or x exceeds 8.5 (a value above about
        // 12), the result saturates to 0 or 1 according to the sign.
        double exponent = absX * -t;
        if (!(exponent < -709.7827128933841D) && !(sign > 8.5D))
        {
            double exp = Math.exp(exponent);
            double numerator;
            double denominator;
            if (t < 8.0D)
            {
                numerator = (((((((2.461969814735305e-10 * t + 0.5641895648310689) * t + 7.4632105644227) * t
                        + 48.63719709856813) * t + 196.5208329560771) * t + 526.4451949954774) * t
                        + 934.5285271719576) * t + 1027.5518868951572) * t + 557.5353353693994;
                denominator = (((((((t + 13.228195115474499) * t + 86.70721408859897) * t + 354.93777888781995) * t
                        + 975.7085017432055) * t + 1823.9091668790975) * t + 2246.33760818711) * t
                        + 1656.6630919416139) * t + 557.5353408177278;
            } else
            {
                numerator = ((((0.5641895835477551 * t + 1.2753667075997812) * t + 5.019050422511805) * t
                        + 6.160210979930536) * t + 7.409742699504489) * t + 2.9788666537210027;
                denominator = (((((t + 2.260528632201173) * t + 9.396035249380015) * t + 12.048953980809667) * t
                        + 17.08144507475659) * t + 9.608968090632859) * t + 3.369076451000815;
            }
            double result = 0.5D * exp * numerator / denominator;
            // The erfc form gives the lower tail directly for negative arguments. For positive
            // ones it gives the upper tail, which is complemented.
            if (sign > 0.0D)
                result = 1.0D - result;
            // A result pushed outside [0,1] by rounding falls through to the saturated value.
            if (!(result < 0.0D) && !(result > 1.0D))
                return result;
        }
        if (sign > 0.0D)
            return 1.0D;
        return 0.0D;
    }

    /**
     * alpha is the exponent and beta the scale. The density is α·x^(α-1)·e^{-(x/β)^α}/β^α, and the
     * CDF is 1 - e^{-(x/β)^α}.
     */
    public static double weibullDistribution(double x, double alpha, double beta, boolean cumulative)
    {
        if (!cumulative)
            return (alpha * Math.pow(x, alpha - 1.0D) * Math.exp(-Math.pow(x / beta, alpha))) / Math.pow(beta, alpha);
        else
            return 1.0D - Math.exp(-Math.pow(x / beta, alpha));
    }

    /**
     * Standard normal quantile from rational approximations. p at or below 0, or at or above 1,
     * returns a huge finite value with the matching sign. Upper-tail p is first reflected to 1 - p
     * and the negate flag cleared. The central band uses t = p - 0.5, and the tails use root =
     * √(-2 ln y) with corrections in 1/root, split at root 8.
     */
    public static double normalQuantile(double p)
    {
        int negate = 1;
        double y = p;
        if (y <= 0.0D)
            return -1.7976931348623155E308D;
        if (y >= 1.0D)
            return 1.7976931348623155E308D;
        if (y > 0.8646647167633873D)
        {
            y = 1.0D - y;
            negate = 0;
        }
        // The central band holds y between about 0.135 and 0.865. Reflection only happens above
        // 0.865, so a reflected value always takes the tail branch. Example: p 0.5 gives t 0 and
        // returns 0.
        if (y > 0.1353352832366127D)
        {
            double t = y - 0.5D;
            double t2 = t * t;
            return 2.5066282746310007D * (t + t * (t2 * ((((-59.96335010141079 * t2 + 98.00107541859995) * t2
                    + -56.67628574690703) * t2 + 13.931260938727966) * t2 + -1.2391658386738125)) / ((((((((t2
                    + 1.9544885833814176) * t2 + 4.676279128988816) * t2 + 86.36024213908907) * t2 + -225.4626878541194)
                    * t2 + 200.26021238006066) * t2 + -82.03722561683333) * t2 + 15.905622512621168) * t2
                    + -1.1833162112133));
        }
        double root = Math.sqrt(-2.0D * Math.log(y));
        double x0 = root - Math.log(root) / root;
        double z = 1.0D / root;
        double numerator;
        double denominator;
        if (root < 8.0D)
        {
            numerator = (((((((4.0554489230596245 * z + 31.525109459989388) * z + 57.16281922464213) * z + 44.08050738932008)
                    * z + 14.684956192885805) * z + 2.186633068507903) * z + -0.1402560791713545) * z
                    + -0.03504246268278482) * z + -0.0008574567851546854;
            denominator = (((((((z + 15.779988325646674) * z + 45.39076351288792) * z + 41.317203825467196) * z
                    + 15.04253856929075) * z + 2.504649462083094) * z + -0.1421829228547878) * z
                    + -0.038080640769157834) * z + -0.0009332594808954573;
        } else
        {
            numerator = (((((((3.2377489177694607 * z + 6.915228890689843) * z + 3.9388102529247444) * z
                    + 1.3330346081580755) * z + 0.2014853895491791) * z + 0.012371663481782003) * z
                    + 0.00030158155350823543) * z + 2.6580697468673755e-06) * z + 6.239745391849832e-09;
            denominator = (((((((z + 6.02427039364742) * z + 3.6798356385616082) * z + 1.3770209948908132) * z
                    + 0.21623699359449663) * z + 0.013420400608854317) * z + 0.0003280144646821278) * z
                    + 2.892478647453807e-06) * z + 6.7901940800998135e-09;
        }
        double result = x0 - z * numerator / denominator;
        // The tail formula yields a positive magnitude, which is negated for unreflected,
        // lower-tail p. Example: p 0.01 gives about -2.33.
        if (negate != 0)
            result = -result;
        return result;
    }

    /**
     * The point mass e^{-m}·m^k/k! is formed in logarithms; the CDF P(X ≤ k) is Q(k+1, m).
     * Example: k 1, m 1 gives 2e^{-1} ≈ 0.736 cumulatively.
     */
    public static double poissonDistribution(long k, double mean, boolean cumulative)
    {
        if (!cumulative)
            return Math.exp(Math.log(mean) * k + -mean - logGamma(k + 1L));
        else
            return regularizedGammaUpper((double) (k + 1L), mean);
    }

    /**
     * Power series for I_x(a,b): x^a/B(a,b) times (1/a + Σ_{n≥1} ((1-b)(2-b)…(n-b)/n!)·x^n/(a+n)).
     * It is summed until a term drops below a relative 1.1e-16 of 1/a. Example: b 1 zeroes every
     * term, leaving x^a. The factor uses gamma directly while it stays finite, and logarithms
     * otherwise.
     */
    private static double betaSeries(double a, double b, double x)
    {
        double inverseA = 1.0D / a;
        double u = (1.0D - b) * x;
        double v = u / (a + 1.0D);
        double firstTerm = v;
        double t = u;
        double n = 2.0D;
        double sum = 0.0D;
        double limit = 1.1102230246251565e-16 * inverseA;
        while (Math.abs(v) > limit)
        {
            t *= (n - b) * x / n;
            v = t / (a + n);
            sum += v;
            n += 1.0D;
        }

        double series = sum + (firstTerm + inverseA);
        double logX = a * Math.log(x);
        double result;
        if (a + b < 171.62437695630274D && Math.abs(logX) < 709.7827128933841D)
        {
            result = series * (gamma(a + b) / (gamma(a) * gamma(b))) * Math.pow(x, a);
        } else
        {
            double logResult = logGamma(a + b) - logGamma(a) - logGamma(b) + logX + Math.log(series);
            if (logResult < -708.3964185322642D)
                result = 0.0D;
            else
                result = Math.exp(logResult);
        }
        return result;
    }

    /**
     * Student t CDF for whole degrees of freedom. t below -2 uses the beta tail directly.
     * Otherwise a series gives the central probability A(|t|, n): arctan plus a series for odd n,
     * a series alone for even n. The CDF is 0.5 + 0.5·A, with A taking the sign of t. Example: n
     * 1, t 1 gives atan(1)·2/π = 0.5, so 0.75; n 2, t 1 gives 1/√3, so about 0.789.
     */
    public static double studentTCdf(long degrees, double t)
    {
        if (t == 0.0D)
            return 0.5D;
        if (t < -2.0D)
        {
            double n = degrees;
            return 0.5D * betaCdf(0.5D * n, 0.5D, n / (n + t * t));
        }
        double absT;
        if (t < 0.0D)
            absT = -t;
        else
            absT = t;
        double n = degrees;
        double rk = 1.0D + absT * absT / n;
        double result;
        if ((degrees & 1L) != 0L)
        {
            double xsqk = absT / Math.sqrt(n);
            double angle = Math.atan(xsqk);
            if (degrees > 1L)
            {
                double sum = 1.0D;
                double term = 1.0D;
                long k = 3L;
                double stride = 1.0D;
                // Each term multiplies by (k-1)/(k·rk). Once k passes 10000·stride, the stride
                // grows tenfold and stride equal factors are applied at once with pow, so very
                // large degrees need far fewer rounds. The loop ends at k = n-2 or when the term
                // becomes negligible.
                while (k <= degrees - 2L && term / sum > 1.1102230246251565e-16)
                {
                    if (stride > 1.0D)
                        term *= Math.pow((k - 1L) / (rk * k), stride);
                    else
                        term *= (k - 1L) / (rk * k);
                    sum += stride * term;
                    k = (long) (k + stride * 2.0D);
                    if (k > 10000.0D * stride)
                        stride *= 10.0D;
                }

                angle += sum * xsqk / rk;
            }
            result = angle * 0.6366197723675814D;
        } else
        {
            double sum = 1.0D;
            double term = 1.0D;
            long k = 2L;
            double stride = 1.0D;
            while (k <= degrees - 2L && term / sum > 1.1102230246251565e-16)
            {
                if (stride > 1.0D)
                    term *= Math.pow((k - 1L) / (rk * k), stride);
                else
                    term *= (k - 1L) / (rk * k);
                sum += stride * term;
                k = (long) (k + stride * 2.0D);
                if (k > 10000.0D * stride)
                    stride *= 10.0D;
            }

            result = sum * absT / Math.sqrt(rk * n);
        }
        if (t < 0.0D)
            result = -result;
        return 0.5D + 0.5D * result;
    }

    /**
     * Student t quantile for a lower-tail p. When 0.25 < p < 0.75 it inverts I(z; 1/2, n/2) = |1 -
     * 2p| and returns ±√(n·z/(1-z)). In the tails it inverts I(z; n/2, 1/2) = 2·min(p, 1-p) and
     * returns ±√(n/z - n). Example: n 1, p 0.25 takes the tail branch with z 0.5 and returns -1.
     */
    public static double studentTQuantile(long degrees, double p)
    {
        double n = degrees;
        if (p > 0.25D && p < 0.75D)
        {
            if (p == 0.5D)
                return 0.0D;
            double z = betaQuantile(0.5D, 0.5D * n, Math.abs(1.0D - 2.0D * p));
            double t = Math.sqrt(n * z / (1.0D - z));
            if (p < 0.5D)
                t = -t;
            return t;
        }
        int sign = -1;
        if (p >= 0.5D)
        {
            p = 1.0D - p;
            sign = 1;
        }
        double z = betaQuantile(0.5D * n, 0.5D, 2.0D * p);
        // A z small enough that n/z would overflow gives an infinite quantile, carrying the sign
        // of the tail.
        if (1.7976931348623155E308D * z < n)
        {
            if (sign > 0)
                return Double.POSITIVE_INFINITY;
            return Double.NEGATIVE_INFINITY;
        }
        return sign * Math.sqrt(n / z - n);
    }

    /**
     * Gamma by Stirling's formula √(2π)·x^(x-0.5)·e^{-x}, times a polynomial correction in 1/x.
     * Above about 143 the power is split into two factors x^(x/2-1/4), each divided against e^x in
     * turn, so no intermediate overflows.
     */
    private static double stirlingGamma(double x)
    {
        double w = 1.0D / x;
        double series = 1.0D + w * ((((0.0007873113957930936 * w + -0.00022954996161337813) * w + -0.0026813261780578124)
                * w + 0.003472222216054587) * w + 0.08333333333334823);
        double exp = Math.exp(x);
        double y;
        if (x > 143.01608000000002D)
        {
            double v = Math.pow(x, 0.5D * x - 0.25D);
            y = v * (v / exp);
        } else
        {
            y = Math.pow(x, x - 0.5D) / exp;
        }
        return 2.5066282746310007D * y * series;
    }
}
