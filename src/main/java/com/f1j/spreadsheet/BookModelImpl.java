package com.f1j.spreadsheet;

import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.TextBuffer;

import java.awt.Point;
import java.net.URL;

/**
 * Every mutating call takes the model lock, validates, and delegates to the View, ViewState or
 * Sheet. Rows run 0 to 1073741823 and columns 0 to 32767. Bad coordinates raise F1Exception 7, and
 * bad indexes or option values raise 2.
 */
public class BookModelImpl extends Obj implements BookModel {
   transient View view;
   transient ViewState viewState;
   /**
    * Reused by formatRCNr for each call.
    */
   transient ResettableCharBuffer clearbuf = new ResettableCharBuffer();
   transient CellRange rg = new CellRange();
   /**
    * Matched against other open models in attachOpenModel.
    */
   transient String fileName;

   public BookModelImpl() {
      this((Book)null);
   }

   public BookModelImpl(Book book) {
      this(book, (Group)null);
   }

   public BookModelImpl(Book book, Group group) {
      if (book == null) {
         // With no book supplied, a new one is created in the given group, which may be null.
         book = new BookImpl(group);
      }

      // The book lock is held while the View and ViewState are built and linked to each other, and
      // it is released even if construction fails.
      book.getLock();

      try {
         View view = new View(book, (View)null);
         ViewState state = new ViewState(view);
         view.setViewState(state);
         this.init(view, state);
      } finally {
         book.releaseLock();
      }

   }

   /**
    * No lock is taken here. The caller supplies a view and a state that already belong together.
    */
   public BookModelImpl(View view, ViewState state) {
      this.init(view, state);
   }

   public final CellEditor getEditor() {
      return this.viewState.getCellEditor();
   }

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

   public GRObject addObject(short type, double x1, double y1, double x2, double y2) throws F1Exception {
      this.getLock();

      GRObject object;
      try {
         // pictures and polygons have their own methods
         if (!GRObject.isValidObjectType(type) || type == 9 || type == 8) {
            throw new F1Exception((short)37);
         }

         object = this.view.getSheet().addGRObject(type, x1, y1, x2, y2);
      } finally {
         this.releaseLock();
      }

      return object;
   }

