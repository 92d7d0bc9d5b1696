package com.f1j.spreadsheet;

import com.elrevia.util.BorderFormat;
import com.elrevia.util.CellStyle;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;

/**
 * Exposes BookModel over one View. Nearly every accessor takes the view's lock, reads into a local
 * inside try, releases in finally, and only then returns. This keeps the lock from staying held
 * when a lookup throws.
 */
public class BookModelImpl extends Obj implements BookModel {
    transient View view;
    transient ViewState editor;
    transient String fileName;
    transient CellRange selection = new CellRange();

    public int getFixedRow() {
        this.getLock();

        int fixedRow;
        try {
            // The row and column limit accessors all go through getViewInfoLazy while the lock is
            // held.
            fixedRow = this.view.getViewInfoLazy().getFixedRow();
        } finally {
            this.releaseLock();
        }

        return fixedRow;
    }

    public int getFixedRows() {
        this.getLock();

        int fixedRows;
        try {
            fixedRows = this.view.getViewInfoLazy().getFixedRows();
        } finally {
            this.releaseLock();
        }

        return fixedRows;
    }

    public String getFormattedText() throws F1Exception {
        this.getLock();

        String text;
        try {
            // Runs inside the try so that, if it throws, the finally still releases the lock. The
            // active row and column are read only after it passes.
            this.checkSelection();
            Sheet sheet = this.view.getSheet();
            int row = this.getActiveRow();
            int col = this.getActiveCol();
            text = this.formatCellText(sheet, row, col);
        } finally {
            this.releaseLock();
        }

        return text;
    }

    public String getFormattedText(int row, int col) throws F1Exception {
        this.getLock();

        String text;
        try {
            Sheet sheet = this.view.getSheet();
            text = this.formatCellText(sheet, row, col);
        } finally {
            this.releaseLock();
        }

        return text;
    }

    public String getFormattedText(int sheetIndex, int row, int col) throws F1Exception {
        this.getLock();

        String text;
        try {
            // Selects the sheet by index instead of using the view's current sheet. Any error from
            // checkSheet is thrown inside the try, so the lock is still released.
            Sheet sheet = this.checkSheet(sheetIndex);
            text = this.formatCellText(sheet, row, col);
        } finally {
            this.releaseLock();
        }

        return text;
    }

    // Rejects cells outside the row (0..1073741823) and column (0..32767) limits.
    String formatCellText(Sheet sheet, int row, int col) throws F1Exception {
        // When called from the locked accessors, this check runs while the lock is held. The lock
        // is still released through their finally.
        if (row >= 0 && row <= 1073741823 && col >= 0 && col <= 32767) {
            return sheet.getFormattedText(row, col);
        } else {
            throw new F1Exception((short) 7);
        }
    }

    public String getFormula() throws F1Exception {
        this.getLock();

        String formula;
        try {
            this.checkSelection();
            // Uses format 536870912, unlike getFormulaLocal, which uses the group's local format.
            // The sheet must be a SheetImpl or the cast fails.
            formula = ((SheetImpl) this.view.getSheet()).getFormulaText(this.getActiveRow(), this.getActiveCol(), this.getBook().getGroup().getFormat(536870912));
        } finally {
            this.releaseLock();
        }

        return formula;
    }

    public String getFormula(int row, int col) throws F1Exception {
        this.getLock();

        String formula;
        try {
            formula = this.buildFormula(this.view.getSheet(), row, col, this.getBook().getGroup().getFormat(536870912));
        } finally {
            this.releaseLock();
        }

        return formula;
    }

    public String getFormula(int sheetIndex, int row, int col) throws F1Exception {
        this.getLock();

        String formula;
        try {
            formula = this.buildFormula(this.checkSheet(sheetIndex), row, col, this.getBook().getGroup().getFormat(536870912));
        } finally {
            this.releaseLock();
        }

        return formula;
    }

