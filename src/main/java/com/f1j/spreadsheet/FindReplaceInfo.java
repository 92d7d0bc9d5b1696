/*
 * Runs a find-and-replace scan over spreadsheet cells on one or more sheets, visiting a set of
 * rectangles either row by row or column by column and wrapping around until it comes back to the
 * start cell. A constructor fixes the sheets, rectangles and start position. find sets the search
 * text and moves to the first match. cellMatches loads a cell's entry or display text into
 * findBuffer, matchesAt tests that text, and advanceCell moves on. replace rewrites the current
 * cell's text and stores it back. replace(String, String, int) runs a single replace or a
 * replace-all. Position, counts and buffers are shared mutable state across these calls.
 */
package com.f1j.spreadsheet;

import com.elrevia.paint.Bounds;
import com.elrevia.paint.RectRegion;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.SortTable;
import com.elrevia.util.TextBuffer;
import com.elrevia.util.FormatSample;

public class FindReplaceInfo extends RectRegion {

    /**
     * Sheets visited in turn; sheetPos indexes this array and wraps to 0 after the last one.
     */
    SheetImpl[] sheets;
    long foundCount;
    long replacedCount;
    BookImpl book;
    SheetImpl sheet;
    Cell cell;
    SheetView cellData;
    boolean arrayFormula;
    CellRange usedRange;
    /**
     * Start of the last match in findBuffer; matchLength[0] receives its length as an out
     * parameter of matchPattern.
     */
    int matchIndex;
    int[] matchLength;
    ResettableCharBuffer findBuffer;
    TextBuffer searchText;
    TextBuffer replaceText;
    /**
     * Index of the current rectangle of this region as passed to get; sheetPos is the position in
     * sheets and sheetNumber is the current sheet's number.
     */
    int sheetIndex;
    int sheetPos;
    int sheetNumber;
    int row;
    int col;
    /**
     * Bounding box of all added rectangles, filled by getBounds; column order uses it to pick the
     * first rectangle and to wrap columns.
     */
    Bounds searchRange;
    int searchFlags;
    /**
     * The scan stops when it comes back to startSheet, startRow and startCol; a starting find
     * resets them.
     */
    int startRow;
    int startCol;
    /**
     * Last row and column of the current sheet's used range, raised to the start position when
     * smaller (see loadSheet); the scan never steps past them.
     */
    int lastRow;
    int lastCol;
    int startSheet;

    //Search flags
    public final static int kByRows = 0x0000;
    /**
     * kByRows and kInValues are zero, so they stand for the absence of kByColumns and kInFormulas;
     * the other bits are combined with OR.
     */
    public final static int kMatchCase = 0x0001;
    public final static int kMatchEntireCells = 0x0002;
    public final static int kByColumns = 0x0004;
    public final static int kReplaceAll = 0x0010;
    public final static int kInFormulas = 0x0008;
    public final static int kInValues = 0x0000;
    public final static int kMatchWidth = 0x0020;

    /**
     * Searches the selection's sheet starting from the primary cell. An empty selection, or a
     * single one-cell range, searches the whole sheet: columns 0..32767 and rows 0..1073741823,
     * with right and bottom exclusive. Otherwise each selected range becomes one rectangle.
     */
    public FindReplaceInfo(BorderSet selection) {
        usedRange = new CellRange();
        matchLength = new int[1];
        findBuffer = new ResettableCharBuffer();
        searchText = new TextBuffer();
        replaceText = new TextBuffer();
        searchRange = new Bounds();
        book = (sheet = (SheetImpl) selection.sheetOptions.sheet).book;
        sheets = new SheetImpl[1];
        sheets[0] = sheet;
        startSheet = sheet.getSheetNumber();
        row = startRow = selection.primaryRow();
        col = startCol = selection.primaryCol();
        int rangeCount = selection.size();
        loadSheet(0);
        if (rangeCount == 0 || rangeCount == 1 && selection.endUpdate(0).isSingleCell()) {
            add(0, 0, 32768, 1073741824);
        } else {
            for (int i = 0; i < rangeCount; i++) {
                CellRange cursorCell = selection.endUpdate(i);
                add(cursorCell.firstRow, cursorCell.firstCol, cursorCell.lastRow + 1, cursorCell.lastCol + 1);
            }

        }
        // Starts in the first rectangle that contains the primary cell.
        while (!get(sheetIndex).contains(col, row)) {
            sheetIndex++;
        }
        getBounds(searchRange);
    }

    /**
     * Searches sheets fromSheetNo through toSheetNo, so 2 to 4 gives three sheets. It uses one
     * rectangle from the start cell to maxRow/maxCol inclusive, hence the +1 for the exclusive
     * right and bottom edges.
     */
    public FindReplaceInfo(BookImpl book, int fromSheetNo, int startRow, int startCol, int toSheetNo, int maxRow, int maxCol) {
        usedRange = new CellRange();
        matchLength = new int[1];
        findBuffer = new ResettableCharBuffer();
        searchText = new TextBuffer();
        replaceText = new TextBuffer();
        searchRange = new Bounds();
        this.book = book;
        sheets = new SheetImpl[toSheetNo - fromSheetNo + 1];
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = book.sheets[fromSheetNo + i];
        }

