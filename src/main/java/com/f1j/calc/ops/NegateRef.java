package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.RangeRef;
import com.f1j.spreadsheet.Sheet;
import com.elrevia.util.FormatSample;

/**
 * Single-cell negate: it reads row1/col1 through cellFunctionValue.
 */
public class NegateRef extends NegateRange
{
  public NegateRef(int index0)
  {
    super(index0);
  }

  public FormulaToken copy(Sheet target)
  {
    RangeRef result = new NegateRef(this.index);
    result.setRef(this.row1, this.col1, this.row2, this.col2);
    return result;
  }

  public FormulaToken evaluate(EvalContext context)
  {
    FormatSample p = context.cellFunctionValue(this.row1, this.col1);
    // A null result leaves the top of the stack unchanged.
    if (p != null)
    {
      ((FormatSample)context.stackTop).value = -p.value;
    }

    return this.next;
  }
}
