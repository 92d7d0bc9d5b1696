package com.f1j.spreadsheet;

import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollection;
import com.elrevia.util.AutoFillItemList;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.ResettableCharBuffer;

/**
 * Exposes one book through its view; almost every accessor takes the lock, reads through the view,
 * and releases the lock in a finally block so that an exception cannot leave it held.
 */
public class BookModelImpl extends Obj implements BookModel {
    transient View view;
    transient ViewState editor;
    transient CellRange selection = new CellRange();
    transient String fileName;
    transient ResettableCharBuffer textBuffer = new ResettableCharBuffer ();

    public WorkbookSheets getBookViewInfo() {
        // getLock sits outside the try, so if taking the lock fails, releaseLock is not called for
        // a lock that was never taken.
        getLock();

        WorkbookSheets bookState;
        try {
            bookState = view.getBookState();
        } finally {
            releaseLock();
        }
        return bookState;
    }

    /**
     * Unlike most accessors, this reads the view without taking the lock.
     */
    public Book getBook() {
        return view.getBook();
    }

    public int getActiveRow() {
        getLock();

        int row;
        try {
            row = view.getAnchorRow();
        } finally {
            releaseLock();
        }
        return row;
    }

    public int getActiveCol() {
        getLock();

        int col;
        try {
            col = view.getAnchorCol();
        } finally {
            releaseLock();
        }
        return col;
    }

    public String getApplicationName() {
        getLock();

        String name;
        try {
            name = view.getApplication().getName();
        } finally {
            releaseLock();
        }
        return name;
    }

    public String getAutoFillItems(int index) throws F1Exception {
        getLock();

        String item;
        try {
            // The index is validated before the item is read, so an out-of-range index throws
            // instead of reaching the filler.
            checkAutoFillIndex(index);
            item = view.getBook().getAutoFiller().getItem(index);
        } finally {
            releaseLock();
        }
        return item;
    }

    public int getAutoFillItemsCount() {
        getLock();

        int count;
        try {
            // Assumes the auto filler is an AutoFillItemList and reads its itemCount field
            // directly.
            count = ((AutoFillItemList) view.getBook().getAutoFiller()).itemCount;
        } finally {
            releaseLock();
        }
        return count;
    }

    public String getCellText() throws F1Exception {
        getLock();

        String text;
        try {
            checkSingleSelection();
            // getActiveRow and getActiveCol take the lock again while this method already holds
            // it.
            text = view.getSheet().getText(getActiveRow(), getActiveCol());
        } finally {
            releaseLock();
        }
        return text;
    }

    public String getClip() throws F1Exception {
        return getClipText(false);
    }

    public String getClipValues() throws F1Exception {
        return getClipText(true);
    }

    /**
     * The caller must have a single selection; only range 0 of the selection is turned into
     * tab-separated text. valuesOnly is false for getClip and true for getClipValues.
     */
    String getClipText(boolean valuesOnly) throws F1Exception {
        String text;

        getLock();

        try {
            checkSingleSelection();

            CellRange range = view.getSelectionModel().getRange(0);

            text = getTabbedText(range.firstRow, range.firstCol, range.lastRow, range.lastCol, valuesOnly);
        } finally {
            releaseLock();
        }

        return text;
    }

    public int getCol() throws F1Exception {
        getLock();

        int col;
        try {
            checkSelection();
            col = getActiveCol();
        } finally {
            releaseLock();
        }
        return col;
    }

    public ConditionalFormat[] getConditionalFormats() throws F1Exception {
        getLock();

        ConditionalFormat[] formats;
        try {
            checkSingleSelection();
            // Assumes the selection model is a RangeList; any other type throws ClassCastException
            // while the lock is held, and the finally block still releases it.
            RangeList rangeList = (RangeList) view.getSelectionModel();
            formats = view.getSheet().getConditionalFormats(rangeList.ranges);
        } finally {
            releaseLock();
        }
        return formats;
    }

    public int getDefaultColWidth() {
        getLock();

        int width;
        try {
            width = view.getSheet().getDefaultColWidth();
        } finally {
            releaseLock();
        }
        return width;
    }

    public short getColWidthUnits() {
        getLock();

        short units;
        try {
            units = view.getBook().getColWidthUnits();
        } finally {
            releaseLock();
        }
        return units;
    }

    public int getDefaultRowHeight() {
        getLock();

        int height;
        try {
            height = view.getSheet().getDefaultRowHeight();
        } finally {
            releaseLock();
        }
        return height;
    }

    public int getDefaultFontIndex() {
        getLock();

        int index;
        try {
            index = view.getBook().getDefaultFont().index;
        } finally {
            releaseLock();
        }
        return index;
    }

    public String getDefaultFontName() {
        getLock();

        String name;
        try {
            name = view.getBook().getDefaultFont().name;
        } finally {
            releaseLock();
        }
        return name;
    }

