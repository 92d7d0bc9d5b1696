package com.f1j.data;

import com.f1j.spreadsheet.Sheet;
import com.elrevia.util.F1Exception;

/**
* DataRange encapsulates a range of cells in a worksheet.
*
*/
public interface DataRange extends DataRangeFormatIterator
{
	/**
	* Requests the DataRange to remove only the formatting specified for any
	* cell currently attached to Prototype cells in the template.
	*/
	public static final short eCellFormatting_Clear = 1;
	/**
	* Requests the DataRange to preserve any formatting specified for any
	* cell currently attached to Prototype cells in the template.
	*/
	public static final short eCellFormatting_Preserve = 2;
	/**
	* Requests the DataRange replicate the formatting specified for the
	* first row of cells attached to the template or the cells immediately
	* above the first row of cells of the range.
	*/
	public static final short eCellFormatting_ReplicateFirstRow = 3;
	/**
	* Requests the cell formatting be applied using the XSLT document.
	*/
	public static final short eCellFormatting_XSLT = 4;
	/**
	* Requests the cell formatting be applied with formatted XML.
	*/
	public static final short eCellFormatting_XML = 5;
	/**
	* Requests the formatting to be manually done by the user.
	*/
	public static final short eCellFormatting_Manual = 6;

	/**
	* Indiacates to insert cell and move existing cells down when applying data.
	*/
	public static final short eInsertDeleteCells = 1;
	/**
	* Used when overwriting data. Indicates to overwrite existing data.
	* Removes existing values and formatting.
	*/
	public static final short eInsertClearRows = 2;
	/**
	* Used when overwriting data. Indicates to overwrite existing data.
	* Keeps formatting. Only puts data into existing cells.
	*/
	public static final short eOverwriteClearCells = 3;

	/**
	* Moves the DataRange object by the row and column offsets specifed.
	* @param rowOffset the row offset relative to the the DataRange original location
	* @param colOffset the column offset relative to the DataRange original location
	* @exception F1Exception if an error occurs moving the range
	*/
	public void move(int rowOffset, int colOffset) throws F1Exception;

	/**
	* Get the cell formatting mode.
	* @return the system cell formatting mode setting
	*/
	public short getCellFormattingMode();

	/**
	* Gets  XSLTDocument object encapsulating the details of an XSLT document.
	* @return an XSLTDocument object or null
	*/
	public XSLTDocument getXSLTDocument();

	/**
	* Intersect the specified cell wiht the data range
	* @param row the cell position to check
	* @param col the cell position to check
	* @return a <code> true</code> if the cell portion of the DataRange, otherwise false
	*/
	public boolean intersects(int row, int col);

	/**
	* Returns whether a range should fill new column, above those already
	* filled, will be formatted like the existing adjacent columns.
	* @return <code> true</code> if the range should format down
	*/
	public boolean isFillDownFormulasAdjacentToRange();

	/**
	* Returns if the range inserts row numbers when data is filled.
	* @return <code> true</code> if the range inserts row numbers
	*/
	public boolean isIncludeRowNumbers();

	/**
	* Sets whether a range should auto adjust column width.
	* @param adjustColWidth the auto adjust column
	*/
	public void setAdjustColWidth(boolean adjustColWidth);

	/**
	* Sets the current cell formatting mode for the data range
	* @param mode the data range specific cell formatting mode
	* @exception F1Exception if mode is unsupported
	*/
	public void setCellFormattingMode(short mode) throws F1Exception;

	/**
	* Sets whether a range should fill new column, above those already
	* filled, will be formatted like the existing adjacent columns.
	* @param fillDownFormulaAdjacentRange <code> true</code> if the range should format down
	*/
	public void setFillDownFormulasAdjacentToRange(boolean fillDownFormulaAdjacentRange);

	/**
	* Sets whether a range should include the field names above the range when inserted.
	* @param includeFieldNames whether field names are included
	*/
	public void setIncludeFieldNames(boolean includeFieldNames);

	/**
	* Sets whether a range should include row numbers when inserted.
	* @param includeRowNumbers whether row numbers are included
	*/
	public void setIncludeRowNumbers(boolean includeRowNumbers);

	/**
	* @see #eInsertDeleteCells
	* @see #eInsertClearRows
	* @see #eOverwriteClearCells
	*/
	public short getInsertMode();

	/**
	* Sets how a fill treats the cells of the range and the cells below it.
	* @see #eInsertDeleteCells
	* @see #eInsertClearRows
	* @see #eOverwriteClearCells
	*/
	public void setInsertMode(short insertMode);

	/**
	* Returns if the range inserts field names when data is filled.
	* @return <code> true</code> if the range inserts filed names
	*/
	public boolean isIncludeFieldNames();

	/**
	* Returns <code>true</code> if the column under the name, is to be auto adjusted,
	* <code>false</code> if not.
	* @return <code>true</code> if the column should auto fit; otherwise <code>false</code>
	**/
	public boolean isAdjustColWidth();

	/**
	* Gets the name of the range.
	*/
	public String getName();

	/**
	* Gets the worksheet which contains the range.
	* @return the <code>Sheet</code> containing the range.
	**/
	public Sheet getSheet();

	/**
	* Updates the name of the data range unit.
	* @param name the new name of the data range.
	* @exception F1Exception if unable to update the name
	**/
	public void setName(String name) throws F1Exception;
}
