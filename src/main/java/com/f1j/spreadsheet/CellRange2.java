package com.f1j.spreadsheet;

import com.elrevia.util.Obj;

/**
 * The part of an axis a range covers: its first and last segment, the sheet indexes they show and
 * the first and last pixel.
 */
class CellRange2 extends Obj
{
	int firstSegment;
	int lastSegment;
	int firstIndex;
	int lastIndex;
	/**
	 * start and end are pixels; firstIndex and lastIndex are sheet indexes.
	 */
	int start;
	int end;
}
