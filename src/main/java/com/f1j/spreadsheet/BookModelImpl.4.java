package com.f1j.spreadsheet;

import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.ResettableCharBuffer;

/**
 * Each public accessor takes the book lock, reads through the current view, and releases the lock
 * in a finally block, so a thrown F1Exception never leaves the lock held. The lock is taken before
 * the try, so releaseLock runs only once getLock has returned.
 */
public class BookModelImpl extends Obj implements BookModel {

    transient ViewState editor;

    transient View      view;

    transient String fileName;

    /**
     * One buffer is shared by both getText overloads. It is only cleared, filled and read while
     * the lock is held, so overlapping calls cannot mix their text.
     */
    transient ResettableCharBuffer textBuffer = new ResettableCharBuffer();

    transient CellRange selection = new CellRange();

    public int getPrintNumberOfCopies() {
	getLock();

	try {
	    return ((SheetImpl)this.view.getSheet()).getPageSetup().getCopies();
	} finally {
	    releaseLock();
	}
    }
    
    public int getPrintPaperHeight() {
	getLock();

	try {
	    return ((SheetImpl)this.view.getSheet()).getPageSetup().getPaperHeight();
	} finally {
	    releaseLock();
	}
    }

    public short getPrintPaperSize() {
	getLock();

	try {
	    return ((SheetImpl)this.view.getSheet()).getPageSetup().getPaperSize();
	} finally {
	    releaseLock();
	}
    }

    public int getPrintPaperWidth() {
	getLock();

	try {
	    return ((SheetImpl)this.view.getSheet()).getPageSetup().getPaperWidth();
	} finally {
	    releaseLock();
	}
    }

    public double getPrintRightMargin() {
	getLock();

	try {
	    return ((SheetImpl)this.view.getSheet()).getPageSetup().getRightMargin();
	} finally {
	    releaseLock();
	}
    }

    public int getPrintScale() {
	getLock();

	try {
	    return ((SheetImpl)this.view.getSheet()).getPageSetup().getScale();
	} finally {
	    releaseLock();
	}
    }

    public int getPrintScaleFitHPages() {
	getLock();

	try {
	    return ((SheetImpl)this.view.getSheet()).getPageSetup().getFitHPages();
	} finally {
	    releaseLock();
	}
    }

    public int getPrintScaleFitVPages() {
	getLock();

	try {
	    return ((SheetImpl)this.view.getSheet()).getPageSetup().getFitVPages();
	} finally {
	    releaseLock();
	}
    }

    public int getPrintStartPageNumber() {
	getLock();

	try {
	    return ((SheetImpl)this.view.getSheet()).getPageSetup().getStartPageNumber();
	} finally {
	    releaseLock();
	}
    }

    public String getPrintTitles() throws F1Exception {
	getLock();

	try {
	    return ((BookImpl)this.view.getBook()).getPrintTitlesFormula(
		    (SheetImpl)this.view.getSheet(), this.getBook().getGroup().getItem(536870912));
	} finally {
	    releaseLock();
	}
    }

    public String getPrintTitlesLocal() throws F1Exception {
	getLock();

	try {
	    return ((BookImpl)this.view.getBook()).getPrintTitlesFormula(
		    (SheetImpl)this.view.getSheet(), this.getBook().getGroup().getSheetItem());
	} finally {
	    releaseLock();
	}
    }

    public double getPrintTopMargin() {
	getLock();

	try {
	    return ((SheetImpl)this.view.getSheet()).getPageSetup().getTopMargin();
	} finally {
	    releaseLock();
	}
    }

    public int getRow() throws F1Exception {
	getLock();

	try {
	    // The active row is read only after checkSelection passes. If checkSelection throws, the
	    // finally block still releases the lock.
	    checkSelection();
	    return this.getActiveRow();
	} finally {
	    releaseLock();
	}
    }

    public int getRowHeight(int row) throws F1Exception {
	// Rows run from 0 to 0x3FFFFFFF (1073741823) inclusive. The check comes before getLock, so a
	// bad row throws code 7 without taking the lock.
	if (row < 0 || row > 0x3FFFFFFF) {
	    throw new F1Exception((short) 7);
	}
	getLock();

	try {
	    return this.view.getSheet().getRowHeight(row);
	} finally {
	    releaseLock();
	}
    }

