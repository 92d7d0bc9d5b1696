package com.f1j.spreadsheet;

import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;

/**
 * What a view shows of a sheet: one ColumnBand a visible row, holding one slot a visible column,
 * and the nearest stored cells left (head) and right (tail) of the visible columns, whose text may
 * spill into them. Sheet.findRange fills it for the rows and columns a layout shows.
 */
public class SlotTable extends Obj
{
	ColumnBand[] rows = new ColumnBand[0];

	/**
	 * rowIndexes and colIndexes are the sheet rows and columns shown, in display order. A slot
	 * gets the value, format and styles of its cell, or the row and column format of an empty
	 * position; with formulas set, formula cells show their formula text.
	 */
	void fill(int[] rowIndexes, int[] colIndexes, boolean colHeaders, boolean rowHeaders, boolean formulas,
			SheetImpl sheet)
	{
		// Bands are reallocated only when the row count changes. Bands up to the new length are
		// kept for reuse, and new positions stay null until created below.
		if (rows.length != rowIndexes.length)
		{
			ColumnBand[] grown = new ColumnBand[rowIndexes.length];
			System.arraycopy(rows, 0, grown, 0, Math.min(rows.length, grown.length));
			rows = grown;
		}
		int cols = colIndexes.length;
		for (int r = 0; r < rowIndexes.length; r++)
		{
			ColumnBand band = rows[r];
			if (band == null)
				band = rows[r] = new ColumnBand();
			// Slots are rebuilt only when the column count changes, and head and tail are
			// recreated with them.
			if (band.cells == null || band.cells.length != cols)
			{
				band.cells = new SelectionState[cols];
				for (int c = 0; c < cols; c++)
					band.cells[c] = new SelectionState();
				band.head = new SelectionState();
				band.tail = new SelectionState();
			}
			int row = rowIndexes[r];
			for (int c = 0; c < cols; c++)
				load(band.cells[c], sheet, row, colIndexes[c], formulas);
			// Rows at or past sheet.size have no stored data, so their head and tail stay empty
			// with column -1.
			CellColumn rowData = row < sheet.size ? sheet.rows[row] : null;
			// the nearest stored cells beyond the visible columns
			band.headCol = -1;
			band.tailCol = -1;
			band.head.clear();
			band.tail.clear();
			if (rowData != null && cols > 0)
			{
				// The left scan starts below the first visible column, or below rowData.size if
				// that is smaller, so it never reads past the stored cells. First visible 5 and
				// size 3 start the scan at 2.
				int col = Math.min(colIndexes[0], rowData.size);
				while (--col >= 0 && rowData.cells[col] == null)
					;
				if (col >= 0)
				{
					band.headCol = col;
					load(band.head, sheet, row, col, formulas);
				}
				col = colIndexes[cols - 1];
				// Reaching rowData.size means there is no stored cell to the right.
				while (++col < rowData.size && rowData.cells[col] == null)
					;
				if (col < rowData.size)
				{
					band.tailCol = col;
					load(band.tail, sheet, row, col, formulas);
				}
			}
		}
	}

	private static void load(SelectionState slot, SheetImpl sheet, int row, int col, boolean formulas)
	{
		Cell cell = sheet.getCell(row, col);
		if (cell != null)
		{
			slot.copyFrom(cell);
			slot.format = sheet.formatFor(cell, row, col, cell.format);
			if (formulas && (cell.flags & 0x1000) != 0)
			{
				// If the formula text cannot be read, the slot keeps the value copied from the
				// cell.
				try
				{
					slot.setText(sheet.getFormula(row, col));
					slot.store = false;
				}
				catch (F1Exception e)
				{
				}
			}
		}
		else
		{
			slot.clear();
			try
			{
				slot.format = sheet.resolveFormat(row, col);
			}
			catch (F1Exception e)
			{
				// An unresolvable format falls back to the book default, so a slot never keeps a
				// stale format.
				slot.format = sheet.book.getDefaultFormat();
			}
		}
		// Merged ranges are looked up for empty positions as well as stored cells.
		slot.range = sheet.findMergedRange(row, col);
		slot.isRange = slot.range != null;
	}
}
