/*
 * Represents a reference to a defined name reached through a sheet reference whose book may be the
 * formula's own or another one. It keeps a resolved local DefinedName, an ExternalName entry, or
 * both. evaluate uses the cached name's formula when it can, with the name's busy flag blocking
 * re-entry, and otherwise pushes a function operand for internal books or an error. copy
 * re-resolves both fields for the target book through resolveRef, NamedRangeRef.resolveName and
 * ExternalBook.findOrAddName. sameAs, hashCode and write key on the external entry when it is set
 * and on the cached name otherwise.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.SheetImpl;
import com.elrevia.util.CharBuffer;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatSample;

public class ExternalNameRef extends SheetRefBase {
  /*!
      External Defined Name reference token.
  */

  public DefinedName cachedName;
  public ExternalName externalName;
//------------------------------------------------------------------------------
  public ExternalNameRef(NameRef ref, DefinedName name, ExternalName externalName, short type,
      int index) {
    super(ref, type, index);
    this.cachedName = name;
    this.externalName = externalName;
  }
//------------------------------------------------------------------------------
  public FormulaToken copy(CopyContext cc) {
    // ref is the NameRef that is valid in the target engine; the branches below pick the name
    // fields to go with it.
    NameRef ref = resolveRef(cc);
    DefinedName cachedName = null;
    ExternalName externalName = null;
    BookImpl  book = cc.fromBook;

    // Without a source book, both name fields are carried over unchanged.
    if (book == null) {
      cachedName = this.cachedName;
      externalName = this.externalName;
    }
    else if (ref.book.book == book) {
      if (this.externalName == null) {
        // A purely local name is looked up, or created, in the source book by
        // NamedRangeRef.resolveName.
        cachedName =  NamedRangeRef.resolveName(this.cachedName, cc);
      }
      else {
        if (this.cachedName != null && this.cachedName.getBook() == book) {
          cachedName = this.cachedName;
        }
        else {
          String name = this.externalName.text;
          cachedName = book.lookupDefinedName(name);
          // A missing local name is created with the external name's text. If creation fails,
          // cachedName stays null and the external entry is kept.
          if (cachedName == null) {
            try {
              book.defineName(null, null, 0, 0, name, null, book.getGroup().getFormatInfo(0x20000000));
              cachedName = book.lookupDefinedName(name);
            }
            catch (F1Exception ex) {
            }
            if (cachedName == null) {
              externalName = this.externalName;
            }
          }
        }
      }
    }
    else if (this.externalName == null) {
      // Moving a local name out of its book turns it into an external entry with the same name
      // text under the resolved ExternalBook.
      externalName = ref.book.findOrAddName(book.getGroup(), this.cachedName.getName());
    }
    else if (ref.book != this.ref.book) {
      // The sheet reference has changed books, so the entry is looked up again by its text in the
      // new ExternalBook.
      externalName = ref.book.findOrAddName(book.getGroup(), this.externalName.text);
    }
    else {
      // Same ExternalBook, so the existing entry is shared.
      externalName = this.externalName;
    }
    return new ExternalNameRef(ref, cachedName, externalName, (short) this.type, this.index);
  }
//------------------------------------------------------------------------------
  public boolean sameAs(FormulaToken token) {
    if (!super.sameAs(token)) {
      return false;
    }
    else {
      ExternalNameRef ref = (ExternalNameRef)token;
      if (this.externalName != null) {
        // When an external entry exists, equality depends on it alone and the cached names are not
        // compared.
        if (this.externalName != ref.externalName) {
          return false;
        }
        else {
          return true;
        }
      }
      else if (ref.externalName != null
               || this.cachedName != ref.cachedName) {
        return false;
      }
      else {
        return true;
      }
    }
  }
