/*
 * Applies DistributionFunction.normalCdf to a cell that resolveRefNew looks up, and stores the
 * result in the number of the top operand. Entry 294 of FormulaFunction.functionTable supplies the
 * argument limits and the rendered call.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.BiffWriter;
import com.quavivan.calc.DistributionFunction;
import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaFunction;
import com.quavivan.calc.FormulaText;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.RelCellRef;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.FormatSample;

public class FuncRange extends RangeNode
{
  public FuncRange(int index0)
  {
    super(index0);
  }

  public FormulaToken copy(CopyContext target)
  {
    RelCellRef result = new FuncRange(this.index);
    result.set(this.row, this.col, this.relRow, this.relCol);
    return result;
  }

  public FormulaToken evaluate(EvalContext context)
  {

    FormatSample p = context.resolveRefNew(this.row, this.relRow, this.col, this.relCol);
    // A null result leaves the top unchanged. Otherwise the top's number is overwritten, not
    // combined with the old value.
    if (p != null)
    {
      ((FormatSample)context.top).number = DistributionFunction.normalCdf(p.number);
    }
    return this.next;
  }

  public int getMinArgs()
  {
    // The minimum comes from getExtraFlags and the maximum from getFlags of the same table entry.
    return FormulaFunction.functionTable[294].getExtraFlags();
  }

  public int getMaxArgs()
  {
    return FormulaFunction.functionTable[294].getFlags();
  }

  public int hashCode()
  {
    int hash = super.hashCode() * 31 + 33;
    // With a super hash of 10, the first step gives 343 and this one gives 10927.
    hash = hash * 31 + 294;
    return hash;
  }

  public void render(FormulaText context)
  {
    super.render(context);
    // formatFormula is told the call has one argument and returns the new bufferIndex, which must
    // be stored back.
    context.bufferIndex = FormulaFunction.functionTable[294].formatFormula(context, 1, context.bufferIndex);
  }

  public void write(BiffWriter writer)
  {
    super.write(writer);
    // After the reference record comes the type byte 33, then the table index 294 as a word.
    writer.writeByte(33);
    writer.writeWord(294);
  }
}
