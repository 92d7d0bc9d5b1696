/*
 * Computes sample skewness in two passes over one argument. The first pass gathers the sum, the
 * sum of squares and the count. result then fixes the mean and the sample standard deviation, and
 * the second pass sums cubes of the standardized values.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;

class SkewnessFunction extends NumericAggregate
{
  boolean stdDevReady;
  int count;
  double sum;
  double sumOfSquares;
  double mean;
  double stdDev;
  double cubeSum;

  void accumulate(double value)
  {
    if ((stdDevReady) && (stdDev != 0.0D))
    {
      double diff = (value - mean) / stdDev;
      cubeSum += diff * diff * diff;
    }
    else
    {
      sum += value;
      sumOfSquares += value * value;
      count += 1;
    }
  }

  /**
   * The second pass is skipped when the argument has type 4. resetState leaves the first-pass
   * totals alone once stdDevReady is set.
   */
  public void evaluate(EvalContext ec, Operand[] args, int arg, int row) {
    stdDevReady = false;
    ec.accumulateNumeric(this, row, arg);
    if (args[arg].type != 4)
      ec.accumulateNumeric(this, row, arg);
  }

  void result(Operand result)
  {
    // Needs at least three values, and all-equal values give stdDev 0 and then error 2. Example:
    // 1, 2 and 6 give mean 3, stdDev √7 and skewness of about 1.458.
    if (!stdDevReady && (count > 2))
    {
      mean = (sum / count);
      stdDev = Math.sqrt(Math.max(0.0, (count * sumOfSquares - sum * sum) / ((double)count * (count - 1))));
      stdDevReady = true;
    }
    else if ((count > 2) && (stdDev != 0.0D))
    {
      // Sample skewness n·Σz³/((n−1)(n−2)). The product in the denominator is computed in
      // double precision.
      double skew = count * cubeSum / ((double)(count - 1) * (count - 2));
      ((FormatSample)result).type = 1;
      ((FormatSample)result).number = skew;
    }
    else
    {
      result.setError((short)2);
    }
  }
  void resetState() {
    if (!stdDevReady) {
      count = 0;
      sum = 0.0D;
      sumOfSquares = 0.0D;
      cubeSum = 0.0D;
    }
  }
}
