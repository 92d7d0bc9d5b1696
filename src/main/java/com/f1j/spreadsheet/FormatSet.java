/*
 * Applies one edit to every selected sheet of the book shown in a view. Each operation calls
 * initIteration, which reloads the sheet-selection state, the book and the cell/object selection
 * model from the view and resets sheetIndex to -1. It then loops on nextSheet, which sets sheet to
 * each selected sheet in turn. Many operations first run a protection check over all sheets in a
 * loop of its own, then restart the iteration for the edit, so a refused check changes no sheet.
 * The iteration state is shared, so any call that iterates resets it for the caller.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.BorderFormat;
import com.elrevia.util.CharBuffer;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.TextBuffer;
import com.elrevia.util.ParseConstants;

public class FormatSet extends Obj implements Constants, ParseConstants
{
    /**
     * Source of the view; only its view is used, read once in the constructor.
     */
    ViewState context;
    View view;
    /**
     * Sheet-selection state of the book, reread from the view on every initIteration.
     */
    WorkbookSheets selection;
    Book book;
    /**
     * Selection model of the view: its selected ranges come from endUpdate(i) for i below size(),
     * and its selected objects from the renderer list starting at firstNode.
     */
    BorderSet regions;
    /**
     * Sheet the current nextSheet loop stands on; stale after the loop returns false.
     */
    SheetImpl sheet;
    /**
     * Index of the current sheet; -1 before the first nextSheet call.
     */
    int sheetIndex;
    /**
     * Scratch ranges reused by the fill methods, overwritten for each selected range.
     */
    CellRange spanRange = new CellRange();
    CellRange currentRange = new CellRange();

    public FormatSet( ViewState context )
    {
        this.context = context;
        this.view = this.context.getView();
    }

    /**
     * Passes the range and the three values unchanged to autoFill on each selected sheet, with no
     * protection check first.
     */
    public void applyRange( int firstCol, int firstRow, int lastCol, int lastRow, int value1, int value2, int value3 )
        throws F1Exception
    {
        initIteration();
        while( nextSheet() )
        {
            this.sheet.autoFill( firstCol, firstRow, lastCol, lastRow, value1, value2, value3 );
        }
    }

    /**
     * Checks that the range may be edited on every selected sheet: mode is the protection mask
     * (1 locked cells, 2 array formulas cut in part); throws 29 or 49, changes nothing.
     */
    public void applyRangeWithMode( int firstCol, int firstRow, int lastCol, int lastRow, short mode )
        throws F1Exception
    {
        // A zero mask means nothing to check, and the iteration state is left untouched.
        if( mode == 0 )
        {
            return;
        }
        initIteration();
        while( nextSheet() )
        {
            // The first sheet that refuses stops the loop with its exception, before any edit loop
            // of the caller has run.
            this.sheet.checkProtection( firstCol, firstRow, lastCol, lastRow, mode );
        }
    }

    public void applyToRange( CellRange range, short mode )
        throws F1Exception
    {
        applyRangeWithMode( range.firstCol, range.firstRow, range.lastCol, range.lastRow, mode );
    }

    public void applyToSelection( short flags )
        throws F1Exception
    {
        if( flags == 0 )
        {
            return;
        }
        // Checks, before anything is changed, that every selected range on every selected sheet
        // may be edited (flags is the protection mask), then the selected locked objects.
        initIteration();
        while( nextSheet() )
        {
            for( int i = 0; i < this.regions.size(); i++ )
            {
                // endUpdate(i) on the selection model gives the i-th selected range.
                CellRange range = this.regions.endUpdate( i );
                this.sheet.checkProtection( range.firstCol, range.firstRow, range.lastCol, range.lastRow, flags );
            }
        }
        // Selected locked objects cannot be changed while the sheet is protected
        if( ( ( flags & 0x1 ) != 0 ) &&
            ( this.regions.sheetOptions.sheet.isEnableProtection() ) )
        {
            // Objects are walked through the renderers' link chain; only bit 0x1 of the mask
            // brings this check into play.
            for( ObjectRenderer renderer = this.regions.firstNode; renderer != null; renderer = renderer.link )
            {
                if( ((GRObject)renderer.object).locked )
                {
                    throw new F1Exception( (short)29 );
                }
            }
        }
    }

    public void applyRangeFull( int firstCol, int firstRow, int lastCol, int lastRow, boolean fullRange, short mode, short subMode, boolean flag )
        throws F1Exception
    {
        if( mode != 0 )
        {
            // The check covers the whole range on every sheet before any sheet is cleared.
            applyRangeWithMode( firstCol, firstRow, lastCol, lastRow, mode );
        }
        initIteration();
        while( nextSheet() )
        {
            // The value after fullRange is always zero from here; the other flags pass through
            // unchanged.
            this.sheet.clearCells( firstCol, firstRow, lastCol, lastRow, fullRange, (short)(byte)0, subMode, flag );
        }
    }

    public void applyToRangeFull( CellRange range, boolean fullRange, short mode, short subMode, boolean flag )
        throws F1Exception
    {
        applyRangeFull( range.firstCol, range.firstRow, range.lastCol, range.lastRow, fullRange, mode, subMode, flag );
    }

    /**
     * Edit / Fill Down: copies each selected range's top row into the rest (CellRange keeps the
     * sheet row in firstCol/lastCol, so colCount() counts rows).
     */
    public void coalesceHorizontal()
        throws F1Exception
    {
        initIteration();
        for( int i = 0; i < this.regions.size(); i++ )
        {
            this.currentRange.assignFrom( this.regions.endUpdate( i ) );
            // A range one sheet row high has no rows below its top row, so there is nothing to
            // fill.
            if( this.currentRange.colCount() <= 1 )
            {
                continue;
            }
            this.spanRange.assignFrom( this.currentRange );
            // currentRange shrinks to the top row and spanRange keeps the rows under it: rows 2 to
            // 5 give a top row of 2 and a span of rows 3 to 5.
            this.currentRange.setLastCol( this.currentRange.firstCol );
            this.spanRange.setFirstCol( this.spanRange.firstCol + 1 );
            // The span and the top row are passed in that order, with mode 7 and sub-mode 7;
            // applyBetween restarts the sheet iteration, so each range is filled on every selected
            // sheet.
            applyBetween( this.spanRange, this.currentRange, (short)7, false, (short)7 );
        }
    }

    public void applyBetween( CellRange first, CellRange second, short mode, boolean flag, short subMode )
        throws F1Exception
    {
        // Only sub-modes whose low two bits are 2 bring the book's values up to date first: 6
        // gives 6 & 3 = 2, so 1; the fill value 7 gives 3, so 0.
        int formulaMask = ( subMode & 0x3 ) == 2 ? 1 : 0;
        initIteration();
        while( nextSheet() )
        {
            if( formulaMask != 0 )
            {
                // A local that hides the field; only this sheet's own book is recalculated.
                Book book = this.sheet.getBook();
                if( book.isAutoRecalc() )
                {
                    book.checkRecalc();
                }
            }
            this.sheet.copyCells( first, this.sheet, second, null, mode, flag, subMode );
        }
    }

    /**
     * Edit / Fill Right: copies each selected range's left column into the rest (CellRange keeps
     * the sheet column in firstRow/lastRow, so rowCount() counts columns).
     */
    public void coalesceVertical()
        throws F1Exception
    {
        initIteration();
        for( int i = 0; i < this.regions.size(); i++ )
        {
            this.currentRange.assignFrom( this.regions.endUpdate( i ) );
            // A range one sheet column wide has no columns to its right, so there is nothing to
            // fill.
            if( this.currentRange.rowCount() <= 1 )
            {
                continue;
            }
            this.spanRange.assignFrom( this.currentRange );
            // currentRange shrinks to the left column and spanRange keeps the rest: columns 1 to 4
            // give column 1 and a span of columns 2 to 4.
            this.currentRange.setLastRow( this.currentRange.firstRow );
            this.spanRange.setFirstRow( this.spanRange.firstRow + 1 );
            applyBetween( this.spanRange, this.currentRange, (short)7, false, (short)7 );
        }
    }

    /**
     * Removes the cells of the range and closes the gap: mode 1 moves the cells to the right of it
     * left, 2 moves the cells below it up, 3 removes whole rows, 4 whole columns.
     */
    public void deleteCells( int firstCol, int firstRow, int lastCol, int lastRow, short mode, UndoEntry undoEntry )
        throws F1Exception
    {
        int colSpan = 0;
        int rowSpan = 0;

        // Cases 4 and 3 widen the range to a full span and fall through into 1 and 2. Any other
        // mode leaves both spans 0, so the final shift moves the range by nothing.
        switch( mode )
        {
        case 4:
            firstCol = 0;
            lastCol = 1073741823;
        case 1:
            // Clears the range on every selected sheet after a protection check with mask 7, never
            // as a full range.
            applyRangeFull( firstCol, firstRow, lastCol, lastRow, false, (short)7, (short)3, false );
            // The block to move starts just past the deleted one: rows 10 to 12 give a span of 3
            // and rows 13 to 15, which are then raised to reach 32767, so everything past the gap
            // moves back.
            rowSpan = lastRow - firstRow + 1;
            firstRow = lastRow + 1;
            lastRow += rowSpan;
            if( lastRow < 32767 )
            {
                lastRow = 32767;
            }
            break;
        case 3:
            firstRow = 0;
            lastRow = 32767;
        case 2:
            // The clear is a full range only when the rows cover 0 to 32767, as case 3 forces.
            applyRangeFull( firstCol, firstRow, lastCol, lastRow, ( firstRow == 0 ) && ( lastRow == 32767 ), (short)7, (short)3, false );
            // Same as above on the other axis: 4 to 6 give a span of 3 and 7 to 9, then the end
            // goes out to 1073741823.
            colSpan = lastCol - firstCol + 1;
            firstCol = lastCol + 1;
            lastCol += colSpan;
            if( lastCol < 1073741823 )
            {
                lastCol = 1073741823;
            }
            break;
        }
        // Negative spans move the block back over the cleared gap.
        shiftCells( firstCol, firstRow, lastCol, lastRow, -colSpan, -rowSpan, false, true, 0, undoEntry );
    }

    public void applyCellFormat( ChangeTracker tracker, BorderFormat format, int col, int row, CharBuffer text )
        throws F1Exception
    {
        // Mask 3 checks both locked cells and array formulas cut in part at the one cell, on all
        // sheets before any is written.
        applyRangeWithMode( col, row, col, row, (short)3 );
        initIteration();
        while( nextSheet() )
        {
            this.sheet.setEntryInternal( tracker, format, col, row, (TextBuffer) text );
        }
    }

    public void applyFormatRange( ChangeTracker tracker, int firstCol, int firstRow, int lastCol, int lastRow, CharBuffer text )
        throws F1Exception
    {
        // The whole array range is checked with mask 3 before setArrayEntry runs on any sheet.
        applyRangeWithMode( firstCol, firstRow, lastCol, lastRow, (short)3 );
        initIteration();
        while( nextSheet() )
        {
            this.sheet.setArrayEntry( tracker, firstCol, firstRow, lastCol, lastRow, (TextBuffer) text );
        }
    }

    // Advances to the next selected sheet of the book; false once all sheets are visited
    public boolean nextSheet()
    {
        do
        {
            this.sheetIndex += 1;
            // The bound is the length of the selection array, not the book's sheet count.
            if( this.sheetIndex >= this.selection.selectedSheets.length )
            {
                return false;
            }
        }
        while( !this.selection.endUpdate( this.sheetIndex ) );
        this.sheet = (SheetImpl)this.selection.book.getSheet( this.sheetIndex );
        return true;
    }

    public Sheet getSheet()
    {
        return this.sheet;
    }

    /**
     * Opens a gap of the range's size: mode 1 moves the cells from the range on right, 2 moves them
     * down, 3 inserts whole rows, 4 whole columns; bits 0x30 go to the sheet's shift as flags.
     */
    public void insertCells( int firstCol, int firstRow, int lastCol, int lastRow, short mode, UndoEntry undoEntry )
        throws F1Exception
    {
        int colSpan = 0;
        int rowSpan = 0;

        // The mask clears bits 0x30, so 0x21 still selects case 1. Any other mode leaves both
        // spans 0, so the shift moves by nothing.
        switch( mode & 0xFFFFFFCF )
        {
        case 4:
            firstCol = 0;
            lastCol = 1073741823;
        case 1:
            // The last rowSpan rows would be pushed past 32767, so they must be empty on every
            // selected sheet: rows 5 to 6 give a span of 2 and check rows 32766 to 32767;
            // otherwise error 13.
            rowSpan = lastRow - firstRow + 1;
            if( !canShiftCells( firstCol, 32768 - rowSpan, lastCol, 32767 ) )
            {
                throw new F1Exception( (short)13 );
            }
            // Mask 6 is checked from the insert point down to the first row that would be pushed
            // out.
            applyRangeWithMode( firstCol, firstRow, lastCol, 32768 - rowSpan, (short)6 );
            // The block to move ends rowSpan short of 32767, so after the move it ends at 32767.
            lastRow = 32767 - rowSpan;
            break;
        case 3:
            firstRow = 0;
            lastRow = 32767;
        case 2:
            // Same test on the other axis: a span of 3 checks 1073741821 to 1073741823.
            colSpan = lastCol - firstCol + 1;
            if( !canShiftCells( 1073741824 - colSpan, firstRow, 1073741823, lastRow ) )
            {
                throw new F1Exception( (short)13 );
            }
            applyRangeWithMode( firstCol, firstRow, 1073741824 - colSpan, lastRow, (short)6 );
            lastCol = 1073741823 - colSpan;
        }
        // When the insert point lies past the last block that fits, the range is empty and nothing
        // moves.
        if( ( lastCol < firstCol ) || ( lastRow < firstRow ) )
        {
            return;
        }
        shiftCells( firstCol, firstRow, lastCol, lastRow, colSpan, rowSpan, true, false, mode & 0x30, undoEntry );
    }

    // True when the range is free on every selected sheet
    public boolean canShiftCells( int firstCol, int firstRow, int lastCol, int lastRow )
    {
        // Resets the shared iteration, so it must not be called from inside another nextSheet
        // loop.
        initIteration();
        do
        {
            if( !nextSheet() )
            {
                return true;
            }

        }
        while( !new CellRangeIterator( this.sheet, firstCol, firstRow, lastCol, lastRow ).reset() );
        return false;
    }

    public void shiftCells( int firstCol, int firstRow, int lastCol, int lastRow, int colSpan, int rowSpan, boolean flagA, boolean flagB, int mode, UndoEntry undoEntry )
        throws F1Exception
    {
        initIteration();
        while( nextSheet() )
        {
            // The extra true is the same on every sheet; the rest pass through unchanged.
            this.sheet.shiftCells( firstCol, firstRow, lastCol, lastRow, colSpan, rowSpan, flagA, flagB, true, mode, undoEntry );
        }
    }

    public void deleteObjects()
    {
        initIteration();
        while( nextSheet() )
        {
            // The index field works as a visited mark: each object is set to 1 before it may move,
            // and the walk stops at the first object whose index is not 0, so the selected objects
            // moved to the end are not visited again.
            this.sheet.grObjects.clearDrawnFlags();
            GRObject object = this.sheet.grObjects.first;
            while( ( object != null ) &&
                ( object.index == 0 ) )
            {
                object.index = 1;
                // The next link is read before moving, because moveToEnd changes the object's
                // links.
                GRObject next = object.nextObject;
                if( this.regions.hasObject( object ) )
                {
                    this.sheet.grObjects.moveToEnd( object );
                }
                object = next;
            }
        }
    }

    public void deleteObjectsReverse()
    {
        initIteration();
        while( nextSheet() )
        {
            this.sheet.grObjects.clearDrawnFlags();
            // Walks backwards from the last object and moves selected ones to the front; the
            // visited mark stops the walk on reaching them.
            GRObject object = this.sheet.grObjects.last;
            while( ( object != null ) &&
                ( object.index == 0 ) )
            {
                object.index = 1;
                GRObject previous = object.previousObject;
                if( this.regions.hasObject( object ) )
                {
                    this.sheet.grObjects.moveToFront( object );
                }
                object = previous;
            }
        }
    }

    public void setHiddenState( int first, int second, boolean hidden )
        throws F1Exception
    {
        initIteration();
        while( nextSheet() )
        {
            // Forwards both bounds and the flag to setColsHidden on each selected sheet.
            this.sheet.setColsHidden( first, second, hidden );
        }
    }

    public void setColumnText( int col, String text )
        throws F1Exception
    {
        initIteration();
        while( nextSheet() )
        {
            this.sheet.setColText( col, text );
        }
    }

    public void applyStyle( int col, int row, int style, boolean flag )
        throws F1Exception
    {
        initIteration();
        while( nextSheet() )
        {
            // Forwards to setColWidth on each selected sheet.
            this.sheet.setColWidth( col, row, style, flag );
        }
    }

    public void endUpdate( int n )
        throws F1Exception
    {
        initIteration();
        while( nextSheet() )
        {
            this.sheet.endUpdate( n );
        }
    }

    public void setColumnFlag( int col, boolean flag )
        throws F1Exception
    {
        initIteration();
        while( nextSheet() )
        {
            this.sheet.setColumnFlag( col, flag );
        }
    }

    public void setProtection( boolean enabled )
    {
        initIteration();
        while( nextSheet() )
        {
            this.sheet.setEnableProtection( enabled );
        }
    }

    public void setCellData( int col, int row, boolean flag, String text, BorderFormat format )
        throws F1Exception
    {
        initIteration();
        while( nextSheet() )
        {
            this.sheet.setFormula( col, row, flag, text, format );
        }
    }

    public void hideRow( int row )
    {
        initIteration();
        while( nextSheet() )
        {
            // the height of the column header row (getHeaderHeight reads it back)
            this.sheet.rowInfo.setDefaultLevel( row );
            // The layout is refreshed on each sheet right after its value changes.
            this.sheet.refreshLayout( false, true );
        }
    }

    public void hideColumn( int col )
    {
        initIteration();
        while( nextSheet() )
        {
            // the width of the row header column (getHeaderWidth reads it back)
            this.sheet.colInfo.setDefaultLevel( col );
            this.sheet.refreshLayout( false, true );
        }
    }

    public void setBooleanValue( int col, int row, boolean value )
        throws F1Exception
    {
        initIteration();
        while( nextSheet() )
        {
            this.sheet.setLogical( col, row, value );
        }
    }

    public void setNumberValue( int col, int row, double value )
        throws F1Exception
    {
        initIteration();
        while( nextSheet() )
        {
            this.sheet.setNumber( col, row, value );
        }
    }

    public void applyStyleFlags( int col, int row, int style, boolean flag1, boolean flag2 )
        throws F1Exception
    {
        initIteration();
        while( nextSheet() )
        {
            // Forwards to setRowHeights on each selected sheet.
            this.sheet.setRowHeights( col, row, style, flag1, flag2 );
        }
    }

    public void setCellFlag( int col, int row, boolean flag )
        throws F1Exception
    {
        initIteration();
        while( nextSheet() )
        {
            // Forwards to setRowsHidden on each selected sheet.
            this.sheet.setRowsHidden( col, row, flag );
        }
    }

    public void setRowText( int row, String text )
        throws F1Exception
    {
        initIteration();
        while( nextSheet() )
        {
            this.sheet.setRowText( row, text );
        }
    }

    public void setCellText( int col, int row, String text )
        throws F1Exception
    {
        initIteration();
        while( nextSheet() )
        {
            this.sheet.setText( col, row, text );
        }
    }

    public void setTopLeftText( String text )
        throws F1Exception
    {
        initIteration();
        while( nextSheet() )
        {
            this.sheet.setTopLeftText( text );
        }
    }

    /**
     * Reloads all state from the view on each call, so selection changes made between operations
     * are seen, and sets the index to -1 so the first nextSheet tries sheet 0.
     */
    public void initIteration()
    {
        this.selection = this.view.getBookState();
        this.book = this.selection.book;
        this.regions = this.view.getSelectionModel();
        this.sheetIndex = -1;
    }
}
