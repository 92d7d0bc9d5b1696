/*
 * Formula token for a boolean constant. Evaluation pushes it as a number, 1.0 or 0.0, with operand
 * type 3, while render and write keep the flag itself.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.BiffWriter;
import com.quavivan.calc.EvalContext;
import com.quavivan.calc.Operand;
import com.quavivan.calc.FormulaText;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.FormatSample;
import com.elrevia.util.TextBuffer;

public class BooleanLiteral extends FormulaToken
{
  public boolean flag;

  public BooleanLiteral(boolean flag, int index)
  {
    // The type code 29 given to FormulaToken is the byte that write emits first.
    super((short)29, index);
    this.flag = flag;
  }

  public FormulaToken copy(CopyContext target)
  {
    return new BooleanLiteral(this.flag, this.index);
  }

  public boolean sameAs(FormulaToken that)
  {
    if (!super.sameAs(that))
      return false;
    BooleanLiteral p = (BooleanLiteral)that;
    if (this.flag != p.flag)
      return false;
    return true;
  }

  public FormulaToken evaluate(EvalContext context)
  {
    Operand p;
    // Pushing moves top to the next Operand already in the chain and overwrites its fields, so no
    // operand is allocated per evaluation.
    context.top = p = context.top.next;

    p.type = 3;
    p.number = this.flag ? 1.0 : 0.0;

    return this.next;
  }

  public int hashCode()
  {
    // For example, a super hash of 10 gives 311 for true and 310 for false.
    int hash = super.hashCode() * 31 + (this.flag ? 1 : 0);
    return hash;
  }

  public void render(FormulaText context)
  {
    // bufferIndex is advanced before the slot is read, so each rendered token takes the next
    // buffer.
    TextBuffer text = context.buffers[++context.bufferIndex];
    text.appendSelected(this.flag, context.engine.recalcLock);
  }

  public void write(BiffWriter writer)
  {
    writer.writeByte(super.type);
    // The flag is written as one byte, 1 or 0, after the token type.
    writer.writeByte(this.flag ? 1 : 0);
  }
}
