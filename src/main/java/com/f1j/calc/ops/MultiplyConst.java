/*
 * Multiplies the number on top of the stack by the constant in the NumberNode value field. It
 * renders and writes as that number followed by operator code 5, the same type code Multiply uses.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.BiffWriter;
import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaText;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.TokenRenderer;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.FormatSample;

public class MultiplyConst extends NumberNode
{
  public MultiplyConst(int index0)
  {
    super(index0);
  }

  public FormulaToken copy(CopyContext target)
  {
    NumberNode result = new MultiplyConst(this.index);
    // The constant has to be copied across, because the new node starts without it.
    result.value = this.value;
    return result;
  }

  public FormulaToken evaluate(EvalContext context)
  {
    FormatSample p = context.topValue();
    // A null from topValue leaves the top unchanged. Example: a top of 4 and a value of 2.5 leave
    // 10.
    if (p != null)
    {
      p.number *= this.value;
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
    writer.writeByte(5);
  }
}
