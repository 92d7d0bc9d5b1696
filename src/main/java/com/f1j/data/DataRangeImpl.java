package com.f1j.data;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.ColumnLabelWriter;
import com.f1j.spreadsheet.ConditionalFormat;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.SheetImpl;
import com.elrevia.util.CharBuffer;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;

import java.util.Vector;

/**
 * A named block of cells on a sheet that a data source fills. The block starts at its anchor cell
 * and its extent is that of the last fill; the book holds it as the sheet-scoped defined name
 * "sheet!range", which follows the block when cells are inserted or deleted around it.
 * <p>A fill arrives as the DataRangeIterator events of a handler: column names, then rows of
 * cells. The old block is cleared as the insert mode says, the rows are written from the anchor
 * (under a row of field names and beside a column of row numbers when those are asked for), and
 * the formatting that an XML document gives through DataRangeFormatIterator is applied when the
 * cell formatting mode is XSLT or XML.
 */
public class DataRangeImpl extends Obj implements DataRange
{
	/**
	 * This equals 2^30 - 1 and is given as the last row of a shift, so the shift takes every cell
	 * below the block.
	 */
	private static final int kMaxRow = 1073741823;

	SheetImpl sheet;
	private String name;
	// anchor and extent of the block, in sheet rows and columns
	int row;
	int col;
	/**
	 * The extent is never below 1; endRange keeps a filled block at least one cell.
	 */
	private int rows = 1;
	private int cols = 1;

	private boolean includeFieldNames;
	private boolean includeRowNumbers;
	private boolean adjustColWidth;
	private boolean fillDownFormulas;
	private short insertMode = eInsertClearRows;
	private short cellFormattingMode = eCellFormatting_Clear;
	private XSLTDocument xsltDocument;

	// state of the fill in progress
	private Vector columnNames = new Vector();
	private boolean namesWritten;
	private int dataRows;
	private int maxCols;
	private int curRow;
	private int curCol;
	private int oldRows;
	private int defaultRowHeight;
	private int defaultColWidth;
	private String formula;

	// formatting given by the document, at range, row and cell level
	private CellFormat rangeFormat;
	private CellFormat rowFormat;
	private CellFormat cellFormat;
	private ConditionalFormat[] rangeConditions;
	private ConditionalFormat[] rowConditions;
	private ConditionalFormat[] cellConditions;
	private int rangeConditionsUsed;
	private int rowConditionsUsed;
	private int cellConditionsUsed;

	/**
	 * A range made by the program (metadata true) defines its name at once; a range read from a
	 * file finds its name in the book's names, which refreshData reads.
	 */
	public DataRangeImpl(SheetImpl sheet, String name, int row, int col, boolean metadata)
		throws F1Exception
	{
		this.sheet = sheet;
		this.name = name;
		this.row = row;
		this.col = col;
		try
		{
			// loaded by name, so a range goes without an XSLT document where the class is missing
			xsltDocument = (XSLTDocument) getMapperInstance((short) 51);
		}
		catch (Throwable ex)
		{
			xsltDocument = null;
		}
		if (metadata)
		{
			defineName();
		}
	}

	public BookImpl getBook()
	{
		return (BookImpl) sheet.getBook();
	}

	public Sheet getSheet()
	{
		return sheet;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name) throws F1Exception
	{
		// A rename that only changes case skips the existence check, so the range does not collide
		// with its own name.
		if (!name.equalsIgnoreCase(this.name))
		{
			((DataRangeCollectionImpl) sheet.getDataRanges()).checkIfNameExists(name);
		}
		BookImpl book = getBook();
		book.getLock();
		try
		{
			// Refresh first so the new name covers where the block is now. The old name is deleted
			// before the new one is defined.
			refreshData();
			deleteName();
			this.name = name;
			defineName();
		}
		finally
		{
			book.releaseLock();
		}
	}

