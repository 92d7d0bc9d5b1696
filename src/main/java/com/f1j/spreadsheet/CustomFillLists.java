/*
 * Keeps a list of fill sequences, each a SeparatedList of tokens, seeded from up to twelve locale
 * resource strings, and uses them to extend a selected range of cells. fill treats each column or
 * row of the source on its own. detectSeries decides whether the last cells of that line follow
 * one of the sequences, and fillSeries then writes the tokens that come next, cycling through the
 * list. A source that matches no sequence is continued as an arithmetic progression when every
 * cell is a number, or else copied repeatedly.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.FormatSample;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatInfo;
import com.elrevia.util.Group;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.RscBase;
import com.elrevia.util.SeparatedList;

public class CustomFillLists extends ObjArrayList
{
    Book book;
    
    CustomFillLists(final Book book) throws F1Exception {
        this.book = book;
        final Group group = book.getGroup();
        // With no group, the resources for locale id 0 are used.
        final RscBase resources = Resources.getResources(group, (group == null) ? 0 : group.getLcid());
        final int[] array = { 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 };
        for (int i = 0; i < array.length; ++i) {
            final String plainText = resources.getPlainText(array[i]);
            // Resource strings equal to ";" are skipped, so fewer than twelve lists may be added.
            if (!plainText.equals(";")) {
                this.addString(plainText);
            }
        }
    }
    
    public void addString(final String s) throws F1Exception {
        this.setString(super.size, s);
    }
    
    public void remove(final int index) {
        this.removeRange(index, 1);
        this.shrink();
    }
    
    public String getString(final int index) {
        // Builds a new String from the stored list's characters, so changing the result does not
        // alter the list.
        return new String(((SeparatedList)super.items[index]).chars);
    }
    
    // Looks for a list whose tokens match the cell and the cells before it; reports the longest match.
    boolean detectSeries(final Sheet sheet, final int row, final int col, final SeparatedList[] match, final int[] nextIndex, final int[] matchLength, final int rowSpan, final int colSpan) throws F1Exception {
        final FormatSample cell = sheet.getCell(row, col);
        SeparatedList found = null;
        int startColumn = 0;
        int length = 0;
        // Only cells of type 2 are tested, because their text is what matchAt compares; any other
        // cell leaves length at 0 and the method returns false.
        if (cell != null && cell.type == 2) {
            for (int listIndex = 0; listIndex < super.size; ++listIndex) {
                final SeparatedList separatedList = (SeparatedList)super.items[listIndex];
                final int tokenCount = separatedList.tokenCount();
                // Within one list only the first token that matches the cell is tried, because of
                // the break after the walk.
                for (int k = 0; k < tokenCount; ++k) {
                    if (separatedList.matchAt(cell.text, k)) {
                        int matched = 1;
                        // The walk back is bounded by the larger span; fill passes length - 1
                        // along the fill direction and 0 across it, and a nonzero rowSpan walks up
                        // while a zero rowSpan walks left.
                        int remaining = (rowSpan > colSpan) ? rowSpan : colSpan;
                        int startRow = k;
                        int previousRow = row;
                        int previousCol = col;
                        // Stops once the whole list has matched, so matched never exceeds
                        // tokenCount. Example: list A, B, C, cell C (k = 2), rowSpan 2, cells
                        // above holding B then A: tokens 1 and 0 match, matched is 3 and nextIndex
                        // becomes 0.
                        while (matched < tokenCount && remaining-- > 0) {
                            if (rowSpan != 0) {
                                --previousRow;
                            }
                            else {
                                --previousCol;
                            }
                            final FormatSample previous = sheet.getCell(previousRow, previousCol);
                            if (previous == null || previous.type != 2) {
                                break;
                            }
                            // Steps back cyclically, so before token 0 comes the last token: C, A,
                            // B down a column, ending at the cell B, still counts as a run of
                            // three.
                            if (startRow == 0) {
                                startRow = tokenCount;
                            }
                            --startRow;
                            if (!separatedList.matchAt(previous.text, startRow)) {
                                break;
                            }
                            ++matched;
                        }
                        // Only a strictly longer run replaces the match, so on a tie the earlier
                        // list wins; nextIndex is the token after the cell's own.
                        if (matched > length) {
                            startColumn = (k + 1) % tokenCount;
                            found = separatedList;
                            length = matched;
                        }
                        break;
                    }
                }
            }
        }
        if (matchLength != null) {
            matchLength[0] = length;
        }
        match[0] = found;
        nextIndex[0] = startColumn;
        return length != 0;
    }
    
    /**
     * Each entry is a new SeparatedList built with the padChar of a freshly created default
     * format; ensureSize grows the list to cover index, and clearAt empties the slot before the
     * new list is stored in it.
     */
    public void setString(final int index, final String chars) throws F1Exception {
        final SeparatedList separatedList = new SeparatedList(((FormatInfo)LocaleUtil.factory.createFormat(null, 0, 0)).padChar);
        separatedList.setString(chars);
        this.ensureSize(index + 1);
        this.clearAt(index);
        super.items[index] = separatedList;
    }
    
    /**
     * Fills down to destRow2 when it lies below the source rows row1..row2, else right to
     * destCol2, each column (row) of the source on its own: a custom list goes on with the list
     * (matched over the source's cells), a run of two or more numbers with its step, and
     * anything else is repeated.
     */
    void fill(final Sheet sheet, final int row1, final int col1, final int row2, final int col2, final int destRow2, final int destCol2, final int mode) throws F1Exception {
        final boolean down = destRow2 > row2;
        final int lines = down ? col2 - col1 + 1 : row2 - row1 + 1;
        final int length = down ? row2 - row1 + 1 : col2 - col1 + 1;
        final int count = down ? destRow2 - row2 : destCol2 - col2;
        for (int i = 0; i < lines; ++i) {
            final int row = down ? row1 : row1 + i;
            final int col = down ? col1 + i : col1;
            final int lastRow = down ? row2 : row;
            final int lastCol = down ? col : col2;
            // The series test starts at the line's last source cell and looks back over the rest
            // of the source.
            if (this.detectSeries(sheet, lastRow, lastCol, new SeparatedList[1], new int[1], null, down ? length - 1 : 0, down ? 0 : length - 1)) {
                this.fillSeries(sheet, lastRow, lastCol, down ? count : 0, down ? 0 : count, down ? length - 1 : 0, down ? 0 : length - 1, mode);
                continue;
            }
            // A single cell never forms a numeric run; each source cell must be of type 1 with bit
            // 0x1000 of its flags clear.
            boolean numbers = length > 1;
            for (int k = 0; k < length && numbers; ++k) {
                final FormatSample cell = sheet.getCell(down ? row + k : row, down ? col : col + k);
                numbers = cell != null && cell.type == 1 && (((Cell) cell).flags & 0x1000) == 0;
            }
            if (numbers) {
                final double first = sheet.getCell(row, col).number;
                final double last = sheet.getCell(lastRow, lastCol).number;
                // The step is the mean difference between the first and last cells. Example: 2, 4,
                // 6 gives step 2, and count 2 writes 8 and 10; 1, 5, 6 gives step 2.5 and writes
                // 8.5 and 11.
                final double step = (last - first) / (length - 1);
                for (int k = 1; k <= count; ++k) {
                    sheet.setNumber(down ? lastRow + k : row, down ? col : lastCol + k, last + step * k);
                }
                continue;
            }
            // Otherwise the source is copied block by block, with the last block cut short: length
            // 3 and count 7 copy 3 cells, then 3, then 1.
            for (int k = 0; k < count; k += length) {
                final int n = Math.min(length, count - k) - 1;
                if (down) {
                    sheet.copyRange(lastRow + 1 + k, col, lastRow + 1 + k + n, col, sheet, row, col, row + n, col, (short)7);
                }
                else {
                    sheet.copyRange(row, lastCol + 1 + k, row, lastCol + 1 + k + n, sheet, row, col, row, col + n, (short)7);
                }
            }
        }
    }
    
    void fillSeries(final Sheet sheet, final int startRow, final int startCol, final int rowCount, final int colCount, final int rowSpan, final int colSpan, final int minLength) throws F1Exception {
        int row = startRow;
        int col = startCol;
        int rowsLeft = rowCount;
        int colsLeft = colCount;
        final SeparatedList[] match = { null };
        final int[] nextIndex = { 0 };
        final int[] matchLength = { 0 };
        // The series is detected again from the start cell, so callers pass only the position and
        // spans; no match, or a match shorter than minLength, raises an F1Exception.
        if (!this.detectSeries(sheet, row, col, match, nextIndex, matchLength, rowSpan, colSpan) || matchLength[0] < minLength) {
            throw new F1Exception((short)1);
        }
        final int tokenCount = match[0].tokenCount();
        // Moves down while rows remain, otherwise right; fill passes a count in one direction and
        // zero in the other, so the cells form a straight line. Each cell gets the next token, and
        // the index wraps to 0 after the last token.
        do {
            if (rowsLeft > 0) {
                ++row;
                --rowsLeft;
            }
            else {
                ++col;
                --colsLeft;
            }
            sheet.setText(row, col, match[0].getItem(nextIndex[0]));
            nextIndex[0] = (nextIndex[0] + 1) % tokenCount;
        } while ((rowsLeft | colsLeft) != 0x0);
    }
}
