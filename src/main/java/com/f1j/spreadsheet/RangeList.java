/*
 * Keeps an ordered list of cell ranges in an array that is copied into a larger one on each
 * append. A null array means empty, and size() counts exactly the stored ranges. Ranges come in
 * one cell at a time with simple merging, as explicit bounds, as copies of other ranges, or from a
 * pair of locators. The list can be written out as reference text. The sheet field is carried by
 * copyFrom and setSingleRange but not used when formatting through formatRangeText.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.Group;
import com.elrevia.util.Obj;
import com.elrevia.util.ParseConstants;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.TextBuffer;

import java.io.Serializable;

public class RangeList extends Obj implements ParseConstants, Serializable {
    public CellRange[] ranges;
    public transient SheetImpl sheet;

    public RangeList() {
    }

    public RangeList(RangeList other) {
        this.copyFrom(other);
    }

    /**
     * Extends the first range whose *Row pair is a single value equal to row and whose lastCol is
     * col - 1, or whose *Col pair is a single value equal to col and whose lastRow is row - 1.
     * Example: *Col 2..3, *Row 5 plus addCell(4, 5) gives *Col 2..4. Otherwise a one-cell range is
     * appended. A cell already inside a range is added again, and ranges the new cell would join
     * stay separate.
     */
    public void addCell(int col, int row) {
        boolean merged = false;
        int count = this.size();

        // extend an adjacent single-row or single-column range instead of adding a new one
        for (int index = 0; index < count; ++index) {
            if (this.ranges[index].lastRow - this.ranges[index].firstRow == 0 && this.ranges[index].firstRow == row && col == this.ranges[index].lastCol + 1) {
                merged = true;
                ++this.ranges[index].lastCol;
                break;
            }

            if (this.ranges[index].lastCol - this.ranges[index].firstCol == 0 && this.ranges[index].firstCol == col && row == this.ranges[index].lastRow + 1) {
                merged = true;
                ++this.ranges[index].lastRow;
                break;
            }
        }

        if (!merged) {
            this.addRange(col, row, col, row);
        }

    }

    public void addRange(int firstCol, int firstRow, int lastCol, int lastRow) {
        CellRange range = this.appendRange();
        range.setBounds(firstCol, firstRow, lastCol, lastRow);
    }

    /**
     * Stores new copies of the first count entries of source, so later edits to source do not
     * reach this list; a count of zero or less leaves the list unchanged.
     */
    public void addRanges(int count, CellRange[] source) {
        if (count > 0) {
            int size = this.size();
            CellRange[] grown = new CellRange[size + count];
            if (size > 0) {
                System.arraycopy(this.ranges, 0, grown, 0, size);
            }

            for (int index = 0; index < count; ++index) {
                grown[size + index] = new CellRange(source[index]);
            }

            this.ranges = grown;
        }

    }

    public void addAll(RangeList other) {
        this.addRanges(other.size(), other.ranges);
    }

    public void setFromLocators(CellLocator start, CellLocator end) {
        CellRange range = this.appendRange();
        range.setFromLocators(start, end);
    }

    public void addCopy(CellRange source) {
        CellRange range = this.appendRange();
        range.assignFrom(source);
    }

    public void clear() {
        this.ranges = null;
    }

    /**
     * The sheet reference is shared with other while its ranges are copied.
     */
    public void copyFrom(RangeList other) {
        this.clear();
        this.sheet = other.sheet;
        this.addRanges(other.size(), other.ranges);
    }

    public int size() {
        return this.ranges == null ? 0 : this.ranges.length;
    }

    /**
     * Returns the stored range itself, not a copy, so changes made to it alter the list; index
     * must be below size().
     */
    public CellRange endUpdate(int index) {
        return this.ranges[index];
    }

    /**
     * The new last range starts with all bounds zero, and the returned instance is the one the
     * list holds, so callers set its bounds directly.
     */
    public CellRange appendRange() {
        int size = this.size();
        CellRange[] grown = new CellRange[size + 1];
        if (size > 0) {
            System.arraycopy(this.ranges, 0, grown, 0, size);
        }

        grown[size] = new CellRange();
        this.ranges = grown;
        return this.ranges[size];
    }

    public TextBuffer formatRange(int localeId) {
        return this.formatRangeText(localeId, false, false);
    }

    /**
     * Always passes a null sheet, so no sheet-name prefix is written even when this.sheet is set.
     */
    public TextBuffer formatRangeText(int localeId, boolean absoluteRow, boolean absoluteCol) {
        TextBuffer text = new TextBuffer();
        appendRangeText(this.size(), this.ranges, text, absoluteRow, absoluteCol, null, localeId);
        return text;
    }

    /**
     * Clears out, then writes each range as a label and a 1-based number, adding a colon and the
     * second corner unless it is a single cell. Ranges are separated by the exponentChar of the
     * locale's format. A non-null sheet puts its name and '!' before every range. absoluteCol puts
     * '$' before each label, and absoluteRow puts '$' before each number.
     */
    public static void appendRangeText(int count, CellRange[] ranges, TextBuffer out, boolean absoluteRow, boolean absoluteCol, SheetImpl sheet, int localeId) {
        char separator = ((BorderFormat) LocaleUtil.formatFor((Group) null, localeId)).exponentChar;
        out.clear();

        for (int index = 0; index < count; ++index) {
            CellRange range = ranges[index];
            if (out.count != 0) {
                out.append3(separator);
            }

            if (sheet != null) {
                out.appendString(sheet.getName());
                out.append3('!');
            }

            int number = range.firstCol;
            int label = range.firstRow;
            if (absoluteCol) {
                out.append3('$');
            }

            ColumnLabelWriter.appendColumnLabel(label, out);
            if (absoluteRow) {
                out.append3('$');
            }

            out.appendInt(number + 1);
            if (!range.isSingleCell()) {
                out.append3(':');
                number = range.lastCol;
                label = range.lastRow;
                if (absoluteCol) {
                    out.append3('$');
                }

                ColumnLabelWriter.appendColumnLabel(label, out);
                if (absoluteRow) {
                    out.append3('$');
                }

                out.appendInt(number + 1);
            }
        }

    }

    /**
     * Reuses the range when the list holds exactly one; otherwise it rebuilds the list around one
     * new range before storing the bounds.
     */
    public void setSingleRange(SheetImpl sheet, int firstCol, int firstRow, int lastCol, int lastRow) {
        if (this.size() != 1) {
            this.clear();
            this.appendRange();
        }

        this.sheet = sheet;
        this.ranges[0].setBounds(firstCol, firstRow, lastCol, lastRow);
    }
}
