package com.f1j.spreadsheet;

import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatSample;

import java.io.Serializable;

/**
 * Selection of a sheet: cell ranges with one active, primary and secondary cells, an anchor,
 * change flags and a list of objects. Ranges and objects never coexist: adding an object clears
 * the ranges, setFull clears the objects.
 */
public class BorderSet extends RangeList implements Serializable {
	
	int anchorRow = -1;
	int anchorCol = -1;

	boolean rowsChanged;

	boolean colsChanged;

	boolean cellsChanged;

	int activeIndex;

	CellLocator primary;

	CellLocator start;

	CellLocator end;

	CellLocator secondary;

	transient SheetOptions sheetOptions;

	ObjectRenderer firstNode;

	ObjectRenderer currentNode;

	boolean suspended;

	CellRange scratchRange = new CellRange();
	/**
	 * Characters selected in the cell being edited, from selStart up to selEnd.
	 */
	int selStart;
	int selEnd;

	public void addCell(int row, int col) {
		setFull(row, col, row, col, row, col, row, col);
	}

	public void addArea(int startRow, int startCol, int endRow, int endCol) {
		setFull(startRow, startCol, endRow, endCol, startRow, startCol,
				startRow, startCol);
	}

	public void addRange(CellRange range) {
		// Here CellRange carries rows in firstCol/lastCol and columns in firstRow/lastRow, hence
		// the crossed arguments.
		addArea(range.firstCol, range.firstRow, range.lastCol, range.lastRow);
	}

	public void addObject(GRObject object) {
		// Duplicates are ignored; new objects go at the tail, so objectAt follows selection order.
		if (hasObject(object))
			return;
		consumeChanges();
		clearAll();
		ObjectRenderer pNode = new ObjectRenderer(object);
		if (firstNode != null) {
			ObjectRenderer node = firstNode;
			while (node.link != null)
				node = node.link;
			node.link = pNode;
		} else
			firstNode = pNode;
		notifyChanged();
	}

