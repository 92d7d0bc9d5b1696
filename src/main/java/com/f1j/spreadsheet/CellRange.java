/*
 * Holds an inclusive rectangle of cells as four public ints and supplies the geometry used on it:
 * bounds checks, clamping, containment, intersection, bounding union and splitting off what
 * another range leaves uncovered. The *Col pair is limited to 0..1073741823 and the *Row pair to
 * 0..32767. toString and the locator methods write the *Col pair as the 1-based row number and the
 * *Row pair as the column label. Most methods change this instance in place. split borrows a
 * shared static pool of four ranges under a lock and returns fresh copies.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.TextBuffer;

import java.io.Serializable;

public class CellRange extends Obj implements Serializable {
    public int firstRow;
    public int lastRow;
    public int firstCol;
    public int lastCol;
    /**
     * Scratch slots for split, shared by every instance, so access synchronizes on the array
     * itself; four is the most pieces splitInto can produce.
     */
    private static CellRange[] pool = new CellRange[]{new CellRange(), new CellRange(), new CellRange(), new CellRange()};

    public CellRange() {
    }

    public CellRange(int col, int row) {
        this.lastCol = col;
        this.firstCol = col;
        this.lastRow = row;
        this.firstRow = row;
    }

    public CellRange(int firstCol, int firstRow, int lastCol, int lastRow) {
        this.firstCol = firstCol;
        this.firstRow = firstRow;
        this.lastCol = lastCol;
        this.lastRow = lastRow;
    }

    public CellRange(CellRange other) {
        this.firstCol = other.firstCol;
        this.firstRow = other.firstRow;
        this.lastCol = other.lastCol;
        this.lastRow = other.lastRow;
    }

    /**
     * A dimension that spans its whole extent is not moved; for example a range with *Col
     * 0..1073741823 keeps its *Col values and only the *Row values shift. No clamping is done, so
     * the result can fall outside the limits that isInvalid checks.
     */
    public void shift(int colDelta, int rowDelta) {
        if (!this.isFullColumns()) {
            this.firstCol += colDelta;
            this.lastCol += colDelta;
        }

        if (!this.isFullRows()) {
            this.firstRow += rowDelta;
            this.lastRow += rowDelta;
        }

    }

    /**
     * On bad input this range is left untouched and F1Exception is thrown. A first bound of -1
     * ignores the matching last bound: setChecked(-1, 3, 7, 9) stores *Col 0..1073741823 and *Row
     * 3..9.
     */
    public void setChecked(int firstCol, int firstRow, int lastCol, int lastRow) throws F1Exception {
        // -1 selects the whole extent of that dimension
        if (firstCol == -1) {
            firstCol = 0;
            lastCol = 1073741823;
        }

        if (firstRow == -1) {
            firstRow = 0;
            lastRow = 32767;
        }

        if (firstCol >= 0 && firstCol <= lastCol && lastCol <= 1073741823 && firstRow >= 0 && firstRow <= lastRow && lastRow <= 32767) {
            this.setBounds(firstCol, firstRow, lastCol, lastRow);
        } else {
            throw new F1Exception((short) 7);
        }
    }

    /**
     * The copy info is not used; the new range simply gets the same four bounds.
     */
    public Obj clone(CopyInfo info) {
        return new CellRange(this.firstCol, this.firstRow, this.lastCol, this.lastRow);
    }

    /**
     * Pins each bound into its legal range on its own and does not reorder them, so *Col 10..-5
     * becomes 10..0 and stays invalid until normalize is called.
     */
    public void clamp() {
        if (this.firstCol < 0) {
            this.firstCol = 0;
        } else if (this.firstCol > 1073741823) {
            this.firstCol = 1073741823;
        }

        if (this.lastCol < 0) {
            this.lastCol = 0;
        } else if (this.lastCol > 1073741823) {
            this.lastCol = 1073741823;
        }

        if (this.firstRow < 0) {
            this.firstRow = 0;
        } else if (this.firstRow > 32767) {
            this.firstRow = 32767;
        }

        if (this.lastRow < 0) {
            this.lastRow = 0;
        } else if (this.lastRow > 32767) {
            this.lastRow = 32767;
        }

    }

    /**
     * True when the given bounds enclose this range, not the other way round; for example *Col
     * 2..4, *Row 2..4 is contained by (0, 0, 9, 9).
     */
    public boolean contains(int firstCol, int firstRow, int lastCol, int lastRow) {
        return firstCol <= this.firstCol && lastCol >= this.lastCol && firstRow <= this.firstRow && lastRow >= this.lastRow;
    }

    public boolean containsCell(int col, int row) {
        return col >= this.firstCol && col <= this.lastCol && row >= this.firstRow && row <= this.lastRow;
    }

    /**
     * The locator's row is checked against the *Col bounds and its col against the *Row bounds,
     * matching how setFromLocators stores them.
     */
    public boolean containsLocator(CellLocator locator) {
        return locator.row >= this.firstCol && locator.row <= this.lastCol && locator.col >= this.firstRow && locator.col <= this.lastRow;
    }

    public boolean containsRange(CellRange other) {
        return this.containsCell(other.firstCol, other.firstRow) && this.containsCell(other.lastCol, other.lastRow);
    }

    public void assignFrom(CellRange other) {
        this.firstCol = other.firstCol;
        this.firstRow = other.firstRow;
        this.lastCol = other.lastCol;
        this.lastRow = other.lastRow;
    }

    public void copy(Obj obj, CopyInfo info) {
        CellRange other = (CellRange) obj;
        this.firstCol = other.firstCol;
        this.firstRow = other.firstRow;
        this.lastCol = other.lastCol;
        this.lastRow = other.lastRow;
    }

    public boolean sameBounds(CellRange other) {
        return this.firstCol == other.firstCol && this.firstRow == other.firstRow && this.lastCol == other.lastCol && this.lastRow == other.lastRow;
    }

    public int rowCount() {
        return this.lastRow - this.firstRow + 1;
    }

    public int colCount() {
        return this.lastCol - this.firstCol + 1;
    }

    /**
     * When the ranges do not overlap, this returns false and leaves this range inverted, so check
     * the result before using the bounds.
     */
    public boolean intersectWith(CellRange other) {
        return this.setIntersection(this, other);
    }

    /**
     * Each assignment reads only the same-named field of first and second, so this may be one of
     * the inputs. Example: *Col 2..10, *Row 1..4 against *Col 5..20, *Row 3..8 gives *Col 5..10,
     * *Row 3..4 and true. Against *Row 6..8 the rows become 6..4 and the result is false.
     */
    public boolean setIntersection(CellRange first, CellRange second) {
        this.firstRow = first.firstRow > second.firstRow ? first.firstRow : second.firstRow;
        this.lastRow = first.lastRow < second.lastRow ? first.lastRow : second.lastRow;
        this.firstCol = first.firstCol > second.firstCol ? first.firstCol : second.firstCol;
        this.lastCol = first.lastCol < second.lastCol ? first.lastCol : second.lastCol;
        return !this.isInvalid();
    }

    /**
     * The test is inclusive, so ranges that share only an edge cell count as overlapping.
     */
    public boolean overlaps(int firstCol, int firstRow, int lastCol, int lastRow) {
        return firstCol <= this.lastCol && lastCol >= this.firstCol && firstRow <= this.lastRow && lastRow >= this.firstRow;
    }

    /**
     * Doubles as the emptiness test after setIntersection, where an empty overlap shows up as a
     * first bound greater than its last.
     */
    public boolean isInvalid() {
        return this.firstCol < 0 || this.firstCol > this.lastCol || this.lastCol > 1073741823 || this.firstRow < 0 || this.firstRow > this.lastRow || this.lastRow > 32767;
    }

    public boolean isSingleCell() {
        return this.firstCol == this.lastCol && this.firstRow == this.lastRow;
    }

    /**
     * True when the *Col pair spans 1073741824 values, as setChecked produces for -1; shift relies
     * on this to pin that dimension.
     */
    public boolean isFullColumns() {
        return this.colCount() == 1073741824;
    }

    /**
     * True when the *Row pair spans 32768 values, as setChecked produces for a firstRow of -1.
     */
    public boolean isFullRows() {
        return this.rowCount() == 32768;
    }

    public boolean isFullSheet() {
        return this.isFullColumns() & this.isFullRows();
    }

    public void normalize() {
        if (this.firstCol > this.lastCol) {
            this.swapCols();
        }

        if (this.firstRow > this.lastRow) {
            this.swapRows();
        }

    }

    /**
     * Moves the locator to the nearest position inside this range: its row is clamped by the *Col
     * bounds and its col by the *Row bounds. The range should be normalized, since the lower-bound
     * check is applied first.
     */
    public void clampLocator(CellLocator locator) {
        if (locator.getRow() < this.firstCol) {
            locator.setRow(this.firstCol);
        } else if (locator.getRow() > this.lastCol) {
            locator.setRow(this.lastCol);
        }

        if (locator.getCol() < this.firstRow) {
            locator.setCol(this.firstRow);
        } else if (locator.getCol() > this.lastRow) {
            locator.setCol(this.lastRow);
        }

    }

    public void setCell(int col, int row) {
        this.lastCol = col;
        this.firstCol = col;
        this.lastRow = row;
        this.firstRow = row;
    }

    public void setBounds(int firstCol, int firstRow, int lastCol, int lastRow) {
        this.firstCol = firstCol;
        this.firstRow = firstRow;
        this.lastCol = lastCol;
        this.lastRow = lastRow;
    }

    public void setFromLocators(CellLocator start, CellLocator end) {
        // The locators hold row and column by name; this range keeps the row in *Col.
        this.firstCol = start.row;
        // No normalizing is done, so an end locator before the start leaves the range inverted
        // until normalize is called.
        this.firstRow = start.col;
        this.lastCol = end.row;
        this.lastRow = end.col;
    }

    public void setFirstRow(int row) {
        this.firstRow = row;
    }

    public void setLastRow(int row) {
        this.lastRow = row;
    }

    public void setSingleRow(int row) {
        this.lastRow = row;
        this.firstRow = row;
    }

    public void setRows(int first, int last) {
        this.firstRow = first;
        this.lastRow = last;
    }

    public void setFirstCol(int col) {
        this.firstCol = col;
    }

    public void setLastCol(int col) {
        this.lastCol = col;
    }

    public void setSingleCol(int col) {
        this.lastCol = col;
        this.firstCol = col;
    }

    public void setCols(int first, int last) {
        this.firstCol = first;
        this.lastCol = last;
    }

    /**
     * Runs splitInto on the shared pool while holding its lock and returns new copies of the
     * filled slots, so callers never keep pool instances that a later call would overwrite. The
     * result holds zero to four ranges.
     */
    public CellRange[] split(CellRange other) {
        Object result = null;
        CellRange[] pieces = pool;
        synchronized (pool) {
            int count = this.splitInto(other, pool);
            CellRange[] copies = new CellRange[count];

            for (int index = 0; index < count; ++index) {
                copies[index] = new CellRange(pieces[index]);
            }

            return copies;
        }
    }

    // fills pieces with the parts of this range not covered by other and returns their number
    public int splitInto(CellRange other, CellRange[] pieces) {
        // pieces must hold at least four slots. pieces[0] starts as a copy of this range; whole is
        // kept apart so writes to the pieces leave it intact. With no overlap the result is 1, and
        // pieces[0] equals this range.
        int count = 1;
        CellRange whole = new CellRange(this);
        pieces[0].assignFrom(this);
        CellRange overlap = new CellRange();
        // Example with this at *Col 0..9, *Row 0..9 and other at *Col 3..5, *Row 4..6. The pieces
        // become *Col 0..2 by *Row 0..9, *Col 3..5 by *Row 0..3, *Col 3..5 by *Row 7..9 and *Col
        // 6..9 by *Row 0..9, and the count returned is 4.
        if (overlap.setIntersection(whole, other)) {
            if (whole.firstCol < overlap.firstCol) {
                pieces[0].setLastCol(overlap.firstCol - 1);
            } else {
                // No strip lies before the overlap, so slot 0 is reused by the next piece. If
                // other covers this range entirely, 0 is returned while pieces[0] still holds a
                // copy of this range.
                count = 0;
            }

            if (whole.firstRow < overlap.firstRow) {
                // The strips on either side in *Row span only the overlap's *Col extent, because
                // the end strips in *Col already take the full *Row extent; no cell is counted
                // twice.
                pieces[count++].setBounds(overlap.firstCol, whole.firstRow, overlap.lastCol, overlap.firstRow - 1);
            }

            if (whole.lastRow > overlap.lastRow) {
                pieces[count++].setBounds(overlap.firstCol, overlap.lastRow + 1, overlap.lastCol, whole.lastRow);
            }

            if (whole.lastCol > overlap.lastCol) {
                pieces[count++].setBounds(overlap.lastCol + 1, whole.firstRow, whole.lastCol, whole.lastRow);
            }
        }

        return count;
    }

    void swapRows() {
        int first = this.firstRow;
        this.firstRow = this.lastRow;
        this.lastRow = first;
    }

    void swapCols() {
        int first = this.firstCol;
        this.firstCol = this.lastCol;
        this.lastCol = first;
    }

    /**
     * Writes the *Row value as a column label, then the *Col value plus one. A colon and the
     * second corner follow only when the range is not a single cell, and the bounds are used as
     * stored, without normalizing.
     */
    public String toString() {
        TextBuffer text = new TextBuffer();
        int firstCol = this.firstCol;
        int firstRow = this.firstRow;
        int lastCol = this.lastCol;
        int lastRow = this.lastRow;
        ColumnLabelWriter.appendColumnLabel(firstRow, text);
        text.appendInt(firstCol + 1);
        if (lastCol != firstCol || lastRow != firstRow) {
            text.append3(':');
            ColumnLabelWriter.appendColumnLabel(lastRow, text);
            text.appendInt(lastCol + 1);
        }

        return text.toString();
    }

    /**
     * Stores the bounding box, which can include cells in neither input: *Col 0..1 and *Col 5..6
     * on the same rows give *Col 0..6. Like setIntersection, it works when this is one of the
     * inputs.
     */
    public void setUnion(CellRange first, CellRange second) {
        this.firstRow = first.firstRow < second.firstRow ? first.firstRow : second.firstRow;
        this.lastRow = first.lastRow > second.lastRow ? first.lastRow : second.lastRow;
        this.firstCol = first.firstCol < second.firstCol ? first.firstCol : second.firstCol;
        this.lastCol = first.lastCol > second.lastCol ? first.lastCol : second.lastCol;
    }
}
