package com.f1j.spreadsheet;

import com.elrevia.util.Obj;

/**
 * One segment of an axis layout: the sheet row or column index it shows, its first and last pixel,
 * its outline level and outline state (as the row or column info reports them), and whether it is
 * the last segment of its band.
 */
class AxisEntry extends Obj
{
	int index;
	int start;
	int end;
	int level;
	short outlineState;
	boolean isLast;

	/**
	 * Copies every field, so a field added to the class must be added here too.
	 */
	void copyFrom(AxisEntry other)
	{
		index = other.index;
		start = other.start;
		end = other.end;
		level = other.level;
		outlineState = other.outlineState;
		isLast = other.isLast;
	}
}