	/**
	 * Moves the current cell to the next cell of the selection, or to the
	 * previous one if <code>backward</code> is set, going along the row if
	 * <code>acrossColumns</code> is set and down the column otherwise.
	 */
	public void moveActiveCell(boolean acrossColumns, boolean backward) {
		Sheet sheet = sheetOptions.sheet;
		SheetImpl impl = null;
		CellRange merged = null;
		Book book = sheet.getBook();
		// The walk starts at the secondary cell and stops on returning to it, so it ends after one
		// cycle even if every cell is skipped.
		CellLocator origin = new CellLocator(secondary);
		int oldIndex = activeIndex;
		if (sheet instanceof SheetImpl) {
			impl = (SheetImpl) sheet;
			merged = impl.findMergedRange(origin.row, origin.col);
		}
		CellRange bounds = new CellRange(activeRange());
		boolean withinRange = true;
		// A lone single cell or lone merged area gives no range to move in; moving across columns
		// or with navigateAll then walks the whole sheet.
		if ((bounds.isSingleCell() || merged != null && bounds.sameBounds(merged))
				&& size() == 1 && (acrossColumns || sheetOptions.enterMovesDown)) {
			bounds.setBounds(0, 0, 1073741823, 32767);
			withinRange = false;
		}
		// Whole rows or columns are cut to the sheet options' bounds.
		if (bounds.isFullRows()) {
			bounds.setCols(sheetOptions.getFirstRow(), sheetOptions.maxRow);
		}
		if (bounds.isFullColumns()) {
			bounds.setRows(sheetOptions.getFirstColumn(), sheetOptions.maxColumn);
		}
		bounds.clampLocator(origin);
		CellLocator pos = new CellLocator(origin);
		boolean rowsLocked = false;
		boolean colsLocked = false;
		boolean enableProtection = sheetOptions.sheet.isEnableProtection();
		if (enableProtection) {
			RangeRef activeRef = sheetOptions.sheet.getActiveRange();
			if (rowsLocked = ((SheetImpl) sheetOptions.sheet).rowInfo.allLocked(((SheetImpl) sheetOptions.sheet).book)) {
				// Trailing locked rows are trimmed, but the end never drops below the largest of
				// the range start, the origin row and the active reference's last row; info.start
				// - 1 skips the whole run sharing that info.
				int limit = bounds.firstCol;
				if (limit < origin.getRow()) {
					limit = origin.getRow();
				}
				if (limit < activeRef.getRow2()) {
					limit = activeRef.getRow2();
				}
				// drop trailing locked rows
				while (bounds.lastCol > limit) {
					RowInfo info = sheetOptions.sheet.getRowInfo(bounds.lastCol);
					if (!info.format.locked) {
						break;
					}
					bounds.setLastCol(info.index - 1);
					if (bounds.lastCol < limit) {
						bounds.setLastCol(limit);
					}
				}
			}
			if (colsLocked = ((SheetImpl) sheetOptions.sheet).colInfo.allLocked((BookImpl) book)) {
				// Same trimming for trailing locked columns.
				int limit = bounds.firstRow;
				if (limit < origin.getCol()) {
					limit = origin.getCol();
				}
				if (limit < activeRef.getCol2()) {
					limit = activeRef.getCol2();
				}
				// drop trailing locked columns
				while (bounds.lastRow > limit) {
					RowInfo info = sheetOptions.sheet.getColInfo(bounds.lastRow);
					if (!info.format.locked) {
						break;
					}
					bounds.setLastRow(info.index - 1);
					if (bounds.lastRow < limit) {
						bounds.setLastRow(limit);
					}
				}
			}
		}
		while (true) {
			// Reaching the far corner moves to the next range in cyclic order, or wraps within the
			// only range, and restarts at the opposite corner.
			if (backward) {
				if (pos.isAt(bounds.firstCol, bounds.firstRow)) {
					if (size() > 1) {
						if (--activeIndex < 0) {
							activeIndex = size() - 1;
						}
						bounds.assignFrom(activeRange());
						if (bounds.isFullRows()) {
							bounds.setCols(sheetOptions.getFirstRow(), sheetOptions.maxRow);
						}
						if (bounds.isFullColumns()) {
							bounds.setRows(sheetOptions.getFirstColumn(), sheetOptions.maxColumn);
						}
					}
					pos.moveTo(bounds.lastCol, bounds.lastRow);
				} else if (acrossColumns) {
					if (pos.prevCol() < bounds.firstRow) {
						pos.setCol(bounds.lastRow);
						pos.prevRow();
					}
				} else if (pos.prevRow() < bounds.firstCol) {
					pos.setRow(bounds.lastCol);
					pos.prevCol();
				}
			} else if (pos.isAt(bounds.lastCol, bounds.lastRow)) {
				if (size() > 1) {
					if (++activeIndex == size()) {
						activeIndex = 0;
					}
					bounds.assignFrom(activeRange());
					if (bounds.isFullRows()) {
						bounds.setCols(sheetOptions.getFirstRow(), sheetOptions.maxRow);
					}
					if (bounds.isFullColumns()) {
						bounds.setRows(sheetOptions.getFirstColumn(), sheetOptions.maxColumn);
					}
				}
				pos.moveTo(bounds.firstCol, bounds.firstRow);
			} else if (acrossColumns) {
				// Stepping past the last column continues at the first column of the next row.
				if (pos.nextCol() > bounds.lastRow) {
					pos.setCol(bounds.firstRow);
					pos.nextRow();
				}
			} else if (pos.nextRow() > bounds.lastCol) {
				pos.setRow(bounds.firstCol);
				pos.nextCol();
			}
			if (pos.compareTo(origin) == 0) {
				break;
			}
			if (enableProtection) {
				Cell cell = sheetOptions.sheet.getCell(pos.getRow(), pos.getCol());
				// Locked cells are skipped; a cell with no record counts as locked when both row
				// and column locks apply or the format at its position is locked.
				if (cell != null ? cell.format.locked
						: colsLocked && rowsLocked
								|| ((SheetImpl) sheetOptions.sheet).getFormatAt(pos.getRow(),
										pos.getCol(), 2).locked) {
					continue;
				}
			}
			if (impl == null) {
				continue;
			}
			CellRange target = impl.findMergedRange(pos.getRow(), pos.getCol());
			// A cell outside any merged area is always a stop.
			if (target == null) {
				break;
			}
			// Inside a range a merged area is entered only at its top-left cell; over the whole
			// sheet, at its edge facing the direction of travel.
			if (withinRange) {
				if (!pos.isAt(target.firstCol, target.firstRow)) {
					continue;
				}
			} else if (backward) {
				if (acrossColumns) {
					if (pos.getCol() != target.lastRow) {
						continue;
					}
				} else if (pos.getRow() != target.lastCol) {
					continue;
				}
			} else if (acrossColumns) {
				if (pos.getCol() != target.firstRow) {
					continue;
				}
			} else if (pos.getRow() != target.firstCol) {
				continue;
			}
			break;
		}
		int newIndex = activeIndex;
		if (newIndex != oldIndex) {
			syncStartEnd();
		}
		// A cell outside the active range passes -1, so selectRange finds a containing range or
		// collapses to one cell.
		if (!activeRange().containsLocator(pos)) {
			newIndex = -1;
		}
		selectCellIndex(pos.getRow(), pos.getCol(), newIndex);
	}