	/**
	 * The block as a CellRange, which holds rows in its *Col fields as the constructor takes them.
	 */
	public CellRange getCellRange()
	{
		// For example, anchor row 4, col 2 with 3 rows and 2 cols gives CellRange(4, 2, 6, 3).
		return new CellRange(row, col, row + rows - 1, col + cols - 1);
	}

	public boolean intersects(int row, int col)
	{
		try
		{
			// the block may have moved with its name since the last fill
			refreshData();
		}
		catch (F1Exception ex)
		{
			// the block stays where the last fill left it
		}
		// The end is exclusive: a block at row 4 with 3 rows covers rows 4 to 6.
		return row >= this.row && row < this.row + rows && col >= this.col && col < this.col + cols;
	}

	public void move(int rowOffset, int colOffset) throws F1Exception
	{
		BookImpl book = getBook();
		book.getLock();
		try
		{
			refreshData();
			// The offsets apply to the refreshed position, and the name is redefined so the book
			// follows the move.
			row += rowOffset;
			col += colOffset;
			defineName();
		}
		finally
		{
			book.releaseLock();
		}
	}

	/**
	 * Takes the block's place and extent again from its defined name, which the book keeps up to
	 * date when cells move; the block stays as it is when the name is gone.
	 */
	public void refreshData() throws F1Exception
	{
		DefinedName definedName = getBook().lookupDefinedName(sheet.getName() + "!" + name);
		if (definedName == null)
		{
			return;
		}
		RangeList list = new RangeList();
		definedName.getRanges(sheet, list);
		if (list.size() > 0)
		{
			// the list holds rows in the *Col fields
			CellRange range = list.endUpdate(0);
			row = range.firstCol;
			col = range.firstRow;
			rows = range.lastCol - range.firstCol + 1;
			cols = range.lastRow - range.firstRow + 1;
		}
	}

	public short getCellFormattingMode()
	{
		return cellFormattingMode;
	}

	public void setCellFormattingMode(short mode) throws F1Exception
	{
		// Only modes from eCellFormatting_Clear to eCellFormatting_Manual are accepted;
		// setInsertMode takes any value unchecked.
		if (mode < eCellFormatting_Clear || mode > eCellFormatting_Manual)
		{
			throw new F1Exception(F1Exception.BAD_ARGUMENT);
		}
		cellFormattingMode = mode;
	}

	public XSLTDocument getXSLTDocument()
	{
		return xsltDocument;
	}

	public short getInsertMode()
	{
		return insertMode;
	}

	public void setInsertMode(short mode)
	{
		insertMode = mode;
	}

	public boolean isAdjustColWidth()
	{
		return adjustColWidth;
	}

	public void setAdjustColWidth(boolean adjustColWidth)
	{
		this.adjustColWidth = adjustColWidth;
	}

	public boolean isFillDownFormulasAdjacentToRange()
	{
		return fillDownFormulas;
	}

	public void setFillDownFormulasAdjacentToRange(boolean fillDownFormulaAdjacentRange)
	{
		fillDownFormulas = fillDownFormulaAdjacentRange;
	}

	public boolean isIncludeFieldNames()
	{
		return includeFieldNames;
	}

	public void setIncludeFieldNames(boolean includeFieldNames)
	{
		this.includeFieldNames = includeFieldNames;
	}

	public boolean isIncludeRowNumbers()
	{
		return includeRowNumbers;
	}

	public void setIncludeRowNumbers(boolean includeRowNumbers)
	{
		this.includeRowNumbers = includeRowNumbers;
	}

	/*
	 * DataRangeIterator: the fill
	 */

