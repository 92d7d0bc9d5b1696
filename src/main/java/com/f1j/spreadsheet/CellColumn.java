/*
 * Holds one sheet row's cells in a growable list, with `cells` kept as a typed alias of the base
 * `items` array so reads need no cast. `newArray` makes the base class allocate `Cell` arrays, and
 * `setItems` keeps `cells` pointing at whatever array the base installs. Callers grow the row on
 * demand through `ensureIndex`, `set` or `getOrCreateCell`. `copy` and `clone` reuse target cells
 * whose 4096 flag bit matches the source and clone the rest. `firstUsedIndex` and `lastUsedIndex`
 * look for cells of non-zero type.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.FormatSample;

public class CellColumn extends ObjArrayList {
    public Cell[] cells;

    /**
     * Grows the list so `index` becomes valid, the same way `ensureIndex` does, passing false as
     * `resize`'s second argument.
     */
    void endUpdate(int index) throws F1Exception {
        if (index >= this.size) {
            this.resize(index + 1, false);
        }

    }

    public Obj clone(CopyInfo info) throws F1Exception {
        CellColumn column = new CellColumn();
        column.copy(this, info);
        return column;
    }

    /**
     * Only `index` is compared with `size`, and `max` plays no part in the result. For example,
     * size 5 gives true for 4 and false for 5.
     */
    boolean hasIndex(int index, int max) {
        return index < this.size ? true : false;
    }

    /**
     * Resizes this row to the source's count, then mirrors the source slot by slot. A non-null
     * source is copied into an existing target of the same kind or replaces it with a clone, and a
     * null source clears the slot.
     */
    public void copy(Obj obj, CopyInfo info) throws F1Exception {
        CellColumn other = (CellColumn) obj;
        int count = other.size;
        Cell[] sourceCells = other.cells;
        this.resize(count, true);
        Cell[] targetCells = this.cells;

        for (int i = 0; i < count; ++i) {
            Cell source = sourceCells[i];
            Cell target = targetCells[i];
            if (source != null) {
                // The doubled mask equals a single `& 4096`, so only that bit is compared. A
                // target whose bit differs is replaced by a clone instead of being copied into.
                if (target != null && (source.flags & 4096 & 4096) == (target.flags & 4096 & 4096)) {
                    target.copy(source, info);
                } else {
                    targetCells[i] = (Cell) source.clone(info);
                }
            } else {
                targetCells[i] = null;
            }
        }

    }

    /**
     * Scans up from 0 for the first non-null cell with non-zero type and returns -1 when there is
     * none, including an empty row. For example, [null, type 0, type 1] gives 2.
     */
    int firstUsedIndex() {
        int index = -1;
        FormatSample value;

        do {
            ++index;
            if (index >= this.size) {
                return -1;
            }

            value = this.cells[index];
        } while (value == null || value.type == 0);

        return index;
    }

    /**
     * Mirrors `firstUsedIndex`, scanning down from `size - 1`.
     */
    int lastUsedIndex() {
        int index = this.size;
        FormatSample value;

        do {
            --index;
            // Index 0 is examined too, so -1 means the row holds no used value.
            if (index < 0) {
                return -1;
            }

            value = this.cells[index];
        } while (value == null || value.type == 0);

        return index;
    }

    public void ensureIndex(int index) throws F1Exception {
        if (index >= this.size) {
            this.resize(index + 1, false);
        }

    }

    public void ensureIndexWithFlag(int index, boolean nullArray) throws F1Exception {
        if (index >= this.size) {
            this.resize(index + 1, nullArray);
        }

    }

    /**
     * Returns the existing cell at `col` when it lacks flag bit 4096. A cell with that bit is
     * removed and replaced by a new `Cell` that keeps its format. A missing cell is replaced by a
     * new `Cell` with the book's default format, after the row has been grown so `col` is in
     * range.
     */
    Cell getOrCreateCell(SheetImpl sheet, int col) throws F1Exception {
        CellFormat2 format = null;
        Cell cell = col < this.size ? this.cells[col] : null;
        if (cell != null) {
            if ((cell.flags & 4096) == 0) {
                return cell;
            }

            format = cell.format;
            // The book's order is invalidated before the flagged cell is cleared from its slot.
            sheet.book.invalidateOrder();
            this.clearAt(col);
            cell = null;
        } else {
            this.ensureIndex(col);
        }

        if (cell == null) {
            this.setCell(col, cell = new Cell(sheet, format != null ? format : sheet.book.getDefaultFormat()));
        }

        return cell;
    }

    /**
     * Makes the base list allocate `Cell[]`, so the cast in `setItems` holds.
     */
    protected Obj[] newArray(int length) {
        return new Cell[length];
    }

    void setCell(int index, Cell cell) {
        this.cells[index] = cell;
    }

    /**
     * Grows the row when index lies past its end.
     */
    void set(int index, Cell cell) throws F1Exception {
        this.ensureIndex(index);
        this.cells[index] = cell;
    }

    /**
     * Keeps `cells` and the base `items` pointing at the same array, so direct `cells[index]`
     * access sees what the base class installs through this method.
     */
    protected void setItems(Obj[] items) {
        super.items = items;
        this.cells = (Cell[]) items;
    }
}
