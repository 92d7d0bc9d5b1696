/*
 * Parses formula text into linked token chains, interns the resulting expressions, evaluates them,
 * drives recalculation of groups of linked books, and rewrites references when cells, sheets or
 * names move. Token chains are built by the protected push methods, which append at tailToken and
 * track operands on tokenStack after initNodeStack has reset them. Relocation is driven by fixup:
 * it stores the source and destination blocks in fields, then hands each formula to
 * relocateFormula, whose tokens are visited with accept(this) and copied on their first change.
 * Invalidation marks a book group dirty and queues this Runnable once on the group's thread pool;
 * run then takes recalcLock, rebuilds external-book data if it is flagged, recalculates and clears
 * scratch state. Contexts, parsers, text holders and relocators are reused through singly linked
 * free lists.
 */
package com.quavivan.calc;

import com.elrevia.paint.Bounds;
import com.elrevia.paint.RectRegion;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Cache;
import com.f1j.spreadsheet.ConditionalFormat;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetView;
import com.f1j.spreadsheet.CondFormatSet;
import com.f1j.spreadsheet.GRObjectIterator;
import com.f1j.spreadsheet.ObjectAnchor;
import com.f1j.spreadsheet.SheetAccess;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.FormulaHolder;
import com.f1j.spreadsheet.SheetRecord;
import com.f1j.spreadsheet.BookGroup;
import com.f1j.spreadsheet.SheetHost;
import com.f1j.spreadsheet.ActionRecorder;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.SheetObjectIterator;
import com.f1j.spreadsheet.Cell;
import com.f1j.spreadsheet.Operand;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.Mapper;
import com.elrevia.util.Obj;
import com.elrevia.util.RecordList;
import com.elrevia.util.ListEntry;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.ThreadPool;
import com.elrevia.util.CellGrid;
import com.elrevia.util.FormatSample;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.TextCursor;
import com.elrevia.util.TextBuffer;

import java.util.Hashtable;

/**
 * Both the calc-engine implementation and the Runnable that scheduleRun hands to the thread pool,
 * so a background run works on this same instance and shares all of its fields.
 */
public class CalcEngine extends Base implements com.f1j.spreadsheet.CalcEngine, Runnable {
   /**
    * Set by invalidateSupBooks and when findOrAddSupBook adds an entry. checkSupBooks runs at the
    * start of parse, evaluate, unparse, recalc and run, and rebuilds only while this is set;
    * rebuildSupBooks clears it at its end.
    */
   boolean supBooksInvalid;
   /**
    * Lock group given to init; it supplies the lock held by run, interrupt checks, the thread
    * pool, text cursors for parsing and the value passed to applyFormat.
    */
   public Group recalcLock;
   /**
    * Reusable area token through which fixup feeds conditional-format rectangles and object
    * anchors to adjustRefs; its corners are overwritten before each call and read back afterwards.
    */
   AreaToken scratchArea = new AreaToken(0, 0, 0, 0, false, false, false, false, (short) 37, 0);
   /**
    * True from the moment scheduleRun queues this instance until the finally block of run clears
    * it, so at most one run is pending per engine.
    */
   private boolean runScheduled;
   /**
    * Relocator chain of an ordering pass. While it is non-null, computeOrder resumes that pass
    * instead of starting over; it is cleared on success and after an out-of-memory unwind.
    */
   Relocator orderTask;
   /**
    * Created lazily and dropped by clearWorkingState; during fixup its book and sheetIndex give
    * the sheet that references without a NameRef point into.
    */
   SheetObjectIterator cellIterator;
   /**
    * Copied from group.flags at the start of recalc and written back at the end; 4 marks a
    * completed order, and invalidateOrder resets the flags to 0 so the order is rebuilt.
    */
   short orderState;
   EvalContext evalContext;
   /**
    * Evaluation chain linked through sibling: head is the first cell, current the next one to
    * evaluate. recalc saves all three in the group's views so an interrupted pass resumes where it
    * stopped.
    */
   FormulaCell recalcTail;
   FormulaCell recalcHead;
   FormulaCell recalcCurrent;
   /**
    * Cleared by a fresh computeOrder; when set, with iteration enabled and a limit above 1, recalc
    * repeats the whole chain instead of running it once.
    */
   boolean circular;
   boolean interruptible;
   Cache cache;
   boolean recalcInProgress;
   /**
    * Pass counter and largest absolute change of the current iterative pass; iteration stops once
    * the counter passes iterationMax or the change is no larger than iterationMaxChange.
    */
   int iterationCount;
   double maxChange;
   /**
    * External-book entries; findOrAddSupBook sets each entry's state to its list index.
    */
   RecordList supBooks;
   boolean busy;
   RecordList nameRefs;
   /**
    * Every interned expression; formulaTable maps each one to itself, and clearWorkingState sweeps
    * both together so they stay in step.
    */
   RecordList formulas;
   Hashtable formulaTable;
   /**
    * Aggregate helpers built once in init and shared by all evaluations; the four
    * VarianceAggregate instances differ only in their two constructor flags.
    */
   DecayAccumulator decayAccumulator;
   LogicalAggregate andAggregate;
   LogicalAggregate orAggregate;
   CountAggregate countAggregate;
   CountNonEmptyAggregate countNonEmptyAggregate;
   AverageAggregate averageAggregate;
   IterativeAggregate iterativeAggregate;
   MaxAggregate maxAggregate;
   MinAggregate minAggregate;
   DiscountedSumAggregate discountedSumAggregate;
   ProductAggregate productAggregate;
   VarianceAggregate varAggregate;
   VarianceAggregate varpAggregate;
   VarianceAggregate stdevAggregate;
   VarianceAggregate stdevpAggregate;
   SumOfSquaresAggregate sumOfSquaresAggregate;
   /**
    * Source block of the current fixup as book, sheet span and inclusive row and column ranges;
    * the destination below uses the same form.
    */
   BookImpl srcBook;
   int srcFirstSheet;
   int srcFirstRow;
   int srcFirstCol;
   int srcLastSheet;
   int srcLastRow;
   int srcLastCol;
   BookImpl dstBook;
   int dstFirstSheet;
   int dstFirstRow;
   int dstFirstCol;
   int dstLastSheet;
   int dstLastRow;
   int dstLastCol;
   /**
    * Decoded from fixup's flags: bit 1 gives removing, 4 skipHead, 0x10 extendAtStart and 0x20
    * extendAtEnd; exactMove holds when neither extend flag is set.
    */
   boolean removing;
   boolean skipHead;
   boolean extendAtEnd;
   boolean extendAtStart;
   boolean exactMove;
   /**
    * Non-null only inside fixupRefsTo, where it switches relocateFormula to rewriting tokens that
    * name this defined name.
    */
   DefinedName nameBeingFixed;
   /**
    * Position of the cell whose formula is being relocated; relative offsets are added to it and
    * later subtracted again. fixup sets it to 0 before names, styles and sheet-level formulas.
    */
   int baseRow;
   int baseCol;
   /**
    * Destination first row and column minus the source's; a source starting at row 5 with a
    * destination at row 8 gives rowDelta 3.
    */
   int rowDelta;
   int colDelta;
   /**
    * True while defined names and style formulas are relocated; adjustRefs then holds relative
    * corners in place.
    */
   boolean inNames;
   /**
    * True while currentFormula is still the interned instance; commitPending copies it before the
    * first write so other holders of the same expression keep the original.
    */
   boolean copyPending;
   /**
    * Set when the formula's own cell lies inside the destination, so shiftRow and shiftCol resolve
    * relative targets from the cell's position before the move.
    */
   boolean inMovedRange;
   /**
    * adjustRefs splices in an error literal only while this is non-null, which is why fixup clears
    * it before handling rectangles and anchors.
    */
   FormulaToken currentToken;
   boolean refDeleted;
   FormulaExpression currentFormula;
   /**
    * Merged over the group's books in recalc: the flags are OR'd and the limits take the largest
    * member value.
    */
   boolean precisionAsDisplayed;
   boolean iterationEnabled;
   int iterationMax;
   double iterationMaxChange;
   private FormulaParser parserPool;
   EvalContext contextPool;
   FormulaText textPool;
   /**
    * Fifty-one buffers made on first use and passed to every FormulaText this engine creates, so
    * all holders share them.
    */
   TextBuffer[] textBuffers;
   Relocator taskPool;
   protected FormulaToken headToken;
   protected FormulaToken tailToken;
   /**
    * Operand stack of the chain being built; tokenTop is the index of the top entry, -1 when
    * empty, and each push moves it by the net count of operands its token adds.
    */
   protected FormulaToken[] tokenStack;
   protected int tokenTop;
   /**
    * Jump slots whose target is still unknown; the next linkNode points each of them at the token
    * it links and empties this stack.
    */
   protected ParenToken[] parenStack;
   protected int parenTop;
   protected int builtFormulaCount;

   /**
    * Queues a slot so that its operand becomes the next token linked; once the raised top reaches
    * the array length, Obj.checkSize supplies the array used for the store.
    */
   protected void pushOperandSlot(ParenToken slot) {
      try {
         if(++this.parenTop == this.parenStack.length) {
            this.parenStack = (ParenToken[]) Obj.checkSize(Class.forName(Mapper.m_strMap[11]), this.parenStack, this.parenTop + 1, this.parenTop / 2);
         }

         this.parenStack[this.parenTop] = slot;
      } catch (Throwable e) {
      }
   }

   protected void setNodeFlags(FormulaToken token, short type) {
      token.setType(type);
   }

   public void checkInvokeLater(BookImpl book) {
      if(book.bookState.dirty) {
         this.scheduleRun();
      }
   }

