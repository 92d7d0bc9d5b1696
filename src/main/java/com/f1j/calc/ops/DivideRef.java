package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.RangeRef;
import com.f1j.spreadsheet.Sheet;
import com.elrevia.util.FormatSample;

/**
 * Single-cell variant of DivideRange: it reads only row1/col1.
 */
public class DivideRef extends DivideRange
{
  public DivideRef(int index0)
  {
    super(index0);
  }

  public FormulaToken copy(Sheet target)
  {
    RangeRef result = new DivideRef(this.index);
    result.setRef(this.row1, this.col1, this.row2, this.col2);
    return result;
  }

  public FormulaToken evaluate(EvalContext context)
  {
    FormatSample p = context.cellValue(this.row1, this.col1);

    if (p != null)
    {
      // An exact 0.0 divisor replaces the top of the stack with the error value instead of
      // producing infinity.
      if (p.value != 0.0)
      {
        ((FormatSample)context.stackTop).value /= p.value;
      }
      else
        // DIV0
        context.stackTop.setShortValue((short)2);
    }

    return this.next;
  }

}
