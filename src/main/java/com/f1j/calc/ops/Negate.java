/*
 * Unary negate token of type 19. EvalContext.negateTop changes the top, and evaluate returns next
 * so the chain continues.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;

public class Negate extends FormulaToken
{
  public Negate(int index0)
  {
    super((short)19, index0);
  }

  public FormulaToken copy(CopyContext target)
  {
    return new Negate(this.index);
  }

  public FormulaToken evaluate(EvalContext context)
  {
    context.negateTop();
    return this.next;
  }
}
