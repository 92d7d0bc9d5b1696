package com.f1j.spreadsheet;

import com.elrevia.util.Obj;
import com.elrevia.util.TextParser;

/**
 * Reads an A1 reference such as B3, $B$3, B3:$D$9, B:D or 3:9 and remembers which of its parts are
 * relative (written without '$'). A whole column or row range spans every row or column.
 */
public class RefParser extends Obj
{
	boolean area;
	boolean firstRowRelative;
	boolean firstColRelative;
	boolean lastRowRelative;
	boolean lastColRelative;
	private int row;
	private int col;
	private boolean rowRelative;
	private boolean colRelative;

	public boolean isArea()
	{
		return area;
	}

	public boolean isFirstRowRelative()
	{
		return firstRowRelative;
	}

	public boolean isFirstColRelative()
	{
		return firstColRelative;
	}

	public boolean isLastRowRelative()
	{
		return lastRowRelative;
	}

	public boolean isLastColRelative()
	{
		return lastColRelative;
	}

	/**
	 * On success ref holds the rows and columns and the input stands after the reference; on
	 * failure the input is left where it was. Without allowArea only a single cell is read.
	 */
	public boolean parse(TextParser in, CellRange ref, boolean allowArea)
	{
		// start is kept so that every failing path can put the input back before the reference.
		int start = in.pos;
		int kind = readPart(in);
		if (kind == 3)
		{
			ref.firstRow = ref.lastRow = row;
			ref.firstCol = ref.lastCol = col;
			firstRowRelative = lastRowRelative = rowRelative;
			firstColRelative = lastColRelative = colRelative;
			area = false;
			// If ':' is not followed by a cell, the input goes back to before the ':' and the
			// single cell still counts, unless a name follows.
			int mark = in.pos;
			if (allowArea && in.matchChar(':'))
			{
				if (readPart(in) == 3)
				{
					setLast(ref);
					return true;
				}
				in.pos = mark;
			}
			if (!followedByName(in))
				return true;
		}
		else if (kind != 0 && allowArea)
		{
			// a whole column range (A:C) or a whole row range (1:3)
			int firstRow = row, firstCol = col;
			boolean firstRowRel = rowRelative, firstColRel = colRelative;
			// Both ends must be of the same kind, so A:3 fails.
			if (in.matchChar(':') && readPart(in) == kind)
			{
				ref.firstRow = firstRow;
				ref.firstCol = firstCol;
				firstRowRelative = firstRowRel;
				firstColRelative = firstColRel;
				setLast(ref);
				// A column range covers all rows, which are absolute whatever was written. A row
				// range covers all columns in the same way.
				if (kind == 1)
				{
					ref.firstRow = 0;
					ref.lastRow = 1073741823;
					firstRowRelative = lastRowRelative = false;
				}
				else
				{
					ref.firstCol = 0;
					ref.lastCol = 32767;
					firstColRelative = lastColRelative = false;
				}
				if (!followedByName(in))
					return true;
			}
		}
		in.pos = start;
		return false;
	}

	private void setLast(CellRange ref)
	{
		ref.lastRow = row;
		ref.lastCol = col;
		lastRowRelative = rowRelative;
		lastColRelative = colRelative;
		area = true;
		// Ends written in reverse order are swapped together with their relative flags, so B9:B3
		// becomes B3:B9.
		if (ref.lastRow < ref.firstRow)
		{
			int t = ref.lastRow; ref.lastRow = ref.firstRow; ref.firstRow = t;
			boolean b = lastRowRelative; lastRowRelative = firstRowRelative; firstRowRelative = b;
		}
		if (ref.lastCol < ref.firstCol)
		{
			int t = ref.lastCol; ref.lastCol = ref.firstCol; ref.firstCol = t;
			boolean b = lastColRelative; lastColRelative = firstColRelative; firstColRelative = b;
		}
	}

	/**
	 * A reference must not run on into a name (B3X is a name, not B3).
	 */
	private boolean followedByName(TextParser in)
	{
		char c = in.peekChar();
		return Character.isLetterOrDigit(c) || c == '_' || c == '.';
	}

	/**
	 * Reads [$]letters[$]digits. Returns 1 for letters only (a column), 2 for digits only (a
	 * row), 3 for both (a cell) and 0 for neither or an index out of range.
	 */
	private int readPart(TextParser in)
	{
		int start = in.pos;
		colRelative = !in.matchChar('$');
		int letters = 0;
		int c = 0;
		char ch;
		// Only ASCII letters count, and at most four of them. XFD gives 24 * 676 + 6 * 26 + 4 =
		// 16384, which is column 16383.
		while (Character.isLetter(ch = in.peekChar()) && ch < 128 && letters < 4)
		{
			c = c * 26 + (Character.toUpperCase(ch) - 'A' + 1);
			letters++;
			in.nextChar();
		}
		int mark = in.pos;
		// without letters a leading '$' belongs to the row
		rowRelative = letters == 0 ? colRelative : !in.matchChar('$');
		long r = 0;
		int digits = 0;
		// At most 11 digits are read into a long, so values beyond the row limit are compared
		// without overflow.
		while (Character.isDigit(ch = in.peekChar()) && digits < 11)
		{
			r = r * 10 + (ch - '0');
			digits++;
			in.nextChar();
		}
		if (digits == 0)
		{
			// With no digits, a '$' taken for the row is given back. B$ then reads as column B and
			// leaves the '$' in the input.
			in.pos = mark;
			rowRelative = true;
		}
		if (letters == 0)
			colRelative = true;
		col = c - 1;
		// Indices are zero-based: row 1 becomes 0 and column A becomes 0.
		row = (int) r - 1;
		boolean colOk = letters > 0 && col <= 32767;
		// Row numbers run 1..1073741824, which gives row indices 0..1073741823.
		boolean rowOk = digits > 0 && r >= 1 && r <= 1073741824;
		// Letters and digits with either part out of range fail outright. They do not fall back to
		// a column or row alone.
		if (letters > 0 && digits > 0)
		{
			if (colOk && rowOk)
				return 3;
		}
		else if (colOk)
			return 1;
		else if (letters == 0 && rowOk)
			return 2;
		in.pos = start;
		return 0;
	}
}
