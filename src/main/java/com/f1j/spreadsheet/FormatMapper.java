package com.f1j.spreadsheet;

import com.elrevia.util.F1Exception;

/**
 * Lays one set of format changes over the formats of cells, rows, columns and sheets. A subclass
 * says in applyCell what changes in a copy of a format; the copy is then interned in the book, so
 * equal results share one format. Positions follow CellRange: the col index is the first one.
 */
abstract class FormatMapper
{
	/**
	 * Set while the borders of the range itself are written, clear for the neighbouring strips.
	 */
	boolean bordersActive;
	int currentCol;
	int currentRow;
	Cell currentEntry;
	CellRange currentRange;
	SheetImpl mappedSheet;

	abstract void applyCell(CellFormat2 to) throws F1Exception;

	abstract void applyRange(int col, int row, int colMax, int rowMax, int col0, int row0, boolean first);

	abstract void applyCellFormats(FormatSet cellFormats);

	abstract void applyToBook(Book book, int sheet, int column, int row, int sheetMax, int columnMax, int rowMax)
		throws F1Exception;

	abstract void applyToSheet(SheetImpl sheet, int column, int row, int colMax, int rowMax) throws F1Exception;

	abstract void setFromCells(FormatSet cellFormats) throws F1Exception;

	abstract void setToBook(Book book, int sheet, int column, int row, int sheetMax, int columnMax, int rowMax)
		throws F1Exception;

	abstract void setToSheet(SheetImpl sheet, int column, int row, int colMax, int rowMax) throws F1Exception;

	/**
	 * The format that results from applying the changes to format, shared through the book.
	 */
	CellFormat2 map(CellFormat2 format) throws F1Exception
	{
		// The shared format is cloned before the changes, so every other user of it keeps the old
		// one.
		CellFormat2 copy = (CellFormat2) format.clone(BookImpl.sharedCopyContext);
		applyCell(copy);
		// Interning returns the book's existing equal format when there is one, so equal results
		// share one instance.
		return mappedSheet.book.internFormat(copy);
	}

	CellFormat2 applyToFormat(SheetImpl sheet, CellFormat2 format, boolean create) throws F1Exception
	{
		// No cell is in play here, so applyCell must not read a stale cell from an earlier range.
		currentEntry = null;
		CellFormat2 copy = (CellFormat2) format.clone(BookImpl.sharedCopyContext);
		applyCell(copy);
		return sheet.book.internFormat(copy);
	}

	/**
	 * Applies the changes to every cell of the range. Ranges of whole rows or whole columns
	 * change the row or column formats and the cells that exist; other ranges get a cell at
	 * every position when create is set, else only the cells that exist change.
	 */
	void applyToRange(SheetImpl sheet, int c1, int r1, int c2, int r2, boolean create) throws F1Exception
	{
		currentRange = new CellRange(c1, r1, c2, r2);
		mappedSheet = sheet;
		boolean wholeRows = currentRange.isFullRows();
		boolean wholeCols = currentRange.isFullColumns();
		// A range that is both whole rows and whole columns changes neither row nor column
		// formats, only the cells that exist.
		if (wholeRows && !wholeCols)
			sheet.rowInfo.applyFormat(c1, c2, this);
		else if (wholeCols && !wholeRows)
			sheet.colInfo.applyFormat(r1, r2, this);
		// Creating cells is dropped for whole rows or columns, so the loop never makes a cell at
		// every position of a full line.
		create &= !wholeRows && !wholeCols;
		// Without create the loop stops at sheet.size: past the stored lines there are no cells to
		// change.
		for (int c = c1; c <= c2 && c < (create ? c2 + 1 : sheet.size); c++)
		{
			for (int r = r1; r <= r2; r++)
			{
				// A cell that exists keeps its kind: a formula cell is not replaced by a plain one.
				Cell cell = sheet.getCell(c, r);
				if (create)
					cell = sheet.getCellForUpdate(c, r, false, true, false, cell != null && (cell.flags & 0x1000) != 0);
				if (cell == null)
				{
					CellColumn row = c < sheet.size ? sheet.rows[c] : null;
					// Past the end of the stored line no more cells exist, so the loop moves to
					// the next line; a gap inside it is skipped.
					if (row == null || r >= row.size)
						break;
					continue;
				}
				currentCol = c;
				currentRow = r;
				currentEntry = cell;
				CellFormat2 copy = (CellFormat2) cell.format.clone(BookImpl.sharedCopyContext);
				applyCell(copy);
				// Only this cell's reference changes; other cells that shared the old format keep
				// it.
				cell.format = sheet.book.internFormat(copy);
			}
		}
		// Cleared so that later calls see no stale cell.
		currentEntry = null;
	}
}
