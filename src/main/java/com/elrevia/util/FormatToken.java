package com.elrevia.util;

/** Character and position of a token recorded by <code>ResettableCharBuffer</code>. */

public class FormatToken
{
	/**	Token character. */
	public char character;

	/** Width of the text before the token. */
	public int runWidth;

	/**	Position of the token in the buffer. */
	public int position;

	/** Width of the token character. */
	public int width;

	/**
	 * Fields start at zero; appendToken sets only position and character.
	 */
	public FormatToken()
	{
	}
}
