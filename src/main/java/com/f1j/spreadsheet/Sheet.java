/*
 * Declares the operations a worksheet exposes: reading and writing cell values, text, formulas and
 * entries by row and column; copying, clearing and sorting rectangular ranges; row and column
 * sizes, outlines, headers and page breaks; drawing objects and conditional formats. Many mutators
 * declare F1Exception, while most getters do not. Extending Constants and ParseConstants puts
 * their constants in scope, unqualified, for every implementer.
 */
package com.f1j.spreadsheet;

import com.f1j.data.DataRangeCollection;
import com.elrevia.util.F1Exception;
import com.elrevia.util.ParseConstants;

public interface Sheet extends Constants, ParseConstants {

	public void addColPageBreak(int col);

	public GRObject addGRObject(short grType,
			double x1, double y1, double x2, double y2) throws F1Exception;

	public void addRowPageBreak(int row);

	/**
	 * The rectangle is given as two corners in row1, col1, row2, col2 order, as in the two
	 * copyData methods.
	 */
	public void clearRange(int row1, int col1, int row2, int col2, short fClear) throws F1Exception;

	public void copyDataFromArray(int row1, int col1, int row2, int col2, double data[][]) throws F1Exception;

	/**
	 * The caller allocates data and passes it in; nothing is returned.
	 */
	public void copyDataToArray(int row1, int col1, int row2, int col2, double data[][]) throws F1Exception;

	/**
	 * Names both source and destination rectangles, with the destination on sheetTo, which is any
	 * Sheet, this one included.
	 */
	public void copyRange(int row1, int col1, int row2, int col2,
			Sheet sheetTo, int toRow1, int toCol1, int toRow2, int toCol2, short options) throws F1Exception;

	/**
	 * Unlike copyRange, both sides are CellRange objects, each with an explicit sheet.
	 */
	public void copyRangeRefs(CellRange rangeFrom, Sheet sheetFrom,
			CellRange rangeTo, Sheet sheetTo, short mCopy, boolean matchSize,
			short options) throws F1Exception;

	public RangeRef getActiveRange();

	public Book getBook();

	public Cell getCell(int row, int col);

	/**
	 * getSelection, getCursor, getActiveCell and getRangeAt all return CellFormat2, while
	 * getActiveRange returns a RangeRef.
	 */
	public CellFormat2 getSelection();

	/**
	 * Columns share the RowInfo type that getRowInfo returns for rows.
	 */
	public RowInfo getColInfo(int col);

	public int getColOutlineLevel(int col);

	public short getColOutlineType(int col);

	public String getColText(int col);

	public int getColWidth(int col);

	public ConditionalFormat[] getConditionalFormats(CellRange[] ranges);

	public DataRangeCollection getDataRanges();

	public int getDefaultColWidth();

	public int getDefaultRowHeight();

	public String getEntry(int row, int col);

	/**
	 * Unlike the row and column overload, this form declares F1Exception.
	 */
	public String getEntry(String text) throws F1Exception;

	public GRObject getFirstGRObject();

	public String getFormattedText(int row, int col) throws F1Exception;

	public String getFormula(int row, int col) throws F1Exception;

	public GRObject getGRObject(int index);

	public GRObject getGRObject(String text);

	public int getHeaderHeight();

	public int getHeaderWidth();

	public short getHiddenState();

	public int getLastCol();

	public int getLastColForRow(int row);

	public int getLastDataCol();

	public int getLastDataColForRow(int row);

	public int getLastDataRow();

	public int getLastRow();

	public boolean getLogical(int row, int col) throws F1Exception;

	public String getName();

	/** A sheet name no sheet of the book has yet (for a chart sheet when chart is true). */
	public String createSheetName(boolean chart);

	public double getNumber(int row, int col);

	/**
	 * row and col are arrays rather than scalars, and a SlotTable is both passed in and returned.
	 */
	public SlotTable findRange(SlotTable sp, int row[], int col[], boolean differentiate, boolean wildcard, boolean backwards);

	public HeaderFooter getPageSetup();

	public int getPageCount();

	public CellFormat2 getCursor();

	public RowInfo getRowInfo(int row);

	public int getRowHeight(int row);

	/**
	 * Unlike getColOutlineLevel, this declares F1Exception, so callers of the row form must handle
	 * it.
	 */
	public int getRowOutlineLevel(int row) throws F1Exception;

	public short getRowOutlineType(int row);

	public String getRowText(int row);

	public int getSheetNumber();

	public short getSheetType();

	public String getText(int row, int col);

	public CellFormat2 getRangeAt(int row, int col1, int col2);

	public CellFormat2 getRangeFrom(Cell begCell, int row, int col, int depth);

	public CellFormat2 getActiveCell();

	public String getTopLeftText();

	public short getType(int row, int col);

	public SheetOptions getViewInfo();

	public boolean isArrayFormula(int row, int col);

	public boolean isEnableProtection();

	public boolean isLotusEvaluation();

	public void removeGRObject(GRObject obj) throws F1Exception;

	public void setColOutlineCollapsed(int col, boolean fCollapse) throws F1Exception;

	/**
	 * Takes only a column span, not a rectangle; setRowOutlineLevel mirrors this with rows.
	 */
	public void setColOutlineLevel(int col1, int col2, int level, boolean fCollapse) throws F1Exception;

	public void setColText(int col, String text) throws F1Exception;

	/**
	 * Columns come before rows here (col1, col2, row1, row2), the reverse of clearRange's order.
	 */
	public void setColWidthAuto(int col1, int col2, int row1, int row2, boolean pad) throws F1Exception;

	public void setConditionalFormats(ConditionalFormat confrm[], CellRange rngs[]);

	public void setEnableProtection(boolean e);

	public void setEntry(int row, int col, String text) throws F1Exception;

	/**
	 * Addresses cells by a range string instead of row and column indices.
	 */
	public void setEntry(String range, String text) throws F1Exception;

	public void setFormula(int row, int col, String text) throws F1Exception;

	public void setHiddenState(short hidden_state) throws F1Exception;

	public void setLogical(int row, int col, boolean b) throws F1Exception;

	public void setLotusEvaluation(boolean e);

	public void setName(String name) throws F1Exception;

	public void setNumber(int row, int col, double num) throws F1Exception;

	public void setRowOutlineCollapsed(int row, boolean fCollapse) throws F1Exception;

	public void setRowOutlineLevel(int row1, int row2, int level, boolean fCollapse) throws F1Exception;

	public void setRowText(int row, String text) throws F1Exception;

	public void setSheetType(short sheetType);

	public void setText(int row, int col, String text) throws F1Exception;

	public void setTopLeftText(String text);

	public void setViewInfo(SheetOptions info);

	/**
	 * Takes row1, row2, col1, col2, unlike the corner order of clearRange, so swapping arguments
	 * sorts a different area.
	 */
	public void sort(int row1, int row2, int col1, int col2, boolean ascend, int keys[]) throws F1Exception;
}