	void applyActive() {
		// An out-of-range activeIndex skips the update but still notifies.
		if ((activeIndex >= 0) && (activeIndex < size())) {
			CellRange active = endUpdate(activeIndex);
			active.setFromLocators(start, end);
			active.normalize();
			if (!suspended && sheetOptions.sheet instanceof SheetImpl) {
				SheetImpl ap = (SheetImpl) sheetOptions.sheet;
				for (int i = 0; i < ap.getMergedRangeCount(); i++) {
					CellRange other = ap.getMergedRange(i);
					// The active range grows to cover every merged area it partly overlaps.
					if (active.containsRange(other))
						continue;
					scratchRange.assignFrom(active);
					if (scratchRange.intersectWith(other)) {
						boolean fullRowsOrCols = (active.isFullRows() ^ active
								.isFullColumns());
						// Whole rows or whole columns, but not both, keep their shape and get the
						// merged area added as another range.
						if (fullRowsOrCols)
							super.addCopy(other);
						else {
							// The grown range may now touch areas already passed, so the scan
							// restarts at 0.
							active.setUnion(active, other);
							// start over with the grown range
							i = -1;
						}
					}
				}
				// The primary cell snaps to the top-left of its merged area.
				CellRange cr = ap.findMergedRange(primary.row, primary.col);
				if (cr != null) {
					primary.moveTo(cr.firstCol, cr.firstRow);
				}
			}
		}
		notifyChanged();
	}

	/**
	 * Returns 0 only for one single-cell range with no objects and no change flags whose cell
	 * sample has type 2; otherwise 35.
	 */
	int validateFor(Sheet sheet) {
		if (!hasContent())
			return 35;
		if (countObjects() > 0)
			return 35;
		if (rowsChanged | colsChanged | cellsChanged)
			return 35;
		if (size() > 1)
			return 35;
		CellRange active = endUpdate(0);
		if ((active.rowCount() == 1) && (active.colCount() == 1)) {
			FormatSample formatSample = sheet.getCell(active.firstCol,
					active.firstRow);
			if ((formatSample != null) && (formatSample.type == 2))
				return 0;
		} else
			return 35;
		return 35;
	}

	public BorderSet(SheetOptions sheetOption) {
		super();
		sheetOptions = sheetOption;
		primary = new CellLocator();
		start = new CellLocator();
		end = new CellLocator();
		secondary = new CellLocator();

		consumeChanges();
	}

	@Override
	public void clear() {
		clearAll();
		consumeChanges();
		clearObjects();
		anchorRow = -1;
		anchorCol = -1;
	}

	public boolean consumeChanges() {
		// Reports whether any flag was set, then clears all three.
		boolean pResult = rowsChanged | colsChanged | cellsChanged;
		cellsChanged = colsChanged = rowsChanged = false;
		return pResult;
	}

	/**
	 * Removes the first match only, which addObject keeps unique; does not notify.
	 */
	void removeObject(GRObject object) {
		if (firstNode != null) {
			if (firstNode.object == object) {
				firstNode = firstNode.link;
				return;
			}
			ObjectRenderer node = firstNode;
			for (; node.link != null; node = node.link)
				if (node.link.object == object) {
					node.link = node.link.link;
					return;
				}
		}
	}

	public boolean clearObjects() {
		boolean hadObjects = firstNode != null;
		firstNode = null;
		return hadObjects;
	}

	public void clearAll() {
		super.clear();
	}

	public BorderSet copyFor(SheetOptions sheetOption) {
		BorderSet pBorderSet = new BorderSet(sheetOption);
		pBorderSet.copyFrom(this);
		return pBorderSet;
	}

