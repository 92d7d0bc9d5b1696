/*
 * Keeps a database range, a criteria range and an extract range, each resolved from a formula
 * string or copied from a RangeList. It compiles the criteria into a grid of CriteriaMatcher
 * entries and selects the database records that satisfy them. It then either copies the requested
 * fields of those records into the extract range or aggregates one field over them. extract() runs
 * buildCells, findMatchingRows and buildExtract in that order, because each stage reads what the
 * one before stored: first cells and rowCount, then matchedRows and matchCount. computeStatistic
 * also reads matchedRows and matchCount, and the index arrays only grow and are reused between
 * calls.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.DataBase;
import com.f1j.spreadsheet.Cell;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetView;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatSample;
import com.elrevia.util.TextBuffer;

/**
 * In the database range, field labels are text cells at the range's firstCol index, searched
 * across firstRow..lastRow, and each later index up to lastCol is one record; the criteria range
 * follows the same layout, and the extract range lists its wanted labels at its firstCol index.
 */
public class Database implements DataBase {

    /**
     * Database工作表
     */
    SheetImpl databaseSheet;

    /**
     * 准则工作表
     */
    SheetImpl criteriaSheet;

    /**
     * 提取工作表
     */
    SheetImpl extractSheet;

    /**
     * 数据库范围
     */
    String databaseRange;


    /**
     * 准则范围
     */
    String criteriaRange;


    /**
     * 提取范围
     */
    String extractRange;

    /**
     * 数据库引用
     */
    RangeList databaseRef;

    /**
     * 准则引用
     */
    RangeList criteriaRef;

    /**
     * 提取引用
     */
    RangeList extractRef;


    /**
     * The first index is a criteria record counted from 0 (criteria firstCol+1 onward) and the
     * second is the order of its compiled conditions; the entry after each record's last condition
     * is reset to end the list.
     */
    CriteriaMatcher cells[][];

    /**
     * Scratch bounds reused for every block copy in buildExtract: destArea lies in the extract
     * sheet and srcArea in the database sheet.
     */
    CellRange destArea;

    CellRange srcArea;

    /**
     * 准则行数
     */
    int rowCount;

    /**
     * Allocated rows
     */
    int allocatedRows;

    /**
     * Allocated columns - criteria range
     */
    int allocatedCols;

    /**
     * Matched rows - row index
     */
    int matchedRows[];

    /**
     * Matched row capacity
     */
    int matchedRowsCapacity;

    /**
     * Matched row count
     */
    int matchCount;

    /**
     * Matched columns - column index
     */
    int matchedColumns[];

    /**
     * Matched column capacity
     */
    int matchedColumnsCapacity;

    /**
     * Run lengths
     */
    int runLengths[];

    /**
     * Filled by computeStatistic: numericCount counts numeric cells only, matchedCount adds type 2
     * and 3 cells under lotus evaluation, and totalCount counts every non-empty, non-skipped cell.
     */
    double numericCount;

    double matchedCount;

    double totalCount;

    /**
     * These start at the extreme doubles so that the first value replaces them; if no cell
     * contributes, they keep those extremes.
     */
    double maxValue;

    double minValue;

    double sumValues;

    double sumNumeric;

    double sumOfSquares;

    double product;

    /**
     * Absolute position of the aggregated field within the database range's firstRow..lastRow, set
     * by computeStatistic.
     */
    int fieldIndex;

    /**
     * Copy of the first matched record's field cell, cleared when that cell is empty.
     */
    FormatSample cellHolder;

    /**
     * Updated only when buildExtract finishes without overflow; an overflowing extract leaves the
     * previous count in place.
     */
    int countLastRowsSelected;

    /**
     * The three ranges start as empty RangeList objects rather than null, while the grids and
     * index arrays stay null until a stage first needs them.
     */
    public Database() {
        databaseSheet = null;
        criteriaSheet = null;
        extractSheet = null;
        databaseRange = null;
        criteriaRange = null;
        extractRange = null;
        databaseRef = new RangeList();
        criteriaRef = new RangeList();
        extractRef = new RangeList();
        cells = null;
        rowCount = 0;
        allocatedRows = 0;
        allocatedCols = 0;
        matchedRows = null;
        matchedRowsCapacity = 0;
        matchedColumns = null;
        matchedColumnsCapacity = 0;
        runLengths = null;
        destArea = new CellRange();
        srcArea = new CellRange();
        cellHolder = new FormatSample();
    }


