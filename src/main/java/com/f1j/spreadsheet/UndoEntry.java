/*
 * Undo/redo command that snapshots the book before an action and swaps the snapshot with the live
 * state when run. The constructor copies the view's book state and sheet options. init then saves,
 * depending on flag bits, a whole book copy, copies of the selected or active sheets, calculation
 * settings and object clones. recordAction and recordObject add targets and clones afterwards.
 * execute and undo both call applyState, which exchanges the saved book, settings, sheet copies
 * and object clones with the live book, so repeated calls flip back and forth. cancel drops the
 * snapshots and removes the calc hook added by init.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.Command;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;

public class   UndoEntry
   extends Obj
   implements Command, ActionRecorder, Refreshable
{
   private ViewState owner;
   private WorkbookSheets sourceState;
   private WorkbookSheets targetState;
   private SheetOptions targetViewState;
   /**
    * Ranges that copyContents copies when flag 0x400000 is clear; the list is created on the first
    * addRange.
    */
   private RangeList ranges;
   private SheetImpl savedActiveSheet;
   /**
    * Saved sheet copies; each keeps the number of the live sheet it swaps with.
    */
   private SheetImpl[] sheets;
   private SheetOptions sourceViewState;
   /**
    * Whole-book copy made under flag 0x20000000; it holds a lock count that cancel releases.
    */
   private BookImpl tempBook;
   private int flags;
   private String description;
   private boolean savedOptionA;
   private boolean savedPrecisionAsDisplayed;
   private boolean savedOptionB;
   private boolean savedOptionC;
   private int savedIntOption;
   private double savedDoubleOption;
   private GRObject pasteObject;
   /**
    * Recorded targets with their ranges, newest first.
    */
   ValuePair actions;
   /**
    * Object clones, newest first.
    */
   UndoEntry2 undoList;

   public UndoEntry(ViewState source, int undoFlags)
      throws F1Exception
   {
      this(source, null, null, undoFlags, null);
   }

   public UndoEntry(ViewState source, int undoFlags, GRObject toSave)
      throws F1Exception
   {
      this(source, undoFlags);
      pasteObject = toSave;
   }

   public UndoEntry(ViewState source, int undoFlags, GRObject toSave, String name)
      throws F1Exception
   {
      this(source, undoFlags, toSave);
      description = name;
   }

   public UndoEntry(ViewState source, CellRange range, BorderSet border, int undoFlags)
      throws F1Exception
   {
      this(source, range, border, undoFlags, null);
   }

   /**
    * Copies the view's current book state and options now, so they hold the state from before the
    * action. loadSelection reads ranges from the copied selection before a given border replaces
    * it, and init later reads the new selection as well.
    */
   public UndoEntry(ViewState source, CellRange range, BorderSet border, int undoFlags, String name)
      throws F1Exception
   {
      owner = source;
      View view = source.getView();
      WorkbookSheets sheetState = view.getBookState();
      SheetOptions viewState = view.getViewInfoLazy();

      sourceState = new WorkbookSheets(sheetState.book, null);
      sourceState.copyFrom(sheetState);
      sourceViewState = new SheetOptions(viewState.sheet);
      sourceViewState.copyFrom(viewState);
      flags = undoFlags;
      description = name;
      if (border != null)
      {
         loadSelection(sourceViewState.borders);
         sourceViewState.borders.copyFrom(border);
      }
      if (sourceViewState.borders.firstNode != null)
      {
         view.updateObjectFlags();
      }

      // Added before init so that copyContents, which init may call, already sees it.
      if (range != null)
         addRange(range.firstCol, range.firstRow, range.lastCol, range.lastRow);
      init();
   }

   private void addRange(int firstCol, int firstRow, int lastCol, int lastRow)
   {
      if (ranges == null)
         ranges = new RangeList();
      ranges.addRange(firstCol, firstRow, lastCol, lastRow);
   }

   /**
    * Flag 0x10000000 adds every range of the holder, and flag 0x8000000 adds a one-cell range
    * built from the primary column and row.
    */
   private void loadSelection(BorderSet holder)
   {
      if ((flags & 0x10000000) != 0)
      {
         for (int i = 0; i < holder.size(); i++)
         {
            CellRange range = holder.endUpdate(i);
            addRange(range.firstCol, range.firstRow, range.lastCol, range.lastRow);
         }
      }
      if ((flags & 0x8000000) != 0)
      {
         int col = holder.primaryCol();
         int row = holder.primaryRow();
         addRange(row, col, row, col);
      }
   }

   /**
    * The saved-sheet check applies only to targets in this book; targets in any other book are
    * always recorded. Each new record goes to the head of actions together with the target's
    * current range.
    */
   public void recordAction(SheetAccess before, SheetView context)
   {
      if (sheets != null)
      {
         SheetImpl s = before.getSheet();
         if (s != null && s.getBook() == sourceState.book)
         {
            int num = s.getSheetNumber();
            // sheets that are saved whole need no separate record
            for (int i = sheets.length; i-- > 0; )
            {
               if (num == sheets[i].getSheetNumber())
                  return;
            }
         }
      }
      ValuePair action = new ValuePair();
      action.key = before;
      action.value = before.getRange();
      action.next = actions;
      actions = action;
   }

   /**
    * Flag 0x400000 copies the whole sheet through a linked context and returns. Otherwise it
    * copies only the saved ranges, passing (short)7, and then row info, column info, page breaks
    * and conditional formats, each when its flag bit is set.
    */
   private void copyContents(SheetImpl src, SheetImpl dst)
      throws F1Exception
   {
      if ((flags & 0x400000) != 0)
      {
         CopyContext ctx = new CopyContext(dst, src);
         ctx.link();
         dst.copy(src, ctx);
         return;
      }
      if (ranges != null)
      {
         for (int i = 0; i < ranges.size(); i++)
         {
            CellRange range = ranges.endUpdate(i);
            dst.copyRange(range.firstCol, range.firstRow, range.lastCol, range.lastRow, src, range.firstCol, range.firstRow, range.lastCol, range.lastRow, (short)7);

         }
      }
      if ((flags & 0x1000000) != 0)
         dst.rowInfo.assignFrom(src.rowInfo, BookImpl.sharedCopyContext);
      if ((flags & 0x800000) != 0)
         dst.colInfo.assignFrom(src.colInfo, BookImpl.sharedCopyContext);
      if ((flags & 0x100000) != 0)
         dst.pageBreaks.copyFrom(src.pageBreaks);
      if ((flags & 0x80000) != 0)
         dst.condFormatList.copy(src.condFormatList, BookImpl.sharedCopyContext);
   }

   /**
    * Removes the calc hook first, while sourceState still gives the book. tempBook's lock is
    * decremented, and its group is unlocked in finally even if that call throws.
    */
   public void cancel()
   {
      BookImpl book = (BookImpl)sourceState.book;
      book.removeCalcHook((Refreshable)this);
      owner = null;
      targetState = null;
      sourceState = null;
      targetViewState = null;
      sourceViewState = null;
      sheets = null;
      if (tempBook != null)
      {
         tempBook.getLock();
         Group group = tempBook.getGroup();
         try
         {
            tempBook.decrementLock();
         }
         finally
         {
            tempBook = null;
            group.unlock();
         }
         return;
      }
   }

   /**
    * Without a name, the low 12 bits of flags pick a resource id, with 39 for any unlisted value;
    * for example, flags 0x2000005 give 5 and id 48. The text is looked up with the group's locale
    * id, or 0 when there is no tempBook, and is then cached.
    */
   public String getName()
   {
      if (description == null)
      {
         int id = 39;
         switch ((flags & 0xfff))
         {
         case 0:
            id = 40;
            break;
         case 1:
            id = 41;
            break;
         case 2:
            id = 42;
            break;
         case 3:
            id = 43;
            break;
         case 4:
            id = 47;
            break;
         case 5:
            id = 48;
            break;
         case 6:
            id = 49;
            break;
         case 7:
            id = 50;
            break;
         case 10:
            id = 45;
            break;
         case 11:
            id = 46;
            break;
         case 17:
            id = 44;
            break;
         case 19:
            id = 52;
            break;
         case 25:
            id = 51;
            break;
         case 26:
            id = 53;
            break;
         }
         Group group = tempBook == null ? null : tempBook.getGroup();
         Resources r = Resources.getResources(group, group == null ? 0 : group.getLcid());
         description = r.getPlainText(id);
      }
      return description;
   }

   /**
    * Remembers the shared active sheet so applyState can swap it back. Under flag 0x20000000 only
    * the whole book is copied, and no sheets, settings or objects are saved separately.
    */
   private void init()
      throws F1Exception
   {
      savedActiveSheet = BookImpl.sharedSheet;
      BookImpl book = (BookImpl)sourceState.book;
      SheetImpl activeSheet = (SheetImpl)sourceViewState.sheet;
      BorderSet selection = sourceViewState.borders;
      loadSelection(selection);
      if ((flags & 0x20000000) != 0)
      {
         tempBook = new BookImpl(book.getGroup(), true);
         tempBook.incrementLock();
         // If copyFrom throws, the lock is dropped and tempBook is cleared before the exception
         // leaves.
         boolean locked = false;
         try
         {
            tempBook.copyFrom(book);
            locked = true;
         }
         finally
         {
            if (!locked)
            {
               tempBook.decrementLock();
               tempBook = null;
            }
         }
      }
      else
      {
         if ((flags & 0x4000000) != 0)
         {
            // One copy per selected sheet, filled in sheet order from the sheets for which
            // endUpdate(i) is true.
            sheets = new SheetImpl[sourceState.countSelectedSheets()];
            int index = 0;
            for (int i = 0; i < sourceState.getSheetCount(); i++)
            {
               if (sourceState.endUpdate(i))
               {
                  // Each copy keeps the live sheet's number, which applyState uses to find its
                  // partner.
                  SheetImpl s = sheets[index++] = new SheetImpl(book, i, true);
                  s.reset(true);
                  copyContents(book.sheets[i], s);
               }
            }
         }
         else if ((flags & 0x2000000) != 0)
         {
            sheets = new SheetImpl[1];
            SheetImpl s = sheets[0] = new SheetImpl(book, activeSheet.getSheetNumber(), true);
            copyContents(activeSheet, s);
         }
         if ((flags & 0x40000) != 0)
         {
            savedOptionA = book.autoRecalc;
            savedPrecisionAsDisplayed = book.precisionAsDisplayed;
            savedOptionB = book.recalcBeforeSave;
            savedOptionC = book.iterationEnabled;
            savedIntOption = book.iterationMax;
            savedDoubleOption = book.iterationMaxChange;

         }
         // Each object of the selection is cloned into undoList.
         if ((flags & 0x200000) != 0)
         {
            GRObject plist = selection.firstObject();
            while (plist != null)
            {
               recordObject(plist);
               plist = selection.nextObject();
            }
         }
      }
      // Registered so invalidate runs with calculations; cancel removes it.
      book.addCalcHook((Refreshable)this);
   }

   public void execute()
      throws F1Exception
   {
      applyState(true);
   }

   /**
    * A failed clone is swallowed and leaves the clone null. Graphical objects also store their
    * sheet number, so applyState can find the live object by id later.
    */
   public void recordObject(Obj before)
   {
      UndoEntry2 save = new UndoEntry2();
      save.original = before;
      if (before instanceof GRObject)
      {
         save.sheetNumber = ((GRObject)before).sheet.getSheetNumber();
      }
      try
      {
         save.clone = before.clone(BookImpl.sharedCopyContext);
      }
      catch (Throwable t)
      {
      }
      save.next = undoList;
      undoList = save;
   }

   /**
    * Resets cached state in the saved sheets and in the recorded ranges, and recalculates formulas
    * in cloned and pasted objects.
    */
   public void invalidate()
   {
      if (sheets != null)
      {
         for (int i = 0; i < sheets.length; i++)
            sheets[i].resetCachedState();
      }
      for (ValuePair next = actions; next != null; next = next.next)
      {
         next.value.reset();
      }
      for (UndoEntry2 clip = undoList; clip != null; clip = clip.next)
      {
         if (clip.clone instanceof GRObject)
            ((GRObject)clip.clone).recalcFormulas();
      }
      if (pasteObject != null)
         pasteObject.recalcFormulas();
   }

   /**
    * Swaps the contents of two sheets through a scratch sheet: source to scratch, dest to source,
    * then scratch to dest. copyContents copies only the parts chosen by flags, so all three copies
    * move the same parts.
    */
   private void copyThroughTemp(SheetImpl source, SheetImpl dest)
      throws F1Exception
   {
      SheetImpl exchange = new SheetImpl((BookImpl)sourceState.book, 0, true);
      exchange.reset(true);
      copyContents(source, exchange);
      copyContents(dest, source);
      copyContents(exchange, dest);
   }

   /**
    * Runs under the view lock, which is released in finally. Live state changes only while the
    * snapshot's book is still the view's book; the shared active sheet is swapped in either case.
    */
   private void applyState(boolean toTarget)
      throws F1Exception
   {
      View view = owner.getView();
      view.acquireLock();
      try
      {
         BookImpl book = (BookImpl)sourceState.book;
         if (book == view.getBook())
         {
            WorkbookSheets viewState = view.getBookState();
            SheetOptions viewOptions = view.getViewInfoLazy();
            // Captured when absent, which on undo is the after-action state, and cleared once
            // execute has applied it, so each undo captures it again.
            if (targetState == null)
            {
               targetState = new WorkbookSheets(book, null);
               targetState.copyFrom(viewState);
               targetViewState = new SheetOptions(view.getSheet());
               targetViewState.copyFrom(viewOptions);
            }
            if (tempBook != null)
            {
               // Three-way swap through a locked scratch book whose lock is released in finally.
               BookImpl exchange = new BookImpl(book.getGroup(), true);
               exchange.incrementLock();
               try
               {
                  exchange.copyFrom(book);
                  book.copyFrom(tempBook);
                  tempBook.copyFrom(exchange);
               }
               finally
               {
                  exchange.decrementLock();
               }
            }
            // Swaps each saved setting with the live one; precision goes through its setter.
            if ((flags & 0x40000) != 0)
            {
               boolean tempA = book.autoRecalc;
               boolean tempB = book.precisionAsDisplayed;
               boolean tempC = book.recalcBeforeSave;
               boolean tempD = book.iterationEnabled;
               int tempE = book.iterationMax;
               double tempF = book.iterationMaxChange;
               book.autoRecalc = savedOptionA;
               book.setPrecisionAsDisplayed(savedPrecisionAsDisplayed);
               book.recalcBeforeSave = savedOptionB;
               book.iterationEnabled = savedOptionC;
               book.iterationMax = savedIntOption;
               book.iterationMaxChange = savedDoubleOption;
               savedOptionA = tempA;
               savedPrecisionAsDisplayed = tempB;
               savedOptionB = tempC;
               savedOptionC = tempD;
               savedIntOption = tempE;
               savedDoubleOption = tempF;
            }
            if (sheets != null)
            {
               for (int i = 0; i < sheets.length; i++)
               {
                  copyThroughTemp(sheets[i], book.sheets[sheets[i].getSheetNumber()]);
               }
            }
            ValuePair pairs = actions;
            if (pairs != null)
            {
               do
               {
                  SheetAccess acc = pairs.key;
                  // A recorded cell is replaced by the cell now at its column and row before it is
                  // resolved; invalidateOrder runs once after the list.
                  if (acc instanceof Cell)
                  {
                     Cell cell = (Cell)acc;
                     acc = (SheetAccess)cell.sheet.getCell(cell.getColIndex(), cell.getRowIndex());
                  }
                  pairs.value = acc.resolve(pairs.value);
               }
               while ((pairs = pairs.next) != null);
               book.invalidateOrder();
            }
            UndoEntry2 clip = undoList;
            while (clip != null)
            {
               Obj after = clip.clone;
               // For graphical objects, the original is found again by id on the live sheet. The
               // current live state is cloned before it is overwritten, so the next call swaps it
               // back.
               if (after instanceof GRObject)
               {
                  SheetImpl s = book.sheets[clip.sheetNumber];
                  clip.original = s.grObjects.findById(((GRObject)after).getID());
               }
               clip.clone = clip.original.clone(BookImpl.sharedCopyContext);
               clip.original.copy(after, BookImpl.sharedCopyContext);
               clip = clip.next;
            }
            // Toggles the pasted object on the sheet of sheets[0]. If an object with its id is
            // present, it is unlinked, and a type-0 object first loses its members. If not, the
            // type-0 members are unlinked and the object is appended.
            if (pasteObject != null)
            {
               GRObjectList list = book.sheets[sheets[0].getSheetNumber()].grObjects;
               GRObject orig = list.findById(pasteObject.getID());
               if (orig != null)
               {
                  if (orig.getType() == 0)
                     orig.removeAllObjects(null, false);
                  list.unlink(orig);
               }
               else
               {
                  if (pasteObject.getType() == 0)
                  {
                     for (int i = 0; i < pasteObject.getNumObjects(); i++)
                     {
                        orig = list.findById(pasteObject.getObject(i).getID());
                        if (orig != null)
                           list.unlink(orig);
                     }
                  }
                  list.append(pasteObject);
               }
            }
            WorkbookSheets oldState = view.getBookState();
            SheetOptions oldOptions = view.getViewInfoLazy();
            // Only the view's selection and options depend on direction: undo restores the source
            // copies and execute restores the target copies.
            if (!toTarget)
            {
               oldState.copyFrom(sourceState);
               oldOptions.copyFrom(sourceViewState);
            }
            else
            {
               oldState.copyFrom(targetState);
               oldOptions.copyFrom(targetViewState);
               targetState = null;
               targetViewState = null;
            }
            // The view switches to the restored active sheet and is fully redrawn.
            view.setSheet(book.getSheet(oldState.activeSheet));
            view.invalidateSheet();
            view.refreshAll();
         }
         // Exchanges the shared active sheet with the saved one, so each apply alternates between
         // the two.
         SheetImpl save = savedActiveSheet;
         savedActiveSheet = BookImpl.sharedSheet;
         BookImpl.sharedSheet = save;
      }
      finally
      {
         view.releaseLock();
      }
   }

   public void undo()
      throws F1Exception
   {
      applyState(false);
   }
}