	public void copyFrom(BorderSet other) {
		try {
			super.copyFrom(other);
			anchorRow = other.anchorRow;
			anchorCol = other.anchorCol;
			rowsChanged = other.rowsChanged;
			colsChanged = other.colsChanged;
			cellsChanged = other.cellsChanged;
			activeIndex = other.activeIndex;
			primary.setTo(other.primary);
			start.setTo(other.start);
			end.setTo(other.end);
			secondary.setTo(other.secondary);
			Sheet option1 = sheetOptions.sheet;
			Sheet option2 = other.sheetOptions.sheet;
			ObjectRenderer current = null;
			// Object nodes are copied only within one sheet; otherwise the sheet's selected
			// objects are gathered, and only if no ranges or flags came over.
			if (option1 == option2) {
				for (ObjectRenderer node = other.firstNode; node != null; node = node.link) {
					ObjectRenderer option3 = node.duplicate();
					if (current != null)
						current.link = option3;
					else
						firstNode = option3;
					current = option3;
				}
			} else if (!hasContent()) {
				GRObjectIterator iterator = new GRObjectIterator(
						((SheetImpl) option1).grObjects);
				if (iterator.first()) {
					do {
						if (((GRObject) iterator.current).selected)
							addObject(iterator.current);
					} while (iterator.next());
				}
			}
		}
		catch (OutOfMemoryError e) {
			setSingleCell(0, 0);
		}
		// Out of memory or an empty result ends as a single cell at 0,0, so a copy is never empty.
		if (!hasContent())
			setSingleCell(0, 0);
	}

	public void setEndBounds(int aTargetRow, int aTargetCol) {
		boolean changed = false;
		// A side spanning columns 0 to 32767, or rows 0 to 1073741823, is left as is; only a real
		// change reapplies.
		if (((start.getCol() != 0) || (end.getCol() != 32767))
				&& (end.getCol() != aTargetCol)) {
			end.setCol(aTargetCol);
			changed = true;
		}
		if (((start.getRow() != 0) || (end.getRow() != 1073741823))
				&& (end.getRow() != aTargetRow)) {
			end.setRow(aTargetRow);
			changed = true;
		}
		if (changed)
			applyActive();
	}

	void clampColumns(CellLocator start, CellLocator end) {
		if (sheetOptions == null)
			return;
		// With hasBorders, a single-row selection is widened to columns 0 through 32767.
		if (sheetOptions.hasBorders
				&& (start.getRow() == end.getRow())) {
			start.setCol(0);
			end.setCol(32767);
		}
	}

	public int secondaryCol() {
		return secondary.col;
	}

	public int secondaryRow() {
		return secondary.row;
	}

	public int primaryCol() {
		return primary.col;
	}

	public int primaryRow() {
		return primary.row;
	}

	private void syncStartEnd() {
		// Call whenever activeIndex changes, since applyActive writes start and end into the
		// active range.
		CellRange active = activeRange();
		start.moveTo(active.firstCol, active.firstRow);
		end.moveTo(active.lastCol, active.lastRow);
	}

	public ChangeTracker getChangeTracker() {
		return sheetOptions != null ? sheetOptions.changeTracker : null;
	}

	public int getActiveIndex() {
		return activeIndex;
	}

	public int endColumn() {
		return end.col;
	}

	public int endRow() {
		return end.row;
	}

	public GRObject firstObject() {
		if ((currentNode = firstNode) != null)
			return currentNode.object;
		else
			return null;
	}

	public GRObject nextObject() {
		// Shares the currentNode cursor with firstObject; call that first and stop at the first
		// null.
		if ((currentNode = currentNode.link) != null)
			return currentNode.object;
		else
			return null;
	}

	public GRObject objectAt(int index) {
		GRObject pObject;
		// Index 0 gives the first object; an index past the end gives null.
		for (pObject = firstObject(); index-- > 0 && pObject != null; pObject = nextObject()) {
			;
		}
		return pObject;
	}

	public int countObjects() {
		int result = 0;
		ObjectRenderer node = firstNode;
		while (node != null) {
			result++;
			node = node.link;
		}
		return result;
	}

	public CellRange activeRange() {
		return endUpdate(activeIndex);
	}

	public int anchorColFor(Sheet sheet) throws F1Exception {
		int i = validateFor(sheet);
		if (i != 0)
			throw new F1Exception((short) i);
		else
			return anchorCol;
	}

	public int anchorRowFor(Sheet sheet) throws F1Exception {
		int i = validateFor(sheet);
		if (i != 0)
			throw new F1Exception((short) i);
		else
			return anchorRow;
	}

	boolean hasContent() {
		// A change flag alone counts as content.
		return (size() > 0) || (firstNode != null)
				|| (rowsChanged | colsChanged | cellsChanged);
	}

