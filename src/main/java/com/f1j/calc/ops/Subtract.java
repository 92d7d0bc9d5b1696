/*
 * Binary subtract token of type 4. EvalContext.subtractTop combines the operands, and evaluate
 * returns next so the chain continues.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;

public class Subtract extends FormulaToken
{
  public Subtract(int index0)
  {
    super((short)4, index0);
  }

  public FormulaToken copy(CopyContext target)
  {
    return new Subtract(this.index);
  }

  public FormulaToken evaluate(EvalContext context)
  {
    context.subtractTop();
    return this.next;
  }
}
