/*
 * Takes the square root of the cell that resolveOffsetNew finds from row and col, and writes it
 * into the top's number.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.RelCellRef;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.FormatSample;

/**
 * Single-cell square root: it reads its cell through resolveOffsetNew.
 */
public class SqrtRef extends SqrtRange
{
  public SqrtRef(int index0)
  {
    super(index0);
  }

  public FormulaToken copy(CopyContext target)
  {
    // copy is overridden so that the copy stays a SqrtRef and does not become the inherited
    // SqrtRange.
    RelCellRef result = new SqrtRef(this.index);
    result.set(this.row, this.col, this.relRow, this.relCol);
    return result;
  }

  public FormulaToken evaluate(EvalContext context)
  {
    FormatSample p = context.resolveOffsetNew(this.row, this.col);
    // A null result leaves the top unchanged.
    if (p != null)
    {
      ((FormatSample)context.top).number = Math.sqrt(p.number);
    }
    return this.next;
  }
}
