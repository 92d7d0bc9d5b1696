package com.elrevia.util;

/**
	Text cursor with search flags and a count.
 */
public class SearchOptions extends TextCursor
{
	public boolean searchFormulas;
	public boolean matchCase;

	public int resultLimit;

	/**
	 * Flags start false and resultLimit 0; only the cursor is set up from the group.
	 */
	public SearchOptions(Group g)
	{
		super(g);
	}

	public void setDigits(CharBuffer digits)
	{
		useBuffer(digits);
	}

	public boolean hasDigits()
	{
		return !isAtEnd();
	}
}
