package com.f1j.spreadsheet;

import com.elrevia.util.CharBuffer;

/**
 * Writes column labels (0 is "A", 25 is "Z", 26 is "AA") and holds the version text. Every method
 * appends to the buffer it is given; callers append the row number themselves.
 */
public class ColumnLabelWriter
{
	public static final String VERSION_STRING = "7.0";

	/**
	 * Two lines: the version, then the build. Readers skip the newline and the one character after
	 * it to reach the second line.
	 */
	static final String VERSION_TEXT = "Version " + VERSION_STRING + "\n Build 1";

	public static void appendColumnLabel(int col, CharBuffer out)
	{
		// Letters are produced last first, so they are inserted at the same position.
		int at = out.length();
		// do-while so that column 0 still writes "A".
		do
		{
			// Example: 27 inserts 'B', then 27 / 26 - 1 = 0 inserts 'A' before it, giving "AB".
			out.insertChar((char) ('A' + col % 26), at);
			// The -1 makes the letters bijective: 26 gives 'A', then 26 / 26 - 1 = 0 gives another
			// 'A', so "AA" rather than "BA".
			col = col / 26 - 1;
		}
		while (col >= 0);
	}

	/**
	 * This and the next five methods are aliases of appendColumnLabel and write the same text.
	 */
	public static void appendColumn(int col, CharBuffer out)
	{
		appendColumnLabel(col, out);
	}

	public static void appendLabel(int col, CharBuffer out)
	{
		appendColumnLabel(col, out);
	}

	public static void write(int col, CharBuffer out)
	{
		appendColumnLabel(col, out);
	}

	public static void writeColumn(int col, CharBuffer out)
	{
		appendColumnLabel(col, out);
	}

	public static void writeColumnLabel(int col, CharBuffer out)
	{
		appendColumnLabel(col, out);
	}

	public static void writeLabel(int col, CharBuffer out)
	{
		appendColumnLabel(col, out);
	}

	public static String getVersionString()
	{
		return VERSION_STRING;
	}

	public static String getVersionText()
	{
		return VERSION_TEXT;
	}
}