   public void addPageBreak() throws F1Exception {
      this.getLock();

      try {
         this.checkSelection();
         // A break is added only in a direction where the active cell is past row 0 or column 0,
         // so one call may add a row break, a column break, both, or neither.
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

   public GRObject addPolygon(double x1, double y1, double x2, double y2, Point[] points, boolean closed) throws F1Exception {
      this.getLock();

      GRObject polygon;
      try {
         polygon = this.view.getSheet().addGRObject((short)9, x1, y1, x2, y2);
         // The flag is cleared only after setPoints returns, so any exception or error from it
         // removes the polygon in the finally block and still propagates to the caller.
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

   public void addSelection(int row1, int col1, int row2, int col2) throws F1Exception {
      // Because row1 <= row2 and col1 <= col2 are also required, checking only row1 and col1
      // against 0 and only row2 and col2 against the maxima keeps all four in range.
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

   public void addSelection(GRObject object) {
      this.getLock();

      try {
         this.view.getSelectionModel().addObject(object);
      } finally {
         this.releaseLock();
      }

   }

   public void attach(Book book) {
      this.getLock();

      try {
         // The current view bounds are saved before another book replaces the one shown.
         this.view.saveViewBounds();
         this.view.openBook(book);
      } finally {
         this.releaseLock();
      }

   }

   public void attach(BookModel model) {
      this.getLock();

      try {
         this.view.saveViewBounds();
         this.view.openBook(model.getBook());
      } finally {
         this.releaseLock();
      }

   }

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
      // Books in the shared cache are scanned, skipping the current one. The first listener that
      // is a BookModel with a matching non-null file name wins. If this model's fileName is null,
      // equals never matches and the method returns false. The name argument is not consulted.
      BookImpl current = (BookImpl)this.view.getBook();

      for(int i = 0; i < ((ObjArrayList)current.cache).size; ++i) {
         BookImpl book = current.cache.getBook(i);
         if (book != current) {
            for(int j = 0; j < book.getBookListenerCount(); ++j) {
               ChangeTracker listener = book.getBookListener(j);
               if (listener instanceof BookModel) {
                  BookModel model = (BookModel)listener;
                  if (model.getFileName() != null && model.getFileName().equals(this.fileName)) {
                     this.attach(model);
                     return true;
                  }
               }
            }
         }
      }

      return false;
   }

   public final Book getUnderlyingBook() {
      return this.view.getBook();
   }

   public void cancelEdit() {
      this.getLock();

      try {
         this.viewState.cancelEdit();
      } finally {
         this.releaseLock();
      }

   }

   public int charWidthToTwips(int chars) throws F1Exception {
      this.getLock();

      int twips;
      try {
         twips = this.view.getLayout().metrics.charWidthToTwips(chars, true);
      } finally {
         this.releaseLock();
      }

      return twips;
   }

   void checkSelection() throws F1Exception {
      if (this.view.getSelectionModel().size() == 0) {
         throw new F1Exception((short)35);
      }
   }

   /**
    * This rejects only an empty selection, exactly like checkSelection. A selection of several
    * ranges passes.
    */
   void checkSingleSelection() throws F1Exception {
      if (this.view.getSelectionModel().size() == 0) {
         throw new F1Exception((short)35);
      }
   }

   void checkAutoFillIndex(int index) throws F1Exception {
      if (index < 0 || index >= this.getAutoFillItemsCount()) {
         throw new F1Exception((short)2);
      }
   }

   void checkFlagValue(short flag) throws F1Exception {
      // Only values 3, 4, 5, 6, 11, 12 and 13 are accepted.
      if (flag != 5 && flag != 12 && flag != 13 && flag != 4 && flag != 11 && flag != 3 && flag != 6) {
         throw new F1Exception((short)2);
      }
   }

   public void checkRecalc() {
      this.getLock();

      try {
         this.view.getBook().checkRecalc();
      } finally {
         this.releaseLock();
      }

   }

   public Sheet checkSheet(int sheetIndex) throws F1Exception {
      if (sheetIndex >= 0 && sheetIndex < this.view.getBook().getSheetCount()) {
         return this.view.getBook().getSheet(sheetIndex);
      } else {
         throw new F1Exception((short)2);
      }
   }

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

   public void checkSheetRange(int first, int last) throws F1Exception {
      // The empty branch is the passing case. Code 2 is thrown unless 0 <= first <= last < sheet
      // count, so a book with no sheets always fails.
      if (first >= 0 && last < this.view.getBook().getSheetCount() && first <= last) {
      } else {
         throw new F1Exception((short)2);
      }
   }

   public void clearRange(int row1, int col1, int row2, int col2, short clearType) throws F1Exception {
      if (row1 >= 0 && row2 <= 1073741823 && col1 >= 0 && col2 <= 32767 && row1 <= row2 && col1 <= col2) {
         this.getLock();

         try {
            // The clear type is checked inside the try, so the lock is still released when it
            // throws.
            if (clearType < 1 || clearType > 3) {
               throw new F1Exception((short)2);
            }

            this.viewState.getCellEditor().applyRangeFull(row1, col1, row2, col2, false, (short)6, clearType, true);
         } finally {
            this.releaseLock();
         }

      } else {
         throw new F1Exception((short)7);
      }
   }

   public void copyAll(BookModel model) throws F1Exception {
      this.getLock();

      try {
         this.view.copyFrom(((BookModelImpl)model.getBookModelImpl()).view);
      } finally {
         this.releaseLock();
      }

   }

   public void copyAllToBook(Book book) throws F1Exception {
      this.getLock();

      try {
         book.copyAll(this.view.getBook());
         book.getBookViewInfo().copyFrom(this.getBookViewInfo());
         // The current sheet's view settings go to the sheet with the same index in the target
         // book.
         book.getSheet(this.getSheet()).setViewInfo(this.getSheetViewInfo());
      } finally {
         this.releaseLock();
      }

   }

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

   public void copyRange(int sheetIndex, int row1, int col1, int row2, int col2, BookModel model, int modelSheetIndex, int modelRow1, int modelCol1, int modelRow2, int modelCol2) throws F1Exception {
      // Copies with the default flags 7.
      this.copyRange(sheetIndex, row1, col1, row2, col2, model, modelSheetIndex, modelRow1, modelCol1, modelRow2, modelCol2, (short)7);
   }

   public void copyRange(int sheetIndex, int row1, int col1, int row2, int col2, BookModel model, int modelSheetIndex, int modelRow1, int modelCol1, int modelRow2, int modelCol2, short flags) throws F1Exception {
      this.getLock();

      try {
         // Sheet indexes are checked before coordinates, so a bad sheet reports code 2 even when
         // the coordinates are also out of range.
         Sheet sheet = this.checkSheet(sheetIndex);
         Sheet modelSheet = model.checkSheet(modelSheetIndex);
         if (row1 >= 0 && row2 <= 1073741823 && col1 >= 0 && col2 <= 32767 && row1 <= row2 && col1 <= col2) {
            if (modelRow1 >= 0 && modelRow2 <= 1073741823 && modelCol1 >= 0 && modelCol2 <= 32767 && modelRow1 <= modelRow2 && modelCol1 <= modelCol2) {
               CellRange range = new CellRange(row1, col1, row2, col2);
               CellRange modelRange = new CellRange(modelRow1, modelCol1, modelRow2, modelCol2);
               // bring the other book up to date before its values are copied
               if ((flags & 3) == 2) {
                  Book modelBook = modelSheet.getBook();
                  if (modelBook.isAutoRecalc()) {
                     modelBook.checkRecalc();
                  }
               }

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

   public void copyRange(int row1, int col1, int row2, int col2, BookModel model, int modelRow1, int modelCol1, int modelRow2, int modelCol2) throws F1Exception {
      // Copies with the default flags 7.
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
               // When copying within this model, the cell editor does the work. Otherwise the
               // source model's lock is taken inside this one, always in that order, and the
               // source is that model's current sheet.
               if (this == model) {
                  this.viewState.getCellEditor().applyBetween(range, modelRange, (short)6, false, flags);
               } else {
                  model.getLock();

                  try {
                     modelSheet = model.getBook().getSheet(model.getSheet());
                     // Same rule as the other overload. A recalc happens only when bit 1 is set
                     // and bit 0 is clear, so flags 2 or 6 recalc but the default 7 does not.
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

   public void deleteAutoFillItems(int index) throws F1Exception {
      this.getLock();

      try {
         this.checkAutoFillIndex(index);
         this.view.getBook().getAutoFiller().deleteItems(index);
      } finally {
         this.releaseLock();
      }

   }

   public void deleteDefinedName(String name) throws F1Exception {
      this.getLock();

      try {
         this.view.getBook().deleteDefinedName(name);
      } finally {
         this.releaseLock();
      }

   }

   public void deleteRange(int row1, int col1, int row2, int col2, short shift) throws F1Exception {
      if (row1 >= 0 && row2 <= 1073741823 && col1 >= 0 && col2 <= 32767 && row1 <= row2 && col1 <= col2) {
         if (shift >= 1 && shift <= 4) {
            this.getLock();

            try {
               this.viewState.getCellEditor().deleteCells(row1, col1, row2, col2, shift, null);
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

   public void deleteSheets(int index, int count) throws F1Exception {
      this.getLock();

      try {
         // Sheets index through index + count - 1 must exist. For example, index 2 and count 3
         // cover sheets 2 to 4. A count of 0 or less gives last < first, which fails with code 2.
         this.checkSheetRange(index, index + count - 1);
         this.view.getBook().deleteSheets(index, count);
      } finally {
         this.releaseLock();
      }

   }


   public void editCopyDown() throws F1Exception {
      this.getLock();

      try {
         this.viewState.getCellEditor().copyDown();
      } finally {
         this.releaseLock();
      }

   }

   public void editCopyRight() throws F1Exception {
      this.getLock();

      try {
         this.viewState.getCellEditor().copyRight();
      } finally {
         this.releaseLock();
      }

   }

   public void editDelete(short shift) throws F1Exception {
      if (shift >= 1 && shift <= 4) {
         this.getLock();

         try {
            if (this.viewState.hasProtectedSheet()) {
               throw new F1Exception((short)30);
            }

            // A protected sheet (code 30) is reported before a selection that is not exactly one
            // range (code 14).
            if (this.view.getSelectionModel().size() != 1) {
               throw new F1Exception((short)14);
            }

            CellRange range = this.view.getSelectionModel().getRange(0);
            this.viewState.getCellEditor().deleteCells(range.firstRow, range.firstCol, range.lastRow, range.lastCol, shift, null);
         } finally {
            this.releaseLock();
         }

      } else {
         throw new F1Exception((short)2);
      }
   }

   public void editDeleteSheets() throws F1Exception {
      this.getLock();

      try {
         int[] sheets = new int[2];
         this.viewState.getVisibleSheetRange(sheets);
         // The array holds the first and last visible sheet, so sheets 1 to 3 give a count of 3.
         this.deleteSheets(sheets[0], sheets[1] - sheets[0] + 1);
      } finally {
         this.releaseLock();
      }

   }

   public void editInsert(short shift) throws F1Exception {
      // the direction is validated without the extra flag bits 0x30
      short direction = (short)(shift & -49);
      if (direction >= 1 && direction <= 4) {
         this.getLock();

         try {
            if (this.viewState.hasProtectedSheet()) {
               throw new F1Exception((short)30);
            }

            if (this.view.getSelectionModel().size() != 1) {
               throw new F1Exception((short)14);
            }

            CellRange range = this.view.getSelectionModel().getRange(0);
            // The unmasked shift goes to insertCells, so the 0x30 flag bits reach the editor even
            // though only the low bits were validated.
            this.viewState.getCellEditor().insertCells(range.firstRow, range.firstCol, range.lastRow, range.lastCol, shift, null);
         } finally {
            this.releaseLock();
         }

      } else {
         throw new F1Exception((short)2);
      }
   }

   public void editInsertSheets() throws F1Exception {
      this.getLock();

      try {
         int[] sheets = new int[2];
         this.viewState.getVisibleSheetRange(sheets);
         this.view.getBook().insertSheets(sheets[0], sheets[1] - sheets[0] + 1);
         // After insertion, the view moves to the first of the new sheets.
         this.setSheet(sheets[0]);
      } finally {
         this.releaseLock();
      }

   }

   public void endEdit() throws F1Exception {
      this.getLock();

      try {
         this.viewState.finishEdit(true, false);
      } finally {
         this.releaseLock();
      }

   }

   public String errorNumberToText(short error) throws F1Exception {
      return this.getErrorText(error, this.getBook().getGroup().getLcid());
   }

   public String getErrorText(short error, int lcid) throws F1Exception {
      // Only error numbers 0 to 64 have text, and anything else gives code 2.
      if (error >= 0 && error <= 64) {
         return F1Exception.getMessage(error, this.getBook().getGroup(), lcid);
      } else {
         throw new F1Exception((short)2);
      }
   }

   public void filePrint(boolean showDialog) throws F1Exception {
      this.filePrint(showDialog, (Object)null);
   }

   public void filePrint(boolean showDialog, Object context) throws F1Exception {
      (new PrintJob(this.view, false, context)).startPrint(showDialog);
   }

   public void filePrintPreview() throws F1Exception {
      (new PrintJob(this.view, true, (Object)null)).startPrint(false);
   }

   public FindReplaceInfo find(String text, int flags) throws F1Exception {
      this.getLock();

      FindReplaceInfo info;
      try {
         this.checkSingleSelection();
         // find, findFirst and findNext differ only in the two booleans they pass, and all three
         // require a non-empty selection.
         info = (new FindReplaceInfo(this.view.getSelectionModel())).find(text, flags, false, false);
      } finally {
         this.releaseLock();
      }

      return info;
   }

   public FindReplaceInfo findFirst(int sheet1, int row1, int col1, int sheet2, int row2, int col2, String text, int flags) throws F1Exception {
      if (row1 >= 0 && row2 <= 1073741823 && col1 >= 0 && col2 <= 32767 && row1 <= row2 && col1 <= col2) {
         this.getLock();

         FindReplaceInfo info;
         try {
            this.checkSheetRange(sheet1, sheet2);
            BookImpl book = (BookImpl)this.view.getBook();
            // Coordinates are validated before the lock is taken, and the sheet range is validated
            // after.
            info = (new FindReplaceInfo(book, sheet1, row1, col1, sheet2, row2, col2)).find(text, flags, true, false);
         } finally {
            this.releaseLock();
         }

         return info;
      } else {
         throw new F1Exception((short)7);
      }
   }

   public FindReplaceInfo findFirst(int row1, int col1, int row2, int col2, String text, int flags) throws F1Exception {
      this.getLock();

      FindReplaceInfo info;
      try {
         // The lock is already held when the nested findFirst takes it again. Both ends of the
         // search use the current sheet.
         info = this.findFirst(this.getSheet(), row1, col1, this.getSheet(), row2, col2, text, flags);
      } finally {
         this.releaseLock();
      }

      return info;
   }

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

   public FindReplaceInfo findNext(String text, int flags, FindReplaceInfo previous) {
      this.getLock();

      FindReplaceInfo info;
      try {
         // On a match, the same FindReplaceInfo passed in is returned rather than a new one. When
         // no further match is found, null is returned.
         info = previous.find(text, flags, false, true) == null ? null : previous;
      } finally {
         this.releaseLock();
      }

      return info;
   }

   public void flushModifiedEvents() {
      this.getLock();

      try {
         this.view.checkModified();
      } finally {
         this.releaseLock();
      }

   }

   // Builds an A1-style reference, with '$' markers when absolute.
   public String formatRCNr(int row, int col, boolean absolute) throws F1Exception {
      if (row >= 0 && row <= 1073741823 && col >= 0 && col <= 32767) {
         this.getLock();

         String result;
         try {
            // clearbuf is shared scratch space, so it is cleared and filled only under the lock,
            // and the text is copied out with toString before the lock is released.
            this.clearbuf.clear();
            TextBuffer buf = this.clearbuf;
            if (absolute) {
               buf.append('$');
            }

            ColumnLabelWriter.appendColumnLabel(col, buf);
            if (absolute) {
               buf.append('$');
            }

            // Rows are zero-based, so row 4 prints as 5. With absolute set, a '$' precedes both
            // the column label and the row number.
            buf.append(row + 1);
            result = buf.toString();
         } finally {
            this.releaseLock();
         }

         return result;
      } else {
         throw new F1Exception((short)7);
      }
   }

   public RangeRef formulaToRangeRef(String formula) throws F1Exception {
      this.getLock();

      RangeRef ref;
      try {
         RangeList ranges = this.view.getRegion(formula, this.getBook().getGroup().getOptions(536870912));
         // Exactly one range is required, otherwise code 14. The parsed sheet is carried into the
         // RangeRef.
         if (ranges.size() != 1) {
            throw new F1Exception((short)14);
         }

         ref = new RangeRef(ranges.getRange(0), ranges.sheet);
      } finally {
         this.releaseLock();
      }

      return ref;
   }

}
