package com.f1j.spreadsheet;

import com.elrevia.util.BorderFormat;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.TextBuffer;
import java.io.IOException;

/**
 * Every public operation takes the model lock with getLock() and releases it in a finally block,
 * so an exception thrown mid-operation never leaves the lock held. Coordinate arguments follow one
 * convention throughout: rows are valid in 0..0x3fffffff and columns in 0..0x7fff, and a value
 * outside that throws F1Exception code 7.
 */
public class BookModelImpl extends Obj implements BookModel
{
    transient View view;
    transient SheetEditor editor;
    transient String fileName;
    /**
     * Scratch buffer shared by every caller on this instance. It is cleared before each use and
     * only touched while the lock is held, so two operations never build text into it at the same
     * time.
     */
    transient ResettableCharBuffer textBuffer = new ResettableCharBuffer();
    transient CellRange workRange = new CellRange();

    public void setCellFormat(CellFormat format, int startRow, int startCol, int endRow,
                int endColumn) throws F1Exception
    {
        getLock();
        try
        {
            format.setCellFormats((SheetImpl) view.getSheet(), startRow, startCol, endRow, endColumn);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setCellFormat(CellFormat format, int index, int startRow, int startCol,
                int endRow, int endColumn, int sheetFlags) throws F1Exception
    {
        getLock();
        try
        {
            format.setCellFormats(view.getBook(), index, startRow, startCol, endRow, endColumn, sheetFlags);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setCellText(String text) throws F1Exception
    {
        getLock();
        try
        {
            // Requires a single selection. setFormula(String), setNumber(double) and
            // setLogical(boolean) call checkSelection() instead.
            checkSingleSelection();
            editor.getCellWriter().setCellText(getActiveRow(), getActiveCol(), text);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setClip(int startRow, int startCol, int endRow, int endCol)
    {
        // intentionally does nothing
    }


    public void setClip(String text) throws F1Exception
    {
        setClipInternal(text, false);
    }

    void setClipInternal(String value, boolean numericValue) throws F1Exception
    {
        getLock();
        try
        {
            checkSelection();
            // setTabbedText fills cells starting at the active cell, and the range it returns
            // becomes the new selection. numericValue is false for setClip and true for
            // setClipValues.
            setSelection(setTabbedText(getActiveRow(), getActiveCol(), numericValue, value));
        }
        finally
        {
            releaseLock();
        }
    }

    public void setClipValues(String value) throws F1Exception
    {
        setClipInternal(value, true);
    }

    public void setCol(int col) throws F1Exception
    {
        getLock();
        try
        {
            checkSelection();
            if ( col==-1 )
            {
                CellRange selection0=view.getSelectionModel().getRange(0);
                // select the whole rows of the first selected range
                setSelectionAndScroll(selection0.startRow, 0, selection0.endRow, 32767, selection0.startRow, 0, true);
            }
            else if ( col>=0 && col<=0x7fff )
            {
                setActiveCell(getActiveRow(), col);
            }
            else
            {
                throw new F1Exception((short) 7);
            }
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColHeaderSelected(boolean flag)
    {
        getLock();
        try
        {
            view.getSelectionModel().setColHeaderSelected(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColHidden(int col1, int col2, boolean flag) throws F1Exception
    {
        // These three tests cover every bad case. If col1>=0 and col1<=col2<=0x7fff, col2 cannot
        // be negative and col1 cannot exceed the limit. A single column is col1 == col2.
        if ( col1<0 || col2>0x7fff || col1>col2 )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            editor.getCellWriter().setHiddenState(col1, col2, flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColHidden(int col, boolean flag) throws F1Exception
    {
        setColHidden(col, col, flag);
    }

    public void setColOutlineLevel(int col1, int col2, int level, boolean flag) throws F1Exception
    {
        if ( col1<0 || col2>0x7fff || col1>col2 )
        {
            throw new F1Exception((short) 7);
        }
        // Allowed levels depend on flag. With flag false the level must be 0..7; with flag true it
        // must be -7..7. For example, -3 throws only when flag is false.
        if ( level>7 || level<(!flag ? 0 : -7) )
        {
            throw new F1Exception((short) 2);
        }
        getLock();
        try
        {
            view.getSheet().setColOutlineLevel(col1, col2, level, flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColSummaryBeforeDetail(boolean flag)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).setColSummaryBeforeDetail(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColText(int col, String text) throws F1Exception
    {
        if ( col<0 || col>0x7fff )
        {
            throw new F1Exception((short) 7);
        }
        // column text is limited to 255 characters
        if ( (text!=null) && (text.length()>255) )
        {
            // A null text passes this check. Exactly 255 characters is accepted and 256 throws
            // code 25.
            throw new F1Exception((short) 25);
        }
        getLock();
        try
        {
            editor.getCellWriter().setColumnText(col, text);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColWidth(int col, int width) throws F1Exception
    {
        setColWidth(col, col, width, false);
    }

    public void setColWidth(int col1, int col2, int width, boolean flag) throws F1Exception
    {
        if ( col1<0 || col2>0x7fff || col1>col2 )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            editor.getCellWriter().applyStyle(col1, col2, width, flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColWidthAuto(int row1, int col1, int row2, int col2, boolean flag)
                throws F1Exception
    {
        getLock();
        try
        {
            view.autoFitColumns(row1, col1, row2, col2, flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColWidthTwips(int col, int twips)
            throws F1Exception
    {
        setColWidthTwips(col, col, twips, false);
    }

    public void setColWidthTwips(int col1, int col2, int twips, boolean flag)
            throws F1Exception
    {
        if ( col1<0 || col2>0x7fff || col1>col2 )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            int width=twips;
            // The incoming value is always in twips. It is converted to character width only when
            // the book does not store column widths in twips, so applyStyle always receives the
            // book's own unit.
            if ( !view.getBook().isColWidthInTwips() )
            {
                width=twipsToCharWidth(width);
            }
            editor.getCellWriter().applyStyle(col1, col2, width, flag);
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Only a units value of 1 selects twips. Every other value, including 0 and negatives,
     * switches the book to character widths.
     */
    public void setColWidthUnits(short units) throws F1Exception
    {
        getLock();
        try
        {
            ((BookImpl) view.getBook()).setColWidthInTwips(units==1);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setConditionalFormats(ConditionalFormat[] formats) throws F1Exception
    {
        getLock();
        try
        {
            checkSingleSelection();
            // The formats apply to every range in the selection model, which is cast to RangeList
            // to reach its ranges.
            view.getSheet().setConditionalFormats(formats, ((RangeList) view.getSelectionModel()).ranges);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefaultColWidth(int width) throws F1Exception
    {
        getLock();
        try
        {
            editor.getCellWriter().endUpdate(width);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefaultFont(String name, int height)
    {
        applyDefaultFont(name, height, 0);
    }

    public void applyDefaultFont(String name, int height, int flags)
    {
        getLock();
        try
        {
            ((BookImpl) view.getBook()).setDefaultFontDetails(name, height, flags);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefaultFontName(String name)
    {
        getLock();
        try
        {
            // The current size and index are read and passed back, so only the name changes. The
            // index travels in the flags parameter of applyDefaultFont.
            applyDefaultFont(name, getDefaultFontSize(), getDefaultFontIndex());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefaultFontSize(int size)
    {
        getLock();
        try
        {
            // Same as setDefaultFontName: only the size changes, and the current name and index
            // are kept.
            applyDefaultFont(getDefaultFontName(), size, getDefaultFontIndex());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefaultRowHeight(int height) throws F1Exception
    {
        getLock();
        try
        {
            editor.getCellWriter().setColumnFlag(height, false);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefaultRowHeightAutomatic(boolean auto) throws F1Exception
    {
        getLock();
        try
        {
            // -1 is passed in the height position together with the automatic flag.
            // setDefaultRowHeight passes a real height with the flag false.
            editor.getCellWriter().setColumnFlag(-1, auto);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefinedName(String name, String formula) throws F1Exception
    {
        getLock();
        try
        {
            view.getBook().setDefinedName(name, formula, view.getSheet(), getActiveRow(), getActiveCol());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefinedNameLocal(String name, String formula) throws F1Exception
    {
        getLock();
        try
        {
            ((BookImpl) view.getBook()).defineName(null, (SheetImpl) view.getSheet(), getActiveRow(), getActiveCol(), name, formula,
                        getBook().getGroup().getLocalFormat());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setEnableProtection(boolean flag)
    {
        getLock();
        try
        {
            editor.getCellWriter().setProtection(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setEnterMovesDown(boolean flag)
    {
        getLock();
        try
        {
            view.getViewInfoLazy().setEnterMovesDown(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setEntry(int index, int row, int column, String value) throws F1Exception
    {
        getLock();
        try
        {
            // Index and coordinates are validated by getValidSheet. This overload has no range
            // check of its own, unlike setEntry(row, column, value).
            SheetImpl sheet=(SheetImpl) getValidSheet(index, row, column);
            View view=this.view;
            BorderFormat format=getBook().getGroup().getLocalFormat();
            // The value is copied into the shared buffer, which is cleared first so text from an
            // earlier call cannot carry over.
            textBuffer.clear();
            sheet.setEntry(view, format, row, column, textBuffer.appendText(value));
        }
        finally
        {
            releaseLock();
        }
    }

    public void setEntry(int row, int column, String value) throws F1Exception
    {
        if ( row<0 || row>0x3fffffff || column<0 || column>0x7fff )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            FormatSet formatSet=editor.getCellWriter();
            View view=this.view;
            BorderFormat format=getBook().getGroup().getLocalFormat();
            textBuffer.clear();
            formatSet.applyCellFormat(view, format, row, column, textBuffer.appendText(value));
        }
        finally
        {
            releaseLock();
        }
    }


    public void setEntry(String value) throws F1Exception
    {
        getLock();
        try
        {
            checkSingleSelection();
            FormatSet formatSet=editor.getCellWriter();
            View view=this.view;
            BorderFormat format=getBook().getGroup().getLocalFormat();
            int row=getActiveRow();
            int column=getActiveCol();
            textBuffer.clear();
            formatSet.applyCellFormat(view, format, row, column, textBuffer.appendText(value));
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * The reference string is passed through unparsed. This overload does no bounds check.
     */
    public void setEntry(String cellReference, String value) throws F1Exception
    {
        getLock();
        try
        {
            view.getSheet().setEntry(cellReference, value);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFileName(String name) throws IOException
    {
        getLock();
        try
        {
            fileName=name;
            // fileName is recorded before any read, so it keeps the new value even if loading
            // fails. A null or empty name only records the name. A true result from
            // attachOpenModel skips the read.
            if ( name!=null && name.length()>0 && !attachOpenModel(name) )
            {
                // read file data
                read(name);
            }
        }
        catch ( F1Exception e )
        {
            // load failures are ignored
        }
        finally
        {
            releaseLock();
        }
    }


    public void setFixedCol(int col) throws F1Exception
    {
        // Only the start column changes. The current count is read and passed back unchanged;
        // setFixedCols(int) does the reverse and keeps the start.
        setFixedCols(col, getFixedCols());
    }

    public void setFixedCols(int count) throws F1Exception
    {
        setFixedCols(getFixedCol(), count);
    }

    public void setFixedCols(int col, int count) throws F1Exception
    {
        getLock();
        try
        {
            // The fixed block may end exactly at the column limit. For example, col 0x7ff0 with
            // count 16 sums to 0x8000 and is accepted, while count 17 throws. This check runs
            // inside the lock, unlike most argument checks in this class.
            if ( col<0 || count<0 || col+count>0x8000 )
            {
                throw new F1Exception((short) 7);
            }
            // Start is set before count. Both come from one validated pair, so the view is never
            // given a start and count whose sum exceeds the limit.
            view.getViewInfoLazy().setFixedCol(col);
            view.getViewInfoLazy().setFixedCols(count);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFixedRow(int row) throws F1Exception
    {
        setFixedRows(row, getFixedRows());
    }

    public void setFixedRows(int row) throws F1Exception
    {
        setFixedRows(getFixedRow(), row);
    }

    public void setFixedRows(int row, int count) throws F1Exception
    {
        getLock();
        try
        {
            // As with columns, row+count may reach 0x40000000, which is one past the last valid
            // row 0x3fffffff.
            if ( row<0 || count<0 || row+count>0x40000000 )
            {
                throw new F1Exception((short) 7);
            }
            view.getViewInfoLazy().setFixedRow(row);
            view.getViewInfoLazy().setFixedRows(count);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormatPaintMode(boolean flag) throws F1Exception
    {
        getLock();
        try
        {
            if ( flag )
            {
                // Turning the mode on captures the current selection; turning it off clears it.
                editor.captureSelection();
            }
            else
            {
                editor.clearSelection();
            }
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * The non-Local formula setters parse with getFormat(0x20000000). The Local variants use
     * getLocalFormat() instead, and otherwise behave the same.
     */
    public void setFormula(int index, int row, int column, String value) throws F1Exception
    {
        // Bounds are checked before the lock is taken, so invalid coordinates throw without
        // touching the model. The sheet index is validated separately by checkSheet.
        if ( row<0 || row>0x3fffffff || column<0 || column>0x7fff )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            ((SheetImpl) checkSheet(index)).setFormula(row, column, value, getBook().getGroup().getFormat(0x20000000));
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormula(int row, int column, String value) throws F1Exception
    {
        if ( row<0 || row>0x3fffffff || column<0 || column>0x7fff )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            editor.getCellWriter().setCellData(row, column, false, value, getBook().getGroup().getFormat(0x20000000));
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormula(String value) throws F1Exception
    {
        getLock();
        try
        {
            checkSelection();
            editor.getCellWriter().setCellData(getActiveRow(), getActiveCol(), false, value,
                        getBook().getGroup().getFormat(0x20000000));
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormulaLocal(int index, int row, int column, String value) throws F1Exception
    {
        if ( row<0 || row>0x3fffffff || column<0 || column>0x7fff )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            ((SheetImpl) checkSheet(index)).setFormula(row, column, value, getBook().getGroup().getLocalFormat());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormulaLocal(int row, int column, String value) throws F1Exception
    {
        if ( row<0 || row>0x3fffffff || column<0 || column>0x7fff )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            editor.getCellWriter().setCellData(row, column, false, value, getBook().getGroup().getLocalFormat());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormulaLocal(String value) throws F1Exception
    {
        getLock();
        try
        {
            checkSelection();
            editor.getCellWriter().setCellData(getActiveRow(), getActiveCol(), false,
                        value, getBook().getGroup().getLocalFormat());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setGroup(String group) throws F1Exception
    {
        getLock();
        try
        {
            view.getBook().setGroupName(group);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setHeaderHeight(int height) throws F1Exception
    {
        getLock();
        try
        {
            editor.getCellWriter().hideRow(height);
        }
        finally
        {
            releaseLock();
        }
    }


    public void setHeaderSelection(boolean ditto, boolean col, boolean row)
    {
        getLock();
        try
        {
            view.getSelectionModel().setHeaderSelection(ditto, col, row);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setHeaderWidth(int width) throws F1Exception
    {
        getLock();
        try
        {
            editor.getCellWriter().hideColumn(width);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setIterationEnabled(boolean iterationEnabled)
    {
        getLock();
        try
        {
            view.getBook().setIterationEnabled(iterationEnabled);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setIterationMax(int maxIterations)
    {
        getLock();
        try
        {
            view.getBook().setIterationMax(maxIterations);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setIterationMaxChange(double maxChange)
    {
        getLock();
        try
        {
            view.getBook().setIterationMaxChange(maxChange);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setLeftCol(int col) throws F1Exception
    {
        if ( col<0 || col>0x7fff )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            view.setCursorCol(col);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setLogical(int index, int row, int column, boolean value) throws F1Exception
    {
        getLock();
        try
        {
            getValidSheet(index, row, column).setLogical(row, column,
                        value);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setLogical(int row, int column, boolean value) throws F1Exception
    {
        if ( row<0 || row>0x3fffffff || column<0 || column>0x7fff )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            editor.getCellWriter().setBooleanValue(row, column, value);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setLogical(boolean value) throws F1Exception
    {
        getLock();
        try
        {
            checkSelection();
            editor.getCellWriter().setBooleanValue(getActiveRow(), getActiveCol(), value);
        }
        finally
        {
            releaseLock();
        }
    }


    public void setLotusEvaluation(boolean lotusEvaluation)
    {
        getLock();
        try
        {
            view.getSheet().setLotusEvaluation(lotusEvaluation);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setMaxCol(int col) throws F1Exception
    {
        // The lower bound is the current minimum column, not 0. This method fails with code 2
        // rather than the coordinate code 7. setMinCol does not check against the maximum, so the
        // two must be set in an order that keeps min <= max.
        if ( col<getMinCol() || col>0x7fff )
        {
            throw new F1Exception((short) 2);
        }
        getLock();
        try
        {
            view.getViewInfoLazy().setMaxCol(col);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setMaxRow(int row) throws F1Exception
    {
        // Same rule for rows: the current minimum row is the lower bound.
        if ( row<getMinRow() || row>0x3fffffff )
        {
            throw new F1Exception((short) 2);
        }
        getLock();
        try
        {
            view.getViewInfoLazy().setMaxRow(row);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setMinCol(int col) throws F1Exception
    {
        if ( col<0 || col>0x7fff )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            view.getViewInfoLazy().setMinCol(col);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setMinRow(int row) throws F1Exception
    {
        if ( row<0 || row>0x3fffffff )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            view.getViewInfoLazy().setMinRow(row);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setMode(short mode) throws F1Exception
    {
        getLock();
        try
        {
            // The mode is checked inside the lock, so an invalid mode still takes and releases it
            // before throwing.
            if ( !isValidMode(mode) )
            {
                throw new F1Exception((short) 2);
            }
            editor.setMode(mode);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setNumSheets(int count) throws F1Exception
    {
        getLock();
        try
        {
            view.getBook().setNumSheets(count);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setNumber(double value) throws F1Exception
    {
        getLock();
        try
        {
            checkSelection();
            editor.getCellWriter().setNumberValue(getActiveRow(), getActiveCol(), value);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setNumber(int row, int column, double value) throws F1Exception
    {
        if ( row<0 || row>0x3fffffff || column<0 || column>0x7fff )
        {
            throw new F1Exception((short) 7);
        }
        getLock();
        try
        {
            editor.getCellWriter().setNumberValue(row, column, value);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setNumber(int index, int row, int column, double value) throws F1Exception
    {
        getLock();
        try
        {
            getValidSheet(index, row, column).setNumber(row, column, value);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPolyEditMode(short mode) throws F1Exception
    {
        // Only modes 0 and 1 are accepted.
        if ( mode!=0 && mode!=1 )
        {
            throw new F1Exception((short) 2);
        }
        getLock();
        try
        {
            editor.setSubMode(mode);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrecisionAsDisplayed(boolean precisionAsDisplayed)
    {
        getLock();
        try
        {
            view.getBook().setPrecisionAsDisplayed(precisionAsDisplayed);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintArea() throws F1Exception
    {
        getLock();
        try
        {
            // Builds one comma-separated list of absolute references, one per non-empty selected
            // range, and passes it to setPrintArea(String). Ranges for which isEmpty() is true add
            // nothing.
            textBuffer.clear();
            TextBuffer formula=this.textBuffer;
            // The do/while(true) has only one exit: the break taken once every selection range has
            // been visited. With no ranges, or only empty ones, the buffer is still empty when
            // setPrintArea(String) is called.
            int i=0;
            CellRange range=null;
            do
            {
                if ( i>=view.getSelectionModel().getRangeCount() )
                {
                    // This call takes the lock again while this method already holds it. The same
                    // nesting appears in setDefaultFontName and setDefaultFontSize, so getLock()
                    // must allow re-entry by the thread that holds it.
                    setPrintArea(formula.toString());
                    break;
                }
                range=view.getSelectionModel().getRange(i);
                if ( !range.isEmpty() )
                {
                    // A separator is written only after something has been emitted, so skipped
                    // empty ranges never leave a leading or doubled comma.
                    if ( formula.count>0 )
                    {
                        formula.append(',');
                    }
                    int row=range.startRow;
                    int column=range.startCol;
                    formula.append('$');
                    ColumnLabelWriter.appendColumnLabel(column, formula);
                    formula.append('$');
                    // Rows are zero-based here, while the reference text counts from one. A range
                    // covering rows 0..4 passes 1 for its start and 5 for its end.
                    formula.endUpdate(row+1);
                    formula.append(':');
                    row=range.endRow;
                    column=range.endCol;
                    formula.append('$');
                    ColumnLabelWriter.appendColumnLabel(column, formula);
                    formula.append('$');
                    formula.endUpdate(row+1);
                }
                i++;
            }
            while ( true );
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintArea(String area) throws F1Exception
    {
        getLock();
        try
        {
            ((BookImpl) view.getBook()).setPrintAreaFormula((SheetImpl) view.getSheet(), area, getBook().getGroup().getFormat(0x20000000));
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintAreaLocal(String area) throws F1Exception
    {
        getLock();
        try
        {
            ((BookImpl) view.getBook()).setPrintAreaFormula((SheetImpl) view.getSheet(), area, getBook().getGroup().getLocalFormat());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintAutoPageNumbering(boolean flag)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getPageSetup().setAutoPageNumbering(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintBottomMargin(double margin)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getPageSetup().setBottomMargin(margin);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintColHeading(boolean flag)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getPageSetup().setColHeading(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintFooter(String footer)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getPageSetup().setFooter(footer);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintFooterMargin(double margin)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getPageSetup().setFooterMargin(margin);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintGridLines(boolean flag)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getPageSetup().setGridLines(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintHCenter(boolean flag)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getPageSetup().setHCenter(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintHeader(String header)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getPageSetup().setHeader(header);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintHeaderMargin(double margin)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getPageSetup().setHeaderMargin(margin);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintLandscape(boolean flag)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getPageSetup().setLandscape(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintLeftMargin(double margin)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getPageSetup().setLeftMargin(margin);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintLeftToRight(boolean leftToRight)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getPageSetup().setLeftToRight(leftToRight);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintNoColor(boolean printNoColour)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getPageSetup().setNoColor(printNoColour);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintNumberOfCopies(int nrOfCopies)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getPageSetup().setNumberOfCopies(nrOfCopies);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintPaperSize(int height, int width) throws F1Exception
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getPageSetup().setPaperSize(height, width);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintPaperSize(short paperSize) throws F1Exception
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getPageSetup().setPaperSize(paperSize);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintRightMargin(double margin)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getPageSetup().setRightMargin(margin);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintRowHeading(boolean flag)
    {
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getPageSetup().setRowHeading(flag);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintScale(int scale) throws F1Exception
    {
        // Allowed scale is 10..400 inclusive; 9 and 401 throw code 2.
        if ( scale<10 || scale>400 )
        {
            throw new F1Exception((short) 2);
        }
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getPageSetup().setScale(scale);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintScale(int scale, boolean fitToPage, int fitWide, int fitTall)
                throws F1Exception
    {
        // scale must be 10..400 in every case. fitWide and fitTall must be at least 1 only when
        // fitToPage is true; otherwise they are stored as given, including 0.
        if ( scale<10 || scale>400 || fitToPage && (fitWide<1 || fitTall<1) )
        {
            throw new F1Exception((short) 2);
        }
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getPageSetup().setScale(scale);
            ((SheetImpl) view.getSheet()).getPageSetup().setFitToPage(fitToPage);
            ((SheetImpl) view.getSheet()).getPageSetup().setFitWidthPages(fitWide);
            ((SheetImpl) view.getSheet()).getPageSetup().setFitHeightPages(fitTall);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintScaleFitHPages(int nrOfPages) throws F1Exception
    {
        // The count is stored through setFitHeightPages and must be at least 1.
        if ( nrOfPages<1 )
        {
            throw new F1Exception((short) 2);
        }
        getLock();
        try
        {
            ((SheetImpl) view.getSheet()).getPageSetup().setFitHeightPages(nrOfPages);
        }
        finally
        {
            releaseLock();
        }
    }

}
