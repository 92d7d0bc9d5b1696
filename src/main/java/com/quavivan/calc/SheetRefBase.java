/*
 * Base class for tokens that point into a sheet or sheet range of some book through a NameRef.
 * resolveRef remaps that NameRef when a copy crosses calculation engines, matching sheets by name
 * in the target engine's supporting book. render builds the book and sheet prefix text. write
 * emits either a wide form (the NameRef's state) or a narrow form whose layout depends on whether
 * the referenced book is the one being written.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.CharBuffer;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.SortTable;
import com.elrevia.util.SortTableBase;

public abstract class SheetRefBase extends FormulaToken {

  public NameRef ref;
//------------------------------------------------------------------------------
  public SheetRefBase(NameRef ref, short type, int index) {
    super(type, index);
    this.ref = ref;
  }
//------------------------------------------------------------------------------
  public NameRef resolveRef(CopyContext cc) {
    // Within one engine the NameRef is reused as it is.
    if (cc.isDifferentCalcEngine()) {
      CalcEngine toEngine = (CalcEngine) cc.toBook.calcEngine();
      ExternalBook book = this.ref.book;
      CalcEngine fromEngine = (CalcEngine) cc.fromBook.calcEngine();

      String bookName = book.getBookName();
      int firstSheet = this.ref.firstSheet;
      int lastSheet = this.ref.lastSheet;

      // The target engine's entry for this book name is found or added. If it has no sheets yet,
      // they come from refreshing a loaded, non-shadow book, or else from copying the source
      // entry's sheet names, with copy failures ignored.
      BookImpl bk = toEngine.cache.findBook(bookName);
      ExternalBook extBook = toEngine.findOrAddSupBook(bk,
          book.isInternal, bookName, cc.toBook);
      if (extBook.sheetCount() == 0) {
        if (bk != null && !bk.shadowCopy) {
          extBook.refresh(cc.fromBook.getGroup());
        }
        else {
          try {
            extBook.sheetNames.copy(book.sheetNames, cc);
          }
          catch (F1Exception ex) {
          }
        }
      }
      // Sheet indexes are translated by name, so a tab at a different position in the target book
      // still matches; negative markers such as -1 or -2 pass through unchanged.
      if (firstSheet >= 0) {
        firstSheet = extBook.indexOfSheet(book.sheetNameAt(firstSheet).name);
      }
      if (lastSheet >= 0) {
        lastSheet = extBook.indexOfSheet(book.sheetNameAt(lastSheet).name);
      }
      // The returned NameRef belongs to the target engine.
      return toEngine.findOrAddCellRef(extBook, firstSheet, lastSheet);
    }
    else {
      return this.ref;
    }
  }
//------------------------------------------------------------------------------
  public boolean sameAs(FormulaToken token) {
    if (!super.sameAs(token)) {
      return false;
    }
    else {
      SheetRefBase ref = (SheetRefBase)token;
      // NameRefs are compared by identity, not by book and sheet values.
      if (this.ref != ref.ref) {
        return false;
      }
      else {
        return true;
      }
    }
  }
//------------------------------------------------------------------------------
  public int hashCode() {
    return super.hashCode() * 31 + this.ref.hashCode();
  }
//------------------------------------------------------------------------------
  public void clearState() {
    this.ref.markMoved();
  }
//------------------------------------------------------------------------------
  public void render(FormulaText context) {
    BookImpl book = ((FormulaText) context).book;
    NameRef ref = this.ref;
    String bookName = null;
    String name = null;
    String name2 = null;
    short firstSheet = ref.firstSheet;
    short lastSheet = ref.lastSheet;
    ExternalBook extBook = ref.book;

    // A -1 at either end renders the localized error message for code 4 in place of the prefix.
    if (firstSheet == -1 || lastSheet == -1) {
      Group group = book.getGroup();
      CharBuffer cb = context.buffers[++context.bufferIndex];
      cb.appendString(FormatSample.getErrorMessage((short)4, group, context.settings.m_lcidUI));
      return;
    }

    // For the rendering book no book name is written; a negative first index uses
    // book.formatName() as the sheet part.
    if (extBook.book == book) {
      if (firstSheet >= 0) {
        name = book.getSheet(firstSheet).getName();
        if (lastSheet > firstSheet) {
          name2 = book.getSheet(lastSheet).getName();
        }
      }
      else {
        name = book.formatName();
      }
    }
    else {
      // Other books use the loaded book's name when there is one, else the name stored in the
      // ExternalBook.
      bookName = (extBook.book != null) ? extBook.book.getName() : extBook.getBookName();
      if (firstSheet >= 0) {
        name = extBook.sheetNameAt(firstSheet).name;
        if (lastSheet > firstSheet) {
          name2 = extBook.sheetNameAt(lastSheet).name;
        }
      }
    }
    appendSheetRef(context, bookName, name, name2);
  }
//------------------------------------------------------------------------------
  void appendSheetRef(FormulaText context, String bookName, String firstSheet, String lastSheet) {
    CharBuffer cb = context.buffers[++context.bufferIndex];
    SortTableBase st = SortTable.getSortTable(context.engine.recalcLock, context.settings.
                                                   m_lcidFormat);
    // One pair of single quotes wraps the whole prefix if any of the up to three parts needs
    // quoting.
    boolean quoted = st.needsQuotes(bookName) || st.needsQuotes(firstSheet) ||
        st.needsQuotes(lastSheet);

    if (quoted) {
      cb.append3('\'');
    }
    if (bookName != null) {
      // Square brackets go around the book name only when a sheet name follows.
      if (firstSheet != null) {
        cb.append3('[');
      }
      Group g = context.engine.recalcLock;
      // Escaping uses a sort table for the lock group's locale, or 0 without a lock group, which
      // can differ from the format locale used for the quoting test.
      st = SortTable.getSortTable(g, (g == null) ? 0 : g.getLcid());
      cb.appendEscapedQuotes((SortTable) st, bookName, quoted);
      if (firstSheet != null) {
        cb.append3(']');
      }
    }
    if (firstSheet != null) {
      Group g = context.engine.recalcLock;
      st = SortTable.getSortTable(g, (g == null) ? 0 : g.getLcid());
      cb.appendEscapedQuotes((SortTable) st, firstSheet, quoted);
      if (lastSheet != null) {
        cb.append3(':');
        g = context.engine.recalcLock;
        st = SortTable.getSortTable(g, (g == null) ? 0 : g.getLcid());
        cb.appendEscapedQuotes((SortTable) st, lastSheet, quoted);
      }
    }
    if (quoted) {
      cb.append3('\'');
    }
    // The prefix always ends with '!'.
    cb.append3('!');
  }

//------------------------------------------------------------------------------
  public void write(BiffWriter writer) {
    writer.writeUnsignedByte((short) this.type);
    NameRef ref = this.ref;

    if (writer.wideRefs) {
      // Wide form: the type byte, then the NameRef's state word.
      writer.writeShort(ref.getState());
      return;
    }
    ExternalBook book = ref.book;

    int firstTab = ref.firstSheet;
    int lastTab = ref.lastSheet;
    if (book.book == writer.book) {
      int sheetCount = ((ObjArrayList) book.sheetNames).size;
      int ibti;
      // For the writer's own book both indexes must lie inside the sheet list, else all three
      // values become -1. The first word is the first sheet's state negated, minus one, so state 0
      // gives -1.
      if (firstTab >= 0 && firstTab < sheetCount && lastTab >= 0 && lastTab < sheetCount) {
        ibti = -book.sheetNameAt(firstTab).getState() - 1;
      }
      else {
        lastTab = -1;
        firstTab = -1;
        ibti = -1;
      }
      writer.writeWord(ibti);
      writer.writePadding(6);
      writer.writeWord(1);
      writer.writeWord(firstTab);
      writer.writeWord(lastTab);
    }
    else {
      // Other books write one-based sheet states. A -2 pair is kept as it is, and any other
      // negative combination becomes -1 at both ends.
      if (firstTab >= 0 && lastTab >= 0) {
        firstTab = book.sheetNameAt(firstTab).getState() + 1;
        lastTab = book.sheetNameAt(lastTab).getState() + 1;
      }
      else if (firstTab != -2 || lastTab != -2) {
        lastTab = -1;
        firstTab = -1;
      }
      writer.writeWord(firstTab);
      writer.writePadding(10);
      writer.writeWord(lastTab);
    }
  }
//----------------------------------------------------------------------------------------------

}