    String buildFormula(Sheet sheet, int row, int col, BorderFormat format) throws F1Exception {
        // Same bounds as formatCellText; only the format passed in differs between the formula
        // accessors.
        if (row >= 0 && row <= 1073741823 && col >= 0 && col <= 32767) {
            return ((SheetImpl) sheet).getFormulaText(row, col, format);
        } else {
            throw new F1Exception((short) 7);
        }
    }

    public String getFormulaLocal() throws F1Exception {
        this.getLock();

        String formula;
        try {
            this.checkSelection();
            // Same as getFormula but with the group's local format. The selection is checked
            // first, just as there.
            formula = ((SheetImpl) this.view.getSheet()).getFormulaText(this.getActiveRow(), this.getActiveCol(), this.getBook().getGroup().getLocalFormat());
        } finally {
            this.releaseLock();
        }

        return formula;
    }

    public String getFormulaLocal(int row, int col) throws F1Exception {
        this.getLock();

        String formula;
        try {
            formula = this.buildFormula(this.view.getSheet(), row, col, this.getBook().getGroup().getLocalFormat());
        } finally {
            this.releaseLock();
        }

        return formula;
    }

    public String getFormulaLocal(int sheetIndex, int row, int col) throws F1Exception {
        this.getLock();

        String formula;
        try {
            formula = this.buildFormula(this.checkSheet(sheetIndex), row, col, this.getBook().getGroup().getLocalFormat());
        } finally {
            this.releaseLock();
        }

        return formula;
    }

    public String getGroup() {
        this.getLock();

        String groupName;
        try {
            groupName = this.view.getBook().getGroupName();
        } finally {
            this.releaseLock();
        }

        return groupName;
    }

    public int getHeaderHeight() {
        this.getLock();

        int headerHeight;
        try {
            headerHeight = this.view.getSheet().getHeaderHeight();
        } finally {
            this.releaseLock();
        }

        return headerHeight;
    }

    public int getHeaderWidth() {
        this.getLock();

        int headerWidth;
        try {
            headerWidth = this.view.getSheet().getHeaderWidth();
        } finally {
            this.releaseLock();
        }

        return headerWidth;
    }

    public int getIterationMax() {
        this.getLock();

        int iterationMax;
        try {
            iterationMax = this.view.getBook().getIterationMax();
        } finally {
            this.releaseLock();
        }

        return iterationMax;
    }

    public double getIterationMaxChange() {
        this.getLock();

        double iterationMaxChange;
        try {
            iterationMaxChange = this.view.getBook().getIterationMaxChange();
        } finally {
            this.releaseLock();
        }

        return iterationMaxChange;
    }

    public int getLastCol() {
        this.getLock();

        int lastCol;
        try {
            lastCol = this.view.getSheet().getLastCol();
        } finally {
            this.releaseLock();
        }

        return lastCol;
    }

    public int getLastColForRow(int row) throws F1Exception {
        // Only the row is validated. The range check happens before the lock is taken, so an
        // out-of-range row throws without locking.
        if (row >= 0 && row <= 1073741823) {
            this.getLock();

            int lastCol;
            try {
                lastCol = this.view.getSheet().getLastColForRow(row);
            } finally {
                this.releaseLock();
            }

            return lastCol;
        } else {
            throw new F1Exception((short) 7);
        }
    }

    public int getLastRow() {
        this.getLock();

        int lastRow;
        try {
            lastRow = this.view.getSheet().getLastRow();
        } finally {
            this.releaseLock();
        }

        return lastRow;
    }

    public int getLeftCol() throws F1Exception {
        this.getLock();

        int leftCol;
        try {
            leftCol = this.view.getCursorCol();
        } finally {
            this.releaseLock();
        }

        return leftCol;
    }

    /**
     * Must be paired with releaseLock in a finally block, as every caller here does. Otherwise an
     * exception would leave the view locked.
     */
    public void getLock() {
        this.view.acquireLock();
    }