   /**
    * Refreshes external-book data, then, if the group is dirty, scans its books from the last
    * index down and recalculates through the first one that qualifies. With autoOnly, books that
    * are not auto-recalc are skipped, and if none qualifies nothing happens; for books A (manual)
    * and B (auto), B is chosen. One call covers the whole group, since recalc works on the
    * member's bookState.
    */
   public void checkRecalc(BookImpl book, boolean interruptible, boolean autoOnly) throws InterruptedException {
      this.checkSupBooks();
      BookGroup group = book.bookState;
      if(group.dirty) {
         BookImpl[] books = group.books;
         int length = books.length;
         BookImpl member;
         do {
            if(length-- <= 0) {
               return;
            }

            member = books[length];
         } while(autoOnly && !member.isAutoRecalc());

         this.recalc(member, interruptible, false);
      }
   }

   /**
    * Rewrites bits 0x60 of the type of each operand the renderer consumes, reading them from the
    * top of tokenStack down. With spacing, 64 becomes 32; otherwise 32 becomes 64, and 64 becomes
    * 96 when the head token's type is 1, so 32 under a non-spacing renderer with such a head ends
    * as 96. Tokens whose bits are unchanged are not touched.
    */
   protected void updateNodeStyles(TokenRenderer renderer) {
      int argCount = renderer.getArgCount();

      for(int i = 0; i < argCount; i++) {
         FormulaToken token = this.tokenStack[this.tokenTop - i];
         short oldClass = (short) ((short) token.type & 0x60);
         short newClass = oldClass;
         if(renderer.spacing) {
            if(oldClass == 64) {
               newClass = 32;
            }
         } else {
            if(oldClass == 32) {
               newClass = 64;
            }

            if(newClass == 64 && (short) this.headToken.type == 1) {
               newClass = 96;
            }
         }

         if(newClass != oldClass) {
            this.setNodeFlags(token, newClass);
         }
      }
   }

   public void checkSupBooks() {
      if(this.supBooksInvalid) {
         this.rebuildSupBooks();
      }
   }

   // Copies the shared formula before its first change and, if asked, replaces the current token by an error literal.
   void commitPending(boolean replaceWithError) {
      // The copy is made once per formula: currentToken belongs to the original chain, so it is
      // found in the copy by walking both chains in step, and copyPending is cleared so later
      // writes go straight to the copy.
      if(this.copyPending) {
         FormulaExpression copy = this.currentFormula.copyTokens(BookImpl.sharedCopyContext);
         FormulaToken oldToken = this.currentFormula.head;
         FormulaToken newToken = copy.head;

         for(; oldToken != this.currentToken; oldToken = oldToken.next) {
            newToken = newToken.next;
         }

         this.currentToken = newToken;
         this.currentFormula = copy;
         this.copyPending = false;
      }

      // The error literal keeps the old token's index; replaceNode returns a new head when the
      // replaced token was first, and currentToken moves to the literal so the visiting loop
      // continues from it.
      if(replaceWithError) {
         LiteralValue error = new LiteralValue((short) 28, this.currentToken.index);
         error.type2 = 4;
         error.number = 4.0;
         this.currentFormula.head = this.replaceNode(this.currentFormula.head, this.currentToken, error);
         this.currentToken = error;
      }
   }

   /**
    * Tests rows and columns only; callers check book and sheet span themselves.
    */
   boolean inFixupRange(int row, int col) {
      if(row >= this.dstFirstRow && row <= this.dstLastRow && col >= this.dstFirstCol && col <= this.dstLastCol) {
         return true;
      }
      return false;
   }

   /**
    * Loads the expression into a pooled context at the given cell and returns the operand after
    * the context's root node, with top reset to the root. With compute false the operand is
    * returned unevaluated; an interruption ends evaluation early, and the context goes back to the
    * pool in every case.
    */
   public Operand evaluate(SheetView formula, SheetImpl sheet, int row, int col, boolean compute) {
      this.checkSupBooks();
      EvalContext context = this.acquireContext();
      com.quavivan.calc.Operand result = (context.top = context.rootNode).next;

      try {
         context.evalFormulaAt((FormulaExpression) formula, sheet, row, col);
         if(compute) {
            result.evaluate(context);
         }
      } catch (InterruptedException e) {
      } finally {
         this.releaseContext(context);
      }

      return result;
   }

   /**
    * parse returns null for null or empty text, which is reported as F1Exception code 4; otherwise
    * the result is evaluated at the same cell.
    */
   public Operand evaluate(String text, SheetImpl sheet, int row, int col, boolean compute, BorderFormat format) throws F1Exception {
      SheetView formula = this.parse(text, (BookImpl) sheet.getBook(), sheet, row, col, 0, format);
      if(formula == null) {
         throw new F1Exception((short) 4);
      }

      return this.evaluate(formula, sheet, row, col, compute);
   }

   /**
    * Linear search by identity of the external book and exact sheet bounds; unlike
    * findOrAddCellRef it neither adds nor updates state, and returns null when nothing matches.
    */
   NameRef findCellRef(ExternalBook supBook, int firstSheet, int lastSheet) {
      for(int i = 0; i < this.nameRefs.size; i++) {
         ObjArrayList list = this.nameRefs;
         NameRef ref = (NameRef) (i >= list.size ? null : list.items[i]);
         if(ref.book == supBook && ref.firstSheet == firstSheet && ref.lastSheet == lastSheet) {
            return ref;
         }
      }

      return null;
   }

   /**
    * Matches by book reference only (byName false) and adds nothing.
    */
   ExternalBook findSupBook(BookImpl book) {
      for(int i = 0; i < this.supBooks.size; i++) {
         ObjArrayList list = this.supBooks;
         ExternalBook supBook = (ExternalBook) (i >= list.size ? null : list.items[i]);
         if(supBook.matches(book, false, null)) {
            return supBook;
         }
      }

      return null;
   }

   /**
    * Wraps the chain built since initNodeStack and interns it, so the caller may receive an
    * earlier instance equal to the one just built.
    */
   protected FormulaExpression newEmptyFormula() {
      FormulaExpression formula = new FormulaExpression();
      formula.head = this.headToken;
      formula.updateFlags();
      this.builtFormulaCount++;
      return this.internFormula(formula);
   }