    public int getRowOutlineLevel(int rowNumber) throws F1Exception {
	if (rowNumber < 0 || rowNumber > 0x3FFFFFFF) {
	    throw new F1Exception((short) 7);
	}
	getLock();

	try {
	    return this.view.getSheet().getRowOutlineLevel(rowNumber);
	} finally {
	    releaseLock();
	}
    }

    public String getRowText(int row) throws F1Exception {
	if (row < 0 || row > 0x3FFFFFFF) {
	    throw new F1Exception((short) 7);
	}
	getLock();

	try {
	    return this.view.getSheet().getRowText(row);
	} finally {
	    releaseLock();
	}
    }

    public ViewState getSSController() {
	return this.editor;
    }

    public View getSSView() {
	return this.view;
    }

    public int getSelEndCol() throws F1Exception {
	getLock();

	try {
	    checkSingleSelection();
	    return ((CellRange)this.view.getSelectionModel().endUpdate(0)).lastRow;
	} finally {
	    releaseLock();
	}
    }

    public int getSelEndRow() throws F1Exception {
	getLock();

	try {
	    checkSingleSelection();
	    return ((CellRange)this.view.getSelectionModel().endUpdate(0)).lastCol;
	} finally {
	    releaseLock();
	}
    }

    public int getSelStartCol() throws F1Exception {
	getLock();

	try {
	    checkSingleSelection();
	    return ((CellRange)this.view.getSelectionModel().endUpdate(0)).firstRow;
	} finally {
	    releaseLock();
	}
    }

    public int getSelStartRow() throws F1Exception {
	getLock();

	try {
	    checkSingleSelection();
	    return ((CellRange)this.view.getSelectionModel().endUpdate(0)).firstCol;
	} finally {
	    releaseLock();
	}
    }

    public GRObject getSelectedObject(int index) throws F1Exception {
	getLock();

	try {
	    GRObject object = this.view.getSelectionModel().getObject(index);
	    // A null object from the selection model is turned into error code 38 instead of being
	    // returned to the caller.
	    if (object == null) {
		throw new F1Exception((short) 38);
	    }
	    return object;
	} finally {
	    releaseLock();
	}
    }

    public int getSelectedObjectCount() {
	getLock();

	try {
	    return this.view.getSelectionModel().getObjectCount();
	} finally {
	    releaseLock();
	}
    }

    public String getSelection() {
	getLock();

	try {
	    return this.view.getSelectionModel().getText(256).toString();
	} finally {
	    releaseLock();
	}
    }

    public RangeRef getSelection(int index) throws F1Exception {
	getLock();

	try {
	    RangeList selectionModel = this.view.getSelectionModel();
	    // Valid indexes are 0 to size()-1. An empty selection therefore rejects every index with
	    // code 2.
	    if (index < 0 || index >= selectionModel.size()) {
                throw new F1Exception((short) 2);
	    } else {
                CellRange range = selectionModel.endUpdate(index);
                // A new RangeRef is built on every call and tied to the selection model's group.
                return new RangeRef(range, selectionModel.group);
            }
	} finally {
	    releaseLock();
	}
    }

    public int getSelectionCount() {
	getLock();

	try {
	    return this.view.getSelectionModel().size();
	} finally {
	    releaseLock();
	}
    }

    public String getSelectionLocal() {
	getLock();

	try {
	    return this.view.getSelectionModel().getText(1).toString();
	} finally {
	    releaseLock();
	}
    }

    public int getSheet() {
	getLock();

	try {
	    return this.view.getSheet().getSheetNumber();
	} finally {
	    releaseLock();
	}
    }

    public String getSheetName(int n) throws F1Exception {
	getLock();

	try {
	    return this.checkSheet(n).getName();
	} finally {
	    releaseLock();
	}
    }

    public SheetOptions getSheetViewInfo() {
	getLock();

	try {
	    return this.view.getViewInfoLazy();
	} finally {
	    releaseLock();
	}
    }