	/**
	 * Starts a fill. The old block is cleared: its values, and its formats too unless the
	 * formatting mode keeps them or the insert mode overwrites values only. An inserting fill keeps
	 * the cells below the block and moves them as the row count changes.
	 */
	public void startRange() throws F1Exception
	{
		BookImpl book = getBook();
		book.getLock();
		try
		{
			// Refresh first, so the clear hits the block where moved cells have put it, not where
			// the last fill left it.
			refreshData();
			columnNames.removeAllElements();
			namesWritten = false;
			dataRows = 0;
			maxCols = 0;
			// startRow uses the old height to tell when a row lies past the old block, and
			// endRange uses it to tell how far to pull cells back up.
			oldRows = rows;
			curRow = row;
			// A value of -1 means the document has given no default for this fill.
			defaultRowHeight = -1;
			defaultColWidth = -1;
			rangeFormat = newFormat(rangeFormat);
			rangeConditions = newConditions(rangeConditions);
			rangeConditionsUsed = 0;
			boolean clearFormats = cellFormattingMode == eCellFormatting_Clear
				|| (insertMode == eInsertClearRows && cellFormattingMode != eCellFormatting_Preserve
					&& cellFormattingMode != eCellFormatting_ReplicateFirstRow);
			sheet.clearRange(row, col, row + rows - 1, col + cols - 1, clearFormats ? Constants.eClearAll : Constants.eClearValues);
		}
		finally
		{
			book.releaseLock();
		}
	}

	/**
	 * Ends the fill: moves the cells below up when an inserting fill came out shorter, formats the
	 * data rows like the first one when asked, fills the formulas beside the block down, fits the
	 * column widths and defines the name over the new block.
	 */
	public void endRange() throws F1Exception
	{
		BookImpl book = getBook();
		book.getLock();
		try
		{
			// Names are written here too, so a fill with field names but no rows still shows them.
			writeColumnNames();
			// curRow - row counts the name row plus the data rows. For example, names and 3 rows
			// from row 10 leave curRow at 14, so newRows is 4. An empty fill still gives 1.
			int newRows = Math.max(1, curRow - row);
			int newCols = Math.max(1, maxCols);
			int firstDataRow = namesWritten ? row + 1 : row;
			int lastRow = row + newRows - 1;
			if (insertMode == eInsertDeleteCells && newRows < oldRows)
			{
				// A shorter inserting fill pulls the cells below up by the difference. For
				// example, 5 old rows and 3 new rows shift by -2, starting at row + 5, across the
				// wider of the old and new blocks.
				sheet.shiftCells(row + oldRows, col, kMaxRow, col + Math.max(cols, newCols) - 1, newRows - oldRows, 0, false, false, true, 0, null);
			}
			// At least two data rows are needed; the first data row lies below the name row when
			// names were written.
			if (cellFormattingMode == eCellFormatting_ReplicateFirstRow && lastRow > firstDataRow)
			{
				for (int c = col; c < col + newCols; c++)
				{
					new CellFormat(sheet, c, firstDataRow, c, firstDataRow).setCellFormats(sheet, c, firstDataRow + 1, c, lastRow);
				}
			}
			if (fillDownFormulas && lastRow > firstDataRow)
			{
				// Formulas are copied down from the first data row, column by column right of the
				// block, until getType there is not negative.
				for (int c = col + newCols; sheet.getType(firstDataRow, c) < 0; c++)
				{
					sheet.copyRange(firstDataRow + 1, c, lastRow, c, sheet, firstDataRow, c, firstDataRow, c, Constants.eCopyFormulas);
				}
			}
			// The new extent must be set before the width fit and defineName, which both read it.
			rows = newRows;
			cols = newCols;
			if (adjustColWidth)
			{
				sheet.setColWidthAuto(row, col, lastRow, col + cols - 1, false);
			}
			defineName();
		}
		finally
		{
			book.releaseLock();
		}
	}

	public void startColumnName() throws F1Exception
	{
	}

	public void setColumnName(String value) throws F1Exception
	{
		columnNames.addElement(value);
	}

	public void endColumnName() throws F1Exception
	{
	}

