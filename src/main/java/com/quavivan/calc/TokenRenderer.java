/*
 * Keeps a singly linked list of operator symbols, each with its id, precedence and placement
 * (prefix, postfix or binary), built once in the static initializer. render looks an operator up
 * by id and places its symbol relative to the operand text already in the formula text buffers.
 */
package com.quavivan.calc;

import com.elrevia.util.BorderFormat;
import com.elrevia.util.CharBuffer;
import com.elrevia.util.LocaleUtil;

public class TokenRenderer
    extends Base {
  public short id;
  char[] symbol;
  byte precedence;
  boolean prefix;
  boolean postfix;
  boolean spacing;

  TokenRenderer next;
  static TokenRenderer head;

  private TokenRenderer(String display, short id, int precedence) {
    symbol = display.toCharArray();
    this.id = id;
    this.precedence = (byte)precedence;
    // Each new instance is pushed onto the head, so lookups search in reverse order of creation.
    next = head;
    head = this;
  }
//-----------------------------------------------------------------------------
  public static TokenRenderer findById(short id) {
    // Walks from head; if no id matches, the loop ends on null and null is returned.
    TokenRenderer renderer = head;
    do {
      if (renderer.id == id) return renderer;
    } while ( (renderer = renderer.next) != null);

    return renderer;
  }
//-----------------------------------------------------------------------------
  public int getArgCount() {
    // Prefix and postfix operators take one operand; all others take two.
    if (this.prefix | this.postfix) {
      return 1;
    }

     return 2;
  }

//-----------------------------------------------------------------------------
  static {
    (new TokenRenderer(":", (short)17, 0)).spacing = true;
    (new TokenRenderer(" ", (short)15, 1)).spacing = true;
    (new TokenRenderer(((BorderFormat)LocaleUtil.defaultFormatInfo()).suffix, (short)16, 2)).spacing = true;
    (new TokenRenderer("%", (short)20, 4)).postfix = true;
    (new TokenRenderer("-", (short)19, 3)).prefix = true;
    (new TokenRenderer("+", (short)18, 3)).prefix = true;
    // Comparisons share precedence 9, against 8 for &, 7 for binary + and -, 6 for * and /, 5 for
    // ^, 4 for %, 3 for the unary signs and 0 to 2 for the spacing operators.
    new TokenRenderer(">", (short)13, 9);
    new TokenRenderer("<", (short)9, 9);
    new TokenRenderer("<>", (short)14, 9);
    new TokenRenderer(">=", (short)12, 9);
    new TokenRenderer("=", (short)11, 9);
    new TokenRenderer("<=", (short)10, 9);
    new TokenRenderer("&", (short)8, 8);
    new TokenRenderer("^", (short)7, 5);
    new TokenRenderer("/", (short)6, 6);
    new TokenRenderer("*", (short)5, 6);
    new TokenRenderer("-", (short)4, 7);
    new TokenRenderer("+", (short)3, 7);
  }


//-----------------------------------------------------------------------------
  public static void render(short id, FormulaText context) {

    TokenRenderer renderer = findById(id);
    CharBuffer cbs = context.buffers[context.bufferIndex];
    // A postfix symbol goes after the operand; any other symbol is inserted at the start of the
    // current buffer.
    if (renderer.postfix) {
      cbs.appendArrayRange(renderer.symbol, 0, renderer.symbol.length);
    }
    else {
      cbs.insertChars(renderer.symbol, 0, 0, renderer.symbol.length);
      // A binary operator then merges this buffer into the one below and drops the index by one.
      // For example, "A1" and "B1" with + become "+B1" and then "A1+B1".
      if (!renderer.prefix) {
        CharBuffer cbd = context.buffers[--context.bufferIndex];
        cbd.appendBuffer(cbs);
      }
    }
  }

//-----------------------------------------------------------------------------

}