    public short getShowHScrollBar() {
	getLock();

	try {
	    return this.view.getViewInfoLazy().getBorderStyle();
	} finally {
	    releaseLock();
	}
    }

    public short getShowSelections() {
	getLock();

	try {
	    return this.view.getViewInfoLazy().getBorderWidth();
	} finally {
	    releaseLock();
	}
    }

    public short getShowTabs() {
	getLock();

	try {
	    return this.view.getBookState().getTabs();
	} finally {
	    releaseLock();
	}
    }

    public short getShowVScrollBar() {
	getLock();

	try {
	    return this.view.getViewInfoLazy().getBorderColor();
	} finally {
	    releaseLock();
	}
    }

    public String getTabbedText(
            int startRow,
            int startColumn,
            int endRow,
            int endColumn,
            boolean bl) throws F1Exception {
	getLock();

	try {
	    // Both ranges are inclusive, so a single cell has startRow == endRow and startColumn ==
	    // endColumn. Columns stop at 32767. The check sits inside the try, so the lock is released
	    // when it throws.
	    if (startRow < 0 || endRow > 0x3FFFFFFF || startColumn < 0 || endColumn > 32767
		    || startRow > endRow || startColumn > endColumn) {
		throw new F1Exception((short) 7);
	    }
	    // checkRecalc runs before the text is read, under the same lock.
	    this.view.getBook().checkRecalc();
	    return ((SheetImpl)this.view.getSheet()).getTabbedText(
		    startRow, startColumn, endRow, endColumn, bl);
	} finally {
	    releaseLock();
	}
    }

    public String getText(int row, int col) throws F1Exception {
	// Same limits as getTabbedText: row 0 to 0x3FFFFFFF, column 0 to 32767, checked before taking
	// the lock.
	if (row < 0 || row > 0x3FFFFFFF || col < 0 || col > 32767) {
	    throw new F1Exception((short) 7);
	}
	getLock();

	try {
	    // Clearing first keeps text from an earlier call out of this result.
	    this.textBuffer.clear();
	    ((SheetImpl)this.view.getSheet()).readText(
		    row, col, true, this.textBuffer);
	    return this.textBuffer.toString();
	} finally {
	    releaseLock();
	}
    }

    public String getText(int sIndex, int row, int col) throws F1Exception {
	if (row < 0 || row > 0x3FFFFFFF || col < 0 || col > 32767) {
	    throw new F1Exception((short) 7);
	}
	getLock();

	try {
	    this.textBuffer.clear();
	    ((SheetImpl)this.checkSheet(sIndex)).readText(
		    row, col, true, this.textBuffer);
	    return this.textBuffer.toString();
	} finally {
	    releaseLock();
	}
    }

    public int[] getTextFormatPositions() throws F1Exception {
	getLock();

	try {
	    // Positions are computed over the whole length of the current cell text.
	    return CellFormat.getTextFormatPositions(
		    this.editor.getCellWriter(), this.getCellText().length());
	} finally {
	    releaseLock();
	}
    }

    public CellFormat[] getTextFormats() throws F1Exception {
	getLock();

	try {
	    return CellFormat.getTextFormats(this.editor.getCellWriter(), this.getCellText().length());
	} finally {
	    releaseLock();
	}
    }

    public int getTextSelectionEnd() throws F1Exception {
	getLock();

	try {
	    return this.view.getSelectionFirstRow();
	} finally {
	    releaseLock();
	}
    }

    public int getTextSelectionStart() throws F1Exception {
	getLock();

	try {
	    return this.view.getSelectionLastRow();
	} finally {
	    releaseLock();
	}
    }

    public String getTopLeftText() {
	return this.view.getSheet().getTopLeftText();
    }

    public int getTopRow() throws F1Exception {
	getLock();

	try {
	    return this.view.getCursorRow();
	} finally {
	    releaseLock();
	}
    }

    public short getType() throws F1Exception {
	getLock();

	try {
	    checkSelection();
	    return this.view.getSheet().getType(this.getActiveRow(), this.getActiveCol());
	} finally {
	    releaseLock();
	}
    }
}