    /**
     * Uses OR across criteria records and AND within each record. A database record is selected
     * when, for some criteria record, every condition before the one whose operator is -1 matches.
     * A criteria record with no conditions therefore selects every record, and rowCount 0 selects
     * none.
     */
    void findMatchingRows() {
        CellRange databaseRange1 = databaseRef.endUpdate(0);
        SheetImpl sheetimpl = ((RangeList) (databaseRef)).sheet;
        int i = databaseRange1.firstCol;
        int j = databaseRange1.lastCol;
        int k = databaseRange1.firstRow;
        int l = j - i;
        matchCount = 0;
        // l counts the records, excluding the label position; the buffer only grows, and entries
        // past matchCount are left over from earlier calls and ignored.
        if (l > matchedRowsCapacity) {
            matchedRows = new int[l];
            matchedRowsCapacity = l;
        }
        for (int i1 = i + 1; i1 <= j; i1++) {
            boolean flag = false;
            // The loop ends at the first criteria record that matches, so each database record is
            // stored at most once; k1 advances only on a failed record.
            for (int k1 = 0; !flag && k1 < rowCount; ) {
                flag = true;
                CriteriaMatcher criteria[] = cells[k1];
                int j1 = 0;
                // Each condition receives the record index and the database range's firstRow.
                for (; flag && criteria[j1].operator != -1; j1++)
                    flag = criteria[j1].matches((short) i1, (short) k, sheetimpl);

                if (flag)
                    matchedRows[matchCount++] = i1;
                else
                    k1++;
            }

        }

    }

    /**
     * Maps each extract label to a database field and writes the selected records to indices
     * firstCol+1 onward. Adjacent labels that name consecutive database fields are copied as one
     * block rather than cell by cell.
     */
    void buildExtract()
            throws F1Exception {
        CellRange databaseRange1 = databaseRef.endUpdate(0);
        SheetImpl sheetimpl = ((RangeList) (databaseRef)).sheet;
        CellRange extractRange = this.extractRef.endUpdate(0);
        SheetImpl extractSheet = ((RangeList) (this.extractRef)).sheet;
        int i = extractRange.firstCol;
        int j = extractRange.lastCol;
        int k = extractRange.firstRow;
        // l is the number of label slots across firstRow..lastRow.
        int l = ((extractRange.lastRow + 1) - k);
        // An extract range that holds only the label position gets an upper bound of 0x3fffffff,
        // so clearing and writing are not limited by its width.
        if (j == i)
            j = 0x3fffffff;
        // Clears earlier output past the label position before anything new is written.
        extractSheet.clearCells(i + 1, k, j, extractRange.lastRow, false, (short) 0, (short) 3, false);
        if (l > matchedColumnsCapacity) {
            matchedColumns = new int[l];
            runLengths = new int[l];
            matchedColumnsCapacity = l;
        }
        int i1 = k;
        int j1 = 0;
        while (i1 <= extractRange.lastRow) {
            FormatSample header = extractSheet.getCell(i, i1);
            // Empty or non-text labels, and labels with no matching database field, map to -1 and
            // copy nothing.
            if (header != null && header.type == 2)
                matchedColumns[j1] = findMatchingRow(header.text, sheetimpl, databaseRange1);
            else
                matchedColumns[j1] = -1;
            i1++;
            j1++;
        }
        // Group adjacent extract columns that map to consecutive database columns
        int k1 = 0;
        // k1 marks the start of the current run and l1 scans; only a run's start slot keeps a
        // positive runLengths value. Example: labels mapped to [5,6,-1,9,3,4] give runLengths
        // [2,0,0,1,2,0], meaning three copies: fields 5-6, field 9 and fields 3-4.
        int l1 = 0;
        while (l1 < l) {
            if (l1 == k1) {
                if (matchedColumns[l1] == -1)
                    runLengths[k1] = 0;
                else
                    runLengths[k1] = 1;
            } else {
                if (matchedColumns[l1] >= 0 && matchedColumns[l1 - 1] >= 0 && matchedColumns[l1] == matchedColumns[l1 - 1] + 1) {
                    runLengths[k1]++;
                    runLengths[l1] = 0;
                } else
                if (matchedColumns[l1] == -1) {
                    k1++;
                    while (k1 <= l1) {
                        runLengths[k1] = 0;
                        matchedColumns[k1] = -1;
                        k1++;
                    }
                } else {
                    // A mapped field that does not continue the previous one starts a new run of
                    // length 1 at l1; the slots in between are cleared.
                    k1++;
                    while (k1 < l1) {
                        runLengths[k1] = 0;
                        matchedColumns[k1] = -1;
                        k1++;
                    }
                    runLengths[k1] = 1;
                }
            }
            l1++;
        }
        // Match n (counting from 0) lands at firstCol+1+n, and matches that would pass lastCol are
        // dropped. Example: with firstCol 10, lastCol 12 and 3 matches, i2 becomes 12 and j2
        // becomes 2, so matches 0 and 1 go to 11 and 12.
        int i2 = i + matchCount;
        int j2 = matchCount;
        if (i2 > j) {
            j2 -= i2 - j;
            i2 = j;
        }
        // j2 is decremented before the body runs, so matchedRows[j2] stays in bounds; k2 walks
        // down from lastRow in step with l2, so k2 = firstRow + l2.
        for (; j2-- > 0; i2--) {
            int k2 = extractRange.lastRow;
            for (int l2 = l; l2-- > 0; k2--)
                if (runLengths[l2] > 0) {
                    destArea.setBounds(i2, k2, i2, (k2 + runLengths[l2]) - 1);
                    srcArea.setBounds(matchedRows[j2], matchedColumns[l2], matchedRows[j2], (matchedColumns[l2] + runLengths[l2]) - 1);
                    extractSheet.copyRangeRefs(destArea, sheetimpl, srcArea, null, (short) 0, false, (short) 6);
                }

        }

        // The rows that fit are written; matches beyond the extract range are still an error.
        if (i + matchCount > j)
            throw new F1Exception((short) 28);
        countLastRowsSelected = matchCount;
    }

