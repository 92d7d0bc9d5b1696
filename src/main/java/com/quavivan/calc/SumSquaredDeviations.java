/*
 * Sums squared distances from the mean in two passes. sumSquares first holds the plain sum used
 * for the mean, result turns that into the mean and clears it, and the second pass adds each
 * squared distance.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;

class SumSquaredDeviations extends NumericAggregate
{
  double mean;
  boolean ready;
  int count;
  double sumSquares;

  void accumulate(double value)
  {
    if (ready)
    {
      double diff = value - mean;
      sumSquares += diff * diff;
    }
    else
    {
      sumSquares += value;
      count += 1;
    }
  }

  public void evaluate(EvalContext ec, Operand[] args, int arg, int row) 
  {
   ready = false;
   ec.accumulateNumeric(this, row, arg);
   if (args[arg].type != 4)
      ec.accumulateNumeric(this, row, arg);
  }

  void result(Operand result) {
    if (!ready && (count != 0))
    {
      mean = (sumSquares / count);
      ready = true;
      sumSquares = 0.0D;
    }
    else if (count != 0)
    {
      // Example: 1, 2 and 6 give mean 3, and 4 + 1 + 9 = 14.
      double sq = sumSquares;
      ((FormatSample)result).type = 1;
      ((FormatSample)result).number = sq;
    }
    else {
      result.setError((short)2);
    }
  }
  void resetState() {
    if (!ready) {
      count = 0;
      sumSquares = 0.0D;
    }
  }
}
