package com.elrevia.util;

/**
 * <b>For internal use only</b>. Text converters translate text strings
 * to and from UTF-16 string format. Text converters must implement
 * <code> continueToUnicode() </code> for translating character streams with
 * <b>hanging bytes</b> from multiple sources.  A hanging byte may result
 * when multi-byte characters are split across multiple parses.
 * A text converter may not need to use the hanging byte, in which case
 * the flag <code> m_bHasHangingByte </code> stays false.
 */
public abstract class TextConverter
{
	/**
	 * True if a partial multi-byte character is present from the previous parse.
	 */
	protected boolean m_bHasHangingByte;

	/**
	 * One byte of an incomplete multi-byte character.
	 */
	protected byte m_hangingByte;

	/**
	 * Converts a string <code>bytes</code> to a CharBuffer of
	 * Unicode characters, up to but not including the given length,
	 * continuing a previous conversion.
	 * If <code>buffer</code> is null, then a new buffer is allocated
	 * and returned. Else the given buffer is reallocated (if needed)
	 * and returned.
	 * @param replacement       used for bytes that cannot be converted
	 */
	public abstract CharBuffer continueToUnicode(CharBuffer buffer,
		byte[] bytes, int byteOffset, int length, char replacement);

	public CharBuffer continueToUnicode(CharBuffer buffer,
		byte[] bytes, int byteOffset, int length)
	{
		// Unconvertible bytes become U+FFFD. The hanging-byte state is left as is, so a multi-byte
		// character split across calls can be finished here.
		return continueToUnicode(buffer, bytes, byteOffset, length, '\uFFFD');
	}

	/**
	 * Converts <code>buffer</code> from Unicode to this converter's code page.
	 * Characters with no representation are replaced with
	 * <code>transparentByte</code>.
	 *
	 * @return                the number of bytes written
	 */
	public abstract int fromUnicode(byte[] bytes, CharBuffer buffer, int start, int length,
			byte transparentByte);

	public int fromUnicode(byte[] bytes, CharBuffer buffer, int start, int length)
	{
		// Characters with no representation become '?'.
		return fromUnicode(bytes, buffer, start, length, (byte)'?');
	}

	/**
	 * Returns true if the given code page is supported by this converter.
	 */
	public abstract boolean isSupportedCodePage(short codePage);

	/**
	 * Sets the code page number for this converter.
	 */
	public abstract void setCodePage(short codePage) throws F1Exception;

	/**
	 * Converts a string <code>bytes</code> to a CharBuffer of
	 * Unicode characters, up to but not including the given length,
	 * discarding any hanging byte of a previous conversion.
	 * If <code>buffer</code> is null, then a new buffer is allocated
	 * and returned. Else the given buffer is reallocated (if needed)
	 * and returned.
	 */
	public CharBuffer toUnicode(CharBuffer buffer, byte[] bytes, int byteOffset,
		int length)
	{
		// The flag is cleared first so that a hanging byte from an earlier conversion is not
		// joined to the start of this one.
		m_bHasHangingByte = false;
		return continueToUnicode(buffer, bytes, byteOffset, length, '\uFFFD');
	}
	
	/**
	 * Same as toUnicode above, with a replacement character chosen by the caller.
	 */
	public CharBuffer toUnicode(CharBuffer buffer, byte[] bytes, int byteOffset,
			int length, char replacement)
	{
		m_bHasHangingByte = false;
		return continueToUnicode(buffer, bytes, byteOffset, length, replacement);
	}

}