    /**
     * All three sheets must be set and belong to the same non-null group; otherwise error 2 is
     * thrown before any stage runs.
     */
    public void extract()
            throws F1Exception {
        if (databaseSheet == null || criteriaSheet == null || extractSheet == null || null == databaseSheet.book.getGroup() || databaseSheet.book.getGroup() != criteriaSheet.book.getGroup() || databaseSheet.book.getGroup() != extractSheet.book.getGroup()) {
            throw new F1Exception((short) 2);
        } else {
            buildCells();
            findMatchingRows();
            buildExtract();
            return;
        }
    }

    public int getCountLastRowsSelected() {
        return countLastRowsSelected;
    }

    public String getCriteriaRange() {
        return criteriaRange;
    }

    public String getDatabaseRange() {
        return databaseRange;
    }

    public String getExtractRange() {
        return extractRange;
    }

    /**
     * Evaluates the string as a formula in the given sheet at position 0,0. The result must
     * convert to a RangeList whose sheet is in the same book, or error 7 is thrown; a Sheet that
     * is not a SheetImpl gives error 1.
     */
    RangeList resolveRange(Sheet sheet, String s, BorderFormat format)
            throws F1Exception {
        if (sheet instanceof SheetImpl) {
            com.f1j.spreadsheet.Operand result = ((SheetImpl) sheet).book.calcEngine().evaluate(s, (SheetImpl) sheet, 0, 0, false, format);
            RangeList rangelist = new RangeList();
            if (!result.toRangeList(rangelist) || rangelist.sheet == null || rangelist.sheet.getBook() != sheet.getBook())
                throw new F1Exception((short) 7);
            else
                return rangelist;
        } else {
            throw new F1Exception((short) 1);
        }
    }