   /**
    * Relocates one reference for the current fixup. Corners become absolute, move by rowDelta and
    * colDelta when inside the source, stretch or shrink when only one end is covered, and are
    * deleted or clipped when they fall in the overwritten destination; relative corners then turn
    * back into offsets. The token is written only when a corner or its NameRef changed, after
    * commitPending has copied a shared formula.
    */
   void adjustRefs(FormulaToken token) {
      NameRef nameRef = token.getRefObject();
      NameRef newNameRef = nameRef;
      BookImpl book;
      int firstSheet;
      int lastSheet;
      // A reference with a NameRef takes book and sheets from it, ordered so first does not exceed
      // last unless last is negative; one without uses the sheet the iterator is on.
      if(nameRef != null) {
         book = nameRef.book.book;
         if((firstSheet = nameRef.firstSheet) > (lastSheet = nameRef.lastSheet) && lastSheet >= 0) {
            int swap = firstSheet;
            firstSheet = lastSheet;
            lastSheet = swap;
         }
      } else {
         book = this.cellIterator.book;
         firstSheet = lastSheet = this.cellIterator.sheetIndex;
      }

      // A reference outside both blocks is left alone unless the formula itself sits in the moved
      // block.
      boolean inSource = book == this.srcBook && firstSheet >= this.srcFirstSheet && lastSheet <= this.srcLastSheet;
      boolean inDest = book == this.dstBook && firstSheet >= this.dstFirstSheet && lastSheet <= this.dstLastSheet;
      boolean relativeMoves = !this.inNames;
      if(!inSource && !inDest && !this.inMovedRange) {
         return;
      }

      // Only moves within the same sheets may stretch or shrink a range; others shift whole
      // references.
      boolean sameSheets = this.srcBook == this.dstBook && this.srcFirstSheet == this.dstFirstSheet && this.srcLastSheet == this.dstLastSheet;
      int firstRow = token.getRow1();
      int oldFirstRow = firstRow;
      boolean firstRowMoves = true;
      // Each relative corner becomes absolute through shiftRow or shiftCol before any test, so all
      // comparisons below are on absolute positions.
      boolean firstRowRelative = token.isRow1Relative();
      if(firstRowRelative) {
         firstRowMoves = relativeMoves;
         firstRow = this.shiftRow(firstRow);
      }

      int firstCol = token.getCol1();
      int oldFirstCol = firstCol;
      boolean firstColMoves = true;
      boolean firstColRelative = token.isCol1Relative();
      if(firstColRelative) {
         firstColMoves = relativeMoves;
         firstCol = this.shiftCol(firstCol);
      }

      int lastRow = token.getRow2();
      int oldLastRow = lastRow;
      boolean lastRowMoves = true;
      boolean lastRowRelative = token.isRow2Relative();
      if(lastRowRelative) {
         lastRowMoves = relativeMoves;
         lastRow = this.shiftRow(lastRow);
      }

      // Ends that crossed after shifting are put back in order, but only when both have the same
      // relativity and both may move.
      if(firstRow > lastRow && firstRowRelative == lastRowRelative && firstRowMoves && lastRowMoves) {
         int swap = firstRow;
         firstRow = lastRow;
         lastRow = swap;
      }

      int lastCol = token.getCol2();
      int oldLastCol = lastCol;
      boolean lastColMoves = true;
      boolean lastColRelative = token.isCol2Relative();
      if(lastColRelative) {
         lastColMoves = relativeMoves;
         lastCol = this.shiftCol(lastCol);
      }

      if(firstCol > lastCol && firstColRelative == lastColRelative && firstColMoves && lastColMoves) {
         int swap = firstCol;
         firstCol = lastCol;
         lastCol = swap;
      }

      // Whole-column and whole-row ranges are recognised by their full extent and restored near
      // the end, so a move never shifts them.
      boolean allCols = firstCol == 0 && lastCol == 32767;
      boolean allRows = firstRow == 0 && lastRow == 1073741823;
      // A source spanning all rows covers any row; otherwise each end is tested. For non-exact
      // moves, extendAtEnd counts a range ending just above the source as ending inside, while
      // otherwise a range starting at the source's first row counts its start outside. With the
      // source covering all columns, rows from 5 down, rowDelta 2 and extendAtStart, rows 5 to 8
      // become 5 to 10.
      boolean rowsInside = this.srcFirstRow == 0 && this.srcLastRow == 1073741823;
      boolean firstRowInside = rowsInside;
      boolean lastRowInside = rowsInside;
      if(!rowsInside && (firstRowMoves & lastRowMoves)) {
         firstRowInside = firstRow >= this.srcFirstRow && firstRow <= this.srcLastRow;
         lastRowInside = lastRow >= this.srcFirstRow && lastRow <= this.srcLastRow;
         if(!this.exactMove && lastRow > firstRow && this.rowDelta != 0) {
            if(this.extendAtEnd) {
               if(lastRow == this.srcFirstRow - 1) {
                  lastRowInside = true;
               }
            } else if(firstRow == this.srcFirstRow) {
               firstRowInside = false;
            }
         }

         rowsInside = firstRowInside & lastRowInside;
      }

      boolean rowsTouched = firstRowInside | lastRowInside;
      boolean colsInside = this.srcFirstCol == 0 && this.srcLastCol == 32767;
      boolean firstColInside = colsInside;
      boolean lastColInside = colsInside;
      if(!colsInside && (firstColMoves & lastColMoves)) {
         firstColInside = firstCol >= this.srcFirstCol && firstCol <= this.srcLastCol;
         lastColInside = lastCol >= this.srcFirstCol && lastCol <= this.srcLastCol;
         if(!this.exactMove && lastCol > firstCol && this.colDelta != 0) {
            if(this.extendAtEnd) {
               if(lastCol == this.srcFirstCol - 1) {
                  lastColInside = true;
               }
            } else if(firstCol == this.srcFirstCol) {
               firstColInside = false;
            }
         }

         colsInside = firstColInside & lastColInside;
      }

      boolean colsTouched = firstColInside | lastColInside;
      // Cleared per call so callers, including fixup's handling of scratchArea, can read whether
      // this reference was removed.
      this.refDeleted = false;
      int movedFirstRow = firstRow;
      int movedFirstCol = firstCol;
      int movedLastRow = lastRow;
      int movedLastCol = lastCol;
      move: {
         // A reference wholly inside the source moves with it. When the move crosses books or
         // sheets, a single-sheet reference with a NameRef is pointed at the destination sheet; a
         // multi-sheet one, or a move to several sheets, stays as it is.
         if(inSource) {
            if(rowsInside && colsInside) {
               if(!sameSheets && nameRef != null) {
                  if(firstSheet != lastSheet || this.dstFirstSheet != this.dstLastSheet) {
                     break move;
                  }

                  newNameRef = this.addCellRef(this.dstBook, this.dstFirstSheet, this.dstFirstSheet, this.cellIterator.book);
               }

               // A corner that lands outside rows 0 to 1073741823 or columns 0 to 32767 deletes
               // the reference; a first row of 1 with rowDelta -3 gives -2.
               if(firstRowMoves && ((firstRow += this.rowDelta) < 0 || firstRow > 1073741823)
                     || lastRowMoves && ((lastRow += this.rowDelta) < 0 || lastRow > 1073741823)
                     || firstColMoves && ((firstCol += this.colDelta) < 0 || firstCol > 32767)
                     || lastColMoves && ((lastCol += this.colDelta) < 0 || lastCol > 32767)) {
                  this.refDeleted = true;
               }
            } else if(rowsInside && colsTouched && this.rowDelta == 0 && !allCols && sameSheets) {
               if(firstColInside) {
                  if(firstColMoves && firstCol + this.colDelta <= lastCol) {
                     firstCol += this.colDelta;
                  }
               } else if(lastColMoves && lastCol + this.colDelta >= firstCol) {
                  lastCol += this.colDelta;
               }
            } else if(colsInside && rowsTouched && this.colDelta == 0 && !allRows && sameSheets) {
               if(firstRowInside) {
                  if(firstRowMoves && firstRow + this.rowDelta <= lastRow) {
                     firstRow += this.rowDelta;
                  }
               } else if(lastRowMoves && lastRow + this.rowDelta >= firstRow) {
                  lastRow += this.rowDelta;
               }
            }
         }
      }

      // A reference into the overwritten destination is deleted, or clipped when cells are removed.
      if(inDest && firstRow == movedFirstRow && lastRow == movedLastRow && firstCol == movedFirstCol && lastCol == movedLastCol
            && ((firstRowMoves & lastRowMoves) || this.dstFirstRow == 0 && this.dstLastRow == 1073741823)
            && ((firstColMoves & lastColMoves) || this.dstFirstCol == 0 && this.dstLastCol == 32767)) {
         // Only a reference left unmoved above is tested here; when cells are removed, one
         // overlapping the destination on one side keeps the part outside, so columns 1 to 4
         // against destination columns 3 to 5 become 1 to 2.
         if(firstRow >= this.dstFirstRow && lastRow <= this.dstLastRow) {
            if(firstCol >= this.dstFirstCol && lastCol <= this.dstLastCol) {
               this.refDeleted = true;
            } else if(this.removing) {
               if(firstCol < this.dstFirstCol) {
                  if(lastCol >= this.dstFirstCol && lastCol <= this.dstLastCol) {
                     lastCol = this.dstFirstCol - 1;
                  }
               } else if(lastCol > this.dstLastCol && firstCol <= this.dstLastCol) {
                  firstCol = this.dstLastCol + 1;
               }
            }
         } else if(firstCol >= this.dstFirstCol && lastCol <= this.dstLastCol && this.removing) {
            if(firstRow < this.dstFirstRow) {
               if(lastRow >= this.dstFirstRow && lastRow <= this.dstLastRow) {
                  lastRow = this.dstFirstRow - 1;
               }
            } else if(lastRow > this.dstLastRow && firstRow <= this.dstLastRow) {
               firstRow = this.dstLastRow + 1;
            }
         }
      }

      // When currentToken is null, as for scratchArea, no literal is inserted and the caller reads
      // refDeleted.
      if(this.refDeleted && this.currentToken != null) {
         this.commitPending(true);
         return;
      }

      if(allCols) {
         firstCol = 0;
         lastCol = 32767;
      }

      if(allRows) {
         firstRow = 0;
         lastRow = 1073741823;
      }

      // Relative corners go back to offsets from the cell; the masks wrap negatives, so absolute
      // row 8 seen from base row 10 is stored as 0x3ffffffe, the 30-bit form of -2.
      if(firstRowRelative) {
         firstRow -= this.baseRow;
      }

      if(firstColRelative) {
         firstCol -= this.baseCol;
      }

      if(lastRowRelative) {
         lastRow -= this.baseRow;
      }

      if(lastColRelative) {
         lastCol -= this.baseCol;
      }

      int newFirstRow = firstRow & 0x3fffffff;
      int newFirstCol = firstCol & 0x7fff;
      int newLastRow = lastRow & 0x3fffffff;
      int newLastCol = lastCol & 0x7fff;
      // Nothing is written when all corners and the NameRef are unchanged, which keeps an
      // untouched shared formula uncopied; otherwise the copy is made first and its matching token
      // receives the values.
      if(newFirstRow != oldFirstRow || newFirstCol != oldFirstCol || newLastRow != oldLastRow || newLastCol != oldLastCol || newNameRef != nameRef) {
         if(this.copyPending) {
            this.commitPending(false);
            token = this.currentToken;
         }

         token.setRow1(newFirstRow);
         token.setCol1(newFirstCol);
         token.setRow2(newLastRow);
         token.setCol2(newLastCol);
         if(newNameRef != nameRef) {
            token.setRef(newNameRef);
         }
      }
   }

