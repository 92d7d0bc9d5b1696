/*
 * Adapts the BookModel API onto a workbook and the View and ViewState that display and edit it.
 * The constructors create or adopt a Book, build a View, wire a ViewState controller back into it
 * and store both; later calls reach cells, sheets and settings through view. Reads go to the
 * active sheet, the book, the per-sheet view info, the book state, the page setup (HeaderFooter)
 * or the selection model. Most edits of the active sheet go through the controller's cell writer,
 * while the sheet-indexed overloads act on a Sheet directly. Several methods build text in one
 * shared buffer while the lock is held, and loading and saving go through the Book for streams,
 * files, blobs and URLs.
 */
package com.f1j.spreadsheet;

import com.elrevia.paint.Bounds;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.CellStyle;
import com.elrevia.util.CharBuffer;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.HttpPostChannel;
import com.elrevia.util.Obj;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.Setup;
import com.elrevia.util.TextBuffer;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollection;
import com.grid.mvc.Adapter;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The standard implementation of the BookModel interface.
 * Every mutating call takes the model lock, validates, and delegates to the View, ViewState or
 * Sheet. Rows run 0 to 1073741823 and columns 0 to 32767. Bad coordinates raise F1Exception 7, and
 * bad indexes or option values raise 2.
 * Each public accessor takes the book lock, reads through the current view, and releases the lock
 * in a finally block, so a thrown F1Exception never leaves the lock held. The lock is taken before
 * the try, so releaseLock runs only once getLock has returned.
 * getHeaderFooter, getSelectionRanges and printObject touch the view without taking the lock.
 */
public class BookModelImpl extends Obj implements BookModel {
   /**
    * The <code>View</code> object associated with this book model.
    * view is read by releaseLock, so it must be set before any locked call. All these fields are
    * transient and are skipped by Java serialization.
    */
   transient View view;
   /**
    * The <code>ViewState</code> object associated with this book model.
    */
   transient ViewState editor;
   /**
    * Holds the same ViewState as editor, because init assigns both fields from its one controller
    * argument.
    */
   transient ViewState viewState;
   /**
    * Scratch buffer shared by formatRCNr, getText, setEntry, setPrintArea and setPrintTitles. Each
    * of them clears it, fills it and reads it back while the lock is held.
    */
   transient ResettableCharBuffer textBuffer = new ResettableCharBuffer();
   transient CellRange selection = new CellRange();
   /**
    * Set by setFileName and read unlocked by getFileName; attachOpenModel compares other models'
    * file names against it.
    */
   transient String fileName;
   /**
    * The model a designer copy was made from (set by BookSnapshotTask); nothing else reads it.
    */
   public BookModel source;


   /**
    * Creates a fresh BookImpl with no group by passing null down the constructor chain.
    */
   public BookModelImpl() {
      this((Book)null);
   }

   /**
    * Passes a null Group, so a book created by the next constructor is built with that null group.
    */
   public BookModelImpl(Book book) {
      this(book, (Group)null);
   }

   /**
    * The book's own lock brackets the setup because this.view is still null here, and getLock and
    * releaseLock both go through view. After init has run, locked calls use the view's lock
    * instead.
    */
   public BookModelImpl(Book book, Group group) {
      if (book == null) {
         book = new BookImpl(group);
      }

      book.getLock();

      try {
         // A book made here, or passed in new, gets its defaults (a sheet) before a view shows it,
         // as JBook does for its book.
         if (book instanceof BookImpl && !((BookImpl)book).isInitialized()) {
            ((BookImpl)book).initBook();
         }
         // The View is built with no Adapter. The ViewState is created on it and registered back
         // as its controller, so view and controller refer to each other before init stores them.
         View view = new View(book, (Adapter)null);
         ViewState state = new ViewState(view);
         view.setController(state);
         this.init(view, state);
      } finally {
         book.releaseLock();
      }

   }

   /**
    * Adopts an existing view and controller without taking any lock and without initializing the
    * book. The caller must supply a controller that was created on this view.
    */
   public BookModelImpl(View view, ViewState state) {
      this.init(view, state);
   }

   /**
    * Returns the controller's cell writer, the same FormatSet the editing methods below write
    * through.
    */
   public final FormatSet getEditor() {
      return this.editor.getCellWriter();
   }

   /**
    * The column is checked against 0..32767 before locking, so an out-of-range column such as
    * 32768 raises F1Exception 7 without touching the lock.
    */
   public void addColPageBreak(int col) throws F1Exception {
      if (col >= 0 && col <= 32767) {
         this.getLock();

         try {
            this.view.getSheet().addColPageBreak(col);
         } finally {
            this.releaseLock();
         }

      } else {
         throw new F1Exception((short)7);
      }
   }

   /**
    * A rejected type raises 37 from inside the try, so the finally still releases the lock.
    */
   public GRObject addObject(short type, double x1, double y1, double x2, double y2) throws F1Exception {
      this.getLock();

      GRObject object;
      try {
         // pictures and polygons have their own methods
         if (!GRObject.isValidObjectType(type) || type == 9 || type == 8) {
            throw new F1Exception((short)37);
         }

         // The coordinates go to the sheet as given, and the object it creates is returned to the
         // caller.
         object = this.view.getSheet().addGRObject(type, x1, y1, x2, y2);
      } finally {
         this.releaseLock();
      }

      return object;
   }

   /**
    * Uses the active cell, and adds a break only for a coordinate above zero. With the active cell
    * at row 0, column 3, only a column break at 3 is added; at row 0, column 0 nothing changes.
    */
   public void addPageBreak() throws F1Exception {
      this.getLock();

      try {
         // An empty selection raises 35 before any break is added.
         this.checkSelection();
         // getActiveRow and the add calls take the lock again while it is held here, so this path
         // depends on the view lock allowing re-entry by the same thread.
         if (this.getActiveRow() > 0) {
            this.addRowPageBreak(this.getActiveRow());
         }

         if (this.getActiveCol() > 0) {
            this.addColPageBreak(this.getActiveCol());
         }
      } finally {
         this.releaseLock();
      }

   }

   /**
    * Uses picture type 8 directly, without the isValidObjectType test that addObject applies, and
    * stores the image reference as the URL's string form.
    */
   public GRObject addPicture(double x1, double y1, double x2, double y2, URL url) throws F1Exception {
      this.getLock();

      GRObject picture;
      try {
         picture = this.view.getSheet().addGRObject((short)8, x1, y1, x2, y2);
         picture.setImageURL(url.toString());
      } finally {
         this.releaseLock();
      }

      return picture;
   }

   /**
    * Same as the URL form, except that the raw image bytes are handed to the new picture object.
    */
   public GRObject addPicture(double x1, double y1, double x2, double y2, byte[] image) throws F1Exception {
      this.getLock();

      GRObject picture;
      try {
         picture = this.view.getSheet().addGRObject((short)8, x1, y1, x2, y2);
         picture.setImage(image);
      } finally {
         this.releaseLock();
      }

      return picture;
   }

   /**
    * Creates the polygon first and then sets its points. If setPoints throws, the inner finally
    * removes the object before the exception leaves, so no partly built polygon stays on the
    * sheet.
    */
   public GRObject addPolygon(double x1, double y1, double x2, double y2, Point[] points, boolean closed) throws F1Exception {
      this.getLock();

      GRObject polygon;
      try {
         polygon = this.view.getSheet().addGRObject((short)9, x1, y1, x2, y2);
         // failed stays true unless setPoints returns normally, which lets the inner finally tell
         // success from an exception without catching it.
         boolean failed = true;

         try {
            polygon.setPoints(points, closed);
            failed = false;
         } finally {
            // remove the half-built polygon if its points were rejected
            if (failed) {
               this.view.getSheet().removeGRObject(polygon);
            }

         }
      } finally {
         this.releaseLock();
      }

      return polygon;
   }

   /**
    * The row limit is 1073741823 (0x3FFFFFFF). It is checked before locking, so a bad row raises 7
    * without acquiring the lock.
    */
   public void addRowPageBreak(int row) throws F1Exception {
      if (row >= 0 && row <= 1073741823) {
         this.getLock();

         try {
            this.view.getSheet().addRowPageBreak(row);
         } finally {
            this.releaseLock();
         }

      } else {
         throw new F1Exception((short)7);
      }
   }

   /**
    * Adds another range to the selection instead of replacing it. The corners must be ordered, so
    * (3, 0, 1, 0) raises 7 because row1 > row2.
    */
   public void addSelection(int row1, int col1, int row2, int col2) throws F1Exception {
      if (row1 >= 0 && row2 <= 1073741823 && col1 >= 0 && col2 <= 32767 && row1 <= row2 && col1 <= col2) {
         this.getLock();

         try {
            this.view.getSelectionModel().addRange(row1, col1, row2, col2);
         } finally {
            this.releaseLock();
         }

      } else {
         throw new F1Exception((short)7);
      }
   }

   /**
    * Object selections go into the same selection model as cell ranges; getSelectedObjectCount and
    * getSelectedObject read them back.
    */
   public void addSelection(GRObject object) {
      this.getLock();

      try {
         this.view.getSelectionModel().addObject(object);
      } finally {
         this.releaseLock();
      }

   }

   /**
    * saveViewBounds runs first, so the current layout is stored before openBook switches the view
    * to the other book.
    */
   public void attach(Book book) {
      this.getLock();

      try {
         this.view.saveViewBounds();
         this.view.openBook(book);
      } finally {
         this.releaseLock();
      }

   }

   /**
    * Points this view at the Book the other model currently shows, after saving this view's
    * bounds.
    */
   public void attach(BookModel model) {
      this.getLock();

      try {
         this.view.saveViewBounds();
         this.view.openBook(model.getBook());
      } finally {
         this.releaseLock();
      }

   }

   /**
    * Unlike the other attach overloads, this one does not save the view's bounds first; the view's
    * openBookByName resolves the name.
    */
   public void attach(String name) throws F1Exception {
      this.getLock();

      try {
         this.view.openBookByName(name);
      } finally {
         this.releaseLock();
      }

   }

   // Attaches to another open model whose file name matches this model's file name.
   public boolean attachOpenModel(String name) throws F1Exception {
      // Walks the books in the current book's cache and, inside each, the listeners that are
      // BookModels. The first model whose file name is non-null and equal to this.fileName is
      // attached, and true is returned. When this.fileName is null, equals never matches and the
      // result is false.
      BookImpl current = (BookImpl)this.view.getBook();

      // The cache size is read as the ObjArrayList size field, so the cache must be an
      // ObjArrayList.
      for(int i = 0; i < ((ObjArrayList)current.cache).size; ++i) {
         BookImpl book = current.cache.getBook(i);
         // Skipping the current book keeps the listeners of the book this model already shows out
         // of the search.
         if (book != current) {
            for(int j = 0; j < book.getBookListenerCount(); ++j) {
               ChangeTracker listener = book.getBookListener(j);
               if (listener instanceof BookModel) {
                  BookModel model = (BookModel)listener;
                  if (model.getFileName() != null && model.getFileName().equals(this.fileName)) {
                     // attach(BookModel) saves this view's bounds and opens the found model's
                     // book; the loop stops at this first match.
                     this.attach(model);
                     return true;
                  }
               }
            }
         }
      }

      return false;
   }

   /**
    * Gives the same result as getBook, and neither takes the lock.
    */
   public final Book getUnderlyingBook() {
      return this.view.getBook();
   }

   /**
    * Drops the edit in progress through the controller; endEdit is the committing counterpart.
    */
   public void cancelEdit() {
      this.getLock();

      try {
         this.editor.cancelEdit();
      } finally {
         this.releaseLock();
      }

   }

   /**
    * Passes true to convertColumnWidth. twipsToCharWidth calls the same method with false for the
    * opposite conversion.
    */
   public int charWidthToTwips(int chars) throws F1Exception {
      this.getLock();

      int twips;
      try {
         twips = ((BookImpl) this.view.getBook()).convertColumnWidth(chars, true);
      } finally {
         this.releaseLock();
      }

      return twips;
   }

   /**
    * Tests only for zero ranges, so any non-empty selection passes. Callers in this class run it
    * with the lock already held.
    */
   void checkSelection() throws F1Exception {
      if (this.view.getSelectionModel().size() == 0) {
         throw new F1Exception((short)35);
      }
   }

   void checkSingleSelection() throws F1Exception {
      if (this.view.getSelectionModel().size() == 0) {
         throw new F1Exception((short)35);
      }
   }

   /**
    * Valid indexes run from 0 to count-1. getAutoFillItemsCount takes the lock again to read the
    * count.
    */
   void checkAutoFillIndex(int index) throws F1Exception {
      if (index < 0 || index >= this.getAutoFillItemsCount()) {
         throw new F1Exception((short)2);
      }
   }

   /**
    * The accepted file-type codes are 3, 4, 5, 6, 11, 12 and 13, and anything else raises 2. The
    * write and writeURL overloads call this before they lock.
    */
   void checkFlagValue(short flag) throws F1Exception {
      if (flag != 5 && flag != 12 && flag != 13 && flag != 4 && flag != 11 && flag != 3 && flag != 6) {
         throw new F1Exception((short)2);
      }
   }

   /**
    * Runs the book's checkRecalc under the lock; getTabbedText runs the same step before it reads
    * values.
    */
   public void checkRecalc() {
      this.getLock();

      try {
         this.view.getBook().checkRecalc();
      } finally {
         this.releaseLock();
      }

   }

   /**
    * Takes no lock itself; the callers in this class call it after getLock. Valid indexes are
    * 0..sheetCount-1, so with three sheets index 3 raises 2.
    */
   public Sheet checkSheet(int sheetIndex) throws F1Exception {
      if (sheetIndex >= 0 && sheetIndex < this.view.getBook().getSheetCount()) {
         return this.view.getBook().getSheet(sheetIndex);
      } else {
         throw new F1Exception((short)2);
      }
   }

   /**
    * Checks the sheet index first (code 2) and then the cell coordinates (code 7), so a call with
    * both wrong reports 2.
    */
   Sheet getValidSheet(int sheetIndex, int row, int col) throws F1Exception {
      if (sheetIndex >= 0 && sheetIndex < this.view.getBook().getSheetCount()) {
         if (row >= 0 && row <= 1073741823 && col >= 0 && col <= 32767) {
            return this.view.getBook().getSheet(sheetIndex);
         } else {
            throw new F1Exception((short)7);
         }
      } else {
         throw new F1Exception((short)2);
      }
   }

   /**
    * Only the else branch does anything: it raises 2 unless 0 <= first <= last < sheetCount. With
    * four sheets, (1, 3) passes while (2, 1) and (0, 4) raise 2.
    */
   public void checkSheetRange(int first, int last) throws F1Exception {
      if (first >= 0 && last < this.view.getBook().getSheetCount() && first <= last) {
      } else {
         throw new F1Exception((short)2);
      }
   }

   /**
    * The coordinates are checked before locking (7). The clear type 1..3 is checked inside the
    * lock (2), so a bad type still releases through the finally.
    */
   public void clearRange(int row1, int col1, int row2, int col2, short clearType) throws F1Exception {
      if (row1 >= 0 && row2 <= 1073741823 && col1 >= 0 && col2 <= 32767 && row1 <= row2 && col1 <= col2) {
         this.getLock();

         try {
            if (clearType < 1 || clearType > 3) {
               throw new F1Exception((short)2);
            }

            this.editor.getCellWriter().applyRangeFull(row1, col1, row2, col2, false, (short)6, clearType, true);
         } finally {
            this.releaseLock();
         }

      } else {
         throw new F1Exception((short)7);
      }
   }

   /**
    * Copies from the other model's view, reached by casting getBookModelImpl(). The other model
    * must therefore be a BookModelImpl, or a ClassCastException follows.
    */
   public void copyAll(BookModel model) throws F1Exception {
      this.getLock();

      try {
         this.view.copyFrom(((BookModelImpl)model.getBookModelImpl()).view);
      } finally {
         this.releaseLock();
      }

   }

   /**
    * Copies in three steps, in this order: the cells, then the book-level view info, then this
    * model's active-sheet view info onto the target sheet at the same index.
    */
   public void copyAllToBook(Book book) throws F1Exception {
      this.getLock();

      try {
         book.copyAll(this.view.getBook());
         book.getBookViewInfo().copyFrom(this.getBookViewInfo());
         // Picks the target sheet by this model's active sheet index, so the target book must have
         // a sheet at that index.
         book.getSheet(this.getSheet()).setViewInfo(this.getSheetViewInfo());
      } finally {
         this.releaseLock();
      }

   }

   /**
    * The coordinates are checked outside the lock (7) and the sheet index inside it through
    * checkSheet (2); the array's values are then written into that sheet's range.
    */
   public void copyDataFromArray(int sheetIndex, int row1, int col1, int row2, int col2, double[][] data) throws F1Exception {
      if (row1 >= 0 && row2 <= 1073741823 && col1 >= 0 && col2 <= 32767 && row1 <= row2 && col1 <= col2) {
         this.getLock();

         try {
            this.checkSheet(sheetIndex).copyDataFromArray(row1, col1, row2, col2, data);
         } finally {
            this.releaseLock();
         }

      } else {
         throw new F1Exception((short)7);
      }
   }

   /**
    * Mirror of copyDataFromArray: the range's values are read into data with the same two checks.
    */
   public void copyDataToArray(int sheetIndex, int row1, int col1, int row2, int col2, double[][] data) throws F1Exception {
      if (row1 >= 0 && row2 <= 1073741823 && col1 >= 0 && col2 <= 32767 && row1 <= row2 && col1 <= col2) {
         this.getLock();

         try {
            this.checkSheet(sheetIndex).copyDataToArray(row1, col1, row2, col2, data);
         } finally {
            this.releaseLock();
         }

      } else {
         throw new F1Exception((short)7);
      }
   }

   /**
    * Defaults the flags to 7. Because 7 & 3 is 3, not 2, the source book is not recalculated
    * first.
    */
   public void copyRange(int sheetIndex, int row1, int col1, int row2, int col2, BookModel model, int modelSheetIndex, int modelRow1, int modelCol1, int modelRow2, int modelCol2) throws F1Exception {
      this.copyRange(sheetIndex, row1, col1, row2, col2, model, modelSheetIndex, modelRow1, modelCol1, modelRow2, modelCol2, (short)7);
   }

   /**
    * Only this model is locked. The source sheet is looked up through the other model's
    * checkSheet, which raises 2 for a bad index.
    */
   public void copyRange(int sheetIndex, int row1, int col1, int row2, int col2, BookModel model, int modelSheetIndex, int modelRow1, int modelCol1, int modelRow2, int modelCol2, short flags) throws F1Exception {
      this.getLock();

      try {
         Sheet sheet = this.checkSheet(sheetIndex);
         Sheet modelSheet = model.checkSheet(modelSheetIndex);
         if (row1 >= 0 && row2 <= 1073741823 && col1 >= 0 && col2 <= 32767 && row1 <= row2 && col1 <= col2) {
            if (modelRow1 >= 0 && modelRow2 <= 1073741823 && modelCol1 >= 0 && modelCol2 <= 32767 && modelRow1 <= modelRow2 && modelCol1 <= modelCol2) {
               CellRange range = new CellRange(row1, col1, row2, col2);
               CellRange modelRange = new CellRange(modelRow1, modelCol1, modelRow2, modelCol2);
               // bring the other book up to date before its values are copied
               if ((flags & 3) == 2) {
                  Book modelBook = modelSheet.getBook();
                  // Recalculation runs only when the source book is in auto-recalc mode. Example:
                  // flags 6 gives 6 & 3 = 2 and enters this block, while flags 7 gives 3 and skips
                  // it.
                  if (modelBook.isAutoRecalc()) {
                     modelBook.checkRecalc();
                  }
               }

               // This sheet-indexed form passes 6 where the active-sheet form below passes 7 in
               // the same argument position.
               sheet.copyRangeRefs(range, modelSheet, modelRange, null, (short)6, false, flags);
            } else {
               throw new F1Exception((short)7);
            }
         } else {
            throw new F1Exception((short)7);
         }
      } finally {
         this.releaseLock();
      }

   }

   /**
    * Defaults the flags to 7, so the source book is not recalculated.
    */
   public void copyRange(int row1, int col1, int row2, int col2, BookModel model, int modelRow1, int modelCol1, int modelRow2, int modelCol2) throws F1Exception {
      this.copyRange(row1, col1, row2, col2, model, modelRow1, modelCol1, modelRow2, modelCol2, (short)7);
   }

