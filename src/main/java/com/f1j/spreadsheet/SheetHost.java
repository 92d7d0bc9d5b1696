package com.f1j.spreadsheet;

import java.io.IOException;

/**
 * Operations a host exposes to sheets while a file is read: attaching sheets, shared formulas,
 * names, external sheets, supporting books and formula import.
 */
public interface SheetHost
{
	public void attachSheet(SheetImpl sheet, int index, SheetListener listener);

	public void readFormulas(RecordSource source) throws IOException;

	public void addName(String name, boolean global, int sheetIndex);

	public void addSupBook(boolean isSelf, boolean internal, String bookName,
			String sheetNames[]);

	/**
	 * The formula is read from buffer at offset; row and col give the cell it belongs to.
	 */
	public SheetView importSheet(byte data[], int offset, int length,
			int size, SheetImpl sheet, int row, int col,
			int flags);

	public SheetImpl getSheetImpl(int index);

	public SheetView getSheetAt(int index) throws IOException;

	public void setSelectionRange(int count, int index,
		int bookIndex, int firstSheet, int lastSheet);
}
