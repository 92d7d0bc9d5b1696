/*
 * Holds a constant operand in a formula: a numeric-style value in number, or a string in text,
 * with type2 keeping the FormatSample type. The constructor maps that type to a token code.
 * evaluate pushes the constant onto the operand stack, render prints it, and write emits the
 * binary form chosen by the token code.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.CharBuffer;
import com.elrevia.util.TextBuffer;
import com.elrevia.util.FormatSample;

public class LiteralValue extends FormulaToken {
  /*!
      Literal value token.
  */

  public double number;
  public char[] text;
  public byte type2;

  /*!
      Constructor.

      @param f Format sample for value.
      @param index Token index.
  */
  public LiteralValue(FormatSample f, int index) {
    // Sample type 1 maps to 0x1f, 2 to 0x17, 3 to 0x1d, 4 to 0x1c and anything else to 0x16. write
    // switches on these codes in decimal form (31, 23, 29, 28).
    super((short) ((f.type == 1) ? 0x1f :
          (f.type == 2) ? 0x17 :
          (f.type == 3) ? 0x1d :
          (f.type == 4) ? 0x1c : 0x16), index);
    this.type2 = f.type;
    // Only one of number and text is filled, and type 2 marks the string case.
    if (f.type != 2) {
      this.number = f.number;
    }
    else {
      this.text = f.text.toCharArray();
    }
  }


  public LiteralValue(short type, int index) {
    super(type, index);
  }

//------------------------------------------------------------------------------
  public boolean sameAs(FormulaToken token) {

    if (!super.sameAs(token)) {
      return false;
    }
    else {
      LiteralValue lv = (LiteralValue)token;
      if (this.type2 != lv.type2) {
        return false;
      }
      else if (this.type2 == 2) {
        if (this.text.length != lv.text.length) {
          return false;
        }
        // Strings compare character by character after a length check. Other types compare number
        // with !=, so a NaN constant never equals another.
        for (int i = this.text.length; --i >= 0; ) {
          if (this.text[i] != lv.text[i]) {
            return false;
          }
        }
        return true;
      }
      else if (this.number != lv.number) {
        return false;
      }
      else {
        return true;
      }
    }
  }

  public FormulaToken copy(CopyContext cc) {
    LiteralValue lv = new LiteralValue((short)this.type, this.index);
    lv.number = this.number;
    // The text array is shared with the copy, not duplicated.
    lv.text = this.text;
    lv.type2 = this.type2;
    return lv;
  }

  public FormulaToken evaluate(EvalContext state) {
    // Advances the stack top to the next operand slot and overwrites its contents.
    FormatSample stack = (state.top = state.top.next);
    stack.type = this.type2;
    if (stack.type != 2) {
      stack.number = this.number;
    }
    else {
      stack.initText(this.text.length).appendArray(this.text);
    }
    return next;
  }

  public int hashCode() {
    int code = super.hashCode();
    if (this.type2 == 2) {
      for (int i = this.text.length; i-- > 0; ) {
        code = code * 31 + this.text[i];
      }
    }
    else {
      // Numbers hash by their truncated int value, so 2.3 and 2.7 get the same contribution;
      // sameAs still tells them apart.
      code = code * 31 + (int)this.number;
    }
    return code;
  }

  public void render(FormulaText context) {
    FormatSample f = context.counter;
    if (this.type2 != 2) {
      f.type = this.type2;
      f.number = this.number;
    }
    else {
      f.initText(this.text.length).appendArray(this.text);
    }
    boolean quoted = f.type == 2;
    TextBuffer cb = context.buffers[++context.bufferIndex];
    if (quoted) {
      cb.append3('"');
      for (int j = 0; j < ((CharBuffer)f.text).count; j++) {
        char ch = ((CharBuffer)f.text).chars[j];
        // Embedded quotes are doubled, so a"b renders as "a""b".
        if (ch == '"') {
          cb.append3('"');
        }
        cb.append3(ch);
      }
      cb.append3('"');
    }
    else {
      // Non-string values are formatted using the engine's lock group and the context settings.
      f.appendTo(cb, context.engine.recalcLock, context.settings);
    }
  }

  public void write(BiffWriter writer) {
    int i;
    switch((short) this.type) {
    case 31:
      // A number that exactly fits an unsigned 16-bit integer uses code 30 and a word. For
      // example, 5.0 writes 30 then 5, while 5.5, -1 or 70000 fail the check and write code 31
      // with a double.
      i = (int)this.number & 0xffff;
      if (i == this.number) {
        writer.writeShortByte((short)30);
        writer.writeWord(i);
      }
      else {
        writer.writeShortByte((short)31);
        writer.writeDouble(this.number);
      }
      break;
    case 29:
      writer.writeShortByte((short)29);
      // Booleans store 1 for any nonzero number.
      writer.writeByte(this.number != 0.0? 1 : 0);
      break;
    case 28:
      writer.writeShortByte((short)28);
      // Error literals store the code that FormatSample.indexToCode maps from the stored index.
      writer.writeByte(FormatSample.indexToCode((short)(int)this.number));
      break;
    case 23:
      writer.writeShortByte((short)23);
      writer.writeUnicodeString(text, false);
      break;
    }
  }


}