   /**
    * Relocates every formula-bearing item in the cached books after a block moves: cell formulas
    * first, then, for each book that is not a shadow copy, its defined names, style formulas,
    * conditional formats with their regions, and drawing objects with their anchors and formulas.
    * A given recorder receives each item before the new value is stored. Bit 2 of flags leaves
    * object anchors alone.
    */
   public void fixup(BookImpl srcBook, int srcFirstSheet, int srcFirstRow, int srcFirstCol, int srcLastSheet, int srcLastRow, int srcLastCol,
         BookImpl dstBook, int dstFirstSheet, int dstFirstRow, int dstFirstCol, int dstLastSheet, int dstLastRow, int dstLastCol, int flags,
         ActionRecorder recorder) {
      this.srcBook = srcBook;
      this.srcFirstSheet = srcFirstSheet;
      this.srcFirstRow = srcFirstRow;
      this.srcFirstCol = srcFirstCol;
      this.srcLastSheet = srcLastSheet;
      this.srcLastRow = srcLastRow;
      this.srcLastCol = srcLastCol;
      this.dstBook = dstBook;
      this.dstFirstSheet = dstFirstSheet;
      this.dstFirstRow = dstFirstRow;
      this.dstFirstCol = dstFirstCol;
      this.dstLastSheet = dstLastSheet;
      this.dstLastRow = dstLastRow;
      this.dstLastCol = dstLastCol;
      this.removing = (flags & 1) != 0;
      this.skipHead = (flags & 4) != 0;
      this.extendAtStart = (flags & 0x10) != 0;
      this.extendAtEnd = (flags & 0x20) != 0;
      this.exactMove = !(this.extendAtStart | this.extendAtEnd);
      this.rowDelta = dstFirstRow - srcFirstRow;
      this.colDelta = dstFirstCol - srcFirstCol;
      SheetObjectIterator iterator = this.getCellIterator();
      this.inNames = false;
      if(iterator.rewind()) {
         do {
            FormulaCell cell = (FormulaCell) iterator.currentObject;
            cell.setPosition(this.baseRow = iterator.rowIndex, this.baseCol = iterator.cellIndex);
            FormulaExpression formula = cell.formula;
            // isSimpleRef marks a formula shared by a block of cells; the block is relocated once
            // and the result stored into each of its cells.
            boolean shared = formula.isSimpleRef();
            if(shared) {
               // A shared formula is relocated once, from its top left cell.
               int row = iterator.rowIndex;
               int col = iterator.cellIndex;
               // A cell whose upper or left neighbour holds the identical expression object is not
               // the block's top-left cell and is skipped.
               if(row > 0) {
                  Cell above = iterator.sheet.getCell(row - 1, col);
                  if(above != null && above.getSheetView() == formula) {
                     continue;
                  }
               }

               if(col > 0) {
                  Cell left = iterator.sheet.getCell(row, col - 1);
                  if(left != null && left.getSheetView() == formula) {
                     continue;
                  }
               }
            }

            // Decides how shiftRow and shiftCol resolve this cell's relative references.
            this.inMovedRange = iterator.book == this.dstBook && iterator.sheetIndex >= this.dstFirstSheet
                  && iterator.sheetIndex <= this.dstLastSheet && this.inFixupRange(this.baseRow, this.baseCol);
            FormulaExpression relocated = this.relocateFormula(((Cell) cell).sheet, formula);
            if(relocated != formula) {
               // The relocated head is a CellRef whose rowIndex to lastRow and colIndex to
               // sheetIndex give the block; each cell in it receives the new expression.
               if(shared) {
                  CellRef range = (CellRef) relocated.head;
                  for(int row = range.rowIndex; row <= range.lastRow; row++) {
                     for(int col = range.colIndex; col <= range.sheetIndex; col++) {
                        FormulaCell sharedCell = (FormulaCell) iterator.sheet.getCell(row, col);
                        if(recorder != null) {
                           recorder.recordAction(sharedCell, relocated);
                        }

                        sharedCell.formula = relocated;
                     }
                  }

                  continue;
               }

               if(recorder != null) {
                  recorder.recordAction(cell, relocated);
               }

               cell.formula = relocated;
            }
         } while(iterator.nextObject());
      }

      // Names, styles and sheet-level formulas have no cell of their own, so offsets resolve from
      // row 0, column 0 and none counts as inside the moved block.
      this.baseCol = 0;
      this.baseRow = 0;
      Cache cache = this.cache;
      this.inMovedRange = false;

      for(int bookIndex = 0; bookIndex < cache.size; bookIndex++) {
         BookImpl book = cache.getBook(bookIndex);
         if(!book.shadowCopy) {
            this.inNames = true;
            int definedNameCount = book.getDefinedNameCount();
            while(definedNameCount-- > 0) {
               DefinedName name = book.getDefinedNameAt(definedNameCount);
               FormulaExpression formula = (FormulaExpression) name.formula;
               if(formula != null) {
                  FormulaExpression relocated = this.relocateFormula(null, formula);
                  if(relocated != formula) {
                     if(recorder != null) {
                        recorder.recordAction(name, relocated);
                     }

                     name.formula = relocated;
                  }
               }
            }

            int holderCount = book.getStyleCount();
            while(holderCount-- > 0) {
               FormulaHolder holder = book.getStyleAt(holderCount);
               FormulaExpression formula = (FormulaExpression) holder.parsed;
               if(formula != null) {
                  FormulaExpression relocated = this.relocateFormula(null, formula);
                  if(relocated != formula) {
                     if(recorder != null) {
                        recorder.recordAction(holder, relocated);
                     }

                     holder.parsed = relocated;
                  }
               }
            }

            // With currentToken null, adjustRefs reports deleted rectangles and anchors through
            // refDeleted instead of splicing in a literal.
            this.currentToken = null;
            int sheetCount = book.getSheetCount();
            while(sheetCount-- > 0) {
               SheetImpl sheet = book.sheets[sheetCount];
               // Both formulas of each conditional format are relocated against this sheet and
               // stored back when changed; the recorder is not given them.
               int setCount = sheet.getFormatSetCount();
               while(setCount-- > 0) {
                  CondFormatSet formatSet = sheet.getFormatSet(setCount);
                  int formatCount = formatSet.getFormatCount();
                  while(formatCount-- > 0) {
                     ConditionalFormat format = formatSet.endUpdate(formatCount);
                     FormulaExpression formula1 = (FormulaExpression) format.m_formula1;
                     if(formula1 != null) {
                        FormulaExpression relocated = this.relocateFormula(sheet, formula1);
                        if(relocated != formula1) {
                           format.m_formula1 = relocated;
                        }
                     }

                     FormulaExpression formula2 = (FormulaExpression) format.m_formula2;
                     if(formula2 != null) {
                        FormulaExpression relocated = this.relocateFormula(sheet, formula2);
                        if(relocated != formula2) {
                           format.m_formula2 = relocated;
                        }
                     }
                  }

                  boolean changed = false;
                  // Region rectangles exclude bottom and right, so top 2, left 1, bottom 5, right
                  // 4 is passed as rows 2 to 4, columns 1 to 3. A changed rectangle is clipped out
                  // and re-added at its new place unless deleted, and any change recomputes the
                  // bounds into borderStyles.
                  RectRegion regions = formatSet.shadingStyles;
                  for(int index = 0; index < regions.size(); index++) {
                     Bounds bounds = regions.getRect(index);
                     this.cellIterator.book = book;
                     this.cellIterator.sheetIndex = sheetCount;
                     this.copyPending = false;
                     this.scratchArea.row1 = bounds.top;
                     this.scratchArea.col1 = (short) bounds.left;
                     this.scratchArea.row2 = bounds.bottom - 1;
                     this.scratchArea.col2 = (short) (bounds.right - 1);
                     this.adjustRefs(this.scratchArea);
                     if(this.refDeleted || bounds.top != this.scratchArea.row1 || bounds.left != this.scratchArea.col1
                           || bounds.bottom - 1 != this.scratchArea.row2 || bounds.right - 1 != this.scratchArea.col2) {
                        regions.clipRect(bounds);
                        if(!this.refDeleted) {
                           regions.add(this.scratchArea.col1, this.scratchArea.row1, this.scratchArea.col2 + 1, this.scratchArea.row2 + 1);
                        }

                        changed = true;
                     }
                  }

                  if(changed) {
                     regions.getBounds(formatSet.borderStyles);
                  }
               }

               GRObjectIterator objects = sheet.getObjectIterator();
               // Objects are relocated with relative corners free to move again.
               this.inNames = false;
               if(objects.first()) {
                  do {
                     GRObject object = objects.current;
                     boolean recorded = false;
                     if((flags & 2) == 0) {
                        this.cellIterator.book = book;
                        this.cellIterator.sheetIndex = sheetCount;
                        this.copyPending = false;
                        ObjectAnchor anchor = object.m_pos;
                        CellRange range = (CellRange) anchor;
                        // When cells are removed, only objects on the source book's first source
                        // sheet are adjusted, against the removed block worked out below rather
                        // than through adjustRefs.
                        if(this.removing) {
                           if(book == this.srcBook && sheetCount == this.srcFirstSheet) {
                              // Along the shifting axis the removed block ends delta cells past
                              // the destination start, so dstFirstCol 3 with colDelta -2 covers
                              // columns 3 to 4; along the other axis it ends at the destination's
                              // last row or column.
                              int top = this.dstFirstRow;
                              int bottom = this.rowDelta == 0 ? this.dstLastRow : this.dstFirstRow - this.rowDelta - 1;
                              int left = this.dstFirstCol;
                              int right = this.colDelta == 0 ? this.dstLastCol : this.dstFirstCol - this.colDelta - 1;
                              boolean rowsWithin = range.firstRow >= top && range.lastRow <= bottom;
                              boolean colsWithin = range.firstCol >= left && range.lastCol <= right;
                              boolean rowsOverlap = range.firstRow <= bottom && range.lastRow >= top;
                              boolean colsOverlap = range.firstCol <= right && range.lastCol >= left;
                              // Adjusted only when the object lies within the removed rows and
                              // overlaps removed columns during a column shift, or the same with
                              // rows and columns swapped.
                              if(rowsWithin && colsOverlap && this.colDelta != 0 || colsWithin && rowsOverlap && this.rowDelta != 0) {
                                 if(recorder != null) {
                                    recorder.recordObject(object);
                                    recorded = true;
                                 }

                                 // Wholly inside, the object is flagged deleted. Starting inside,
                                 // it starts at the block with a zero offset and its end shifts
                                 // back, so columns 4 to 8 against removed 3 to 4 become 3 to 6;
                                 // ending inside, it is cut before the block with right offset
                                 // 1023; spanning the block, its end moves by colDelta.
                                 if(rowsWithin) {
                                    if(colsWithin) {
                                       object.m_bDeleted = true;
                                    } else if(left <= range.firstCol) {
                                       anchor.leftOffset = 0;
                                       range.firstCol = left;
                                       range.lastCol = left + (range.lastCol - right) - 1;
                                    } else if(right >= range.lastCol) {
                                       anchor.rightOffset = 1023;
                                       range.lastCol = left - 1;
                                    } else {
                                       range.lastCol += this.colDelta;
                                    }
                                 } else if(top <= range.firstRow) {
                                    // Rows follow the same rules, with bottom offset 255 when an
                                    // object is cut to end above the block.
                                    anchor.topOffset = 0;
                                    range.firstRow = top;
                                    range.lastRow = top + (range.lastRow - bottom) - 1;
                                 } else if(bottom >= range.lastRow) {
                                    anchor.bottomOffset = 255;
                                    range.lastRow = top - 1;
                                 } else {
                                    range.lastRow += this.rowDelta;
                                 }
                              }
                           }
                        } else {
                           // Otherwise the anchor is treated as an area reference through
                           // scratchArea, and the object is flagged deleted or takes the new
                           // corners.
                           this.scratchArea.row1 = range.firstRow;
                           this.scratchArea.col1 = (short) range.firstCol;
                           this.scratchArea.row2 = range.lastRow;
                           this.scratchArea.col2 = (short) range.lastCol;
                           this.adjustRefs(this.scratchArea);
                           if(this.refDeleted || range.firstRow != this.scratchArea.row1 || range.firstCol != this.scratchArea.col1
                                 || range.lastRow != this.scratchArea.row2 || range.lastCol != this.scratchArea.col2) {
                              if(recorder != null) {
                                 recorder.recordObject(object);
                                 recorded = true;
                              }

                              if(this.refDeleted) {
                                 object.m_bDeleted = true;
                              } else {
                                 range.firstRow = this.scratchArea.row1;
                                 range.firstCol = this.scratchArea.col1;
                                 range.lastRow = this.scratchArea.row2;
                                 range.lastCol = this.scratchArea.col2;
                              }
                           }
                        }
                     }

                     // The object's own formulas are relocated even when anchors are left alone; a
                     // container is recorded only if the object was not recorded above.
                     int formulaCount = object.getFormulaCount();
                     while(formulaCount-- > 0) {
                        FormulaExpression formula = (FormulaExpression) object.getFormula(formulaCount);
                        FormulaExpression relocated = this.relocateFormula(sheet, formula);
                        if(relocated != formula) {
                           SheetAccess container = object.getFormulaContainer(formulaCount);
                           if(recorder != null && !recorded) {
                              recorder.recordAction(container, relocated);
                           }

                           container.resolve(relocated);
                        }
                     }
                  } while(objects.next());
               }
            }
         }
      }

      this.currentFormula = null;
   }

