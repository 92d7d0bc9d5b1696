package com.elrevia.util;

/** Character and position of a token recorded by <code>ResettableCharBuffer</code>. */

public class FormatToken
{
	/**	Token character. */
	public char character;

	public int extra;

	/**	Position of the token in the buffer. */
	public int position;

	public int data;

	/**
	 * Fields start at zero; appendToken sets only position and character.
	 */
	public FormatToken()
	{
	}
}
