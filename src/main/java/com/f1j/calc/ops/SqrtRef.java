package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.RangeRef;
import com.f1j.spreadsheet.Sheet;
import com.elrevia.util.FormatSample;

/**
 * Single-cell square root: it reads row1/col1 through cellFunctionValue.
 */
public class SqrtRef extends SqrtRange
{
  public SqrtRef(int index0)
  {
    super(index0);
  }

  public FormulaToken copy(Sheet target)
  {
    RangeRef result = new SqrtRef(this.index);
    result.setRef(this.row1, this.col1, this.row2, this.col2);
    return result;
  }

  public FormulaToken evaluate(EvalContext context)
  {
    FormatSample p = context.cellFunctionValue(this.row1, this.col1);
    // A null value leaves the stack as it is; Math.sqrt of a negative number yields NaN.
    if (p != null)
    {
      ((FormatSample)context.stackTop).value = Math.sqrt(p.value);
    }
    return this.next;
  }
}
