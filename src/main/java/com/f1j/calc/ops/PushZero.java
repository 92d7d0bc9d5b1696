/*
 * Pushes an operand of type 0 with number 0.0, and when rendered takes a buffer slot without
 * writing into it.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.EvalContext;
import com.quavivan.calc.Operand;
import com.quavivan.calc.FormulaText;
import com.quavivan.calc.FormulaToken;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.FormatSample;

public class PushZero extends FormulaToken
{
  public PushZero(int index0)
  {
    super((short)22, index0);
  }

  public FormulaToken copy(CopyContext target)
  {
    return new PushZero(this.index);
  }

  public FormulaToken evaluate(EvalContext context)
  {
    Operand p;
    // The push reuses the next Operand in the chain and overwrites its type and number.
    context.top = p = context.top.next;

    p.type = 0;
    p.number = 0.0;

    return this.next;
  }

  public void render(FormulaText context)
  {
    // Only the slot index moves. The buffer at the new index is neither cleared nor filled here.
    context.bufferIndex++;
  }
}
