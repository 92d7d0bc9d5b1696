/*
 * Keeps a grid of FormatSample cells whose backing arrays only ever grow, while rows and cols hold
 * the logical size, which may be smaller. Because resize fills every new slot with a fresh
 * FormatSample, copyFrom can overwrite existing cells with assignFrom, and sameCells can compare
 * cells pairwise with sameAs.
 */
package com.elrevia.util;

public class CellGrid extends Obj
{
	public FormatSample[][] cells;
	int rows;
	int cols;


	public void copyFrom(CellGrid source)
	{
		int rowCount = source.rows;
		int colCount = source.cols;
		// Must come first, because assignFrom needs a non-null destination cell at every index
		// below rowCount and colCount.
		resize(rowCount, colCount);
		
		for (int r=0; r<rowCount; ++r)
		{
			FormatSample[] srcRow = source.getRow(r);
			FormatSample[] destRow = getRow(r);
			
			for (int c=0; c<colCount; ++c)
				destRow[c].assignFrom(srcRow[c]);
		}
	}


	public boolean sameCells(CellGrid other)
	{
		if (rows != other.rows)
			return false;
		
		if (cols != other.cols)
			return false;
		
		for (int r=rows; --r >= 0; )
			for (int c=cols; --c >= 0; )
				if (! getCell(r,c).sameAs(other.getCell(r,c)))
					return false;
	
		return true;
	}


	public int getCols()
	{
		return cols;
	}

	
	public FormatSample[] getRow(int row)
	{
		// Returns the backing row itself, whose length can exceed getCols, so writes go straight
		// into the grid.
		return cells[row];
	}


	public int getRows()
	{
		return rows;
	}


	public FormatSample getCell(int row, int col)
	{
		return cells[row][col];
	}


	public void resize(int newRows, int newCols)
	{
		int oldRows = cells == null ? 0: cells.length;
		
		// Growing from 2 to 3 rows copies both old rows and widens each one no wider than newCols.
		// Row 2 is built fresh, and wider rows keep their arraycopy reference.
		if (oldRows < newRows)
		{
			FormatSample[][] a = new FormatSample[newRows][];
			int r = 0;
			
			if (cells != null)
			{
				System.arraycopy(cells, 0, a, 0, oldRows);
				
				for (; r<oldRows; ++r)
				{
					FormatSample[] oldRow = cells[r];
					int oldCols = oldRow.length;
					
					if (oldCols <= newCols)
					{
						FormatSample[] newRow = a[r] = new FormatSample[newCols];
						System.arraycopy(oldRow, 0, newRow, 0, oldCols);
						
						for (int c=oldCols; c<newCols; ++c)
							newRow[c] = new FormatSample();
					}
				}
			}
			
			for (; r<newRows; ++r)
			{
				FormatSample[] newRow = a[r] = new FormatSample[newCols];
				
				for (int c=0; c<newCols; ++c)
					newRow[c] = new FormatSample();
			}
			
			cells = a;
		}
		else
		{
			// Leaves extra rows in place and only widens rows shorter than newCols.
			for (int r=0; r<newRows; ++r)
			{
				FormatSample[] row = cells[r];
				int oldCols = row.length;
				if (oldCols < newCols)
				{
					FormatSample[] a = new FormatSample[newCols];
					System.arraycopy(row, 0, a, 0, oldCols);
					for (int c=oldCols; c<newCols; ++c)
						a[c] = new FormatSample();
					cells[r] = a;
				}
			}
		}

		this.rows = newRows;
		this.cols = newCols;
	}
}
