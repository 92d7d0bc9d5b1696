/*
 * Holds a book view's window and display options together with the array that marks which sheets
 * are selected. Each setter stores its value, then calls refreshCell(2, 0) on the change tracker
 * when there is one. The selection array grows on demand when a sheet past its end is selected,
 * shrinks through trimSelection and clampActiveSheet, and reads as false past its end, so it can
 * be shorter than the book. The book and tracker are transient, so serialization keeps only the
 * options, the bounds and the selection.
 */
package com.f1j.spreadsheet;

import com.elrevia.paint.Bounds;
import com.elrevia.util.Obj;

import java.io.Serializable;

public class WorkbookSheets extends Bounds
    implements Serializable
{
    transient Book book;
    transient ChangeTracker tracker;
    boolean showFormulas;
    boolean showNotes;
    boolean showGridlines;
    boolean expanded;
    boolean locked;
    boolean hidden;
    boolean showHeaders;
    boolean showRuler;
    boolean showScrollBars;
    /**
     * Index of the active sheet; clampActiveSheet keeps it below the book's sheet count.
     */
    int activeSheet;
    int scrollRow;
    int zoomFactor;
    int defaultRowHeight;
    /**
     * One flag per sheet, indexed by sheet number; never replaced by a zero-length array, since
     * clear and the constructor give one entry.
     */
    boolean[] selectedSheets;
    /**
     * Also read and written as the tab mode by getTabs and setShowTabs.
     */
    short scale;
    /** Window and edit bar options of the book view, and the tab bar: its first tab and width (its mode is scale). */
    boolean showEditBar;
    boolean showEditBarCellRef;
    boolean showTypeMarkers;
    boolean allowDesigner;
    boolean allowShortcutMenus;
    boolean border;
    boolean scrollToLastRC;
    boolean windowMinimized;
    boolean editable;
    int firstVisibleTab;
    int selectedTabCount;
    int tabRatio;

    public WorkbookSheets( Book book, ChangeTracker tracker )
    {
        this.book = book;
        this.tracker = tracker;
        // Starts with a single unselected entry.
        this.selectedSheets = new boolean[1];
    }

    public void clear()
    {
        this.selectedSheets = new boolean[1];
    }

    public void copyFrom( WorkbookSheets other )
    {
        // Copies every option, the bounds and the selection array; book and tracker are kept as
        // they were.
        this.scale = other.scale;
        this.locked = other.locked;
        this.showScrollBars = other.showScrollBars;
        this.hidden = other.hidden;
        this.left = other.left;
        this.top = other.top;
        this.right = other.right;
        this.bottom = other.bottom;
        this.showFormulas = other.showFormulas;
        this.showNotes = other.showNotes;
        this.showGridlines = other.showGridlines;
        this.showHeaders = other.showHeaders;
        this.showRuler = other.showRuler;
        this.expanded = other.expanded;
        this.activeSheet = other.activeSheet;
        this.scrollRow = other.scrollRow;
        this.zoomFactor = other.zoomFactor;
        this.defaultRowHeight = other.defaultRowHeight;
        this.selectedSheets = Obj.clone( other.selectedSheets );
        this.showEditBar = other.showEditBar;
        this.showEditBarCellRef = other.showEditBarCellRef;
        this.showTypeMarkers = other.showTypeMarkers;
        this.allowDesigner = other.allowDesigner;
        this.allowShortcutMenus = other.allowShortcutMenus;
        this.border = other.border;
        this.scrollToLastRC = other.scrollToLastRC;
        this.windowMinimized = other.windowMinimized;
        this.editable = other.editable;
        this.firstVisibleTab = other.firstVisibleTab;
        this.selectedTabCount = other.selectedTabCount;
        this.tabRatio = other.tabRatio;
    }

    /**
     * Shrinks the selection to the book's sheet count and pulls the active sheet back inside it,
     * selecting it if needed: with 3 sheets and active sheet 5 the array keeps 3 entries and sheet
     * 2 becomes active and selected.
     */
    void clampActiveSheet()
    {
        int sheetCount = this.book.getSheetCount();
        trimSelection( sheetCount );
        if( this.activeSheet >= sheetCount )
        {
            this.activeSheet = (sheetCount - 1);
            if( !endUpdate( this.activeSheet ) )
            {
                setSheetSelected( this.activeSheet, true );
            }
        }
    }

    public int getActiveSheet()
    {
        return this.activeSheet;
    }

    public int countSelectedSheets()
    {
        int count = 0;
        // Counts over the selection array, so sheets past its end count as unselected.
        int index = getSheetCount();
        while( index-- > 0 )
        {
            if( this.selectedSheets[index] )
            {
                count += 1;
            }
        }
        return count;
    }

    public int getSheetCount()
    {
        return this.selectedSheets.length;
    }

    public short getScale()
    {
        return this.scale;
    }

    public void resetState()
    {
        // Options are set directly without notifying; only the final selection of sheet 0 notifies
        // the tracker. The edit-bar, window and tab fields keep their values.
        clear();
        this.scale = 1;
        this.locked = true;
        this.showScrollBars = true;
        this.hidden = true;
        this.showGridlines = true;
        this.showRuler = true;
        this.showHeaders = true;
        this.expanded = false;
        this.showNotes = false;
        this.showFormulas = false;
        this.zoomFactor = 1;
        this.defaultRowHeight = 600;
        this.bottom = 0;
        this.right = 0;
        this.top = 0;
        this.left = 0;
        this.scrollRow = 0;
        this.activeSheet = 0;
        setSheetSelected( 0, true );
    }

    public boolean isShowHeaders()
    {
        return this.showHeaders;
    }

    public boolean isShowRuler()
    {
        return this.showRuler;
    }

    public boolean isShowScrollBars()
    {
        return this.showScrollBars;
    }

    public boolean isShowGridlines()
    {
        return this.showGridlines;
    }

    public boolean isLocked()
    {
        return this.locked;
    }

    public boolean isHidden()
    {
        return this.hidden;
    }

    public boolean isExpanded()
    {
        return this.expanded;
    }

    void notifyChanged()
    {
        // Only refreshes when a tracker was given.
        if( ( this.tracker != null ) &&
            ( this.tracker != null ) )
        {
            this.tracker.refreshCell( 2, 0 );
        }
    }

    /**
     * Returns whether the sheet is selected; a missing array or an index past its end reads as
     * false.
     */
    public boolean endUpdate( int sheetIndex )
    {
        if( ( this.selectedSheets == null ) ||
            ( sheetIndex >= this.selectedSheets.length ) )
        {
            return false;
        }
        return this.selectedSheets[sheetIndex];
    }

    public void setShowHeaders( boolean showHeaders )
    {
        this.showHeaders = showHeaders;
        notifyChanged();
    }

    public void setShowRuler( boolean showRuler )
    {
        this.showRuler = showRuler;
        notifyChanged();
    }

    public void setShowScrollBars( boolean showScrollBars )
    {
        this.showScrollBars = showScrollBars;
        notifyChanged();
    }

    public void selectOnlySheet( int sheetIndex )
    {
        // The target is selected first, growing the array if needed; then the downward walk clears
        // every other entry. With 3 entries and sheet 4, the array grows to 5 and entries 0 to 3
        // end false.
        setSheetSelected( sheetIndex, true );
        int length = this.selectedSheets.length;
        while( length-- > 0 )
        {
            setSheetSelected( length, length == sheetIndex );
        }
    }

    public void setShowGridlines( boolean showGridlines )
    {
        this.showGridlines = showGridlines;
        notifyChanged();
    }

    public void setSheetSelected( int sheetIndex, boolean selected )
    {
        // An unchanged value returns at once without notifying.
        if( selected == endUpdate( sheetIndex ) )
        {
            return;
        }
        if( sheetIndex >= this.selectedSheets.length )
        {
            // Deselecting past the end already reads as false, so the array is not grown for it.
            if( !selected )
            {
                return;
            }
            // Grows the array just enough to hold the index: length 2 and index 4 give length 5.
            resizeSelection( sheetIndex + 1 );
        }
        this.selectedSheets[sheetIndex] = selected;
        if( this.tracker != null )
        {
            this.tracker.refreshCell( 2, 0 );
        }
    }

    public void setLocked( boolean locked )
    {
        this.locked = locked;
        notifyChanged();
    }

    public void resizeSelection( int count )
    {
        // A count of 0 leaves one unselected entry instead of an empty array.
        if( count == 0 )
        {
            clear();
            return;
        }
        int current = getSheetCount();
        if( count == current )
        {
            return;
        }
        boolean[] sheets = new boolean[count];
        // Keeps the first min(count, current) flags; entries added by growing start false.
        int copyCount = count < current ? count : current;
        while( copyCount-- > 0 )
        {
            sheets[copyCount] = this.selectedSheets[copyCount];
        }
        this.selectedSheets = sheets;
    }

    public void setHidden( boolean hidden )
    {
        this.hidden = hidden;
        notifyChanged();
    }

    public void setExpanded( boolean expanded )
    {
        this.expanded = expanded;
        notifyChanged();
    }

    public void setScale( short scale )
    {
        this.scale = scale;
        notifyChanged();
    }

    public void trimSelection( int count )
    {
        // Only shrinks; a larger count leaves the array as it is.
        if( count < getSheetCount() )
        {
            resizeSelection( count );
        }
    }

    public boolean isShowEditBar()
    {
        return this.showEditBar;
    }

    public void setShowEditBar( boolean showEditBar )
    {
        this.showEditBar = showEditBar;
        notifyChanged();
    }

    public boolean isShowEditBarCellRef()
    {
        return this.showEditBarCellRef;
    }

    public void setShowEditBarCellRef( boolean showEditBarCellRef )
    {
        this.showEditBarCellRef = showEditBarCellRef;
        notifyChanged();
    }

    public boolean isShowTypeMarkers()
    {
        return this.showTypeMarkers;
    }

    public void setShowTypeMarkers( boolean showTypeMarkers )
    {
        this.showTypeMarkers = showTypeMarkers;
        notifyChanged();
    }

    public boolean isAllowDesigner()
    {
        return this.allowDesigner;
    }

    public void setAllowDesigner( boolean allowDesigner )
    {
        this.allowDesigner = allowDesigner;
        notifyChanged();
    }

    public boolean isAllowShortcutMenus()
    {
        return this.allowShortcutMenus;
    }

    public void setAllowShortcutMenus( boolean allowShortcutMenus )
    {
        this.allowShortcutMenus = allowShortcutMenus;
        notifyChanged();
    }

    public boolean isBorder()
    {
        return this.border;
    }

    public void setBorder( boolean border )
    {
        this.border = border;
        notifyChanged();
    }

    public boolean isScrollToLastRC()
    {
        return this.scrollToLastRC;
    }

    public void setScrollToLastRC( boolean scrollToLastRC )
    {
        this.scrollToLastRC = scrollToLastRC;
        notifyChanged();
    }

    public boolean isWindowMinimized()
    {
        return this.windowMinimized;
    }

    /**
     * Returns the same field as getScale.
     */
    public short getTabs()
    {
        return this.scale;
    }

    public void setShowTabs( short tabMode )
    {
        // Writes the same field as setScale.
        this.scale = tabMode;
        notifyChanged();
    }
}
