package com.f1j.calc.ops;

import com.quavivan.calc.BiffWriter;
import com.quavivan.calc.EvalContext;
import com.quavivan.calc.Operand;
import com.quavivan.calc.FormulaText;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.FormatSample;
import com.elrevia.util.TextBuffer;

/**
 * Token of type 28 that pushes index2 as an error code through setError rather than as a plain double.
 */
public class ShortLiteral extends FormulaToken
{
  public short index2;

  public ShortLiteral(short index2, int index)
  {
    super((short)28, index);
    this.index2 = index2;
  }

  public FormulaToken copy(CopyContext target)
  {
    return new ShortLiteral(this.index2, this.index);
  }

  public boolean sameAs(FormulaToken that)
  {
    if (!super.sameAs(that))
      return false;
    ShortLiteral p = (ShortLiteral)that;
    if (this.index2 != p.index2)
      return false;
    return true;
  }

  public FormulaToken evaluate(EvalContext context)
  {
    Operand p;
    context.top = p = context.top.next;

    // The slot is filled by setError, the same call DivideRef uses with 2 for its
    // divide-by-zero case.
    p.setError(this.index2);

    return this.next;
  }

  public int hashCode()
  {
    int hash = super.hashCode() * 31 + this.index2;
    return hash;
  }

  public void render(FormulaText context)
  {
    // Reuses the shared sample held by the text context so it can be formatted without touching
    // the evaluation stack.
    FormatSample sample = context.counter;

    sample.setError(this.index2);

    TextBuffer buffer = context.buffers[++context.bufferIndex];
    // The buffer is cleared before formatting because buffers are reused between renders.
    buffer.clear();
    sample.appendTo(buffer, context.engine.recalcLock, context.settings);
  }

  public void write(BiffWriter writer)
  {
    writer.writeByte(super.type);
    // On write, index2 is passed through FormatSample.indexToCode and stored as one byte.
    writer.writeByte(FormatSample.indexToCode(this.index2));
  }
}
