package com.f1j.spreadsheet;

import java.io.IOException;

/**
 * Operations a host exposes to sheets: registration, reading, names, protection, import and
 * selection.
 */
public interface SheetHost
{
	public void registerSheet(SheetImpl sheet, int index, SheetListener listener);

	public void read(BiffReader reader) throws IOException;

	public void addName(String name, boolean global, int sheetIndex);

	public void setProtection(boolean isProtected, boolean withContents, String password,
			String passwordHash[]);

	/**
	 * The byte array is read from offset. firstRow and firstCol give where the imported data is
	 * placed.
	 */
	public SheetView importSheet(byte abyte0[], int offset, int fileType,
			int fileFormat, SheetImpl sheet, int dateSystem, int firstRow,
			int firstCol);

	public SheetImpl getSheetImpl(int index);

	public SheetView getSheetAt(int index) throws IOException;

	public void setSelectionRange(int refIndex, int column1, int row1,
		int column2, int row2);
}
