/*
 * Sets the number of the top operand to the negation of a cell that resolveRefNew looks up. Render
 * and write emit the reference part through RangeNode and then operator code 19.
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

public class NegateRange extends RangeNode
{
  public NegateRange(int index0)
  {
    super(index0);
  }

  public FormulaToken copy(CopyContext target)
  {
    RelCellRef result = new NegateRange(this.index);
    result.set(this.row, this.col, this.relRow, this.relCol);
    return result;
  }

  public FormulaToken evaluate(EvalContext context)
  {
    // Uses resolveRefNew, unlike the arithmetic range nodes, which use resolveRef.
    FormatSample p = context.resolveRefNew(this.row, this.relRow, this.col, this.relCol);
    // A null result leaves the top unchanged. Otherwise the top is overwritten: a cell of 5 gives
    // -5, and a cell of -5 gives 5.
    if (p != null)
    {
      ((FormatSample)context.top).number = -p.number;
    }
    return this.next;
  }

  public int hashCode()
  {
    // With a super hash of 10, this gives 329.
    int hash = super.hashCode() * 31 + 19;

    return hash;
  }

  public void render(FormulaText context)
  {
    super.render(context);
    TokenRenderer.render((short)19, context);
  }

  public void write(BiffWriter writer)
  {
    super.write(writer);
    // The byte 19 follows the reference record, the same type code Negate uses.
    writer.writeByte(19);
  }
}
