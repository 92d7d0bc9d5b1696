/*
 * Function token of type 33. Evaluation calls only EvalContext.nextRandom, so each run can produce
 * a new value.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaFunction;
import com.quavivan.calc.FormulaNode;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;

/**
 * Function token of type 33; evaluation is delegated to context.nextRandom (RAND).
 */
public class FunctionInvoke extends FormulaNode
{
  // c'tor
  public FunctionInvoke(FormulaFunction function0, int index0)
  {
    super(function0, (short)33, index0);
  }

  public FormulaToken copy(CopyContext target)
  {
    // The copy shares the FormulaFunction object and keeps the index; output methods are
    // inherited.
    return new FunctionInvoke(this.function, this.index);
  }

  public FormulaToken evaluate(EvalContext context)
  {
    context.nextRandom();
    return this.next;
  }
}