	public void startRow() throws F1Exception
	{
		BookImpl book = getBook();
		book.getLock();
		try
		{
			writeColumnNames();
			// In an inserting fill, each row past the old block first pushes the cells below down
			// one row, so they are not overwritten.
			if (insertMode == eInsertDeleteCells && curRow >= row + oldRows)
			{
				sheet.shiftCells(curRow, col, kMaxRow, col + Math.max(cols, maxCols) - 1, 1, 0, false, false, true, 0, null);
			}
			// The default height goes through setRowHeight, so it applies only when formatting
			// comes from the document.
			if (defaultRowHeight >= 0)
			{
				setRowHeight(defaultRowHeight);
			}
			curCol = col;
			// dataRows counts from 1, so the row-number column reads 1, 2, 3 and so on.
			dataRows++;
			if (includeRowNumbers)
			{
				sheet.setNumber(curRow, curCol++, dataRows);
			}
			rowFormat = newFormat(rowFormat);
			rowConditions = newConditions(rowConditions);
			rowConditionsUsed = 0;
		}
		finally
		{
			book.releaseLock();
		}
	}

	public void endRow() throws F1Exception
	{
		// The width includes the row-number column when there is one.
		maxCols = Math.max(maxCols, curCol - col);
		curRow++;
	}

	public void startCell() throws F1Exception
	{
		// The default width is applied only while the first data row's cells come, once per
		// column, and only under document formatting.
		if (defaultColWidth >= 0 && dataRows == 1)
		{
			setColumnWidth(defaultColWidth);
		}
		// The formula is reset so one cell's formula never carries over to the next.
		formula = null;
		cellFormat = newFormat(cellFormat);
		cellConditions = newConditions(cellConditions);
		cellConditionsUsed = 0;
	}

	/**
	 * Text is entered as typed into a cell, so numbers, dates and logicals in it take their type;
	 * an empty text leaves the cell empty.
	 */
	public void setCell(String value) throws F1Exception
	{
		// Null or empty text leaves the cell as startRange cleared it.
		if (value != null && value.length() > 0)
		{
			BookImpl book = getBook();
			book.getLock();
			try
			{
				sheet.setEntry(curRow, curCol, value);
			}
			finally
			{
				book.releaseLock();
			}
		}
	}

	public void setCell(double value) throws F1Exception
	{
		BookImpl book = getBook();
		book.getLock();
		try
		{
			sheet.setNumber(curRow, curCol, value);
		}
		finally
		{
			book.releaseLock();
		}
	}

	public void setCell(boolean value) throws F1Exception
	{
		BookImpl book = getBook();
		book.getLock();
		try
		{
			sheet.setLogical(curRow, curCol, value);
		}
		finally
		{
			book.releaseLock();
		}
	}

	/**
	 * A formula given for the cell replaces its value. When the formatting comes from the
	 * document, the range, row and cell formats are applied in that order, and the most specific
	 * conditional formats given (cell, else row, else range).
	 */
	public void endCell() throws F1Exception
	{
		BookImpl book = getBook();
		book.getLock();
		try
		{
			if (formula != null)
			{
				sheet.setFormula(curRow, curCol, formula);
			}
			if (isDocumentFormatting())
			{
				rangeFormat.setCellFormats(sheet, curCol, curRow, curCol, curRow);
				rowFormat.setCellFormats(sheet, curCol, curRow, curCol, curRow);
				cellFormat.setCellFormats(sheet, curCol, curRow, curCol, curRow);
				if (cellConditionsUsed > 0)
				{
					// Only one level's conditions are applied; they are not merged with the
					// others.
					applyConditions(cellConditions, cellConditionsUsed);
				}
				else if (rowConditionsUsed > 0)
				{
					applyConditions(rowConditions, rowConditionsUsed);
				}
				else if (rangeConditionsUsed > 0)
				{
					applyConditions(rangeConditions, rangeConditionsUsed);
				}
			}
		}
		finally
		{
			book.releaseLock();
		}
		// The column advances after every cell, empty or not, so the cells stay under their field
		// names.
		curCol++;
	}

