/*
 * Divides the number on top of the stack by the constant held in the NumberNode value field. It
 * renders and writes as that number followed by operator code 6, the same type code Divide passes
 * to FormulaToken.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.BiffWriter;
import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaText;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.TokenRenderer;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.FormatSample;

public class DivideConst extends NumberNode
{
  public DivideConst(int index0)
  {
    super(index0);
  }

  public FormulaToken copy(CopyContext target)
  {
    NumberNode result = new DivideConst(this.index);
    // The constant has to be carried over here, because the new node starts without it.
    result.value = this.value;
    return result;
  }

  public FormulaToken evaluate(EvalContext context)
  {
    FormatSample p = context.topValue();
    // When topValue returns null, the top is left unchanged. Example: a top of 9 and a value of 3
    // leave 3 on top.
    if (p != null)
    {
      p.number /= this.value;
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
    writer.writeByte(6);
  }
}
