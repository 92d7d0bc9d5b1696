package com.f1j.spreadsheet;

import com.elrevia.util.Obj;

/**
 * A movable cell position. The step methods return the new row or column, so callers can test it
 * against a bound in the same expression.
 */
public class CellLocator extends Obj
{
	public int row;
	public int col;

	public CellLocator()
	{
	}

	public CellLocator(CellLocator other)
	{
		row = other.row;
		col = other.col;
	}

	public int getRow()
	{
		return row;
	}

	public int getCol()
	{
		return col;
	}

	public void setRow(int row)
	{
		this.row = row;
	}

	public void setCol(int col)
	{
		this.col = col;
	}

	public void moveTo(int row, int col)
	{
		this.row = row;
		this.col = col;
	}

	public void setTo(CellLocator other)
	{
		row = other.row;
		col = other.col;
	}

	public boolean isAt(int row, int col)
	{
		return this.row == row && this.col == col;
	}

	/**
	 * Example: while (loc.nextRow() <= last) walks rows and stops one past last.
	 */
	public int nextRow()
	{
		return ++row;
	}

	public int prevRow()
	{
		return --row;
	}

	public int nextCol()
	{
		return ++col;
	}

	public int prevCol()
	{
		return --col;
	}

	/**
	 * Row-major order: negative when this position comes first, 0 when both are the same cell.
	 */
	public int compareTo(CellLocator other)
	{
		// Row before column: (1, 9) comes before (2, 0).
		if (row != other.row)
			return row < other.row ? -1 : 1;
		if (col != other.col)
			return col < other.col ? -1 : 1;
		return 0;
	}

	/**
	 * Leaves the offset from other in this position.
	 */
	public void subtract(CellLocator other)
	{
		// Example: (5, 3) minus (2, 1) leaves (3, 2).
		row -= other.row;
		col -= other.col;
	}
}