    /**
     * Grows the grid to at least i rows and j columns and never shrinks it. Existing CriteriaMatcher
     * objects are kept, and every new slot is filled so that no entry is null.
     */
    void resizeCells(int i, int j) {
        // New rows are built this wide, so they also cover the existing columns when j is smaller
        // than allocatedCols.
        int k = Math.max(j, allocatedCols);
        if (i > allocatedRows) {
            CriteriaMatcher rows[][] = new CriteriaMatcher[i][];
            if (allocatedRows > 0)
                System.arraycopy(cells, 0, rows, 0, allocatedRows);
            for (int l = allocatedRows; l < i; l++) {
                CriteriaMatcher row[] = new CriteriaMatcher[k];
                rows[l] = row;
                for (int i1 = 0; i1 < k; i1++)
                    row[i1] = new CriteriaMatcher(databaseSheet.book.getGroup());

            }

            cells = rows;
        }
        // Widens only the rows that existed before this call, because allocatedRows still holds
        // the old count here and the new rows were already built with width k.
        if (j > allocatedCols) {
            for (int j1 = 0; j1 < allocatedRows; j1++) {
                CriteriaMatcher row[] = new CriteriaMatcher[j];
                if (allocatedCols > 0)
                    System.arraycopy(cells[j1], 0, row, 0, allocatedCols);
                for (int k1 = allocatedCols; k1 < j; k1++)
                    row[k1] = new CriteriaMatcher(databaseSheet.book.getGroup());

                cells[j1] = row;
            }

            allocatedCols = j;
        }
        // This update must come last, or the widening loop above would reach rows that were
        // already created at full width.
        if (i > allocatedRows)
            allocatedRows = i;
    }

    /**
     * Scans the firstCol position across firstRow..lastRow for a text cell equal to the given
     * text, using the group's comparison. It returns the absolute index of the first equal label,
     * so a duplicate label resolves to the earliest one, or -1 if there is none.
     */
    int findMatchingRow(TextBuffer textbuffer, SheetImpl sheetimpl, CellRange cellrange) {
        int i = cellrange.firstCol;
        int j = cellrange.lastRow;
        for (int k = cellrange.firstRow; k <= j; k++) {
            FormatSample cell = sheetimpl.getCell(i, k);
            if (cell != null && cell.type == 2 && textbuffer.compareWith(sheetimpl.getBook().getGroup(), cell.text) == 0)
                return k;
        }
        return -1;
    }


    // Aggregates the selected field over the matched rows
    void computeStatistic(EvalContext evalcontext, Operand result, Operand field) {
        ((FormatSample) (result)).type = 1;
        ((FormatSample) (result)).number = 0.0D;
        // Each call starts over from zero or the extremes; result is only ever set to 0 or an
        // error code, and the aggregates are left in the fields.
        numericCount = 0.0D;
        matchedCount = 0.0D;
        totalCount = 0.0D;
        maxValue = -1.7976931348623157E+308D;
        minValue = 1.7976931348623157E+308D;
        sumValues = 0.0D;
        sumNumeric = 0.0D;
        sumOfSquares = 0.0D;
        product = 1.0D;
        CellRange databaseRange1 = databaseRef.endUpdate(0);
        SheetImpl sheetimpl = ((RangeList) (databaseRef)).sheet;
        int k = databaseRange1.firstRow;
        int l = databaseRange1.lastRow;
        FormatSample cell = null;
        // With no field, only the three counts are set, all equal to matchCount.
        if (field == null) {
            matchedCount = totalCount = matchCount;
            return;
        }
        // A numeric field is a 1-based position: with firstRow 4 and lastRow 9, field 2 passes the
        // 1..6 check and becomes fieldIndex 5. A text field is resolved by label, and any other
        // type or an unknown label gives error 3.
        if (((FormatSample) (field)).type == 1) {
            fieldIndex = (int) ((FormatSample) (field)).number;
            if (fieldIndex < 1 || fieldIndex > (l - k) + 1) {
                result.setError((short) 3);
                return;
            }
            fieldIndex = (k + fieldIndex) - 1;
        } else
        if (((FormatSample) (field)).type != 2 || (fieldIndex = findMatchingRow(((FormatSample) (field)).text, sheetimpl, databaseRange1)) == -1) {
            result.setError((short) 3);
            return;
        }
        for (int i1 = 0; i1 < matchCount; i1++) {
            int l1 = matchedRows[i1];
            cell = sheetimpl.getCell(l1, fieldIndex);
            if (cell != null) {
                // Only the first matched record's cell is kept in cellHolder; if that cell is
                // empty, cellHolder is cleared instead.
                if (i1 == 0)
                    cellHolder.assignFrom(cell);
                // A numeric cell counts in all three counts and feeds max, min, both sums, the sum
                // of squares and the product.
                if (cell.type == 1) {
                    double d = cell.number;
                    numericCount++;
                    matchedCount++;
                    totalCount++;
                    if (d > maxValue)
                        maxValue = d;
                    if (d < minValue)
                        minValue = d;
                    sumValues += d;
                    sumNumeric += d;
                    sumOfSquares += d * d;
                    product *= d;
                } else
                if (cell.type == 3) {
                    // Type 3 cells become 1 or 0 and feed max, min, sumValues and product, but not
                    // sumNumeric or sumOfSquares.
                    totalCount++;
                    double d1 = cell.isTruthy(evalcontext.engine.recalcLock, false) ? 1.0D : 0.0D;
                    if (d1 > maxValue)
                        maxValue = d1;
                    if (d1 < minValue)
                        minValue = d1;
                    if (evalcontext.sheet.lotusEvaluation)
                        matchedCount++;
                    sumValues += d1;
                    product *= d1;
                } else
                if (cell.type == 2) {
                    // Text counts as 0 for max and min and sets the product to 0, without touching
                    // any sum.
                    totalCount++;
                    if (maxValue < 0.0D)
                        maxValue = 0.0D;
                    if (minValue > 0.0D)
                        minValue = 0.0D;
                    if (evalcontext.sheet.lotusEvaluation)
                        matchedCount++;
                    product = 0.0D;
                } else
                if (cell.type == 4) {
                    // An error cell adds only to totalCount, and it sets the result's error only
                    // while the result's type is not already 4.
                    totalCount++;
                    if (((FormatSample) (result)).type != 4)
                        result.setError(cell.getErrorCode());
                }
            } else
            if (i1 == 0)
                cellHolder.clear();
        }
    }

