/*
 * Stores several items in one character array, split by a separator character, and finds, reads,
 * compares and counts them by zero-based position.
 */
package com.elrevia.util;

/**
 * List of character arrays separated by a special marker character.
 */

public class SeparatedList extends Obj
{
	public char[] chars;

	public char separator;

	public SeparatedList(char p_separator)
	{
		separator = p_separator;
	}

	public void clear()
	{
		chars = null;
	}

	public boolean matchAt(CharBuffer p_name, int p_item)
	throws F1Exception
	{
		int start;
		int	count;

		start = tokenStart(p_item);
		count = tokenLength(start);

		if	(p_name.length() != count)
			return false;

		// Compares from the last character back and stops at the first mismatch.
		while	(count > 0)
			if	(p_name.charAt(--count) != chars[start+count])
				return false;

		return true;
	}

	public String getItem(int p_item)
	throws F1Exception
	{
		int start;
		int	count;
		String		result;

		start = tokenStart(p_item);
		count = tokenLength(start);
		result = new String(chars, start, count);

		return result;
	}

	// Length of the item starting at p_start, up to the next separator.
	public int	tokenLength(int p_start)
	{
		int i;

		for	(i = p_start; i < chars.length; ++i)
			if	(chars[i] == separator)
				break;

		return i-p_start;
	}


	public int tokenStart(int p_item)
	throws F1Exception
	{
		int	count;
		int s;

		if	(chars != null)
		{
			count = p_item;

			// Example with "ab;cd": item 0 returns 0 at once; item 1 skips past the separator and
			// returns 3. A null array or an item past the end throws F1Exception code 2.
			for	(s = 0; s < chars.length;)
			{
				if	(count-- == 0)
					return s;

				while	(s < chars.length && chars[s++] != separator);

				if	(count == 0)
					return s;
			}
		}

		throw new F1Exception((short) 2);
	}


	public int	tokenCount()
	{
		int	count;
		int 	s;

		count = 0;

		if	(chars != null)
		{
			s = 0;

			while	(s < chars.length)
			{
				++count;

				while	(s < chars.length && chars[s++] != separator);

				// Stops once the scan reaches the array end, so "ab;cd" counts 2.
				if	(s == chars.length)
					break;
			}
		}

		return count;
	}

	/**	Assigns the character array to <CODE>chars</CODE>. */
	public void setChars(char[] p_chars)
	{
		chars = p_chars;
	}

	/**	Converts and copies the <CODE>String</CODE> object to <CODE>chars</CODE>. */
	public void setString(String p_chars)
	{
		// Null or empty input clears the list, after which tokenCount is 0 and tokenStart throws.
		if	(p_chars == null || p_chars.length() == 0)
			clear();
		else
			setChars(p_chars.toCharArray());
	}
}