	/*
	 * DataRangeFormatIterator: formatting given by the document for the range, the current row and
	 * the current cell
	 */

	public CellFormat getCellFormat()
	{
		return cellFormat;
	}

	public CellFormat getRowFormat()
	{
		return rowFormat;
	}

	public CellFormat getRangeFormat()
	{
		return rangeFormat;
	}

	public ConditionalFormat[] getCellConditionalFormats()
	{
		return cellConditions;
	}

	public ConditionalFormat[] getRowConditionalFormats()
	{
		return rowConditions;
	}

	public ConditionalFormat[] getRangeConditionalFormats()
	{
		return rangeConditions;
	}

	public void setCellConditionalFormatUsed(int idx)
	{
		// idx is a count: entries 0 to idx - 1 are applied, capped at the array length.
		cellConditionsUsed = idx;
	}

	public void setRowConditionalFormatUsed(int idx)
	{
		rowConditionsUsed = idx;
	}

	public void setRangeConditionalFormatUsed(int idx)
	{
		rangeConditionsUsed = idx;
	}

	public void setFormula(String formula) throws F1Exception
	{
		this.formula = formula;
	}

	/**
	 * Names the current cell, by an absolute reference or by one relative to cell A1.
	 */
	public void updateCellName(String name, boolean saveCellValue)
	{
		CharBuffer ref = new CharBuffer();
		// When saveCellValue is true the reference is absolute, such as $C$5; otherwise it is
		// relative, such as C5.
		appendCell(ref, curRow, curCol, saveCellValue);
		setBookName(name, ref.toString());
	}

	/**
	 * Names the current row of the block.
	 */
	public void updateRowName(String name)
	{
		CharBuffer ref = new CharBuffer();
		appendCell(ref, curRow, col, true);
		ref.append3(':');
		// The row name spans the wider of the last block and the columns seen so far in this fill.
		appendCell(ref, curRow, col + Math.max(cols, maxCols) - 1, true);
		setBookName(name, ref.toString());
	}

	public void setColumnWidth(int width) throws F1Exception
	{
		if (isDocumentFormatting())
		{
			BookImpl book = getBook();
			book.getLock();
			try
			{
				sheet.setColWidth(curCol, curCol, width, false);
			}
			finally
			{
				book.releaseLock();
			}
		}
	}

	public void setColumnOutlineLevel(int level) throws F1Exception
	{
		if (isDocumentFormatting())
		{
			BookImpl book = getBook();
			book.getLock();
			try
			{
				sheet.setColOutlineLevel(curCol, curCol, level, false);
			}
			finally
			{
				book.releaseLock();
			}
		}
	}

	public void setColumnSummaryBeforeDetail(boolean detail)
	{
		if (isDocumentFormatting())
		{
			sheet.setColOutlineAtEnd(!detail);
		}
	}

	/**
	 * The width of every column of the block, set as the first row's cells come.
	 */
	public void setDefaultColumnWidth(int width)
	{
		defaultColWidth = width;
	}

	/**
	 * The height of every row of the block, set as each row starts.
	 */
	public void setDefaultRowHeight(int height)
	{
		defaultRowHeight = height;
	}

	public void setRowHeight(int height) throws F1Exception
	{
		if (isDocumentFormatting())
		{
			BookImpl book = getBook();
			book.getLock();
			try
			{
				sheet.setRowHeights(curRow, curRow, height, false, false);
			}
			finally
			{
				book.releaseLock();
			}
		}
	}

	public void setRowHidden(boolean hidden) throws F1Exception
	{
		if (isDocumentFormatting())
		{
			BookImpl book = getBook();
			book.getLock();
			try
			{
				sheet.setRowsHidden(curRow, curRow, hidden);
			}
			finally
			{
				book.releaseLock();
			}
		}
	}

