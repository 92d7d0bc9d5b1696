/*
 * Fits a least-squares line, with the second value of each pair as x and the first as y, from
 * running sums that the pair walk fills in. evaluate then stores the slope in firstCell.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;

class LinearRegression extends PairStatistic {

  double intercept;
  double sumSecond;
  double sumFirst;
  double sumSecondSquares;
  double sumCrossProducts;
  double meanSecond;
  double meanFirst;
  double slope;

  void addPair(double first, double second)
  {
    sumSecond += second;
    sumFirst += first;
    sumSecondSquares += second * second;
    sumCrossProducts += first * second;
  }

  public void evaluate(EvalContext ec, Operand[] args, int arg)
  {
    super.evaluate(ec, args, arg);

    if (super.firstCell.type != 4)
    {
      super.firstCell.type = 1;
      super.firstCell.number = slope;
    }
  }

  void setResult(Operand result) {
    if (((FormatSample)result).type != 4)
    {
      // Fewer than two pairs, or all second values equal, would make the slope's denominator zero,
      // so error 2 is set instead.
      if ((super.pairCount <= 1) || (super.pairCount * sumSecondSquares == sumSecond * sumSecond))
      {
        result.setError((short)2);
      }
      else {
        meanSecond = (sumSecond / super.pairCount);
        meanFirst = (sumFirst / super.pairCount);
        // Example: pairs (3,1) and (5,2) give slope (2·13 − 3·8)/(2·5 − 9) = 2 and intercept 4 −
        // 2·1.5 = 1.
        slope = ((super.pairCount * sumCrossProducts - sumSecond * sumFirst) / (super.pairCount * sumSecondSquares - sumSecond * sumSecond));
        intercept = (meanFirst - slope * meanSecond);
      }
    }
  }

  void reset() {
    sumSecond = 0.0D;
    sumFirst = 0.0D;
    sumSecondSquares = 0.0D;
    sumCrossProducts = 0.0D;
  }
}
