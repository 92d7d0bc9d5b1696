package com.f1j.calc.ops;

import com.quavivan.calc.BiffWriter;
import com.quavivan.calc.EvalContext;
import com.quavivan.calc.FormulaText;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.RangeRef;
import com.quavivan.calc.TokenRenderer;
import com.f1j.spreadsheet.Sheet;
import com.elrevia.util.FormatSample;

/**
 * Fused form: a range operand followed by multiplication (opcode 5).
 */
public class MultiplyRange extends RangeNode
{
  public MultiplyRange(int index0)
  {
    super(index0);
  }

  public FormulaToken copy(Sheet target)
  {
    RangeRef result = new MultiplyRange(this.index);
    result.setRef(this.row1, this.col1, this.row2, this.col2);
    return result;
  }

  public FormulaToken evaluate(EvalContext context)
  {
    // Arguments are passed as row1, row2, col1, col2, which differs from the setRef order.
    FormatSample p = context.rangeValue(this.row1, this.row2, this.col1, this.col2);
    // A null result leaves the top of the stack unchanged.
    if (p != null)
    {
      ((FormatSample)context.stackTop).value *= p.value;
    }
    return this.next;
  }

  public int hashCode()
  {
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
    // The range is written first and then opcode 5, the same as a separate Multiply token.
    writer.writeShort(5);
  }
}
