package com.f1j.data;

import com.elrevia.util.F1Exception;

/**
* An iterator interface for processing DataRange object.
* @see DataRange
*/

public interface DataRangeIterator
{
	/**
	* Called when a data iteator strats the current range
	*/
	public void startRange() throws F1Exception;

	/**
	 * Callbacks are named in start/end pairs for range, row, cell and column name. Values arrive
	 * through the typed setCell overloads.
	 */
	public void endRange() throws F1Exception;

	public void startRow() throws F1Exception;

	public void endRow() throws F1Exception;
	public void startCell() throws F1Exception;
	public void endCell() throws F1Exception;
	public void startColumnName() throws F1Exception;
	public void endColumnName() throws F1Exception;
	public void setColumnName(String value) throws F1Exception;
	public void setCell(double value) throws F1Exception;
	public void setCell(String value) throws F1Exception;
	public void setCell(boolean value) throws F1Exception;

}
