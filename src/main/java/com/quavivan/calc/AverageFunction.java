/*
 * Computes an arithmetic mean from a running sum, a count and the first error code seen.
 * resetState clears all three, the accumulate methods feed values in, and result turns the totals
 * into a number or an error.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;

class AverageFunction extends AggregateBase {
  double sum;
  int count;
  short errorCode;

  /**
   * Type 1 is added as is, and types 2 and 3 are converted with toNumber first. Type 0 counts as
   * zero. Type 4 or a failed conversion keeps only the first error code, and any other type is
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
    count += 1;
  }

  /**
   * Text (type 2) is counted without adding to the sum, which pulls the mean toward zero: 4, a
   * text and a truthy type 3 give 5/3 ≈ 1.667.
   */
  void accumulateValue(Group group, FormatSample sample) {
    if (sample.type == 1)
    {
      sum += sample.number;
      count += 1;
    }
    else if (sample.type == 2)
    {
      count += 1;
    }
    else if (sample.type == 3) {
      if (sample.isTruthy(group, true))
        sum += 1.0D;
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
        result.setError((short)2);
      }
      else
      {
        double avg = sum / count;
        ((FormatSample)result).type = 1;
        ((FormatSample)result).number = avg;
      }
    }
  }
  void resetState() {
    sum = 0.0D;
    count = 0;
    errorCode = 0;
  }
}
