package com.f1j.spreadsheet;

import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;

/**
 * Gives rows or columns opened by an insert the row or column attributes (size, format, outline
 * level) of the row above or the column to the left, as their cells already got its cell formats.
 */
class InsertFormatAction extends Obj
{
	SheetImpl sheet;
	CellRange target;
	boolean rows;

	InsertFormatAction(SheetImpl sheet, CellRange target, boolean rows)
	{
		this.sheet = sheet;
		this.target = target;
		this.rows = rows;
	}

	/**
	 * The row or column before the target is stretched over it. Whole lines only: a target that
	 * does not span the sheet's width (or height) keeps its attributes. notify refreshes the views.
	 */
	void run(boolean notify) throws F1Exception
	{
		int first = rows ? target.firstCol : target.firstRow;
		int last = rows ? target.lastCol : target.lastRow;
		boolean whole = rows ? target.firstRow == 0 && target.lastRow == 32767
				: target.firstCol == 0 && target.lastCol == 1073741823;
		if (!whole || first <= 0 || last < first)
			return;
		SpanList2 list = rows ? sheet.rowInfo : sheet.colInfo;
		list.copyRange(first, last - first + 1, first - 1, 1, list, null);
		if (notify)
			sheet.refreshLayout(false, true);
	}
}