	public boolean hasAnchor(Sheet sheet) {
		return (anchorRow >= 0) && (anchorCol >= 0)
				&& (validateFor(sheet) == 0);
	}

	public void notifyChanged() {
		ChangeTracker tracker = getChangeTracker();
		if (tracker != null)
			tracker.refreshCell(256, 0);
	}

	/**
	 * A selected object moved or changed size: the selection's handles are drawn again.
	 */
	public void updateObject(GRObject object) {
		if (hasObject(object))
			notifyChanged();
	}

	/**
	 * Objects of the sheet moved: the selection's handles are drawn again when objects are
	 * selected.
	 */
	public void objectsMoved() {
		if (firstNode != null)
			notifyChanged();
	}

	public boolean isCellsChanged() {
		return cellsChanged;
	}

	public boolean isColsChanged() {
		return colsChanged;
	}

	public boolean isRowsChanged() {
		return rowsChanged;
	}

	public boolean hasObject(GRObject object) {
		ObjectRenderer node = firstNode;
		while (node != null) {
			if (node.object == object)
				return true;
			node = node.link;
		}
		return false;
	}

	/**
	 * Makes the given cell the primary and secondary cell, in the range that
	 * contains it.
	 * 
	 * @param row
	 *            the row number of the target cell.
	 * @param col
	 *            the column number of the target cell.
	 */
	public void selectCell(int row, int col) {
		selectCellIndex(row, col, -1);
	}

	/**
	 * Makes the given cell the primary and secondary cell.
	 * 
	 * @param row
	 *            the row number of the target cell.
	 * @param col
	 *            the column number of the target cell.
	 * @param index
	 *            the index of the range to make active, or -1 to use the
	 *            range that contains the cell.
	 */
	public void selectCellIndex(int row, int col, int index) {
		selectRange(row, col, row, col, index);
	}

	/**
	 * Sets the primary and secondary cells and the active range. With an
	 * index of -1 the first range containing the primary cell is used; if
	 * there is none, the selection becomes a single range.
	 */
	public void selectRange(int row, int col, int secondaryRow,
			int secondaryCol, int index) {
		// Every selection change clears the anchor.
		anchorRow = -1;
		anchorCol = -1;
		if (index == -1) {
			int i = 0;
			int len = size();
			// The first range containing the cell wins; with none, the selection collapses to one
			// range at the cell and objects are dropped.
			for (i = index + 1; i < len; i++) {
				CellRange pRange = endUpdate(i);
				if (pRange.containsCell(row, col)) {
					index = i;
					if (activeIndex != index) {
						activeIndex = i;
						syncStartEnd();
					}
					break;
				}
			}
			if (i == len) {
				updateFull(row, col, row, col, row, col, secondaryRow,
						secondaryCol);
				return;
			}
		} else if (activeIndex != index) {
			activeIndex = index;
			syncStartEnd();
		}
		// Notifies only when primary or secondary moves; switching the active range alone does
		// not.
		if ((!primary.isAt(row, col)) || (!secondary.isAt(secondaryRow, secondaryCol))) {
			primary.moveTo(row, col);
			secondary.moveTo(secondaryRow, secondaryCol);
			notifyChanged();
		}
	}

	/**
	 * Sets the row, column and cell change flags. Setting any of them clears
	 * the ranges.
	 */
	public void setChanges(boolean rowChanged, boolean colChanged,
			boolean cellChanged) {
		if ((rowsChanged != rowChanged) || (colsChanged != colChanged)
				|| (cellsChanged != cellChanged)) {
			// Setting any flag drops the ranges; clearing flags keeps them.
			if (rowChanged || colChanged || cellChanged)
				clearAll();
			rowsChanged = rowChanged;
			colsChanged = colChanged;
			cellsChanged = cellChanged;
			notifyChanged();
		}
	}

	public void setCellsChanged(boolean changed) {
		setChanges(rowsChanged, colsChanged, changed);
	}

	public void setColsChanged(boolean changed) {
		setChanges(rowsChanged, changed, cellsChanged);
	}

	public void setRowsChanged(boolean changed) {
		setChanges(changed, colsChanged, cellsChanged);
	}

	/**
	 * Makes a single cell the selection. SIDE EFFECT: Clears all objects.
	 * 
	 * @param row
	 *            the row of the cell
	 * @param col
	 *            the column of the cell
	 */
	public void setSingleCell(int row, int col) {
		updateFull(row, col, row, col, row, col, row, col);
	}

