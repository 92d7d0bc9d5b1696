/*
 * Holds one worksheet as a growable list of row objects (CellColumn) whose slots hold Cell
 * objects. It also carries the sheet's row and column spans, merged ranges, conditional format
 * sets, drawing objects, page breaks and view settings. Edits go through getCellForUpdate,
 * copyCells, shiftCells, clearCells and sortRange, which change the row lists and then tell the
 * book through notifyCellsChanged, notifyValuesChanged, refreshRows or refreshLayout so that
 * recalculation and repaint follow. Throughout, the CellRange fields named firstCol/lastCol carry
 * row indexes and firstRow/lastRow carry column indexes, so colCount() counts rows and rowCount()
 * columns. Scratch fields such as textBuffer, sourceRange, targetRange, pendingCell and the sort
 * fields are shared between calls and hold meaning only within the call that sets them.
 */
package com.f1j.spreadsheet;

import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeCollectionImpl;
import com.f1j.io.CharSource;
import com.f1j.io.StringCharSource;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.RectRegion;
import com.elrevia.paint.TextStyle;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.CellGrid;
import com.elrevia.util.CellStyle;
import com.elrevia.util.FormatSample;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.Obj;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.TextCursor;
import com.elrevia.util.ParseConstants;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.RscBase;
import com.elrevia.util.ColoredText;
import com.elrevia.util.TextBuffer;
import com.elrevia.util.TextConverter;

import java.io.IOException;
import java.io.OutputStream;

