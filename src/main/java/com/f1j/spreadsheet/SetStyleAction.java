package com.f1j.spreadsheet;

import com.elrevia.util.CellStyle;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;

/**
 * Gives every cell of a range one number format. Cells that don't exist are created with their
 * row and column format first; each resulting format is shared through the book.
 */
class SetStyleAction extends Obj
{
	SheetImpl sheet;
	CellRange range;
	CellStyle style;

	SetStyleAction(SheetImpl sheet, CellRange range, CellStyle style)
	{
		this.sheet = sheet;
		this.range = range;
		this.style = style;
	}

	/**
	 * notify refreshes the changed rows in the views.
	 */
	void run(boolean notify) throws F1Exception
	{
		BookImpl book = sheet.book;
		for (int row = range.firstCol; row <= range.lastCol; row++)
		{
			for (int col = range.firstRow; col <= range.lastRow; col++)
			{
				Cell cell = sheet.getCellForUpdate(row, col, false, true, false, false);
				// A cell that already holds this style keeps its format object and is skipped.
				if (cell.format.border == style)
					continue;
				// The current format is cloned, not changed in place, and internFormat then gives
				// the book's shared instance.
				CellFormat2 copy = (CellFormat2) cell.format.clone(BookImpl.sharedCopyContext);
				copy.setBorder(style);
				cell.format = book.internFormat(copy);
			}
		}
		// Marked modified even when every cell was skipped.
		book.markModified(false);
		if (notify)
			sheet.refreshRows(range.firstCol, range.lastCol, false, true);
	}
}
