/*
 * Divides the top of the stack by the cell that resolveOffset finds, keeping the same null and
 * zero-divisor handling as DivideRange.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.RelCellRef;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.FormatSample;

/**
 * Single-cell variant of DivideRange: it reads its cell at an offset from the current position.
 */
public class DivideRef extends DivideRange
{
  public DivideRef(int index0)
  {
    super(index0);
  }

  public FormulaToken copy(CopyContext target)
  {
    // copy is overridden so that it builds a DivideRef; the inherited copy would produce a plain
    // DivideRange.
    RelCellRef result = new DivideRef(this.index);
    result.set(this.row, this.col, this.relRow, this.relCol);
    return result;
  }

  public FormulaToken evaluate(EvalContext context)
  {
    // Only row and col are passed here. relRow and relCol are carried by copy but not read.
    FormatSample p = context.resolveOffset(this.row, this.col);

    if (p != null)
    {
      if (p.number != 0.0)
      {
        ((FormatSample)context.top).number /= p.number;
      }
      else
        // DIV0
        context.top.setError((short)2);
    }

    return this.next;
  }

}
