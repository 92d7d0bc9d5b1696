package com.f1j.spreadsheet;

import com.elrevia.util.Obj;

/** Represents a cell reference by row and column.
 *
 */
public class CellRef extends Obj
{
  private int row;	
  private int col;	

	/**
	 * No range check is made; any row and column are stored as given.
	 */
	public CellRef(int r, int c)
	{
		row = r;
		col = c;
	}

  public int getCol()
  {
  	return col;
  }

  public int getRow()
  {
  	return row;
	}
}
