/*
 * Binary divide token of type 6. EvalContext.divideTop combines the operands, and evaluate returns
 * next so the token chain continues.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;

public class Divide extends FormulaToken
{
  public Divide(int index0)
  {
    super((short)6, index0);
  }

  public FormulaToken copy(CopyContext target)
  {
    return new Divide(this.index);
  }

  public FormulaToken evaluate(EvalContext context)
  {
    context.divideTop();
    return this.next;
  }
}
