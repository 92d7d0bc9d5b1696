/*
 * Walks every cell with flag bit 0x1000 across the books of a Cache, skipping shadow copies and
 * books that a set objectFilter does not contain. rewind must be called first; it and nextObject
 * return true with currentObject set, or false once everything is exhausted. The search nests
 * book, sheet, row and cell. The inherited CellRange fields serve as bounds: lastCol, set through
 * setCols to sheet.size-1, ends the row loop, and lastRow holds the current row's last cell index.
 */
package com.f1j.spreadsheet;

public class SheetObjectIterator extends CellRange {
	public BookImpl book;
	public SheetImpl sheet;
	public BookGroup objectFilter;
	public Cell currentObject;
	public int bookIndex, sheetIndex, rowIndex, cellIndex;
	public CellColumn currentRow;
	Cache cache;

	public SheetObjectIterator(Cache cache) {
		this.cache = cache;
	}

	public boolean rewind() {
		bookIndex = -1;
		return advanceBook();
	}

	public boolean nextObject() {
		do {
			// Once the current row is used up, the next match is sought in later rows, then later
			// sheets, then later books.
			if (cellIndex >= this.lastRow) {
				if (advanceRow() || advanceSheet() || advanceBook()) return true;
				return false;
			}

			Cell e = currentRow.cells[++cellIndex];
			if (e == null) continue;
			if ((e.flags & 0x1000) != 0) {
				currentObject = e;
				return true;
			}
		} while (true);
	}

	boolean advanceBook() {
		while (++bookIndex < cache.size)
			if (!(book = cache.getBook(bookIndex)).shadowCopy && (objectFilter == null || objectFilter.containsBook(book))) {
				sheetIndex = -1;
				if (advanceSheet()) return true;
			}
		return false;
	}

	boolean advanceRow() {
		while (rowIndex < this.lastCol)
			if ((currentRow = sheet.rows[++rowIndex]) != null) {
				this.firstRow = 0;
				cellIndex = 0;
				// Scans from cell 0, so the first match in a new row is found here and nextObject
				// resumes after it.
				for (this.lastRow = currentRow.size-1; cellIndex <= this.lastRow; ++cellIndex)
					if (currentRow.cells[cellIndex] != null && (currentRow.cells[cellIndex].flags &0x1000) != 0) {
						currentObject = currentRow.cells[cellIndex];
						return true;
					}

			}
		return false;
	}

	boolean advanceSheet() {
		do {
			if (++sheetIndex >= book.getSheetCount()) return false;
			sheet = book.sheets[sheetIndex];
			this.setCols(0, sheet.size-1);
			rowIndex = -1;
		} while(!advanceRow());
		return true;
	}

}