   /**
    * Returns the same expression when no token changed it, or the interned form of the copy
    * commitPending made; the chain must have at least one token. Normally each token is visited
    * with accept(this), skipping a head of type 1 when skipHead is set; under fixupRefsTo only
    * name tokens are considered.
    */
   FormulaExpression relocateFormula(SheetImpl sheet, FormulaExpression formula) {
      this.currentFormula = formula;
      this.copyPending = true;
      this.currentToken = formula.head;
      if(this.nameBeingFixed == null) {
         if(this.currentToken.type == 1 && this.skipHead) {
            this.currentToken = this.currentToken.next;
         }

         do {
            this.currentToken.accept(this);
         } while((this.currentToken = this.currentToken.next) != null);
      } else {
         do {
            short type = (short) this.currentToken.type;
            // Types are folded so every class of a name token compares as 35: 64 to 95 drop 32 and
            // 96 to 127 drop 64, so 67 and 99 both become 35.
            if(type >= 64) {
               if(type <= 95) {
                  type -= 32;
               } else if(type <= 127) {
                  type -= 64;
               }
            }

            if(type == 35) {
               DefinedName name = ((NamedRangeRef) this.currentToken).name;
               DefinedName resolved = this.relocateName(sheet, name);
               // relocateName has already made the copy when the name changes, so this store
               // reaches the copy's token, not the interned original.
               if(resolved != name) {
                  ((NamedRangeRef) this.currentToken).name = resolved;
               }
            }
         } while((this.currentToken = this.currentToken.next) != null);
      }

      if(formula == this.currentFormula) {
         return formula;
      }

      return this.internFormula(this.currentFormula);
   }

   /**
    * Only the name being fixed is resolved against the sheet; other names come back unchanged.
    */
   private DefinedName relocateName(SheetImpl sheet, DefinedName name) {
      if(name == this.nameBeingFixed) {
         name = name.resolve(sheet);
         if(name != this.nameBeingFixed && this.copyPending) {
            this.commitPending(false);
         }
      }

      return name;
   }

   /**
    * Runs fixup over the name's book with all-zero bounds and flags; the field is cleared in
    * finally even if fixup throws.
    */
   public void fixupRefsTo(DefinedName name) {
      this.nameBeingFixed = name;

      try {
         BookImpl book = name.getBook();
         this.fixup(book, 0, 0, 0, 0, 0, 0, book, 0, 0, 0, 0, 0, 0, 0, null);
      } finally {
         this.nameBeingFixed = null;
      }
   }

   /**
    * Adds baseCol, also undoing colDelta for a cell in the destination; the 15-bit mask wraps, so
    * offset 0x7fff from column 4 gives 3.
    */
   int shiftCol(int col) {
      return (!this.inMovedRange ? col + this.baseCol : col + this.baseCol - this.colDelta) & 0x7fff;
   }

   /**
    * With the 30-bit mask, a cell moved to row 15 by rowDelta 5 holding offset -2 resolves to 15 -
    * 2 - 5 = 8.
    */
   int shiftRow(int row) {
      return (!this.inMovedRange ? row + this.baseRow : row + this.baseRow - this.rowDelta) & 0x3fffffff;
   }

   /**
    * Only a negative delta changes entries. A span of this book overlapping the deleted sheets
    * with at least one end among them is trimmed to the part before or after them, or set to -1
    * and -1 when wholly deleted; one reaching past on both sides is left. Spans 1 to 5 with sheets
    * 3 to 6 deleted become 1 to 2. The external-book data is then flagged for rebuild.
    */
   public void fixupSheets(BookImpl book, int firstSheet, int lastSheet, int delta, ActionRecorder recorder) {
      int index = this.nameRefs.size;
      while(index-- > 0) {
         ObjArrayList list = this.nameRefs;
         NameRef ref = (NameRef) (index >= list.size ? null : list.items[index]);
         if(ref.book.book == book && delta < 0) {
            int first = ref.firstSheet;
            int last = ref.lastSheet;
            if(last >= firstSheet && first <= lastSheet && (first >= firstSheet || last <= lastSheet)) {
               if(recorder != null) {
                  recorder.recordObject(ref.book);
                  recorder.recordObject(ref);
               }

               if(first < firstSheet) {
                  last = firstSheet - 1;
               } else if(last > lastSheet) {
                  first = lastSheet + 1;
               } else {
                  last = -1;
                  first = -1;
               }

               ref.firstSheet = (short) first;
               ref.lastSheet = (short) last;
            }
         }
      }

      this.invalidateSupBooks();
   }

   /**
    * Runs the sweep without interrupt checks after refreshing external-book data.
    */
   public void gc() {
      try {
         this.checkSupBooks();
         this.clearWorkingState(false, false);
      } catch (Throwable e) {
      }
   }

   /**
    * Drops scratch state and pools, then sweeps the record lists: each entry is marked deleted,
    * each cached book runs refreshNames, and endUpdate(0) is called on the lists. Formulas still
    * flagged deleted leave formulaTable first, so table and list agree. Returns true when any list
    * changed size; with interruptible set, recalcLock may interrupt between books.
    */
   public boolean clearWorkingState(boolean interruptible, boolean unused) throws InterruptedException {
      this.orderTask = null;
      this.cellIterator = null;
      this.evalContext = null;
      this.recalcTail = null;
      this.recalcCurrent = null;
      this.dstBook = null;
      this.srcBook = null;
      this.currentToken = null;
      this.currentFormula = null;
      this.tailToken = null;
      this.headToken = null;
      this.tokenStack = null;
      this.parenStack = null;
      this.parserPool = null;
      this.contextPool = null;
      this.textPool = null;
      this.textBuffers = null;
      this.taskPool = null;
      boolean changed = false;
      int formulaCount = this.formulas.size;
      int supBookCount = this.supBooks.size;
      int nameRefCount = this.nameRefs.size;
      this.formulas.markAllDeleted();
      this.supBooks.markAllDeleted();
      this.nameRefs.markAllDeleted();

      for(int i = 0; i < this.cache.size; i++) {
         if(interruptible) {
            this.recalcLock.checkInterrupt();
         }

         this.cache.getBook(i).refreshNames(null, true, true);
      }

      if(interruptible) {
         this.recalcLock.checkInterrupt();
      }

      // Each remaining span entry's external book gets markMoved, and each external book's names
      // get endUpdate(0).
      this.nameRefs.endUpdate(0);
      int index = this.nameRefs.size;
      while(index-- > 0) {
         ObjArrayList list = this.nameRefs;
         ((NameRef) (index >= list.size ? null : list.items[index])).book.markMoved();
      }

      this.supBooks.endUpdate(0);
      index = this.supBooks.size;
      while(index-- > 0) {
         ObjArrayList list = this.supBooks;
         ((ExternalBook) (index >= list.size ? null : list.items[index])).names.endUpdate(0);
      }

      boolean removed = false;
      index = this.formulas.size;
      while(index-- > 0) {
         ObjArrayList list = this.formulas;
         ListEntry entry = (FormulaExpression) (index >= list.size ? null : list.items[index]);
         if(entry.isDeleted()) {
            this.formulaTable.remove(entry);
            removed = true;
         }
      }

      if(removed) {
         this.formulas.endUpdate(0);
      }

      if(formulaCount != this.formulas.size || supBookCount != this.supBooks.size || nameRefCount != this.nameRefs.size) {
         changed = true;
      }

      this.recalcLock.clearBuffers();
      return changed;
   }

   public Cell getCell(SheetImpl sheet, int row, int col) {
      return new Cell(sheet);
   }

   /**
    * Pops from the pool linked through parent or makes a new context; releaseContext pushes it
    * back after clearing its sheet references.
    */
   EvalContext acquireContext() {
      EvalContext context = this.contextPool;
      if(context != null) {
         this.contextPool = context.parent;
         context.parent = null;
      } else {
         context = new EvalContext(this);
      }

      return context;
   }

