/*
 * Holds one sheet's view, edit, selection and display options as public fields, each with a getter
 * and most with a setter. Every setter writes its field and then calls notifyChange(8,0) on the
 * ChangeTracker when one was given. The row and column bound setters also run clampRowBounds or
 * clampColumnBounds before notifying, so the selection and last-in-view values always end up
 * inside firstRow..maxRow and firstColumn..maxColumn. reset loads the defaults and copyFrom copies
 * another instance; neither clamps nor notifies. Writing the public fields directly also skips
 * both clamping and notification.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.Obj;

import java.io.Serializable;

public class SheetOptions extends Obj implements PropertyHolder, Serializable
{
	public boolean showGridlines;

	public boolean showHeadings;

	public boolean showFormulas;

	public boolean showComments;

	public boolean showNotes;

	public boolean wrapText;

	public boolean shrinkToFit;

	public boolean justified;

	public boolean merged;

	public boolean bordered;

	public boolean filled;

	public boolean protectedFlag;

	public boolean hidden;

	public boolean locked;

	public boolean italic;

	public boolean printable;

	public boolean visible;

	public boolean enabled;

	public boolean editable;

	public boolean underlined;

	/** Whether the sheet uses its own border set */
	public boolean hasBorders;

	public boolean frozen;

	public boolean selected;

	public boolean active;

	public short borderStyle;

	public short borderWidth;

	public short borderColor;

	public int rowOutlineLevel;

	public int columnOutlineLevel;

	/** First row of the current selection. */
	public int selectionStartRow;

	/** Number of rows in the current selection. */
	public int selectionRowCount;

	/** First column of the current selection. */
	public int selectionStartColumn;

	/** Number of columns in the current selection. */
	public int selectionColumnCount;

	/**
	 * clampRowBounds raises this to one past the end of a non-empty selection and then holds it
	 * within firstRow..maxRow.
	 */
	public int lastRowInView;

	/** Maximum row allowed */
	public int maxRow;

	/** Maximum column allowed */
	public int maxColumn;

	/**
	 * Lower bound for the row selection and lastRowInView. After any clamp, maxRow is never below
	 * it.
	 */
	public int firstRow;

	public int firstColumn;

	/** Zoom percentage */
	public short zoom;

	/**
	 * Column counterpart of lastRowInView, kept by clampColumnBounds in the same way.
	 */
	public int lastColumnInView;

	/** Our local collection of borders */
	public BorderSet borders;

	/** Edit, selection and display options of the view. */
	public boolean allowArrows;
	public boolean allowAutoFill;
	public boolean allowCellTextDlg;
	public boolean allowDelete;
	public boolean allowEditHeaders;
	public boolean allowFillRange;
	public boolean allowFormulas;
	public boolean allowInCellEditing;
	public boolean allowLockedCellsErrMsg;
	public boolean allowMoveRange;
	public boolean allowObjSelections;
	public boolean allowResize;
	public boolean allowSelections;
	public boolean allowTabs;
	public boolean enterMovesDown;
	public boolean rowMode;
	public boolean showColHeading;
	public boolean showRowHeading;
	public boolean showOutlines;
	public boolean showZeroValues;
	/** Palette indexes of the sheet's background and of its grid and text color. */
	public int backColorIndex;
	public int extraColorIndex;
	/** Window options a file keeps for the sheet. */
	public boolean defaultGridColor;
	public boolean rightToLeft;
	public boolean horizontalScrollEnabled;
	public boolean verticalScrollEnabled;
	public boolean showAnnotations;
	public boolean editMode;
	public boolean windowActive;
	public boolean scenarioBorder;
	public boolean metafileDump;
	public boolean tableDirection;
	public boolean tabSelected;
	public boolean objectStorage;
	public boolean reservedFlag;
	public short sheetTabMode;
	public int gridColor;
	public int gridBackground;
	/** Top-left cell shown in the scrolling pane. */
	public int topRow;
	public int leftCol;
	
	/**
	 * Transient, so it is not serialized and is null after default deserialization. Any
	 * constructor may also leave it null.
	 */
	transient Sheet sheet;

	/**
	 * A null tracker makes every setter store its value without reporting it. Being transient, it
	 * is also null after deserialization.
	 */
	transient ChangeTracker changeTracker;

	/**
	 * Leaves every option at its Java default (false or 0) until reset or copyFrom runs, though
	 * the border set is still created. With no tracker, no change is reported.
	 */
	public SheetOptions()
	{
		this(null);
	}

	public SheetOptions(Sheet sheet)
	{
		this(sheet,null);
	}

	public SheetOptions(Sheet sheet, ChangeTracker changeTracker)
	{
		this.sheet = sheet; // May be null
		this.changeTracker = changeTracker;
		// The BorderSet gets this instance as its owner. copyFrom later fills this same object
		// instead of replacing it.
		borders = new BorderSet(this);
	}

	/**
	 * Empties only the border set. Flags, bounds and selection keep their values; reset is what
	 * restores defaults.
	 */
	public void clear()
	{
		borders.clear();
	}

	/**
	 * Assigns every option field declared here except sheet and changeTracker, so a newly added
	 * field needs a line here and in reset. The bounds are taken as they are, with no clamping,
	 * and no change is reported. A null src throws NullPointerException on the first read.
	 */
	public void copyFrom(SheetOptions src)
	{
		showGridlines = src.showGridlines;
		showHeadings = src.showHeadings;
		showFormulas = src.showFormulas;
		showComments = src.showComments;
		showNotes = src.showNotes;
		wrapText = src.wrapText;
		shrinkToFit = src.shrinkToFit;
		justified = src.justified;
		merged = src.merged;
		bordered = src.bordered;
		filled = src.filled;
		protectedFlag = src.protectedFlag;
		hidden = src.hidden;
		locked = src.locked;
		italic = src.italic;
		printable = src.printable;
		visible = src.visible;
		enabled = src.enabled;
		editable = src.editable;
		underlined = src.underlined;
		hasBorders = src.hasBorders;
		frozen = src.frozen;
		selected = src.selected;
		active = src.active;

		borderStyle = src.borderStyle;
		borderWidth = src.borderWidth;
		borderColor = src.borderColor;

		firstRow = src.firstRow;
		firstColumn = src.firstColumn;
		maxRow = src.maxRow;
		maxColumn = src.maxColumn;
		lastRowInView = src.lastRowInView;
		lastColumnInView = src.lastColumnInView;
		selectionStartRow = src.selectionStartRow;
		selectionRowCount = src.selectionRowCount;
		selectionStartColumn = src.selectionStartColumn;
		selectionColumnCount = src.selectionColumnCount;
		zoom = src.zoom;

		rowOutlineLevel = src.rowOutlineLevel;
		columnOutlineLevel = src.columnOutlineLevel;

		allowArrows = src.allowArrows;
		allowAutoFill = src.allowAutoFill;
		allowCellTextDlg = src.allowCellTextDlg;
		allowDelete = src.allowDelete;
		allowEditHeaders = src.allowEditHeaders;
		allowFillRange = src.allowFillRange;
		allowFormulas = src.allowFormulas;
		allowInCellEditing = src.allowInCellEditing;
		allowLockedCellsErrMsg = src.allowLockedCellsErrMsg;
		allowMoveRange = src.allowMoveRange;
		allowObjSelections = src.allowObjSelections;
		allowResize = src.allowResize;
		allowSelections = src.allowSelections;
		allowTabs = src.allowTabs;
		enterMovesDown = src.enterMovesDown;
		rowMode = src.rowMode;
		showColHeading = src.showColHeading;
		showRowHeading = src.showRowHeading;
		showOutlines = src.showOutlines;
		showZeroValues = src.showZeroValues;
		backColorIndex = src.backColorIndex;
		extraColorIndex = src.extraColorIndex;
		defaultGridColor = src.defaultGridColor;
		rightToLeft = src.rightToLeft;
		horizontalScrollEnabled = src.horizontalScrollEnabled;
		verticalScrollEnabled = src.verticalScrollEnabled;
		showAnnotations = src.showAnnotations;
		editMode = src.editMode;
		windowActive = src.windowActive;
		scenarioBorder = src.scenarioBorder;
		metafileDump = src.metafileDump;
		tableDirection = src.tableDirection;
		tabSelected = src.tabSelected;
		objectStorage = src.objectStorage;
		reservedFlag = src.reservedFlag;
		sheetTabMode = src.sheetTabMode;
		gridColor = src.gridColor;
		gridBackground = src.gridBackground;
		topRow = src.topRow;
		leftCol = src.leftCol;

		// The existing border set is kept and filled from src's set through its own copyFrom, so
		// its owner stays this instance.
		borders.copyFrom(src.borders);
	}

	/**
	 * Keeps maxRow at or above firstRow, trims the row selection to the
	 * range firstRow..maxRow and keeps lastRowInView within that range,
	 * past the end of the selection.
	 */
	private void clampRowBounds()
	{
		// Raising maxRow first guarantees a non-empty range, so the final firstRow/maxRow clamp of
		// lastRowInView cannot contradict itself.
		if (maxRow < firstRow) maxRow = firstRow;

		// A zero count means there is no selection: trimming and the lastRowInView raise are
		// skipped and only the final clamp runs.
		if (selectionRowCount != 0)
		{
			// Cuts off the rows above firstRow. With firstRow 5, start 2 and count 10, the count
			// drops by 3 to 7 and the start moves to 5.
			if (selectionStartRow < firstRow)
			{
				selectionRowCount -= (firstRow - selectionStartRow);
				selectionStartRow = firstRow;
			}

			// A count that was negative, or was trimmed below zero, becomes an empty selection.
			if (selectionRowCount < 0)
				selectionRowCount = 0;
			else if (selectionRowCount > 0)			// Selection wholly after maxRow?
			{
				// A selection starting past maxRow collapses to an empty one at maxRow. The next
				// check then leaves the count at 0, since maxRow + 0 - 1 is below maxRow.
				if (selectionStartRow > maxRow)
				{
					selectionStartRow = maxRow;
					selectionRowCount = 0;
				}

				// With maxRow 100, start 95 and count 10, the last row 104 is at least 100, so the
				// count becomes 5, covering rows 95 to 99. A start equal to maxRow gives a count
				// of 0.
				if (selectionStartRow + selectionRowCount - 1 >= maxRow)
					selectionRowCount = maxRow - selectionStartRow;
			}

			// With start 5 and count 7, lastRowInView is raised to 12, one past the last selected
			// row.
			if (selectionRowCount > 0 &&
					lastRowInView < selectionStartRow + selectionRowCount)
				lastRowInView = selectionStartRow + selectionRowCount;
		}

		// Runs even with no selection. The cap at maxRow can undo the raise above when the
		// selection ends near maxRow.
		if (lastRowInView < firstRow)
			lastRowInView = firstRow;
		else if (lastRowInView > maxRow)
			lastRowInView = maxRow;
	}

	/**
	 * Keeps maxColumn at or above firstColumn, trims the column selection
	 * to the range firstColumn..maxColumn and keeps lastColumnInView within
	 * that range, past the end of the selection.
	 */
	private void clampColumnBounds()
	{
		// Same order and rules as clampRowBounds, applied to columns.
		if (maxColumn < firstColumn) maxColumn = firstColumn;

		if (selectionColumnCount != 0)
		{
			// With firstColumn 3, start 1 and count 4, the count becomes 2 and the start becomes
			// 3.
			if (selectionStartColumn < firstColumn)
			{
				selectionColumnCount -= (firstColumn - selectionStartColumn);
				selectionStartColumn = firstColumn;
			}

			if (selectionColumnCount < 0)
				selectionColumnCount = 0;
			else if (selectionColumnCount > 0)			// Selection wholly after maxColumn?
			{
				if (selectionStartColumn > maxColumn)
				{
					selectionStartColumn = maxColumn;
					selectionColumnCount = 0;
				}

				// With maxColumn 20, start 18 and count 5, the last column 22 is at least 20, so
				// the count becomes 2, covering columns 18 and 19.
				if (selectionStartColumn + selectionColumnCount - 1 >= maxColumn)
					selectionColumnCount = maxColumn - selectionStartColumn;
			}

			// For start 3 and count 2, lastColumnInView is raised to at least 5 before the final
			// clamp.
			if (selectionColumnCount > 0 &&
					lastColumnInView < selectionStartColumn + selectionColumnCount)
				lastColumnInView = selectionStartColumn + selectionColumnCount;
		}

		if (lastColumnInView < firstColumn)
			lastColumnInView = firstColumn;
		else if (lastColumnInView > maxColumn)
			lastColumnInView = maxColumn;
	}

	public int getRowOutlineLevel()
	{
		return rowOutlineLevel;
	}

	public int getColumnOutlineLevel()
	{
		return columnOutlineLevel;
	}

	/**
	 * First row of the current selection.
	 */
	public int getSelectionStartRow()
	{
		return selectionStartRow;
	}

	/**
	 * Number of rows in the current selection.
	 */
	public int getSelectionRowCount()
	{
		return selectionRowCount;
	}

	/**
	 * First column of the current selection.
	 */
	public int getSelectionStartColumn()
	{
		return selectionStartColumn;
	}

	/**
	 * Number of columns in the current selection.
	 */
	public int getSelectionColumnCount()
	{
		return selectionColumnCount;
	}

	public int getLastRowInView()
	{
		return lastRowInView;
	}

	/**
	 * Maximum row allowed
	 */
	public int getMaxRow()
	{
		return maxRow;
	}

	/**
	 * Maximum column allowed
	 */
	public int getMaxColumn()
	{
		return maxColumn;
	}

	public int getFirstRow()
	{
		return firstRow;
	}

	public int getFirstColumn()
	{
		return firstColumn;
	}

	/**
	 * First row, raised past the end of the selection and capped at maxRow.
	 */
	public int getClampedFirstRow()
	{
		// With firstRow 0, selection start 3 and count 2, row becomes 5. If maxRow were 4, the
		// result would be 4. An empty selection returns firstRow capped at maxRow.
		int row = firstRow;
		if (selectionRowCount != 0 && row < selectionStartRow + selectionRowCount)
			row = selectionStartRow + selectionRowCount;
		if (row > maxRow)
			row = maxRow;
		return row;
	}

	/**
	 * First column, raised past the end of the selection and capped at maxColumn.
	 */
	public int getClampedFirstColumn()
	{
		// Same computation for columns. With firstColumn 0, start 2 and count 3, the result is 5
		// unless maxColumn is smaller.
		int col = firstColumn;
		if (selectionColumnCount != 0 && col < selectionStartColumn + selectionColumnCount)
			col = selectionStartColumn + selectionColumnCount;
		if (col > maxColumn)
			col = maxColumn;
		return col;
	}

	/**
	 * Zoom percentage
	 */
	public int getZoom()
	{
		return zoom;
	}

	public BorderSet getBorderSet()
	{
		return borders;
	}

	public short getBorderStyle()
	{
		return borderStyle;
	}

	public short getBorderWidth()
	{
		return borderWidth;
	}

	public short getBorderColor()
	{
		return borderColor;
	}

	public int getLastColumnInView()
	{
		return lastColumnInView;
	}

	/**
	 * Reset a default options set
	 */

	public void reset()
	{
		// Boolean
		printable = false;
		// Every field is assigned directly, so no clamping or notification happens, and the border
		// set is left as it is. The bounds chosen here are already consistent: an empty selection
		// and last-in-view 0, inside 0..max.
		enabled = true;
		active = true;
		selected = true;
		visible = true;
		editable = true;
		italic = false;
		frozen = true;
		protectedFlag = true;
		wrapText = true;
		bordered = true;
		hidden = true;
		shrinkToFit = true;
		justified = true;
		merged = true;
		showGridlines = true;
		locked = true;
		showFormulas = false;
		showComments = true;
		showNotes = true;
		filled = true;
		showHeadings = true;
		hasBorders = false;
		underlined = true;
		borderWidth = 2;
		borderStyle = 2;
		borderColor = 2;

		// Other
		firstRow = 0;
		firstColumn = 0;
		// The unsigned shift of all one bits by two gives 0x3FFFFFFF, which is 1073741823.
		maxRow = (0xFFFFFFFF>>>2);
		maxColumn = 0x7FFF;				// SHRT_MAX

		lastRowInView = 0;
		lastColumnInView = 0;

		selectionStartRow = 0;
		selectionStartColumn = 0;
		selectionRowCount = 0;
		selectionColumnCount = 0;
		zoom = 100;						// Percent

		rowOutlineLevel = 1;
		columnOutlineLevel = 2;
		allowArrows = true;
		allowAutoFill = true;
		allowCellTextDlg = true;
		allowDelete = true;
		allowEditHeaders = false;
		allowFillRange = true;
		allowFormulas = true;
		allowInCellEditing = true;
		allowLockedCellsErrMsg = true;
		allowMoveRange = true;
		allowObjSelections = true;
		allowResize = true;
		allowSelections = true;
		allowTabs = true;
		enterMovesDown = true;
		rowMode = false;
		showColHeading = true;
		showRowHeading = true;
		showOutlines = true;
		showZeroValues = true;
		backColorIndex = 1;
		extraColorIndex = 0;
		defaultGridColor = false;
		rightToLeft = false;
		horizontalScrollEnabled = false;
		verticalScrollEnabled = false;
		showAnnotations = false;
		editMode = false;
		windowActive = false;
		scenarioBorder = false;
		metafileDump = false;
		tableDirection = false;
		tabSelected = false;
		objectStorage = false;
		reservedFlag = false;
		sheetTabMode = 0;
		gridColor = 1;
		gridBackground = 2;
		topRow = 0;
		leftCol = 0;
	}

	public boolean isShowGridlines()
	{
		return showGridlines;
	}

	public boolean isShowHeadings()
	{
		return showHeadings;
	}

	public boolean isShowFormulas()
	{
		return showFormulas;
	}

	public boolean isShowComments()
	{
		return showComments;
	}

	public boolean isShowNotes()
	{
		return showNotes;
	}

	public boolean isWrapText()
	{
		return wrapText;
	}

	public boolean isShrinkToFit()
	{
		return shrinkToFit;
	}

	public boolean isJustified()
	{
		return justified;
	}

	public boolean isMerged()
	{
		return merged;
	}

	public boolean isBordered()
	{
		return bordered;
	}

	public boolean isFilled()
	{
		return filled;
	}

	public boolean isProtected()
	{
		return protectedFlag;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public boolean isLocked()
	{
		return locked;
	}

	public boolean isUnderlined()
	{
		return underlined;
	}

	public boolean hasBorders()
	{
		return hasBorders;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public boolean isPrintable()
	{
		return printable;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public boolean isFrozen()
	{
		return frozen;
	}

	public boolean isActive()
	{
		return active;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setShowGridlines(boolean showGridlines)
	{
		// Every plain setter follows this pattern: store the value, then notify the tracker only
		// when one is attached.
		this.showGridlines = showGridlines;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public void setShowHeadings(boolean showHeadings)
	{
		this.showHeadings = showHeadings;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public void setShowFormulas(boolean showFormulas)
	{
		this.showFormulas = showFormulas;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public void setShowComments(boolean showComments)
	{
		this.showComments = showComments;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public void setShowNotes(boolean showNotes)
	{
		this.showNotes = showNotes;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public void setWrapText(boolean wrapText)
	{
		this.wrapText = wrapText;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public void setShrinkToFit(boolean shrinkToFit)
	{
		this.shrinkToFit = shrinkToFit;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public void setJustified(boolean justified)
	{
		this.justified = justified;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public void setMerged(boolean merged)
	{
		this.merged = merged;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public void setBordered(boolean bordered)
	{
		this.bordered = bordered;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public void setFilled(boolean filled)
	{
		this.filled = filled;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public void setProtected(boolean protectedFlag)
	{
		this.protectedFlag = protectedFlag;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public void setRowOutlineLevel(int rowOutlineLevel)
	{
		this.rowOutlineLevel = rowOutlineLevel;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public void setUnderlined(boolean underlined)
	{
		this.underlined = underlined;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public void setColumnOutlineLevel(int columnOutlineLevel)
	{
		this.columnOutlineLevel = columnOutlineLevel;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	/**
	 * Sets whether the sheet uses its own border set. Turning it on
	 * initializes the border set; nothing happens if the value is unchanged.
	 */
	public void setHasBorders(boolean hasEmbeddedBorders)
	{
		// Turning the flag off only clears the flag and reports the change. The border set's
		// contents stay as they were.
		if (this.hasBorders != hasEmbeddedBorders)
		{
			this.hasBorders = hasEmbeddedBorders;
			if (hasEmbeddedBorders)
				borders.selectCell(0, 0);
			if (changeTracker!=null)
				changeTracker.notifyChange(8,0);
		}
	}

	public void setZoom(int zoom)
	{
		// The cast keeps only the low 16 bits, so setZoom(40000) stores -25536 and getZoom returns
		// that negative value.
		this.zoom = (short)zoom;
		if (changeTracker!=null)
    		changeTracker.notifyChange(8,0);
	}

	public void setFrozen(boolean frozen)
	{
		this.frozen = frozen;
		if (changeTracker!=null)
    		changeTracker.notifyChange(8,0);
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
		if (changeTracker!=null)
    		changeTracker.notifyChange(8,0);
	}

	public void setActive(boolean active)
	{
		this.active = active;
		if (changeTracker!=null)
    		changeTracker.notifyChange(8,0);
	}

	public void setBorderStyle(short borderStyle)
	{
		this.borderStyle = borderStyle;
		if (changeTracker!=null)
    		changeTracker.notifyChange(8,0);
	}

	public void setPrintable(boolean printable)
	{
		this.printable = printable;
		if (changeTracker!=null)
    		changeTracker.notifyChange(8,0);
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
		if (changeTracker!=null)
    		changeTracker.notifyChange(8,0);
	}

	public void setBorderWidth(short borderWidth)
	{
		this.borderWidth = borderWidth;
		if (changeTracker!=null)
    		changeTracker.notifyChange(8,0);
	}

	public void setBorderColor(short borderColor)
	{
		this.borderColor = borderColor;
		if (changeTracker!=null)
    		changeTracker.notifyChange(8,0);
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		if (changeTracker!=null)
    		changeTracker.notifyChange(8,0);
	}

	/**
	 * First row of the current selection. The row bounds are clamped afterwards.
	 */
	public void setSelectionStartRow(int selectionStartRow)
	{
		this.selectionStartRow = selectionStartRow;
		// Clamping runs before the notification, so a listener sees the adjusted values. With
		// maxRow 100 and count 5, setSelectionStartRow(200) leaves start 100 and count 0.
		clampRowBounds();
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	/**
	 * Number of rows in the current selection. The row bounds are clamped afterwards.
	 * @see #setSelectionStartRow(int)
	 */
	public void setSelectionRowCount(int selectionRowCount)
	{
		// Zero clears the row selection, and a negative count becomes 0 inside clampRowBounds.
		// Counts that run past maxRow are shortened.
		this.selectionRowCount = selectionRowCount;
		clampRowBounds();
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	/**
	 * First column of the current selection. The column bounds are clamped afterwards.
	 */
	public void setSelectionStartColumn(int selectionStartColumn)
	{
		this.selectionStartColumn = selectionStartColumn;
		clampColumnBounds();
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	/**
	 * Number of columns in the current selection. The column bounds are clamped afterwards.
	 * @see #setSelectionStartColumn(int)
	 */
	public void setSelectionColumnCount(int selectionColumnCount){

		this.selectionColumnCount = selectionColumnCount;
		clampColumnBounds();
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	/**
	 * Maximum row allowed.
	 * This also limits the selection and last row in view to this maximum.
	 */
	public void setMaxRow(int maxRow)
	{
		// A value below firstRow is raised to firstRow by the clamp. For example, setMaxRow(3)
		// with firstRow 5 stores 5, and the selection and lastRowInView are pulled down to the new
		// limit.
		this.maxRow = maxRow;
		clampRowBounds();
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	/**
     * Maximum column allowed.
     * This also limits the selection and last column in view to this maximum.
     */
	public void setMaxColumn(int maxColumn)
	{
		// Column form of setMaxRow: the new limit can shorten or empty the column selection and
		// lowers lastColumnInView.
		this.maxColumn = maxColumn;
		clampColumnBounds();
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	/**
     * First row. The row bounds are clamped afterwards.
     * @see #setMaxRow(int)
     */
	public void setFirstRow(int firstRow)
	{
		// Raising firstRow trims the selection from the top. With a selection starting at 2 with 4
		// rows, setFirstRow(4) leaves start 4 and 2 rows.
		this.firstRow = firstRow;
		clampRowBounds();
		if (changeTracker!=null)
    		changeTracker.notifyChange(8,0);
	}

	/**
	 * First column. The column bounds are clamped afterwards.
	 * @see #setMaxColumn(int)
	 */
	public void setFirstColumn(int firstColumn)
	{
		// Same trimming for columns, and lastColumnInView is raised to at least the new
		// firstColumn.
		this.firstColumn = firstColumn;
		clampColumnBounds();
		if (changeTracker!=null)
    		changeTracker.notifyChange(8,0);
	}

	public boolean isAllowArrows()
	{
		return allowArrows;
	}

	public void setAllowArrows(boolean allowArrows)
	{
		this.allowArrows = allowArrows;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public boolean isAllowAutoFill()
	{
		return allowAutoFill;
	}

	public void setAllowAutoFill(boolean allowAutoFill)
	{
		this.allowAutoFill = allowAutoFill;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public boolean isAllowCellTextDlg()
	{
		return allowCellTextDlg;
	}

	public void setAllowCellTextDlg(boolean allowCellTextDlg)
	{
		this.allowCellTextDlg = allowCellTextDlg;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public boolean isAllowDelete()
	{
		return allowDelete;
	}

	public void setAllowDelete(boolean allowDelete)
	{
		this.allowDelete = allowDelete;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public boolean isAllowEditHeaders()
	{
		return allowEditHeaders;
	}

	public void setAllowEditHeaders(boolean allowEditHeaders)
	{
		this.allowEditHeaders = allowEditHeaders;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public boolean isAllowFillRange()
	{
		return allowFillRange;
	}

	public void setAllowFillRange(boolean allowFillRange)
	{
		this.allowFillRange = allowFillRange;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public boolean isAllowFormulas()
	{
		return allowFormulas;
	}

	public void setAllowFormulas(boolean allowFormulas)
	{
		this.allowFormulas = allowFormulas;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public boolean isAllowInCellEditing()
	{
		return allowInCellEditing;
	}

	public void setAllowInCellEditing(boolean allowInCellEditing)
	{
		this.allowInCellEditing = allowInCellEditing;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public boolean isAllowLockedCellsErrMsg()
	{
		return allowLockedCellsErrMsg;
	}

	public void setAllowLockedCellsErrMsg(boolean allowLockedCellsErrMsg)
	{
		this.allowLockedCellsErrMsg = allowLockedCellsErrMsg;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public boolean isAllowMoveRange()
	{
		return allowMoveRange;
	}

	public void setAllowMoveRange(boolean allowMoveRange)
	{
		this.allowMoveRange = allowMoveRange;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public boolean isAllowObjSelections()
	{
		return allowObjSelections;
	}

	public void setAllowObjSelections(boolean allowObjSelections)
	{
		this.allowObjSelections = allowObjSelections;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public boolean isAllowResize()
	{
		return allowResize;
	}

	public void setAllowResize(boolean allowResize)
	{
		this.allowResize = allowResize;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public boolean isAllowSelections()
	{
		return allowSelections;
	}

	public void setAllowSelections(boolean allowSelections)
	{
		this.allowSelections = allowSelections;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public boolean isAllowTabs()
	{
		return allowTabs;
	}

	public void setAllowTabs(boolean allowTabs)
	{
		this.allowTabs = allowTabs;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public boolean isEnterMovesDown()
	{
		return enterMovesDown;
	}

	public void setEnterMovesDown(boolean enterMovesDown)
	{
		this.enterMovesDown = enterMovesDown;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public boolean isRowMode()
	{
		return rowMode;
	}

	public void setRowMode(boolean rowMode)
	{
		this.rowMode = rowMode;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public boolean isShowColHeading()
	{
		return showColHeading;
	}

	public void setShowColHeading(boolean showColHeading)
	{
		this.showColHeading = showColHeading;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public boolean isShowRowHeading()
	{
		return showRowHeading;
	}

	public void setShowRowHeading(boolean showRowHeading)
	{
		this.showRowHeading = showRowHeading;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public boolean isShowOutlines()
	{
		return showOutlines;
	}

	public void setShowOutlines(boolean showOutlines)
	{
		this.showOutlines = showOutlines;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public boolean isShowZeroValues()
	{
		return showZeroValues;
	}

	public void setShowZeroValues(boolean showZeroValues)
	{
		this.showZeroValues = showZeroValues;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	/**
	 * The fixed row and column accessors share storage with the selection fields, so changing one
	 * changes the other.
	 */
	public int getFixedRow()
	{
		return selectionStartRow;
	}

	public void setFixedRow(int fixedRow)
	{
		// Goes through setSelectionStartRow, so the value is clamped and reported like any
		// selection change.
		setSelectionStartRow(fixedRow);
	}

	public int getFixedCol()
	{
		return selectionStartColumn;
	}

	public void setFixedCol(int fixedCol)
	{
		setSelectionStartColumn(fixedCol);
	}

	public int getFixedRows()
	{
		return selectionRowCount;
	}

	/**
	 * A negative or oversized count is adjusted by clampRowBounds, exactly as for
	 * setSelectionRowCount.
	 */
	public void setFixedRows(int fixedRows)
	{
		setSelectionRowCount(fixedRows);
	}

	public int getFixedCols()
	{
		return selectionColumnCount;
	}

	/**
	 * Goes through setSelectionColumnCount, so the count is clamped against firstColumn and
	 * maxColumn and then reported.
	 */
	public void setFixedCols(int fixedCols)
	{
		setSelectionColumnCount(fixedCols);
	}

	public int getBackColorIndex()
	{
		return backColorIndex;
	}

	/**
	 * The value is stored without a range check against any palette.
	 */
	public void setBackColorIndex(int backColorIndex)
	{
		this.backColorIndex = backColorIndex;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	public int getExtraColorIndex()
	{
		return extraColorIndex;
	}

	public void setExtraColorIndex(int extraColorIndex)
	{
		this.extraColorIndex = extraColorIndex;
		if (changeTracker!=null)
			changeTracker.notifyChange(8,0);
	}

	// borderStyle is the horizontal bar's mode (setShowHScrollBar) and borderColor the vertical one's;
	// the view's bottom bar (hasLeftScroll) reads getVScrollMode and its right bar getHScrollMode.
	public short getHScrollMode()
	{
		return borderColor;
	}

	public short getVScrollMode()
	{
		// After reset, both scroll modes read 2, since reset sets borderStyle and borderColor to
		// 2.
		return borderStyle;
	}
}
