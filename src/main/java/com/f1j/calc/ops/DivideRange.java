/*
 * Divides the number of the top operand by a referenced cell that resolveRef looks up using the
 * relative flags. Render and write emit the reference part through RangeNode and then operator
 * code 6.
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

public class DivideRange extends RangeNode
{
  public DivideRange(int index0)
  {
    super(index0);
  }

  public FormulaToken copy(CopyContext target)
  {
    RelCellRef result = new DivideRange(this.index);
    result.set(this.row, this.col, this.relRow, this.relCol);
    return result;
  }

  public FormulaToken evaluate(EvalContext context)
  {
    // The relative flags follow their row and column here, which differs from the set order.
    FormatSample p = context.resolveRef(this.row, this.relRow, this.col, this.relCol);

    // A null result leaves the top as it is. A zero divisor sets error code 2 instead, so no
    // division takes place. Example: a top of 10 and a cell of 4 leave 2.5.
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

  public int hashCode()
  {
    // With a super hash of 10, this gives 316.
    int hash = super.hashCode() * 31 + 6;

    return hash;
  }

  public void render(FormulaText context)
  {
    super.render(context);
    TokenRenderer.render((short)6, context);
  }

  public void write(BiffWriter writer)
  {
    super.write(writer);
    // The byte 6 follows the reference record, the same code a separate Divide token carries.
    writer.writeByte(6);
  }
}