   /**
    * Equality and hashing of FormulaExpression decide sharing: an equal stored expression is
    * returned instead, and a new one enters both the list and the table.
    */
   FormulaExpression internFormula(FormulaExpression formula) {
      Object existing = this.formulaTable.get(formula);
      if(existing != null) {
         formula = (FormulaExpression) existing;
      } else {
         this.formulas.add((Obj) formula);
         this.formulaTable.put(formula, formula);
      }

      return formula;
   }

   public Cell getFormulaCell(SheetImpl sheet, int row, int col, SheetView formula) {
      FormulaCell cell = new FormulaCell(sheet, row, col);
      cell.formula = (FormulaExpression) formula;
      return cell;
   }

   SheetObjectIterator getCellIterator() {
      if(this.cellIterator == null) {
         this.cellIterator = new SheetObjectIterator(this.cache);
      }

      return this.cellIterator;
   }

   Relocator acquireTask() {
      Relocator task = this.taskPool;
      if(task != null) {
         this.taskPool = task.next;
         task.next = null;
      } else {
         task = new Relocator(this);
      }

      return task;
   }

   /**
    * Pooled parsers are initialised for this book, sheet and cell on each use and told whether new
    * names may be defined.
    */
   FormulaParser acquireParser(BookImpl book, SheetImpl sheet, int row, int col, boolean allowNewName) {
      FormulaParser parser = this.parserPool;
      if(parser != null) {
         this.parserPool = parser.outer;
         parser.outer = null;
      } else {
         parser = new FormulaParser(this);
      }

      parser.init(book, sheet, null, row, col);
      parser.allowNewName = allowNewName;
      return parser;
   }

   public SheetHost getReader(BookImpl book, short version) {
      return new WorkbookRefCodec(this, book, version);
   }

   /**
    * The shared buffer array is created on first use; the holder is then popped or made and
    * initialised for the expression and cell.
    */
   FormulaText acquireValueHolder(BookImpl book, SheetImpl sheet, FormulaExpression formula, int row, int col) {
      if(this.textBuffers == null) {
         TextBuffer[] buffers = new TextBuffer[51];
         for(int i = 0; i < 51; i++) {
            buffers[i] = new TextBuffer();
         }

         this.textBuffers = buffers;
      }

      FormulaText text = this.textPool;
      if(text != null) {
         this.textPool = text.outer;
         text.outer = null;
      } else {
         text = new FormulaText(this, this.textBuffers);
      }

      text.init(book, sheet, formula, row, col);
      return text;
   }

   public Operand getValue() {
      return new com.quavivan.calc.Operand(null, this.recalcLock);
   }

   public SheetRecord getWriter(BookImpl book, short version) {
      return new WorkbookRefCodec(this, book, version);
   }

   /**
    * Must run before other use: it stores the cache and lock group and creates the aggregates,
    * record lists and intern table that other methods use without null checks.
    */
   public void init(Cache cache, Group group) {
      this.cache = cache;
      this.recalcLock = group;
      this.decayAccumulator = new DecayAccumulator();
      this.andAggregate = new LogicalAggregate(true);
      this.orAggregate = new LogicalAggregate(false);
      this.countAggregate = new CountAggregate();
      this.countNonEmptyAggregate = new CountNonEmptyAggregate();
      this.averageAggregate = new AverageAggregate();
      this.iterativeAggregate = new IterativeAggregate();
      this.maxAggregate = new MaxAggregate();
      this.minAggregate = new MinAggregate();
      this.discountedSumAggregate = new DiscountedSumAggregate();
      this.productAggregate = new ProductAggregate();
      this.varAggregate = new VarianceAggregate(true, true);
      this.varpAggregate = new VarianceAggregate(false, true);
      this.stdevAggregate = new VarianceAggregate(true, false);
      this.stdevpAggregate = new VarianceAggregate(false, false);
      this.sumOfSquaresAggregate = new SumOfSquaresAggregate();
      this.supBooks = new RecordList();
      this.nameRefs = new RecordList();
      this.formulas = new RecordList();
      this.formulaTable = new Hashtable<>();
   }

   /**
    * Zero flags make isRecalcComplete false on the next recalc, so the order is rebuilt before
    * evaluation.
    */
   public void invalidateOrder(BookImpl book) {
      book.bookState.flags = 0;
      this.invalidateRecalc(book);
   }

   /**
    * Dropping the saved resume point makes the next recalc start from the head of the chain.
    */
   public void invalidateRecalc(BookImpl book) {
      book.bookState.dirty = true;
      book.bookState.secondaryView = null;
      this.scheduleRun();
   }

   public void invalidateSupBooks() {
      this.supBooksInvalid = true;
      this.scheduleRun();
   }

   /**
    * Queues only when no run is pending and the lock group has a thread pool; without one nothing
    * is queued and recalculation waits for an explicit call. Returns whether a run is pending.
    */
   private boolean scheduleRun() {
      if(!this.runScheduled) {
         ThreadPool threadPool = this.recalcLock.getPoolRef();
         if(threadPool != null) {
            this.runScheduled = true;
            threadPool.execute(this);
         }
      }

      return this.runScheduled;
   }

   boolean isRecalcComplete() {
      if(this.orderState != 4) {
         return false;
      }
      return true;
   }

   /**
    * Refreshes a match's state to its index, or appends a new entry whose state is its index.
    */
   NameRef findOrAddCellRef(ExternalBook supBook, int firstSheet, int lastSheet) {
      for(int i = 0; i < this.nameRefs.size; i++) {
         ObjArrayList list = this.nameRefs;
         NameRef ref = (NameRef) (i >= list.size ? null : list.items[i]);
         if(ref.book == supBook && ref.firstSheet == firstSheet && ref.lastSheet == lastSheet) {
            ref.setState(i);
            return ref;
         }
      }

      NameRef ref = new NameRef(supBook, firstSheet, lastSheet);
      ref.setState(this.nameRefs.size);
      this.nameRefs.add((Obj) ref);
      return ref;
   }

   NameRef addCellRef(BookImpl book, int firstSheet, int lastSheet, BookImpl user) {
      return this.findOrAddCellRef(this.findOrAddSupBook(book, false, null, user), firstSheet, lastSheet);
   }

   /**
    * Matches register user and refresh their index state. A new entry is named from the book, or
    * from name when book is null, and flags a rebuild so the new link can merge book groups.
    */
   ExternalBook findOrAddSupBook(BookImpl book, boolean byName, String name, BookImpl user) {
      for(int i = 0; i < this.supBooks.size; i++) {
         ObjArrayList list = this.supBooks;
         ExternalBook supBook = (ExternalBook) (i >= list.size ? null : list.items[i]);
         if(supBook.matches(book, byName, name)) {
            supBook.setState(i);
            supBook.addBook(user);
            return supBook;
         }
      }

      ExternalBook supBook = new ExternalBook(this);
      supBook.book = book;
      supBook.isInternal = byName;
      supBook.setBookName(book != null ? book.getName() : name);
      supBook.setState(this.supBooks.size);
      supBook.addBook(user);
      this.supBooks.add((Obj) supBook);
      this.supBooksInvalid = true;
      return supBook;
   }

   public SheetView parse(TextBuffer text, BookImpl book, SheetImpl sheet, int row, int col, int flags, BorderFormat format) throws F1Exception {
      TextCursor cursor = this.recalcLock.allocRefFrom(text);

      try {
         return this.parse(cursor, book, sheet, row, col, flags, format);
      } finally {
         this.recalcLock.freeRef(cursor);
      }
   }

   /**
    * Flag 1 lets the parser define a name it does not know (allowNewName), flag 2 clears the
    * second parse argument, and flag 4 sets the third.
    */
   public SheetView parse(TextCursor cursor, BookImpl book, SheetImpl sheet, int row, int col, int flags, BorderFormat format) throws F1Exception {
      // External-book data is refreshed first, and the parser returns to its pool whether or not
      // parsing throws.
      this.checkSupBooks();
      FormulaParser parser = this.acquireParser(book, sheet, row, col, (flags & 1) != 0);

      try {
         return parser.parse(cursor, (flags & 2) == 0, (flags & 4) != 0, format);
      } finally {
         this.releaseParser(parser);
      }
   }

   public SheetView parse(String formulaText, BookImpl book, SheetImpl sheet, int row, int col, int flags, BorderFormat format) throws F1Exception {
      if(formulaText != null && formulaText.length() != 0) {
         TextCursor cursor = this.recalcLock.allocRefFrom(formulaText);

         try {
            return this.parse(cursor, book, sheet, row, col, flags, format);
         } finally {
            this.recalcLock.freeRef(cursor);
         }
      }

      return null;
   }

   /**
    * Fixes the classes of the operands the renderer consumes, then links a token replacing them
    * with one result; 2 arguments move the stack by 1 - 2 = -1.
    */
   protected void pushRelNode(TokenRenderer renderer, int info) {
      this.updateNodeStyles(renderer);
      this.pushNodeWith(renderer.id, info, 1 - renderer.getArgCount());
   }

   // Appends a token to the chain and moves the operand stack by the given amount.
   protected void linkNode(FormulaToken token, int stackDelta) {
      try {
         if(this.tailToken != null) {
            this.tailToken.next = token;
         } else {
            this.headToken = token;
         }

         this.tailToken = token;
         // After the move the token is stored at the new top, so a delta of 1 - 3 from top 5
         // leaves it at index 3 in place of its three operands.
         if((this.tokenTop += stackDelta) >= this.tokenStack.length) {
            this.tokenStack = (FormulaToken[]) Obj.checkSize(Class.forName(Mapper.m_strMap[10]), this.tokenStack, this.tokenTop + 1, this.tokenTop / 2);
         }

         this.tokenStack[this.tokenTop] = token;

         // Slots queued by pushOperandSlot thus resolve to the first token linked after them.
         while(this.parenTop >= 0) {
            this.parenStack[this.parenTop--].operand = token;
         }
      } catch (Throwable e) {
      }
   }

