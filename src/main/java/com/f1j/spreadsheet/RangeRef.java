package com.f1j.spreadsheet;

import com.elrevia.util.Obj;

/**
 * Class RangeRef identifies a cell or range of cells by row and column position and sheet.
 */
public class RangeRef extends Obj {

	/**
	 * Top corner of range.
	 */
	int row1, col1;

	/**
	 * Bottom corner of range.
	 */
	int row2, col2;

	/**
	 * Sheet containing top corner.
	 */
	Sheet sheet1;

	/**
	 * Sheet containing bottom corner.
	 */
	Sheet sheet2;

	/**
	 * Constructs a single-cell range.
	 *
	 * @param row The row of the cell.
	 * @param col The column of the cell.
	 */
	public RangeRef(int row, int col) {
		row2 = row;
		row1 = row;
		col2 = col;
		col1 = col;
	}

	/**
	 * Constructs a single-cell range on the given sheet.
	 *
	 * @param row The row of the cell.
	 * @param col The column of the cell.
	 * @param sheet The sheet containing the cell.
	 */
	public RangeRef(int row, int col, Sheet sheet) {
		this(row, col);
		sheet2 = sheet;
		sheet1 = sheet;
	}

	/**
	 * Constructs a RangeRef from a CellRange.
	 *
	 * @param cr The CellRange to create the RangeRef from.
	 */
	public RangeRef(CellRange cr) {
		row1 = cr.firstCol;
		col1 = cr.firstRow;
		row2 = cr.lastCol;
		col2 = cr.lastRow;
	}

	/**
	 * Constructs a RangeRef based on a CellRange and a sheet.
	 *
	 * @param cr The CellRange.
	 * @param sheet The sheet.
	 */
	public RangeRef(CellRange cr, Sheet sheet) {
		this(cr);
		sheet2 = sheet;
		sheet1 = sheet;
	}

	/**
	 * Retrieves the first column.
	 *
	 * @return The first column in this range.
	 */
	public int getCol1() {
		return col1;
	}

	/**
	 * Retrieves the last column.
	 *
	 * @return The last column in this range.
	 */
	public int getCol2() {
		return col2;
	}

	/**
	 * Retrieves the first row.
	 *
	 * @return The first row in this range.
	 */
	public int getRow1() {
		return row1;
	}

	/**
	 * Retrieves the last row.
	 *
	 * @return The last row in this range.
	 */
	public int getRow2() {
		return row2;
	}

	/**
	 * Retrieves the sheet containing the first cell.
	 *
	 * @return The first sheet.
	 */
	public Sheet getSheet1() {
		return sheet1;
	}

	/**
	 * Retrieves the sheet containing the last cell.
	 *
	 * @return The last sheet.
	 */
	public Sheet getSheet2() {
		return sheet2;
	}

	/**
	 * Sets the first column.
	 *
	 * @param c The column.
	 */
	public void setCol1(int c) {
		col1 = c;
	}

	/**
	 * Sets the last column.
	 *
	 * @param c The column.
	 */
	public void setCol2(int c) {
		col2 = c;
	}

	/**
	 * Sets the first row.
	 *
	 * @param r The row.
	 */
	public void setRow1(int r) {
		row1 = r;
	}

	/**
	 * Sets the last row.
	 *
	 * @param r The row.
	 */
	public void setRow2(int r) {
		row2 = r;
	}
}
