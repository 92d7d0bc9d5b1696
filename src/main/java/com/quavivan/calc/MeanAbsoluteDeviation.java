/*
 * Computes the mean absolute deviation in two passes. The first pass sums the values for the mean,
 * result then stores the mean and clears sum, and the second pass sums distances from that mean.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;

class MeanAbsoluteDeviation extends NumericAggregate {
  boolean ready;
  int count;
  double sum;
  double mean;

  void accumulate(double value)
  {
    if (ready)
    {
      sum += Math.abs(value - mean);
    }
    else
    {
      sum += value;
      count += 1;
    }
  }

  public void evaluate(EvalContext ec, Operand[] args, int arg, int row) {
    ready = false;
    ec.accumulateNumeric(this, row, arg);
    if (args[arg].type != 4)
      ec.accumulateNumeric(this, row, arg);
  }

  void result(Operand result)
  {
    if (!ready && (count != 0))
    {
      mean = (sum / count);
      ready = true;
      sum = 0.0D;
    }
    else if (count != 0)
    {
      // The count comes from the first pass only. Example: 1, 2 and 6 give mean 3 and (2 + 1 +
      // 3)/3 = 2.
      double avg = sum / count;
      ((FormatSample)result).type = 1;
      ((FormatSample)result).number = avg;
    }
    else {
      result.setError((short)6);
    }
  }

  void resetState() {
    if (!ready) {
      count = 0;
      sum = 0.0D;
      mean = 0.0D;
    }
  }
}
