/*
 * Multiplies the top of the stack by the cell that resolveOffset finds from row and col alone.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.RelCellRef;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.FormatSample;

/**
 * Single-cell variant: it reads its cell at an offset from the current position.
 */
public class MultiplyRef extends MultiplyRange
{
  public MultiplyRef(int index0)
  {
    super(index0);
  }

  public FormulaToken copy(CopyContext target)
  {
    // copy is overridden so that the copy stays a MultiplyRef instead of becoming the inherited
    // MultiplyRange.
    RelCellRef result = new MultiplyRef(this.index);
    result.set(this.row, this.col, this.relRow, this.relCol);
    return result;
  }

  public FormulaToken evaluate(EvalContext context)
  {
    FormatSample p = context.resolveOffset(this.row, this.col);
    // A null result leaves the top unchanged.
    if (p != null)
    {
      ((FormatSample)context.top).number *= p.number;
    }

    return this.next;
  }
}
