/*
 * Finds the largest value over the arguments, starting from the most negative double and keeping a
 * count and the first error code. With no values counted, the result is 0 rather than an error.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;

class MaxAFunction extends AggregateBase {
  double max;
  int count;
  short errorCode;

  /**
   * Types 2 and 3 pass through toNumber, and type 0 counts as 0. Type 4 or a failed conversion
   * keeps the first error code, and other types are skipped.
   */
  void accumulateRef(EvalContext ec, Operand arg)
  {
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

    if (arg.number > max)
      max = arg.number;
    count += 1;
  }

  void accumulateValue(Group group, FormatSample sample) {
    if (sample.type == 1)
    {
      if (sample.number > max)
        max = sample.number;
      count += 1;
    }
    else if (sample.type == 2)
    {
      // Text counts as 0, so it lifts a negative maximum to 0: −5 and a text give 0.
      if (max < 0.0D)
        max = 0.0D;
      count += 1;
    }
    else if (sample.type == 3) {
      // Type 3 uses its stored number directly rather than isTruthy.
      if (sample.number > max)
        max = sample.number;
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
      else if (count == 0)
      {
        ((FormatSample)result).type = 1;
        ((FormatSample)result).number = 0.0D;
      }
      else
      {
        double nmax = max;
        ((FormatSample)result).type = 1;
        ((FormatSample)result).number = nmax;
      }
    }
  }
  void resetState() {
    max = (-1.7976931348623157E+308D);
    count = 0;
    errorCode = 0;
  }
}
