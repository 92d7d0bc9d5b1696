/*
 * Identifies a sheet range in an ExternalBook by first and last sheet index, as a list entry that
 * formula tokens hold. compare returns 0 only when the book and both indexes match. markMoved
 * passes the moved mark on to the sheets, or the book, that the range points at.
 */
package com.quavivan.calc;

import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.ListEntry;
import com.elrevia.util.Obj;

class NameRef extends ListEntry {
  ExternalBook book;
  short firstSheet;
  short lastSheet;

//------------------------------------------------------------------------------
  NameRef() { }

  NameRef(ExternalBook book, int firstSheet, int lastSheet) {
    this.book = book;
    this.firstSheet = (short)firstSheet;
    this.lastSheet = (short)lastSheet;
  }
//------------------------------------------------------------------------------
  public Obj clone(CopyInfo info) throws F1Exception {
    NameRef ref = new NameRef();
    // The clone copies the three fields, so it refers to the same ExternalBook.
    ref.copy(this, info);
    return ref;
  }
//------------------------------------------------------------------------------
  public int compare(Obj obj) {
    NameRef ref = (NameRef)obj;
    // Any difference returns 1, so this decides equality only and gives no ordering.
    return book != ref.book || firstSheet != ref.firstSheet || lastSheet != ref.lastSheet? 1 : 0;
  }
//------------------------------------------------------------------------------
  public void copy(Obj obj, CopyInfo info) throws F1Exception {
    NameRef ref = (NameRef)obj;
    book = ref.book;
    firstSheet = ref.firstSheet;
    lastSheet = ref.lastSheet;
  }
//------------------------------------------------------------------------------
  public void markMoved() {
     super.markMoved();
     // A non-negative first index marks the first sheet, and also the last when it is a range. -2
     // marks the whole book. Any other negative value flags the engine's supporting-book list as
     // invalid.
     if (firstSheet >= 0) {
       book.sheetNameAt(firstSheet).markMoved();
       if (lastSheet > firstSheet) {
         book.sheetNameAt(lastSheet).markMoved();
       }
     }
     else if (firstSheet == -2) {
       book.markMoved();
     }
     else {
       book.engine.supBooksInvalid = true;
     }
   }
//------------------------------------------------------------------------------
}
