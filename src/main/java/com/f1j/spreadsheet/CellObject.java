package com.f1j.spreadsheet;

import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;

/**
 * Control linked to one worksheet cell. Link type 0 means unlinked; the subclasses write to and
 * read from the cell only when the type is non-zero.
 */
abstract class CellObject extends GRObject {
	int cellRow;
	int cellCol;
	short cellType;
	private boolean changed = false;

	CellObject(SheetImpl sheet) {
		super(sheet);
	}

	void copyFrom(GRObject src, CopyInfo copyInfo) throws F1Exception {
		super.copyFrom(src, copyInfo);
		CellObject srcCell = (CellObject) src;

		cellRow = srcCell.cellRow;
		cellCol = srcCell.cellCol;
		cellType = srcCell.cellType;
		changed = srcCell.changed;
	}

	/**
	 * Returns the column of the linked cell.
	 */
	public int getCellCol() throws F1Exception {
		return cellCol;
	}

	/**
	 * Returns the row of the linked cell.
	 */
	public int getCellRow() throws F1Exception {
		return cellRow;
	}

	/**
	 * Returns the type of the link of this control with the worksheet.
	 * 
	 * @return The type of the link.
	 */
	public short getCellType() throws F1Exception {
		return cellType;
	}

	protected void writeFormat(ObjectProperties format) {
		super.writeFormat(format);
		// A failure while storing the link fields is swallowed, so the rest of the save carries
		// on.
		try {
			format.setCellRow(this.cellRow);
			format.setCellCol(this.cellCol);
			format.setCellType(this.cellType);
		} catch (Throwable t) {
		}
	}

	protected boolean isChanged() {
		return changed;
	}

	/**
	 * Sets the cell to link the control to.
	 * 
	 * @param cellType The type of the link.
	 * @param cellRow The linked cell's row.
	 * @param cellCol The linked cell's column.
	 */
	public void setCell(short cellType, int cellRow, int cellCol) throws F1Exception {
		// Column must lie in 0..32767 and row in 0..1073741823. Out-of-range values throw error 7
		// before the lock is taken, so nothing is modified.
		if ((cellCol < 0) || (cellCol > 32767) || (cellRow < 0) || (cellRow > 1073741823)) {
			throw new F1Exception((short) 7);
		}
		// Link type must be 0, 1 or 2; any other value throws error 2 and leaves the fields
		// untouched.
		if ((cellType < 0) || (cellType > 2)) {
			throw new F1Exception((short) 2);
		}
		lock();
		try {
			// Only a real change to row, column or type sets the flag, and it stays set until
			// setChanged clears it, so the next cell write goes through even when the value is
			// unchanged.
			changed |= (this.cellType != cellType || this.cellRow != cellRow || this.cellCol != cellCol);
			this.cellType = cellType;
			this.cellRow = cellRow;
			this.cellCol = cellCol;
		} finally {
			unlock();
		}
	}

	/**
	 * Sets the column of the linked cell.
	 * 
	 * @param cellCol The linked cell's column.
	 */
	public void setCellCol(int cellCol) throws F1Exception {
		if ((cellCol < 0) || (cellCol > 32767)) {
			throw new F1Exception((short) 7);
		}
		lock();
		try {
			changed |= this.cellCol != cellCol;
			this.cellCol = cellCol;
		} finally {
			unlock();
		}
	}

	protected void setChanged(boolean changed) {
		this.changed = changed;
	}

	/**
	 * Sets the row of the linked cell.
	 * 
	 * @param cellRow The linked cell's row.
	 */
	public void setCellRow(int cellRow) throws F1Exception {
		if ((cellRow < 0) || (cellRow > 1073741823)) {
			throw new F1Exception((short) 7);
		}
		lock();
		try {
			changed |= this.cellRow != cellRow;
			this.cellRow = cellRow;
		} finally {
			unlock();
		}
	}

	/**
	 * Sets the type of the link of this control with the worksheet.
	 * 
	 * @see {@link #getCellType}
	 * @param cellType The type of the link.
	 */
	public void setCellType(short cellType) throws F1Exception {
		if ((cellType < 0) || (cellType > 2)) {
			throw new F1Exception((short) 2);
		}
		lock();
		try {
			changed |= this.cellType != cellType;
			this.cellType = cellType;
		} finally {
			unlock();
		}
	}

	/**
	 * Each link field is only overwritten when the format carries its item, so a partial format
	 * keeps the remaining values.
	 */
	protected void readFormat(ObjectProperties format) {
		if (!acceptsFormat(format)) {
			return;
		}
		super.readFormat(format);
		if (hasFormatItem(format, (short) 1016)) {
			this.cellRow = format.getCellRow();
		}
		if (hasFormatItem(format, (short) 1017)) {
			this.cellCol = format.getCellCol();
		}
		if (hasFormatItem(format, (short) 1018)) {
			this.cellType = (short) format.getCellType();
		}
	}
}