//------------------------------------------------------------------------------
  public FormulaToken evaluate(EvalContext state) throws InterruptedException {
    ExternalBook book = this.ref.book;
    short sheetTabIndex = this.ref.firstSheet;
    DefinedName name = this.cachedName;
    FormulaExpression cell = (name != null) ? (FormulaExpression) name.formula : null;

    // A missing formula, or a name that is already being evaluated through a chain that refers
    // back to it, takes the fallback paths here instead of recursing.
    if (cell == null || name.isBusy()) {
      if (book.isInternal) {
        // An internal book pushes the external entry's target function as an operand of type 10,
        // or error code 3 if there is no target; other books push error code 5.
        FormulaFunction code = this.externalName.target;
        if (code != null) {
          Operand rt = state.top = state.top.next;
          ((FormatSample) rt).type = 10;
          rt.function = code;
        }
        else {
          state.pushError((short)3);
        }
      }
      else {
        state.pushError((short)5);
      }
    }
    else { // Use Cached Name
      // The busy flag is cleared in finally, so an exception or an interruption does not leave the
      // name marked busy.
      name.setBusy(true);
      try {
        if (book.isInternal) {
          Operand rt = state.top = state.top.next;
          // For an internal book, the name's text is pushed rather than its formula evaluated.
          rt.setText(this.externalName.text);
        }
        else {
          BookImpl supBook = book.book;
          SheetImpl sheet = state.sheet;
          // Sheet choice: the reference's own tab when it has one, else the first sheet of the
          // supporting book when that is a different book, else the current sheet.
          if (sheetTabIndex >= 0) {
            sheet = supBook.sheets[(int)sheetTabIndex];
          }
          else if (supBook != state.book) {
            sheet = supBook.sheets[0];
          }

          // Evaluates at the calling position in state.col and state.row, so relative parts of the
          // name's formula resolve against the calling cell.
          state.evalFormulaAt(cell, sheet, state.col, state.row);
        }
      }
      finally {
        name.setBusy(false);
      }
    }

    // Type bits 0x60 equal to 0x40 is the same test RelCellRef uses for isArrayRef; the top
    // operand is then evaluated once more.
    if (((short) this.type & 0x60) == 0x40) {
      state.top.evaluate(state);
    }
    return this.next;
  }
//------------------------------------------------------------------------------
  public short getPtgClass() {
    return 0x100;
  }
//------------------------------------------------------------------------------
  public int hashCode() {
    return super.hashCode() * 31 + ( (this.externalName != null) ? this.externalName : this.cachedName).
        hashCode();
  }
//------------------------------------------------------------------------------
  public void skip(Relocator iterator) {
    // For an external book, the name is visited through its DefinedName, refreshed from the
    // external entry first. An internal book, or a name with no DefinedName, falls back to
    // visiting the sheet reference.
    if (!this.ref.book.isInternal) {
      if (this.externalName != null)  {
        this.cachedName = this.externalName.externalRef;
      }
      if (this.cachedName != null)  {
        iterator.visitName(this.cachedName);
        return;
      }
    }
    super.skip(iterator);
  }
//------------------------------------------------------------------------------
  public boolean isVolatile(CopyContext cc) {

    // Volatile only for same-book copies in which the referenced book is the source or the target
    // book.
    if (cc.isSameBook() &&
        (this.ref.book.book == cc.toBook || this.ref.book.book == cc.fromBook)) {
      return true;
    }
    else {
      return false;
    }
  }
//------------------------------------------------------------------------------
  public void clearState() {
    // Marks the sheet reference as moved, then whichever name field is in use, preferring the
    // external entry.
    super.clearState();
    if (this.externalName != null) {
      this.externalName.markMoved();
    }
    else if (this.cachedName != null) {
      this.cachedName.markMoved();
    }
  }
//------------------------------------------------------------------------------
  public void render(FormulaText context) {
    // the sheet prefix and the name end up in the same next buffer
    CharBuffer cb = context.buffers[context.bufferIndex + 1];
    DefinedName name = (this.externalName != null) ? this.externalName.externalRef :
        this.cachedName;
    if (this.ref.book.isInternal) {
      context.bufferIndex++;
    }
    else {
      // If the name belongs to a sheet, that sheet forms the prefix, with its book name unless it
      // is the rendering book; otherwise the base class renders the reference's own sheet prefix.
      if (name != null && name.sheet != null) {
        BookImpl supBook = name.getBook();
        String bookName = supBook.getName();
        if (supBook == ((FormulaText) context).book) {
          bookName = null;
        }
        appendSheetRef(context, bookName, name.sheet.getName(), null);
      }
      else {
        super.render(context);
      }
    }
    // The visible name prefers the cached local name over the external entry's text.
    cb.appendString( (this.cachedName != null) ? this.cachedName.getName() : this.externalName.text);
  }
//------------------------------------------------------------------------------
  public void write(BiffWriter writer) {
    // The name index is one-based, taken from the state of the external entry when present, else
    // from the cached name.
    int nameIndex = ((this.externalName == null) ? this.cachedName : this.externalName).getState() + 1;

    // Wide references reuse the base layout and then add the name index and a zero word.
    if (writer.wideRefs) {
      super.write(writer);
      writer.writeShort(nameIndex);
      writer.writeShort(0);
    }
    else {
      ExternalBook book = this.ref.book;
      int bookIndex = book.getState() + 1;
      if (book.book == writer.book) {
        // A reference to the writer's own book gets a negated book index, for example state 2
        // gives 3 and then -3.
        bookIndex = -bookIndex;
      }
      writer.writeUnsignedByte((short) this.type);
      writer.writeWord(bookIndex);
      writer.writePadding(8);
      writer.writeWord(nameIndex);
      writer.writePadding(12);
    }
  }

}
