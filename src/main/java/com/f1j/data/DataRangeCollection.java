package com.f1j.data;

import com.f1j.data.source.Source;
import com.f1j.spreadsheet.Sheet;
import com.elrevia.util.F1Exception;

/**
 * Collection of the data ranges on one sheet, found by cell, by index or through their names.
 */
public interface DataRangeCollection
{
	public DataRange factory(String name, int row, int col) throws F1Exception; // add a range to the collection

	public void delete(DataRange dataRange) throws F1Exception;

	/**
	 * Returns null when no range contains the cell.
	 */
	public DataRange find(int row, int col); // given a cell, look for range to which it belongs

	public DataRange getDataRange(int i); // get the range by index in the collection

	public String[] getNames(); // get the names associated with each range

	/**
	 * Moves a range to a cell, possibly on another sheet.
	 */
	public void move(
		Source dataSource,
		DataRange dataRange,
		Sheet sheet,
		int row,
		int col)
		throws F1Exception;

	public void setDataSource(
		DataRange dataRange,
		Source dataSource);
		
}
