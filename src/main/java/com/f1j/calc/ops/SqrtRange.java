/*
 * Replaces the number of the top operand with Math.sqrt of a cell that resolveRefNew looks up.
 * Entry 20 of FormulaFunction.functionTable renders the call, and write emits type 33 with index
 * 20.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.BiffWriter;
import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaFunction;
import com.quavivan.calc.FormulaText;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.RelCellRef;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.FormatSample;

public class SqrtRange extends RangeNode
{
  public SqrtRange(int index0)
  {
    super(index0);
  }

  public FormulaToken copy(CopyContext target)
  {
    RelCellRef result = new SqrtRange(this.index);
    result.set(this.row, this.col, this.relRow, this.relCol);
    return result;
  }

  public FormulaToken evaluate(EvalContext context)
  {
    FormatSample p = context.resolveRefNew(this.row, this.relRow, this.col, this.relCol);
    // A null result leaves the top unchanged. Otherwise a cell of 4 gives 2.0, and a negative cell
    // gives NaN from Math.sqrt.
    if (p != null)
    {
      ((FormatSample)context.top).number = Math.sqrt(p.number);
    }
    return this.next;
  }

  public int hashCode()
  {
    int hash = super.hashCode() * 31 + 33;
    // With a super hash of 10, the first step gives 343 and this one gives 10653.
    hash = hash * 31 + 20;
    return hash;
  }

  public void render(FormulaText context)
  {
    super.render(context);
    // formatFormula is told the call has one argument and returns the bufferIndex to store back.
    context.bufferIndex = FormulaFunction.functionTable[20].formatFormula(context, 1, context.bufferIndex);
  }

  public void write(BiffWriter writer)
  {
    super.write(writer);
    writer.writeByte(33);
    // The type byte 33 and the word 20 follow the reference record.
    writer.writeWord(20);
  }
}
