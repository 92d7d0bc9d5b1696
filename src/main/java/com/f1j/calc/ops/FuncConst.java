/*
 * Function token of type 33 that replaces the number on top of the stack with
 * DistributionFunction.normalCdf applied to that number.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.DistributionFunction;
import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaFunction;
import com.quavivan.calc.FormulaNode;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.FormatSample;

public class FuncConst extends FormulaNode
{
  public FuncConst(FormulaFunction function0, int index0)
  {
    super(function0, (short)33, index0);
  }

  public FormulaToken copy(CopyContext target)
  {
    // The copy keeps the same FormulaFunction object and index.
    return new FuncConst(this.function, this.index);
  }

  public FormulaToken evaluate(EvalContext context)
  {
    FormatSample p = context.topValue();
    // A null from topValue leaves the top unchanged and skips the call.
    if (p != null)
    {
      p.number = DistributionFunction.normalCdf(p.number);
    }
    return this.next;
  }
}