	/**
	 * Makes the given range the only range of the selection, with the given
	 * primary and secondary cells. Clears all objects.
	 */
	public void updateFull(int startRow, int startCol, int endRow, int endCol,
			int primaryRow, int primaryCol, int secondaryRow, int secondaryCol) {
		// With zero or several ranges the selection is rebuilt as one; a single range is edited in
		// place and reapplied only if something changed.
		if (size() != 1) {
			clear();
			setFull(startRow, startCol, endRow, endCol, primaryRow, primaryCol,
					secondaryRow, secondaryCol);
			return;
		}
		boolean updated = consumeChanges();
		updated |= clearObjects();
		if (sheetOptions != null && sheetOptions.hasBorders
				&& startRow == endRow) {
			startCol = 0;
			endCol = 32767;
		}
		if (!(start.isAt(startRow, startCol))
				|| (!end.isAt(endRow, endCol))
				|| (!primary.isAt(primaryRow, primaryCol))
				|| (!secondary.isAt(secondaryRow, secondaryCol))) {
			start.moveTo(startRow, startCol);
			end.moveTo(endRow, endCol);
			primary.moveTo(primaryRow, primaryCol);
			secondary.moveTo(secondaryRow, secondaryCol);
			updated = true;
		}
		if (updated)
			applyActive();
	}

	public void setFromRanges(int otherSize, CellRange[] otherRange) {
		clear();
		super.addRanges(otherSize, otherRange);
		activeIndex = 0;
		// otherRange must hold at least one range; primary and secondary start at its first
		// corner.
		start.moveTo(otherRange[0].firstCol, otherRange[0].firstRow);
		end.moveTo(otherRange[0].lastCol, otherRange[0].lastRow);
		primary.setTo(start);
		secondary.setTo(start);
		applyActive();
	}

	public void replaceWith(GRObject v) {
		clear();
		addObject(v);
	}

	public void setFromRangeList(RangeList other) {
		setFromRanges(other.size(), other.ranges);
	}

	public void setAnchor(Sheet sheet, int row, int col) throws F1Exception {
		int validated = validateFor(sheet);
		if (validated != 0)
			throw new F1Exception((short) validated);
		this.anchorRow = row;
		this.anchorCol = col;
	}

	public void normalizeRanges() {
		notifyChanged();
		clampColumns(start, end);
		for (int i = 0; i < size(); i++) {
			CellRange nextRange = endUpdate(i);
			if (nextRange.firstCol == nextRange.lastCol) {
				nextRange.setCols(0, 32767);
			}
		}
	}
	
	/**
	 *  Adds the area described in the parameters as a new range and makes it
	 *  the active range.
	 *  <p><em> SIDE EFFECT -- Clears all objects.<p></em>
	 *
	 * @param startRow first row of the range.
	 * @param startCol first column of the range.
	 * @param endRow   last row of the range.
	 * @param endCol   last column of the range.
	 * @param primaryRow The primary row for this selection
	 * @param primaryCol the primary column for this selection
	 * @param secondaryRow the secondary row for this selection
	 * @param secondaryCol the secondary col for this selection
	 */
	public void setFull(int startRow, int startCol, int endRow, int endCol,
			int primaryRow, int primaryCol, int secondaryRow, int secondaryCol) {
		// Appends a new range rather than replacing one, and makes it active.
		clearObjects();
		try {
			primary.moveTo(primaryRow, primaryCol);
			start.moveTo(startRow, startCol);
			end.moveTo(endRow, endCol);
			secondary.moveTo(secondaryRow, secondaryCol);
			clampColumns(start, end);
			super.setFromLocators(start, end);
			activeIndex = size() - 1;
			applyActive();
		} catch (OutOfMemoryError e) {
			
		}
	}

	/**
	 * True while characters of the edited cell of this sheet are selected, so a format applies
	 * to them rather than to cells.
	 */
	public boolean isTextSelection(Sheet sheet) {
		return selEnd > selStart && sheetOptions.sheet == sheet;
	}

	/**
	 * Position of sheet among the book's selected sheets, or -1 when it is not selected.
	 */
	public int indexOf(Sheet sheet) {
		WorkbookSheets sheets = ((BookImpl) sheet.getBook()).getBookViewInfo();
		int index = 0;
		for (int i = 0; i < sheet.getSheetNumber(); i++)
			if (sheets.endUpdate(i))
				index++;
		return sheets.endUpdate(sheet.getSheetNumber()) ? index : -1;
	}
}
