/*
 * Text constant token of type 23. Evaluation pushes its characters as a text operand, render
 * writes them as a quoted literal with inner quotes doubled, and write stores the type byte and
 * then the characters.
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

public class StringLiteral extends FormulaToken
{
  public char[] chars;

  /**
   * This constructor leaves chars null; copy fills it in afterwards.
   */
  public StringLiteral(int index0)
  {
    super((short)23, index0);
  }

  public StringLiteral(char[] chars0, int offset, int length, int index0)
  {
    super((short)23, index0);
    this.chars = new char[length];
    // The token gets its own array holding just the slice, so later changes to chars0 do not reach
    // it.
    System.arraycopy(chars0, offset, this.chars, 0, length);
  }

  public FormulaToken copy(CopyContext target)
  {
    StringLiteral result = new StringLiteral(this.index);
    // The copy shares this char array instead of duplicating it.
    result.chars = this.chars;
    return result;
  }

  public boolean sameAs(FormulaToken that)
  {
    if (!super.sameAs(that))
      return false;
    StringLiteral p = (StringLiteral)that;
    // Comparing the lengths first means the loop below never indexes past the end of p.chars.
    if (this.chars.length != p.chars.length)
      return false;

    int i = this.chars.length;
    while (--i >= 0)
    {
      if (this.chars[i] != p.chars[i])
        return false;
    }
    return true;
  }

  public FormulaToken evaluate(EvalContext context)
  {
    Operand p;
    context.top = p = context.top.next;

    // initText prepares the pushed operand for this many characters, and setChars fills it from
    // offset 0.
    p.initText(this.chars.length).setChars(this.chars, 0, this.chars.length);

    return this.next;
  }

  public int hashCode()
  {
    int hash = super.hashCode();
    int i = this.chars.length;
    // Characters are mixed in from last to first. For "ab" with a super hash h, the result is
    // (h*31 + 'b')*31 + 'a'.
    while (i-- > 0)
    {
      hash = hash * 31 + this.chars[i];
    }
    return hash;
  }

  public void render(FormulaText context)
  {
    TextBuffer text = context.buffers[++context.bufferIndex];

    text.append3('"');

    for (int i = 0; i < this.chars.length; ++i)
    {
      char ch = this.chars[i];
      // Each quote is written twice, so the text say "x" renders as "say ""x""".
      if (ch == '"')
        text.append3('"');
      text.append3(ch);
    }

    text.append3('"');
  }

  public void write(BiffWriter writer)
  {
    writer.writeByte(super.type);
    writer.writeUnicodeString(this.chars, false);
  }
}
