/*
 * Extends the start/end and setCell callbacks of DataRangeIterator in two ways. Getters return
 * cell, row and range formats and conditional formats. Setters cover cell and row names, formulas,
 * widths, heights, hiding and outline levels. One object can then receive both the values and the
 * layout of a filled range.
 */
package com.f1j.data;

import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.ConditionalFormat;
import com.elrevia.util.F1Exception;

/**
* An iterator interface for processing DataRange object.
* @see DataRangeImpl
*/

public interface DataRangeFormatIterator extends DataRangeIterator
{
	/*
	 * CellFormat functions
	 */
	public CellFormat getCellFormat();

	/**
	 * Conditional formats are offered at three scopes: a row, a single cell and the whole range.
	 */
	public ConditionalFormat[] getRowConditionalFormats();
	public ConditionalFormat[] getCellConditionalFormats();
	public ConditionalFormat[] getRangeConditionalFormats();
	
	public CellFormat getRangeFormat();
	public CellFormat getRowFormat();

	/**
	 * Each of these takes an int index at the same scope as one of the conditional-format array
	 * getters above.
	 */
	public void setCellConditionalFormatUsed(int idx);
	public void setRangeConditionalFormatUsed(int idx);
	public void setRowConditionalFormatUsed(int idx);

	/*
	 * Methods for Dependent Cell Updates
	 */

	public void updateCellName(String name, boolean saveCellValue);

	public void updateRowName(String name);

	public void setColumnSummaryBeforeDetail(boolean detail);

	/**
	 * Unlike the default width and height setters, the per-column and per-row setters declare
	 * F1Exception.
	 */
	public void setColumnWidth(int width) throws F1Exception;

	public void setColumnOutlineLevel(int level) throws F1Exception;

	public void setDefaultColumnWidth(int width);

	public void setDefaultRowHeight(int height);

	public void setFormula(String formula) throws F1Exception;

	public void setRowHeight(int height) throws F1Exception;

	public void setRowHidden(boolean hidden) throws F1Exception;

	public void setRowOutlineLevel(int level)  throws F1Exception;
	public void setRowSummaryBeforeDetail(boolean detail);
}
