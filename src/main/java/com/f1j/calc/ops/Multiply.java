/*
 * Binary multiply token of type 5. EvalContext.multiplyTop combines the operands, and evaluate
 * returns next so the chain continues.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;

public class Multiply extends FormulaToken
{
  public Multiply(int index0)
  {
    super((short)5, index0);
  }

  public FormulaToken copy(CopyContext target)
  {
    return new Multiply(this.index);
  }

  public FormulaToken evaluate(EvalContext context)
  {
    context.multiplyTop();
    return this.next;
  }
}