public class SheetImpl extends ObjArrayList
		implements Sheet, Constants, ParseConstants
{

	// ----- member variables -----
	public		CellRange				activeRange			= new CellRange();
	/**
	 * Shared output buffer for getEntry, getText and getFormattedText; each turns it into a String
	 * at once, so its contents last only until the next such call.
	 */
	public		ResettableCharBuffer	textBuffer			= new ResettableCharBuffer();
	/**
	 * Reused by setFormula(row, col, String) to hold the formula text while it is parsed.
	 */
	public		TextCursor				formulaParser;
	/**
	 * Read through isLotusEvaluation; getEntryText switches it off while building entry text and
	 * restores it in a finally block, and setLotusEvaluation marks values changed when it flips.
	 */
	public		boolean					lotusEvaluation;
	public		BookImpl				book;
	/**
	 * Typed alias of the list's item array; setItems assigns both together, so it names the
	 * current backing array after any resize. A null slot is a row without cells, and indexes at
	 * or past size are read as empty rows.
	 */
	public		CellColumn[]				rows;
	int									sheetNumber;
	boolean								enableProtection;
	/**
	 * Together with maxRow, bounds the band of rows marked dirty; markDirty only widens it, and
	 * resetDirtyRange returns it to an empty state where minRow lies above maxRow.
	 */
	int									minRow;
	int									maxRow;
	/**
	 * Sheet, row and column default formats; ensureDefaultFormats fills all three with one
	 * interned format while sheetFormat is null, and reset sets them back to null.
	 */
	CellFormat2							sheetFormat;
	CellFormat2							rowFormat;
	CellFormat2							colFormat;
	/**
	 * 0 means visible; setHiddenState accepts only 1 and 2 besides that, and refuses to hide the
	 * last visible sheet.
	 */
	short								hiddenState;
	short								sheetType;
	int									reserved1;
	int									reserved2;
	/**
	 * Text of the corner header cell; sheet copies take it, and copyCells takes it only when both
	 * full rows and full columns are pasted with values.
	 */
	String								topLeftText;
	int									streamOffset;		// where the sheet's records start in the file
	/**
	 * Per-row and per-column header texts, read through getRowText and getColText and moved with
	 * whole rows or columns by shiftCells.
	 */
	StringTable							rowTexts;
	StringTable							colTexts;
	String								name;
	/**
	 * Spans of rows and of columns with their format, size, hidden and outline settings;
	 * getRowInfo and getColInfo return the span holding an index, and that span's rowNumber field
	 * is the last index it covers.
	 */
	SpanList2						rowInfo;
	SpanList2						colInfo;
	public		GRObjectList			grObjects;
	ObjArrayList						rangeList;		// merged cell ranges
	/**
	 * Conditional format sets; formatFor searches from the end, so where sets overlap the later
	 * one wins.
	 */
	ObjArrayList						condFormatList;
	DataRangeCollection					dataRanges;
	/**
	 * getViewInfo hands out a copy and setViewInfo copies into this object, so callers never hold
	 * it directly.
	 */
	SheetOptions						viewInfo;
	/**
	 * Its header section holds row page breaks and its footer section column page breaks.
	 */
	HeaderFooter						pageBreaks;
	/**
	 * Three slots that getFormatAt uses to cache a column format merged with a row format:
	 * scratchFormats holds the merged result, scratchSources the column format and scratchKeys the
	 * row format it was built from.
	 */
	CellFormat2[]						scratchFormats;
	CellFormat2[]						scratchKeys;
	CellFormat2[]						scratchSources;

	// sort variables
	CellRange							sortRange;
	/**
	 * Sort state read by compareLines; sortRange sets it, and its finally block clears sortRange,
	 * sortKeys and sortOrder again.
	 */
	boolean								sortByRows;
	int[]								sortKeys;
	int[]								sortOrder;
	int									sortCount;

	/**
	 * Cell taken out of its slot by getCellForUpdate because something still references it;
	 * setEntryInternal reads it right after that call so the cell can be put back when validation
	 * refuses an entry.
	 */
	private		Cell					pendingCell;
	/**
	 * One-element out parameter for Cell.parseText, receiving a suggested number format index or
	 * staying at -1.
	 */
	short[]								parseResult			= new short[1];
	/**
	 * Destination and source areas of the copy in progress; copyCells and copyRange set them, and
	 * resolveFormula clips array formulas to them.
	 */
	private		CellRange				targetRange			= new CellRange();
	private		CellRange				sourceRange			= new CellRange();

	/**
	 * When true, notifyCellsChanged, notifyValuesChanged and notifySheetsChanged do nothing.
	 */
	boolean								deferUpdates;

	// variables used to resolve cell references given as text
	SheetImpl							lookupSheet;
	/**
	 * Sheet and cell found by resolveLookup; meaningful only between that call and clearLookup.
	 */
	int									lookupRow;
	int									lookupCol;

	// ----- constructors -----
	SheetImpl(BookImpl book, int sheetNumber, boolean deferUpdates)
	{
		formulaParser = new TextCursor(book.getGroup());
		this.deferUpdates = deferUpdates;
		scratchFormats = new CellFormat2[3];
		scratchKeys = new CellFormat2[3];
		scratchSources = new CellFormat2[3];
		// Only the merged-result slots get objects; scratchKeys and scratchSources start null, so
		// the first getFormatAt call on each slot always builds its merge.
		for (int i = 0; i < 3; i++)
			scratchFormats[i] = new CellFormat2();
		this.book = book;
		this.sheetNumber = sheetNumber;
		rowTexts = new StringTable();
		colTexts = new StringTable();
		name = "";
		// rowInfo and colInfo have to exist before resetViewDefaults, which sets their defaults
		// and marks every row dirty.
		rowInfo = new SpanList2(this);
		colInfo = new SpanList2(this);
		resetViewDefaults();
		grObjects = new GRObjectList(this);
		rangeList = new ObjArrayList();
		condFormatList = new ObjArrayList();
		viewInfo = new SheetOptions(this);
		pageBreaks = new HeaderFooter(this);
		dataRanges = new DataRangeCollectionImpl(this);
		// Tells the book that a sheet and its cells appeared, unless deferUpdates is set.
		notifySheetsChanged();
		notifyCellsChanged();
	}

	// ----- methods -----
	public void addColPageBreak(int col)
	{
		// Column page breaks are kept in the footer section of pageBreaks, while addRowPageBreak
		// puts row breaks into the header section.
		pageBreaks.getFooterSection().add(col);
	}

	void addFormatSet(CondFormatSet set)
	{
		condFormatList.add(set);
	}

	/**
	 * Adds area to a conditional format set holding these formats. With set null, an existing set
	 * with matching formats is reused, otherwise a new one is made from copies. The area comes
	 * from ranges (inclusive CellRange bounds) or, when ranges is null, from regions, which
	 * already uses exclusive far edges. Ends by recomputing borderStyles as the bounding box of
	 * shadingStyles, which formatFor and findCondFormat test first.
	 */
	void applyFormats(CondFormatSet set, ConditionalFormat[] formats, CellRange[] ranges,
					  RectRegion regions, CopyContext copyInfo)
	{
		// No formats means nothing to attach, so no empty set is ever created.
		if (formats == null || formats.length == 0)
			return;

		// look for an existing set with the same formats, else create one
		if (set == null)
		{
			CondFormatSet created = null;
			int i = getFormatSetCount();
			while (true)
			{
				// The scan reached the front without a match: a set is built from copies of the
				// formats. Within one book the scan then runs once more against those copies, so a
				// set matching them is reused; created being non-null stops a third pass.
				if (i-- == 0)
				{
					if (created == null)
					{
						created = new CondFormatSet();
						created.copyFormats(formats, copyInfo);
						formats = created.formats;
						if (copyInfo.isSameBook())
						{
							i = getFormatSetCount();
							continue;
						}
					}
					// Still no match, so the new set joins the list.
					set = created;
					condFormatList.add(created);
					break;
				}
				CondFormatSet existing = getFormatSet(i);
				if (existing.matchesFormats(formats))
				{
					set = existing;
					break;
				}
			}
		}

		if (ranges != null)
		{
			for (int j = 0; j < ranges.length; j++)
			{
				CellRange temp = ranges[j];
				// RectRegion coordinates are column first and exclusive at the far edge. Columns 2..4
				// and rows 0..0 become (2, 0, 5, 1).
				set.shadingStyles.add(temp.firstRow, temp.firstCol, temp.lastRow + 1, temp.lastCol + 1);
			}
		}
		else
			set.shadingStyles.add(regions);
		// The bounding box must follow every change to the rectangles, since lookups test it
		// before the rectangles themselves.
		set.shadingStyles.getBounds(set.borderStyles);
	}

	/**
	 * Returns the format to show for a cell. Sets are tried from last to first; in the first set
	 * whose area holds the cell, the first condition that matches gives a clone of baseFormat with
	 * that condition's changes applied. With no match baseFormat itself is returned, not a copy,
	 * so callers must not change the result.
	 */
	CellFormat2 formatFor(Cell cell, int row, int col, CellFormat2 baseFormat)
	{
		CellFormat2 result = baseFormat;
		int i = condFormatList.size;
		sets:
		while (i-- > 0)
		{
			CondFormatSet set = (CondFormatSet) condFormatList.items[i];
			// The bounding box test is cheap and rules out most sets before their rectangles are
			// walked; both tests take the column first.
			if (set.borderStyles.contains(col, row))
			{
				int r = set.shadingStyles.getCount();
				// Walks the rectangles from the end; running out of them moves on to the next set.
				do
				{
					if (r-- <= 0)
						continue sets;
				}
				while (!set.shadingStyles.get(r).contains(col, row));
				// Conditions are tried in order, so an earlier matching condition wins over later
				// ones.
				for (int j = 0; j < set.formats.length; j++)
				{
					ConditionalFormat format = set.formats[j];
					if (format.matches(cell, row, col))
					{
						try
						{
							result = (CellFormat2) baseFormat.clone(BookImpl.sharedCopyContext);
							format.applyToFormat(result);
							return result;
						}
						catch (Throwable e)
						{
							// If cloning or applying fails, the rest of this set is skipped and
							// the search goes on with the next set.
							break;
						}
					}
				}
			}
		}
		return result;
	}

	public GRObject addGRObject(short type, double xMils, double yMils,
								double widthMils, double heightMils)
	throws F1Exception
	{
		// createObject already appends the object to grObjects, so positioning happens after it is
		// in the list.
		GRObject grObject = createObject(type);
		grObject.setPos(xMils, yMils, widthMils, heightMils);
		return grObject;
	}

	public void addRowPageBreak(int row)
	{
		pageBreaks.getHeaderSection().add(row);
	}

	public void autoFill(int row1, int col1, int row2, int col2,
						 int destRow2, int destCol2, int mode)
	throws F1Exception
	{
		book.getAutoFiller().fill(this, row1, col1, row2, col2, destRow2, destCol2, mode);
	}

	void addObject(GRObject grObject)
	{
		notifyObject(grObject, true, false);
		grObjects.append(grObject);
	}

	/**
	 * Throws when an edit of the area would break protection. Mask bit 1 checks locked formats,
	 * only while protection is on; bit 2 checks that each array formula met lies wholly inside the
	 * area, only when the book has any; bit 4 checks that no merged range is cut by the area's
	 * edge. Stored cells are judged by their own format, empty positions by the column or row span
	 * format.
	 */
	public void checkProtection(int startRow, int startCol,
								int endRow, int endCol, short mask)
	throws F1Exception
	{
		boolean checkLocked = (mask & 1) != 0 && isEnableProtection();
		boolean checkArrays = (mask & 2) != 0 && book.hasArrayFormulas();
		if (checkLocked || checkArrays)
		{
			int lastCheckCol = endCol;
			int row = startRow;
			int lastRow = endRow;
			// Rows at or past size hold no cells; they are left to the row-span pass after this
			// loop.
			if (lastRow > size - 1)
				lastRow = size - 1;
			for (; row <= lastRow; row++)
			{
				int col = startCol;
				int lastCol = endCol;
				CellColumn rowData = row < size ? rows[row] : null;
				if (rowData != null)
				{
					if (lastCol > rowData.size - 1)
						lastCol = rowData.size - 1;
					for (; col <= lastCol; col++)
					{
						Cell cell = col < rowData.size ? rowData.cells[col] : null;
						// Error 29 is thrown for the first locked position found.
						if (checkLocked && (cell != null ? cell.format : getColInfo(col).format).isLocked())
							throw new F1Exception((short) 29);
						if (cell != null && checkArrays && cell.isArray())
						{
							// an array formula may only be changed as a whole
							SheetView formula = cell.getSheetView();
							// An array formula reaching outside the area gives error 49, since it
							// may only change as a whole.
							if (formula.getFirstRow() < startRow || formula.getLastRow() > endRow
									|| formula.getFirstCol() < startCol || formula.getLastCol() > endCol)
								throw new F1Exception((short) 49);
						}
					}
				}
				// Columns past this row's last stored cell have no cell, so the column span format
				// decides, checked span by span through rowNumber. lastCheckCol then drops to col
				// - 1 so later rows skip these columns. Example: endCol 10 and a row with cells
				// 0..3 leaves col at 4, checks the spans covering 4..10, and sets lastCheckCol to
				// 3.
				if (checkLocked && col <= lastCheckCol)
				{
					int end = lastCheckCol;
					lastCheckCol = col - 1;
					do
					{
						RowInfo info = getColInfo(col);
						if (info.format.isLocked())
							throw new F1Exception((short) 29);
						col = info.rowNumber + 1;
					}
					while (col <= end);
				}
			}
			// Rows past the last stored row have no cells, so each row span's format decides,
			// stepping from one span to the next.
			if (checkLocked)
			{
				RowInfo info;
				for (; row <= endRow; row = info.rowNumber + 1)
				{
					info = getRowInfo(row);
					if (info.format.isLocked())
						throw new F1Exception((short) 29);
				}
			}
		}
		// Error 53 when a merged range overlaps the area without lying wholly inside it.
		if ((mask & 4) != 0)
		{
			// merged ranges may not be cut apart
			for (int i = getMergedRangeCount(); i-- > 0;)
			{
				CellRange merged = getMergedRange(i);
				if (merged.overlaps(startRow, startCol, endRow, endCol)
						&& !merged.contains(startRow, startCol, endRow, endCol))
					throw new F1Exception((short) 53);
			}
		}
	}

	/**
	 * Builds one default format from font 4 and the book's default number format and style,
	 * interns it in the book's format table, and shares that single object as sheet, row and
	 * column format. Runs only while sheetFormat is null, so a second call keeps the first
	 * formats.
	 */
	void ensureDefaultFormats()
	{
		if (sheetFormat == null)
		{
			CellFormat2 format = new CellFormat2();
			format.init(book.getFontAt(4), book.getDefaultNumberFormat(), book.getDefaultStyle(),
						false, false, false, false,
						4095, null, (short) 2, false,
						(short) 1, (short) 0, false,
						false, true, false, false,
						true, false, 0, 14, 0);
			// add returns an index into the book's formats; getFormatAt turns it into the stored
			// object, so all three fields point at the book's entry rather than the local one.
			CellFormat2 shared = book.getFormatAt(book.formats.add(format));
			colFormat = shared;
			rowFormat = shared;
			sheetFormat = shared;
		}
	}

	public void clear()
	{
		resetSheet(false);
	}

	/**
	 * Clears a rectangle. Modes 1 and 3 also clear formats: conditional formats are clipped out,
	 * span formats are reset where the area covers whole columns or whole rows, and merged ranges
	 * wholly inside are dropped. Per cell, mode 3 removes everything, mode 1 only resets the
	 * format, and other modes remove default-formatted cells while keeping formatted ones as empty
	 * cells. removeRows drops whole row objects instead. Protection is checked first with mask, so
	 * nothing changes when it throws.
	 */
	public void clearCells(int startRow, int startCol, int endRow, int endCol,
						   boolean removeRows, short mask, short mode, boolean fillDefaults)
	throws F1Exception
	{
		checkProtection(startRow, startCol, endRow, endCol, mask);
		// Rows past the stored ones hold no cells, so the cell loop stops at the last stored row.
		int lastRow = endRow;
		if (lastRow > size - 1)
			lastRow = size - 1;

		boolean partialCols = false;
		boolean partialRows = false;
		boolean clearFormats = mode == 3 || mode == 1;
		if (clearFormats)
		{
			// Rows 0..1073741823 are every row, so the area is whole columns and their span
			// formats can be reset; otherwise partialRows records that column span formats stay in
			// force and may need masking below.
			if (startRow == 0 && endRow == 1073741823)
				colInfo.setFormat(startCol, endCol, book.getDefaultFormat());
			else
				partialRows = true;
			// Columns 0..32767 are every column, so the area is whole rows and their span formats
			// are reset; otherwise partialCols records that row span formats remain.
			if (startCol == 0 && endCol == 32767)
				rowInfo.setFormat(startRow, endRow, book.getDefaultFormat());
			else
				partialCols = true;
			removeFormatsIn(startRow, startCol, endRow, endCol);
		}

		for (int row = startRow; row <= lastRow; row++)
		{
			if (removeRows)
				clearRow(row);
			else
			{
				CellColumn rowData = row < size ? rows[row] : null;
				if (rowData != null)
				{
					if (mode != 3)
					{
						int lastCol = rowData.size - 1;
						if (lastCol > endCol)
							lastCol = endCol;
						for (int col = startCol; col <= lastCol; col++)
						{
							Cell cell = col < rowData.size ? rowData.cells[col] : null;
							if (cell != null)
							{
								if (mode == 1)
									cell.setFormat(book.getDefaultFormat());
								else
								{
									CellFormat2 format = cell.format;
									// A cell with the default format carries nothing else worth
									// keeping, so its slot is emptied.
									if (format == book.getDefaultFormat())
										rowData.clearAt(col);
									else if ((cell.flags & 0x1000) != 0)
									{
										rowData.clearAt(col);
										rowData.set(col, new Cell(this, format));
									}
									else
										cell.clearValue();
								}
							}
						}
					}
					else
						rowData.clearRange(startCol, endCol - startCol + 1);
					// Trims the row after its cells are gone.
					shrinkAt(row);
				}
			}
		}

		// row and column formats that remain outside the cleared area are pushed into cells
		if (fillDefaults)
		{
			if (partialCols)
			{
				RowInfo info;
				for (int row = startRow; row <= endRow; row = info.rowNumber + 1)
				{
					info = getRowInfo(row);
					if (info.format != book.getDefaultFormat())
					{
						int last = info.rowNumber;
						if (last > endRow)
							last = endRow;
						fillFormat(row, startCol, last, endCol, book.getDefaultFormat());
					}
				}
			}
			if (partialRows)
			{
				RowInfo info;
				for (int col = startCol; col <= endCol; col = info.rowNumber + 1)
				{
					info = getColInfo(col);
					if (info.format != book.getDefaultFormat())
					{
						int last = info.rowNumber;
						if (last > endCol)
							last = endCol;
						fillFormat(startRow, col, endRow, last, book.getDefaultFormat());
					}
				}
			}
		}
		if (clearFormats)
			removeMergedIn(startRow, startCol, endRow, endCol);
		super.shrink();
		notifyCellsChanged();
		// Repaints the cleared rows and marks them dirty.
		refreshRows(startRow, endRow, false, true);
	}

	/**
	 * Removes cells, row and column spans, drawing objects, header texts and page breaks, resets
	 * the view defaults and options, and empties the name.
	 */
	private void resetSheet(boolean reset)
	{
		topLeftText = null;
		super.clear();
		rowInfo.clear();
		colInfo.clear();
		resetViewDefaults();
		viewInfo.clear();
		grObjects.removeAll();
		rowTexts.clear();
		colTexts.clear();
		pageBreaks.clear();
		name = "";
	}

	void clearLookup()
	{
		lookupSheet = null;
	}

	/**
	 * Drops merged ranges lying wholly inside the area; ranges that only overlap it stay. The walk
	 * runs from the end so removeRange does not shift indexes still to be visited.
	 */
	private void removeMergedIn(int startRow, int startCol, int endRow, int endCol)
	{
		int i = getMergedRangeCount();
		while (i-- > 0)
		{
			if (getMergedRange(i).contains(startRow, startCol, endRow, endCol))
				rangeList.removeRange(i, 1);
		}
	}

	public void clearRange(int startRow, int startCol, int endRow,
						   int endCol, short resetOpt)
	throws F1Exception
	{
		// Mask 0 skips every protection check, and fillDefaults is on, so span formats around a
		// cleared area are masked with default cells.
		clearCells(startRow, startCol, endRow, endCol, false, (short) 0, resetOpt, true);
	}

	public Obj clone(CopyInfo info)
	throws F1Exception
	{
		CopyContext copyInfo = (CopyContext) info;
		// Within one book the new sheet is made by copyInfo.fromBook, otherwise by this sheet's
		// book; either way copy then fills it from this sheet.
		SheetImpl sheet = copyInfo.isSameBook() ? copyInfo.fromBook.createSheet(sheetNumber)
												 : book.createSheet(sheetNumber);
		sheet.copy(this, copyInfo);
		return sheet;
	}

	/**
	 * Returns the formula view for a destination cell copied from cell. A view whose isLocked is
	 * false is just copied for the copy context. A locked view covers the rectangle given by its
	 * first and last rows and columns; a destination inside it on the same sheet keeps that very
	 * view. Otherwise the rectangle is clipped to sourceRange: the clipped top left cell yields a
	 * new copy evaluated over the matching destination area, and every other cell takes the view
	 * of the destination cell at the same offset.
	 */
	private SheetView resolveFormula(int row, int col, Cell cell, CopyContext copyInfo)
	{
		SheetView formula = cell.getSheetView();
		if (!formula.isLocked())
			return formula.copyFor(copyInfo);
		int firstRow = formula.getFirstRow();
		int firstCol = formula.getFirstCol();
		int lastRow = formula.getLastRow();
		int lastCol = formula.getLastCol();
		if (row >= firstRow && row <= lastRow && col >= firstCol && col <= lastCol && cell.sheet == this)
			return formula;
		// sourceRange keeps rows in firstCol/lastCol and columns in firstRow/lastRow, hence the
		// crossed names in these clips. Example: a rectangle over rows 3..5 copied from a source
		// of rows 4..9 clips to rows 4..5.
		if (firstRow < sourceRange.firstCol)
			firstRow = sourceRange.firstCol;
		if (lastRow > sourceRange.lastCol)
			lastRow = sourceRange.lastCol;
		if (firstCol < sourceRange.firstRow)
			firstCol = sourceRange.firstRow;
		if (lastCol > sourceRange.lastRow)
			lastCol = sourceRange.lastRow;
		int cellRow = cell.getRowIndex();
		int cellCol = cell.getColIndex();
		// Example: clipped rectangle rows 4..5, columns 1..2, source cell at (4, 1), destination
		// (10, 7): the copy is evaluated over rows 10..11, columns 7..8, trimmed to targetRange.
		// copyCells visits rows and columns in ascending order, so this cell is handled before the
		// rest of the rectangle, which look it up below.
		if (cellRow == firstRow && cellCol == firstCol)
		{
			SheetView copy = formula.copyFor(copyInfo);
			int destRow1 = row;
			int destCol1 = col;
			int destRow2 = row + (lastRow - firstRow);
			int destCol2 = col + (lastCol - firstCol);
			if (destRow1 < targetRange.firstCol)
				destRow1 = targetRange.firstCol;
			if (destRow2 > targetRange.lastCol)
				destRow2 = targetRange.lastCol;
			if (destCol1 < targetRange.firstRow)
				destCol1 = targetRange.firstRow;
			if (destCol2 > targetRange.lastRow)
				destCol2 = targetRange.lastRow;
			copy.evaluate(book.cache.getCalcEngine(), destRow1, destCol1, destRow2, destCol2);
			return copy;
		}
		// the copied cell belongs to an array already created at its top left cell
		return getCell(row - (cellRow - firstRow), col - (cellCol - firstCol)).getSheetView();
	}

	/**
	 * Merges newFormat over existingFormat and returns an interned format. A default
	 * existingFormat yields newFormat; a default or identical newFormat keeps existingFormat;
	 * otherwise existingFormat is cloned, newFormat merged in and the result interned, so equal
	 * merges share one object. resolveFormat passes the row span format as newFormat and the
	 * column span format as existingFormat.
	 */
	CellFormat2 mergeFormat(CellFormat2 newFormat, CellFormat2 existingFormat, CopyContext copyInfo)
	throws F1Exception
	{
		if (existingFormat != book.getDefaultFormat())
		{
			if (newFormat != book.getDefaultFormat() && newFormat != existingFormat)
			{
				// link and unlink bracket the clone on the copy context.
				copyInfo.link();
				CellFormat2 workFormat = (CellFormat2) existingFormat.clone(copyInfo);
				workFormat.mergeFrom(newFormat);
				existingFormat = book.internFormat(workFormat);
				copyInfo.unlink();
			}
		}
		else
			existingFormat = newFormat;
		return existingFormat;
	}

	/**
	 * Compares two rows (sorting by rows) or two columns by the sort keys. Keys are 1-based
	 * positions within sortRange, negative for descending order. A line empty under a key sorts
	 * after one with a value in either direction, because that case returns before the sign is
	 * applied. Lines equal on all keys compare by index, which keeps the sort stable. Example:
	 * keys {2, -1} over columns 3..6 compare column 4 ascending, then on a tie column 3
	 * descending.
	 */
	public int compareLines(int line1, int line2)
	{
		int result = 0;
		int i = 0;
		// compare key by key until a difference is found
		while (i < sortCount)
		{
			int key = sortKeys[i];
			if (key < 0)
				key = -key;
			FormatSample first;
			FormatSample second;
			if (sortByRows)
			{
				// sortRange.firstRow holds the first column here, so key 1 names that column.
				int col = sortRange.firstRow + key - 1;
				first = getCell(line1, col);
				second = getCell(line2, col);
			}
			else
			{
				int row = sortRange.firstCol + key - 1;
				first = getCell(row, line1);
				second = getCell(row, line2);
			}
			if (first != null && first.type != 0)
			{
				if (second == null || second.type == 0)
					return -1;
				result = first.compareValues(book.getGroup(), second, true, true);
			}
			else
			{
				if (second != null && second.type != 0)
					return 1;
				result = 0;
			}
			if (result == 0)
			{
				i++;
				continue;
			}
			if (sortKeys[i] < 0)
				result = -result;
			break;
		}
		// if no difference found, preserve current ordering
		if (result == 0)
			return line1 - line2;
		return result;
	}

	/**
	 * Makes this sheet a copy of another: rows are copied cell by cell into existing or new row
	 * objects, then sheet settings, header texts, view, spans, page breaks, objects, merged ranges
	 * and conditional format sets follow. resize comes first so every destination slot exists; a
	 * null source row leaves a null destination row.
	 */
	public void copy(Obj sheet, CopyInfo info)
	throws F1Exception
	{
		SheetImpl sourceSheet = (SheetImpl) sheet;
		CopyContext copyInfo = (CopyContext) info;
		int rowCount = sourceSheet.getRowCount();
		resize(rowCount, true);
		CellColumn[] sourceRows = sourceSheet.rows;
		CellColumn[] destRows = rows;
		for (int i = 0; i < rowCount; i++)
		{
			CellColumn sourceRow = sourceRows[i];
			if (sourceRow != null)
				getOrCreateRow(i).copy(sourceRow, info);
			else
				destRows[i] = null;
		}
		// Takes hidden state, protection and the three default formats, assigning the same format
		// references.
		copyProperties(sourceSheet, copyInfo);
		rowTexts = (StringTable) sourceSheet.rowTexts.clone(copyInfo);
		colTexts = (StringTable) sourceSheet.colTexts.clone(copyInfo);
		setTopLeftText(sourceSheet.getTopLeftText());
		viewInfo.copyFrom(sourceSheet.viewInfo);
		rowInfo = sourceSheet.rowInfo.duplicate(copyInfo);
		colInfo = sourceSheet.colInfo.duplicate(copyInfo);
		pageBreaks.copyFrom(sourceSheet.pageBreaks);
		grObjects.copyFrom(sourceSheet.grObjects, copyInfo);
		rangeList.copy(sourceSheet.rangeList, copyInfo);
		condFormatList.copy(sourceSheet.condFormatList, copyInfo);
		name = sourceSheet.name;
		sheetType = sourceSheet.sheetType;
	}

	/**
	 * sourceData is indexed from the area's corner: the value for (row, col) is sourceData[row -
	 * startRow][col - startCol]. Each value goes through setNumber, so cells are made or converted
	 * and precision-as-displayed applies; rows and their slots are grown once per row beforehand.
	 */
	public void copyDataFromArray(int startRow, int startCol, int endRow,
								  int endCol, double[][] sourceData)
	throws F1Exception
	{
		ensureRow(endRow);
		for (int row = startRow; row <= endRow; row++)
		{
			getOrCreateRow(row).ensureIndex(endCol);
			for (int col = startCol; col <= endCol; col++)
				setNumber(row, col, sourceData[row - startRow][col - startCol]);
		}
	}

	/**
	 * Fills destData with the same indexing, using getNumber's recalculated value and 0.0 for
	 * positions without a cell.
	 */
	public void copyDataToArray(int startRow, int startCol, int endRow,
								int endCol, double[][] destData)
	throws F1Exception
	{
		for (int row = startRow; row <= endRow; row++)
			for (int col = startCol; col <= endCol; col++)
				destData[row - startRow][col - startCol] = getNumber(row, col, true);
	}

	public void copyRange(int startRow, int startCol, int endRow, int endCol,
						  Sheet srcSheet, int srcStartRow, int srcStartCol,
						  int srcEndRow, int srcEndCol, short paste)
	throws F1Exception
	{
		// Both ranges are set here and assigned again inside copyCells; paste mode comes straight
		// from the caller, with no protection mask, no target fill and no reference fixup.
		sourceRange.setBounds(srcStartRow, srcStartCol, srcEndRow, srcEndCol);
		targetRange.setBounds(startRow, startCol, endRow, endCol);
		copyCells(targetRange, (SheetImpl) srcSheet, sourceRange, null, (short) 0, false, paste);
	}

	public void copyCells(CellRange destRegion, Sheet srcSheet, CellRange srcRegion,
						  Sheet fixupSheet, short mask, boolean fillTarget, short paste)
	throws F1Exception
	{
		copyCells(destRegion, srcSheet, srcRegion, fixupSheet, mask, fillTarget, paste, null);
	}

	/**
	 * Copies the source area onto the destination, repeating the source when the destination is
	 * larger. paste bit 1 pastes everything including formulas (and implies values), bit 2 values,
	 * bit 4 formats, conditional formats and merged ranges. Cells are visited row by row, left to
	 * right; only cells that change are touched, and cells left empty with the default format are
	 * removed. Whole-row and whole-column copies also bring spans and header texts, and with a
	 * fixup sheet formula references are adjusted. On any exception the book's gc runs; the
	 * cells-changed notice is always sent.
	 */
	public void copyCells(CellRange destRegion, Sheet srcSheet, CellRange srcRegion,
						  Sheet fixupSheet, short mask, boolean fillTarget, short paste,
						  ActionRecorder fixupContext)
	throws F1Exception
	{
		SheetImpl sourceSheet = (SheetImpl) srcSheet;
		SheetImpl fixupSource = (SheetImpl) fixupSheet;
		boolean pasteAll = (paste & 1) != 0;
		if (pasteAll)
			paste |= 2;	// pasting everything always pastes values too
		boolean pasteValues = (paste & 2) != 0;
		boolean pasteFormats = (paste & 4) != 0;
		CopyContext copyInfo = sourceSheet.book.copyTables(this, sourceSheet);
		boolean finished = false;
		try
		{
			// a single target cell is expanded to the size of the source
			if (destRegion.colCount() == 1 && destRegion.rowCount() == 1 && fillTarget)
			{
				int lastRow = destRegion.firstCol + srcRegion.colCount() - 1;
				if (lastRow > 1073741823)
					lastRow = 1073741823;
				destRegion.setLastCol(lastRow);
				int lastCol = destRegion.firstRow + srcRegion.rowCount() - 1;
				if (lastCol > 32767)
					lastCol = 32767;
				destRegion.setLastRow(lastCol);
			}
			// colCount counts rows and rowCount columns, matching the crossed field names.
			int destRows = destRegion.colCount();
			int destCols = destRegion.rowCount();
			int srcRows = srcRegion.colCount();
			int srcCols = srcRegion.rowCount();
			// Stored for resolveFormula, which clips array formulas to these areas.
			sourceRange.assignFrom(srcRegion);
			targetRange.assignFrom(destRegion);
			// Protection is checked on the final area before anything changes.
			checkProtection(destRegion.firstCol, destRegion.firstRow, destRegion.lastCol, destRegion.lastRow, mask);
			if (pasteFormats)
			{
				removeMergedIn(destRegion.firstCol, destRegion.firstRow, destRegion.lastCol, destRegion.lastRow);
				removeFormatsIn(destRegion.firstCol, destRegion.firstRow, destRegion.lastCol, destRegion.lastRow);
			}
			notifyCellsChanged();
			refreshRows(destRegion.firstCol, destRegion.lastCol, false, true);

			// skip trailing rows that are empty in both source and target
			int rowsToCopy = destRows;
			// Only when the sizes match, since tiling needs every row. Example: source rows 0..9
			// on a sheet of 6 rows leaves 9 - 5 = 4 empty rows; destination rows 20..29 on a sheet
			// of 25 rows leaves 29 - 24 = 5; the smaller, 4, is cut, so 6 rows are copied.
			if (rowsToCopy == srcRows)
			{
				int min = Math.min(srcRegion.lastCol - (sourceSheet.size - 1), destRegion.lastCol - (size - 1));
				if (min > 0)
					rowsToCopy -= min;
			}
			if (rowsToCopy > 0)
				ensureRow(destRegion.firstCol + rowsToCopy - 1, true);

			CalcEngine calcEngine = book.cache.getCalcEngine();
			for (int rowOffset = 0; rowOffset < rowsToCopy; rowOffset++)
			{
				// Example: a 2-row source over a 5-row target reads source rows first, first+1,
				// first, first+1, first.
				int srcRow = srcRegion.firstCol + rowOffset % srcRows;
				CellColumn srcRowData = srcRow < sourceSheet.size ? sourceSheet.rows[srcRow] : null;
				int destRow = destRegion.firstCol + rowOffset;
				CellColumn destRowData = getOrCreateRow(destRow);

				int colsToCopy = destCols;
				// The same trailing trim, per row, for columns empty in both source and
				// destination rows.
				if (colsToCopy == srcCols)
				{
					int min = Math.min(srcRegion.lastRow - ((srcRowData != null ? srcRowData.size : 0) - 1),
									   destRegion.lastRow - (destRowData.size - 1));
					if (min > 0)
						colsToCopy -= min;
				}
				if (colsToCopy > 0)
					destRowData.ensureIndexWithFlag(destRegion.firstRow + colsToCopy - 1, true);

				for (int colOffset = 0; colOffset < colsToCopy; colOffset++)
				{
					int srcCol = srcRegion.firstRow + colOffset % srcCols;
					Cell srcCell = srcRowData != null ? srcCol < srcRowData.size ? srcRowData.cells[srcCol] : null : null;
					int destCol = destRegion.firstRow + colOffset;
					Cell destCell = destRowData.cells[destCol];
					CellFormat2 oldFormat = destCell != null ? destCell.format : book.getDefaultFormat();
					CellFormat2 newFormat = oldFormat;
					TextStyle textStyle = null;
					if (pasteFormats)
					{
						newFormat = sourceSheet.book.getDefaultFormat();
						if (srcCell != null)
						{
							newFormat = srcCell.format;
							// The wrap flag is read here as membership in a merged range, which is
							// looked up for it; the range is recreated at the destination only
							// from its top left cell and trimmed to the destination area.
							if (newFormat.wrap)
							{
								CellRange merged = sourceSheet.findMergedRange(srcRow, srcCol);
								if (srcRow == merged.firstCol && srcCol == merged.firstRow)
								{
									CellRange copied = new CellRange(destRow, destCol,
																	 destRow + merged.colCount() - 1,
																	 destCol + merged.rowCount() - 1);
									copied.intersectWith(destRegion);
									rangeList.add(copied);
								}
							}
							if (pasteValues)
								textStyle = srcCell.getStyleList();
						}
						// Within one book the format is found in, or added to, fromBook's format
						// table through the copy context.
						if (copyInfo.isSameBook())
							newFormat = (CellFormat2) copyInfo.fromBook.formats.findOrAdd(newFormat, copyInfo);
					}

					boolean srcIsFormula = srcCell != null && (srcCell.flags & 0x1000) != 0;
					boolean destIsFormula = destCell != null && (destCell.flags & 0x1000) != 0;
					// The kind the destination cell must end up as: with paste-all it follows the
					// source, with values only it is a plain value, otherwise the destination
					// keeps its kind.
					boolean wantFormula = pasteAll ? srcIsFormula : pasteValues ? false : destIsFormula;
					// Work is needed when a formula is pasted, the cell kind changes, the format
					// changes, or a non-empty value is pasted.
					if (pasteAll && srcIsFormula || destIsFormula != wantFormula
							|| pasteFormats && oldFormat != newFormat
							|| pasteValues && srcCell != null && ((FormatSample) srcCell).type != 0)
					{
						// Same kind: the existing cell is updated in place and keeps its identity.
						if (destCell != null && destIsFormula == wantFormula)
						{
							if (pasteAll && srcIsFormula)
								destCell.setView(resolveFormula(destRow, destCol, srcCell, copyInfo));
							if (pasteFormats)
								destCell.setFormat(newFormat);
							if (pasteValues)
							{
								if (srcCell != null)
								{
									destCell.assignFrom(srcCell);
									if (textStyle != null)
										destCell.copyStyle(textStyle, copyInfo);
								}
								else
									destCell.clearValue();
							}
						}
						else
						{
							// the cell kind changes, so a new cell replaces the old one
							Cell cell = wantFormula
									? calcEngine.getFormulaCell(this, destRow, destCol,
																resolveFormula(destRow, destCol, srcCell, copyInfo))
									: calcEngine.getCell(this, destRow, destCol);
							cell.setFormat(pasteFormats ? newFormat : oldFormat);
							if (pasteValues)
							{
								if (srcCell != null)
								{
									cell.assignFrom(srcCell);
									if (textStyle != null)
										cell.copyStyle(textStyle, copyInfo);
								}
							}
							else if (destCell != null)
								cell.assignFrom(destCell);
							destCell = cell;
							destRowData.cells[destCol] = cell;
						}
						// A plain cell left empty with the default format is removed, keeping rows
						// sparse.
						if (destCell != null && ((FormatSample) destCell).type == 0 && (destCell.flags & 0x1000) == 0
								&& destCell.format == book.getDefaultFormat())
							destRowData.cells[destCol] = null;
					}
					else if (destCell != null)
					{
						// With paste 7 an empty source position empties the destination slot
						// outright; otherwise only what is pasted gets reset.
						if (srcCell == null)
						{
							if (paste == 7)
							{
								destRowData.cells[destCol] = null;
								continue;
							}
							if (pasteFormats)
								destCell.setFormat(book.getDefaultFormat());
						}
						if (pasteValues)
							destCell.clearValue();
						boolean empty = ((FormatSample) destCell).type == 0 && destCell.format == book.getDefaultFormat();
						if ((destCell.flags & 0x1000) != 0)
						{
							if (pasteAll)
							{
								if (empty)
									destRowData.cells[destCol] = null;
								else
								{
									Cell cell = calcEngine.getCell(this, destRow, destCol);
									cell.setFormat(destCell.format);
									cell.assignFrom(destCell);
									destRowData.cells[destCol] = cell;
								}
							}
						}
						else if (empty)
							destRowData.cells[destCol] = null;
					}
				}
				// Trims the row after its cells have changed.
				shrinkAt(destRow);
			}
			super.shrink();

			// Conditional format sets touching the source area are carried over. A set whose
			// coverage of the source is one rectangle equal to the whole source is applied to the
			// whole destination at once; otherwise its covered part is offset onto each tile of
			// the destination and clipped there. On the same sheet the set itself is extended;
			// elsewhere applyFormats finds or makes a matching set.
			if (pasteFormats)
			{
				RectRegion clipped = null;
				RectRegion tiled = null;
				for (int i = 0; i < sourceSheet.getFormatSetCount(); i++)
				{
					CondFormatSet formatSet = sourceSheet.getFormatSet(i);
					// RectRegion takes the column first with exclusive far edges, hence firstRow
					// first and the +1s.
					if (formatSet.shadingStyles.overlaps(srcRegion.firstRow, srcRegion.firstCol,
													 srcRegion.lastRow + 1, srcRegion.lastCol + 1))
					{
						if (clipped == null)
							clipped = new RectRegion();
						clipped.set(srcRegion.firstRow, srcRegion.firstCol, srcRegion.lastRow + 1, srcRegion.lastCol + 1);
						clipped.intersect(formatSet.shadingStyles);
						CondFormatSet targetSet = sourceSheet == this ? formatSet : null;
						if (clipped.getCount() == 1)
						{
							Bounds bounds = clipped.get(0);
							if (srcRegion.firstCol == bounds.top && srcRegion.firstRow == bounds.left
									&& srcRegion.lastCol + 1 == bounds.bottom && srcRegion.lastRow + 1 == bounds.right)
							{
								clipped.set(destRegion.firstRow, destRegion.firstCol,
											destRegion.lastRow + 1, destRegion.lastCol + 1);
								applyFormats(targetSet, formatSet.formats, null, clipped, copyInfo);
								continue;
							}
						}
						// repeat the source regions over the whole target
						for (int row = destRegion.firstCol; row <= destRegion.lastCol; row += srcRows)
						{
							int lastRow = row + srcRows - 1;
							if (lastRow > destRegion.lastCol)
								lastRow = destRegion.lastCol;
							for (int col = destRegion.firstRow; col <= destRegion.lastRow; col += srcCols)
							{
								int lastCol = col + srcCols - 1;
								if (lastCol > destRegion.lastRow)
									lastCol = destRegion.lastRow;
								if (tiled == null)
									tiled = new RectRegion();
								tiled.copyFrom(clipped);
								tiled.offset(col - srcRegion.firstRow, row - srcRegion.firstCol);
								tiled.clip(col, row, lastCol + 1, lastRow + 1);
								applyFormats(targetSet, formatSet.formats, null, tiled, copyInfo);
							}
						}
					}
				}
			}

			int layoutChanges = 0;
			// Whole rows copied onto whole rows also copy row spans (when formats are pasted) and
			// row texts, cycling the source rows; columns likewise. layoutChanges counts which
			// applied, and only both together copy the corner text.
			if (srcRegion.isFullRows() && destRegion.isFullRows())
			{
				if (pasteFormats)
					rowInfo.copyRange(destRegion.firstCol, destRegion.colCount(),
									 srcRegion.firstCol, srcRegion.colCount(), sourceSheet.rowInfo, copyInfo);
				if (pasteValues)
					rowTexts.copyCyclic(destRegion.firstCol, destRegion.lastCol, sourceSheet.rowTexts,
									  srcRegion.firstCol, srcRegion.colCount());
				layoutChanges++;
			}
			if (srcRegion.isFullColumns() && destRegion.isFullColumns())
			{
				if (pasteFormats)
					colInfo.copyRange(destRegion.firstRow, destRegion.rowCount(),
									 srcRegion.firstRow, srcRegion.rowCount(), sourceSheet.colInfo, copyInfo);
				if (pasteValues)
					colTexts.copyCyclic(destRegion.firstRow, destRegion.lastRow, sourceSheet.colTexts,
									  srcRegion.firstRow, srcRegion.rowCount());
				layoutChanges++;
			}
			if (layoutChanges != 0)
			{
				refreshLayout(false, true);
				if (pasteValues && layoutChanges == 2)
					setTopLeftText(sourceSheet.getTopLeftText());
			}

			// Formula references into the source area on the fixup sheet are mapped onto the
			// destination area by the calc engine.
			if ((pasteValues || pasteAll) && fixupSource != null && calcEngine != null)
			{
				calcEngine.fixup(fixupSource.book, fixupSource.sheetNumber, srcRegion.firstCol, srcRegion.firstRow,
								 fixupSource.sheetNumber, srcRegion.lastCol, srcRegion.lastRow,
								 book, sheetNumber, destRegion.firstCol, destRegion.firstRow,
								 sheetNumber, destRegion.lastCol, destRegion.lastRow, 6, fixupContext);
			}
			finished = true;
		}
		finally
		{
			// On failure the book's gc runs before the exception carries on.
			if (!finished)
				book.gc(true, false);
			notifyCellsChanged();
		}
	}

	// copies the sheet level settings that the other copy steps leave out
	public void copyProperties(SheetImpl srcSheet, CopyContext copyInfo)
	throws F1Exception
	{
		hiddenState = srcSheet.hiddenState;
		enableProtection = srcSheet.enableProtection;
		sheetFormat = srcSheet.sheetFormat;
		rowFormat = srcSheet.rowFormat;
		colFormat = srcSheet.colFormat;
	}

	/**
	 * Resizes cellData to the area and copies each cell's value into the grid's own FormatSample
	 * objects; positions without a cell become empty (type 0, number 0.0), so nothing from an
	 * earlier fill is left behind.
	 */
	public void fillCellGrid(int startRow, int startCol, int endRow,
							 int endCol, CellGrid cellData)
	{
		int rowCount = endRow - startRow + 1;
		int colCount = endCol - startCol + 1;
		cellData.resize(rowCount, colCount);
		for (int r = 0; r < rowCount; r++)
		{
			int row = startRow + r;
			CellColumn rowData = row < size ? rows[row] : null;
			FormatSample[] values = cellData.getRow(r);
			for (int c = 0; c < colCount; c++)
			{
				Cell cell;
				if (rowData != null)
				{
					int col = startCol + c;
					cell = col < rowData.size ? rowData.cells[col] : null;
				}
				else
					cell = null;
				if (cell != null)
					values[c].assignFrom(cell);
				else
				{
					FormatSample value = values[c];
					value.type = 0;
					value.number = 0.0;
				}
			}
		}
	}

	// puts the format into empty cells only
	void fillFormat(int startRow, int startCol, int endRow,
					int endCol, CellFormat2 format)
	throws F1Exception
	{
		// The list and each row are grown before storing, since cells are written straight into
		// the row's item array.
		ensureRow(endRow);
		for (int row = startRow; row <= endRow; row++)
		{
			CellColumn rowData = getOrCreateRow(row);
			rowData.ensureIndex(endCol);
			for (int col = startCol; col <= endCol; col++)
			{
				if ((col < rowData.size ? rowData.cells[col] : null) == null)
				{
					Cell cell = new Cell(this, format);
					((ObjArrayList) rowData).items[col] = cell;
				}
			}
		}
	}

	/**
	 * Creates, prepares and appends a drawing object with a fresh id. Error 36 when the list is
	 * full, 37 when the type yields no object, and on a sheet of type 1 error 1 unless this is its
	 * first object and of type 5.
	 */
	GRObject createObject(short type) throws F1Exception
	{
		if (grObjects.isFull())
			throw new F1Exception((short) 36);
		if (sheetType == 1 && (getFirstGRObject() != null || type != 5))
			throw new F1Exception((short) 1);
		GRObject grObject = GRObject.create(type, this);
		if (grObject == null)
			throw new F1Exception((short) 37);
		grObject.prepare();
		grObject.objectId = grObjects.allocateId();
		grObjects.append(grObject);
		return grObject;
	}

	void clearRow(int row)
	{
		if (row <= size - 1 && (row < size ? rows[row] : null) != null)
			setRow(row, null);
	}

	/**
	 * Stores what was typed in a cell. A leading '=' makes a formula, refused with error 1 when
	 * the cell has a validation rule; otherwise the text is parsed as a value unless quoted with a
	 * leading apostrophe or the cell's format type is 8. With a rule, the stored entry is checked,
	 * and a refused entry is undone and book.fillCellFormat decides what happens next. The
	 * borrowed TextCursor is freed on normal return.
	 */
	public void setEntryInternal(ChangeTracker tracker, BorderFormat options,
								 int row, int col, TextBuffer entry)
	throws F1Exception
	{
		BookImpl book = this.book;
		boolean textFormat = getFormatType(row, col) == 8;
		TextCursor parser = book.group.allocRefFrom(entry);
		// The fill of the cell's effective format holds the validation rule; parsed being non-null
		// means a rule exists.
		FormulaHolder validation = formatOf(getCell(row, col), row, col, 0).fill;
		if (!textFormat && parser.matchChar('='))
		{
			if (validation.parsed != null)
			{
				RscBase resources = Resources.getResources(getBook().getGroup(), options.m_lcidUI);
				// The rule's own text is the message when it has one, else resource text 37.
				throw new F1Exception((short) 1, validation.text != null && validation.text.length() != 0
						? validation.text : resources.getPlainText(37));
			}
			setFormula(row, col, false, parser, book.getGroup().getFormatInfo());
			// A formula cell drops any rich text style it had.
			rows[row].cells[col].setStyle((TextStyle) null);
			book.group.freeRef(parser);
			return;
		}

		boolean firstTry = true;
		Cell cell;
		entryLoop:
		while (true)
		{
			boolean quoted = parser.matchChar('\'');
			// Entries over 32767 characters give error 25.
			if (parser.remaining() > 32767)
				throw new F1Exception((short) 25);
			// With a validation rule the old value is kept, so a refused entry can be undone even
			// when the cell is updated in place.
			Cell before = firstTry && validation.parsed != null ? getCell(row, col) : null;
			FormatSample beforeValue = null;
			if (before != null && (before.flags & 0x1000) == 0)
			{
				beforeValue = new FormatSample();
				beforeValue.assignFrom(before);
			}
			// With keepReferenced set, a referenced cell is parked in pendingCell and a new cell
			// takes the slot; displaced keeps it so it can be put back.
			cell = getCellForUpdate(row, col, true, true, true, false);
			Cell displaced = pendingCell;
			pendingCell = null;
			CellStyle oldStyle = cell.format.border;
			parseResult[0] = -1;
			if (!quoted && !textFormat && cell.parseText(book.group, parser, parseResult))
			{
				short styleIndex = parseResult[0];
				// A parsed value may suggest a number format; it is applied only when its type
				// differs from the current one and the two are not both date formats, so typing a
				// date into a cell already formatted as a date keeps that format.
				if (styleIndex >= 0)
				{
					// the parsed value suggests a named style
					CellStyle newStyle = book.getNumberFormatAt(styleIndex);
					if (newStyle != oldStyle && newStyle.getType() != oldStyle.getType()
							&& (!newStyle.isDate() || !oldStyle.isDate()))
						setStyle(new CellRange(row, col, row, col), newStyle);
				}
			}
			else
			{
				cell.setFromCursor(parser);
				cell.setStyle(entry.getPainter());
			}
			CellFormat2 format = cell.format;
			// The format's shrink flag records whether the entry was quoted; getEntryText puts the
			// apostrophe back from it. Flipping it means cloning and interning the format rather
			// than changing a shared one. Example: entering 'abc into a cell whose format has
			// shrink false gives it a copy with shrink true.
			if (format.shrink != quoted)
			{
				CellFormat2 copy = (CellFormat2) format.clone(BookImpl.sharedCopyContext);
				copy.shrink = quoted;
				cell.format = (CellFormat2) book.internFormat(copy);
			}
			// Without a rule, or on a retry that skips the rule, the stored entry stands.
			if (!firstTry || validation.parsed == null)
				break;

			// check the data validation rule
			TextBuffer message = new TextBuffer(validation.text);
			// A text result becomes the refusal message; any other result passes only when true.
			Operand result = book.cache.getCalcEngine().evaluate(validation.parsed, this, row, col, true);
			boolean valid = false;
			if (result.isText())
				result.readInto(message);
			else
				valid = result.isTrue();
			if (valid)
				break;

			// restore the previous cell and ask what to do
			CellColumn rowData = row < size ? rows[row] : null;
			// A cell changed in place gets its saved value back and is then the one to restore.
			if (displaced == null && beforeValue != null)
			{
				// updated in place: put the old value back into the same cell
				cell.assignFrom(beforeValue);
				displaced = cell;
			}
			rowData.clearAt(col);
			rowData.set(col, displaced);
			ColoredText saved = new ColoredText(entry, entry.getPainter());
			// fillCellFormat receives the refused text and the message and returns the action; if
			// the text comes back changed, its painter is dropped, and any retry uses the new
			// text.
			short action = book.fillCellFormat(this, row, col, (short) 1, saved, message);
			if (!saved.contentEquals(entry))
				saved.setPainter((TextStyle) null);
			entry = saved;
			parser.useBuffer(saved);
			// Actions 0 and 1 end in error 42, action 1 after showing the message through the
			// tracker (resource 38 with the rule's formula when the message is empty); 2 retries
			// with the rule skipped; 3 retries and checks again; any other value leaves the loop
			// with the previous cell restored.
			switch (action)
			{
			case 0:
				break;
			case 1:
				if (message.length() == 0)
					message.setString(Resources.getResources(getBook().getGroup(), options.m_lcidUI)
							.formatWithOneArg(38, validation.unparseFormula(book, row, col, book.getGroup().getFormatInfo())));
				if (tracker != null)
					tracker.showMessage(message.toString());
				break;
			case 2:
				firstTry = false;
				continue;
			case 3:
				continue;
			default:
				break entryLoop;
			}
			throw new F1Exception((short) 42);
		}
		// With precision as displayed, the number format is applied to the stored value.
		if (book.isPrecisionAsDisplayed())
			cell.format.border.applyFormat(book.group, cell);
		book.group.freeRef(parser);
	}

	public void setArrayEntry(ChangeTracker tracker, int startRow, int startCol,
							  int endRow, int endCol, TextBuffer entry)
	throws F1Exception
	{
		TextCursor parser = book.group.allocRefFrom(entry);
		// Only text starting with '=' stores anything; other text leaves the area unchanged.
		if (parser.matchChar('='))
			setArrayFormula(startRow, startCol, endRow, endCol, parser, book.getGroup().getFormatInfo());
		book.group.freeRef(parser);
	}

	boolean nameEquals(String name)
	{
		return this.name.equalsIgnoreCase(name);
	}

	public RangeRef getActiveRange()
	{
		// The returned reference wraps the shared activeRange, recomputed on each call.
		updateRange(activeRange);
		return new RangeRef(activeRange, this);
	}

	public void updateRange(CellRange range)
	{
		updateRange(range, false);
	}

	/**
	 * Sets range to the bounding box of stored cells: of every non-null slot when dataOnly is
	 * false, or of the used cells reported by lastUsedIndex and firstUsedIndex when true. It
	 * starts from bounds past the largest indexes and -1 so any found row replaces them; with
	 * nothing found all four become -1. Example: rows 2 and 5 with slots 1..3 and 0..4 give rows
	 * 2..5 and columns 0..4.
	 */
	public void updateRange(CellRange range, boolean dataOnly)
	{
		range.setBounds(1073741824, 32768, -1, -1);
		int lastRow = size - 1;
		if (lastRow >= 0)
		{
			for (int row = firstNonNullIndex(); row <= lastRow; row++)
			{
				CellColumn rowData = rows[row];
				if (rowData != null)
				{
					int lastCol;
					int firstCol;
					if (!dataOnly)
					{
						lastCol = rowData.size - 1;
						if (lastCol == -1)
							continue;
						firstCol = rowData.firstNonNullIndex();
					}
					else
					{
						lastCol = rowData.lastUsedIndex();
						if (lastCol == -1)
							continue;
						firstCol = rowData.firstUsedIndex();
					}
					if (firstCol < range.firstRow)
						range.setFirstRow(firstCol);
					if (lastCol > range.lastRow)
						range.setLastRow(lastCol);
					if (row < range.firstCol)
						range.setFirstCol(row);
					if (row > range.lastCol)
						range.setLastCol(row);
				}
			}
		}
		if (range.firstRow > range.lastRow)
			range.setBounds(-1, -1, -1, -1);
	}

	public Book getBook()
	{
		return book;
	}

	/**
	 * Returns null for every position past the stored rows or past a row's slots.
	 */
	public Cell getCell(int row, int col)
	{
		if (row < size)
		{
			CellColumn rowData = rows[row];
			if (rowData != null)
			{
				if (col < rowData.size)
					return rowData.cells[col];
				return null;
			}
		}
		return null;
	}

	/**
	 * Writes the text to edit for a cell: a formula as '=' plus its text, in braces when asked and
	 * the cell is an array; text with its quoting apostrophe; a date-formatted number as date and,
	 * when needed, time; anything else as formatted. A cell whose format hides formulas gives
	 * nothing on a protected sheet.
	 */
	public void getEntryText(int row, int col, boolean withArrayBraces, TextBuffer output)
	{
		boolean savedMode = lotusEvaluation;
		lotusEvaluation = false;
		try
		{
			Cell cell = getCell(row, col);
			output.clear();
			if (cell != null)
			{
				CellFormat2 format = cell.format;
				// hidden cells on a protected sheet show no entry
				if (!format.hiddenFormula || !isEnableProtection())
				{
					if ((cell.flags & 0x1000) != 0)
					{
						output.append3('=');
						output.appendBuffer(formulaText(cell, row, col, book.getGroup().getFormatInfo()));
						if (withArrayBraces && cell.isArray())
						{
							output.insertChar('{', 0);
							output.append3('}');
						}
					}
					else if (((FormatSample) cell).type == 2)
					{
						if (format.shrink)
							output.append3('\'');
						output.appendBuffer(((FormatSample) cell).text);
					}
					else
					{
						if (((FormatSample) cell).type == 1)
						{
							CellStyle style = format.border;
							// dates are entered as date and, if needed, time
							if (style.isDate())
							{
								ResettableCharBuffer dateText = new ResettableCharBuffer();
								dateText.resetState();
								double value = ((FormatSample) cell).number;
								// The date part is written only for values from 1.0 up to, not
								// including, 2958466, using number format 14.
								if (value >= 1.0 && value < 2958466.0)
								{
									book.getNumberFormatAt(14).formatValue(book.group, cell, dateText);
									output.appendBuffer(dateText);
								}
								// Time is shown when the style has a time part or the value has a
								// fraction. Example: 3.5 in a date-only format gets date and time,
								// 3.0 only the date.
								boolean showTime = style.hasTime();
								if (!showTime)
								{
									double time = ((FormatSample) cell).number;
									showTime = time >= 0.0 && time < 2958466.0 && Math.floor(time) < time;
								}
								if (showTime)
								{
									// Number format 19 for twelve-hour clocks, 21 otherwise,
									// separated from the date by a space.
									book.getNumberFormatAt(book.getGroup().getNumberInfo().twelveHour ? 19 : 21)
											.formatValue(book.group, cell, dateText);
									if (output.length() != 0)
										output.append3(' ');
									output.appendBuffer(dateText);
								}
							}
						}
						// Anything not written above, such as a date value whose parts were both
						// skipped, falls back to the cell's formatted text.
						if (output.length() == 0)
							cell.formatTo(output, book.group);
					}
				}
			}
		}
		finally
		{
			lotusEvaluation = savedMode;
		}
	}

	public String getRangeText(int startRow, int startCol,
							   int endRow, int endCol, boolean asDisplayed)
	{
		TextBuffer buffer = new TextBuffer(256);
		try
		{
			// The buffer path of writeText gives tab-separated, newline-ended lines; the encoding
			// is read only when writing to a stream.
			writeText(startRow, startCol, endRow, endCol, asDisplayed, null, buffer, (short) 1200);
		}
		catch (IOException e)
		{
		}
		return buffer.toString();
	}

	public CellFormat2 getColFormat()
	{
		return colFormat;
	}

	public RowInfo getColInfo(int col)
	{
		return colInfo.endUpdate(col);
	}

	public int getColOutlineLevel(int col)
	{
		return colInfo.getLevel(col);
	}

	public short getColOutlineType(int col)
	{
		return colInfo.getOutlineState(col);
	}

	public String getColText(int col)
	{
		return colTexts.endUpdate(col);
	}

	public int getColWidth(int col)
	{
		return colInfo.getSizeAt(col);
	}

	// returns the index of the single format set covering the range, -1 for none, -2 for several
	public int findCondFormat(int startRow, int startCol, int endRow, int endCol)
	{
		// -1 while no set has been found; a second set meeting the area, or one that only partly
		// covers it, returns -2 at once.
		int match = -1;
		int i = getFormatSetCount();
		sets:
		while (i-- > 0)
		{
			CondFormatSet formatSet = getFormatSet(i);
			if (formatSet.borderStyles.intersects(startCol, startRow, endCol + 1, endRow + 1))
			{
				int r = formatSet.shadingStyles.getCount();
				Bounds region;
				do
				{
					if (r-- <= 0)
						continue sets;
					region = formatSet.shadingStyles.get(r);
				}
				while (!region.intersects(startCol, startRow, endCol + 1, endRow + 1));
				// Only the first intersecting rectangle found from the end is tested for holding
				// both corners. Example: one set covering rows 0..9, columns 0..3 and an area of
				// rows 2..3, column 1 gives that set's index.
				if (match == -1 && region.contains(startCol, startRow) && region.contains(endCol, endRow))
				{
					match = i;
					continue;
				}
				return -2;
			}
		}
		return match;
	}

	public CondFormatSet getFormatSet(int index)
	{
		ObjArrayList list = condFormatList;
		// An index past the end gives null.
		return (CondFormatSet) (index >= list.size ? null : list.items[index]);
	}

	public int getFormatSetCount()
	{
		return condFormatList.size;
	}

	/**
	 * Reports conditional formats for a selection: clones of one set's formats when findCondFormat
	 * keeps finding the same set, an empty array when none applies, and one placeholder condition
	 * of type 0, operator 0 when the ranges disagree. Returning clones lets callers edit the
	 * result without touching the sheet.
	 */
	public ConditionalFormat[] getConditionalFormats(CellRange[] ranges)
	{
		int matchIndex = -1;
		for (int i = 0; i < ranges.length; i++)
		{
			CellRange temp = ranges[i];
			int result = findCondFormat(temp.firstCol, temp.firstRow, temp.lastCol, temp.lastRow);
			if (result == -2 || result != -1 && matchIndex != -1 && result != matchIndex)
			{
				matchIndex = -2;
				break;
			}
			matchIndex = result;
		}
		if (matchIndex >= 0)
		{
			ConditionalFormat[] source = getFormatSet(matchIndex).formats;
			ConditionalFormat[] newFormats = new ConditionalFormat[source.length];
			for (int i = 0; i < newFormats.length; i++)
				newFormats[i] = (ConditionalFormat) source[i].clone(BookImpl.sharedCopyContext);
			return newFormats;
		}
		if (matchIndex == -1)
			return new ConditionalFormat[0];

		// the ranges have differing formats
		ConditionalFormat formatCondition = new ConditionalFormat(this);
		formatCondition.type = 0;
		formatCondition.operator = 0;
		ConditionalFormat[] newSource = new ConditionalFormat[1];
		newSource[0] = formatCondition;
		return newSource;
	}

	public DataRangeCollection getDataRanges()
	{
		return dataRanges;
	}

	public int layoutViewInfo(SheetOptions options)
	{
		return new HeaderSizer(this, options, options, false, book.getFirstPaintContext()).zoomFactor;
	}

	public int getDefaultColWidth()
	{
		return colInfo.getSize();
	}

	public int getDefaultRowHeight()
	{
		return rowInfo.getSize();
	}

	public String getEntry(int row, int col)
	{
		getEntryText(row, col, true, (TextBuffer) textBuffer);
		return textBuffer.toString();
	}

	public String getEntry(String location)
	throws F1Exception
	{
		// The location is evaluated in this sheet's context, so a reference can point at another
		// sheet; the lookup is cleared in finally even when reading fails.
		resolveLookup(location);
		try
		{
			return lookupSheet.getEntry(lookupRow, lookupCol);
		}
		finally
		{
			clearLookup();
		}
	}

	public GRObject getFirstGRObject()
	{
		// Objects marked deleted stay linked and are skipped here.
		GRObject head = grObjects.first;
		while (head != null && head.m_bDeleted)
			head = head.nextObject;
		return head;
	}

	public String getFormattedText(int row, int col)
	throws F1Exception
	{
		getFormattedText(row, col, true, textBuffer);
		return textBuffer.toString();
	}

	public void getFormattedText(int row, int col, boolean resolve, ResettableCharBuffer output)
	{
		output.clear();
		Cell cell = getCell(row, col);
		if (cell != null)
		{
			// With resolve set, a formula cell triggers recalculation, if enabled, before it is
			// formatted.
			if (resolve && (cell.flags & 0x1000) != 0)
				book.checkRecalcIfEnabled(true);
			cell.formatTo(output, book.group);
		}
	}

	public String getFormula(int row, int col)
	throws F1Exception
	{
		return getFormula(row, col, book.getGroup().getFormatInfo(536870912));
	}

	public String getFormula(int row, int col, BorderFormat options)
	{
		Cell cell = getCell(row, col);
		if (cell != null && (cell.flags & 0x1000) != 0)
			return formulaText(cell, row, col, options).toString();
		return "";
	}

	public GRObjectIterator getObjectIterator()
	{
		// The book's one iterator is pointed at this sheet's objects and returned, so a later call
		// for any sheet of the book retargets it.
		book.objectIterator.source = grObjects;
		return book.objectIterator;
	}

	public GRObject getGRObject(int index)
	{
		// Looks up by object id, while getObject counts positions along the list.
		return grObjects.findById(index);
	}

	public GRObject getGRObject(String name)
	{
		return grObjects.findByName(name);
	}

	public int getObjectCount()
	{
		int count = 0;
		// Counts every linked object, including those marked deleted.
		for (GRObject object = grObjects.first; object != null; object = object.nextObject)
			count++;
		return count;
	}

	public GRObject getObject(int index)
	{
		GRObject object = grObjects.first;
		while (object != null && index-- > 0)
			object = object.nextObject;
		return object;
	}

	/**
	 * Takes the object's controls out of the views that show them.
	 */
	void closeObject(GRObject grObject)
	{
		for (ControlBinding peer = grObject.entries; peer != null; peer = peer.nextEntry)
			peer.detach();
	}

	public int getHeaderHeight()
	{
		return rowInfo.getDefaultLevel();
	}

	public int getHeaderWidth()
	{
		return colInfo.getDefaultLevel();
	}

	public short getHiddenState()
	{
		return hiddenState;
	}

	public int getLastCol()
	{
		updateRange(activeRange);
		// activeRange.lastRow holds the last column; -1 when the sheet has no cells.
		return activeRange.lastRow;
	}

	public int getLastColForRow(int row)
	{
		ObjArrayList rowData = row < size ? rows[row] : null;
		if (rowData == null)
			return -1;
		return rowData.size - 1;
	}

	public int getLastDataCol()
	{
		updateRange(activeRange, true);
		return activeRange.lastRow;
	}

	public int getLastDataColForRow(int row)
	{
		CellColumn rowData = row < size ? rows[row] : null;
		if (rowData == null)
			return -1;
		return rowData.lastUsedIndex();
	}

	public int getLastDataRow()
	{
		updateRange(activeRange, true);
		return activeRange.lastCol;
	}

	public int getLastRow()
	{
		updateRange(activeRange);
		return activeRange.lastCol;
	}

	// evaluates a single cell reference given as text
	void resolveLookup(String location)
	throws F1Exception
	{
		// Evaluates the text as a formula at (0, 0) of this sheet; only a cell, or a one-by-one
		// range, that names a sheet is accepted, else error 2.
		Operand result = book.calcEngine().evaluate(location, this, 0, 0, false, book.getGroup().getFormatInfo());
		if (!result.isCell() && (!result.isRange() || result.getRowCount() != 1 || result.getColCount() != 1)
				|| result.getSheet() == null)
			throw new F1Exception((short) 2);
		lookupSheet = result.getSheet();
		lookupRow = result.getRow1();
		lookupCol = result.getCol1();
	}

	public void lockBook()
	{
		book.getLock();
	}

	public boolean getLogical(int row, int col)
	throws F1Exception
	{
		return getLogical(row, col, true);
	}

	public boolean getLogical(int row, int col, boolean resolve)
	{
		Cell cell = getCell(row, col);
		boolean result = false;
		if (cell != null)
		{
			if (resolve && (cell.flags & 0x1000) != 0)
				book.checkRecalcIfEnabled(true);
			result = cell.isTrue(book.group);
		}
		return result;
	}

	public CellRange getMergedRange(int index)
	{
		return (CellRange) rangeList.items[index];
	}

	/**
	 * Scans from the most recently added range; null when none holds the cell.
	 */
	public CellRange findMergedRange(int row, int col)
	{
		int i = rangeList.size;
		CellRange range;
		do
		{
			if (--i < 0)
				return null;
			range = (CellRange) rangeList.items[i];
		}
		while (!range.containsCell(row, col));
		return range;
	}

	public int getMergedRangeCount()
	{
		return rangeList.size;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Builds a default name from the resource pattern, trying numbers until no sheet has the name:
	 * charts start at 1, worksheets at sheetNumber + 1, and the number wraps from 32768 back to 1.
	 * Example: sheet number 2 first tries the pattern filled with 3.
	 */
	public String createSheetName(boolean chart)
	{
		int number = chart ? 1 : sheetNumber + 1;
		Group group = getBook().getGroup();
		String pattern = com.f1j.ss.pvt.Resources.getResources(group, group == null ? 0 : group.getLcid())
				.getPlainText(chart ? 1 : 0);
		while (true)
		{
			String result = RscBase.substitutePlaceholders(pattern, Integer.toString(number), null, null);
			// Without its text (the resource tables are blank) the pattern has no place for the
			// number, so the name is the number alone.
			if (pattern.indexOf('%') < 0)
				result = result + number;
			if (book.findSheetByName(result) == null)
				return result;
			if (++number > 32768)
				number = 1;
		}
	}

	/**
	 * Moves the cursor one step in a direction (0 left, 1 right, 2 up, 3 down; other values stay
	 * put) and then on: across empty cells to the next value, or to the end of a run of values
	 * when both start and next cell hold one. When only the next cell holds a value the cursor
	 * stops there. The result is clamped to the sheet.
	 */
	public void moveCursor(short direction, CellLocator cursor)
	{
		int rowCount = size;
		int startRow = cursor.getRow();
		int startCol = cursor.getCol();
		int rowStep = 0;
		int colStep = 0;
		switch (direction)
		{
		case 0:
			colStep = -1;
			break;
		case 1:
			colStep = 1;
			break;
		case 2:
			rowStep = -1;
			break;
		case 3:
			rowStep = 1;
			break;
		default:
			break;
		}
		boolean startHasValue = hasValue(startRow, startCol);
		int row = startRow + rowStep;
		int col = startCol + colStep;
		if (row >= 0 && row <= 1073741823 && col >= 0 && col <= 32767)
		{
			if (!hasValue(row, col))
			{
				// move to the next cell with a value
				while (true)
				{
					row += rowStep;
					col += colStep;
					if (row < 0 || row > 1073741823 || col < 0 || col > 32767 || hasValue(row, col))
						break;
					// Past the stored rows every row is empty: going down jumps straight to the
					// last row, going up jumps to rowCount so the next step lands on the last
					// stored row. Example: with 100 stored rows, moving up from row 5000 goes to
					// row 100, then row 99.
					if (row >= rowCount && rowStep != 0)
						row = rowStep < 0 ? rowCount : 1073741823;
				}
			}
			else if (startHasValue)
			{
				// move to the last cell of the block of values
				while (true)
				{
					row += rowStep;
					col += colStep;
					if (row < 0 || row > 1073741823 || col < 0 || col > 32767 || !hasValue(row, col))
						break;
					if (row >= rowCount && rowStep != 0)
						row = rowStep < 0 ? rowCount : 1073741823;
				}
				// The loop stops one step past the run's last value, so one step is undone.
				row -= rowStep;
				col -= colStep;
			}
		}
		if (row < 0)
			row = 0;
		else if (row > 1073741823)
			row = 1073741823;
		if (col < 0)
			col = 0;
		else if (col > 32767)
			col = 32767;
		cursor.moveTo(row, col);
	}

	public double getNumber(int row, int col)
	{
		return getNumber(row, col, true);
	}

	public double getNumber(int row, int col, boolean resolve)
	{
		Cell cell = getCell(row, col);
		if (cell != null)
		{
			if (resolve && (cell.flags & 0x1000) != 0)
				book.checkRecalcIfEnabled(true);
			return cell.getNumeric(book.group);
		}
		// Positions without a cell read as 0.0.
		return 0.0;
	}

	public SlotTable fillRangeInfo(SlotTable info, int[] topLeft, int[] bottomRight,
								   boolean forObj, boolean dataOnly, boolean gr)
	{
		// A null table makes a new one, so callers may pass null and use the result.
		if (info == null)
			info = new SlotTable();
		info.fill(topLeft, bottomRight, forObj, dataOnly, gr, this);
		return info;
	}

	public CellFormat2 getSelection()
	{
		return getColFormat();
	}

	public CellFormat2 getCursor()
	{
		return getRowFormat();
	}

	public CellFormat2 getActiveCell()
	{
		return getSheetFormat();
	}

	public CellFormat2 getRangeAt(int row, int col, int slot)
	{
		return getFormatAt(row, col, slot);
	}

	public CellFormat2 getRangeFrom(Cell cell, int row, int col, int slot)
	{
		return formatOf(cell, row, col, slot);
	}

	public SlotTable findRange(SlotTable table, int[] rows, int[] cols, boolean colHeaders, boolean rowHeaders,
			boolean formulas)
	{
		return fillRangeInfo(table, rows, cols, colHeaders, rowHeaders, formulas);
	}

	public HeaderFooter getPageSetup()
	{
		return getHeaderFooter();
	}

	public int getPageCount()
	{
		return getRowCount();
	}

	public void copyRangeRefs(CellRange destRegion, Sheet srcSheet, CellRange srcRegion, Sheet fixupSheet, short mask,
			boolean fillTarget, short paste)
	throws F1Exception
	{
		copyCells(destRegion, srcSheet, srcRegion, fixupSheet, mask, fillTarget, paste);
	}

	public HeaderFooter getHeaderFooter()
	{
		return pageBreaks;
	}

	/**
	 * Fills list with the ranges of the built-in defined name 6 when the sheet has it. Otherwise
	 * one range from (0, 0) to the furthest used cell or drawing object is added, or nothing when
	 * both are empty.
	 */
	public void fillUsedRange(RangeList list)
	{
		fillDataRanges(list);
		if (list.size() == 0)
		{
			CellRange range = new CellRange();
			updateRange(range);
			CellRange objectRange = new CellRange();
			grObjects.computeBounds(objectRange);
			if (!objectRange.isEmpty())
			{
				if (range.isEmpty())
					range.assignFrom(objectRange);
				else
				{
					if (objectRange.lastCol > range.lastCol)
						range.setLastCol(objectRange.lastCol);
					if (objectRange.lastRow > range.lastRow)
						range.setLastRow(objectRange.lastRow);
				}
			}
			if (!range.isEmpty())
			{
				range.setFirstRow(0);
				range.setFirstCol(0);
				list.addCopy(range);
			}
		}
	}

	public void fillDataRanges(RangeList list)
	{
		// Without the built-in name the list is cleared, so callers can test it for emptiness.
		DefinedName handler = book.findDefinedName(DefinedName.builtinName((short) 6), this);
		if (handler != null)
		{
			handler.getRanges(this, list);
			return;
		}
		list.clear();
	}

	public void fillDataRangeCached(RangeList list)
	{
		// Like fillDataRanges but with built-in name 7.
		DefinedName handler = book.findDefinedName(DefinedName.builtinName((short) 7), this);
		if (handler != null)
		{
			handler.getRanges(this, list);
			return;
		}
		list.clear();
	}

	public int getRowCount()
	{
		return size;
	}

	public CellFormat2 getRowFormat()
	{
		return rowFormat;
	}

	public int getRowHeight(int row)
	{
		return rowInfo.getSizeAt(row);
	}

	public RowInfo getRowInfo(int row)
	{
		return rowInfo.endUpdate(row);
	}

	public int getRowOutlineLevel(int row)
	{
		return rowInfo.getLevel(row);
	}

	public short getRowOutlineType(int row)
	{
		return rowInfo.getOutlineState(row);
	}

	public String getRowText(int row)
	{
		return rowTexts.endUpdate(row);
	}

	public int getSheetNumber()
	{
		return sheetNumber;
	}

	public short getSheetType()
	{
		return sheetType;
	}

	public SheetOptions getSheetOptions()
	{
		return viewInfo;
	}

	public String getText(int row, int col, boolean resolve)
	throws F1Exception
	{
		getTextInto(row, col, resolve, textBuffer);
		return textBuffer.toString();
	}

	public String getText(int row, int col)
	{
		getTextInto(row, col, true, textBuffer);
		return textBuffer.toString();
	}

	public void getTextInto(int row, int col, boolean resolve, TextBuffer output)
	{
		output.clear();
		Cell cell = getCell(row, col);
		if (cell != null)
		{
			if (resolve && (cell.flags & 0x1000) != 0)
				book.checkRecalcIfEnabled(true);
			cell.formatTo(output, book.group);
		}
	}

	// combined row and column format for an empty cell, kept in one of the scratch slots
	public CellFormat2 getFormatAt(int row, int col, int slot)
	{
		CellFormat2 rowFmt = rowInfo.endUpdate(row).format;
		CellFormat2 colFmt = colInfo.endUpdate(col).format;
		CellFormat2 format;
		// A non-default column format wins; when the row format differs from both the default and
		// the column format, the two are merged into the slot's scratch format, which is reused
		// while the same pair is asked for again. Callers share that object, so a later call on
		// the same slot with another pair changes it. Example: column format C with row format R
		// gives C merged with R; asking again for C and R returns the same object without merging.
		if (colFmt != book.getDefaultFormat())
		{
			format = colFmt;
			if (rowFmt != book.getDefaultFormat() && rowFmt != colFmt)
			{
				CellFormat2 temp = scratchFormats[slot];
				if (scratchSources[slot] == format && scratchKeys[slot] == rowFmt)
					format = temp;
				else
				{
					try
					{
						scratchSources[slot] = format;
						temp.copy(format, BookImpl.sharedCopyContext);
						scratchKeys[slot] = rowFmt;
						temp.mergeFrom(rowFmt);
						temp.reset();
						format = temp;
					}
					catch (F1Exception e)
					{
					}
				}
			}
		}
		else
			format = rowFmt;
		return format;
	}

	/**
	 * A stored cell's own format always wins over span formats.
	 */
	public CellFormat2 formatOf(Cell cell, int row, int col, int slot)
	{
		if (cell != null)
			return cell.format;
		return getFormatAt(row, col, slot);
	}

	public CellFormat2 getSheetFormat()
	{
		return sheetFormat;
	}

	public String getTopLeftText()
	{
		return topLeftText;
	}

	public short getType(int row, int col)
	{
		Cell cell = getCell(row, col);
		short result = 0;
		if (cell != null)
		{
			if ((cell.flags & 0x1000) != 0)
				book.checkRecalcIfEnabled(true);
			// Types above 4 report 0, like an empty cell.
			if (((FormatSample) cell).type == 1)
				result = 1;
			else if (((FormatSample) cell).type == 2)
				result = 2;
			else if (((FormatSample) cell).type == 3)
				result = 3;
			else if (((FormatSample) cell).type == 4)
				result = 4;
			// formulas report negative types
			if ((cell.flags & 0x1000) != 0)
				result = (short) -result;
		}
		return result;
	}

	public void getValue(int row, int col, FormatSample output)
	{
		// Copies the stored value without recalculating; positions without a cell read as empty
		// with number 0.0.
		if (row < size)
		{
			CellColumn rowData = rows[row];
			if (rowData != null)
			{
				Cell cell = col < rowData.size ? rowData.cells[col] : null;
				if (cell != null)
				{
					output.assignFrom(cell);
					return;
				}
			}
		}
		output.type = 0;
		output.number = 0.0;
	}

	public short getFormatType(int row, int col)
	{
		Cell cell = getCell(row, col);
		CellFormat2 format;
		if (cell != null)
			format = cell.format;
		else
		{
			// For an empty cell, a non-default column format is used only when its fontSet flag is
			// on; in every other case the row span's format decides. The result is the type of the
			// format's number format.
			CellFormat2 colFmt = colInfo.endUpdate(col).format;
			if (colFmt != book.getDefaultFormat())
			{
				format = colFmt;
				if (!colFmt.fontSet)
					format = rowInfo.endUpdate(row).format;
			}
			else
				format = rowInfo.endUpdate(row).format;
		}
		return format.border.getType();
	}

	public SheetOptions getViewInfo()
	{
		SheetOptions info = new SheetOptions(this);
		info.copyFrom(viewInfo);
		return info;
	}

	void ensureRow(int row) throws F1Exception
	{
		// Grows the row list so row is a valid index; existing rows are never dropped.
		if (row >= size)
			ensureSize(row + 1);
	}

	void ensureRow(int row, boolean exact) throws F1Exception
	{
		if (row >= size)
			ensureSize(row + 1);
	}

	// resets to factory settings
	void reset(boolean defaults)
	{
		resetViewDefaults();
		hiddenState = 0;
		enableProtection = false;
		colFormat = null;
		rowFormat = null;
		sheetFormat = null;
		viewInfo.reset();
		HeaderFooter setup = pageBreaks;
		Group group = book.getGroup();
		// Page setup is filled from the locale format for the group's format and UI locale ids.
		int countryCode = group.getFormatLcid();
		int localeId = group.getLcid();
		setup.initFromResources(LocaleUtil.factory.createFormat(group, countryCode, localeId));
		// A fresh default name is set; the book is marked changed and gets a range change, but no
		// sheet-list notice is sent.
		setNameInternal(createSheetName(false), true, false);
		if (viewInfo.borders.size() == 0)
			viewInfo.borders.setSingleCell(0, 0);
		// Without defaults the format fields stay null until ensureDefaultFormats runs.
		if (defaults)
			ensureDefaultFormats();
	}

	Cell getOrCreateCell(int row, int col) throws F1Exception
	{
		return getOrCreateRow(row).getOrCreateCell(this, col);
	}

	void resetViewDefaults()
	{
		// The first number given to each is the last row or column index; every row is then marked
		// dirty.
		rowInfo.setDefaults(1073741823, 255, 255, true);
		colInfo.setDefaults(32767, 2342, 1600, false);
		markDirty(0, 1073741823);
	}

	public CellColumn getOrCreateRow(int row) throws F1Exception
	{
		// ensureRow grows the list before the new row is stored through super.items, which
		// setItems keeps identical to rows.
		CellColumn rowData = row < size ? rows[row] : null;
		if (rowData == null)
		{
			rowData = new CellColumn();
			ensureRow(row);
			super.items[row] = rowData;
		}
		return rowData;
	}

	void refreshLayout(boolean outlineChanged, boolean markAll)
	{
		refreshLayout(outlineChanged, markAll, true);
	}

	/**
	 * Sends one change notice covering the whole sheet. markAll also marks every row dirty and
	 * markBook marks the book changed; outline changes add flag 8 and hint 128 to the base flag 4.
	 */
	void refreshLayout(boolean outlineChanged, boolean markAll, boolean markBook)
	{
		if (markAll)
			markDirty(0, 1073741823);
		if (markBook)
			book.markChanged(false);
		int flags = 4;
		int hints = 0;
		if (outlineChanged)
		{
			flags |= 8;
			hints = 128;
		}
		book.sendRangeChange(flags, hints, sheetNumber, 1073741823, 32767, sheetNumber, -2, -2);
	}

	void notifyCellsChanged()
	{
		// Cells replaced (a value or a formula added or removed) change the calculation order.
		if (!deferUpdates)
		{
			book.invalidateOrder();
			book.markDirty(0);
		}
	}

	void notifyValuesChanged()
	{
		// A changed value makes the book's formulas due for recalculation.
		if (!deferUpdates)
		{
			book.invalidateRecalc();
			book.markDirty(0);
		}
	}

	void markDirty(int startRow, int endRow)
	{
		// Only widens the band; a smaller range inside it changes nothing.
		if (startRow < minRow)
			minRow = startRow;
		if (endRow > maxRow)
			maxRow = endRow;
	}

	void notifySheetsChanged()
	{
		if (!deferUpdates)
			book.notifyListeners(4, 0);
	}

	public boolean isArrayFormula(int row, int col)
	{
		Cell cell = getCell(row, col);
		if (cell != null)
			return cell.isArray();
		return false;
	}

	public boolean isColHidden(int col)
	{
		// Hidden when flagged or when the width is zero.
		RowInfo info = colInfo.endUpdate(col);
		if (!info.hidden && info.height != 0)
			return false;
		return true;
	}

	public boolean isRowOutlineAtEnd()
	{
		return rowInfo.reversed;
	}

	public boolean isEnableProtection()
	{
		return enableProtection;
	}

	public boolean isLotusEvaluation()
	{
		return lotusEvaluation;
	}

	public boolean isRowSizeCustom(int row)
	{
		return rowInfo.endUpdate(row).customHeight;
	}

	/** The row is fitted to its text at the next paint (a height set by setRowHeight is not). */
	public boolean isRowHeightAutomatic(int row)
	{
		return rowInfo.endUpdate(row).heightSet;
	}

	public boolean isRowHidden(int row)
	{
		RowInfo info = rowInfo.endUpdate(row);
		if (!info.hidden && info.height != 0)
			return false;
		return true;
	}

	boolean hasValue(int row, int col)
	{
		// A cell of type 0, such as one kept only for its format, counts as no value.
		FormatSample cell = getCell(row, col);
		if (cell != null && cell.type != 0)
			return true;
		return false;
	}

	// stable merge sort of line indices; the result ends up in dest
	private void mergeSort(int[] src, int[] dest, int first, int limit)
	{
		// src and dest must hold the same entries on entry. Each level sorts the halves into src
		// by swapping roles, then merges them into dest; runs under 7 are insertion sorted in
		// dest, and halves already in order are copied straight across. compareLines never returns
		// 0 for distinct lines, so the order is total.
		int length = limit - first;
		if (length < 7)
		{
			for (int i = first; i < limit; i++)
			{
				for (int j = i; j > first && compareLines(dest[j - 1], dest[j]) > 0; j--)
				{
					int temp = dest[j];
					dest[j] = dest[j - 1];
					dest[j - 1] = temp;
				}
			}
			return;
		}
		int mid = (first + limit) / 2;
		mergeSort(dest, src, first, mid);
		mergeSort(dest, src, mid, limit);
		if (compareLines(src[mid - 1], src[mid]) <= 0)
		{
			System.arraycopy(src, first, dest, first, length);
			return;
		}
		int low = first;
		int high = mid;
		for (int i = first; i < limit; i++)
		{
			// Takes from the right half only when the left is used up or its head is strictly
			// greater, so equal lines keep their order.
			if (high < limit && (low >= mid || compareLines(src[low], src[high]) > 0))
				dest[i] = src[high++];
			else
				dest[i] = src[low++];
		}
	}

	boolean colFormatsDiffer(CellFormat2 testFormat)
	{
		// True when any column span has a format other than testFormat; the do-while expects at
		// least one span.
		RowInfo info = colInfo.getHead();
		do
		{
			if (testFormat != info.format)
				return true;
		}
		while ((info = info.nextRow) != null);
		return false;
	}

	/**
	 * Moves the rectangle by dy rows and dx columns after clamping it to the sheet. Merged ranges
	 * inside move with it and those lying inside the destination are removed; cells move row by
	 * row in an order that never overwrites unread cells; whole rows or columns also move their
	 * texts and spans. Optionally the opened area takes the formats beside it, and formula
	 * references are fixed up with the unclamped coordinates. gc always runs before the rows are
	 * refreshed.
	 */
	public void shiftCells(int top, int left, int bottom, int right,
						   int dy, int dx, boolean copyAdjacentFormats, boolean fixupFlag,
						   boolean doFixup, int fixupFlags, ActionRecorder fixupState)
	throws F1Exception
	{
		int origTop = top;
		int origBottom = bottom;
		int origLeft = left;
		int origRight = right;
		if (top < 0)
			top = 0;
		if (bottom > 1073741823)
			bottom = 1073741823;
		if (left < 0)
			left = 0;
		if (right > 32767)
			right = 32767;
		if (top <= bottom && left <= right)
		{
			CellRange source = new CellRange(top, left, bottom, right);
			int destTop = top + dy;
			int destLeft = left + dx;
			int destBottom = bottom + dy;
			int destRight = right + dx;

			// merged ranges inside the area move with it, those overwritten are removed
			int i = getMergedRangeCount();
			while (i-- > 0)
			{
				CellRange merged = getMergedRange(i);
				if (merged.contains(top, left, bottom, right))
				{
					merged.shift(dy, dx);
					continue;
				}
				if (merged.contains(destTop, destLeft, destBottom, destRight))
					rangeList.removeRange(i, 1);
			}

			int rowCount = getRowCount();
			// Whole columns moving sideways and whole rows moving vertically also move spans and
			// header texts below.
			boolean wholeColsMoving = top == 0 && bottom == 1073741823 && dx != 0;
			boolean wholeRowsMoving = left == 0 && right == 32767 && dy != 0;
			try
			{
				// Rows past the stored ones hold nothing, so the source stops at the last stored
				// row; an area wholly beyond them moves no cells.
				if (source.lastCol >= rowCount)
					source.setLastCol(rowCount - 1);
				if (source.lastCol >= source.firstCol)
				{
					ensureRow(source.lastCol + dy);
					int rowStep = 1;
					int colStep = 1;
					// walk backwards when moving forwards so nothing is overwritten
					if (dx > 0)
					{
						// swapRows exchanges the column bounds, held in firstRow/lastRow, so the
						// walk starts at the right edge and steps left; swapCols does the same for
						// rows. Example: moving columns 2..4 right by 1 handles 4, 3, then 2, so
						// column 4 reaches 5 before column 3 fills 4.
						source.swapRows();
						colStep = -1;
					}
					if (dy > 0)
					{
						source.swapCols();
						rowStep = -1;
					}
					int row = source.firstCol;
					while (true)
					{
						CellColumn rowData = row < size ? rows[row] : null;
						if (wholeRowsMoving)
						{
							// Whole rows move by handing the row object to its new index.
							setRow(row, null);
							setRow(row + dy, rowData);
						}
						else if (dy == 0)
						{
							// A purely sideways move shifts the range within each row.
							if (rowData != null)
							{
								rowData.moveRange(left + dx, left, right - left + 1);
								rowData.shrink();
							}
						}
						else
						{
							// lastCol stays -1 when the row has nothing in range; the destination
							// part is then only cleared.
							int lastCol = -1;
							if (rowData != null)
							{
								lastCol = right;
								if (lastCol > rowData.size - 1)
									lastCol = rowData.size - 1;
							}
							if (lastCol >= left)
							{
								CellColumn destRow = getOrCreateRow(row + dy);
								destRow.ensureIndex(lastCol + dx);
								int col = source.firstRow;
								int endCol = source.lastRow;
								while (true)
								{
									// A moved cell leaves its old slot null; an empty source
									// position clears the destination slot so no stale cell
									// survives there.
									Cell cell = col < rowData.size ? rowData.cells[col] : null;
									if (cell != null)
									{
										rowData.set(col, null);
										destRow.set(col + dx, cell);
									}
									else
										destRow.clearAt(col + dx);
									if (col == endCol)
										break;
									col += colStep;
								}
							}
							else
							{
								int destIndex = row + dy;
								ObjArrayList destRow = destIndex < size ? rows[destIndex] : null;
								if (destRow != null)
									destRow.clearRange(left + dx, right - left + 1);
							}
							shrinkAt(row);
							shrinkAt(row + dy);
						}
						if (row == source.lastCol)
						{
							super.shrink();
							break;
						}
						row += rowStep;
					}
				}
				if (wholeRowsMoving)
				{
					rowTexts.moveRange(top + dy, top, bottom - top + 1);
					rowTexts.shrink();
					rowInfo.setRangeSize(top + dy, top, bottom - top + 1);
				}
				if (wholeColsMoving)
				{
					colTexts.moveRange(left + dx, left, right - left + 1);
					colTexts.shrink();
					colInfo.setRangeSize(left + dx, left, right - left + 1);
				}
				// The source goes back to the full clamped area for the format copy and the
				// refresh below.
				source.setBounds(top, left, bottom, right);
				if (copyAdjacentFormats)
				{
					// give the opened area the formats of the row or column before it
					boolean copyFormats = false;
					CellRange target = new CellRange(top, left, bottom, right);
					CellRange adjacent = new CellRange(target);
					// Example: inserting 3 rows at row 10 (dy 3) copies row 9's formats over rows
					// 10..12 with paste 4, formats only, and InsertFormatAction then runs on that
					// area. Nothing is copied when the opened area starts at row or column 0.
					if (dy != 0)
					{
						if (top != 0)
						{
							adjacent.setCols(top - 1, top - 1);
							target.setLastCol(top + dy - 1);
							copyFormats = true;
						}
					}
					else if (left != 0)
					{
						adjacent.setRows(left - 1, left - 1);
						target.setLastRow(left + dx - 1);
						copyFormats = true;
					}
					if (copyFormats)
					{
						copyCells(target, this, adjacent, null, (short) 0, false, (short) 4);
						new InsertFormatAction(this, target, dy != 0).run(false);
					}
				}
				if (doFixup && (dy | dx) != 0)
				{
					// Fixup uses the unclamped coordinates, so references into the part cut off by
					// clamping move as well.
					book.cache.getCalcEngine()
							.fixup(book, sheetNumber, origTop, origLeft, sheetNumber, origBottom, origRight,
								   book, sheetNumber, origTop + dy, origLeft + dx, sheetNumber,
								   origBottom + dy, origRight + dx, (fixupFlag ? 1 : 0) | fixupFlags, fixupState);
				}
			}
			finally
			{
				book.gc(true, false);
			}
			// Whole-row or whole-column moves relayout the sheet; otherwise the old and the
			// shifted row bands are refreshed.
			if (wholeRowsMoving || wholeColsMoving)
				refreshLayout(false, true);
			else
			{
				notifyRefresh();
				refreshRows(source.firstCol, source.lastCol, false, true);
				source.shift(dy, dx);
				source.clamp();
				refreshRows(source.firstCol, source.lastCol, false, true);
			}
			notifyCellsChanged();
		}
	}

	// returns the cell to update, replacing it when its kind changes
	Cell getCellForUpdate(int row, int col, boolean keepReferenced, boolean useRowColFormat,
						  boolean refresh, boolean asFormula)
	throws F1Exception
	{
		// The cell is replaced when missing or when its formula flag differs from asFormula. With
		// keepReferenced, a referenced cell is parked in pendingCell and its slot nulled so it
		// survives; otherwise the slot is cleared. A replacement keeps the old format; a brand new
		// cell takes the merged row and column format when useRowColFormat is set. Rows are
		// refreshed through the end of a merged range, and values are always marked changed.
		CellColumn rowData = getOrCreateRow(row);
		Cell cell = col < rowData.size ? rowData.cells[col] : null;
		Cell oldCell = cell;
		// Reset first, so callers never see a cell left over from an earlier call.
		pendingCell = null;
		if (cell != null && keepReferenced && cell.isReferenced())
		{
			pendingCell = cell;
			cell = null;
		}
		if (cell == null || asFormula != ((cell.flags & 0x1000) != 0))
		{
			CalcEngine calcEngine = book.cache.getCalcEngine();
			cell = asFormula ? calcEngine.getFormulaCell(this, row, col, null) : calcEngine.getCell(this, row, col);
			if (oldCell != null)
			{
				cell.setFormat(oldCell.format);
				if (pendingCell != null)
					rowData.set(col, null);
				else
					rowData.clearAt(col);
				// Replacing a cell changes the calculation order, so cells-changed is sent; a
				// brand new cell only gets the values-changed notice below.
				notifyCellsChanged();
			}
			else
			{
				rowData.ensureIndex(col);
				if (useRowColFormat)
					cell.format = resolveFormat(row, col);
			}
			rowData.set(col, cell);
		}
		if (refresh)
		{
			int lastRow = row;
			if (cell.format.wrap)
				lastRow = findMergedRange(row, col).lastCol;
			refreshRows(row, lastRow, false, true);
		}
		notifyValuesChanged();
		return cell;
	}

	CellFormat2 resolveFormat(int row, int col) throws F1Exception
	{
		return mergeFormat(rowInfo.endUpdate(row).format, colInfo.endUpdate(col).format, BookImpl.sharedCopyContext);
	}

	protected Obj[] newArray(int size)
	{
		// Typed as CellColumn[] so the cast in setItems holds after every resize.
		return new CellColumn[size];
	}

	// reads tab separated lines into the range starting at the reference's top left cell
	void loadText(RangeRef range, CharSource text, boolean keepFormats)
	throws IOException, F1Exception
	{
		// The first pass only measures: the line count and the largest field count of any line set
		// range.row2 and range.col2. CR, LF or CR LF end a line, and a '\0' from read ends the
		// input. Example: "a\tb\r\nc" gives 2 lines of up to 2 fields, so a range starting at (5,
		// 1) becomes (5, 1)..(6, 2).
		text.reset();
		int lineCount = 0;
		int colCount = 1;
		char c = text.read();
		while (c != '\0')
		{
			lineCount++;
			int cols = 1;
			while (c != '\r' && c != '\n')
			{
				if (c == '\t')
					cols++;
				if ((c = text.read()) == '\0')
					break;
			}
			if (cols > colCount)
				colCount = cols;
			if (c == '\r' || c == '\n')
			{
				char previous = c;
				c = text.read();
				if (previous == '\r' && c == '\n')
					c = text.read();
				continue;
			}
			break;
		}
		range.row2 = range.row1 + lineCount - 1;
		range.col2 = range.col1 + colCount - 1;
		// Empty text leaves row2 and col2 one before the start and changes nothing.
		if (lineCount == 0)
			return;
		if (range.row2 > 1073741823 || range.col2 > 32767)
			throw new F1Exception((short) 28);

		char[] chars = new char[32768];
		short[] styleIndex = new short[1];
		// keepFormats clears values only (mode 2) and masks span formats; otherwise mode 3 removes
		// formats too. Mask 7 checks locks, array formulas and merged ranges before anything is
		// loaded.
		clearCells(range.row1, range.col1, range.row2, range.col2, false, (short) 7,
				   keepFormats ? (short) 2 : (short) 3, keepFormats);
		boolean finished = false;
		TextCursor parser = book.group.allocRef();
		try
		{
			text.reset();
			ensureRow(range.row2);
			int row = range.row1;
			char ch = text.read();
			while (ch != '\0')
			{
				CellColumn rowData = getOrCreateRow(row);
				int col = range.col1;
				while (ch != '\0' && ch != '\r' && ch != '\n')
				{
					int length = 0;
					while (ch != '\r' && ch != '\n' && ch != '\t')
					{
						// 32767 characters per field at most, else error 25; the buffer holds one
						// more.
						if (length == 32767)
							throw new F1Exception((short) 25);
						chars[length++] = ch;
						if ((ch = text.read()) == '\0')
							break;
					}
					if (length != 0)
					{
						parser.setChars(chars, 0, length);
						// keepFormats reuses or creates the cell through getCellForUpdate without
						// refresh; the other path builds a fresh cell with the merged row and
						// column format and applies a suggested number format through setStyle.
						// Format type 8 or unparsable text is stored as text.
						if (keepFormats)
						{
							Cell cell = getCellForUpdate(row, col, false, true, false, false);
							if (cell.format.border.getType() == 8 || !cell.parseText(book.group, parser, null))
								cell.setFromCursor(parser);
						}
						else
						{
							rowData.ensureIndex(range.col2);
							Cell cell = new Cell(this);
							cell.setFormat(resolveFormat(row, col));
							styleIndex[0] = -1;
							if (cell.format.border.getType() == 8 || !cell.parseText(book.group, parser, styleIndex))
								cell.setFromCursor(parser);
							rowData.set(col, cell);
							if (styleIndex[0] >= 0)
							{
								CellStyle style = book.getNumberFormatAt(styleIndex[0]);
								if (style != cell.format.border)
									setStyle(new CellRange(row, col), style);
							}
						}
					}
					// A tab moves to the next column; an empty field leaves its position as
					// cleared.
					if (ch == '\t')
					{
						col++;
						ch = text.read();
					}
				}
				shrinkAt(row);
				if (ch != '\r' && ch != '\n')
					break;
				char previous = ch;
				ch = text.read();
				if (previous == '\r' && ch == '\n')
					ch = text.read();
				row++;
			}
			finished = true;
		}
		finally
		{
			book.group.freeRef(parser);
			// gc runs only when loading failed part way.
			if (!finished)
				book.gc(true, false);
		}
		super.shrink();
	}

	/**
	 * True with value set for a number, or empty for an empty or missing cell; false for any other
	 * type, leaving value untouched. Reads stored values without recalculation.
	 */
	public boolean getNumericValue(int row, int col, FormatSample value)
	{
		if (row < size)
		{
			CellColumn rowData = rows[row];
			if (rowData != null)
			{
				FormatSample cell = col < rowData.size ? rowData.cells[col] : null;
				if (cell != null)
				{
					if (cell.type == 1)
					{
						double number = cell.number;
						value.type = 1;
						value.number = number;
						return true;
					}
					if (cell.type == 0)
					{
						value.setEmpty();
						return true;
					}
					return false;
				}
			}
		}
		value.setEmpty();
		return true;
	}

	void recalcCell(int row, int col)
	{
		book.cache.getCalcEngine().recalc(this, row, col);
	}

	public void unlockBook()
	{
		book.releaseLock();
	}

	/**
	 * RectRegion edges are exclusive, so bottom and right are moved one past. Sets left with no region
	 * are removed.
	 */
	public void removeFormatsIn(int top, int left, int bottom, int right)
	{
		// Rows are repainted first; each set meeting the area then has the area clipped out of its
		// rectangles and its bounding box recomputed.
		refreshRows(top, bottom, false, true);
		bottom++;
		right++;
		int i = getFormatSetCount();
		while (i-- > 0)
		{
			CondFormatSet set = getFormatSet(i);
			if (set.borderStyles.intersects(left, top, right, bottom))
			{
				set.shadingStyles.clipRect(left, top, right, bottom);
				set.shadingStyles.getBounds(set.borderStyles);
				if (set.shadingStyles.isEmpty())
					condFormatList.removeRange(i, 1);
			}
		}
	}

	public void removeFormats(CellRange[] ranges)
	{
		for (int j = 0; j < ranges.length; j++)
		{
			CellRange temp = ranges[j];
			removeFormatsIn(temp.firstCol, temp.firstRow, temp.lastCol, temp.lastRow);
		}
	}

	public void removeGRObject(GRObject grObject) throws F1Exception
	{
		notifyObject(grObject, true, true);
		grObjects.unlink(grObject);
		// the views drop it (from their selection too)
		book.notifyListenersRemoved(grObject);
	}

	void resetDirtyRange()
	{
		// Example: after this, markDirty(5, 9) leaves minRow 5 and maxRow 9.
		minRow = 1073741823;
		maxRow = 0;
	}

	void attachObject(GRObject grObject)
	{
		notifyObject(grObject, true, false);
		grObjects.append(grObject);
	}

	/**
	 * Parses the formula into the top left cell as an array, evaluates it over the whole area,
	 * then pastes that cell right along the first row and down over the rest with paste 7.
	 * resolveFormula finds each destination inside the array's rectangle on this sheet and returns
	 * the same view, so every cell of the array shares it. Example: rows 2..3, columns 1..2 fill
	 * (2, 2) first, then row 3, columns 1..2.
	 */
	public void setArrayFormula(int startRow, int startCol, int endRow, int endCol,
								TextCursor parser, BorderFormat options)
	throws F1Exception
	{
		setFormula(startRow, startCol, true, parser, options);
		Cell cell = getCell(startRow, startCol);
		cell.setPosition(startRow, startCol);
		cell.getSheetView().evaluate(book.cache.getCalcEngine(), startRow, startCol, endRow, endCol);
		CellRange first = new CellRange(startRow, startCol);
		CellRange rest = new CellRange();
		if (endCol > startCol)
		{
			rest.setBounds(startRow, startCol + 1, startRow, endCol);
			copyCells(rest, this, first, null, (short) 0, false, (short) 7);
		}
		if (endRow > startRow)
		{
			rest.setBounds(startRow + 1, startCol, endRow, endCol);
			copyCells(rest, this, first, null, (short) 0, false, (short) 7);
		}
	}

	void setCell(int row, int col, Cell cell)
	{
		// Expects the row and slot to exist; sortRange creates them before calling.
		rows[row].cells[col] = cell;
	}

	public void setEntriesFromText(String text, RangeRef range, boolean keepFormats)
	throws F1Exception
	{
		try
		{
			loadText(range, new StringCharSource(text), keepFormats);
			return;
		}
		catch (IOException e)
		{
			// An IOException from the string source ends the load silently.
			return;
		}
	}

	void setColsHidden(int start, int end, boolean hidden)
	throws F1Exception
	{
		colInfo.setHidden(start, end, hidden);
		refreshLayout(false, true);
	}

	void setColAttributes(int start, int end, boolean selected, int outlineLevel, CellFormat2 format,
						  int width, boolean collapsed, boolean hidden)
	throws F1Exception
	{
		book.markChanged(false);
		colInfo.setAttributes(start, end, selected, false, outlineLevel, format, width, collapsed, hidden);
	}

	public void setColOutlineCollapsed(int col, boolean value)
	throws F1Exception
	{
		// Only positions whose outline type is 1 collapse or expand.
		if (getColOutlineType(col) == 1)
			colInfo.propagateHidden(col, value);
	}

	public void setColOutlineLevel(int start, int end, int level, boolean status)
	throws F1Exception
	{
		colInfo.adjustLevel(start, end, level, status);
		refreshLayout(false, true);
	}

	public void setColOutlineAtEnd(boolean after)
	{
		colInfo.setReversed(after);
		refreshLayout(false, true);
	}

	public void setColText(int col, String text)
	throws F1Exception
	{
		colTexts.setString(col, text);
		if (text == null)
			colTexts.shrink();
		refreshLayout(false, false);
	}

	public void setColWidth(int col, int endCol, int width, boolean defaultWidth)
	throws F1Exception
	{
		colInfo.setOutline(col, endCol, width, defaultWidth, false);
		refreshLayout(false, true);
	}

	public void setColWidthAuto(int col, int startHeaderRow, int endRow, int maxWidth, boolean cacheWidth)
	throws F1Exception
	{
		int viewCount = book.getViewCount();
		for (int i = 0; i < viewCount; i++)
		{
			// The arguments are the range first row, first column, last row, last column (as
			// Sheet.setColWidthAuto's callers pass them); a view showing this sheet fits them.
			if (book.getView(i).getSheet() == this
					&& book.getView(i).autoFitColumnsOk(col, startHeaderRow, endRow, maxWidth, cacheWidth))
				return;
		}
	}

	public void setConditionalFormats(ConditionalFormat[] formats, CellRange[] ranges)
	{
		// Old formats are removed from the ranges first, then a matching set is found or made for
		// them.
		removeFormats(ranges);
		applyFormats(null, formats, ranges, null, BookImpl.sharedCopyContext);
	}

	/**
	 * Sets the default column width.
	 */
	public void endUpdate(int width)
	{
		colInfo.setDefaultFlags(width, false);
		refreshLayout(false, true);
	}

	/**
	 * Sets the default row height and whether it is automatic; a negative height keeps the
	 * height.
	 */
	public void setColumnFlag(int height, boolean automatic)
	{
		rowInfo.setDefaultFlags(height, automatic);
		refreshLayout(false, true);
	}

	public void clearColFixed(int col)
	{
		colInfo.setFixed(col, false);
		refreshLayout(false, true);
	}

	void setRowFixed(int row, boolean status)
	{
		rowInfo.setFixed(row, status);
		// Marks every row dirty only when fixing, not when releasing.
		refreshLayout(false, status);
	}

	public void setEnableProtection(boolean value)
	{
		enableProtection = value;
		book.markChanged(true);
	}

	public void setEntry(int row, int col, String text)
	throws F1Exception
	{
		setEntryInternal(null, getBook().getGroup().getFormatInfo(), row, col, (TextBuffer) textBuffer.setString(text));
	}

	public void setEntry(String location, String text)
	throws F1Exception
	{
		resolveLookup(location);
		try
		{
			lookupSheet.setEntry(lookupRow, lookupCol, text);
		}
		finally
		{
			clearLookup();
		}
	}

	public void setFormula(int row, int col, String formula)
	throws F1Exception
	{
		formulaParser.setString(formula);
		setFormula(row, col, false, formulaParser, book.getGroup().getFormatInfo(536870912));
	}

	public void setFormula(int row, int col, String formula, BorderFormat options)
	throws F1Exception
	{
		setFormula(row, col, false, formula, options);
	}

	public void setFormula(int row, int col, boolean array, TextCursor parser, BorderFormat options)
	throws F1Exception
	{
		// Parses with flags 3, plus 4 for an array, at this cell. A parse error throws before the
		// cell is touched; an existing formula cell is reused, otherwise getCellForUpdate makes
		// one. The cell is recalculated at once when auto recalc is on.
		SheetView formula = book.cache.getCalcEngine().parse(parser, book, this, row, col, 3 | (array ? 4 : 0), options);
		Cell cell = getCell(row, col);
		if (cell == null || (cell.flags & 0x1000) == 0)
			cell = getCellForUpdate(row, col, false, true, false, true);
		cell.setView(formula);
		book.markChanged(false);
		notifyCellsChanged();
		if (book.isAutoRecalc())
			recalcCell(row, col);
	}

	public void setFormula(int row, int col, boolean array, String formula, BorderFormat options)
	throws F1Exception
	{
		Group group = book.getGroup();
		TextCursor parser = group.allocRefFrom(formula);
		setFormula(row, col, array, parser, options);
		group.freeRef(parser);
	}

	void resetCachedState()
	{
		// Resets every formula cell's view, updates every drawing object and invalidates every
		// conditional format set.
		CellRangeIterator cells = new CellRangeIterator(this);
		if (cells.reset())
		{
			do
			{
				if ((((Cell) cells.cell).flags & 0x1000) != 0)
					cells.cell.getSheetView().reset();
			}
			while (cells.nextCell());
		}
		GRObjectIterator objects = book.objectIterator;
		if (objects.resetForward(grObjects))
		{
			do
			{
				objects.current.update(true);
			}
			while (objects.next());
		}
		int i = condFormatList.size;
		while (i-- > 0)
			getFormatSet(i).invalidate();
	}

	void refreshRowInfo(int row, boolean refresh)
	{
		// Rebuilds the whole span list regardless of row.
		rowInfo.rebuild();
		if (refresh)
			refreshLayout(false, false);
	}

	void refreshColInfo(int col, boolean refresh)
	{
		colInfo.rebuild();
		if (refresh)
			refreshLayout(false, false);
	}

	public void setHiddenState(short hideValue)
	throws F1Exception
	{
		// Only 0, 1 and 2 are accepted. Hiding needs another visible sheet, else error 56;
		// example: in a book of two sheets whose other sheet is hidden, hiding this one fails.
		if (hiddenState != hideValue)
		{
			if (hideValue != 0)
			{
				if (hideValue != 1 && hideValue != 2)
					throw new F1Exception((short) 2);
				// at least one other sheet must stay visible
				int i = book.getSheetCount();
				SheetImpl sheet;
				do
				{
					if (i-- == 0)
						throw new F1Exception((short) 56);
					sheet = book.sheets[i];
				}
				while (sheet == this || sheet.getHiddenState() != 0);
			}
			hiddenState = hideValue;
			refreshLayout(false, false);
		}
	}

	public void setLogical(int row, int col, boolean value)
	throws F1Exception
	{
		// The cell keeps its format and stores the logical as type 3 with 1.0 or 0.0.
		FormatSample cell = getCellForUpdate(row, col, false, true, true, false);
		cell.type = 3;
		cell.number = value ? 1.0 : 0.0;
	}

	public void setLotusEvaluation(boolean value)
	{
		if (lotusEvaluation != value)
		{
			lotusEvaluation = value;
			book.markChanged(true);
			notifyValuesChanged();
		}
	}

	public void setName(String name)
	throws F1Exception
	{
		// Error 50 when another sheet already has exactly this name; sheets with a null name are
		// skipped.
		int i = book.getSheetCount();
		SheetImpl sheet;
		do
		{
			if (i-- <= 0)
			{
				setNameInternal(name, true, true);
				return;
			}
			sheet = book.sheets[i];
		}
		while (sheet == this || sheet.getName() == null || !sheet.getName().equals(name));
		throw new F1Exception((short) 50);
	}

	void setNameInternal(String name, boolean updateBook, boolean notifyUpdate)
	{
		// Acts only when the name changes, a null name differing from any string. updateBook marks
		// the book changed and sends a whole-sheet notice with hint 32; notifyUpdate also sends
		// the sheet-list and cells-changed notices.
		if ((this.name != null ? 0 : 1) != (name != null ? 0 : 1) || name != null && !name.equals(this.name))
		{
			this.name = name;
			if (updateBook)
			{
				book.markChanged(false);
				book.sendRangeChange(4, 32, sheetNumber, 1073741823, 32767, sheetNumber, -2, -2);
				if (notifyUpdate)
				{
					notifySheetsChanged();
					notifyCellsChanged();
				}
			}
		}
	}

	public void setNumber(int row, int col, double value)
	throws F1Exception
	{
		// Converts a formula cell into a plain cell first, keeping its format, then stores the
		// number as type 1.
		Cell cell = getCellForUpdate(row, col, false, true, true, false);
		((FormatSample) cell).type = 1;
		((FormatSample) cell).number = value;
		if (book.isPrecisionAsDisplayed())
			cell.format.border.applyFormat(book.group, cell);
	}

	protected void setItems(Obj[] items)
	{
		super.items = items;
		rows = (CellColumn[]) items;
	}

	void setRow(int index, CellColumn row)
	{
		rows[index] = row;
	}

	public void setRowHeights(int startRow, int endRow, int height,
							  boolean defaultHeight, boolean changeAll)
	throws F1Exception
	{
		rowInfo.setOutline(startRow, endRow, height, defaultHeight, changeAll);
		refreshLayout(false, changeAll);
	}

	public void setRowsHidden(int startRow, int endRow, boolean hidden)
	throws F1Exception
	{
		rowInfo.setHidden(startRow, endRow, hidden);
		// Showing rows marks every row dirty; hiding does not.
		refreshLayout(false, !hidden);
	}

	void setRowAttributes(int startRow, int endRow, boolean selected, boolean hiddenIsReset,
						  int outlineLevel, CellFormat2 format, int height,
						  boolean defaultHeight, boolean collapsed)
	throws F1Exception
	{
		book.markChanged(false);
		rowInfo.setAttributes(startRow, endRow, selected, hiddenIsReset, outlineLevel, format, height,
							  defaultHeight, collapsed);
	}

	public void setRowOutlineCollapsed(int row, boolean value)
	throws F1Exception
	{
		if (getRowOutlineType(row) == 1)
			rowInfo.propagateHidden(row, value);
	}

	public void setRowOutlineLevel(int startRow, int endRow, int level, boolean status)
	throws F1Exception
	{
		rowInfo.adjustLevel(startRow, endRow, level, status);
		refreshLayout(false, true);
	}

	public void setRowOutlineAtEnd(boolean after)
	{
		rowInfo.setReversed(after);
		refreshLayout(false, true);
	}

	public void setRowText(int row, String text)
	throws F1Exception
	{
		// A null text removes the row's entry, and the table is trimmed.
		rowTexts.setString(row, text);
		if (text == null)
			rowTexts.shrink();
		refreshRow(row, true, false);
	}

	public void setSheetType(short sheetType)
	{
		this.sheetType = sheetType;
	}

	public void setText(int row, int col, TextBuffer text)
	throws F1Exception
	{
		// Text over 32767 characters gives error 25 before any cell is touched.
		if (text.length() > 32767)
			throw new F1Exception((short) 25);
		getCellForUpdate(row, col, false, true, true, false).setTextCopy(text);
	}

	public void setText(int row, int col, String text)
	throws F1Exception
	{
		if (text.length() > 32767)
			throw new F1Exception((short) 25);
		getCellForUpdate(row, col, false, true, true, false).setText(text);
	}

	public void setTopLeftText(String text)
	{
		topLeftText = text;
		refreshLayout(false, false);
	}

	public void setStyle(CellRange range, CellStyle style)
	throws F1Exception
	{
		new SetStyleAction(this, range, style).run(false);
	}

	public void setViewInfo(SheetOptions info)
	{
		viewInfo.copyFrom(info);
		book.markChanged(false);
	}

	public void shrink()
	{
		super.shrink();
		rowTexts.shrink();
		colTexts.shrink();
	}

	void trimRows(int startRow, int endRow)
	{
		if (endRow > size - 1)
			endRow = size - 1;
		while (startRow <= endRow)
			shrinkAt(startRow++);
		super.shrink();
	}

	public void sort(int startRow, int startCol, int endRow, int endCol,
					 boolean byRows, int[] keys)
	throws F1Exception
	{
		sortRange(startRow, startCol, endRow, endCol, byRows, keys, keys.length);
	}

	/**
	 * Sorts the area by the keys: with byRows the rows are reordered, otherwise the columns. Keys
	 * are 1-based positions within the area, negative for descending, and any outside 1..limit
	 * give error 2. Full-row areas shrink to the used columns (at least up to the highest key),
	 * full-column areas to the stored rows. Merged cells (error 62) and array formulas (error 63)
	 * inside stop the sort. A stable merge sort orders the line indexes, then cells move and learn
	 * their new position.
	 */
	public void sortRange(int startRow, int startCol, int endRow, int endCol,
						  boolean byRows, int[] keys, int keyCount)
	throws F1Exception
	{
		// Set before the early return, so a keyCount of 0 leaves compareLines with no keys.
		sortCount = keyCount;
		if (keyCount <= 0)
			return;
		this.sortKeys = keys;
		CellRange range = new CellRange(startRow, startCol, endRow, endCol);
		sortRange = range;
		sortByRows = byRows;
		boolean entireRows = range.isFullRows();
		// rowCount counts columns and colCount rows. Example: sorting rows of columns 2..5 allows
		// keys 1..4, key 2 naming column 3.
		int keyLimit = byRows ? range.rowCount() : range.colCount();
		int highKey = 1;
		for (int i = 0; i < keyCount; i++)
		{
			int key = keys[i];
			if (key < 0)
				key = -key;
			if (key > highKey)
				highKey = key;
			if (key < 1 || key > keyLimit)
				throw new F1Exception((short) 2);
		}
		if (entireRows)
		{
			CellRange used = new CellRange();
			updateRange(used);
			// A key beyond the used columns still needs its column inside the range.
			if (byRows && highKey - 1 > used.lastRow)
				used.setLastRow(highKey - 1);
			range.setLastRow(used.lastRow);
		}
		if (range.isFullColumns())
		{
			int lastRow = size - 1;
			if (!byRows && highKey - 1 > lastRow)
				lastRow = highKey - 1;
			range.setLastCol(lastRow);
		}

		// merged cells and array formulas cannot be sorted
		CellRangeIterator cells = new CellRangeIterator(this, range);
		if (cells.reset())
		{
			do
			{
				if (((Cell) cells.cell).format.wrap)
					throw new F1Exception((short) 62);
				if (cells.cell.isArray())
					throw new F1Exception((short) 63);
			}
			while (cells.nextCell());
		}

		int count = range.colCount();
		int colCount = range.rowCount();
		if (!byRows)
			count = colCount;
		try
		{
			sortOrder = new int[count];
			Cell[] sorted = new Cell[count];
			// Every row and slot in the area is created first, so the writes below never index
			// past a row's end.
			ensureRow(range.lastCol);
			for (int row = range.firstCol; row <= range.lastCol; row++)
				getOrCreateRow(row).ensureIndex(range.lastRow);
			int base = byRows ? range.firstCol : range.firstRow;
			for (int i = 0; i < count; i++)
				sortOrder[i] = base + i;
			// The clone serves as the source array, since mergeSort needs both arrays to start
			// equal.
			if (count > 1)
				mergeSort((int[]) sortOrder.clone(), sortOrder, 0, count);
			if (byRows)
			{
				// Each column reads all its cells in old order before writing, so no cell is lost.
				// Example: sortOrder {12, 10, 11} with base 10 puts row 12's cell into row 10, row
				// 10's into 11, and row 11's into 12.
				for (int col = range.firstRow; col <= range.lastRow; col++)
				{
					for (int i = 0; i < count; i++)
						sorted[i] = getCell(sortOrder[i], col);
					if (col < range.lastRow)
					{
						for (int i = 0; i < count; i++)
						{
							Cell cell = sorted[i];
							if (cell != null)
								cell.setPosition(base + i, col);
							setCell(base + i, col, cell);
						}
					}
					else
					{
						// In the last column, rows that received an empty slot are trimmed.
						for (int i = 0; i < count; i++)
						{
							Cell cell = sorted[i];
							if (cell != null)
								cell.setPosition(base + i, col);
							setCell(base + i, col, cell);
							if (cell == null)
							{
								int row = base + i;
								(row < size ? rows[row] : null).shrink();
							}
						}
					}
				}
			}
			else
			{
				for (int row = range.firstCol; row <= range.lastCol; row++)
				{
					CellColumn rowData = row < size ? rows[row] : null;
					for (int i = 0; i < count; i++)
					{
						int col = sortOrder[i];
						sorted[i] = col < rowData.size ? rowData.cells[col] : null;
					}
					for (int i = 0; i < count; i++)
					{
						Cell cell = sorted[i];
						if (cell != null)
							cell.setPosition(row, base + i);
						rowData.set(base + i, cell);
					}
					rowData.shrink();
				}
			}
			super.shrink();
			refreshRows(range.firstCol, range.lastCol, false, true);
			notifyCellsChanged();
		}
		catch (OutOfMemoryError e)
		{
			// After running out of memory, gc runs and the error is thrown again.
			book.gc(true, false);
			throw e;
		}
		finally
		{
			// The sort state is cleared even on failure, so compareLines holds no stale keys.
			sortRange = null;
			this.sortKeys = null;
			sortOrder = null;
		}
	}

	public TextBuffer formulaText(Cell cell, int row, int col, BorderFormat options)
	{
		return book.cache.getCalcEngine().unparse(cell.getSheetView(), book, this, row, col, options);
	}

	void refreshFormatSet(CondFormatSet set)
	{
		// Rectangle bottoms are exclusive, hence the minus one when refreshing rows.
		int i = set.shadingStyles.getCount();
		while (i-- > 0)
		{
			Bounds bounds = set.shadingStyles.get(i);
			refreshRows(bounds.top, bounds.bottom - 1, false, false);
		}
	}

	void notifyObject(GRObject grObject, boolean ifVisible, boolean affectDirty)
	{
		book.markChanged(false);
		book.notifyListenersObject(grObject, ifVisible, affectDirty);
	}

	void updateObject(GRObject grObject, boolean ifVisible, boolean affectDirty)
	{
		notifyObject(grObject, ifVisible, affectDirty);
	}

	/**
	 * Marks every formula the sheet holds, and what they use, as in use: cell formulas, the
	 * formulas of the conditional formats and those of the drawing objects.
	 */
	void updateNames()
	{
		CellRangeIterator cells = new CellRangeIterator(this);
		if (cells.reset())
		{
			do
			{
				if ((cells.cell.flags & 0x1000) != 0)
					cells.cell.getSheetView().reset();
			}
			while (cells.nextCell());
		}
		int i = condFormatList.size;
		while (i-- > 0)
			getFormatSet(i).markFormulasAsUsed();
		for (GRObject object = grObjects.first; object != null; object = object.nextObject)
			for (int j = object.getFormulaCount(); j-- > 0; )
				if (object.getFormula(j) != null)
					object.getFormula(j).reset();
	}

	void notifyRefresh()
	{
		book.notifyListenersSheet(this, true, false);
	}

	void refreshRow(int row, boolean clean, boolean markDirty)
	{
		refreshRows(row, row, clean, markDirty);
	}

	/**
	 * Marks the rows dirty when asked, marks the book changed and sends one change notice for the
	 * row band across all columns; clean adds hint 0x10.
	 */
	public void refreshRows(int startRow, int endRow, int flags, int hints, boolean clean, boolean markDirty)
	{
		if (markDirty)
			markDirty(startRow, endRow);
		book.markChanged(false);
		if (clean)
			hints |= 0x10;
		book.sendRangeChange(flags, hints, sheetNumber, startRow, 0, sheetNumber, endRow, 32767);
	}

	public void refreshRows(int startRow, int endRow, boolean clean, boolean markDirty)
	{
		// Default notice flags are 32 and hints 3.
		refreshRows(startRow, endRow, 32, 3, clean, markDirty);
	}

	/**
	 * Writes the area as tab-separated lines, appended to buffer, or when buffer is null converted
	 * with the encoding's converter and written to output with CR LF line ends. asDisplayed writes
	 * the formatted text, otherwise the value formatted by the cell's number format. Full-row
	 * areas are cut to the used columns, full-column areas to the last row holding a cell in
	 * range. Empty cells give empty fields, and fields still get their tabs.
	 */
	public void writeText(int startRow, int startCol, int endRow, int endCol, boolean asDisplayed,
						  OutputStream output, TextBuffer buffer, short encoding)
	throws IOException
	{
		TextConverter converter = buffer == null ? LocaleUtil.factory.getConverter(encoding) : null;
		CellRange range = new CellRange(startRow, startCol, endRow, endCol);
		ResettableCharBuffer text = new ResettableCharBuffer();
		// Starts at 48 bytes and is replaced by a larger array when a value does not fit.
		byte[] work = new byte[48];
		boolean entireRows = range.isFullRows();
		boolean entireCols = range.isFullColumns();
		int lastRow = size - 1;
		if (lastRow > range.lastCol)
			lastRow = range.lastCol;
		if (entireRows)
		{
			if (!entireCols)
			{
				// limit the columns to those in use
				range.setRows(0, -1);
				for (int row = range.firstCol; row <= lastRow; row++)
				{
					ObjArrayList rowData = row < size ? rows[row] : null;
					if (rowData != null)
					{
						int lastCol = rowData.size - 1;
						if (lastCol > range.lastRow)
							range.setLastRow(lastCol);
					}
				}
			}
			else
				updateRange(range);
		}
		else if (entireCols)
		{
			// drop trailing rows without values in the range
			for (; lastRow > range.firstCol; lastRow--)
			{
				CellColumn rowData = lastRow < size ? rows[lastRow] : null;
				if (rowData != null)
				{
					Cell cell = null;
					for (int col = range.firstRow;
						 col <= range.lastRow && (cell = col < rowData.size ? rowData.cells[col] : null) == null;
						 col++)
					{
					}
					if (cell != null)
						break;
				}
			}
			range.setLastCol(lastRow);
		}
		if (range.isEmpty())
			range.setBounds(0, 0, -1, -1);

		for (int row = range.firstCol; row <= range.lastCol; row++)
		{
			CellColumn rowData = row < size ? rows[row] : null;
			int col = range.firstRow;
			while (true)
			{
				if (rowData != null)
				{
					Cell cell = col < rowData.size ? rowData.cells[col] : null;
					if (cell != null)
					{
						if (asDisplayed)
							cell.formatTo((TextBuffer) text, book.group);
						else
							cell.format.border.formatValue(book.group, cell, text);
						if (buffer != null)
						{
							buffer.ensureCapacity(((TextBuffer) text).count);
							buffer.appendBuffer(text);
						}
						else
						{
							int length = text.length();
							// A negative count means work is too small; a call with null returns
							// the size needed.
							int written = converter.fromUnicode(work, text, 0, length);
							if (written < 0)
							{
								work = new byte[converter.fromUnicode(null, text, 0, length)];
								written = converter.fromUnicode(work, text, 0, length);
							}
							output.write(work, 0, written);
						}
					}
				}
				if (col == range.lastRow)
					break;
				col++;
				if (buffer != null)
				{
					buffer.append3('\t');
					continue;
				}
				// Byte 9 is the tab between fields.
				work[0] = 9;
				output.write(work, 0, 1);
			}
			// terminate the line
			if (buffer != null)
				buffer.append3('\n');
			else
			{
				// Bytes 13 and 10 end the line with CR LF.
				work[0] = 13;
				work[1] = 10;
				output.write(work, 0, 2);
			}
		}
	}
}