   protected void pushNodeWith(short type, int info, int stackDelta) {
      this.linkNode(new FormulaToken(type, info), stackDelta);
   }

   protected void pushArea(int firstRow, int firstCol, int lastRow, int lastCol, boolean firstRowRelative, boolean firstColRelative,
         boolean lastRowRelative, boolean lastColRelative, short type, int info) {
      this.linkNode(new AreaToken(firstRow, firstCol, lastRow, lastCol, firstRowRelative, firstColRelative, lastRowRelative, lastColRelative, type, info), 1);
   }

   protected void pushAreaRefNode(NameRef nameRef, int firstRow, int firstCol, int lastRow, int lastCol, boolean firstRowRelative,
         boolean firstColRelative, boolean lastRowRelative, boolean lastColRelative, short type, int info) {
      this.linkNode(new AreaRefToken(nameRef, firstRow, firstCol, lastRow, lastCol, firstRowRelative, firstColRelative, lastRowRelative, lastColRelative, type, info), 1);
   }

   protected void pushArrayNode(CellGrid grid, boolean flag, short type, int info) {
      this.linkNode(new ArrayToken(grid, flag, type, info), 1);
   }

   protected void pushCopyNode() {
      this.linkNode(new ArgListToken(), 1);
   }

   /**
    * An isAddin function goes to pushFunc with minArgs arguments and the type raised by one;
    * others consume minArgs operands.
    */
   protected void pushOp(int id, short type, int info) {
      FormulaFunction function = FormulaFunction.getFunction(id);
      if(function.isAddin) {
         this.pushFunc(id, function.minArgs, (short) (type + 1), info);
         return;
      }

      this.linkNode(function.isBuiltin ? new FormulaFunction2(function, type, info) : new FormulaNode(function, type, info), 1 - function.minArgs);
   }

   protected void pushFunc(int id, int argCount, short type, int info) {
      FormulaFunction function = FormulaFunction.getFunction(id);
      // For function code 255, bits 0x60 of the type are replaced by 0x40.
      if(function.functionCode == 255) {
         type = (short) (type & ~0x60 | 0x40);
      }

      // A count outside minArgs to maxArgs links nothing. id 4 gets a SumRangeToken, other
      // builtins a FunctionToken, the rest a ParseToken.
      if(argCount >= function.minArgs && argCount <= function.maxArgs) {
         ParseToken token = function.isBuiltin ? id == 4 ? new SumRangeToken(argCount, info) : new FunctionToken(function, argCount, type, info)
               : new ParseToken(function, argCount, type, info);
         // IF: wire the jump slots of the condition and the branches
         if(id == 1 && this.tokenStack[this.tokenTop - 2] instanceof ParenToken) {
            // The terminator is at top-4, the then slot at top-2 and the else slot at top; the IF
            // lands at top-5 in place of six entries, the terminator jumps to the token after the
            // then slot, and both slots wait for the token linked after the IF.
            if(argCount == 3) {
               ParenToken condition = (TerminatorToken) this.tokenStack[this.tokenTop - 4];
               ParenToken thenSlot = (ParenToken) this.tokenStack[this.tokenTop - 2];
               ParenToken elseSlot = (ParenToken) this.tokenStack[this.tokenTop];
               this.linkNode(token, -5);
               condition.operand = thenSlot.next;
               this.pushOperandSlot(elseSlot);
               this.pushOperandSlot(thenSlot);
               return;
            }

            // Two arguments: terminator at top-2, then slot at top, IF at top-3; both are queued
            // for the token after the IF, with the terminator flagged linked.
            TerminatorToken condition = (TerminatorToken) this.tokenStack[this.tokenTop - 2];
            ParenToken thenSlot = (ParenToken) this.tokenStack[this.tokenTop];
            this.linkNode(token, -3);
            this.pushOperandSlot(condition);
            this.pushOperandSlot(thenSlot);
            condition.linked = true;
            return;
         }

         // CHOOSE: collect the start of every choice into the jump table
         if(id == 100) {
            // The jump table sits just above the index value, followed by a value and a slot per
            // choice; CHOOSE replaces all 2 * choices + 2 entries, so two choices move the stack
            // by -5.
            int choiceCount = argCount - 1;
            this.linkNode(token, choiceCount * -2 - 1);
            ArgListToken jumpTable = (ArgListToken) this.tokenStack[this.tokenTop + 1];
            jumpTable.targets = new FormulaToken[choiceCount];
            // Entry 0 is the jump table itself; each slot is queued for the token after CHOOSE,
            // and the token after each slot but the last becomes a target, giving the start of
            // every choice.
            int index = 0;
            while(true) {
               ParenToken slot = (ParenToken) this.tokenStack[this.tokenTop + index * 2 + 1];
               this.pushOperandSlot(slot);
               if(index == choiceCount) {
                  return;
               }

               jumpTable.targets[index++] = slot.next;
            }
         }

         this.linkNode(token, 1 - argCount);
      }
   }

   protected void pushOperandNode() {
      this.linkNode(new ParenToken(), 1);
   }

   protected void pushTerminator() {
      this.linkNode(new TerminatorToken(), 1);
   }

   /**
    * The new count comes from the low five bits alone, so index 0x23 gives 4.
    */
   protected void incrementArgCount() {
      this.tailToken.setIndex((this.tailToken.index & 0x1f) + 1);
   }

   protected void pushNumericConst(int row, int col, boolean rowRelative, boolean colRelative, short type, int info) {
      this.linkNode(new RelCellRef(row, col, rowRelative, colRelative, type, info), 1);
   }

   protected void pushRefNode(NameRef nameRef, int row, int col, boolean rowRelative, boolean colRelative, short type, int info) {
      this.linkNode(new CellRefToken(nameRef, row, col, rowRelative, colRelative, type, info), 1);
   }

   protected void pushBinary(int argCount, int info) {
      this.linkNode(new SumRangeToken(argCount, info), 1 - argCount);
   }

   protected void pushValueNode(FormatSample value, int info) {
      this.linkNode(new LiteralValue(value, info), 1);
   }

   /**
    * Recalculates the book's whole group unless a recalc is already running. The saved chain and
    * order state are loaded, members are notified and their settings merged, the order is rebuilt
    * if incomplete, and evaluation resumes from the saved point. The finally block stores
    * everything back and leaves the group dirty only when interrupted, so the next call continues
    * from recalcCurrent.
    */
   public void recalc(BookImpl book, boolean interruptible, boolean clearModified) throws InterruptedException {
      if(!this.recalcInProgress) {
         this.checkSupBooks();
         BookGroup group = book.bookState;
         BookImpl[] books = group.books;
         this.orderState = group.flags;
         this.recalcHead = (FormulaCell) group.primaryView;
         this.recalcCurrent = (FormulaCell) group.secondaryView;
         this.recalcTail = (FormulaCell) group.tertiaryView;
         this.interruptible = interruptible;
         this.iterationEnabled = false;
         this.precisionAsDisplayed = false;
         this.iterationMax = 0;
         this.iterationMaxChange = 0.0;
         int length = books.length;
         this.recalcInProgress = true;
         while(length-- > 0) {
            BookImpl member = books[length];
            member.fireRecalc(true, true);
            member.endRecalcBatch();
            // For member limits of 50 and 100 the group iterates up to 100 times.
            this.iterationEnabled |= member.isIterationEnabled();
            this.precisionAsDisplayed |= member.isPrecisionAsDisplayed();
            if(member.getIterationMax() > this.iterationMax) {
               this.iterationMax = member.getIterationMax();
            }

            if(member.getIterationMaxChange() > this.iterationMaxChange) {
               this.iterationMaxChange = member.getIterationMaxChange();
            }
         }

         boolean interrupted = false;

         try {
            if(!this.isRecalcComplete()) {
               this.computeOrder(group);
            }

            if(this.recalcHead != null) {
               // A missing resume point starts a new pass at the head with the counter at 1.
               if(this.recalcCurrent == null) {
                  this.recalcCurrent = this.recalcHead;
                  this.iterationCount = 1;
                  this.maxChange = 0.0;
               }

               if(this.evalContext == null) {
                  this.evalContext = this.acquireContext();
               }

               com.quavivan.calc.Operand value = this.evalContext.stack[0];
               // Circular references are iterated until the change is small enough or the limit is hit.
               if(this.circular && this.iterationEnabled && this.iterationMax > 1) {
                  do {
                     if(this.recalcCurrent == null) {
                        this.recalcCurrent = this.recalcHead;
                        this.maxChange = 0.0;
                     }

                     do {
                        if(interruptible) {
                           this.recalcLock.checkInterrupt();
                        }

                        this.evalContext.evalRequest(this.recalcCurrent);
                        value.evaluate(this.evalContext);
                        // A type-0 result becomes zero; a type-1 result passes through the cell's
                        // format when the evaluating book uses precision as displayed.
                        if(((FormatSample) value).type == 0) {
                           value.setZero();
                        } else if(this.evalContext.book.isPrecisionAsDisplayed() && ((FormatSample) value).type == 1) {
                           this.recalcCurrent.getFormat().applyFormat(this.recalcLock, value);
                        }

                        // The change is the new number minus the cell's previous one when both are
                        // type 1, otherwise the number itself, taken as absolute; previous 10 and
                        // new 7.5 give 2.5.
                        if(((FormatSample) value).type == 1) {
                           double change = ((FormatSample) this.recalcCurrent).type != 1 ? ((FormatSample) value).number
                                 : ((FormatSample) value).number - this.recalcCurrent.getNumber();
                           if(change < 0.0) {
                              change = -change;
                           }

                           if(this.maxChange < change) {
                              this.maxChange = change;
                           }
                        }

                        this.recalcCurrent.mergeFrom(value);
                     } while((this.recalcCurrent = this.recalcCurrent.sibling) != null);
                  } while(++this.iterationCount <= this.iterationMax && this.maxChange > this.iterationMaxChange);

                  // The finally block still runs; a finished iterative pass leaves recalcCurrent
                  // null, so the next recalc starts at the head.
                  return;
               }

               // Evaluated once: through recalcSequence when any member uses precision as
               // displayed, otherwise by the context, in its looping form when interruptible.
               if(this.precisionAsDisplayed) {
                  this.recalcSequence();
               } else if(interruptible) {
                  this.evalContext.recalcChainLoop();
               } else {
                  this.evalContext.recalcChain(this.recalcCurrent);
               }
            }
         } catch (InterruptedException e) {
            interrupted = true;
            throw e;
         } finally {
            if(this.evalContext != null) {
               this.evalContext.clearSheetRefs();
            }

            int count = books.length;
            while(count-- > 0) {
               BookImpl member = books[count];
               member.endBatchRecalc();
               member.fireRecalc(false, !interrupted);
               if(clearModified) {
                  member.markModified(false);
               }
            }

            // Kept in the group so checkRecalc and run can continue an interrupted pass.
            group.tertiaryView = this.recalcTail;
            group.primaryView = this.recalcHead;
            group.secondaryView = this.recalcCurrent;
            group.dirty = interrupted;
            group.flags = this.orderState;
            this.recalcInProgress = false;
         }
      }
   }

