/*
 * Computes sample excess kurtosis in two passes over the same argument. The first pass collects
 * the sum, the sum of squares and the count. result then fixes the mean and the sample standard
 * deviation and sets stdDevReady, and the second pass sums fourth powers of the standardized
 * values.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;

class KurtosisFunction extends NumericAggregate
{
  boolean stdDevReady;
  int count;
  double sum;
  double sumOfSquares;
  double mean;
  double stdDev;
  double fourthMomentSum;

  void accumulate(double value)
  {
    if ((stdDevReady) && (stdDev != 0.0D))
    {
      double diff = (value - mean) / stdDev;
      fourthMomentSum += diff * diff * diff * diff;
    }
    else
    {
      sum += value;
      sumOfSquares += value * value;
      count += 1;
    }
  }

  /**
   * The second pass runs only when the argument is not type 4. resetState keeps the first-pass
   * totals while stdDevReady is set.
   */
  public void evaluate(EvalContext ec, Operand[] args, int arg, int row) {
    stdDevReady = false;
    ec.accumulateNumeric(this, row, arg);
    if (args[arg].type != 4)
      ec.accumulateNumeric(this, row, arg);
  }

  void result(Operand result)
  {
    if (!stdDevReady && (count > 3))
    {
      mean = (sum / count);
      stdDev = Math.sqrt(Math.max(0.0, (count * sumOfSquares - sum * sum) / ((double)count * (count - 1))));
      stdDevReady = true;
    }
    else if ((count > 3) && (stdDev != 0.0D))
    {
      // Needs more than three values. All-equal values give stdDev 0, which leads to error 2.
      double k4 = (count * (count + 1.0D) * fourthMomentSum / ((count - 1.0D) * (count - 2.0D) * (count - 3.0D)) - 3.0D * (count - 1.0D) * (count - 1.0D) / ((count - 2.0D) * (count - 3.0D)));

      ((FormatSample)result).type = 1;
      ((FormatSample)result).number = k4;
    }
    else
      result.setError((short)2);
  }

  void resetState()
  {
    if (!stdDevReady)
    {
      count = 0;
      sum = 0.0D;
      sumOfSquares = 0.0D;
      fourthMomentSum = 0.0D;
    }
  }
}
