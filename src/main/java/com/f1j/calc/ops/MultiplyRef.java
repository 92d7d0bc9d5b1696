package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.RangeRef;
import com.f1j.spreadsheet.Sheet;
import com.elrevia.util.FormatSample;

/**
 * Single-cell variant: it reads only row1/col1 and ignores row2/col2.
 */
public class MultiplyRef extends MultiplyRange
{
  public MultiplyRef(int index0)
  {
    super(index0);
  }

  public FormulaToken copy(Sheet target)
  {
    RangeRef result = new MultiplyRef(this.index);
    result.setRef(this.row1, this.col1, this.row2, this.col2);
    return result;
  }

  public FormulaToken evaluate(EvalContext context)
  {
    FormatSample p = context.cellValue(this.row1, this.col1);
    // When the cell gives no value, the top of the stack keeps its current value.
    if (p != null)
    {
      ((FormatSample)context.stackTop).value *= p.value;
    }

    return this.next;
  }
}