   public void copyRange(int row1, int col1, int row2, int col2, BookModel model, int modelRow1, int modelCol1, int modelRow2, int modelCol2, short flags) throws F1Exception {
      this.getLock();

      try {
         if (row1 >= 0 && row2 <= 1073741823 && col1 >= 0 && col2 <= 32767 && row1 <= row2 && col1 <= col2) {
            if (modelRow1 >= 0 && modelRow2 <= 1073741823 && modelCol1 >= 0 && modelCol2 <= 32767 && modelRow1 <= modelRow2 && modelCol1 <= modelCol2) {
               CellRange range = new CellRange(row1, col1, row2, col2);
               CellRange modelRange = new CellRange(modelRow1, modelCol1, modelRow2, modelCol2);
               Sheet modelSheet;
               Book modelBook;
               // A copy within the same model goes through the controller's cell writer. A copy
               // from another model also locks that model, nested inside this model's lock, and
               // reads from its active sheet.
               if (this == model) {
                  this.editor.getCellWriter().applyBetween(range, modelRange, (short)6, false, flags);
               } else {
                  // Taken after this model's lock; the inner finally releases it before the outer
                  // finally releases this model's lock.
                  model.getLock();

                  try {
                     modelSheet = model.getBook().getSheet(model.getSheet());
                     if ((flags & 3) == 2) {
                        modelBook = modelSheet.getBook();
                        if (modelBook.isAutoRecalc()) {
                           modelBook.checkRecalc();
                        }
                     }

                     this.view.getSheet().copyRangeRefs(range, modelSheet, modelRange, null, (short)7, false, flags);
                  } finally {
                     model.releaseLock();
                  }
               }
            } else {
               throw new F1Exception((short)7);
            }
         } else {
            throw new F1Exception((short)7);
         }
      } finally {
         this.releaseLock();
      }

   }

   /**
    * The index must be 0..count-1, and it is checked under the same lock that covers the removal.
    */
   public void deleteAutoFillItems(int index) throws F1Exception {
      this.getLock();

      try {
         this.checkAutoFillIndex(index);
         this.view.getBook().getAutoFiller().remove(index);
      } finally {
         this.releaseLock();
      }

   }

   /**
    * The name is passed through unchanged, and any validation is left to the book.
    */
   public void deleteDefinedName(String name) throws F1Exception {
      this.getLock();

      try {
         this.view.getBook().deleteDefinedName(name);
      } finally {
         this.releaseLock();
      }

   }

   /**
    * The coordinates are checked first (7), then the shift, which must be 1..4 (2), both before
    * locking.
    */
   public void deleteRange(int row1, int col1, int row2, int col2, short shift) throws F1Exception {
      if (row1 >= 0 && row2 <= 1073741823 && col1 >= 0 && col2 <= 32767 && row1 <= row2 && col1 <= col2) {
         if (shift >= 1 && shift <= 4) {
            this.getLock();

            try {
               this.editor.getCellWriter().deleteCells(row1, col1, row2, col2, shift, null);
            } finally {
               this.releaseLock();
            }

         } else {
            throw new F1Exception((short)2);
         }
      } else {
         throw new F1Exception((short)7);
      }
   }

   /**
    * Deletes count sheets starting at index; the last one is index + count - 1, so index 2 with
    * count 3 removes sheets 2, 3 and 4. A count of 0 makes last < first and raises 2.
    */
   public void deleteSheets(int index, int count) throws F1Exception {
      this.getLock();

      try {
         this.checkSheetRange(index, index + count - 1);
         this.view.getBook().deleteSheets(index, count);
      } finally {
         this.releaseLock();
      }

   }


   public void editCopyDown() throws F1Exception {
      this.getLock();

      try {
         this.editor.getCellWriter().coalesceHorizontal();
      } finally {
         this.releaseLock();
      }

   }

   public void editCopyRight() throws F1Exception {
      this.getLock();

      try {
         this.editor.getCellWriter().coalesceVertical();
      } finally {
         this.releaseLock();
      }

   }

   /**
    * The shift (1..4) is checked before locking. Inside the lock, a protected sheet raises 30, and
    * anything other than exactly one selected range raises 14.
    */
   public void editDelete(short shift) throws F1Exception {
      if (shift >= 1 && shift <= 4) {
         this.getLock();

         try {
            if (this.editor.hasProtectedSheet()) {
               throw new F1Exception((short)30);
            }

            if (this.view.getSelectionModel().size() != 1) {
               throw new F1Exception((short)14);
            }

            // Reads the one selection range and hands its corners to deleteCells.
            CellRange range = this.view.getSelectionModel().endUpdate(0);
            this.editor.getCellWriter().deleteCells(range.firstCol, range.firstRow, range.lastCol, range.lastRow, shift, null);
         } finally {
            this.releaseLock();
         }

      } else {
         throw new F1Exception((short)2);
      }
   }

   /**
    * getVisibleSheetRange fills sheets with the first and last index. For {1, 3} the call deletes
    * three sheets starting at 1, and deleteSheets takes the lock again to validate that range.
    */
   public void editDeleteSheets() throws F1Exception {
      this.getLock();

      try {
         int[] sheets = new int[2];
         this.editor.getVisibleSheetRange(sheets);
         this.deleteSheets(sheets[0], sheets[1] - sheets[0] + 1);
      } finally {
         this.releaseLock();
      }

   }

   public void editInsert(short shift) throws F1Exception {
      // the direction is validated without the extra flag bits 0x30
      short direction = (short)(shift & -49);
      // Example: a shift of 0x12 (18) masks to 2 and passes, and insertCells still receives 18
      // with the flag bits intact. A shift of 0x30 alone masks to 0 and raises 2.
      if (direction >= 1 && direction <= 4) {
         this.getLock();

         try {
            // The checks run in order: protection first (30), then exactly one selected range
            // (14).
            if (this.editor.hasProtectedSheet()) {
               throw new F1Exception((short)30);
            }

            if (this.view.getSelectionModel().size() != 1) {
               throw new F1Exception((short)14);
            }

            CellRange range = this.view.getSelectionModel().endUpdate(0);
            this.editor.getCellWriter().insertCells(range.firstCol, range.firstRow, range.lastCol, range.lastRow, shift, null);
         } finally {
            this.releaseLock();
         }

      } else {
         throw new F1Exception((short)2);
      }
   }

   /**
    * Inserts as many sheets as the visible sheet range holds, at its first index, then makes that
    * index active through setSheet.
    */
   public void editInsertSheets() throws F1Exception {
      this.getLock();

      try {
         int[] sheets = new int[2];
         this.editor.getVisibleSheetRange(sheets);
         this.view.getBook().insertSheets(sheets[0], sheets[1] - sheets[0] + 1);
         this.setSheet(sheets[0]);
      } finally {
         this.releaseLock();
      }

   }

   /**
    * Passes true and false to finishEdit; cancelEdit is the discarding counterpart.
    */
   public void endEdit() throws F1Exception {
      this.getLock();

      try {
         this.editor.finishEdit(true, false);
      } finally {
         this.releaseLock();
      }

   }

   /**
    * Uses the group's locale identifier (LCID), so the text follows the group's setting.
    */
   public String errorNumberToText(short error) throws F1Exception {
      return this.getErrorText(error, this.getBook().getGroup().getLcid());
   }

   /**
    * Accepts error codes 0..64; 65 or a negative code raises 2.
    */
   public String getErrorText(short error, int lcid) throws F1Exception {
      if (error >= 0 && error <= 64) {
         return F1Exception.getMessage(error, this.getBook().getGroup(), lcid);
      } else {
         throw new F1Exception((short)2);
      }
   }

   /**
    * Prints with no context object.
    */
   public void filePrint(boolean showDialog) throws F1Exception {
      this.filePrint(showDialog, (Object)null);
   }

   /**
    * Builds a FormatOption in non-preview mode and starts printing; no lock is taken here.
    */
   public void filePrint(boolean showDialog, Object context) throws F1Exception {
      (new FormatOption(this.view, false, context)).startPrint(showDialog);
   }

   /**
    * Uses preview mode (true), with no dialog and no context object.
    */
   public void filePrintPreview() throws F1Exception {
      (new FormatOption(this.view, true, (Object)null)).startPrint(false);
   }

   /**
    * Passes false for find's last two arguments. findFirst passes true, false and findNext passes
    * false, true, which is the only difference among the three selection-based searches.
    */
   public FindReplaceInfo find(String text, int flags) throws F1Exception {
      this.getLock();

      FindReplaceInfo info;
      try {
         this.checkSingleSelection();
         info = (new FindReplaceInfo(this.view.getSelectionModel())).find(text, flags, false, false);
      } finally {
         this.releaseLock();
      }

      return info;
   }

   /**
    * Searches a box spanning sheets sheet1 through sheet2. The coordinates are checked outside the
    * lock (7) and the sheet range inside it (2).
    */
   public FindReplaceInfo findFirst(int sheet1, int row1, int col1, int sheet2, int row2, int col2, String text, int flags) throws F1Exception {
      if (row1 >= 0 && row2 <= 1073741823 && col1 >= 0 && col2 <= 32767 && row1 <= row2 && col1 <= col2) {
         this.getLock();

         FindReplaceInfo info;
         try {
            this.checkSheetRange(sheet1, sheet2);
            BookImpl book = (BookImpl)this.view.getBook();
            info = (new FindReplaceInfo(book, sheet1, row1, col1, sheet2, row2, col2)).find(text, flags, true, false);
         } finally {
            this.releaseLock();
         }

         return info;
      } else {
         throw new F1Exception((short)7);
      }
   }

   /**
    * Searches the active sheet only, by passing getSheet() as both the first and the last sheet;
    * the nested findFirst takes the lock again.
    */
   public FindReplaceInfo findFirst(int row1, int col1, int row2, int col2, String text, int flags) throws F1Exception {
      this.getLock();

      FindReplaceInfo info;
      try {
         info = this.findFirst(this.getSheet(), row1, col1, this.getSheet(), row2, col2, text, flags);
      } finally {
         this.releaseLock();
      }

      return info;
   }

   /**
    * Starts from the selection model rather than from an explicit box.
    */
   public FindReplaceInfo findFirst(String text, int flags) throws F1Exception {
      this.getLock();

      FindReplaceInfo info;
      try {
         this.checkSingleSelection();
         info = (new FindReplaceInfo(this.view.getSelectionModel())).find(text, flags, true, false);
      } finally {
         this.releaseLock();
      }

      return info;
   }

   public FindReplaceInfo findNext(String text, int flags) throws F1Exception {
      this.getLock();

      FindReplaceInfo info;
      try {
         this.checkSingleSelection();
         info = (new FindReplaceInfo(this.view.getSelectionModel())).find(text, flags, false, true);
      } finally {
         this.releaseLock();
      }

      return info;
   }

   /**
    * Reuses the caller's FindReplaceInfo: returns that same object when find reports a hit
    * (non-null) and null when it does not, so the caller can keep passing the returned object back
    * in.
    */
   public FindReplaceInfo findNext(String text, int flags, FindReplaceInfo previous) {
      this.getLock();

      FindReplaceInfo info;
      try {
         info = previous.find(text, flags, false, true) == null ? null : previous;
      } finally {
         this.releaseLock();
      }

      return info;
   }

   /**
    * Refreshes the view under the lock without changing any cell data.
    */
   public void flushModifiedEvents() {
      this.getLock();

      try {
         this.view.refreshView();
      } finally {
         this.releaseLock();
      }

   }

   // Builds an A1-style reference, with '$' markers when absolute.
   public String formatRCNr(int row, int col, boolean absolute) throws F1Exception {
      // Example: row 4, column 2 with absolute set gives "$C$5", and without it "C5". The row is
      // written 1-based through row + 1.
      if (row >= 0 && row <= 1073741823 && col >= 0 && col <= 32767) {
         this.getLock();

         String result;
         try {
            // textBuffer is shared scratch space, so it is cleared and filled only under the lock,
            // and the text is copied out with toString before the lock is released.
            this.textBuffer.clear();
            TextBuffer buf = this.textBuffer;
            if (absolute) {
               buf.append3('$');
            }

            ColumnLabelWriter.appendColumnLabel(col, buf);
            if (absolute) {
               buf.append3('$');
            }

            buf.appendInt(row + 1);
            result = buf.toString();
         } finally {
            this.releaseLock();
         }

         return result;
      } else {
         throw new F1Exception((short)7);
      }
   }

   /**
    * Parses with the group's format info for 0x20000000 (536870912), the same value the non-Local
    * setters use. Exactly one range must come back, otherwise 14 is raised.
    */
   public RangeRef formulaToRangeRef(String formula) throws F1Exception {
      this.getLock();

      RangeRef ref;
      try {
         RangeList ranges = this.view.getRegion(formula, this.getBook().getGroup().getFormatInfo(536870912));
         if (ranges.size() != 1) {
            throw new F1Exception((short)14);
         }

         // The RangeRef carries the sheet that the parsed range list refers to.
         ref = new RangeRef(ranges.endUpdate(0), ranges.sheet);
      } finally {
         this.releaseLock();
      }

      return ref;
   }


    /**
     * Returns the book-wide view state, as opposed to getSheetViewInfo, which returns the active
     * sheet's.
     */
    public WorkbookSheets getBookViewInfo() {
        getLock();

        WorkbookSheets bookState;
        try {
            bookState = view.getBookState();
        } finally {
            releaseLock();
        }
        return bookState;
    }

    /**
     * Takes no lock and returns the view's current Book directly. Locked methods use it to reach
     * the group and its format info.
     */
    public Book getBook() {
        return view.getBook();
    }

    /**
     * The anchor row of the selection serves as the active cell row throughout this class.
     */
    public int getActiveRow() {
        getLock();

        int row;
        try {
            row = view.getAnchorRow();
        } finally {
            releaseLock();
        }
        return row;
    }

    /**
     * The anchor column serves as the active cell column, paired with getActiveRow.
     */
    public int getActiveCol() {
        getLock();

        int col;
        try {
            col = view.getAnchorCol();
        } finally {
            releaseLock();
        }
        return col;
    }

    /**
     * Returns the description of the view's model group; setApplicationName writes it.
     */
    public String getApplicationName() {
        getLock();

        String name;
        try {
            name = view.getModelGroup().getDescription();
        } finally {
            releaseLock();
        }
        return name;
    }

    /**
     * Valid indexes are 0..count-1, as in deleteAutoFillItems.
     */
    public String getAutoFillItems(int index) throws F1Exception {
        getLock();

        String item;
        try {
            checkAutoFillIndex(index);
            item = view.getBook().getAutoFiller().getString(index);
        } finally {
            releaseLock();
        }
        return item;
    }

    public int getAutoFillItemsCount() {
        getLock();

        int count;
        try {
            // The auto filler is an ObjArrayList of the fill lists, and its size field is read
            // directly.
            count = ((ObjArrayList) view.getBook().getAutoFiller()).size;
        } finally {
            releaseLock();
        }
        return count;
    }

    /**
     * Raises 35 when nothing is selected; otherwise reads the cell at the anchor.
     */
    public String getCellText() throws F1Exception {
        getLock();

        String text;
        try {
            checkSingleSelection();
            text = view.getSheet().getText(getActiveRow(), getActiveCol());
        } finally {
            releaseLock();
        }
        return text;
    }

    /**
     * getClip and getClipValues differ only in the flag they pass on to getTabbedText.
     */
    public String getClip() throws F1Exception {
        return getClipText(false);
    }

    public String getClipValues() throws F1Exception {
        return getClipText(true);
    }

    /**
     * Exports the first selection range as tab-delimited text. getTabbedText checks the corners
     * again and recalculates the book first.
     */
    String getClipText(boolean valuesOnly) throws F1Exception {
        String text;

        getLock();

        try {
            checkSingleSelection();

            CellRange range = view.getSelectionModel().endUpdate(0);

            text = getTabbedText(range.firstCol, range.firstRow, range.lastCol, range.lastRow, valuesOnly);
        } finally {
            releaseLock();
        }

        return text;
    }

    /**
     * Same value as getActiveCol, but raises 35 when nothing is selected.
     */
    public int getCol() throws F1Exception {
        getLock();

        int col;
        try {
            checkSelection();
            col = getActiveCol();
        } finally {
            releaseLock();
        }
        return col;
    }

    /**
     * Raises 35 when nothing is selected. The selection model is cast to RangeList, and its whole
     * ranges array goes to the sheet, not only range 0.
     */
    public ConditionalFormat[] getConditionalFormats() throws F1Exception {
        getLock();

        ConditionalFormat[] formats;
        try {
            checkSingleSelection();
            RangeList rangeList = (RangeList) view.getSelectionModel();
            formats = view.getSheet().getConditionalFormats(rangeList.ranges);
        } finally {
            releaseLock();
        }
        return formats;
    }

    public int getDefaultColWidth() {
        getLock();

        int width;
        try {
            width = view.getSheet().getDefaultColWidth();
        } finally {
            releaseLock();
        }
        return width;
    }

    /**
     * Pairs with setColWidthUnits, which turns twips mode on only when given 1.
     */
    public short getColWidthUnits() {
        getLock();

        short units;
        try {
            units = view.getBook().getColWidthUnits();
        } finally {
            releaseLock();
        }
        return units;
    }

    /**
     * Read from the active sheet, so each sheet can report its own default height.
     */
    public int getDefaultRowHeight() {
        getLock();

        int height;
        try {
            height = view.getSheet().getDefaultRowHeight();
        } finally {
            releaseLock();
        }
        return height;
    }

    /**
     * Returns the index of the book's default font; setDefaultFontName and setDefaultFontSize pass
     * it back as the flags argument.
     */
    public int getDefaultFontIndex() {
        getLock();

        int index;
        try {
            index = view.getBook().getDefaultFont().getIndex();
        } finally {
            releaseLock();
        }
        return index;
    }

    /**
     * Reads the name field of the book's default font, which setDefaultFontSize passes back
     * unchanged.
     */
    public String getDefaultFontName() {
        getLock();

        String name;
        try {
            name = view.getBook().getDefaultFont().name;
        } finally {
            releaseLock();
        }
        return name;
    }

    /**
     * Reads the size field of the book's default font, which setDefaultFontName passes back
     * unchanged.
     */
    public int getDefaultFontSize() {
        getLock();

        int size;
        try {
            size = view.getBook().getDefaultFont().size;
        } finally {
            releaseLock();
        }
        return size;
    }

    /**
     * The index is 1-based: getDefinedNameAt receives index - 1, so with five names index 5
     * returns the last one and index 6 raises 2.
     */
    public String getDefinedName(int index) throws F1Exception {
        String name;

        getLock();

        try {
            if (index > view.getBook().getDefinedNameCount()) {
                throw new F1Exception((short) 2);
            }

            BookImpl book = (BookImpl) view.getBook();
            DefinedName definedName = book.getDefinedNameAt(index - 1);

            name = definedName.getName();
            SheetImpl sheet = definedName.sheet;

            // A name scoped to a sheet comes back qualified; for example, a name Total on a sheet
            // named Sales is returned as Sales!Total.
            if (sheet != null) {
                name = sheet.getName() + "!" + name;
            }
        } finally {
            releaseLock();
        }

        return name;
    }

    /**
     * Returns the definition text for the name, passing the active row and column to the book.
     */
    public String getDefinedName(String name) throws F1Exception {
        getLock();

        String definition;
        try {
            definition = view.getBook().getDefinedName(name, getActiveRow(), getActiveCol());
        } finally {
            releaseLock();
        }
        return definition;
    }

    /**
     * An unknown name raises 6. The definition text is produced with the group's default format
     * info and the active cell.
     */
    public String getDefinedNameLocal(String name) throws F1Exception {
        getLock();

        String definition;
        try {
            BookImpl book = (BookImpl) view.getBook();
            DefinedName definedName = book.lookupDefinedName(name);
            if (definedName == null) {
                throw new F1Exception((short) 6);
            }
            definition = definedName.getText(book, getActiveRow(), getActiveCol(), book.getGroup().getFormatInfo());
        } finally {
            releaseLock();
        }
        return definition;
    }

    public int getDefinedNameCount() {
        getLock();

        int count;
        try {
            count = view.getBook().getDefinedNameCount();
        } finally {
            releaseLock();
        }
        return count;
    }

    /**
     * Every getEntry form except the string-reference one goes through readEntry and its range
     * check (7).
     */
    public String getEntry() throws F1Exception {
        getLock();

        String entry;
        try {
            checkSingleSelection();
            entry = readEntry(view.getSheet(), getActiveRow(), getActiveCol());
        } finally {
            releaseLock();
        }
        return entry;
    }

    public String getEntry(int row, int col) throws F1Exception {
        getLock();

        String entry;
        try {
            entry = readEntry(view.getSheet(), row, col);
        } finally {
            releaseLock();
        }
        return entry;
    }

    /**
     * The sheet index is checked first under the lock (2), then the coordinates in readEntry (7).
     */
    public String getEntry(int sheetIndex, int row, int col)
        throws F1Exception {
        getLock();

        String entry;
        try {
            Sheet sheet = checkSheet(sheetIndex);
            entry = readEntry(sheet, row, col);
        } finally {
            releaseLock();
        }
        return entry;
    }

    /**
     * Called with the lock held. Checks the row and then the column separately; each failure
     * raises 7.
     */
    String readEntry(Sheet sheet, int row, int col) throws F1Exception {
        if ((row < 0) || (row > 1073741823)) {
            throw new F1Exception((short) 7);
        }

        if ((col < 0) || (col > 32767)) {
            throw new F1Exception((short) 7);
        }

        return sheet.getEntry(row, col);
    }

    /**
     * The reference string is resolved by the sheet, and no coordinate check is made here.
     */
    public String getEntry(String ref) throws F1Exception {
        getLock();

        String entry;
        try {
            entry = view.getSheet().getEntry(ref);
        } finally {
            releaseLock();
        }
        return entry;
    }