        startSheet = fromSheetNo;
        row = this.startRow = startRow;
        col = this.startCol = startCol;
        add(startCol, startRow, maxCol + 1, maxRow + 1);
        getBounds(searchRange);
        loadSheet(0);
    }

    boolean matchesAt(int searchStart) {
        // An empty search text matches only a cell whose loaded text is also empty, as a
        // zero-length match at 0.
        if (searchText.length() == 0) {
            if (findBuffer.length() == 0) {
                matchIndex = 0;
                matchLength[0] = 0;
                return true;
            }
        } else {
            Group group = book.getGroup();
            // Uses the sort table for the book group's locale, or locale 0 when there is no group.
            // The two boolean arguments are true unless kMatchCase or kMatchWidth, respectively,
            // is set.
            matchIndex = findBuffer.matchPattern(SortTable.getSortTable(group, group == null ? 0 : group.getLcid()), searchStart, searchText, 0, (searchFlags & 1) == 0, (searchFlags & 0x20) == 0, matchLength);
            // With kMatchEntireCells the match must start at 0 and cover the whole text: "ab" in
            // "abc" gives index 0 and length 2, not 3, so it fails.
            if (matchIndex >= 0 && ((searchFlags & 2) == 0 || matchIndex == 0 && matchLength[0] == findBuffer.length())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the already loaded current cell first, then advances. It returns null once the scan
     * wraps back to the start, and counts each matching cell once.
     */
    FindReplaceInfo findNextMatch() {
        do {
            if (matchesAt(0)) {
                foundCount++;
                return this;
            }
        } while (advanceCell());
        return null;
    }

    public FindReplaceInfo find(String s, int flags, boolean isStartingSearch, boolean isReplace) {
        searchText.setString(s);
        searchFlags = flags;
        if (isStartingSearch) {
            // A starting search restarts in the first rectangle. In column order it skips
            // rectangles whose left edge lies right of the overall left edge, so the scan begins
            // in the leftmost column.
            sheetIndex = 0;
            Bounds firstbounds = get(sheetIndex);
            if ((flags & 4) != 0) {
                for (; firstbounds.left > searchRange.left; firstbounds = get(++sheetIndex));
            }
            col = startCol = firstbounds.left;
            row = startRow = firstbounds.top;
            // Reloads the first sheet and makes this cell the new stop point.
            loadSheet(0);
            startSheet = this.sheet.getSheetNumber();
        }
        // A replace always moves past the current cell, which the caller has just handled.
        // Otherwise the current cell is tested in place when it holds a value.
        if (isReplace || !cellMatches()) {
            if (!advanceCell()) {
                return null;
            }
        }
        return findNextMatch();
    }

    public int getCol() {
        return col;
    }

    /**
     * Loads the current cell's text into findBuffer and returns whether the cell is a candidate:
     * non-null, with a type other than 0. kInFormulas searches the entry text; otherwise the
     * formatted display text is searched.
     */
    boolean cellMatches() {
        cell = sheet.getCell(row, col);
        cellData = null;
        arrayFormula = false;
        if (cell != null && ((FormatSample) cell).type != 0) {
            if ((searchFlags & 8) == 8) {
                cellData = cell.getSheetView();
                // When the cell's view reports isLocked, the cell is flagged as an array formula
                // and only its first cell is searched, so the array is matched and rewritten once.
                if (cellData != null && (arrayFormula = cellData.isLocked())) {
                    if (row != cellData.getFirstRow() || col != cellData.getFirstCol()) {
                        return false;
                    }
                }
                sheet.getEntryText(row, col, false, findBuffer);
            } else {
                sheet.getFormattedText(row, col, false, findBuffer);
            }
            return true;
        }
        return false;
    }

    public long getFoundCount() {
        return foundCount;
    }

    public long getReplacedCount() {
        return replacedCount;
    }

    public int getRow() {
        return row;
    }

    /**
     * Returns the sheet number, not the position in sheets.
     */
    public int getSheet() {
        return sheetNumber;
    }

    /**
     * Steps to the next candidate cell and returns false on reaching the start cell again, so one
     * full cycle visits each cell once.
     */
    boolean advanceCell() {
        int sheetCount = size();
        if ((searchFlags & 4) == 0) {
            do {
                Bounds nextbounds = get(sheetIndex);
                // Row order: move right. Past the rectangle's right edge or lastCol, return to its
                // left edge and go down one row. Past its bottom or lastRow, take the next
                // rectangle; after the last one, wrap to rectangle 0 on the next sheet, cycling
                // back to the first sheet.
                if (++col >= nextbounds.right || col > lastCol) {
                    col = nextbounds.left;
                    if (++row >= nextbounds.bottom || row > lastRow) {
                        if (++sheetIndex == sheetCount) {
                            sheetIndex = 0;
                            if (++sheetPos == sheets.length) {
                                sheetPos = 0;
                            }
                            loadSheet(sheetPos);
                        }
                        nextbounds = get(sheetIndex);
                        col = nextbounds.left;
                        row = nextbounds.top;
                    }
                }
                if (sheetNumber == startSheet && row == startRow && col == startCol) {
                    return false;
                }
            } while (!cellMatches());
        } else {
            do {
                Bounds nextbounds = get(sheetIndex);
                // Column order: move down. Past the bottom, look for a later rectangle that covers
                // this column, or one starting below lastRow, which forces a column step.
                if (++row >= nextbounds.bottom || row > lastRow) {
                    // move on to the next area that covers the current column
                    boolean foundArea = false;
                    while (++sheetIndex < sheetCount) {
                        Bounds nextsearchbounds = get(sheetIndex);
                        if ((row = nextsearchbounds.top) > lastRow || nextsearchbounds.left <= col && nextsearchbounds.right > col) {
                            foundArea = true;
                            break;
                        }
                    }
                    if (!foundArea) {
                        // No such rectangle was found, so force the step to the next column.
                        row = lastRow + 1;
                    }
                }
                // The next column starts from the top of the whole search range. Past its right
                // edge or lastCol, go back to its left edge on the next sheet.
                if (row > lastRow) {
                    row = searchRange.top;
                    sheetIndex = 0;
                    if (++col == searchRange.right || col > lastCol) {
                        col = searchRange.left;
                        if (++sheetPos == sheets.length) {
                            sheetPos = 0;
                        }
                        loadSheet(sheetPos);
                    }
                }
                if (sheetNumber == startSheet && row == startRow && col == startCol) {
                    return false;
                }
            } while (!cellMatches());
        }
        return true;
    }

    /**
     * Replaces every match in the loaded text, resuming each search after the inserted text so the
     * replacement is never searched again. For example, find "a" and replace "aa" in "xa" gives
     * "xaa", and the next search starts at 1+2=3. An empty search text replaces once.
     * replacedCount counts cells, not occurrences.
     */
    public void replace()
            throws F1Exception {
        do {
            findBuffer.replaceRange(matchIndex, matchLength[0], replaceText);
        } while (searchText.length() > 0 && matchesAt(matchIndex + replaceText.length()));
        // An array formula is written back over its whole range; any other cell is written as an
        // entry at the current position.
        if (arrayFormula) {
            sheet.setArrayEntry(null, cellData.getFirstRow(), cellData.getFirstCol(), cellData.getLastRow(), cellData.getLastCol(), findBuffer);
        } else {
            sheet.setEntryInternal(null, book.getGroup().getFormatInfo(), row, col, findBuffer);
        }
        replacedCount++;
    }

    /**
     * Replace-all drops kByColumns, so it scans by rows. Every replace adds kInFormulas, so the
     * entry text is rewritten, not the display text.
     */
    public boolean replace(String find, String replace, int flags)
            throws F1Exception {
        searchText.setString(find);
        replaceText.setString(replace);
        if ((flags & 0x10) != 0) {
            flags &= ~4;
        }
        searchFlags = flags |= 8;
        // Tests the cell at the current position before any repositioning.
        boolean foundAtFirstCell = cellMatches() && matchesAt(0);
        if ((flags & 0x10) != 0) {
            // Replace-all restarts from the first rectangle, then rewrites each matching cell
            // until the scan wraps back to the new start. It returns false only when nothing
            // matches. If the earlier current cell matched, foundCount is lowered by one.
            if (find(find, flags, true, false) == null) {
                return false;
            }
            if (foundAtFirstCell) {
                foundCount--;
            }
            do {
                replace();
            } while (advanceCell() && findNextMatch() != null);
            return true;
        }
        // Without replace-all only the current cell is rewritten, and only when it matches.
        if (!foundAtFirstCell) {
            return false;
        } else {
            replace();
            return true;
        }
    }

    /**
     * Loads the sheet at this position in sheets together with its used range. lastRow and lastCol
     * are raised to startRow and startCol when smaller, because advanceCell stops only on reaching
     * the start cell and could otherwise never reach it.
     */
    void loadSheet(int sheetIndex) {
        sheet = sheets[sheetPos = sheetIndex];
        sheetNumber = sheet.getSheetNumber();
        sheet.updateRange(usedRange);
        if ((lastRow = usedRange.lastCol) < startRow) {
            lastRow = startRow;
        }
        if ((lastCol = usedRange.lastRow) < startCol) {
            lastCol = startCol;
        }
    }
}
