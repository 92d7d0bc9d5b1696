/*
 * Walks the non-null cells of a sheet inside a row and column window, row by row and left to right
 * within a row. reset() must run first: it clips the window's rows to the sheet's filled rows and
 * finds the first cell. Each nextCell() call then moves cell, row and col to the following one.
 * Both rely on advanceCell() to reach the next row that holds a cell, and false means no cells
 * remain.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.Obj;
import com.elrevia.util.ObjArrayList;

public class CellRangeIterator extends Obj {

	public SheetImpl sheet;

	public int firstRow;

	public int firstCol;

	public int lastRow;

	public int maxCol;

	public int row;

	public int col;

	public int rowStart;

	public int startCol;

	public int rowEnd;

	public int endCol;

	public CellColumn rowData;

	public Cell cell;

	/**
	 * With no range given, the window reaches column 32767 and row 1073741823, so all of a sheet
	 * is covered once one is set.
	 */
	public CellRangeIterator() {
		maxCol = 32767;
		lastRow = 1073741823;
	}

	public CellRangeIterator(SheetImpl s, CellRange cr) {
		setRange(s, cr.firstCol, cr.firstRow, cr.lastCol, cr.lastRow);
	}

	public CellRangeIterator(SheetImpl aSheet) {
		this();
		sheet = aSheet;
	}

	public CellRangeIterator(SheetImpl pSheet, int firstRow, int firstCol,
			int lastRow, int maxCol) {
		setRange(pSheet, firstRow, firstCol, lastRow, maxCol);
	}

	public void clear() {
		rowData = null;
		sheet = null;
		cell = null;
	}

	public void copyFrom(CellRangeIterator other) {
		firstRow = other.firstRow;
		firstCol = other.firstCol;
		lastRow = other.lastRow;
		maxCol = other.maxCol;
		rowStart = other.rowStart;
		startCol = other.startCol;
		rowEnd = other.rowEnd;
		endCol = other.endCol;
		row = other.row;
		col = other.col;
		rowData = other.rowData;
		sheet = other.sheet;
		cell = other.cell;
	}

	public boolean advanceCell() {
		while (row < rowEnd) {
			if ((rowData = sheet.rows[++row]) != null) {
				int startC = firstCol;
				int endC = maxCol;
				// A row's list may be shorter than the window, so its last index caps the scan,
				// and a row ending before firstCol is skipped.
				if (((ObjArrayList) rowData).size - 1 < endC) {
					endC = ((ObjArrayList) rowData).size - 1;
					if (startC > endC)
						continue;
				}
				while (true) {
					if ((cell = rowData.cells[startC]) != null) {
						startCol = col = startC;
						endCol = endC;
						return true;
					}
					if (startC == endC)
						break;
					startC++;
				}
			}
		}
		return false;
	}

	public boolean nextCell() {
		do {
			if (col >= endCol)
				return advanceCell();
		} while ((cell = rowData.cells[++col]) == null);
		return true;
	}

	/**
	 * Example: a sheet whose first non-null row is 2 and whose size is 10, with a window of rows 5
	 * to 20, gives rowStart 5, rowEnd 9 and row 4, so the scan begins at row 5.
	 */
	public boolean reset() {
		rowStart = sheet.firstNonNullIndex();
		rowEnd = ((ObjArrayList) sheet).size - 1;
		if (firstRow > rowStart)
			rowStart = firstRow;
		if (lastRow < rowEnd)
			rowEnd = lastRow;
		row = rowStart - 1;
		return advanceCell();
	}

	public void setRange(SheetImpl s, int firstRow, int firstCol, int lastRow,
			int maxCol) {
		sheet = s;
		this.firstRow = firstRow;
		this.firstCol = firstCol;
		this.lastRow = lastRow;
		this.maxCol = maxCol;
	}
}
