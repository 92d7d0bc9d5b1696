/*
 * Computes a harmonic mean from the sum of reciprocals and the count. The first value that is zero
 * or negative sets error 6, and after that neither total changes.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;

class HarmonicMean extends NumericAggregate
{
  int count;
  double reciprocalSum;
  short errorCode;

  void accumulate(double value)
  {
    if (errorCode == 0)
    {
      if (value <= 0.0D)
        errorCode = 6;
      else
        reciprocalSum += 1.0D / value;
      count += 1;
    }
  }

  public void evaluate(EvalContext ec, Operand[] args, int arg, int row)
  {
    ec.accumulateNumeric(this, row, arg);
  }

  void result(Operand result)
  {
    // With no values and no error, the result is error 6.
    if ((count > 0) && (errorCode == 0))
    {
      // The result is count divided by the reciprocal sum: 1 and 3 give 4/3, so 1/((4/3)/2) = 1.5.
      double p = 1.0D / (reciprocalSum / count);
      ((FormatSample)result).type = 1;
      ((FormatSample)result).number = p;
    }
    else if (errorCode == 0)
      result.setError((short)6);
    else
      result.setError(errorCode);
  }

  void resetState()
  {
    reciprocalSum = 0.0D;
    count = 0;
    errorCode = 0;
  }
}