    /**
     * Copies the given ranges into the existing criteriaRef and blanks the range string, so
     * getCriteriaRange returns an empty string for ranges set this way.
     */
    public void setCriteriaRef(RangeList rangelist) {
        criteriaSheet = rangelist.sheet;
        criteriaRange = "";
        criteriaRef.copyFrom(rangelist);
    }

    /**
     * setCriteria and setCriteriaLocal differ only in the BorderFormat passed to evaluation:
     * getFormatInfo(0x20000000) here and getFormatInfo() there; the database and extract setters
     * are paired the same way.
     */
    public void setCriteria(Sheet sheet, String s)
            throws F1Exception {
        parseCriteria(sheet, s, sheet.getBook().getGroup().getFormatInfo(0x20000000));
    }

    /**
     * The sheet and string are cleared first, so a null or empty string unsets the criteria, and a
     * failed resolve leaves criteriaSheet null, which makes extract throw error 2. When error 14
     * is thrown for a multi-area result, criteriaRef has already been replaced.
     */
    private void parseCriteria(Sheet sheet, String s, BorderFormat format)
            throws F1Exception {
        criteriaSheet = null;
        criteriaRange = "";
        if (s != null && s.length() != 0) {
            criteriaRef = resolveRange(sheet, s, format);
            if (criteriaRef.size() != 1)
                throw new F1Exception((short) 14);
            criteriaRange = s;
            criteriaSheet = criteriaRef.sheet;
        }
    }


    public void setCriteriaLocal(Sheet sheet, String s)
            throws F1Exception {
        parseCriteria(sheet, s, sheet.getBook().getGroup().getFormatInfo());
    }

    public void setDatabaseRef(RangeList rangelist) {
        databaseSheet = rangelist.sheet;
        databaseRange = "";
        databaseRef.copyFrom(rangelist);
    }

    public void setDatabase(Sheet sheet, String s)
            throws F1Exception {
        parseDatabase(sheet, s, sheet.getBook().getGroup().getFormatInfo(0x20000000));
    }

    /**
     * Follows the same steps as parseCriteria, but for the database range.
     */
    private void parseDatabase(Sheet sheet, String s, BorderFormat format)
            throws F1Exception {
        databaseSheet = null;
        databaseRange = "";
        if (s != null && s.length() != 0) {
            databaseRef = resolveRange(sheet, s, format);
            if (databaseRef.size() != 1)
                throw new F1Exception((short) 14);
            databaseRange = s;
            databaseSheet = ((RangeList) (databaseRef)).sheet;
        }
    }

