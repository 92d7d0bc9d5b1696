/*
 * Subtracts a cell that resolveRef looks up using the relative flags from the number of the top
 * operand. Render and write emit the reference part through RangeNode and then operator code 4.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.BiffWriter;
import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaText;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.RelCellRef;
import com.quavivan.calc.TokenRenderer;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.FormatSample;

public class SubtractRange extends RangeNode
{
  public SubtractRange(int index0)
  {
    super(index0);
  }

  public FormulaToken copy(CopyContext target)
  {
    RelCellRef result = new SubtractRange(this.index);
    result.set(this.row, this.col, this.relRow, this.relCol);
    return result;
  }

  public FormulaToken evaluate(EvalContext context)
  {
    // The relative flags follow their row and column here, which differs from the set order.
    FormatSample p = context.resolveRef(this.row, this.relRow, this.col, this.relCol);
    // A null result leaves the top unchanged. Example: a top of 10 and a cell of 3 leave 7, since
    // the cell is the value subtracted.
    if (p != null)
    {
      ((FormatSample)context.top).number -= p.number;
    }
    return this.next;
  }

  public int hashCode()
  {
    // With a super hash of 10, this gives 314.
    int hash = super.hashCode() * 31 + 4;
    return hash;
  }

  public void render(FormulaText context)
  {
    super.render(context);
    TokenRenderer.render((short)4, context);
  }

  public void write(BiffWriter writer)
  {
    super.write(writer);
    // The byte 4 follows the reference record, the same code a separate Subtract token carries.
    writer.writeByte(4);
  }
}
