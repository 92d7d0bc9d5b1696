package com.elrevia.util;

/**
 * The growable char buffer that text values, formulas and formatted output are built in; the
 * content and its operations are those of <code>CharBuffer</code>.
 */
public class TextBuffer extends CharBuffer
{
	/**
	 * Every constructor passes its arguments unchanged to the CharBuffer constructor of the same
	 * shape; nothing else is kept here.
	 */
	public TextBuffer()
	{
	}

	public TextBuffer(char c)
	{
		super(c);
	}

	public TextBuffer(int capacity)
	{
		super(capacity);
	}

	public TextBuffer(CharBuffer cb)
	{
		super(cb);
	}

	public TextBuffer(String str)
	{
		super(str);
	}

	public TextBuffer(char[] chars, int offset, int length)
	{
		super(chars, offset, length);
	}
}