    public int getMaxCol() {
        this.getLock();

        int maxCol;
        try {
            maxCol = this.view.getViewInfoLazy().getMaxCol();
        } finally {
            this.releaseLock();
        }

        return maxCol;
    }

    public int getMaxRow() {
        this.getLock();

        int maxRow;
        try {
            maxRow = this.view.getViewInfoLazy().getMaxRow();
        } finally {
            this.releaseLock();
        }

        return maxRow;
    }

    public int getMinCol() {
        this.getLock();

        int minCol;
        try {
            minCol = this.view.getViewInfoLazy().getMinCol();
        } finally {
            this.releaseLock();
        }

        return minCol;
    }

    public int getMinRow() {
        this.getLock();

        int minRow;
        try {
            minRow = this.view.getViewInfoLazy().getMinRow();
        } finally {
            this.releaseLock();
        }

        return minRow;
    }

    public short getMode() {
        this.getLock();

        short mode;
        try {
            // Reads from the editor state, not from the view, but still under the view's lock.
            mode = this.editor.getMode();
        } finally {
            this.releaseLock();
        }

        return mode;
    }

    public int getNextColPageBreak(int col) throws F1Exception {
        // Validated against the column limit 0..32767 before locking. The page-break lookup itself
        // runs under the lock.
        if (col >= 0 && col <= 32767) {
            this.getLock();

            int nextBreak;
            try {
                nextBreak = ((SheetImpl) this.view.getSheet()).getPageSetup().getColPageBreaks().getNextBreak(col);
            } finally {
                this.releaseLock();
            }

            return nextBreak;
        } else {
            throw new F1Exception((short) 7);
        }
    }

    public NumberFormat getNextNumberFormat(NumberFormat format) throws F1Exception {
        // Throws error 47 when the group's format list is disabled, before formatIndex is touched.
        // Unlike the other accessors here, this method takes no lock.
        if (!this.view.getBook().getGroup().isFormatListEnabled()) {
            throw new F1Exception((short) 47);
        }
        CellStyle style;
        // Skip entries that report isGeneral(); null once the list is exhausted.
        do {
            // formatIndex is advanced on the caller's own object before each lookup, so the passed
            // NumberFormat works as a cursor. When null is returned, formatIndex is left at or
            // past the count.
            if (++format.formatIndex >= ((BookImpl) this.view.getBook()).getNumberFormatCount()) {
                return null;
            }
            style = ((BookImpl) this.view.getBook()).getNumberFormatAt(format.formatIndex);
        } while (((BookImpl) this.view.getBook()).getNumberFormatAt(format.formatIndex).isGeneral());
        // Only the type is copied into the caller's object; the returned object is the same one
        // that was passed in.
        format.type = style.getType();
        return format;
    }

    public int getNextRowPageBreak(int row) throws F1Exception {
        // Validated against the row limit 0..1073741823 before locking, mirroring
        // getNextColPageBreak.
        if (row >= 0 && row <= 1073741823) {
            this.getLock();

            int nextBreak;
            try {
                nextBreak = ((SheetImpl) this.view.getSheet()).getPageSetup().getRowPageBreaks().getNextBreak(row);
            } finally {
                this.releaseLock();
            }

            return nextBreak;
        } else {
            throw new F1Exception((short) 7);
        }
    }

    public int getNumSheets() {
        this.getLock();

        int sheetCount;
        try {
            sheetCount = this.view.getBook().getSheetCount();
        } finally {
            this.releaseLock();
        }

        return sheetCount;
    }

    public double getNumber() throws F1Exception {
        this.getLock();

        double number;
        try {
            this.checkSelection();
            number = ((SheetImpl) this.view.getSheet()).getNumberValue(this.getActiveRow(), this.getActiveCol(), true);
        } finally {
            this.releaseLock();
        }

        return number;
    }

