/*
 * Multiplies the number of the top operand by a cell that resolveRef looks up using the relative
 * flags. Render and write emit the reference part through RangeNode and then operator code 5.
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

public class MultiplyRange extends RangeNode
{
  public MultiplyRange(int index0)
  {
    super(index0);
  }

  public FormulaToken copy(CopyContext target)
  {
    RelCellRef result = new MultiplyRange(this.index);
    result.set(this.row, this.col, this.relRow, this.relCol);
    return result;
  }

  public FormulaToken evaluate(EvalContext context)
  {
    // The relative flags follow their row and column here, which differs from the set order.
    FormatSample p = context.resolveRef(this.row, this.relRow, this.col, this.relCol);
    // A null result leaves the top unchanged. Example: a top of 3 and a cell of 7 leave 21.
    if (p != null)
    {
      ((FormatSample)context.top).number *= p.number;
    }
    return this.next;
  }

  public int hashCode()
  {
    // With a super hash of 10, this gives 315.
    int hash = super.hashCode() * 31 + 5;
    return hash;
  }

  public void render(FormulaText context)
  {
    super.render(context);
    TokenRenderer.render((short)5, context);
  }

  public void write(BiffWriter writer)
  {
    super.write(writer);
    // The byte 5 follows the reference record, the same code a separate Multiply token carries.
    writer.writeByte(5);
  }
}
