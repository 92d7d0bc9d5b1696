/*
 * Interface for a formula value that can be a number, text, logical, error, empty value, single
 * cell, range or array. It lets callers read and write the value, compare it with cell ranges, and
 * release it.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.FormatSample;
import com.elrevia.util.TextBuffer;

public interface Operand {

	public void assign(Operand from);
	public int getCol1();
	public int getCol2();
	public int getColCount();
	public FormatSample getItem(int index);
	public int getType();
	public double getNumber();
	public boolean matchCell(CellRange cmp);
	public boolean matchRange(RangeList ranges);
	public int getRow1();
	public int getRow2();
	public int getRowCount();
	public SheetImpl getSheet();
	public void readInto(TextBuffer tbuf);
	public void writeFrom(FormatSample src);
	public boolean isError();
	public boolean isCell();
	public boolean isEmpty();
	public boolean isLogical();
	public boolean isNumber();
	public boolean isRange();
	public boolean isArrayValue();
	public boolean isText();
	public boolean isTrue();
	public void release();
	public void setText(String src);
	/**
	 * Adds the ranges this value refers to; false when it refers to none.
	 */
	public boolean toRangeList(RangeList ranges);

}