    /**
     * Requires the group's useFlag, otherwise 47. A fresh NumberFormat is advanced once by
     * getNextNumberFormat, which returns null when no entry qualifies.
     */
    public NumberFormat getFirstNumberFormat() throws F1Exception {
        if (!view.getBook().getGroup().useFlag) {
            throw new F1Exception((short) 47);
        }

        NumberFormat fmt = new NumberFormat(view);
        return getNextNumberFormat(fmt);
    }

    /**
     * Returns the start of the active sheet's graphic objects; getObject(int) reads them by index.
     */
    public GRObject getFirstObject() {
        getLock();

        GRObject object;
        try {
            object = view.getSheet().getFirstGRObject();
        } finally {
            releaseLock();
        }
        return object;
    }

    /**
     * Unlocked read of the name last given to setFileName.
     */
    public String getFileName() {
        return this.fileName;
    }

    /**
     * Returns from inside the try; the finally still releases the lock after the value has been
     * computed.
     */
    public int getFixedCol() {
        getLock();
        try {
            return view.getViewInfoLazy().getFixedCol();
        } finally {
            releaseLock();
        }
    }

    public int getFixedCols() {
        getLock();
        try {
            return view.getViewInfoLazy().getFixedCols();
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns this object; copyAll casts the result to BookModelImpl to reach its view.
     */
    public BookModel getBookModelImpl() {
        return this;
    }

    /**
     * Captures the cell writer's current formats in a new CellFormat; the overload below fills an
     * existing one instead.
     */
    public CellFormat getCellFormat() {
        getLock();

        CellFormat format;
        try {
            format = new CellFormat(editor.getCellWriter());
        } finally {
            releaseLock();
        }
        return format;
    }

    public void getCellFormat(CellFormat format) {
        getLock();

        try {
            format.getCellFormats(editor.getCellWriter());
        } finally {
            releaseLock();
        }
    }

    /**
     * Passes the active sheet's number as both sheet arguments, so the lookup covers that one
     * sheet.
     */
    public CellFormat getCellFormat(int row1, int col1, int row2, int col2)
        throws F1Exception {
        getLock();

        CellFormat format;

        try {
            int sheetNumber = view.getSheet().getSheetNumber();

            format = view.getBook().getCellFormat(sheetNumber, row1, col1, sheetNumber, row2,
                    col2);
        } finally {
            releaseLock();
        }
        return format;
    }

    /**
     * Fills the caller's CellFormat from a range of the active sheet instead of returning a new
     * object.
     */
    public void getCellFormat(CellFormat format, int row1, int col1, int row2,
        int col2) throws F1Exception {
        getLock();

        try {
            format.getCellFormats((SheetImpl) view.getSheet(), row1, col1, row2,
                col2);
        } finally {
            releaseLock();
        }
    }

    /**
     * Spans sheets sheet1 through sheet2 and leaves the checks to the book.
     */
    public CellFormat getCellFormat(int sheet1, int row1, int col1, int sheet2,
        int row2, int col2) throws F1Exception {
        getLock();

        CellFormat format;

        try {
            format = view.getBook().getCellFormat(sheet1, row1, col1, sheet2, row2, col2);
        } finally {
            releaseLock();
        }
        return format;
    }

    public void getCellFormat(CellFormat format, int sheet1, int row1, int col1,
        int sheet2, int row2, int col2) throws F1Exception {
        getLock();

        try {
            format.getCellFormats(view.getBook(), sheet1, row1, col1, sheet2, row2, col2);
        } finally {
            releaseLock();
        }
    }

    /**
     * Raises 35 when nothing is selected; otherwise wraps the anchor cell in a new CellRef.
     */
    public CellRef getActiveCell() throws F1Exception {
        getLock();

        CellRef ref;
        try {
            checkSelection();
            ref = new CellRef(getActiveRow(), getActiveCol());
        } finally {
            releaseLock();
        }
        return ref;
    }

    /**
     * Local counterpart of formulaToRangeRef: the same single-range rule (14), but parsed with the
     * group's default format info.
     */
    public RangeRef formulaToRangeRefLocal(String ref) throws F1Exception {
        getLock();

        RangeRef rangeRef;
        try {
            RangeList rangeList = this.view.getRegion(ref, getBook().getGroup().getFormatInfo());

            if (rangeList.size() != 1) {
                throw new F1Exception((short) 14);
            }

            rangeRef = new RangeRef(rangeList.endUpdate(0), rangeList.sheet);

        } finally {
            releaseLock();
        }
        return rangeRef;
    }

    /**
     * The column is checked before locking (7), and the level comes straight from the sheet.
     */
    public int getColOutlineLevel(int col) throws F1Exception {
        if ((col < 0) || (col > 32767)) {
            throw new F1Exception((short) 7);
        }

        getLock();

        try {
            return view.getSheet().getColOutlineLevel(col);
        } finally {
            releaseLock();
        }
    }

    /**
     * The column is checked before locking, matching setColText, which writes this text.
     */
    public String getColText(int col) throws F1Exception {
        if ((col < 0) || (col > 32767)) {
            throw new F1Exception((short) 7);
        }

        getLock();

        try {
            return view.getSheet().getColText(col);
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns the width in the book's current units; getColWidthTwips converts to twips.
     */
    public int getColWidth(int col) throws F1Exception {
        if ((col < 0) || (col > 32767)) {
            throw new F1Exception((short) 7);
        }

        getLock();

        try {
            return view.getSheet().getColWidth(col);
        } finally {
            releaseLock();
        }
    }

    /**
     * Converts through charWidthToTwips when the book does not store widths in twips, and that
     * call takes the lock again while it is held.
     */
    public int getColWidthTwips(int col) throws F1Exception {
        if ((col < 0) || (col > 32767)) {
            throw new F1Exception((short) 7);
        }

        getLock();

        try {
            int width = view.getSheet().getColWidth(col);

            if (!view.getBook().isColWidthInTwips()) {
                width = charWidthToTwips(width);
            }

            return width;
        } finally {
            releaseLock();
        }
    }

    /**
     * The sheet index is checked under the lock (2) before that sheet's data ranges are returned.
     */
    public DataRangeCollection getDataRangeCollection(int sheetIndex)
        throws F1Exception {
        getLock();

        DataRangeCollection rangeCollection;

        try {
            Sheet sheet = checkSheet(sheetIndex);

            rangeCollection = sheet.getDataRanges();
        } finally {
            releaseLock();
        }
        return rangeCollection;
    }

    /**
     * Returns the data sources of the whole book, not of one sheet.
     */
    public DataSourceCollection getDataSourceCollection() {
        getLock();

        DataSourceCollection sourceCollection;

        try {
            sourceCollection = view.getBook().getDataSourceCollection();
        } finally {
            releaseLock();
        }
        return sourceCollection;
    }


    /**
     * Fixed-pane settings come from the lazily fetched sheet view info, like the other view flags.
     */
    public int getFixedRow() {
        this.getLock();

        int fixedRow;
        try {
            fixedRow = this.view.getViewInfoLazy().getFixedRow();
        } finally {
            this.releaseLock();
        }

        return fixedRow;
    }

    /**
     * Returns the fixed row count; setFixedRows(int) passes the start from getFixedRow with a new
     * count.
     */
    public int getFixedRows() {
        this.getLock();

        int fixedRows;
        try {
            fixedRows = this.view.getViewInfoLazy().getFixedRows();
        } finally {
            this.releaseLock();
        }

        return fixedRows;
    }

    /**
     * Raises 35 when nothing is selected, then formats the active cell through formatCellText,
     * which checks the bounds again.
     */
    public String getFormattedText() throws F1Exception {
        this.getLock();

        String text;
        try {
            this.checkSelection();
            Sheet sheet = this.view.getSheet();
            int row = this.getActiveRow();
            int col = this.getActiveCol();
            text = this.formatCellText(sheet, row, col);
        } finally {
            this.releaseLock();
        }

        return text;
    }

    /**
     * The bounds are checked in formatCellText (7), under the lock.
     */
    public String getFormattedText(int row, int col) throws F1Exception {
        this.getLock();

        String text;
        try {
            Sheet sheet = this.view.getSheet();
            text = this.formatCellText(sheet, row, col);
        } finally {
            this.releaseLock();
        }

        return text;
    }

    /**
     * A bad sheet index raises 2 before the coordinates are checked.
     */
    public String getFormattedText(int sheetIndex, int row, int col) throws F1Exception {
        this.getLock();

        String text;
        try {
            Sheet sheet = this.checkSheet(sheetIndex);
            text = this.formatCellText(sheet, row, col);
        } finally {
            this.releaseLock();
        }

        return text;
    }

    // Rejects cells outside the row (0..1073741823) and column (0..32767) limits.
    String formatCellText(Sheet sheet, int row, int col) throws F1Exception {
        if (row >= 0 && row <= 1073741823 && col >= 0 && col <= 32767) {
            return sheet.getFormattedText(row, col);
        } else {
            throw new F1Exception((short) 7);
        }
    }

    /**
     * Reads the active cell directly instead of going through buildFormula, after the selection
     * check (35).
     */
    public String getFormula() throws F1Exception {
        this.getLock();

        String formula;
        try {
            this.checkSelection();
            formula = ((SheetImpl) this.view.getSheet()).getFormula(this.getActiveRow(), this.getActiveCol(), this.getBook().getGroup().getFormatInfo(536870912));
        } finally {
            this.releaseLock();
        }

        return formula;
    }

    /**
     * The bounds are checked by buildFormula (7), and the text uses the 0x20000000 format info.
     */
    public String getFormula(int row, int col) throws F1Exception {
        this.getLock();

        String formula;
        try {
            formula = this.buildFormula(this.view.getSheet(), row, col, this.getBook().getGroup().getFormatInfo(536870912));
        } finally {
            this.releaseLock();
        }

        return formula;
    }

    /**
     * The sheet index is checked by checkSheet (2) before buildFormula checks the coordinates.
     */
    public String getFormula(int sheetIndex, int row, int col) throws F1Exception {
        this.getLock();

        String formula;
        try {
            formula = this.buildFormula(this.checkSheet(sheetIndex), row, col, this.getBook().getGroup().getFormatInfo(536870912));
        } finally {
            this.releaseLock();
        }

        return formula;
    }

    /**
     * Shared by the row/column getFormula and getFormulaLocal forms; the format argument decides
     * which of the two format infos is used.
     */
    String buildFormula(Sheet sheet, int row, int col, BorderFormat format) throws F1Exception {
        if (row >= 0 && row <= 1073741823 && col >= 0 && col <= 32767) {
            return ((SheetImpl) sheet).getFormula(row, col, format);
        } else {
            throw new F1Exception((short) 7);
        }
    }

    /**
     * Local variant: the same steps with getFormatInfo() in place of getFormatInfo(536870912).
     */
    public String getFormulaLocal() throws F1Exception {
        this.getLock();

        String formula;
        try {
            this.checkSelection();
            formula = ((SheetImpl) this.view.getSheet()).getFormula(this.getActiveRow(), this.getActiveCol(), this.getBook().getGroup().getFormatInfo());
        } finally {
            this.releaseLock();
        }

        return formula;
    }

    public String getFormulaLocal(int row, int col) throws F1Exception {
        this.getLock();

        String formula;
        try {
            formula = this.buildFormula(this.view.getSheet(), row, col, this.getBook().getGroup().getFormatInfo());
        } finally {
            this.releaseLock();
        }

        return formula;
    }

    public String getFormulaLocal(int sheetIndex, int row, int col) throws F1Exception {
        this.getLock();

        String formula;
        try {
            formula = this.buildFormula(this.checkSheet(sheetIndex), row, col, this.getBook().getGroup().getFormatInfo());
        } finally {
            this.releaseLock();
        }

        return formula;
    }

    /**
     * Returns the book's group name; setGroup changes it.
     */
    public String getGroup() {
        this.getLock();

        String groupName;
        try {
            groupName = this.view.getBook().getGroupName();
        } finally {
            this.releaseLock();
        }

        return groupName;
    }

    /**
     * The paired setter setHeaderHeight goes through the cell writer's hideRow.
     */
    public int getHeaderHeight() {
        this.getLock();

        int headerHeight;
        try {
            headerHeight = this.view.getSheet().getHeaderHeight();
        } finally {
            this.releaseLock();
        }

        return headerHeight;
    }

    /**
     * The paired setter setHeaderWidth goes through the cell writer's hideColumn.
     */
    public int getHeaderWidth() {
        this.getLock();

        int headerWidth;
        try {
            headerWidth = this.view.getSheet().getHeaderWidth();
        } finally {
            this.releaseLock();
        }

        return headerWidth;
    }

    /**
     * Returns the book's limit on iterative calculation passes, used when setIterationEnabled is
     * true.
     */
    public int getIterationMax() {
        this.getLock();

        int iterationMax;
        try {
            iterationMax = this.view.getBook().getIterationMax();
        } finally {
            this.releaseLock();
        }

        return iterationMax;
    }

    public double getIterationMaxChange() {
        this.getLock();

        double iterationMaxChange;
        try {
            iterationMaxChange = this.view.getBook().getIterationMaxChange();
        } finally {
            this.releaseLock();
        }

        return iterationMaxChange;
    }

    /**
     * Returns the active sheet's last column; getLastColForRow narrows it to one row.
     */
    public int getLastCol() {
        this.getLock();

        int lastCol;
        try {
            lastCol = this.view.getSheet().getLastCol();
        } finally {
            this.releaseLock();
        }

        return lastCol;
    }

    /**
     * The row is checked before locking (7).
     */
    public int getLastColForRow(int row) throws F1Exception {
        if (row >= 0 && row <= 1073741823) {
            this.getLock();

            int lastCol;
            try {
                lastCol = this.view.getSheet().getLastColForRow(row);
            } finally {
                this.releaseLock();
            }

            return lastCol;
        } else {
            throw new F1Exception((short) 7);
        }
    }

    public int getLastRow() {
        this.getLock();

        int lastRow;
        try {
            lastRow = this.view.getSheet().getLastRow();
        } finally {
            this.releaseLock();
        }

        return lastRow;
    }

    /**
     * Returns the view's cursor column; setLeftCol sets it.
     */
    public int getLeftCol() throws F1Exception {
        this.getLock();

        int leftCol;
        try {
            leftCol = this.view.getCursorCol();
        } finally {
            this.releaseLock();
        }

        return leftCol;
    }

    /**
     * All locking in this class goes through the view. Before init has set view, this call raises
     * NullPointerException.
     */
    public void getLock() {
        this.view.acquireLock();
    }

    /**
     * The min and max rows and columns bound the view. setMaxCol and setMaxRow check new values
     * against the min values read here.
     */
    public int getMaxCol() {
        this.getLock();

        int maxCol;
        try {
            maxCol = this.view.getViewInfoLazy().getMaxColumn();
        } finally {
            this.releaseLock();
        }

        return maxCol;
    }

    public int getMaxRow() {
        this.getLock();

        int maxRow;
        try {
            maxRow = this.view.getViewInfoLazy().getMaxRow();
        } finally {
            this.releaseLock();
        }

        return maxRow;
    }

    public int getMinCol() {
        this.getLock();

        int minCol;
        try {
            minCol = this.view.getViewInfoLazy().getFirstColumn();
        } finally {
            this.releaseLock();
        }

        return minCol;
    }

    public int getMinRow() {
        this.getLock();

        int minRow;
        try {
            minRow = this.view.getViewInfoLazy().getFirstRow();
        } finally {
            this.releaseLock();
        }

        return minRow;
    }

    /**
     * Returns the controller's mode; setMode accepts only the codes isSupportedCode allows.
     */
    public short getMode() {
        this.getLock();

        short mode;
        try {
            mode = this.editor.getMode();
        } finally {
            this.releaseLock();
        }

        return mode;
    }

    /**
     * Looks up ceiling(col) in the footer section, the same section removeColPageBreak removes
     * column breaks from.
     */
    public int getNextColPageBreak(int col) throws F1Exception {
        if (col >= 0 && col <= 32767) {
            this.getLock();

            int nextBreak;
            try {
                nextBreak = ((SheetImpl) this.view.getSheet()).getHeaderFooter().getFooterSection().ceiling(col);
            } finally {
                this.releaseLock();
            }

            return nextBreak;
        } else {
            throw new F1Exception((short) 7);
        }
    }

    /**
     * Example: with formatIndex at 0 and three formats whose entry 1 is general, the loop tries 1,
     * skips it, stops at 2, sets the type and returns with formatIndex 2. A further call reaches 3
     * and returns null.
     */
    public NumberFormat getNextNumberFormat(NumberFormat format) throws F1Exception {
        if (!this.view.getBook().getGroup().useFlag) {
            throw new F1Exception((short) 47);
        }
        CellStyle style;
        // Skip entries that report isGeneral(); null once the list is exhausted.
        do {
            // The pre-increment moves the format past its current index before testing, so
            // repeated calls walk forward through the list.
            if (++format.formatIndex >= ((BookImpl) this.view.getBook()).getNumberFormatCount()) {
                return null;
            }
            style = ((BookImpl) this.view.getBook()).getNumberFormatAt(format.formatIndex);
        } while (((BookImpl) this.view.getBook()).getNumberFormatAt(format.formatIndex).isGeneral());
        // The type is copied from the style found, and the same NumberFormat object is returned.
        format.type = style.getType();
        return format;
    }

    /**
     * Row counterpart of getNextColPageBreak, reading the header section, which removeRowPageBreak
     * also uses.
     */
    public int getNextRowPageBreak(int row) throws F1Exception {
        if (row >= 0 && row <= 1073741823) {
            this.getLock();

            int nextBreak;
            try {
                nextBreak = ((SheetImpl) this.view.getSheet()).getHeaderFooter().getHeaderSection().ceiling(row);
            } finally {
                this.releaseLock();
            }

            return nextBreak;
        } else {
            throw new F1Exception((short) 7);
        }
    }

    /**
     * Returns the book's sheet count; setNumSheets changes it.
     */
    public int getNumSheets() {
        this.getLock();

        int sheetCount;
        try {
            sheetCount = this.view.getBook().getSheetCount();
        } finally {
            this.releaseLock();
        }

        return sheetCount;
    }

    /**
     * Raises 35 when nothing is selected. Every getNumber form passes true as the third argument.
     */
    public double getNumber() throws F1Exception {
        this.getLock();

        double number;
        try {
            this.checkSelection();
            number = ((SheetImpl) this.view.getSheet()).getNumber(this.getActiveRow(), this.getActiveCol(), true);
        } finally {
            this.releaseLock();
        }

        return number;
    }

    /**
     * The row and column are checked before locking (7).
     */
    public double getNumber(int row, int col) throws F1Exception {
        if (row >= 0 && row <= 1073741823 && col >= 0 && col <= 32767) {
            this.getLock();

            double number;
            try {
                number = ((SheetImpl) this.view.getSheet()).getNumber(row, col, true);
            } finally {
                this.releaseLock();
            }

            return number;
        } else {
            throw new F1Exception((short) 7);
        }
    }

    /**
     * The coordinates are checked before locking (7), and the sheet index under it (2).
     */
    public double getNumber(int sheetIndex, int row, int col) throws F1Exception {
        if (row >= 0 && row <= 1073741823 && col >= 0 && col <= 32767) {
            this.getLock();

            double number;
            try {
                SheetImpl sheet = (SheetImpl) this.checkSheet(sheetIndex);
                number = sheet.getNumber(row, col, true);
            } finally {
                this.releaseLock();
            }

            return number;
        } else {
            throw new F1Exception((short) 7);
        }
    }

    public GRObject getObject(int index) {
        this.getLock();

        GRObject grObject;
        try {
            grObject = this.view.getSheet().getGRObject(index);
        } finally {
            this.releaseLock();
        }

        return grObject;
    }

    /**
     * Looks the object up by name on the active sheet only.
     */
    public GRObject getObject(String name) {
        this.getLock();

        GRObject grObject;
        try {
            grObject = this.view.getSheet().getGRObject(name);
        } finally {
            this.releaseLock();
        }

        return grObject;
    }

    /**
     * Poly edit mode is kept as the controller's sub-mode; setPolyEditMode accepts 0 and 1.
     */
    public short getPolyEditMode() {
        this.getLock();

        short polyEditMode;
        try {
            polyEditMode = this.editor.getSubMode();
        } finally {
            this.releaseLock();
        }

        return polyEditMode;
    }

    /**
     * Builds the print area text with the 0x20000000 format info; getPrintAreaLocal differs only
     * in using the default format info.
     */
    public String getPrintArea() throws F1Exception {
        this.getLock();

        String printArea;
        try {
            printArea = ((BookImpl) this.view.getBook()).getPrintAreaText((SheetImpl) this.view.getSheet(), this.getBook().getGroup().getFormatInfo(536870912));
        } finally {
            this.releaseLock();
        }

        return printArea;
    }

    public String getPrintAreaLocal() throws F1Exception {
        this.getLock();

        String printArea;
        try {
            printArea = ((BookImpl) this.view.getBook()).getPrintAreaText((SheetImpl) this.view.getSheet(), this.getBook().getGroup().getFormatInfo());
        } finally {
            this.releaseLock();
        }

        return printArea;
    }

    /**
     * Page-setup values come from the active sheet's HeaderFooter object and are read under the
     * lock.
     */
    public double getPrintBottomMargin() {
        this.getLock();

        double margin;
        try {
            margin = ((SheetImpl) this.view.getSheet()).getHeaderFooter().getBottomMargin();
        } finally {
            this.releaseLock();
        }

        return margin;
    }

    public String getPrintFooter() {
        this.getLock();

        String footer;
        try {
            footer = ((SheetImpl) this.view.getSheet()).getHeaderFooter().getFooter();
        } finally {
            this.releaseLock();
        }

        return footer;
    }

    public double getPrintFooterMargin() {
        this.getLock();

        double margin;
        try {
            margin = ((SheetImpl) this.view.getSheet()).getHeaderFooter().getFooterMargin();
        } finally {
            this.releaseLock();
        }

        return margin;
    }

    public String getPrintHeader() {
        this.getLock();

        String header;
        try {
            header = ((SheetImpl) this.view.getSheet()).getHeaderFooter().getHeader();
        } finally {
            this.releaseLock();
        }

        return header;
    }

    public double getPrintHeaderMargin() {
        this.getLock();

        double margin;
        try {
            margin = ((SheetImpl) this.view.getSheet()).getHeaderFooter().getHeaderMargin();
        } finally {
            this.releaseLock();
        }

        return margin;
    }

    public double getPrintLeftMargin() {
        this.getLock();

        double margin;
        try {
            margin = ((SheetImpl) this.view.getSheet()).getHeaderFooter().getLeftMargin();
        } finally {
            this.releaseLock();
        }

        return margin;
    }


    /**
     * Returns inside the try; the finally releases the lock after the value has been read.
     */
    public int getPrintNumberOfCopies() {
	getLock();

	try {
	    return ((SheetImpl)this.view.getSheet()).getHeaderFooter().getCopies();
	} finally {
	    releaseLock();
	}
    }
    
    public int getPrintPaperHeight() {
	getLock();

	try {
	    return ((SheetImpl)this.view.getSheet()).getHeaderFooter().getPaperHeight();
	} finally {
	    releaseLock();
	}
    }

    /**
     * The paper size is narrowed to short on the way out.
     */
    public short getPrintPaperSize() {
	getLock();

	try {
	    return (short) ((SheetImpl)this.view.getSheet()).getHeaderFooter().getPaperSize();
	} finally {
	    releaseLock();
	}
    }

    public int getPrintPaperWidth() {
	getLock();

	try {
	    return ((SheetImpl)this.view.getSheet()).getHeaderFooter().getPaperWidth();
	} finally {
	    releaseLock();
	}
    }

    public double getPrintRightMargin() {
	getLock();

	try {
	    return ((SheetImpl)this.view.getSheet()).getHeaderFooter().getRightMargin();
	} finally {
	    releaseLock();
	}
    }

    public int getPrintScale() {
	getLock();

	try {
	    return ((SheetImpl)this.view.getSheet()).getHeaderFooter().getScale();
	} finally {
	    releaseLock();
	}
    }

    public int getPrintScaleFitHPages() {
	getLock();

	try {
	    return ((SheetImpl)this.view.getSheet()).getHeaderFooter().getFitHPages();
	} finally {
	    releaseLock();
	}
    }

    public int getPrintScaleFitVPages() {
	getLock();

	try {
	    return ((SheetImpl)this.view.getSheet()).getHeaderFooter().getFitVPages();
	} finally {
	    releaseLock();
	}
    }

    public int getPrintStartPageNumber() {
	getLock();

	try {
	    return ((SheetImpl)this.view.getSheet()).getHeaderFooter().getStartPageNumber();
	} finally {
	    releaseLock();
	}
    }

    /**
     * Formats the titles with the 0x20000000 format info; getPrintTitlesLocal uses the default
     * one.
     */
    public String getPrintTitles() throws F1Exception {
	getLock();

	try {
	    return ((BookImpl)this.view.getBook()).getPrintTitlesText(
		    (SheetImpl)this.view.getSheet(), this.getBook().getGroup().getFormatInfo(536870912));
	} finally {
	    releaseLock();
	}
    }

    public String getPrintTitlesLocal() throws F1Exception {
	getLock();

	try {
	    return ((BookImpl)this.view.getBook()).getPrintTitlesText(
		    (SheetImpl)this.view.getSheet(), this.getBook().getGroup().getFormatInfo());
	} finally {
	    releaseLock();
	}
    }

    public double getPrintTopMargin() {
	getLock();

	try {
	    return ((SheetImpl)this.view.getSheet()).getHeaderFooter().getTopMargin();
	} finally {
	    releaseLock();
	}
    }

    /**
     * Raises 35 when nothing is selected, before it reads the anchor row.
     */
    public int getRow() throws F1Exception {
	getLock();

	try {
	    checkSelection();
	    return this.getActiveRow();
	} finally {
	    releaseLock();
	}
    }

    /**
     * 0x3FFFFFFF equals 1073741823, the same row limit written in decimal elsewhere.
     */
    public int getRowHeight(int row) throws F1Exception {
	if (row < 0 || row > 0x3FFFFFFF) {
	    throw new F1Exception((short) 7);
	}
	getLock();

	try {
	    return this.view.getSheet().getRowHeight(row);
	} finally {
	    releaseLock();
	}
    }

    public int getRowOutlineLevel(int rowNumber) throws F1Exception {
	if (rowNumber < 0 || rowNumber > 0x3FFFFFFF) {
	    throw new F1Exception((short) 7);
	}
	getLock();

	try {
	    return this.view.getSheet().getRowOutlineLevel(rowNumber);
	} finally {
	    releaseLock();
	}
    }

    public String getRowText(int row) throws F1Exception {
	if (row < 0 || row > 0x3FFFFFFF) {
	    throw new F1Exception((short) 7);
	}
	getLock();

	try {
	    return this.view.getSheet().getRowText(row);
	} finally {
	    releaseLock();
	}
    }

    /**
     * Exposes the controller that the locked calls use.
     */
    public ViewState getSSController() {
	return this.editor;
    }

    public View getSSView() {
	return this.view;
    }

    public int getSelEndCol() throws F1Exception {
	getLock();

	try {
	    checkSingleSelection();
	    return ((CellRange)this.view.getSelectionModel().endUpdate(0)).lastRow;
	} finally {
	    releaseLock();
	}
    }

    public int getSelEndRow() throws F1Exception {
	getLock();

	try {
	    checkSingleSelection();
	    return ((CellRange)this.view.getSelectionModel().endUpdate(0)).lastCol;
	} finally {
	    releaseLock();
	}
    }

    public int getSelStartCol() throws F1Exception {
	getLock();

	try {
	    checkSingleSelection();
	    return ((CellRange)this.view.getSelectionModel().endUpdate(0)).firstRow;
	} finally {
	    releaseLock();
	}
    }

    public int getSelStartRow() throws F1Exception {
	getLock();

	try {
	    checkSingleSelection();
	    return ((CellRange)this.view.getSelectionModel().endUpdate(0)).firstCol;
	} finally {
	    releaseLock();
	}
    }

    /**
     * A null from objectAt raises 38.
     */
    public GRObject getSelectedObject(int index) throws F1Exception {
	getLock();

	try {
	    GRObject object = this.view.getSelectionModel().objectAt(index);
	    if (object == null) {
		throw new F1Exception((short) 38);
	    }
	    return object;
	} finally {
	    releaseLock();
	}
    }

    public int getSelectedObjectCount() {
	getLock();

	try {
	    return this.view.getSelectionModel().countObjects();
	} finally {
	    releaseLock();
	}
    }

    /**
     * Passes 256 to formatRange here, where getSelectionLocal passes 1.
     */
    public String getSelection() {
	getLock();

	try {
	    return this.view.getSelectionModel().formatRange(256).toString();
	} finally {
	    releaseLock();
	}
    }

    /**
     * Valid indexes are 0..size-1, and other values raise 2.
     */
    public RangeRef getSelection(int index) throws F1Exception {
	getLock();

	try {
	    RangeList selectionModel = this.view.getSelectionModel();
	    if (index < 0 || index >= selectionModel.size()) {
                throw new F1Exception((short) 2);
	    } else {
                CellRange range = selectionModel.endUpdate(index);
                // A new RangeRef is built on every call and tied to the selection model's sheet.
                return new RangeRef(range, selectionModel.sheet);
            }
	} finally {
	    releaseLock();
	}
    }

    public int getSelectionCount() {
	getLock();

	try {
	    return this.view.getSelectionModel().size();
	} finally {
	    releaseLock();
	}
    }

    public String getSelectionLocal() {
	getLock();

	try {
	    return this.view.getSelectionModel().formatRange(1).toString();
	} finally {
	    releaseLock();
	}
    }

    /**
     * Returns the active sheet's number, which many methods here use as the current sheet index.
     */
    public int getSheet() {
	getLock();

	try {
	    return this.view.getSheet().getSheetNumber();
	} finally {
	    releaseLock();
	}
    }

    public String getSheetName(int n) throws F1Exception {
	getLock();

	try {
	    return this.checkSheet(n).getName();
	} finally {
	    releaseLock();
	}
    }

    /**
     * Returns the object getViewInfoLazy hands over; copyAllToBook passes it to the target sheet.
     */
    public SheetOptions getSheetViewInfo() {
	getLock();

	try {
	    return this.view.getViewInfoLazy();
	} finally {
	    releaseLock();
	}
    }

    /**
     * The horizontal scroll bar mode is stored through the view info's border-style accessor,
     * which setShowHScrollBar writes.
     */
    public short getShowHScrollBar() {
	getLock();

	try {
	    return this.view.getViewInfoLazy().getBorderStyle();
	} finally {
	    releaseLock();
	}
    }

    /**
     * The selection display mode is kept in the border-width accessor, which setShowSelections
     * writes.
     */
    public short getShowSelections() {
	getLock();

	try {
	    return this.view.getViewInfoLazy().getBorderWidth();
	} finally {
	    releaseLock();
	}
    }

    /**
     * Read from the book state, so it is a book-level setting.
     */
    public short getShowTabs() {
	getLock();

	try {
	    return this.view.getBookState().getTabs();
	} finally {
	    releaseLock();
	}
    }

    /**
     * The vertical scroll bar mode is kept in the border-color accessor, which setShowVScrollBar
     * writes.
     */
    public short getShowVScrollBar() {
	getLock();

	try {
	    return this.view.getViewInfoLazy().getBorderColor();
	} finally {
	    releaseLock();
	}
    }

    /**
     * The corners are checked inside the lock (7). The book is then recalculated so that formula
     * values are current when the range text is built.
     */
    public String getTabbedText(
            int startRow,
            int startColumn,
            int endRow,
            int endColumn,
            boolean bl) throws F1Exception {
	getLock();

	try {
	    if (startRow < 0 || endRow > 0x3FFFFFFF || startColumn < 0 || endColumn > 32767
		    || startRow > endRow || startColumn > endColumn) {
		throw new F1Exception((short) 7);
	    }
	    this.view.getBook().checkRecalc();
	    return ((SheetImpl)this.view.getSheet()).getRangeText(
		    startRow, startColumn, endRow, endColumn, bl);
	} finally {
	    releaseLock();
	}
    }

    /**
     * The row and column are checked before locking. The text goes through the shared textBuffer,
     * which is cleared first so no earlier text is returned, and is copied out with toString
     * before release.
     */
    public String getText(int row, int col) throws F1Exception {
	if (row < 0 || row > 0x3FFFFFFF || col < 0 || col > 32767) {
	    throw new F1Exception((short) 7);
	}
	getLock();

	try {
	    this.textBuffer.clear();
	    ((SheetImpl)this.view.getSheet()).getTextInto(
		    row, col, true, this.textBuffer);
	    return this.textBuffer.toString();
	} finally {
	    releaseLock();
	}
    }

    /**
     * The coordinates are checked before locking (7), and the sheet index inside it by checkSheet
     * (2).
     */
    public String getText(int sIndex, int row, int col) throws F1Exception {
	if (row < 0 || row > 0x3FFFFFFF || col < 0 || col > 32767) {
	    throw new F1Exception((short) 7);
	}
	getLock();

	try {
	    this.textBuffer.clear();
	    ((SheetImpl)this.checkSheet(sIndex)).getTextInto(
		    row, col, true, this.textBuffer);
	    return this.textBuffer.toString();
	} finally {
	    releaseLock();
	}
    }

    /**
     * The text length comes from getCellText, which requires a selection (35) and takes the lock
     * again.
     */
    public int[] getTextFormatPositions() throws F1Exception {
	getLock();

	try {
	    return CellFormat.getTextFormatPositions(
		    this.editor.getCellWriter(), this.getCellText().length());
	} finally {
	    releaseLock();
	}
    }

    /**
     * Uses the same length source as getTextFormatPositions.
     */
    public CellFormat[] getTextFormats() throws F1Exception {
	getLock();

	try {
	    return CellFormat.getTextFormats(this.editor.getCellWriter(), this.getCellText().length());
	} finally {
	    releaseLock();
	}
    }

    public int getTextSelectionEnd() throws F1Exception {
	getLock();

	try {
	    return this.view.getSelectionFirstRow();
	} finally {
	    releaseLock();
	}
    }

    public int getTextSelectionStart() throws F1Exception {
	getLock();

	try {
	    return this.view.getSelectionLastRow();
	} finally {
	    releaseLock();
	}
    }

    /**
     * Reads the corner text without taking the lock.
     */
    public String getTopLeftText() {
	return this.view.getSheet().getTopLeftText();
    }

    public int getTopRow() throws F1Exception {
	getLock();

	try {
	    return this.view.getCursorRow();
	} finally {
	    releaseLock();
	}
    }

    /**
     * Raises 35 when nothing is selected, then reads the type of the anchor cell.
     */
    public short getType() throws F1Exception {
	getLock();

	try {
	    checkSelection();
	    return this.view.getSheet().getType(this.getActiveRow(), this.getActiveCol());
	} finally {
	    releaseLock();
	}
    }


    /**
     * No range check is made; the coordinates go to the active sheet as given.
     */
    public short getType(int row, int col) throws F1Exception {
        getLock();
        try {
            return view.getSheet().getType(row, col);
        } finally {
            releaseLock();
        }
    }

    public short getType(int sheetIndex, int row, int col) throws F1Exception {
        getLock();
        try {
            return checkSheet(sheetIndex).getType(row, col);
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns the zoom of the active sheet's view; setViewScale keeps it within 10..400.
     */
    public int getViewScale()
    {
        getLock();
        try {
            return view.getViewInfoLazy().getZoom();
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns the book name that setWorkbookName sets.
     */
    public String getWorkbookName() {
        getLock();
        try {
            return view.getBook().getName();
        } finally {
            releaseLock();
        }
    }

    /**
     * Stores the same controller in editor and viewState and replaces the scratch buffer and range
     * with fresh ones.
     */
    private void init(View view, ViewState writer) {
        this.view = view;
        this.editor = writer;
        this.viewState = writer;
        textBuffer = new ResettableCharBuffer();
        selection = new CellRange();
    }

    /**
     * Declares OutOfMemoryError as a possible outcome of initBook.
     */
    public void initWorkbook()
        throws F1Exception, OutOfMemoryError
    {
        getLock();
        try {
            view.getBook().initBook();
        } finally {
            releaseLock();
        }
    }

    public void insertRange(int firstRow, int firstCol, int lastRow, int lastCol, short orientation)
        throws F1Exception
    {
        if(firstRow < 0 || lastRow > 0x3fffffff || firstCol < 0 || lastCol > 32767 || firstRow > lastRow || firstCol > lastCol)
            throw new F1Exception((short)7);
        // bits 0x30 are flags; only the remaining value is validated
        short baseOrientation = (short)(orientation & ~0x30);
        // Example: orientation 0x21 (33) masks to 1 and passes, and insertCells still receives 33.
        if(baseOrientation < 1 || baseOrientation > 4)
            throw new F1Exception((short)2);
        getLock();
        try {
            editor.getCellWriter().insertCells(firstRow, firstCol, lastRow, lastCol, orientation, null);
        } finally {
            releaseLock();
        }
    }

    /**
     * The new sheets go in at sheetIndex, and that index becomes active; setSheet validates it
     * through checkSheet.
     */
    public void insertSheets(int sheetIndex, int numSheets)
        throws F1Exception
    {
        getLock();
        try {
            view.getBook().insertSheets(sheetIndex, numSheets);
            setSheet(sheetIndex);
        } finally {
            releaseLock();
        }
    }

    /**
     * The permission flags come from the active sheet's view info. Of the isAllow getters,
     * isAllowDesigner and isAllowShortcutMenus are the two that read the book state instead.
     */
    public boolean isAllowArrows()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowArrows();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowAutoFill()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowAutoFill();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowCellTextDlg()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowCellTextDlg();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowDelete()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowDelete();
        } finally {
            releaseLock();
        }
    }

    /**
     * Read from the book state, not from the sheet view info.
     */
    public boolean isAllowDesigner()
    {
        getLock();
        try {
            return view.getBookState().isAllowDesigner();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowEditHeaders()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowEditHeaders();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowFillRange()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowFillRange();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowFormulas()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowFormulas();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowInCellEditing()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowInCellEditing();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowLockedCellsErrMsg()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowLockedCellsErrMsg();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowMoveRange()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowMoveRange();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowObjSelections()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowObjSelections();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowResize()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowResize();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowSelections()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowSelections();
        } finally {
            releaseLock();
        }
    }

    /**
     * Read from the book state, like isAllowDesigner.
     */
    public boolean isAllowShortcutMenus()
    {
        getLock();
        try {
            return view.getBookState().isAllowShortcutMenus();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowTabs()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowTabs();
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns the book-level recalc mode; copyRange reads the same flag on a source book.
     */
    public boolean isAutoRecalc()
    {
        getLock();
        try {
            return view.getBook().isAutoRecalc();
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns the border flag from the book state.
     */
    public boolean isBorder()
    {
        getLock();
        try {
            return view.getBookState().isBorder();
        } finally {
            releaseLock();
        }
    }

    /**
     * Column header selection is tracked as the selection model's cols-changed flag, which
     * setColHeaderSelected writes.
     */
    public boolean isColHeaderSelected()
    {
        getLock();
        try {
            return view.getSelectionModel().isColsChanged();
        } finally {
            releaseLock();
        }
    }

    /**
     * The column is checked before locking (7).
     */
    public boolean isColHidden(int col)
        throws F1Exception
    {
        if(col < 0 || col > 32767)
            throw new F1Exception((short)7);
        getLock();
        try {
            return ((SheetImpl)view.getSheet()).isColHidden(col);
        } finally {
            releaseLock();
        }
    }

    /**
     * Reads colInfo.reversed of the active sheet; setColSummaryBeforeDetail goes through
     * setColOutlineAtEnd.
     */
    public boolean isColSummaryBeforeDetail()
    {
        getLock();
        try {
            return ((SheetImpl)view.getSheet()).colInfo.reversed;
        } finally {
            releaseLock();
        }
    }

    /**
     * Reads rowInfo.hidden of the active sheet.
     */
    public boolean isDefaultRowHeightAutomatic()
    {
        getLock();
        try {
            return ((SheetImpl)view.getSheet()).rowInfo.hidden;
        } finally {
            releaseLock();
        }
    }

    /**
     * Reads the active sheet's flag; the overload below reads a sheet chosen by index.
     */
    public boolean isEnableProtection()
    {
        getLock();
        try {
            return view.getSheet().isEnableProtection();
        } finally {
            releaseLock();
        }
    }

    public boolean isEnableProtection(int sheetIndex)
        throws F1Exception
    {
        getLock();
        try {
            return checkSheet(sheetIndex).isEnableProtection();
        } finally {
            releaseLock();
        }
    }

    public boolean isEnterMovesDown()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isEnterMovesDown();
        } finally {
            releaseLock();
        }
    }

    /**
     * Reports whether the controller holds a selection range; setFormatPaintMode captures or
     * clears it.
     */
    public boolean isFormatPaintMode()
    {
        getLock();
        try {
            return editor.hasSelectionRange();
        } finally {
            releaseLock();
        }
    }

    public boolean isIterationEnabled()
    {
        getLock();
        try {
            return view.getBook().isIterationEnabled();
        } finally {
            releaseLock();
        }
    }

    /**
     * Raises 35 when nothing is selected, then reads the anchor cell.
     */
    public boolean isLogical()
        throws F1Exception
    {
        getLock();
        try {
            checkSelection();
            return ((SheetImpl)view.getSheet()).getLogical(getActiveRow(), getActiveCol(), true);
        } finally {
            releaseLock();
        }
    }

    public boolean isLogical(int row, int col)
        throws F1Exception
    {
        if(row < 0 || row > 0x3fffffff || col < 0 || col > 32767)
            throw new F1Exception((short)7);
        getLock();
        try {
            return ((SheetImpl)view.getSheet()).getLogical(row, col, true);
        } finally {
            releaseLock();
        }
    }

    /**
     * getValidSheet reports a bad sheet index (2) before bad coordinates (7).
     */
    public boolean isLogical(int sheetIndex, int row, int col)
        throws F1Exception
    {
        getLock();
        try {
            return ((SheetImpl)getValidSheet(sheetIndex, row, col)).getLogical(row, col, true);
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns the active sheet's evaluation setting; setLotusEvaluation writes it.
     */
    public boolean isLotusEvaluation()
    {
        getLock();
        try {
            return view.getSheet().isLotusEvaluation();
        } finally {
            releaseLock();
        }
    }

    public boolean isPrecisionAsDisplayed()
    {
        getLock();
        try {
            return view.getBook().isPrecisionAsDisplayed();
        } finally {
            releaseLock();
        }
    }

    /**
     * Print flags are read from the active sheet's HeaderFooter.
     */
    public boolean isPrintAutoPageNumbering()
    {
        getLock();
        try {
            return ((SheetImpl)view.getSheet()).getHeaderFooter().isAutoPageNumbering();
        } finally {
            releaseLock();
        }
    }

    public boolean isPrintColHeading()
    {
        getLock();
        try {
            return ((SheetImpl)view.getSheet()).getHeaderFooter().isPrintColHeading();
        } finally {
            releaseLock();
        }
    }

    public boolean isPrintGridLines()
    {
        getLock();
        try {
            return ((SheetImpl)view.getSheet()).getHeaderFooter().isPrintGridLines();
        } finally {
            releaseLock();
        }
    }

    public boolean isPrintHCenter()
    {
        getLock();
        try {
            return ((SheetImpl)view.getSheet()).getHeaderFooter().isHCenter();
        } finally {
            releaseLock();
        }
    }

    public boolean isPrintLandscape()
    {
        getLock();
        try {
            return ((SheetImpl)view.getSheet()).getHeaderFooter().isLandscape();
        } finally {
            releaseLock();
        }
    }

    public boolean isPrintLeftToRight()
    {
        getLock();
        try {
            return ((SheetImpl)view.getSheet()).getHeaderFooter().isLeftToRight();
        } finally {
            releaseLock();
        }
    }

    public boolean isPrintNoColor()
    {
        getLock();
        try {
            return ((SheetImpl)view.getSheet()).getHeaderFooter().isNoColor();
        } finally {
            releaseLock();
        }
    }


    /**
     * Locks with explicit catches instead of a finally. If the read throws, the catch releases the
     * lock and rethrows; otherwise the lock is released once before the return.
     */
    public boolean isPrintRowHeading() {
        try {
            getLock();
            boolean printRowHeading;
            Throwable e;
            try {
                printRowHeading = ((SheetImpl) view.getSheet()).getHeaderFooter().isPrintRowHeading();
            } catch (Throwable e1) {
                // On a throw the lock is released here, because no finally would do it.
                e = e1;
                releaseLock();
                throw e;
            }
            // Normal path: the lock is released once, after the value has been read.
            releaseLock();
            try {
                return printRowHeading;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            // Rethrows through rethrow, which lets any Throwable out unchanged even though this
            // method declares none.
            throw rethrow(undeclared);
        }
    }

    /**
     * Uses the same explicit lock handling as isPrintRowHeading, for the fit-to-page flag.
     */
    public boolean isPrintScaleFitToPage() {
        try {
            getLock();
            boolean fitToPage;
            Throwable e;
            try {
                fitToPage = ((SheetImpl) view.getSheet()).getHeaderFooter().isPrintScaleFitToPage();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return fitToPage;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Uses the same lock handling as isPrintRowHeading and reads the HeaderFooter's
     * vertical-centering flag.
     */
    public boolean isPrintVCenter() {
        try {
            getLock();
            boolean vCenter;
            Throwable e;
            try {
                vCenter = ((SheetImpl) view.getSheet()).getHeaderFooter().isPrintVCenter();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return vCenter;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Uses the same lock handling as isPrintRowHeading; the value comes from the view, not from a
     * sheet.
     */
    public boolean isRepaint() {
        try {
            getLock();
            boolean repaint;
            Throwable e;
            try {
                repaint = view.isRepaintEnabled();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return repaint;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Row header selection is the selection model's rows-changed flag, which setRowHeaderSelected
     * writes.
     */
    public boolean isRowHeaderSelected() {
        try {
            getLock();
            boolean selected;
            Throwable e;
            try {
                selected = view.getSelectionModel().isRowsChanged();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return selected;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * The row is checked inside the outer try but before locking. A bad row raises 7, which passes
     * out unchanged through rethrow.
     */
    public boolean isRowHeightAutomatic(int row) throws F1Exception {
        try {
            if (row >= 0 && row <= 1073741823) {
                getLock();
                boolean automatic;
                Throwable e;
                try {
                    automatic = ((SheetImpl) view.getSheet()).isRowHeightAutomatic(row);
                } catch (Throwable e1) {
                    e = e1;
                    releaseLock();
                    throw e;
                }
                releaseLock();
                try {
                    return automatic;
                } catch (Throwable e1) {
                    e = e1;
                }
                releaseLock();
                throw e;
            }
            throw new F1Exception((short) 7);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Same shape as isRowHeightAutomatic: range check, then a locked read of the active sheet.
     */
    public boolean isRowHidden(int row) throws F1Exception {
        try {
            if (row >= 0 && row <= 1073741823) {
                getLock();
                boolean hidden;
                Throwable e;
                try {
                    hidden = ((SheetImpl) view.getSheet()).isRowHidden(row);
                } catch (Throwable e1) {
                    e = e1;
                    releaseLock();
                    throw e;
                }
                releaseLock();
                try {
                    return hidden;
                } catch (Throwable e1) {
                    e = e1;
                }
                releaseLock();
                throw e;
            }
            throw new F1Exception((short) 7);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Uses the same lock handling as isPrintRowHeading, reading the view info's row mode.
     */
    public boolean isRowMode() {
        try {
            getLock();
            boolean rowMode;
            Throwable e;
            try {
                rowMode = view.getViewInfoLazy().isRowMode();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return rowMode;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Reads rowInfo.reversed; setRowSummaryBeforeDetail goes through setRowOutlineAtEnd.
     */
    public boolean isRowSummaryBeforeDetail() {
        try {
            getLock();
            boolean summaryFirst;
            Throwable e;
            try {
                summaryFirst = ((SheetImpl) view.getSheet()).rowInfo.reversed;
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return summaryFirst;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Read from the book state, with the same lock handling as isPrintRowHeading.
     */
    public boolean isScrollToLastRC() {
        try {
            getLock();
            boolean scrollToLast;
            Throwable e;
            try {
                scrollToLast = view.getBookState().isScrollToLastRC();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return scrollToLast;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * checkSheet runs first, so an invalid index raises 2 before the view is asked.
     */
    public boolean isSheetSelected(int sheet) throws F1Exception {
        try {
            getLock();
            boolean selected;
            Throwable e;
            try {
                checkSheet(sheet);
                selected = view.isSheetSelected(sheet);
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return selected;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Uses the same lock handling as isPrintRowHeading, reading the sheet view info.
     */
    public boolean isShowColHeading() {
        try {
            getLock();
            boolean heading;
            Throwable e;
            try {
                heading = view.getViewInfoLazy().isShowColHeading();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return heading;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * 1-based like getDefinedName: entry definedName - 1 is read, and values above the count raise
     * 2.
     */
    public boolean isShowDefinedNameInDlg(int definedName) throws F1Exception {
        try {
            getLock();
            boolean showInDialog;
            Throwable e;
            try {
                if (definedName > view.getBook().getDefinedNameCount()) {
                    throw new F1Exception((short) 2);
                }
                showInDialog = ((BookImpl) view.getBook()).getDefinedNameAt(definedName - 1).isShowInDialog();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return showInDialog;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Read from the book state; setShowEditBar writes it.
     */
    public boolean isShowEditBar() {
        try {
            getLock();
            boolean showEditBar;
            Throwable e;
            try {
                showEditBar = view.getBookState().isShowEditBar();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return showEditBar;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isShowEditBarCellRef() {
        try {
            getLock();
            boolean showCellRef;
            Throwable e;
            try {
                showCellRef = view.getBookState().isShowEditBarCellRef();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return showCellRef;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Uses the same lock handling as isPrintRowHeading; setShowFormulas writes this flag.
     */
    public boolean isShowFormulas() {
        try {
            getLock();
            boolean formulas;
            Throwable e;
            try {
                formulas = view.getViewInfoLazy().isShowFormulas();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return formulas;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isShowGridLines() {
        try {
            getLock();
            boolean gridLines;
            Throwable e;
            try {
                gridLines = view.getViewInfoLazy().isShowGridlines();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return gridLines;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isShowOutlines() {
        try {
            getLock();
            boolean outlines;
            Throwable e;
            try {
                outlines = view.getViewInfoLazy().isShowOutlines();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return outlines;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isShowRowHeading() {
        try {
            getLock();
            boolean heading;
            Throwable e;
            try {
                heading = view.getViewInfoLazy().isShowRowHeading();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return heading;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Read from the book state; setShowTypeMarkers writes it.
     */
    public boolean isShowTypeMarkers() {
        try {
            getLock();
            boolean markers;
            Throwable e;
            try {
                markers = view.getBookState().isShowTypeMarkers();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return markers;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isShowZeroValues() {
        try {
            getLock();
            boolean zeroValues;
            Throwable e;
            try {
                zeroValues = view.getViewInfoLazy().isShowZeroValues();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return zeroValues;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Top-left header selection is the selection model's cells-changed flag, which
     * setTopLeftHeaderSelected writes.
     */
    public boolean isTopLeftHeaderSelected() {
        try {
            getLock();
            boolean selected;
            Throwable e;
            try {
                selected = view.getSelectionModel().isCellsChanged();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return selected;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // True for codes 0-9, 12, 101, 102 and 104.
    boolean isSupportedCode(short code) {
        if (code >= 0 && code <= 9 || code == 102 || code == 101 || code == 104 || code == 12) {
            return true;
        }
        return false;
    }

    /**
     * Throws the given throwable unchanged, checked or not, for the accessors above that catch
     * Throwable around their lock handling.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so nothing is tested at run time
        // and the original Throwable is thrown. T is inferred as RuntimeException at the call
        // sites, so those callers need not declare checked exceptions.
        throw (T) thrown;
    }

    /**
     * Initializes setup, prints the product description and exits with status 0.
     */
    public static void main(String[] args) {
        Setup.initialize();
        System.out.println(ProductInfo.description);
        System.exit(0);
    }

    /**
     * The source range must be valid (7), and so must the shifted range (2). Example: row1 5 with
     * rowOffset -6 gives -1 and raises 2.
     */
    public void moveRange(int row1, int col1, int row2, int col2, int rowOffset, int colOffset) throws F1Exception {
        if (row1 >= 0 && row2 <= 1073741823 && col1 >= 0 && col2 <= 32767 && row1 <= row2 && col1 <= col2) {
            if (row1 + rowOffset >= 0 && row2 + rowOffset <= 1073741823 && col1 + colOffset >= 0 && col2 + colOffset <= 32767) {
                getLock();
                try {
                    editor.getCellWriter().shiftCells(row1, col1, row2, col2, rowOffset, colOffset, false, false, 0, null);
                } finally {
                    releaseLock();
                }
                return;
            }
            throw new F1Exception((short) 2);
        }
        throw new F1Exception((short) 7);
    }

    public void objectBringToFront() {
        getLock();
        try {
            editor.getCellWriter().deleteObjects();
        } finally {
            releaseLock();
        }
    }

    /**
     * Runs the view's conversion into a fresh Bounds, then copies left, top, width and height
     * into the caller's Rectangle in place. The view call finishes before the Rectangle is
     * touched.
     */
    public short objectPosToTwips(double x1, double y1, double x2, double y2, Rectangle rectangle) throws F1Exception {
        try {
            getLock();
            short result;
            Throwable e;
            try {
                Bounds rect = new Bounds();
                // The view's int result is narrowed to short and returned as the status code.
                short code = (short) view.pickRange(x1, y1, x2, y2, rect);
                rectangle.setBounds(rect.left, rect.top, rect.getWidth(), rect.getHeight());
                result = code;
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return result;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public void objectSendToBack() {
        getLock();
        try {
            editor.getCellWriter().deleteObjectsReverse();
        } finally {
            releaseLock();
        }
    }

    public final HeaderFooter getHeaderFooter() {
        return ((SheetImpl) view.getSheet()).getHeaderFooter();
    }

    public void printObject(GRObject object, boolean prompt) throws F1Exception {
        printObject(object, prompt, null);
    }

    /**
     * prompt and options are passed unchanged to the object's filePrint together with the view's
     * adapter.
     */
    public void printObject(GRObject object, boolean prompt, Object options) throws F1Exception {
        object.filePrint(view.getAdapter(), prompt, options);
    }

    /**
     * Same flow as objectPosToTwips, using measureCellRect: the view fills a fresh Bounds, which
     * is copied into the caller's Rectangle, and the view's code is returned.
     */
    public short rangeToPixels(int row1, int col1, int row2, int col2, Rectangle rectangle) throws F1Exception {
        try {
            getLock();
            short result;
            Throwable e;
            try {
                Bounds rect = new Bounds();
                short code = (short) view.measureCellRect(row1, col1, row2, col2, rect);
                rectangle.setBounds(rect.left, rect.top, rect.getWidth(), rect.getHeight());
                result = code;
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return result;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Twips counterpart of rangeToPixels, using measureCellRectTwips.
     */
    public short rangeToTwips(int row1, int col1, int row2, int col2, Rectangle rectangle) throws F1Exception {
        try {
            getLock();
            short result;
            Throwable e;
            try {
                Bounds rect = new Bounds();
                short code = (short) view.measureCellRectTwips(row1, col1, row2, col2, rect);
                rectangle.setBounds(rect.left, rect.top, rect.getWidth(), rect.getHeight());
                result = code;
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return result;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Reads the stream into the book under the lock; this method does not close the stream.
     */
    public short read(InputStream stream) throws IOException, F1Exception {
        try {
            getLock();
            short read;
            Throwable e;
            try {
                read = view.getBook().read(stream);
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return read;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Paths starting with http:, https: or file: are read through readURL, and others through the
     * book's read(String). readURL takes the lock again while it is held.
     */
    public short read(String path) throws IOException, F1Exception {
        try {
            getLock();
            short read;
            Throwable e;
            try {
                read = !path.startsWith("http:") && !path.startsWith("https:") && !path.startsWith("file:") ? view.getBook().read(path)
                        : readURL(path);
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return read;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Loads the book from the byte array, with the same lock handling as read.
     */
    public short readFromBlob(byte[] blob) throws F1Exception, IOException {
        try {
            getLock();
            short readFromBlob;
            Throwable e;
            try {
                readFromBlob = view.getBook().readFromBlob(blob);
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return readFromBlob;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Parses the string into a URL first, so a malformed string raises MalformedURLException
     * before any lock is taken.
     */
    public short readURL(String url) throws MalformedURLException, IOException, F1Exception {
        return readURL(new URL(url));
    }

    /**
     * Builds an http URL from the host, port and file.
     */
    public short readURL(String host, int port, String file) throws MalformedURLException, IOException, F1Exception {
        return readURL(new URL("http", host, port, file));
    }

    /**
     * The stream from url.openStream() is handed to the book's read, and this method does not
     * close it.
     */
    public short readURL(URL url) throws IOException, F1Exception {
        try {
            getLock();
            short read;
            Throwable e;
            try {
                read = getBook().read(url.openStream());
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return read;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public void recalc() throws F1Exception {
        getLock();
        try {
            view.getBook().recalc();
        } finally {
            releaseLock();
        }
    }

    /**
     * Releases through the view; each locked method calls getLock before entering its try.
     */
    public void releaseLock() {
        view.releaseLock();
    }

    /**
     * Removes the column break from the footer section, which getNextColPageBreak searches.
     */
    public void removeColPageBreak(int col) throws F1Exception {
        if (col >= 0 && col <= 32767) {
            getLock();
            try {
                ((SheetImpl) view.getSheet()).getHeaderFooter().getFooterSection().remove(col);
            } finally {
                releaseLock();
            }
            return;
        }
        throw new F1Exception((short) 7);
    }

    public void removeObject(GRObject object) throws F1Exception {
        getLock();
        try {
            view.getSheet().removeGRObject(object);
        } finally {
            releaseLock();
        }
    }

    /**
     * Removes the breaks at both the active column and the active row, after checkSelection (35).
     */
    public void removePageBreak() throws F1Exception {
        getLock();
        try {
            checkSelection();
            ((SheetImpl) view.getSheet()).getHeaderFooter().getFooterSection().remove(getActiveCol());
            ((SheetImpl) view.getSheet()).getHeaderFooter().getHeaderSection().remove(getActiveRow());
        } finally {
            releaseLock();
        }
    }

    /**
     * Removes the row break from the header section, which getNextRowPageBreak searches.
     */
    public void removeRowPageBreak(int row) throws F1Exception {
        if (row >= 0 && row <= 1073741823) {
            getLock();
            try {
                ((SheetImpl) view.getSheet()).getHeaderFooter().getHeaderSection().remove(row);
            } finally {
                releaseLock();
            }
            return;
        }
        throw new F1Exception((short) 7);
    }

    /**
     * Replaces through the given FindReplaceInfo, usually one returned by find or findFirst.
     */
    public boolean replace(String findText, String replaceText, int flags, FindReplaceInfo info) throws F1Exception {
        try {
            getLock();
            boolean replace;
            Throwable e;
            try {
                replace = info.replace(findText, replaceText, flags);
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return replace;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Stores the current view bounds; transactStart calls this before copying the book.
     */
    public void saveViewInfo() {
        getLock();
        try {
            view.saveViewBounds();
        } finally {
            releaseLock();
        }
    }

    public final BorderSet getSelectionRanges() {
        return view.getSelectionModel();
    }

    /**
     * Moves the active cell through selectCell after both coordinates pass the check (7).
     */
    public void setActiveCell(int row, int col) throws F1Exception {
        if (row >= 0 && row <= 1073741823 && col >= 0 && col <= 32767) {
            getLock();
            try {
                view.getSelectionModel().selectCell(row, col);
            } finally {
                releaseLock();
            }
            return;
        }
        throw new F1Exception((short) 7);
    }

    /**
     * These setters write the same view info flags that the isAllow getters read.
     */
    public void setAllowArrows(boolean allow) {
        getLock();
        try {
            view.getViewInfoLazy().setAllowArrows(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowAutoFill(boolean allow) {
        getLock();
        try {
            view.getViewInfoLazy().setAllowAutoFill(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowCellTextDlg(boolean allow) {
        getLock();
        try {
            view.getViewInfoLazy().setAllowCellTextDlg(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowDelete(boolean allow) {
        getLock();
        try {
            view.getViewInfoLazy().setAllowDelete(allow);
        } finally {
            releaseLock();
        }
    }

    /**
     * Writes the book state, matching isAllowDesigner.
     */
    public void setAllowDesigner(boolean allow) {
        getLock();
        try {
            view.getBookState().setAllowDesigner(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowEditHeaders(boolean allow) {
        getLock();
        try {
            view.getViewInfoLazy().setAllowEditHeaders(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowFillRange(boolean allow) {
        getLock();
        try {
            view.getViewInfoLazy().setAllowFillRange(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowFormulas(boolean allow) {
        getLock();
        try {
            view.getViewInfoLazy().setAllowFormulas(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowInCellEditing(boolean allow) {
        getLock();
        try {
            view.getViewInfoLazy().setAllowInCellEditing(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowLockedCellsErrMsg(boolean allow) {
        getLock();
        try {
            view.getViewInfoLazy().setAllowLockedCellsErrMsg(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowMoveRange(boolean allow) {
        getLock();
        try {
            view.getViewInfoLazy().setAllowMoveRange(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowObjectSelections(boolean allow) {
        getLock();
        try {
            view.getViewInfoLazy().setAllowObjSelections(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowResize(boolean allow) {
        getLock();
        try {
            view.getViewInfoLazy().setAllowResize(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowSelections(boolean allow) {
        getLock();
        try {
            view.getViewInfoLazy().setAllowSelections(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowShortcutMenus(boolean allow) {
        getLock();
        try {
            view.getBookState().setAllowShortcutMenus(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowTabs(boolean allow) {
        getLock();
        try {
            view.getViewInfoLazy().setAllowTabs(allow);
        } finally {
            releaseLock();
        }
    }

    public void setApplicationName(String name) {
        getLock();
        try {
            view.getModelGroup().setDescription(name);
        } finally {
            releaseLock();
        }
    }

    /**
     * Accepts indexes 0..count, one more than getAutoFillItems accepts, then hands the index to
     * the filler's setString.
     */
    public void setAutoFillItems(int index, String item) throws F1Exception {
        getLock();
        try {
            if (index < 0 || index > getAutoFillItemsCount()) {
                throw new F1Exception((short) 2);
            }
            view.getBook().getAutoFiller().setString(index, item);
        } finally {
            releaseLock();
        }
    }

    public void setAutoRecalc(boolean autoRecalc) {
        getLock();
        try {
            view.getBook().setAutoRecalc(autoRecalc);
        } finally {
            releaseLock();
        }
    }

    public void setBorder(boolean border) {
        getLock();
        try {
            view.getBookState().setBorder(border);
        } finally {
            releaseLock();
        }
    }

    /**
     * Applies the CellFormat through the cell writer; the two overloads below target an explicit
     * range instead.
     */
    public void setCellFormat(CellFormat format) throws F1Exception {
        getLock();
        try {
            format.setCellFormats(editor.getCellWriter());
        } finally {
            releaseLock();
        }
    }


    public void setCellFormat(CellFormat format, int startRow, int startCol, int endRow,
                int endColumn) throws F1Exception
    {
        getLock();
        try
        {
            format.setCellFormats((SheetImpl) view.getSheet(), startRow, startCol, endRow, endColumn);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * index and sheetFlags go straight to CellFormat.setCellFormats together with the book.
     */
    public void setCellFormat(CellFormat format, int index, int startRow, int startCol,
                int endRow, int endColumn, int sheetFlags) throws F1Exception
    {
        getLock();
        try
        {
            format.setCellFormats(view.getBook(), index, startRow, startCol, endRow, endColumn, sheetFlags);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Raises 35 when nothing is selected; otherwise writes at the anchor through the cell writer.
     */
    public void setCellText(String text) throws F1Exception
    {
        getLock();
        try
        {
            checkSingleSelection();
            editor.getCellWriter().setCellText(getActiveRow(), getActiveCol(), text);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setClip(int startRow, int startCol, int endRow, int endCol)
    {
        // intentionally does nothing
    }


    public void setClip(String text) throws F1Exception
    {
        setClipInternal(text, false);
    }

    /**
     * Pastes at the active cell through setTabbedText, then selects the RangeRef it returns.
     * setClip passes false and setClipValues true in the forceString position.
     */
    void setClipInternal(String value, boolean numericValue) throws F1Exception
    {
        getLock();
        try
        {
            checkSelection();
            setSelection(setTabbedText(getActiveRow(), getActiveCol(), numericValue, value));
        }
        finally
        {
            releaseLock();
        }
    }

    public void setClipValues(String value) throws F1Exception
    {
        setClipInternal(value, true);
    }

    /**
     * Handles col -1 before the range check. Values 0..0x7fff move the active cell within its row,
     * and anything else raises 7.
     */
    public void setCol(int col) throws F1Exception
    {
        getLock();
        try
        {
            checkSelection();
            if ( col==-1 )
            {
                // Columns 0 through 32767 of the first range's rows are selected, with the active
                // cell in column 0.
                CellRange selection0=view.getSelectionModel().endUpdate(0);
                // select the whole rows of the first selected range
                setSelectionAndScroll(selection0.firstCol, 0, selection0.lastCol, 32767, selection0.firstCol, 0, true);
            }
            else if ( col>=0 && col<=0x7fff )
            {
                setActiveCell(getActiveRow(), col);
            }
            else
            {
                throw new F1Exception((short) 7);
            }
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColHeaderSelected(boolean flag)
    {
        getLock();
        try
        {
            view.getSelectionModel().setColsChanged(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * The columns must satisfy 0 <= col1 <= col2 <= 32767.
     */
    public void setColHidden(int col1, int col2, boolean flag) throws F1Exception
    {
        if ( col1<0 || col2>0x7fff || col1>col2 )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            editor.getCellWriter().setHiddenState(col1, col2, flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColHidden(int col, boolean flag) throws F1Exception
    {
        setColHidden(col, col, flag);
    }

    /**
     * The level must be within 0..7, or within -7..7 when flag is true. Example: level -3 passes
     * only with flag true.
     */
    public void setColOutlineLevel(int col1, int col2, int level, boolean flag) throws F1Exception
    {
        if ( col1<0 || col2>0x7fff || col1>col2 )
        {
            throw new F1Exception((short) 7);
        }
        if ( level>7 || level<(!flag ? 0 : -7) )
        {
            throw new F1Exception((short) 2);
        }
        getLock();
        try
        {
            view.getSheet().setColOutlineLevel(col1, col2, level, flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColSummaryBeforeDetail(boolean flag)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).setColOutlineAtEnd(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColText(int col, String text) throws F1Exception
    {
        if ( col<0 || col>0x7fff )
        {
            throw new F1Exception((short) 7);
        }
        // column text is limited to 255 characters
        if ( (text!=null) && (text.length()>255) )
        {
            throw new F1Exception((short) 25);
        }
        getLock();
        try
        {
            editor.getCellWriter().setColumnText(col, text);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Sets a single column, with flag false.
     */
    public void setColWidth(int col, int width) throws F1Exception
    {
        setColWidth(col, col, width, false);
    }

    /**
     * width goes to the cell writer's applyStyle in the book's current units.
     */
    public void setColWidth(int col1, int col2, int width, boolean flag) throws F1Exception
    {
        if ( col1<0 || col2>0x7fff || col1>col2 )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            editor.getCellWriter().applyStyle(col1, col2, width, flag);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * No range check is made here; the view's autoFitColumns receives the arguments as given.
     */
    public void setColWidthAuto(int row1, int col1, int row2, int col2, boolean flag)
                throws F1Exception
    {
        getLock();
        try
        {
            view.autoFitColumns(row1, col1, row2, col2, flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColWidthTwips(int col, int twips)
            throws F1Exception
    {
        setColWidthTwips(col, col, twips, false);
    }

    /**
     * Converts the twips with twipsToCharWidth when the book is not in twips mode, then applies
     * the width the way setColWidth does.
     */
    public void setColWidthTwips(int col1, int col2, int twips, boolean flag)
            throws F1Exception
    {
        if ( col1<0 || col2>0x7fff || col1>col2 )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            int width=twips;
            if ( !view.getBook().isColWidthInTwips() )
            {
                width=twipsToCharWidth(width);
            }
            editor.getCellWriter().applyStyle(col1, col2, width, flag);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Only units == 1 turns twips mode on; 0, 2 or any other value turns it off.
     */
    public void setColWidthUnits(short units) throws F1Exception
    {
        getLock();
        try
        {
            ((BookImpl) view.getBook()).setColWidthInTwips(units==1);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Raises 35 when nothing is selected, then passes the selection model's whole ranges array to
     * the sheet.
     */
    public void setConditionalFormats(ConditionalFormat[] formats) throws F1Exception
    {
        getLock();
        try
        {
            checkSingleSelection();
            view.getSheet().setConditionalFormats(formats, ((RangeList) view.getSelectionModel()).ranges);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefaultColWidth(int width) throws F1Exception
    {
        getLock();
        try
        {
            editor.getCellWriter().endUpdate(width);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Calls applyDefaultFont with flags 0.
     */
    public void setDefaultFont(String name, int height)
    {
        applyDefaultFont(name, height, 0);
    }

    public void applyDefaultFont(String name, int height, int flags)
    {
        getLock();
        try
        {
            ((BookImpl) view.getBook()).setDefaultFontDetails(name, height, flags);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Keeps the current size and passes the current default font index as the flags argument.
     * Those reads take the lock again while it is held.
     */
    public void setDefaultFontName(String name)
    {
        getLock();
        try
        {
            applyDefaultFont(name, getDefaultFontSize(), getDefaultFontIndex());
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Keeps the current name and passes the same flags value as setDefaultFontName.
     */
    public void setDefaultFontSize(int size)
    {
        getLock();
        try
        {
            applyDefaultFont(getDefaultFontName(), size, getDefaultFontIndex());
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Passes the height with false; setDefaultRowHeightAutomatic passes -1 with its own flag.
     */
    public void setDefaultRowHeight(int height) throws F1Exception
    {
        getLock();
        try
        {
            editor.getCellWriter().setColumnFlag(height, false);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefaultRowHeightAutomatic(boolean auto) throws F1Exception
    {
        getLock();
        try
        {
            editor.getCellWriter().setColumnFlag(-1, auto);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Defines the name against the active sheet and the active cell.
     */
    public void setDefinedName(String name, String formula) throws F1Exception
    {
        getLock();
        try
        {
            view.getBook().setDefinedName(name, formula, view.getSheet(), getActiveRow(), getActiveCol());
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Local form: passes null as the first argument and uses the group's default format info.
     */
    public void setDefinedNameLocal(String name, String formula) throws F1Exception
    {
        getLock();
        try
        {
            ((BookImpl) view.getBook()).defineName(null, (SheetImpl) view.getSheet(), getActiveRow(), getActiveCol(), name, formula,
                        getBook().getGroup().getFormatInfo());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setEnableProtection(boolean flag)
    {
        getLock();
        try
        {
            editor.getCellWriter().setProtection(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setEnterMovesDown(boolean flag)
    {
        getLock();
        try
        {
            view.getViewInfoLazy().setEnterMovesDown(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * getValidSheet checks the index (2) and then the coordinates (7). The value is copied into
     * the shared textBuffer, and the buffer itself is handed to setEntryInternal, which completes
     * before the lock is released.
     */
    public void setEntry(int index, int row, int column, String value) throws F1Exception
    {
        getLock();
        try
        {
            SheetImpl sheet=(SheetImpl) getValidSheet(index, row, column);
            View view=this.view;
            BorderFormat format=getBook().getGroup().getFormatInfo();
            textBuffer.clear();
            textBuffer.appendString(value);
            sheet.setEntryInternal(view, format, row, column, textBuffer);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * This active-sheet form goes through the cell writer's applyCellFormat instead of writing to
     * the sheet directly.
     */
    public void setEntry(int row, int column, String value) throws F1Exception
    {
        if ( row<0 || row>0x3fffffff || column<0 || column>0x7fff )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            FormatSet formatSet=editor.getCellWriter();
            View view=this.view;
            BorderFormat format=getBook().getGroup().getFormatInfo();
            textBuffer.clear();
            textBuffer.appendString(value);
            formatSet.applyCellFormat(view, format, row, column, textBuffer);
        }
        finally
        {
            releaseLock();
        }
    }


    /**
     * Raises 35 when nothing is selected, then enters the value at the anchor.
     */
    public void setEntry(String value) throws F1Exception
    {
        getLock();
        try
        {
            checkSingleSelection();
            FormatSet formatSet=editor.getCellWriter();
            View view=this.view;
            BorderFormat format=getBook().getGroup().getFormatInfo();
            int row=getActiveRow();
            int column=getActiveCol();
            textBuffer.clear();
            textBuffer.appendString(value);
            formatSet.applyCellFormat(view, format, row, column, textBuffer);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * The reference string and value go to the active sheet without a check here.
     */
    public void setEntry(String cellReference, String value) throws F1Exception
    {
        getLock();
        try
        {
            view.getSheet().setEntry(cellReference, value);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * fileName is set before attachOpenModel so that the search compares against the new name; if
     * no open model matches, the file is read. A null or empty name only records the name, and an
     * IOException from read still propagates past the F1Exception catch.
     */
    public void setFileName(String name) throws IOException
    {
        getLock();
        try
        {
            fileName=name;
            if ( name!=null && name.length()>0 && !attachOpenModel(name) )
            {
                // read file data
                read(name);
            }
        }
        catch ( F1Exception e )
        {
            // load failures are ignored
        }
        finally
        {
            releaseLock();
        }
    }


    /**
     * Changes the start column and keeps the current count.
     */
    public void setFixedCol(int col) throws F1Exception
    {
        setFixedCols(col, getFixedCols());
    }

    public void setFixedCols(int count) throws F1Exception
    {
        setFixedCols(getFixedCol(), count);
    }

    /**
     * col + count may reach 0x8000 (32768): col 32760 with count 8 passes, while count 9 raises 7.
     * The start is set before the count.
     */
    public void setFixedCols(int col, int count) throws F1Exception
    {
        getLock();
        try
        {
            if ( col<0 || count<0 || col+count>0x8000 )
            {
                throw new F1Exception((short) 7);
            }
            view.getViewInfoLazy().setFixedCol(col);
            view.getViewInfoLazy().setFixedCols(count);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFixedRow(int row) throws F1Exception
    {
        setFixedRows(row, getFixedRows());
    }

    public void setFixedRows(int row) throws F1Exception
    {
        setFixedRows(getFixedRow(), row);
    }

    /**
     * Same rule with 0x40000000: row + count up to 1073741824 passes.
     */
    public void setFixedRows(int row, int count) throws F1Exception
    {
        getLock();
        try
        {
            if ( row<0 || count<0 || row+count>0x40000000 )
            {
                throw new F1Exception((short) 7);
            }
            view.getViewInfoLazy().setFixedRow(row);
            view.getViewInfoLazy().setFixedRows(count);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * true makes the controller capture the current selection and false clears it;
     * isFormatPaintMode reports which state holds.
     */
    public void setFormatPaintMode(boolean flag) throws F1Exception
    {
        getLock();
        try
        {
            if ( flag )
            {
                editor.captureSelection();
            }
            else
            {
                editor.clearSelection();
            }
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * This sheet-indexed form writes straight to the sheet. The coordinates are checked before
     * locking and the index under the lock.
     */
    public void setFormula(int index, int row, int column, String value) throws F1Exception
    {
        if ( row<0 || row>0x3fffffff || column<0 || column>0x7fff )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            ((SheetImpl) checkSheet(index)).setFormula(row, column, value, getBook().getGroup().getFormatInfo(0x20000000));
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * This active-sheet form goes through the cell writer's setCellData.
     */
    public void setFormula(int row, int column, String value) throws F1Exception
    {
        if ( row<0 || row>0x3fffffff || column<0 || column>0x7fff )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            editor.getCellWriter().setCellData(row, column, false, value, getBook().getGroup().getFormatInfo(0x20000000));
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Raises 35 when nothing is selected, then writes at the anchor.
     */
    public void setFormula(String value) throws F1Exception
    {
        getLock();
        try
        {
            checkSelection();
            editor.getCellWriter().setCellData(getActiveRow(), getActiveCol(), false, value,
                        getBook().getGroup().getFormatInfo(0x20000000));
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * The Local forms repeat the setFormula forms with getFormatInfo() in place of
     * getFormatInfo(0x20000000).
     */
    public void setFormulaLocal(int index, int row, int column, String value) throws F1Exception
    {
        if ( row<0 || row>0x3fffffff || column<0 || column>0x7fff )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            ((SheetImpl) checkSheet(index)).setFormula(row, column, value, getBook().getGroup().getFormatInfo());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormulaLocal(int row, int column, String value) throws F1Exception
    {
        if ( row<0 || row>0x3fffffff || column<0 || column>0x7fff )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            editor.getCellWriter().setCellData(row, column, false, value, getBook().getGroup().getFormatInfo());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormulaLocal(String value) throws F1Exception
    {
        getLock();
        try
        {
            checkSelection();
            editor.getCellWriter().setCellData(getActiveRow(), getActiveCol(), false,
                        value, getBook().getGroup().getFormatInfo());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setGroup(String group) throws F1Exception
    {
        getLock();
        try
        {
            view.getBook().setGroupName(group);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Passes the height to the cell writer's hideRow; getHeaderHeight reads the sheet's value.
     */
    public void setHeaderHeight(int height) throws F1Exception
    {
        getLock();
        try
        {
            editor.getCellWriter().hideRow(height);
        }
        finally
        {
            releaseLock();
        }
    }


    /**
     * The argument order changes on the way: the selection model receives row, col, ditto.
     */
    public void setHeaderSelection(boolean ditto, boolean col, boolean row)
    {
        getLock();
        try
        {
            view.getSelectionModel().setChanges(row, col, ditto);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Passes the width to hideColumn; getHeaderWidth reads the sheet's value.
     */
    public void setHeaderWidth(int width) throws F1Exception
    {
        getLock();
        try
        {
            editor.getCellWriter().hideColumn(width);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setIterationEnabled(boolean iterationEnabled)
    {
        getLock();
        try
        {
            view.getBook().setIterationEnabled(iterationEnabled);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setIterationMax(int maxIterations)
    {
        getLock();
        try
        {
            view.getBook().setIterationMax(maxIterations);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setIterationMaxChange(double maxChange)
    {
        getLock();
        try
        {
            view.getBook().setIterationMaxChange(maxChange);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Sets the view's cursor column, which getLeftCol reads.
     */
    public void setLeftCol(int col) throws F1Exception
    {
        if ( col<0 || col>0x7fff )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            view.setCursorCol(col);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * getValidSheet checks the index (2) and then the coordinates (7).
     */
    public void setLogical(int index, int row, int column, boolean value) throws F1Exception
    {
        getLock();
        try
        {
            getValidSheet(index, row, column).setLogical(row, column,
                        value);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * This active-sheet form writes through the cell writer's setBooleanValue.
     */
    public void setLogical(int row, int column, boolean value) throws F1Exception
    {
        if ( row<0 || row>0x3fffffff || column<0 || column>0x7fff )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            editor.getCellWriter().setBooleanValue(row, column, value);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setLogical(boolean value) throws F1Exception
    {
        getLock();
        try
        {
            checkSelection();
            editor.getCellWriter().setBooleanValue(getActiveRow(), getActiveCol(), value);
        }
        finally
        {
            releaseLock();
        }
    }


    public void setLotusEvaluation(boolean lotusEvaluation)
    {
        getLock();
        try
        {
            view.getSheet().setLotusEvaluation(lotusEvaluation);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * The lower bound is the current min column, read through getMinCol before this lock is taken.
     * Example: with a min of 5, setMaxCol(4) raises 2.
     */
    public void setMaxCol(int col) throws F1Exception
    {
        if ( col<getMinCol() || col>0x7fff )
        {
            throw new F1Exception((short) 2);
        }
        getLock();
        try
        {
            view.getViewInfoLazy().setMaxColumn(col);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Row counterpart of setMaxCol, with the current min row as the lower bound.
     */
    public void setMaxRow(int row) throws F1Exception
    {
        if ( row<getMinRow() || row>0x3fffffff )
        {
            throw new F1Exception((short) 2);
        }
        getLock();
        try
        {
            view.getViewInfoLazy().setMaxRow(row);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Checks only the absolute limits; the value is not compared with the current max column.
     */
    public void setMinCol(int col) throws F1Exception
    {
        if ( col<0 || col>0x7fff )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            view.getViewInfoLazy().setFirstColumn(col);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setMinRow(int row) throws F1Exception
    {
        if ( row<0 || row>0x3fffffff )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            view.getViewInfoLazy().setFirstRow(row);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Validated inside the lock, so an unsupported code raises 2 and the mode stays as it was.
     */
    public void setMode(short mode) throws F1Exception
    {
        getLock();
        try
        {
            if ( !isSupportedCode(mode) )
            {
                throw new F1Exception((short) 2);
            }
            editor.setMode(mode);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setNumSheets(int count) throws F1Exception
    {
        getLock();
        try
        {
            view.getBook().setNumSheets(count);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Raises 35 when nothing is selected, then writes the number at the anchor.
     */
    public void setNumber(double value) throws F1Exception
    {
        getLock();
        try
        {
            checkSelection();
            editor.getCellWriter().setNumberValue(getActiveRow(), getActiveCol(), value);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setNumber(int row, int column, double value) throws F1Exception
    {
        if ( row<0 || row>0x3fffffff || column<0 || column>0x7fff )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            editor.getCellWriter().setNumberValue(row, column, value);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * getValidSheet checks the index and coordinates, and the value goes to the sheet directly,
     * not through the cell writer.
     */
    public void setNumber(int index, int row, int column, double value) throws F1Exception
    {
        getLock();
        try
        {
            getValidSheet(index, row, column).setNumber(row, column, value);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Only 0 and 1 are accepted; other values raise 2.
     */
    public void setPolyEditMode(short mode) throws F1Exception
    {
        if ( mode!=0 && mode!=1 )
        {
            throw new F1Exception((short) 2);
        }
        getLock();
        try
        {
            editor.setSubMode(mode);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrecisionAsDisplayed(boolean precisionAsDisplayed)
    {
        getLock();
        try
        {
            view.getBook().setPrecisionAsDisplayed(precisionAsDisplayed);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Joins the non-empty selection ranges into one absolute reference list and hands it to
     * setPrintArea(String). Empty ranges are skipped, so a selection without a usable range sets
     * an empty area.
     */
    public void setPrintArea() throws F1Exception
    {
        getLock();
        try
        {
            textBuffer.clear();
            TextBuffer formula=this.textBuffer;
            int i=0;
            CellRange range=null;
            do
            {
                // The loop ends here once all ranges are used; toString copies the text before
                // setPrintArea runs.
                if ( i>=view.getSelectionModel().size() )
                {
                    setPrintArea(formula.toString());
                    break;
                }
                range=view.getSelectionModel().endUpdate(i);
                if ( !range.isEmpty() )
                {
                    // A comma is written only when the buffer already holds text, so two ranges
                    // produce two '$'-marked references joined by a single comma.
                    if ( formula.count>0 )
                    {
                        formula.append3(',');
                    }
                    int row=range.firstCol;
                    int column=range.firstRow;
                    formula.append3('$');
                    ColumnLabelWriter.appendColumnLabel(column, formula);
                    formula.append3('$');
                    // Rows are written 1-based, so row 0 appears as 1.
                    formula.appendInt(row+1);
                    formula.append3(':');
                    row=range.lastCol;
                    column=range.lastRow;
                    formula.append3('$');
                    ColumnLabelWriter.appendColumnLabel(column, formula);
                    formula.append3('$');
                    formula.appendInt(row+1);
                }
                i++;
            }
            while ( true );
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Parsed with the 0x20000000 format info; setPrintAreaLocal uses the default format info.
     */
    public void setPrintArea(String area) throws F1Exception
    {
        getLock();
        try
        {
            ((BookImpl) view.getBook()).setPrintAreaFormula((SheetImpl) view.getSheet(), area, getBook().getGroup().getFormatInfo(0x20000000));
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintAreaLocal(String area) throws F1Exception
    {
        getLock();
        try
        {
            ((BookImpl) view.getBook()).setPrintAreaFormula((SheetImpl) view.getSheet(), area, getBook().getGroup().getFormatInfo());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintAutoPageNumbering(boolean flag)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getHeaderFooter().setAutoPageNumbering(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintBottomMargin(double margin)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getHeaderFooter().setBottomMargin(margin);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintColHeading(boolean flag)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getHeaderFooter().setColHeading(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintFooter(String footer)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getHeaderFooter().setFooter(footer);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintFooterMargin(double margin)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getHeaderFooter().setFooterMargin(margin);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintGridLines(boolean flag)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getHeaderFooter().setGridLines(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintHCenter(boolean flag)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getHeaderFooter().setHCenter(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintHeader(String header)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getHeaderFooter().setHeader(header);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintHeaderMargin(double margin)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getHeaderFooter().setHeaderMargin(margin);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintLandscape(boolean flag)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getHeaderFooter().setLandscape(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintLeftMargin(double margin)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getHeaderFooter().setLeftMargin(margin);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintLeftToRight(boolean leftToRight)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getHeaderFooter().setLeftToRight(leftToRight);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintNoColor(boolean printNoColour)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getHeaderFooter().setNoColor(printNoColour);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintNumberOfCopies(int nrOfCopies)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getHeaderFooter().setNumberOfCopies(nrOfCopies);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Sets a custom size from two values, passed as height and then width.
     */
    public void setPrintPaperSize(int height, int width) throws F1Exception
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getHeaderFooter().setPaperSize(height, width);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintPaperSize(short paperSize) throws F1Exception
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getHeaderFooter().setPaperSize(paperSize);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintRightMargin(double margin)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getHeaderFooter().setRightMargin(margin);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintRowHeading(boolean flag)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getHeaderFooter().setRowHeading(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * The scale must be within 10..400, so 9 or 401 raises 2.
     */
    public void setPrintScale(int scale) throws F1Exception
    {
        if ( scale<10 || scale>400 )
        {
            throw new F1Exception((short) 2);
        }
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getHeaderFooter().setScale(scale);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * The fit counts are checked only when fitToPage is true, so fitToPage false with fitWide 0
     * passes. All four values are then written in order.
     */
    public void setPrintScale(int scale, boolean fitToPage, int fitWide, int fitTall)
                throws F1Exception
    {
        if ( scale<10 || scale>400 || fitToPage && (fitWide<1 || fitTall<1) )
        {
            throw new F1Exception((short) 2);
        }
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getHeaderFooter().setScale(scale);
            ((SheetImpl) view.getSheet()).getHeaderFooter().setFitToPage(fitToPage);
            ((SheetImpl) view.getSheet()).getHeaderFooter().setFitWidthPages(fitWide);
            ((SheetImpl) view.getSheet()).getHeaderFooter().setFitHeightPages(fitTall);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintScaleFitHPages(int nrOfPages) throws F1Exception
    {
        // The count is stored through setFitWidthPages and must be at least 1.
        if ( nrOfPages<1 )
        {
            throw new F1Exception((short) 2);
        }
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getHeaderFooter().setFitWidthPages(nrOfPages);
        }
        finally
        {
            releaseLock();
        }
    }


  /**
   * Sets the "Scale to Fit" value for the page setup of the active sheet.
   *
   * @param value True to scale to fit the page.
   */
  public void setPrintScaleFitToPage(boolean value) {
    getLock();
    try {
      ((SheetImpl)view.getSheet()).getHeaderFooter().setFitToPage(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the "Scale to Fit" value for the page setup of the active sheet.
   *
   * @param value The scale-to-fit number of pages vertically.
   * @exception F1Exception
   */
  public void setPrintScaleFitVPages(int value) throws F1Exception {
    // Same rule as the horizontal count: at least 1.
    if (value < 1)
      throw new F1Exception((short) 2);
    getLock();
    try {
      ((SheetImpl)view.getSheet()).getHeaderFooter().setFitHeightPages(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the "Start Page Number" for the page setup of the active sheet.
   *
   * @param value The start page number.
   * @exception F1Exception
   */
  public void setPrintStartPageNumber(int value) throws F1Exception {
    // No range check is made on the start page number here.
    getLock();
    try {
      ((SheetImpl)view.getSheet()).getHeaderFooter().setStartPageNumber(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Builds the titles from selection ranges that cover whole rows or whole columns but not both.
   * The joined text, possibly empty, goes to setPrintTitles(String).
   */
  public void setPrintTitles() throws F1Exception {
    getLock();
    try {
      textBuffer.clear();
      CharBuffer refText = textBuffer;
      for (int i = 0; i < view.getSelectionModel().size(); i++) {
        CellRange rgn = view.getSelectionModel().endUpdate(i);
        boolean repCols = rgn.isFullColumns();
        boolean repRows = rgn.isFullRows();
        // Example: a range of whole columns only passes (true != false), while a whole-sheet range
        // has both flags true and is skipped.
        if ((repCols || repRows) && (repCols != repRows)) {
          // Writes a comma only between entries.
          if (refText.count > 0) {
            refText.append3(',');
          }
          int c1 = rgn.firstCol;
          int r1 = rgn.firstRow;
          refText.append3('$');
          ColumnLabelWriter.appendColumnLabel(r1, refText);
          refText.append3('$');
            refText.appendInt(c1 + 1);
          refText.append3(':');
          int c2 = rgn.lastCol;
          int r2 = rgn.lastRow;
          refText.append3('$');
            ColumnLabelWriter.appendColumnLabel(r2, refText);
          refText.append3('$');
            refText.appendInt(c2 + 1);
        }
      }
      setPrintTitles(refText.toString());
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the print titles, specified by repeated rows or repeated columns.
   *
   * @param rgnString The region for the titles.
   * @exception F1Exception
   */
  public void setPrintTitles(String rgnString) throws F1Exception {
    // Parsed with the 0x20000000 format info; setPrintTitlesLocal uses the default format info.
    getLock();
    try {
      ((BookImpl)view.getBook()).setPrintTitlesFormula(
        (SheetImpl)view.getSheet(),
        rgnString,
        getBook().getGroup().getFormatInfo(0x20000000));
    } finally {
      releaseLock();
    }
  }

  public void setPrintTitlesLocal(String rgnString) throws F1Exception {
    getLock();
    try {
      ((BookImpl)view.getBook()).setPrintTitlesFormula(
        (SheetImpl)view.getSheet(),
        rgnString,
        getBook().getGroup().getFormatInfo());
    } finally {
      releaseLock();
    }
  }    

  /**
   * Sets the "Top Margin" for the page setup of the active sheet.
   *
   * @param value The top margin.
   */
  public void setPrintTopMargin(double value) {
    getLock();
    try {
      ((SheetImpl)view.getSheet()).getHeaderFooter().setTopMargin(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the "Center Vertically" for the page setup of the active sheet.
   *
   * @param value True to center vertically, false otherwise.
   */
  public void setPrintVCenter(boolean value) {
    getLock();
    try {
      ((SheetImpl)view.getSheet()).getHeaderFooter().setVCenter(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the repaint flag for the view associated with this book model.
   *
   * @param repaint True to enable repaint, false to disable.
   */
  public void setRepaint(boolean repaint) {
    getLock();
    try {
      view.setRepaint(repaint);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the row of the active cell.
   * If the argument is -1, selects all rows of the columns in the
   * first selected range.
   *
   * @param row The row number, from 0-1073741823 or -1.
   * @exception F1Exception
   */
  public void setRow(int row) throws F1Exception {
    // row -1 selects rows 0 through 0x3fffffff, with the active cell in row 0. Other rows move the
    // active cell within its column after the 0..0x3fffffff check (7).
    getLock();
    try {
      checkSelection();
      if (row == -1) {
        // first selected range
        CellRange rgn = view.getSelectionModel().endUpdate(0);
        setSelectionAndScroll(
          0,
          rgn.firstRow,
          0x3fffffff, rgn.lastRow,
          0, rgn.firstRow,
          true);
        return;
      }
      if ((row < 0) || (row > 0x3fffffff))
        throw new F1Exception((short) 7);
      int col = getActiveCol();
      setActiveCell(row, col);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the row headers of the active sheet to selected.
   *
   * @param value True to select the headers, false to unselect.
   */
  public void setRowHeaderSelected(boolean value) {
    getLock();
    try {
      view.getSelectionModel().setRowsChanged(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the row height for the row indicated.
   *
   * @param row The row number.
   * @param twips The new height, in twips.
   * @exception F1Exception
   */
  public void setRowHeight(int row, int twips) throws F1Exception {
    // Sets a single row, with neither the automatic nor the set-height flag.
    setRowHeight(row, row, twips, false, false);
  }

  /**
   * Sets the row heights for the rows indicated, by specifying the first
   * row, last row and height.
   *
   * @param r1 The first row number.
   * @param r2 The last row number.
   * @param twips The new height, in twips.
   * @param autoHeight Turn automatic height on or off.
   * @param setHeight The set-height flag.
   * @exception F1Exception
   */
  public void setRowHeight(int r1, int r2,
    int twips, boolean autoHeight, boolean setHeight) 
    throws F1Exception {
    // The rows must be ordered within 0..0x3fffffff; twips and both flags go to applyStyleFlags.
    if ((r1 < 0) || (r2 > 0x3fffffff) || (r1 > r2))
      throw new F1Exception((short) 7);
    getLock();
    try {
      editor.getCellWriter().applyStyleFlags(r1, r2,
        twips, autoHeight,
        setHeight);
    } finally {
      releaseLock();
    }
  }

  /**
   * Auto-fit rows (based on cell data).
   *
   * @param r1 The first row.
   * @param c1 The first column.
   * @param r2 The last row.
   * @param c2 The last column.
   * @param padded Pad the height.
   * @exception F1Exception
   */
  public void setRowHeightAuto(int r1, int c1, int r2, int c2, boolean padded)
    throws F1Exception {
    // Turns on the book's auto-fitting flag before the view fits the rows; the last argument to
    // autoFitRows is false.
    getLock();
    try {
      BookImpl book = (BookImpl)view.getBook();
      book.setAutoFitting(true);
      view.autoFitRows(r1, c1, r2, c2, padded, false);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the row height for the row indicated, to "automatic" height.
   * 
   * @param row The affected row.
   * @param autoHeight To turn the setting on or off.
   * @exception F1Exception
   */
  public void setRowHeightAutomatic(int row, boolean autoHeight) throws F1Exception {
    // Passes -1 as the height, false in the autoHeight position and autoHeight in the setHeight
    // position.
    setRowHeight(row, row, -1, false, autoHeight);
  }

  /**
   * Sets the row(s) to hidden.
   *
   * @param r1 First row to hide.
   * @param r2 Last row to hide.
   * @param hidden True to hide.
   * @exception F1Exception
   */
  public void setRowHidden(int r1, int r2, boolean hidden) throws F1Exception {
    // The rows must be ordered within 0..0x3fffffff (7).
    if ((r1 < 0) || (r2 > 0x3fffffff) || (r1 > r2))
      throw new F1Exception((short) 7);
    getLock();
    try {
      editor.getCellWriter().setCellFlag(r1, r2, hidden);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the row to hidden.
   *
   * @param row The affected row.
   * @param hidden True to hide.
   * @exception F1Exception
   */
  public void setRowHidden(int row, boolean hidden) throws F1Exception {
    setRowHidden(row, row, hidden);
  }

  /**
   * Sets the row cell reference view mode to the given value.
   *
   * @param rowMode The mode for row cell references.
   */
  public void setRowMode(boolean rowMode) {
    getLock();
    try {
      view.getViewInfoLazy().setRowMode(rowMode);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the row outline(s) to the level specified.
   *
   * @param r1 The starting row.
   * @param r2 The ending row.
   * @param level The level to set.
   * @param collapsed The collapsed flag; allows negative levels.
   * @exception F1Exception
   */
  public void setRowOutlineLevel(int r1, int r2, int level, boolean collapsed) throws F1Exception {
    // collapsed allows levels down to -7; otherwise the range is 0..7.
    if ((r1 < 0) || (r2 > 0x3fffffff) || (r1 > r2))
      throw new F1Exception((short) 7);
    if ((level > 7) || (level < (collapsed ? -7 : 0)))
      throw new F1Exception((short) 2);
    getLock();
    try {
      view.getSheet().setRowOutlineLevel(r1, r2, level, collapsed);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the "summary rows before details" parameter for the active sheet.
   *
   * @param summaryBelow The summary-before-detail setting.
   */
  public void setRowSummaryBeforeDetail(boolean summaryBelow) {
    // isRowSummaryBeforeDetail reads rowInfo.reversed of the same sheet.
    getLock();
    try {
      ((SheetImpl)view.getSheet()).setRowOutlineAtEnd(summaryBelow);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the text of the row header buttons.
   *
   * @param row The row number.
   * @param text The row text.
   * @exception F1Exception
   */
  public void setRowText(int row, String text) throws F1Exception {
    // 0xff is 255, the same text limit and error code 25 as setColText.
    if ((row < 0) || (row > 0x3fffffff))
      throw new F1Exception((short) 7);
    if (text != null && text.length() > 0xff)
      throw new F1Exception((short) 25);
    getLock();
    try {
      editor.getCellWriter().setRowText(row, text);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the scroll to last row and column setting to the given value.
   *
   * @param value The boolean value for the "scroll to last row and column" setting.
   */
  public void setScrollToLastRC(boolean value) {
    getLock();
    try {
      view.getBookState().setScrollToLastRC(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the ending column of the active cell range.
   * 
   * @param col The cell column number.
   * @exception F1Exception
   */
  public void setSelEndCol(int col) throws F1Exception {
    if ((col < 0x0) || (col > 0x7fff))
      throw new F1Exception((short) 7);
    getLock();
    try {
      checkSingleSelection();
      CellRange rgn = view.getSelectionModel().endUpdate(0);
      // keep the range ordered
      int x1 = rgn.firstRow;
      // Example: with the start column at 5, setSelEndCol(2) pulls the start to 2 as well, giving
      // a one-column range.
      if (x1 > col) x1 = col;
      setSelection(
        rgn.firstCol, x1,
        rgn.lastCol, col);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the ending row number of the active cell range.
   *
   * @param row The cell row number, from 0-1073741823.
   * @exception F1Exception
   */
  public void setSelEndRow(int row) throws F1Exception {
    if ((row < 0x0) || (row > 0x3fffffff))
      throw new F1Exception((short) 7);
    getLock();
    try {
      checkSingleSelection();
      CellRange rgn = view.getSelectionModel().endUpdate(0);
      // keep the range ordered
      int y1 = rgn.firstCol;
      // Example: with the start row at 10, setSelEndRow(4) moves the start to 4 as well.
      if (y1 > row) y1 = row;
      setSelection(
        y1, rgn.firstRow,
        row, rgn.lastRow);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the beginning column of the active cell range.
   *
   * @param col The cell column number, from 0-32767.
   * @exception F1Exception
   */
  public void setSelStartCol(int col) throws F1Exception {
    if ((col < 0x0) || (col > 0x7fff))
      throw new F1Exception((short) 7);
    getLock();
    try {
      checkSingleSelection();
      CellRange rgn = view.getSelectionModel().endUpdate(0);
      // keep the range ordered
      int y2 = rgn.lastRow;
      // Example: with the end column at 3, setSelStartCol(8) pushes the end to 8.
      if (y2 < col) y2 = col;
      setSelection(
        rgn.firstCol, col,
        rgn.lastCol, y2);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the beginning row of the active cell range.
   *
   * @param row The cell row number, from 0-1073741823.
   * @exception F1Exception
   */
  public void setSelStartRow(int row) throws F1Exception {
    if ((row < 0x0) || (row > 0x3fffffff))
      throw new F1Exception((short) 7);
    getLock();
    try {
      checkSingleSelection();
      CellRange rgn = view.getSelectionModel().endUpdate(0);
      // keep the range ordered
      int x2 = rgn.lastCol;
      // Example: with the end row at 2, setSelStartRow(6) pushes the end to 6.
      if (x2 < row) x2 = row;
      setSelection(
        row, rgn.firstRow,
        x2, rgn.lastRow);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the selected cells to the specified row and column range. The
   * upper left corner becomes the active cell.
   *
   * @param r1 The first row number.
   * @param c1 The first column number.
   * @param r2 The last row number.
   * @param c2 The last column number.
   * @exception F1Exception
   */
  public void setSelection(int r1, int c1, int r2, int c2) throws F1Exception {
    // Checked before locking. The box is then selected with its top-left corner as the active cell
    // and scroll set to true.
    if (
      (r1 < 0) || (r2 > 0x3fffffff) ||
      (c1 < 0) || (c2 > 0x7fff) ||
      (r1 > r2) || (c1 > c2)) {
      throw new F1Exception((short) 7);
    }
    getLock();
    try {
      setSelectionAndScroll(
        r1, c1, r2, c2,
        r1, c1,
        true);
    } finally {
      releaseLock();
    }
  }

  /**
   * Replaces the selection with one range and sets both active positions to (rActive, cActive).
   * Callers hold the lock already.
   */
  void setSelectionAndScroll(int r1, int c1, int r2, int c2,
    int rActive, int cActive, boolean scroll) {
    view.getSelectionModel().updateFull(r1, c1, r2, c2,
      rActive, cActive,
      rActive, cActive);
    if (!scroll) {
      int r = getActiveRow();
      int c = getActiveCol();
      view.ensureCellVisible(r, c);
    }
  }

  /**
   * Sets the selected cells to the specified graphic object.
   *
   * @param obj The graphic object.
   */
  public void setSelection(GRObject obj) {
    // Replaces the whole selection with the single object.
    getLock();
    try {
      view.getSelectionModel().replaceWith(obj);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the specified range for the selected cells. The upper left
   * corner becomes the active cell.
   *
   * @param ref The cell range.
   * @exception F1Exception
   */
  public void setSelection(RangeRef ref) throws F1Exception {
    // The corners come from the RangeRef and are validated by setSelection(int, int, int, int),
    // which takes the lock again.
    getLock();
    try {
      int r1 = ref.getRow1(); int r2 = ref.getRow2();
      int c1 = ref.getCol1(); int c2 = ref.getCol2();
      setSelection(r1, c1, r2, c2);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the cells that are selected.
   *
   * @param rangeString The string of selected cells.
   * @exception F1Exception
   */
  public void setSelection(String rangeString) throws F1Exception {
    // Parsed with the 0x20000000 format info; setSelectionLocal uses the default format info.
    getLock();
    try {
      view.selectRegion(rangeString, getBook().getGroup().getFormatInfo(0x20000000));
    } finally {
      releaseLock();
    }
  }

  public void setSelectionLocal(String rangeString) throws F1Exception {
    getLock();
    try {
      view.selectRegion(rangeString, getBook().getGroup().getFormatInfo());
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the active sheet by the specified sheet number.
   *
   * @param sheetNum The sheet number.
   * @exception F1Exception
   */
  public void setSheet(int sheetNum) throws F1Exception {
    // checkSheet raises 2 for an index outside 0..count-1.
    getLock();
    try {
      view.setSheet(checkSheet(sheetNum));
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the name of the specified sheet.
   *
   * @param sheetNum The sheet number.
   * @param name The sheet name.
   * @exception F1Exception
   */
  public void setSheetName(int sheetNum, String name) throws F1Exception {
    getLock();
    try {
      checkSheet(sheetNum).setName(name);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the sheet selected/deselected.
   *
   * @param sheetNum The sheet number.
   * @param value True to select, false to deselect the sheet.
   * @exception F1Exception
   */
  public void setSheetSelected(int sheetNum, boolean value) throws F1Exception {
    // Goes to the book state without a checkSheet call first.
    getLock();
    try {
      view.getBookState().setSheetSelected(sheetNum, value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the display of the column headers.
   *
   * @param col True to display column headers, false to hide them.
   */
  public void setShowColHeading(boolean col) {
    getLock();
    try {
      view.getViewInfoLazy().setShowColHeading(col);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the display of the edit bar.
   *
   * @param edit True to display the edit bar, false to hide it.
   */
  public void setShowEditBar(boolean edit) {
    getLock();
    try {
      view.getBookState().setShowEditBar(edit);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the display of the cell reference view within the edit bar.
   *
   * @param edit True to display the cell reference view, false to hide it.
   */
  public void setShowEditBarCellRef(boolean edit) {
    getLock();
    try {
      view.getBookState().setShowEditBarCellRef(edit);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the view to display formulas/values.
   *
   * @param form True to display formulas, false to display values.
   */
  public void setShowFormulas(boolean form) {
    getLock();
    try {
      view.getViewInfoLazy().setShowFormulas(form);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets whether the grid lines are displayed.
   *
   * @param grid Whether the grid lines are shown.
   */
  public void setShowGridLines(boolean grid) {
    getLock();
    try {
      view.getViewInfoLazy().setShowGridlines(grid);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets whether the horizontal scroll bar is shown. Valid values are 0 to 2.
   *
   * @param value The scroll bar mode.
   * @exception F1Exception
   */
  public void setShowHScrollBar(short value) throws F1Exception {
    // Only 0..2 is accepted. The mode is stored through setBorderStyle, which getShowHScrollBar
    // reads.
    if ((value < 0) || (value > 2))
      throw new F1Exception((short) 2);
    getLock();
    try {
      view.getViewInfoLazy().setBorderStyle(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets whether the outlines are displayed.
   *
   * @param outlines True to show outlines, false to hide them.
   */
  public void setShowOutlines(boolean outlines) {
    getLock();
    try {
      view.getViewInfoLazy().setShowOutlines(outlines);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets whether the row headers are displayed.
   *
   * @param row True to show row headers, false to hide them.
   */
  public void setShowRowHeading(boolean row) {
    getLock();
    try {
      view.getViewInfoLazy().setShowRowHeading(row);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the display type of the selection(s).
   *
   * @param mode The selection mode.
   * @exception F1Exception
   */
  public void setShowSelections(short mode) throws F1Exception {
    // Only 0..2 is accepted, and the mode is stored through setBorderWidth.
    if ((mode < 0) || (mode > 2))
      throw new F1Exception((short) 2);
    getLock();
    try {
      view.getViewInfoLazy().setBorderWidth(mode);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets whether the sheet tabs are shown. Valid values are 0 to 2.
   *
   * @param value The tab mode.
   * @exception F1Exception
   */
  public void setShowTabs(short value) throws F1Exception {
    // Only 0..2 is accepted, and the mode is stored in the book state.
    if ((value < 0) || (value > 2))
      throw new F1Exception((short) 2);
    getLock();
    try {
      view.getBookState().setShowTabs(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets whether the type markers are shown for the cells within the
   * view.
   *
   * @param value True to show type markers.
   */
  public void setShowTypeMarkers(boolean value) {
    getLock();
    try {
      view.getBookState().setShowTypeMarkers(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets whether the vertical scroll bar is shown. Valid values are 0 to 2.
   *
   * @param value The scroll bar mode.
   * @exception F1Exception
   */
  public void setShowVScrollBar(short value) throws F1Exception {
    // Only 0..2 is accepted. The mode is stored through setBorderColor, which getShowVScrollBar
    // reads.
    if ((value < 0) || (value > 2))
      throw new F1Exception((short) 2);
    getLock();
    try {
      view.getViewInfoLazy().setBorderColor(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets whether the cells with zero values are displayed in the view.
   *
   * @param zero True to show cells with zero values.
   */
  public void setShowZeroValues(boolean zero) {
    getLock();
    try {
      view.getViewInfoLazy().setShowZeroValues(zero);
    } finally {
      releaseLock();
    }
  }

  /**
   * Set the cells in the given range based on tab-delimited input text.
   *
   * @param row The row of the first cell in the range.
   * @param col The column of the first cell in the range.
   * @param forceString Whether to force the values as strings.
   * @param text The tab-delimited input text.
   * @return A reference range containing the modified cells.
   * @exception F1Exception
   */
  public RangeRef setTabbedText(int row, int col, boolean forceString, String text)
    throws F1Exception {
    // The RangeRef starts at (row, col) and is handed to setEntriesFromText before being returned,
    // so the caller gets the same object the sheet received.
    if ((row < 0) || (row > 0x3fffffff) || (col < 0) || (col > 0x7fff))
      throw new F1Exception((short) 7);
    getLock();
    try {
      SheetImpl sheet = (SheetImpl)view.getSheet();
      RangeRef ref = new RangeRef(row, col, sheet);
      sheet.setEntriesFromText(text, ref, forceString);
      return ref;
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the cell on the given sheet with the specified contents, either
   * a formula or a constant value. For example, to enter the formula
   * (a1+a2)*2 into B2 of the first sheet, enter:
   * <code>
   * setText(0, 1, 1, "=(a1+a2)*2")
   * </code>
   *
   * @param sheetNum The number of the sheet containing the cell.
   * @param row The cell row number.
   * @param col The cell column number.
   * @param text The contents of the cell.
   * @exception F1Exception
   */
  public void setText(int sheetNum, int row, int col, String text) throws F1Exception {
    // getValidSheet checks the index (2) and then the coordinates (7).
    getLock();
    try {
      Sheet sheet = getValidSheet(sheetNum, row, col);
      sheet.setText(row, col, text);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the cell with the specified contents, either a formula or a
   * constant value. For example, to enter the formula (a1+a2)*2 into
   * B2, enter:
   * <code>
   * setText(1, 1, "=(a1+a2)*2")
   * </code>
   *
   * @param row The cell row number.
   * @param col The cell column number.
   * @param text The contents of the cell.
   * @exception F1Exception
   */
  public void setText(int row, int col, String text) throws F1Exception {
    // Goes through the cell writer, like setCellText.
    if ((row < 0) || (row > 0x3fffffff) || (col < 0) || (col > 0x7fff))
      throw new F1Exception((short) 7);
    getLock();
    try {
      editor.getCellWriter().setCellText(row, col, text);
    } finally {
      releaseLock();
    }
  }

  public void setTextSelection(int start, int end) throws F1Exception {
    getLock();
    try {
      view.setEditSelection(start, end);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the top-left corner of the row and column headers in the active
   * sheet to selected.
   *
   * @param value True to select the headers, false to unselect.
   */
  public void setTopLeftHeaderSelected(boolean value) {
    getLock();
    try {
      view.getSelectionModel().setCellsChanged(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the text in the top-left corner of the row and column headers in
   * the active sheet.
   *
   * @param text The corner text.
   * @exception F1Exception
   */
  public void setTopLeftText(String text) throws F1Exception {
    // The 255-character limit (code 25) is checked before locking; null is allowed.
    if (text != null && text.length() > 0xff)
      throw new F1Exception((short) 25);
    getLock();
    try {
      editor.getCellWriter().setTopLeftText(text);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the row of the cell displayed in the top row of the active sheet.
   *
   * @param row The row number, from 0-1073741823.
   * @exception F1Exception
   */
  public void setTopRow(int row) throws F1Exception {
    if ((row < 0) || (row > 0x3fffffff))
      throw new F1Exception((short) 7);
    getLock();
    try {
      view.setCursorRow(row);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the zoom magnification value for the active sheet. The zoom
   * magnification value is an integer ranging from 10 to 400.
   *
   * @param value The zoom magnification of the sheet.
   * @exception F1Exception
   */
  public void setViewScale(int value) throws F1Exception {
    // The zoom must be within 10..400, so 401 raises 2.
    if ((value < 10) || (value > 400))
      throw new F1Exception((short) 2);
    getLock();
    try {
      view.getViewInfoLazy().setZoom(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the workbook's name.
   *
   * @param name A String containing the workbook's name.
   */
  public void setWorkbookName(String name) {
    getLock();
    try {
      view.getBook().setName(name);
    } finally {
      releaseLock();
    }
  }

  /**
   * Scrolls the active cell to the visible area.
   *
   * @exception F1Exception
   */
  public void showActiveCell() throws F1Exception {
    // getRow and getCol each require a selection (35) and take the lock again; the view is then
    // asked to make that cell visible.
    getLock();
    try {
      view.ensureCellVisible(getRow(), getCol());
    } finally {
      releaseLock();
    }
  }

  /**
   * Sorts a specified range by the given keys. The keys are specified as
   * column offsets relative to the beginning of the first column in the range.
   *
   * @param row1 The first row number.
   * @param col1 The first column number.
   * @param row2 The last row number.
   * @param col2 The last column number.
   * @param headers The headers flag.
   * @param keys The array of sort keys as column offsets.
   * @exception F1Exception
   */
  public void sort(int row1, int col1, int row2, int col2, boolean headers, int[] keys)
    throws F1Exception {
    // The corners are checked before locking (7); keys are handed to the sheet as given.
    if ((row1 < 0) || (row2 > 0x3fffffff) ||
      (col1 < 0) || (col2 > 0x7fff) ||
      (row1 > row2) || (col1 > col2)) {
      throw new F1Exception((short) 7);
    }
    getLock();
    try {
      view.getSheet().sort(row1, col1, row2, col2, headers, keys);
    } finally {
      releaseLock();
    }
  }

  /**
   * Takes up to three keys, and the first zero ends the list.
   */
  public void sort3(int row1, int col1, int row2, int col2, boolean headers,
    int key1, int key2, int key3) throws F1Exception {
    if ((row1 < 0) || (row2 > 0x3fffffff) ||
      (col1 < 0) || (col2 > 0x7fff) ||
      (row1 > row2) || (col1 > col2)) {
      throw new F1Exception((short) 7);
    }
    getLock();
    try {
      int[] keys = new int[] { key1, key2, key3 };
      int nKeys;
      // Example: keys 2, 0, 5 give nKeys 1, so only key 2 is used, while 1, 2, 3 give nKeys 3.
      for (nKeys = 0; nKeys < 3; nKeys++)
        if (keys[nKeys] == 0)
          break;
      SheetImpl sheet = (SheetImpl)view.getSheet();
      sheet.sortRange(row1, col1, row2, col2, headers, keys, nKeys);
    } finally {
      releaseLock();
    }
  }

  /**
   * Begin making edits to the active cell.
   */
  public void startEdit(boolean keepFocus, boolean fromKeyboard, boolean jumpSelectStart) {
    // The extra arguments 0 and null are fixed here.
    getLock();
    try {
      editor.beginEdit(keepFocus, fromKeyboard, jumpSelectStart, 0, null);
    } finally {
      releaseLock();
    }
  }

  public void swapWorkbooks(BookModel book2) {
  }

  public void transactCommit() throws F1Exception {
    getLock();
    try {
      ((BookImpl)view.getBook()).popStackedBook();
    } finally {
      releaseLock();
    }
  }

  public void transactRollback() throws F1Exception {
    getLock();
    try {
      ((BookImpl)view.getBook()).commitStackedBook();
    } finally {
      releaseLock();
    }
  }

  /**
   * Saves the view bounds, then pushes a copy of the book onto its stack, both under one lock.
   */
  public void transactStart() throws F1Exception {
    getLock();
    try {
      saveViewInfo();
      ((BookImpl)view.getBook()).pushBookCopy();
    } finally {
      releaseLock();
    }
  }

  /**
   * Converts twips to character width.
   *
   * @param width The width in twips to convert.
   * @return The converted width in character width units.
   */
  public int twipsToCharWidth(int width) throws F1Exception {
    getLock();
    try {
      // The book's width of '0', measured once (no painted view needed).
      return ((BookImpl) view.getBook()).convertColumnWidth(width, false);
    } finally {
      releaseLock();
    }
  }

  /**
   * Determines the row and column index at the specified location.
   *
   * @param x The horizontal position in twips.
   * @param y The vertical position in twips.
   * @return The row and column index at the specified location.
   */
  public CellRef twipsToRC(int x, int y) {
    // The view fills the CellLocator from the point, and a new CellRef is built from its row and
    // column.
    getLock();
    try {
      CellLocator hint = new CellLocator();
      view.scrollToPoint(x, y, hint);
      return new CellRef(hint.getRow(), hint.getCol());
    } finally {
      releaseLock();
    }
  }

  /**
   * Saves a range from a range of sheets to the output stream. The stream is not
   * closed. The delimiting characters depend on the option.
   *
   * @param out The output stream.
   * @param sheet1 The first sheet to save.
   * @param r1 The first row to save.
   * @param c1 The first column to save.
   * @param sheet2 The last sheet to save.
   * @param r2 The last row to save.
   * @param c2 The last column to save.
   * @param option Comma-delimited (3) or tab-delimited (6).
   * @exception IOException Error writing to the output stream.
   * @exception F1Exception
   */
  public void write(
    OutputStream out,
    int sheet1, int r1, int c1,
    int sheet2, int r2, int c2, short option)
    throws IOException, F1Exception {
    // Only option 3 or 6 is accepted (2 otherwise). The corners are checked next (7), and the
    // sheet range under the lock (2).
    boolean saveAsCSV =
      option == 3;
    boolean saveAsTBS =
      option == 6;
    if (!saveAsCSV && !saveAsTBS)
      throw new F1Exception((short) 2);
    if ((r1 < 0) || (r2 > 0x3fffffff) || (c1 < 0) || (c2 > 0x7fff) ||
      (r1 > r2) || (c1 > c2)) {
      throw new F1Exception((short) 7);
    }
    getLock();
    try {
      checkSheetRange(sheet1, sheet2);
      // Each sheet from sheet1 to sheet2 writes the same cell box to the same stream in turn, in
      // the group's charset; saveAsTBS is true for option 6.
      for (int i = sheet1; i <= sheet2; i++) {
        SheetImpl sheet = (SheetImpl)view.getBook().getSheet(i);
        sheet.writeText(r1, c1, r2, c2,
          saveAsTBS, out, null,
          getBook().getGroup().getCharset());
      }
    } finally {
      releaseLock();
    }
  }

  /**
   * The file type is checked by checkFlagValue before locking, and the active sheet is passed
   * along with the stream.
   */
  public void write(OutputStream out, short fileType) throws IOException, F1Exception {
    checkFlagValue(fileType);
    getLock();
    try {
      view.getBook().write(view.getSheet(), out, fileType);
    } finally {
      releaseLock();
    }
  }

  /**
   * Saves a range of cells from a range of sheets as a comma-delimited or
   * tab-delimited text file. If writing fails, the file is deleted.
   *
   * @param path The path and file name to save.
   * @param sheet1 The first sheet to save.
   * @param r1 The first row to save.
   * @param c1 The first column to save.
   * @param sheet2 The last sheet to save.
   * @param r2 The last row to save.
   * @param c2 The last column to save.
   * @param flag Comma-delimited (3) or tab-delimited (6).
   * @exception IOException
   * @exception F1Exception
   *
   */
  public void write(String path, int sheet1, int r1, int c1,
    int sheet2, int r2, int c2, short flag)
    throws IOException, F1Exception {
    // The file is opened first. If write throws, out is still non-null in the finally, so the
    // stream is closed and deleteFile(path) runs.
    FileOutputStream out = new FileOutputStream(path);
    try {
      write(out, sheet1, r1, c1, sheet2, r2, c2, flag);
      out.close();
      // Clearing out marks success, so the finally neither closes the stream again nor deletes the
      // file.
      out = null;
    } finally {
      if (out != null) {
        out.close();
        deleteFile(path);
      }
    }
  }

  /**
   * Writes the book to the named file in the given format.
   *
   * @param fileType The type of file.
   * @exception IOException
   * @exception F1Exception
   */
  public void write(String fileName, short fileType) throws IOException, F1Exception {
    // The file type is checked before locking, and the active sheet is passed to the book's write.
    checkFlagValue(fileType);
    getLock();
    try {
      view.getBook().write(view.getSheet(), fileName, fileType);
    } finally {
      releaseLock();
    }
  }

  /**
   * Returns the book written to a byte array.
   *
   * @return The written book.
   * @exception IOException
   * @exception F1Exception
   */
  public byte[] writeToBlob() throws IOException, F1Exception {
    // Writes the whole book to a byte array under the lock.
    getLock();
    try {
      return view.getBook().writeToBlob();
    } finally {
      releaseLock();
    }
  }
  
  /**
   * Takes the url address to write a range of cells from a range of sheets to a file on a server via HTTP. The servlet
   * "f1j_writeurl" must be installed on the destination web server.
   *
   * @param url The destination URL to save the workbook.
   * @param sheet1 The first sheet to save.
   * @param r1 The first row to save.
   * @param c1 The first column to save.
   * @param sheet2 The last sheet to save.
   * @param r2 The last row to save.
   * @param c2 The last column to save.
   * @param flag Comma-delimited (3) or tab-delimited (6).
   * @exception MalformedURLException Invalid URL supplied.
   * @exception IOException Error writing to the output stream.
   * @exception F1Exception
   */
  public void writeURL(String url,
    int sheet1, int r1, int c1, int sheet2, int r2, int c2, short flag)
    throws MalformedURLException, IOException, F1Exception {
    // The target keeps the URL's protocol, host and port, but its path becomes the servlet path
    // with the original file part as the file parameter. For example, a file part /dir/a.csv gives
    // /servlet/f1j_writeurl?file=/dir/a.csv.
    URL rawURL = new URL(url);
    String cgiFile =
      "/servlet/f1j_writeurl?file=" +
      rawURL.getFile();
    URL cgiURL = new URL(
      rawURL.getProtocol(),
      rawURL.getHost(),
      rawURL.getPort(),
      cgiFile);
    HttpPostChannel c = new HttpPostChannel(cgiURL);
    writeToConnection(c, sheet1, r1, c1, sheet2, r2, c2, flag);
  }
  
  /**
   * Takes the host address, port number, default directory path, and filename to write a range of cells from a range of sheets to a file on a server via HTTP.
   *
   * @param hostAddress The host address.
   * @param portNum The destination port number.
   * @param defaultDirectory The path of the destination to save the workbook.
   * @param filename The workbook to save.
   * @param sheet1 The first sheet to save.
   * @param r1 The first row to save.
   * @param c1 The first column to save.
   * @param sheet2 The last sheet to save.
   * @param r2 The last row to save.
   * @param c2 The last column to save.
   * @param flag Comma-delimited (3) or tab-delimited (6).
   * @exception MalformedURLException Invalid URL parameters supplied.
   * @exception IOException Error writing to the output stream.
   * @exception F1Exception
   */
  public void writeURL(String hostAddress, int portNum, String defaultDirectory, String filename,
    int sheet1, int r1, int c1, int sheet2, int r2, int c2, short flag)
    throws MalformedURLException, IOException, F1Exception {
    // The query "?file=" plus the filename is handed to the channel together with the host, port
    // and directory.
    HttpPostChannel c = new HttpPostChannel(
      hostAddress, portNum, defaultDirectory, "?file=" + filename);
    writeToConnection(c, sheet1, r1, c1, sheet2, r2, c2, flag);
  }

  /**
   * Takes the host address, port number, default directory path, and filename to write the specified type of file to a server via HTTP.
   *
   * @param hostAddress The host address.
   * @param portNum The destination port number.
   * @param defaultDirectory The path of the destination to save the workbook.
   * @param filename The workbook to save.
   * @param fileType The saved file format. 
   * @exception MalformedURLException Invalid URL parameters supplied.
   * @exception IOException Error writing to the output stream.
   * @exception F1Exception
   */
  public void writeURL(String hostAddress, int portNum, String defaultDirectory, String filename, short fileType)
     throws MalformedURLException, IOException, F1Exception {
    // The file type is checked first; the book then writes itself through its own writeURL with
    // the active sheet.
    checkFlagValue(fileType);
    getLock();
    try {
      ((BookImpl)view.getBook()).writeURL(view.getSheet(), hostAddress, portNum, defaultDirectory, filename, fileType);
    } finally {
      releaseLock();
    }
  }
  
  /**
   * Takes the url address and file type to write the book to a server via HTTP.
   *
   * @param url The destination URL to save the workbook.
   * @param fileType The saved file format. 
   * @exception MalformedURLException Invalid URL supplied.
   * @exception IOException Error writing to the output stream.
   * @exception F1Exception
   */
  public void writeURL(String url, short fileType)
     throws MalformedURLException, IOException, F1Exception {
    checkFlagValue(fileType);
    getLock();
    try {
      ((BookImpl)view.getBook()).writeURL(view.getSheet(), url, fileType);
    } finally {
      releaseLock();
    }
  }

  /**
   * Saves a range from a range of sheets to a URL.
   *
   * @param url The destination URL to save the workbook.
   * @param sheet1 The first sheet to save.
   * @param r1 The first row to save.
   * @param c1 The first column to save.
   * @param sheet2 The last sheet to save.
   * @param r2 The last row to save.
   * @param c2 The last column to save.
   * @param flag Comma-delimited (3) or tab-delimited (6).
   * @exception IOException Error writing to the output stream.
   * @exception F1Exception
   */
  public void writeURL(URL url,
    int sheet1, int r1, int c1, int sheet2, int r2, int c2, short flag)
    throws IOException, F1Exception {
    // Posts straight to the given URL, without the servlet path.
    HttpPostChannel c = new HttpPostChannel(url);
    writeToConnection(c, sheet1, r1, c1, sheet2, r2, c2, flag);
  }

  /**
   * Saves the book to a URL. The saved format depends on the given type.
   *
   * @param url The destination URL to save the workbook.
   * @param fileType The saved file format.
   * @exception IOException Error writing to the output stream.
   * @exception F1Exception
   */
  public void writeURL(URL url, short fileType)
    throws IOException, F1Exception {
    checkFlagValue(fileType);
    getLock();
    try {
      ((BookImpl)view.getBook()).writeURL(view.getSheet(), url, fileType);
    } finally {
      releaseLock();
    }
  }

  /**
   * Writes the delimited text into the channel's output, then reads the reply string. closeOutput
   * runs whether or not either step fails.
   */
  private void writeToConnection(HttpPostChannel com,
    int sheet1, int r1, int c1, int sheet2, int r2, int c2, short flag)
    throws IOException, F1Exception {
    try {
      write(com.getOutput(), sheet1, r1, c1, sheet2, r2, c2, flag);
      com.readString();
    } finally {
      com.closeOutput();
    }
  }
}
