package com.quavivan.calc;

import com.f1j.spreadsheet.BookGroup;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Cell;
import com.f1j.spreadsheet.CellLocator;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.ObjectCursor;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetObjectIterator;

/**
 * This class implements calculation order hierarchy.
 */
class Relocator extends Base {
    SheetImpl sheet;
    int row;
    int col;
    ObjectCursor range;
    DefinedName currentName;

    /**
     * Saved tasks form a stack through next; popped tasks are returned to engine.taskPool.
     */
    Relocator next;
    FormulaCell cell;
    FormulaToken iter;

    CalcEngine engine;

    boolean pending;

    Relocator(CalcEngine engine) {
        this.engine = engine;
        range = new ObjectCursor(null);
    }

    /**
     * The whole state, including the range position, is copied so a pushed task can resume where
     * it stopped.
     */
    void copyFrom(Relocator task) {
        sheet = task.sheet;
        row = task.row;
        col = task.col;
        range.copyFrom(task.range);
        next = task.next;
        cell = task.cell;
        iter = task.iter;
        pending = task.pending;
        currentName = task.currentName;
    }

    /**
     * Clear the sibling and link data of every formula cell, then mark the
     * formulas of flagged defined names as pending.
     *
     * @return false if there are no formula cells to visit
     */
    boolean prepare() throws InterruptedException {
        SheetObjectIterator iter = engine.cellIterator;

        // orderState runs 0 to 3. step() calls prepare only below 2, and it returns false when
        // there are no formula cells.
        if (engine.orderState == 0 && !iter.rewind()) {
            return false;
        }
        engine.orderState = 1;
        do {
            FormulaCell cell = (FormulaCell) iter.currentObject;

            // The sibling chain is rebuilt by run(), so stale links must not survive.
            cell.sibling = null;
            cell.clearLinks();
        } while (iter.nextObject());

        BookGroup group = engine.cellIterator.objectFilter;

        {
            for (int index = 0; index < group.books.length; index++) {
                BookImpl book = group.books[index];
                for (int xi = 0; xi < book.getDefinedNameCount(); xi++) {
                    DefinedName item = book.getDefinedNameAt(xi);
                    if (item != null) {
                        FormulaExpression cell = (FormulaExpression) item.formula;
                        // Skip names without a formula
                        if (cell == null) {
                            continue;
                        }
                        // Formulas with any 0x1f1 bit get every bit above the low 15 set.
                        // visitName pushes only those, and run clears them when the name is done.
                        if ((cell.flags & 0x1f1) != 0) {
                            cell.flags |= 0xffff8000;
                        }
                    }
                }
            }
        }

        engine.orderState = 2;
        return true;
    }

    /**
     * Visit a range of cells on the current sheet. When relocator is set,
     * only the cell matching the position of the calculated cell is visited.
     */
    void visitRange(int top, int left, int bottom, int right, boolean relocator) {
        int t;
        // Reversed bounds are normalized so the containment tests below hold.
        if (top > bottom) {
            t = top;
            top = bottom;
            bottom = t;
        }
        if (left > right) {
            t = left;
            left = right;
            right = t;
        }

        if (relocator) {
            int row = this.row;
            int col = this.col;
            Object x = null;
            FormulaCell cell = this.cell;
            FormulaExpression er;

            // The position is offset by the cell's distance from the start of its own reference.
            // Example: cell row 5, reference first row 2, range top 10 gives row 13.
            if (cell != null && (er = (FormulaExpression) cell.formula).isSimpleRef()) {
                row = top == bottom ? top : top + (cell.row - er.getFirstRow());
                col = left == right ? left : left + (cell.col - er.getFirstCol());
            } else if (left == right && row >= top && row <= bottom) {
                col = left;
            } else if (top == bottom && col >= left && col <= right) {
                row = top;
            } else if (top == bottom && left == right) {
                // single cell reference
                row = top;
                col = left;
            }
            // Visit the matching cell if it lies within the range,
            // otherwise step the iterator to the next item.
            if (row >= top && row <= bottom
                    && col >= left && col <= right) {
                visitSheetCell(sheet, row, col);
                return;
            }
            // The range does not contain the chosen position, so nothing is pushed for this token.
            iter = iter.next;
            return;
        } else {
            range.book = sheet.book;
            // The sheet number comes from the current cell's sheet.
            range.first = range.last = ((Cell) cell).sheet.getSheetNumber();
            range.firstRow = top;
            range.firstCol = left;
            range.lastRow = bottom;
            range.maxCol = right;
            if (range.findFirstOfType()) {
                visitCell();
            } else {
                iter = iter.next;
            }
        }
    }