    public double getNumber(int row, int col) throws F1Exception {
        // The bounds are checked before getLock here, whereas getFormattedText(row, col) checks
        // them while holding the lock. Either way, the error code is 7.
        if (row >= 0 && row <= 1073741823 && col >= 0 && col <= 32767) {
            this.getLock();

            double number;
            try {
                number = ((SheetImpl) this.view.getSheet()).getNumberValue(row, col, true);
            } finally {
                this.releaseLock();
            }

            return number;
        } else {
            throw new F1Exception((short) 7);
        }
    }

    public double getNumber(int sheetIndex, int row, int col) throws F1Exception {
        // The cell bounds are checked before locking, but the sheet index is only checked
        // afterwards, inside the try.
        if (row >= 0 && row <= 1073741823 && col >= 0 && col <= 32767) {
            this.getLock();

            double number;
            try {
                SheetImpl sheet = (SheetImpl) this.checkSheet(sheetIndex);
                number = sheet.getNumberValue(row, col, true);
            } finally {
                this.releaseLock();
            }

            return number;
        } else {
            throw new F1Exception((short) 7);
        }
    }

    public GRObject getObject(int index) {
        this.getLock();

        GRObject grObject;
        try {
            grObject = this.view.getSheet().getGRObject(index);
        } finally {
            this.releaseLock();
        }

        return grObject;
    }

    public GRObject getObject(String name) {
        this.getLock();

        GRObject grObject;
        try {
            grObject = this.view.getSheet().getGRObject(name);
        } finally {
            this.releaseLock();
        }

        return grObject;
    }

    public short getPolyEditMode() {
        this.getLock();

        short polyEditMode;
        try {
            polyEditMode = this.editor.getPolyEditMode();
        } finally {
            this.releaseLock();
        }

        return polyEditMode;
    }

    public String getPrintArea() throws F1Exception {
        this.getLock();

        String printArea;
        try {
            // The string comes back from setPrintAreaFormula using format 536870912.
            // getPrintAreaLocal makes the same call with the local format.
            printArea = ((BookImpl) this.view.getBook()).setPrintAreaFormula((SheetImpl) this.view.getSheet(), this.getBook().getGroup().getFormat(536870912));
        } finally {
            this.releaseLock();
        }

        return printArea;
    }

    public String getPrintAreaLocal() throws F1Exception {
        this.getLock();

        String printArea;
        try {
            printArea = ((BookImpl) this.view.getBook()).setPrintAreaFormula((SheetImpl) this.view.getSheet(), this.getBook().getGroup().getLocalFormat());
        } finally {
            this.releaseLock();
        }

        return printArea;
    }

    public double getPrintBottomMargin() {
        this.getLock();

        double margin;
        try {
            margin = ((SheetImpl) this.view.getSheet()).getPageSetup().getBottomMargin();
        } finally {
            this.releaseLock();
        }

        return margin;
    }

    public String getPrintFooter() {
        this.getLock();

        String footer;
        try {
            footer = ((SheetImpl) this.view.getSheet()).getPageSetup().getFooter();
        } finally {
            this.releaseLock();
        }

        return footer;
    }

    public double getPrintFooterMargin() {
        this.getLock();

        double margin;
        try {
            margin = ((SheetImpl) this.view.getSheet()).getPageSetup().getFooterMargin();
        } finally {
            this.releaseLock();
        }

        return margin;
    }

    public String getPrintHeader() {
        this.getLock();

        String header;
        try {
            header = ((SheetImpl) this.view.getSheet()).getPageSetup().getHeader();
        } finally {
            this.releaseLock();
        }

        return header;
    }

    public double getPrintHeaderMargin() {
        this.getLock();

        double margin;
        try {
            margin = ((SheetImpl) this.view.getSheet()).getPageSetup().getHeaderMargin();
        } finally {
            this.releaseLock();
        }

        return margin;
    }

    public double getPrintLeftMargin() {
        this.getLock();

        double margin;
        try {
            margin = ((SheetImpl) this.view.getSheet()).getPageSetup().getLeftMargin();
        } finally {
            this.releaseLock();
        }

        return margin;
    }
}
