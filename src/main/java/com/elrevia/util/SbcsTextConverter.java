package com.elrevia.util;

/**
 * <b>For internal use only</b>. This text converter implementation
 * maps to and from Unicode using a single byte per character, as given
 * by the <code>m_toUnicode</code> table of the subclass.
 */

public abstract class SbcsTextConverter extends TextConverter
{
	// translation to or from unicode using a single byte
	protected char[] m_toUnicode; // translate to Unicode
	/**
	 * Reverse table of 64 blocks of 1024 bytes, indexed by the top 6 and low 10 bits of a char.
	 * For example, 0x20AC goes to block 8, slot 0xAC. A block stays null until some byte maps into
	 * it.
	 */
	private byte[][] m_fromUnicode = new byte[1 << (16 - kLeftIndexShift)][]; // translate from Unicode

	private static final int kLeftIndexShift = (16 - 6);
	private static final int kRightIndexCount = 1 << kLeftIndexShift;
	private static final int kLeftIndexCount = 1 << (16 - kLeftIndexShift);
	private static final int kRightIndexMask = kRightIndexCount - 1;

	/**
	 * Converts a one-byte string <code>bytes</code> to a CharBuffer of
	 * Unicode characters, up to but not including the given length.
	 * <p>
	 * If <code>buffer</code> is null, then a new buffer is allocated
	 * and returned. Else the given buffer is reallocated (if needed)
	 * and returned.
	 * <p>
	 * <code>replacement</code> is used any time a position cannot
	 * be converted to a Unicode character.
	 */
	public CharBuffer continueToUnicode(CharBuffer buffer,
			byte[] bytes, int byteOffset, int length, char replacement)
	{
		if (buffer == null)
		{
			buffer = new CharBuffer(length);
		}

		buffer.count = length;
		if (length > buffer.chars.length)
		{
			buffer.chars = new char[length];
		}
		char c;

		for (int i = 0; i < length; i++)
		{
			// bytes[i] could be signed
			int iByte = (int)bytes[byteOffset + i] & 0xFF;
			// A zero table entry means unmapped, except for byte 0 itself.
			if ((c = m_toUnicode[iByte]) != 0 || iByte == 0)
			{
				buffer.chars[i] = c;
			}
			else
			{
				buffer.chars[i] = replacement;
			}
		}

		return buffer;
	}

	/**
	 * Converts the characters of <code>buffer</code> from Unicode
	 * to the code page of this converter.
	 * Characters with no representation in the code page are replaced with
	 * <code>defaultByte</code>.
	 */
	public int fromUnicode(byte[] bytes, CharBuffer buffer, int start,
		int length, byte defaultByte)
	{
		// With no output array, only the needed byte count is returned.
		if (bytes == null)
		{
			return length;
		}
		else if (bytes.length < length)
		{
			// -1 tells the caller the output array is shorter than length.
			return -1;
		}
		else
		{
			byte b = 0;
			for (int i = 0; i < length; i++)
			{
				char c = buffer.charAt(start + i);
				int index = c >> kLeftIndexShift;
				if (m_fromUnicode[index] != null
						&& (b = m_fromUnicode[index][c & kRightIndexMask]) != 0
						|| c == 0)
				{
					bytes[i] = b;
				}
				else
				{
					bytes[i] = defaultByte;
				}
			}
			return length;
		}
	}

	/**
	 * Initializes our m_fromUnicode table.  This is used when mapping back
	 * from Unicode to a single byte in fromUnicode.
	 */
	protected void initTables()
	{
		for (int i = 0; i < 256; i++)
		{
			// Unmapped bytes are skipped, leaving 0 in their slots. If two bytes map to the same
			// char, the higher byte wins.
			if (m_toUnicode[i] != 0)
			{
				int index = m_toUnicode[i] >> kLeftIndexShift;
				int zindex = m_toUnicode[i] & kRightIndexMask;
				if (m_fromUnicode[index] == null)
				{
					m_fromUnicode[index] = new byte[kRightIndexCount];
				}
				m_fromUnicode[index][zindex] = (byte)i;
			}
		}
	}

}