    /**
     * Visit a range of cells over one or more sheets of a book.
     *
     * @see #visitRange(int, int, int, int, boolean)
     */
    void visitRangeInBook(BookImpl aBook, int sheet1, int top, int left, int sheet2, int bottom, int right, boolean relocator) {
        // The single-position rule is used only within one sheet; a multi-sheet range visits all
        // its cells.
        if (relocator && sheet1 == sheet2) {
            int row = this.row;
            int col = this.col;
            Object x = null;
            FormulaCell cell = this.cell;
            FormulaExpression er;

            if (cell != null && (er = (FormulaExpression) cell.formula).isSimpleRef()) {
                row = top == bottom ? top : top + (cell.row - er.getFirstRow());
                col = left == right ? left : left + (cell.col - er.getFirstCol());
            } else if (left == right && row >= top && row <= bottom) {
                col = left;
            } else if (top == bottom && col >= left && col <= right) {
                row = top;
            } else if (top == bottom && left == right) {
                row = top;
                col = left;
            }
            // Visit the matching cell if it lies within the range,
            // otherwise step the iterator to the next item.
            if (row >= top && row <= bottom
                    && col >= left && col <= right) {
                visitSheetCell(aBook.sheets[sheet1], row, col);
                return;
            }
            iter = iter.next;
            return;
        } else {
            range.book = aBook;
            range.first = sheet1;
            range.firstRow = top;
            range.firstCol = left;
            range.last = sheet2;
            range.lastRow = bottom;
            range.maxCol = right;

            if (range.findFirstOfType()) {
                visitCell();
            } else {
                iter = iter.next;
            }
        }
    }

    /**
     * Visit every formula cell and build the calculation chain. Cells
     * referenced by a formula are pushed and chained before it.
     */
    void run() throws InterruptedException {
        SheetObjectIterator cellIter = engine.cellIterator;
        new CellLocator();
        boolean yield = engine.interruptible;

        // State 2 means prepare has just run, so run starts from the first cell. At state 3, an
        // interrupted run resumes at the iterator's current cell.
        if (engine.orderState == 2) {
            cellIter.rewind();
        }
        engine.orderState = 3;
        nextCell:
        while (true) {
            // Skip cells excluded by their state flags.
            if ((((Cell) cellIter.currentObject).flags & 0x2800) == 0) {
                // give up the calculation lock, if requested
                if (yield) {
                    // This may throw InterruptedException; orderState stays 3 so a later step
                    // resumes.
                    engine.recalcLock.checkInterrupt();
                }
                // Establish the formula iterator for this pass.
                init((FormulaCell) cellIter.currentObject);

                for (; ; ) {
                    // Each visitor either advances iter or pushes a task that replaces this state.
                    iter.skip(this);
                    // If there are no more tokens to visit, finish the
                    // current task and resume the one that pushed it.
                    if (iter == null) {
                        do {
                            boolean advance = false;
                            if (currentName == null) {
                                // Everything this cell references was pushed and finished first,
                                // so it joins the recalculation chain ahead of the cell.
                                cell.finishCell();
                                if (engine.recalcTail == null) {
                                    engine.recalcHead = cell;
                                } else {
                                    engine.recalcTail.sibling = cell;
                                }
                                engine.recalcTail = cell;
                                if (next == null) {
                                    if (!cellIter.nextObject()) {
                                        return;
                                    }
                                    continue nextCell;
                                }
                            } else {
                                FormulaExpression fc2 = (FormulaExpression) currentName.formula;
                                // A name with any 0x1b0 bit keeps its marker and is pushed again
                                // when referenced later.
                                if ((fc2.flags & 0x1b0) == 0) {
                                    fc2.flags &= 0x7fff;
                                }
                                currentName.setPending(false);
                                currentName = null;
                                advance = true;
                            }
                            // Popping restores the task that pushed this one.
                            Relocator task = next;
                            copyFrom(task);
                            // Recycle the task.
                            task.next = engine.taskPool;
                            engine.taskPool = task;

                            // pending means the parent stopped inside a range; the next cell of
                            // that range is visited before its token advances.
                            if (pending) {
                                pending = false;
                                if (range.nextOfType()) {
                                    visitCell();
                                } else {
                                    advance = true;
                                }
                            }
                            if (advance) {
                                iter = iter.next;
                            }
                        } while (iter == null);
                    }
                }
            }
            if (!cellIter.nextObject()) {
                return;
            }
        }
    }