    public void setDatabaseLocal(Sheet sheet, String s)
            throws F1Exception {
        parseDatabase(sheet, s, sheet.getBook().getGroup().getFormatInfo());
    }

    public void setExtract(Sheet sheet, String s)
            throws F1Exception {
        parseExtract(sheet, s, sheet.getBook().getGroup().getFormatInfo(0x20000000));
    }

    /**
     * Follows the same steps as parseCriteria, but for the extract range.
     */
    private void parseExtract(Sheet sheet, String s, BorderFormat format)
            throws F1Exception {
        extractSheet = null;
        extractRange = "";
        if (s != null && s.length() != 0) {
            extractRef = resolveRange(sheet, s, format);
            if (extractRef.size() != 1)
                throw new F1Exception((short) 14);
            extractRange = s;
            extractSheet = ((RangeList) (extractRef)).sheet;
        }
    }

    public void setExtractLocal(Sheet sheet, String s)
            throws F1Exception {
        parseExtract(sheet, s, sheet.getBook().getGroup().getFormatInfo());
    }


    /**
     * Compiles each criteria row into CriteriaMatcher entries. Each criteria header must name a database
     * column, otherwise error 2 is thrown.
     */
    void buildCells()
            throws F1Exception {
        CellRange criteriaRange1 = criteriaRef.endUpdate(0);
        CellRange databaseRange1 = databaseRef.endUpdate(0);
        SheetImpl sheetimpl = ((RangeList) (criteriaRef)).sheet;
        SheetImpl sheetimpl1 = ((RangeList) (databaseRef)).sheet;
        int i = criteriaRange1.firstCol;
        int j = criteriaRange1.lastCol;
        int k = criteriaRange1.firstRow;
        int l = criteriaRange1.lastRow;
        // i1 is the number of criteria records after the label position, and j1 is the number of
        // label slots. One extra column is reserved because a record with a condition in every
        // slot still needs its terminating entry.
        int i1 = j - i;
        int j1 = (l + 1) - k;
        int k1 = databaseRange1.firstCol;
        int l1 = databaseRange1.firstRow;
        resizeCells(i1, j1 + 1);
        for (int i2 = i + 1; i2 <= j; i2++) {
            int j2 = 0;
            for (int k2 = k; k2 <= l; k2++) {
                Cell celldata = sheetimpl.getCell(i2, k2);
                if (celldata == null)
                    continue;
                // Every non-empty criteria cell needs a text label that names a database field, or
                // error 2 is thrown.
                FormatSample header = sheetimpl.getCell(i, k2);
                if (header == null || header.type != 2)
                    throw new F1Exception((short) 2);
                int l2 = findMatchingRow(header.text, sheetimpl1, databaseRange1);
                if (l2 == -1)
                    throw new F1Exception((short) 2);
                CriteriaMatcher criterion = cells[i2 - (i + 1)][j2];
                // Cells with flag bit 0x1000 set are unparsed relative to their criteria position
                // and reparsed in the database sheet, anchored at database firstCol+1 and
                // firstRow. They are stored with operator 6 and the index of the matching field.
                if ((celldata.flags & 0x1000) != 0) {
                    criterion.reset();
                    BorderFormat containingformat = sheetimpl1.book.getGroup().getFormatInfo(0x20000000);
                    TextBuffer textbuffer1 = sheetimpl.book.calcEngine().unparse(celldata.getSheetView(), sheetimpl.book, sheetimpl, i2, k2, containingformat);
                    SheetView sheetview = sheetimpl1.book.calcEngine().parse(textbuffer1, sheetimpl1.book, sheetimpl1, k1 + 1, l1, 3, containingformat);
                    criterion.operator = 6;
                    criterion.formula = sheetview;
                    criterion.criteriaCol = (short) l2;
                    j2++;
                } else
                if (((FormatSample) (celldata)).type == 2 || ((FormatSample) (celldata)).type == 1) {
                    criterion.setCriterion(sheetimpl, celldata, (short) l2);
                    j2++;
                }
            }

            // Terminates the row's criteria list
            cells[i2 - (i + 1)][j2].reset();
        }

        // Set only after every record compiles; a thrown error leaves the previous rowCount even
        // though some of the cells may already be rewritten.
        rowCount = i1;
    }
}
