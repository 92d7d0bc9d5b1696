/*
 * Computes the population standard deviation from a running sum, a sum of squares and a count,
 * keeping the first error code seen. resetState clears these, the accumulate methods feed them,
 * and result turns them into a number or an error.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;

class StdDevPFunction extends AggregateBase {
  double sum;
  double sumSquares;
  int count;
  short errorCode;

  /**
   * Type 1 goes straight in, and types 2 and 3 go through toNumber, with a failed conversion
   * keeping the first error. Type 0 adds zero, type 4 keeps the first error, and other types are
   * skipped.
   */
  void accumulateRef(EvalContext ec, Operand arg) {
    if (arg.type != 1) {
      if ((arg.type == 2) || (arg.type == 3))
      {
        if (!arg.toNumber(ec))
        {
          if (errorCode == 0)
            errorCode = (short)(int)arg.number;
          return;
        }
      }
      else if (arg.type == 4)
      {
        if (errorCode == 0)
          errorCode = (short)(int)arg.number;
        return;
      }
      else
      {
        if (arg.type != 0)
          return;
        arg.number = 0.0D;
      }
    }

    sum += arg.number;
    sumSquares += arg.number * arg.number;
    count += 1;
  }

  /**
   * Text counts as zero, and type 3 counts as 1 or 0 by isTruthy. So 2 and a text give sums 2 and
   * 4 over a count of 2, and a deviation of 1.
   */
  void accumulateValue(Group group, FormatSample sample) {
    if (sample.type == 1)
    {
      sum += sample.number;
      sumSquares += sample.number * sample.number;
      count += 1;
    }
    else if (sample.type == 2)
    {
      count += 1;
    }
    else if (sample.type == 3) {
      if (sample.isTruthy(group, true))
      {
        sum += 1.0D;
        sumSquares += 1.0D;
      }
      count += 1;
    } else if ((sample.type == 4) && (errorCode == 0))
    {
      errorCode = (short)(int)sample.number;
    }
  }
  public void evaluate(EvalContext ec, Operand[] args, int arg, int row) {
    ec.accumulateCells(this, row, arg, true);
  }

  void result(Operand result) {
    if (((FormatSample)result).type != 4)
    {
      if (errorCode != 0)
        result.setError(errorCode);
      else if (count <= 0)
      {
        // Unlike the sample version, one value is enough here and gives 0.
        result.setError((short)2);
      }
      else
      {
        // Population standard deviation sqrt((nΣx² − (Σx)²)/n²). For example, 2 and 4 give
        // sqrt((2·20 − 36)/4) = 1. Rounding can make the inside slightly negative, so it is kept
        // at zero or above.
        double std = Math.sqrt(Math.max(0.0, (count * sumSquares - sum * sum) / ((double)count * count)));

        ((FormatSample)result).type = 1;
        ((FormatSample)result).number = std;
      }
    }
  }
  void resetState() {
    sum = 0.0D;
    sumSquares = 0.0D;
    count = 0;
    errorCode = 0;
  }
}