	public void setRowOutlineLevel(int level) throws F1Exception
	{
		if (isDocumentFormatting())
		{
			BookImpl book = getBook();
			book.getLock();
			try
			{
				sheet.setRowOutlineLevel(curRow, curRow, level, false);
			}
			finally
			{
				book.releaseLock();
			}
		}
	}

	public void setRowSummaryBeforeDetail(boolean detail)
	{
		if (isDocumentFormatting())
		{
			sheet.setRowOutlineAtEnd(!detail);
		}
	}

	/*
	 * helpers
	 */

	private boolean isDocumentFormatting()
	{
		return cellFormattingMode == eCellFormatting_XSLT || cellFormattingMode == eCellFormatting_XML;
	}

	/**
	 * Writes the field names above the first row, once, when they are asked for and given.
	 */
	private void writeColumnNames() throws F1Exception
	{
		if (namesWritten || !includeFieldNames || columnNames.size() == 0)
		{
			return;
		}
		namesWritten = true;
		// Names start to the right of the row-number column.
		int c = includeRowNumbers ? col + 1 : col;
		for (int i = 0; i < columnNames.size(); i++)
		{
			sheet.setText(curRow, c + i, (String) columnNames.elementAt(i));
		}
		// For example, 4 names with row numbers make maxCols at least 5.
		maxCols = Math.max(maxCols, c + columnNames.size() - col);
		// The name row takes curRow; endRange reads namesWritten to place the first data row one
		// row lower.
		curRow++;
	}

	private CellFormat newFormat(CellFormat format)
	{
		if (format == null)
		{
			format = new CellFormat(getBook());
		}
		// The format object is reused and reset instead of being made again for every row and
		// cell.
		format.init();
		return format;
	}

	private ConditionalFormat[] newConditions(ConditionalFormat[] conditions)
	{
		if (conditions == null)
		{
			// Each level holds three conditional formats, always as fresh objects even when the
			// array is reused.
			conditions = new ConditionalFormat[3];
		}
		for (int i = 0; i < conditions.length; i++)
		{
			conditions[i] = new ConditionalFormat(sheet);
		}
		return conditions;
	}

	private void applyConditions(ConditionalFormat[] conditions, int used)
	{
		// Only the used entries are passed, and a count above the array length is capped.
		ConditionalFormat[] formats = new ConditionalFormat[Math.min(used, conditions.length)];
		System.arraycopy(conditions, 0, formats, 0, formats.length);
		sheet.setConditionalFormats(formats, new CellRange[] {new CellRange(curRow, curCol, curRow, curCol)});
	}

	private static void appendCell(CharBuffer ref, int row, int col, boolean absolute)
	{
		if (absolute)
		{
			ref.append3('$');
		}
		ColumnLabelWriter.appendColumnLabel(col, ref);
		if (absolute)
		{
			ref.append3('$');
		}
		// Rows are 0-based and the reference is 1-based, so row 0, col 0, absolute gives $A$1.
		ref.appendInt(row + 1);
	}

	private void setBookName(String name, String reference)
	{
		try
		{
			getBook().setDefinedName(name, reference, sheet, 0, 0);
		}
		catch (F1Exception ex)
		{
			// a name the book refuses is not defined
		}
	}

	/**
	 * Defines "sheet!range" over the block.
	 */
	private void defineName() throws F1Exception
	{
		CharBuffer ref = new CharBuffer();
		appendCell(ref, row, col, true);
		// A single-cell block is named as one cell, such as $B$5; a larger block as a span, such
		// as $B$5:$D$9.
		if (rows > 1 || cols > 1)
		{
			ref.append3(':');
			appendCell(ref, row + rows - 1, col + cols - 1, true);
		}
		getBook().setDefinedName(sheet.getName() + "!" + name, ref.toString(), sheet, 0, 0);
	}

	private void deleteName()
	{
		try
		{
			getBook().deleteDefinedName(sheet.getName() + "!" + name);
		}
		catch (F1Exception ex)
		{
			// no name to delete
		}
	}
}
