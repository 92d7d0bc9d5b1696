/*
 * Refers to a defined name in the formula's own book. evaluate runs the name's formula with the
 * name's busy flag set, so a name that refers back to itself yields an error rather than endless
 * recursion. copy maps the name into the source book through resolveName, and render and write
 * emit the name text and its one-based index.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.DefinedName;
import com.elrevia.util.CharBuffer;
import com.elrevia.util.F1Exception;

public class NamedRangeRef extends FormulaToken {
  /*!
      Defined name reference token.
  */

  public DefinedName name;

  public NamedRangeRef(DefinedName name, short type, int index) {
    super(type, index);
    this.name = name;
  }

//------------------------------------------------------------------------------
  public boolean sameAs(FormulaToken token) {

    if (!super.sameAs(token)) {
      return false;
    }
    else {
      NamedRangeRef nr = (NamedRangeRef)token;
      if (this.name != nr.name) {
        return false;
      }
      else {
        return true;
      }
    }
  }

//------------------------------------------------------------------------------
  public FormulaToken evaluate(EvalContext state) throws InterruptedException {
    DefinedName name = this.name;
    FormulaExpression cell = (FormulaExpression) name.formula;

    // Error code 5 is pushed when the name has no formula or is already being evaluated.
    if (cell == null || name.isBusy()) {
      state.pushError((short)5);
    }
    else {
      name.setBusy(true);
      try {
        state.evalFormula(cell);
      }
      finally {
        name.setBusy(false);
      }
    }

    // This is the same array-class test as in RelCellRef; the top operand is evaluated once more.
    if (((short) this.type & 0x60) == 0x40) {
      state.top.evaluate(state);
    }
    return next;
  }

  public short getPtgClass() {
    return 0x100;
  }

  public int hashCode() {
    return super.hashCode() * 31 + this.name.hashCode();
  }

  public void skip(Relocator iterator) {
    iterator.visitName(this.name);
  }

  public boolean isVolatile(CopyContext context) {
    // Volatile whenever the copy stays within one book.
    return context.isSameBook();
  }

  public void render(FormulaText context) {
    CharBuffer cb = context.buffers[++context.bufferIndex];
    cb.appendString(name.getName());
  }

  public void clearState() {
    name.markMoved();
  }

  public void write(BiffWriter writer) {
    writer.writeUnsignedByte((short) type);
    // A one-based name index, then a zero word; narrow references add ten bytes of padding.
    writer.writeShort(name.getIndex() + 1);
    writer.writeShort(0);
    if (!writer.wideRefs) {
      writer.writePadding(10);
    }
  }

  static DefinedName resolveName(DefinedName name, CopyContext cc) {
    // Only same-book copies re-resolve. The name is looked up by text in the source book, and if
    // it is missing it is created there with its formula copied for the new context. Other copies
    // keep the original DefinedName.
    if (cc.isSameBook()) {
      String text = name.getName();
      BookImpl book = cc.fromBook;
      DefinedName n = book.lookupDefinedName(text);
      if (n == null) {
        try {
          book.defineName(null, null, 0, 0, text, null, book.getGroup().getFormatInfo(0x20000000));
          n = book.lookupDefinedName(text);
          if (name.formula != null) {
            n.formula = name.formula.copyFor(cc);
          }
        }
        catch (F1Exception ex) {
        }
      }
      // If creation failed, n is still null and null is returned.
      name = n;
    }
    return name;
  }

  public FormulaToken copy(CopyContext cc) {
    return new NamedRangeRef(resolveName(this.name, cc), (short) this.type, this.index);
  }
}