   /**
    * Evaluates one cell carrying flag 0x1000 by cutting its sibling link so recalcSequence stops
    * after it; the link is restored in finally, and interruptions are dropped.
    */
   public void recalc(SheetImpl sheet, int row, int col) {
      this.checkSupBooks();
      Cell cell = sheet.getCell(row, col);

      try {
         if(cell != null && (cell.flags & 0x1000) != 0) {
            if(this.evalContext == null) {
               this.evalContext = this.acquireContext();
            }

            FormulaCell formulaCell = this.recalcCurrent = (FormulaCell) cell;
            FormulaCell sibling = formulaCell.sibling;
            formulaCell.sibling = null;
            try {
               this.recalcSequence();
            } finally {
               formulaCell.sibling = sibling;
            }
         }
      } catch (InterruptedException e) {
      } finally {
         if(this.evalContext != null) {
            this.evalContext.clearSheetRefs();
         }
      }
   }

   /**
    * Walks from recalcCurrent along sibling links; evalContext and recalcCurrent must be set. The
    * interrupt check precedes each evaluation, so after an interruption recalcCurrent names the
    * first cell not yet done.
    */
   public void recalcSequence() throws InterruptedException {
      com.quavivan.calc.Operand value = this.evalContext.stack[0];

      do {
         if(this.interruptible) {
            this.recalcLock.checkInterrupt();
         }

         this.evalContext.evalRequest(this.recalcCurrent);
         value.evaluate(this.evalContext);
         if(((FormatSample) value).type == 0) {
            value.setZero();
         } else if(((FormatSample) value).type == 1 && this.evalContext.book.isPrecisionAsDisplayed()) {
            this.recalcCurrent.getFormat().applyFormat(this.recalcLock, value);
         }

         this.recalcCurrent.mergeFrom(value);
      } while((this.recalcCurrent = this.recalcCurrent.sibling) != null);
   }

   void releaseContext(EvalContext context) {
      context.clearSheetRefs();
      context.parent = this.contextPool;
      this.contextPool = context;
   }

   void releaseParser(FormulaParser parser) {
      parser.outer = this.parserPool;
      this.parserPool = parser;
   }

   /**
    * Splices replacement in for oldNode: it takes oldNode's successor, every token is offered
    * replaceNext, and the head changes when oldNode was first.
    */
   protected FormulaToken replaceNode(FormulaToken head, FormulaToken oldNode, FormulaToken replacement) {
      replacement.next = oldNode.next;
      for(FormulaToken token = head; token != null; token = token.next) {
         token.replaceNext(oldNode, replacement);
      }

      if(head == oldNode) {
         return replacement;
      }
      return head;
   }

   /**
    * Under recalcLock, refreshes external-book data, recalculates dirty auto-recalc groups of
    * non-shadow books interruptibly and sweeps working state; runScheduled is cleared before the
    * lock is released.
    */
   public void run() {
      boolean interrupted = false;
      this.recalcLock.getLock();

      try {
         this.checkSupBooks();

         for(int i = 0; i < this.cache.size; i++) {
            BookImpl book = this.cache.getBook(i);
            if(!book.shadowCopy) {
               this.checkRecalc(book, true, true);
            }
         }

         this.clearWorkingState(true, this.cache.size == 0);
      } catch (InterruptedException e) {
         interrupted = true;
      } finally {
         this.runScheduled = false;
         this.recalcLock.unlock();
      }

      // An interrupted run yields and requeues itself under the lock, skipping clearWorkingState,
      // so the remaining work continues on a later run.
      if(interrupted) {
         Thread.yield();
         this.recalcLock.getLock();

         try {
            this.scheduleRun();
         } finally {
            this.recalcLock.unlock();
         }
      }
   }

   /**
    * A fresh pass clears the chain and circular flag; a pending orderTask from an interrupted pass
    * is resumed instead, and the iterator is filtered to the group only meanwhile.
    */
   void computeOrder(BookGroup group) throws InterruptedException {
      if(this.orderTask == null) {
         this.recalcCurrent = null;
         this.recalcTail = null;
         this.recalcHead = null;
         this.circular = false;
         this.orderTask = this.acquireTask();
         this.getCellIterator();
         this.orderState = 0;
      }

      try {
         this.cellIterator.objectFilter = group;
         this.orderTask.step();
         this.orderTask = null;
         this.orderState = 4;
      } catch (InterruptedException e) {
         throw e;
      } catch (OutOfMemoryError e) {
         while(this.orderTask != null) {
            Relocator task = this.orderTask;
            this.orderTask = task.next;
            if(task.cell != null) {
               task.cell.setQueued(false);
            }
         }

         this.recalcHead = null;
         throw e;
      } finally {
         this.cellIterator.objectFilter = null;
      }
   }

   /**
    * The arrays are made once with room for 10 entries and reused; both tops start at -1 for
    * empty.
    */
   protected void initNodeStack(boolean wantHead) {
      if(this.tokenStack == null) {
         this.parenStack = new ParenToken[10];
         this.tokenStack = new FormulaToken[10];
      }

      this.parenTop = -1;
      this.tokenTop = -1;
      // A CellRef head (the anchor of an array formula) is created only when asked for; otherwise the first linked token
      // becomes the head.
      this.tailToken = this.headToken = wantHead ? new CellRef() : null;
   }

   public TextBuffer unparse(SheetView formula, BookImpl book, SheetImpl sheet, int row, int col, BorderFormat format) {
      // Sheet references are renumbered here after sheets were inserted or deleted, as parse does.
      this.checkSupBooks();
      return (TextBuffer) this.acquireValueHolder(book, sheet, (FormulaExpression) formula, row, col).render(-1, format);
   }

   /**
    * Drops users the cache no longer holds and refreshes each entry, resets multi-book groups to
    * single books, merges linked books into shared groups, clamps spans to current sheet counts,
    * and finally queues a run and clears the flag.
    */
   void rebuildSupBooks() {
      int index = this.supBooks.size;
      while(index-- > 0) {
         ObjArrayList list = this.supBooks;
         ExternalBook supBook = (ExternalBook) (index >= list.size ? null : list.items[index]);
         for(int i = 0; i < supBook.bookCount(); i++) {
            BookImpl user = supBook.endUpdate(i);
            if(!this.cache.contains(user)) {
               supBook.removeBook(user);
            }
         }

         supBook.refresh(this.recalcLock);
      }

      for(int i = 0; i < this.cache.size; i++) {
         BookImpl book = this.cache.getBook(i);
         // Multi-book groups become fresh one-book groups so the merge below starts from single
         // books.
         if(book.bookState.books.length != 1) {
            book.bookState = new BookGroup(book);
         }
      }

      // Books that reference each other are recalculated as one group.
      index = this.supBooks.size;
      while(index-- > 0) {
         ObjArrayList list = this.supBooks;
         ExternalBook supBook = (ExternalBook) (index >= list.size ? null : list.items[index]);
         BookImpl target = supBook.book;
         if(target != null && !target.shadowCopy) {
            int userCount = supBook.bookCount();
            while(userCount-- > 0) {
               BookImpl user = supBook.endUpdate(userCount);
               if(!user.shadowCopy && !target.bookState.containsBook(user)) {
                  target.bookState.addBooks(user);
               }
            }
         }
      }

      for(int i = 0; i < this.nameRefs.size; i++) {
         ObjArrayList list = this.nameRefs;
         NameRef ref = (NameRef) (i >= list.size ? null : list.items[i]);
         int first = ref.firstSheet;
         int last = ref.lastSheet;
         ExternalBook supBook = ref.book;
         BookImpl target = supBook.book;
         // Clamped only for entries without a book or whose book is available and not a shadow
         // copy. With 3 sheets, 1 to 5 becomes 1 to 2 and 6 to 4 becomes 2 to 2; -2 and -2 are
         // kept, any other negative end sets both to -1.
         if(target == null || target.isAvailable() && !target.shadowCopy) {
            int sheetCount = supBook.sheetCount();
            if(first >= sheetCount) {
               first = sheetCount - 1;
            }

            if(last >= sheetCount) {
               last = sheetCount - 1;
            }

            if(first >= 0 && last >= 0) {
               if(first > last) {
                  int swap = first;
                  first = last;
                  last = swap;
               }
            } else if(first != -2 || last != -2) {
               last = -1;
               first = -1;
            }

            ref.firstSheet = (short) first;
            ref.lastSheet = (short) last;
         }
      }

      this.scheduleRun();
      this.supBooksInvalid = false;
   }
}
