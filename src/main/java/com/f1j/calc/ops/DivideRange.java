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
 * Fused form: a range operand followed by division (opcode 6).
 */
public class DivideRange extends RangeNode
{
  public DivideRange(int index0)
  {
    super(index0);
  }

  public FormulaToken copy(Sheet target)
  {
    RangeRef result = new DivideRange(this.index);
    result.setRef(this.row1, this.col1, this.row2, this.col2);
    return result;
  }

  public FormulaToken evaluate(EvalContext context)
  {
    // Arguments are passed as row1, row2, col1, col2, which differs from the setRef order.
    FormatSample p = context.rangeValue(this.row1, this.row2, this.col1, this.col2);

    if (p != null)
    {
      // An exact 0.0 divisor turns the top of the stack into the short value 2 instead of
      // dividing.
      if (p.value != 0.0)
      {
        ((FormatSample)context.stackTop).value /= p.value;
      }
      else
        // DIV0
        context.stackTop.setShortValue((short)2);
    }
    return this.next;
  }

  public int hashCode()
  {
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
    // The range is written first and then opcode 6, the same as a separate Divide token.
    writer.writeShort(6);
  }
}