    void visitName(DefinedName item) {
        FormulaExpression fc2;

        // only push names whose formula is flagged as pending
        if (item.isUnbound() || (fc2 = (FormulaExpression) item.formula) == null || (fc2.flags & ~0x7fff) == 0) {
            // Only names marked by prepare() and not yet finished are pushed.
            iter = iter.next;
        } else {
            Relocator task = engine.acquireTask();
            pushName(this, sheet, cell, item, task);
        }
    }

    void visitCell() {
        // Push the first cell in the range that is not flagged for iteration.
        do {
            // A cell with 0x4000 set only flags engine.circular and is passed over.
            if ((((Cell) range.cell).flags & 0x4000) != 0) {
                engine.circular = true;
            } else {
                pending = true;
                push(this, range.sheet, (FormulaCell) range.cell);
                return;
            }
        } while (range.nextOfType());
        iter = iter.next;
    }

    /**
     * Visit a single cell of a sheet; only formula cells are pushed.
     */
    void visitSheetCell(SheetImpl aSheet, int row, int col) {
        Cell cell = aSheet.getCell(row, col);

        // Only cells whose 0x3800 bits equal exactly 0x1000 are pushed.
        if (cell != null && (cell.flags & 0x3800) == 0x1000) {
            if ((cell.flags & 0x4000) == 0) {
                push(this, aSheet, (FormulaCell) cell);
                return;
            }
            engine.circular = true;
        }
        iter = iter.next;
    }

    void push(Relocator lister, SheetImpl book, FormulaCell cell) {
        // The current state is saved in a new task, then this object switches to the referenced
        // cell.
        Relocator task = engine.acquireTask();

        task.copyFrom(lister);
        lister.init(book, cell, task);
    }

    /**
     * push a name task
     */
    static void pushName(Relocator lister, SheetImpl book, FormulaCell cell, DefinedName name, Relocator task) {
        // The name's tokens are evaluated with the calling cell's position.
        task.copyFrom(lister);
        lister.sheet = book;
        lister.iter = ((FormulaExpression) name.formula).head;
        lister.row = cell.row;
        lister.col = cell.col;
        lister.cell = cell;

        cell.markTouched();
        lister.next = task;
        lister.currentName = name;
        name.setPending(true);
    }

    /**
     * A top-level cell starts only when next is null, so next is left unchanged.
     */
    void init(FormulaCell cell) {
        sheet = ((Cell) cell).sheet;
        iter = cell.formula.head;
        this.cell = cell;

        cell.markTouched();
        row = cell.row;
        col = cell.col;
        currentName = null;
    }

    void init(SheetImpl aSheet, FormulaCell cell, Relocator stack) {
        this.sheet = aSheet;
        iter = cell.formula.head;
        this.cell = cell;

        cell.markTouched();
        row = cell.row;
        col = cell.col;
        currentName = null;
        pending = false;
        next = stack;
    }

    /**
     * Prepare the cells if needed, then build the calculation order.
     */
    void step() throws InterruptedException {
        if (engine.orderState >= 2 || prepare()) {
            run();
        }
    }
}
