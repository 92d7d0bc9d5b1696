/*
 * Computes a geometric mean as the count-th root of the product of all values. The first value
 * that is zero or negative sets error 6.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;

class GeometricMean extends NumericAggregate
{
  int count;
  double product;
  short errorCode;

  /**
   * Once errorCode is set, later values change nothing. A very large product can overflow to
   * infinity, and pow then returns infinity.
   */
  void accumulate(double value)
  {
    if (errorCode == 0)
    {
      if (value <= 0.0D)
        errorCode = 6;
      else
        product *= value;
      count += 1;
    }
  }

  public void evaluate(EvalContext ec, Operand[] args, int arg, int row)
  {
    ec.accumulateNumeric(this, row, arg);
  }

  void result(Operand result)
  {
    if ((count > 0) && (errorCode == 0))
    {
      // Example: 2 and 8 give product 16, and 16^(1/2) = 4.
      double p = Math.pow(product, 1.0D / count);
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
    product = 1.0D;
    count = 0;
    errorCode = 0;
  }
}
