package com.f1j.spreadsheet;

import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.TextBuffer;

/**
 * Every public accessor takes the model lock and releases it in a finally block, so a thrown
 * F1Exception or runtime error never leaves the lock held.
 */
public class BookModelImpl extends Obj
implements BookModel
{

    public short getType(int row, int col) throws F1Exception {
        getLock();
        try {
            // This reads from whichever sheet is current in the view at the moment the lock is
            // held.
            return view.getSheet().getType(row, col);
        } finally {
            releaseLock();
        }
    }

    public short getType(int sheetIndex, int row, int col) throws F1Exception {
        getLock();
        try {
            // checkSheet resolves the index under the lock. Unlike the two-argument form, this
            // form does not use the view's current sheet.
            return checkSheet(sheetIndex).getType(row, col);
        } finally {
            releaseLock();
        }
    }

    public int getViewScale()
    {
        getLock();
        try {
            // This reads the scale through the lazily obtained view info, as do the other view
            // permission getters.
            return view.getViewInfoLazy().getScale();
        } finally {
            releaseLock();
        }
    }

    public String getWorkbookName() {
        getLock();
        try {
            return view.getBook().getName();
        } finally {
            releaseLock();
        }
    }

    /**
     * Binding replaces the text buffer and selection with new instances, so nothing from an
     * earlier binding carries over.
     */
    private void bind(View view, BookEditor writer) {
        this.view = view;
        this.editor = writer;
        textBuffer = new TextBuffer();
        selection = new SelectionInfo();
    }

    public void initWorkbook()
        throws F1Exception, OutOfMemoryError
    {
        getLock();
        try {
            view.getBook().initBook();
        } finally {
            releaseLock();
        }
    }

    public void insertRange(int firstRow, int firstCol, int lastRow, int lastCol, short orientation)
        throws F1Exception
    {
        // Bounds are checked before the lock is taken, so a bad range fails with code 7 without
        // touching the sheet. Rows run 0 to 0x3fffffff, columns 0 to 32767, and first must not
        // exceed last on either axis.
        if(firstRow < 0 || lastRow > 0x3fffffff || firstCol < 0 || lastCol > 32767 || firstRow > lastRow || firstCol > lastCol)
            throw new F1Exception((short)7);
        // bits 0x30 are flags; only the remaining value is validated
        short baseOrientation = (short)(orientation & ~0x30);
        // Orientation must be 1 to 4 once the 0x30 flag bits are masked off. For example, 0x12
        // passes as 2, while 0x35 fails as 5.
        if(baseOrientation < 1 || baseOrientation > 4)
            throw new F1Exception((short)2);
        getLock();
        try {
            // The unmasked orientation is passed on, so the 0x30 flag bits still reach the writer.
            editor.getCellWriter().insertRange(firstRow, firstCol, lastRow, lastCol, orientation, null);
        } finally {
            releaseLock();
        }
    }

    public void insertSheets(int sheetIndex, int numSheets)
        throws F1Exception
    {
        getLock();
        try {
            view.getBook().insertSheets(sheetIndex, numSheets);
            // This runs under the same lock as the insertion and makes sheetIndex the current
            // sheet. If insertSheets throws, the current sheet is left unchanged.
            setSheet(sheetIndex);
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowArrows()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowArrows();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowAutoFill()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowAutoFill();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowCellTextDlg()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowCellTextDlg();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowDelete()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowDelete();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowDesigner()
    {
        getLock();
        try {
            return view.getBookState().isAllowDesigner();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowEditHeaders()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowEditHeaders();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowFillRange()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowFillRange();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowFormulas()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowFormulas();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowInCellEditing()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowInCellEditing();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowLockedCellsErrMsg()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowLockedCellsErrMsg();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowMoveRange()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowMoveRange();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowObjSelections()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowObjSelections();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowResize()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowResize();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowSelections()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowSelections();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowShortcutMenus()
    {
        getLock();
        try {
            return view.getBookState().isAllowShortcutMenus();
        } finally {
            releaseLock();
        }
    }

    public boolean isAllowTabs()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isAllowTabs();
        } finally {
            releaseLock();
        }
    }

    public boolean isAutoRecalc()
    {
        getLock();
        try {
            return view.getBook().isAutoRecalc();
        } finally {
            releaseLock();
        }
    }

    public boolean isBorder()
    {
        getLock();
        try {
            return view.getBookState().isBorder();
        } finally {
            releaseLock();
        }
    }

    public boolean isColHeaderSelected()
    {
        getLock();
        try {
            return view.getSelectionModel().isColHeaderSelected();
        } finally {
            releaseLock();
        }
    }

    public boolean isColHidden(int col)
        throws F1Exception
    {
        // Column 32767 is the last valid column, matching the limit in insertRange. Out-of-range
        // columns raise code 7.
        if(col < 0 || col > 32767)
            throw new F1Exception((short)7);
        getLock();
        try {
            // The cast requires the current sheet to be a SheetImpl. Any other sheet type throws
            // ClassCastException; the same holds for every SheetImpl cast here.
            return ((SheetImpl)view.getSheet()).isColumnHidden(col);
        } finally {
            releaseLock();
        }
    }

    public boolean isColSummaryBeforeDetail()
    {
        getLock();
        try {
            return ((SheetImpl)view.getSheet()).colInfo.colSummaryBeforeDetail;
        } finally {
            releaseLock();
        }
    }

    public boolean isDefaultRowHeightAutomatic()
    {
        getLock();
        try {
            return ((SheetImpl)view.getSheet()).isDefaultRowHeightAutomatic();
        } finally {
            releaseLock();
        }
    }

    public boolean isEnableProtection()
    {
        getLock();
        try {
            return view.getSheet().isEnableProtection();
        } finally {
            releaseLock();
        }
    }

    public boolean isEnableProtection(int sheetIndex)
        throws F1Exception
    {
        getLock();
        try {
            return checkSheet(sheetIndex).isEnableProtection();
        } finally {
            releaseLock();
        }
    }

    public boolean isEnterMovesDown()
    {
        getLock();
        try {
            return view.getViewInfoLazy().isEnterMovesDown();
        } finally {
            releaseLock();
        }
    }

    public boolean isFormatPaintMode()
    {
        getLock();
        try {
            // Format-paint mode is reported from the editor's selection-range state, not from the
            // view settings.
            return editor.hasSelectionRange();
        } finally {
            releaseLock();
        }
    }

    public boolean isIterationEnabled()
    {
        getLock();
        try {
            return view.getBook().isIterationEnabled();
        } finally {
            releaseLock();
        }
    }

    public boolean isLogical()
        throws F1Exception
    {
        getLock();
        try {
            // The selection is checked before the active cell is read, so the row and column come
            // from a validated selection.
            checkSelection();
            return ((SheetImpl)view.getSheet()).isLogicalCell(getActiveRow(), getActiveCol(), true);
        } finally {
            releaseLock();
        }
    }

    public boolean isLogical(int row, int col)
        throws F1Exception
    {
        // These are the same row and column limits as insertRange, and they are checked before
        // locking.
        if(row < 0 || row > 0x3fffffff || col < 0 || col > 32767)
            throw new F1Exception((short)7);
        getLock();
        try {
            return ((SheetImpl)view.getSheet()).isLogicalCell(row, col, true);
        } finally {
            releaseLock();
        }
    }

    public boolean isLogical(int sheetIndex, int row, int col)
        throws F1Exception
    {
        getLock();
        try {
            // Index and cell validation happen inside getValidSheet, under the lock, rather than
            // being checked here.
            return ((SheetImpl)getValidSheet(sheetIndex, row, col)).isLogicalCell(row, col, true);
        } finally {
            releaseLock();
        }
    }

    public boolean isLotusEvaluation()
    {
        getLock();
        try {
            return view.getSheet().isLotusEvaluation();
        } finally {
            releaseLock();
        }
    }

    public boolean isPrecisionAsDisplayed()
    {
        getLock();
        try {
            return view.getBook().isPrecisionAsDisplayed();
        } finally {
            releaseLock();
        }
    }

    public boolean isPrintAutoPageNumbering()
    {
        getLock();
        try {
            return ((SheetImpl)view.getSheet()).getPageSetup().isAutoPageNumbering();
        } finally {
            releaseLock();
        }
    }

    public boolean isPrintColHeading()
    {
        getLock();
        try {
            return ((SheetImpl)view.getSheet()).getPageSetup().isPrintColHeading();
        } finally {
            releaseLock();
        }
    }

    public boolean isPrintGridLines()
    {
        getLock();
        try {
            return ((SheetImpl)view.getSheet()).getPageSetup().isPrintGridLines();
        } finally {
            releaseLock();
        }
    }

    public boolean isPrintHCenter()
    {
        getLock();
        try {
            return ((SheetImpl)view.getSheet()).getPageSetup().isHCenter();
        } finally {
            releaseLock();
        }
    }

    public boolean isPrintLandscape()
    {
        getLock();
        try {
            return ((SheetImpl)view.getSheet()).getPageSetup().isLandscape();
        } finally {
            releaseLock();
        }
    }

    public boolean isPrintLeftToRight()
    {
        getLock();
        try {
            return ((SheetImpl)view.getSheet()).getPageSetup().isLeftToRight();
        } finally {
            releaseLock();
        }
    }

    public boolean isPrintNoColor()
    {
        getLock();
        try {
            return ((SheetImpl)view.getSheet()).getPageSetup().isNoColor();
        } finally {
            releaseLock();
        }
    }

    /**
     * These fields are transient, so Java serialization does not write them. A deserialized
     * instance has them unset until they are bound again.
     */
    transient View view;
    transient BookEditor editor;
    transient String fileName;
    transient TextBuffer textBuffer = new TextBuffer();
    transient SelectionInfo selection = new SelectionInfo();
}