    public int getDefaultFontSize() {
        getLock();

        int size;
        try {
            size = view.getBook().getDefaultFont().size;
        } finally {
            releaseLock();
        }
        return size;
    }

    public String getDefinedName(int index) throws F1Exception {
        String name;

        getLock();

        try {
            // The index is 1-based. With 5 names, index 5 reads entry 4 and index 6 fails with
            // code 2.
            if (index > view.getBook().getDefinedNameCount()) {
                throw new F1Exception((short) 2);
            }

            BookImpl book = (BookImpl) view.getBook();
            DefinedName definedName = book.getDefinedNameAt(index - 1);

            name = definedName.getName();
            SheetImpl sheet = definedName.sheet;

            // A name scoped to a sheet comes back qualified. A name Total on sheet Data is
            // returned as "Data!Total", while a book-level name is returned bare.
            if (sheet != null) {
                name = sheet.getName() + "!" + name;
            }
        } finally {
            releaseLock();
        }

        return name;
    }

    public String getDefinedName(String name) throws F1Exception {
        getLock();

        String definition;
        try {
            definition = view.getBook().getDefinedName(name, getActiveRow(), getActiveCol());
        } finally {
            releaseLock();
        }
        return definition;
    }

    public String getDefinedNameLocal(String name) throws F1Exception {
        getLock();

        String definition;
        try {
            BookImpl book = (BookImpl) view.getBook();
            DefinedName definedName = book.findDefinedName(name);
            // An unknown name fails with code 6 instead of returning null.
            if (definedName == null) {
                throw new F1Exception((short) 6);
            }
            // The definition is rendered relative to the active cell, using the book group's
            // locale settings.
            definition = definedName.toLocalText(book, getActiveRow(), getActiveCol(), book.getGroup().getLocaleSettings());
        } finally {
            releaseLock();
        }
        return definition;
    }

    public int getDefinedNameCount() {
        getLock();

        int count;
        try {
            count = view.getBook().getDefinedNameCount();
        } finally {
            releaseLock();
        }
        return count;
    }

    public String getEntry() throws F1Exception {
        getLock();

        String entry;
        try {
            checkSingleSelection();
            entry = readEntry(view.getSheet(), getActiveRow(), getActiveCol());
        } finally {
            releaseLock();
        }
        return entry;
    }

    public String getEntry(int row, int col) throws F1Exception {
        getLock();

        String entry;
        try {
            entry = readEntry(view.getSheet(), row, col);
        } finally {
            releaseLock();
        }
        return entry;
    }

    public String getEntry(int sheetIndex, int row, int col)
        throws F1Exception {
        getLock();

        String entry;
        try {
            Sheet sheet = checkSheet(sheetIndex);
            entry = readEntry(sheet, row, col);
        } finally {
            releaseLock();
        }
        return entry;
    }

    /**
     * Does not take the lock; every caller holds it. Rows must lie in 0..1073741823 (2^30 - 1) and
     * columns in 0..32767 (2^15 - 1). Anything outside fails with code 7 before the sheet is read.
     */
    String readEntry(Sheet sheet, int row, int col) throws F1Exception {
        if ((row < 0) || (row > 1073741823)) {
            throw new F1Exception((short) 7);
        }

        if ((col < 0) || (col > 32767)) {
            throw new F1Exception((short) 7);
        }

        return sheet.getEntry(row, col);
    }

    public String getEntry(String ref) throws F1Exception {
        getLock();

        String entry;
        try {
            entry = view.getSheet().getEntry(ref);
        } finally {
            releaseLock();
        }
        return entry;
    }

    /**
     * Takes no lock. It fails with code 47 when the group has no number format list, and otherwise
     * starts a fresh NumberFormat and hands it to getNextNumberFormat.
     */
    public NumberFormat getFirstNumberFormat() throws F1Exception {
        if (!view.getBook().getGroup().isNumberFormatListAvailable()) {
            throw new F1Exception((short) 47);
        }

        NumberFormat fmt = new NumberFormat(view);
        return getNextNumberFormat(fmt);
    }

    public GRObject getFirstObject() {
        getLock();

        GRObject object;
        try {
            object = view.getSheet().getFirstGRObject();
        } finally {
            releaseLock();
        }
        return object;
    }

    /**
     * Reads the field without the lock.
     */
    public String getFileName() {
        return this.fileName;
    }

    public int getFixedCol() {
        getLock();
        try {
            // Returning inside the try is fine here; the finally block still releases the lock
            // after the value is computed.
            return view.getViewInfoLazy().getFixedCol();
        } finally {
            releaseLock();
        }
    }

    public int getFixedCols() {
        getLock();
        try {
            return view.getViewInfoLazy().getFixedCols();
        } finally {
            releaseLock();
        }
    }

    public BookModel getBookModelImpl() {
        return this;
    }

