/*
 * Declares what a sheet record must provide: its type code, data bytes and size, a size for a
 * sheet, and writing itself whole, per sheet or per cell range.
 */
package com.f1j.spreadsheet;

import java.io.IOException;

public abstract interface SheetRecord {
	public abstract int computeSize(SheetImpl sheet);

	public abstract int getRecordType();

	public abstract int getDataSize();

	public abstract byte[] getData();

	public abstract int writeRange(SheetView ws, int wr_min, int wr_max, int wc_min, int wc_max);

	public abstract void writeSheet(SheetImpl sheet, BiffWriter writer) throws IOException;

	public abstract void write(BiffWriter writer) throws IOException;

	public abstract void readFrom(BiffWriter writer) throws IOException;
}
