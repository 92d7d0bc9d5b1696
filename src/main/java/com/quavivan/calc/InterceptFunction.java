/*
 * Runs the regression pass and then, unless firstCell has type 4, replaces the slope the parent
 * wrote with the intercept.
 */
package com.quavivan.calc;

class InterceptFunction extends LinearRegression
{
  public void evaluate(EvalContext ec, Operand[] args, int arg) {

    super.evaluate(ec, args, arg);

    if (firstCell.type != 4) {
      firstCell.type = 1;
      firstCell.number = intercept;
    }
  }
}
