/*
 * Works like FuncRange, but its cell comes from resolveOffsetNew using only row and col, and the
 * result overwrites the top's number.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.DistributionFunction;
import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.RelCellRef;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.FormatSample;

/**
 * Single-cell variant of FuncRange that applies DistributionFunction.normalCdf to its cell at an offset from the current position.
 */
public class FuncRef extends FuncRange
{
  public FuncRef(int index0)
  {
    super(index0);
  }

  public FormulaToken copy(CopyContext target)
  {
    // Without this override the inherited copy would build a FuncRange, and the copy would
    // evaluate through resolveRefNew instead.
    RelCellRef result = new FuncRef(this.index);
    result.set(this.row, this.col, this.relRow, this.relCol);
    return result;
  }

  public FormulaToken evaluate(EvalContext context)
  {
    FormatSample p = context.resolveOffsetNew(this.row, this.col);
    // A null result leaves the top unchanged.
    if (p != null)
    {
      ((FormatSample)context.top).number = DistributionFunction.normalCdf(p.number);
    }

    return this.next;
  }
}