    public CellFormat getCellFormat() {
        getLock();

        CellFormat format;
        try {
            format = new CellFormat(editor.getCellWriter());
        } finally {
            releaseLock();
        }
        return format;
    }

    public void getCellFormat(CellFormat format) {
        getLock();

        try {
            format.getCellFormats(editor.getCellWriter());
        } finally {
            releaseLock();
        }
    }

    public CellFormat getCellFormat(int row1, int col1, int row2, int col2)
        throws F1Exception {
        getLock();

        CellFormat format;

        try {
            // Both corners use the current sheet's number, so this overload reads only from the
            // sheet being viewed.
            int sheetNumber = view.getSheet().getSheetNumber();

            format = view.getBook().getCellFormat(sheetNumber, row1, col1, sheetNumber, row2,
                    col2);
        } finally {
            releaseLock();
        }
        return format;
    }

    public void getCellFormat(CellFormat format, int row1, int col1, int row2,
        int col2) throws F1Exception {
        getLock();

        try {
            format.getCellFormats((SheetImpl) view.getSheet(), row1, col1, row2,
                col2);
        } finally {
            releaseLock();
        }
    }

    public CellFormat getCellFormat(int sheet1, int row1, int col1, int sheet2,
        int row2, int col2) throws F1Exception {
        getLock();

        CellFormat format;

        try {
            format = view.getBook().getCellFormat(sheet1, row1, col1, sheet2, row2, col2);
        } finally {
            releaseLock();
        }
        return format;
    }

    public void getCellFormat(CellFormat format, int sheet1, int row1, int col1,
        int sheet2, int row2, int col2) throws F1Exception {
        getLock();

        try {
            format.getCellFormats(view.getBook(), sheet1, row1, col1, sheet2, row2, col2);
        } finally {
            releaseLock();
        }
    }

    public CellRef getActiveCell() throws F1Exception {
        getLock();

        CellRef ref;
        try {
            checkSelection();
            ref = new CellRef(getActiveRow(), getActiveCol());
        } finally {
            releaseLock();
        }
        return ref;
    }

    public RangeRef formulaToRangeRefLocal(String ref) throws F1Exception {
        getLock();

        RangeRef rangeRef;
        try {
            RangeList rangeList = this.view.getRegion(ref, getBook().getGroup().getLocaleSettings());

            // Only a reference that resolves to exactly one range is accepted. A reference listing
            // two areas fails with code 14.
            if (rangeList.getRangeCount() != 1) {
                throw new F1Exception((short) 14);
            }

            rangeRef = new RangeRef(rangeList.getRange(0), rangeList.sheet);

        } finally {
            releaseLock();
        }
        return rangeRef;
    }

    public int getColOutlineLevel(int col) throws F1Exception {
        // The column is checked before the lock is taken, so an out-of-range column fails without
        // locking.
        if ((col < 0) || (col > 32767)) {
            throw new F1Exception((short) 7);
        }

        getLock();

        try {
            return view.getSheet().getColOutlineLevel(col);
        } finally {
            releaseLock();
        }
    }

    public String getColText(int col) throws F1Exception {
        if ((col < 0) || (col > 32767)) {
            throw new F1Exception((short) 7);
        }

        getLock();

        try {
            return view.getSheet().getColText(col);
        } finally {
            releaseLock();
        }
    }

    public int getColWidth(int col) throws F1Exception {
        if ((col < 0) || (col > 32767)) {
            throw new F1Exception((short) 7);
        }

        getLock();

        try {
            return view.getSheet().getColWidth(col);
        } finally {
            releaseLock();
        }
    }

    public int getColWidthTwips(int col) throws F1Exception {
        if ((col < 0) || (col > 32767)) {
            throw new F1Exception((short) 7);
        }

        getLock();

        try {
            int width = view.getSheet().getColWidth(col);

            // Widths are already in twips when the book says so. Otherwise they are converted from
            // character units by charWidthToTwips.
            if (!view.getBook().isColWidthInTwips()) {
                width = charWidthToTwips(width);
            }

            return width;
        } finally {
            releaseLock();
        }
    }

    public DataRangeCollection getDataRangeCollection(int sheetIndex)
        throws F1Exception {
        getLock();

        DataRangeCollection rangeCollection;

        try {
            // checkSheet runs under the lock, so an invalid sheet index fails before any data
            // ranges are read.
            Sheet sheet = checkSheet(sheetIndex);

            rangeCollection = sheet.getDataRanges();
        } finally {
            releaseLock();
        }
        return rangeCollection;
    }

    public DataSourceCollection getDataSourceCollection() {
        getLock();

        DataSourceCollection sourceCollection;

        try {
            sourceCollection = view.getBook().getDataSourceCollection();
        } finally {
            releaseLock();
        }
        return sourceCollection;
    }

}
