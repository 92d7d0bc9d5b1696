package com.f1j.calc.ops;

import com.quavivan.calc.DistributionFunction;
import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.RangeRef;
import com.f1j.spreadsheet.Sheet;
import com.elrevia.util.FormatSample;

/**
 * Single-cell variant of FuncRange that applies DistributionFunction.normalCdf to row1/col1.
 */
public class FuncRef extends FuncRange
{
  public FuncRef(int index0)
  {
    super(index0);
  }

  public FormulaToken copy(Sheet target)
  {
    RangeRef result = new FuncRef(this.index);
    result.setRef(this.row1, this.col1, this.row2, this.col2);
    return result;
  }

  public FormulaToken evaluate(EvalContext context)
  {
    FormatSample p = context.cellFunctionValue(this.row1, this.col1);
    // A null result leaves the top of the stack unchanged.
    if (p != null)
    {
      ((FormatSample)context.stackTop).value = DistributionFunction.normalCdf(p.value);
    }

    return this.next;
  }
}
