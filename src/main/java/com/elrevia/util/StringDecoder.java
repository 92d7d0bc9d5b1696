package com.elrevia.util;

/**
 * Decodes packed strings. The first character is a header whose bits 0x60
 * give the number of bits per decoded character and whose low five bits
 * are the XOR mask of the following characters, seven bits of which are
 * used each.
 */
public class StringDecoder
{
	/**
	 * Input shorter than two chars leaves bitCount 0 and decodes to an empty buffer.
	 */
	public static StringBuffer decode(final String s)
	{
		var o = new Object()
		{
			public String text;
			public int bitPos;
			public int bitCount;
			public int currentByte;
			public int xorKey;
			public int pos;
			public int length;
			public char current;

			{
				this.text = s;
				this.length = text.length();
				if (length >= 2)
				{
					currentByte = s.charAt(0) & 0xffff;
					switch (currentByte & 0x60)
					{
						case 0x00:
							bitCount = 7;
							break;
						case 0x20:
							bitCount = 8;
							break;
						case 0x40:
							bitCount = 14;
							break;
						case 0x60:
							bitCount = 16;
							break;
					}
					xorKey = currentByte & 0x1f;
					bitPos = 0;
				}
				pos = 1;
			}

			public boolean nextChar()
			{
				int result = 0;
				int bitsNeeded = this.bitCount;
				// no header, nothing to decode
				if (bitsNeeded == 0)
					return false;
				while (bitsNeeded > 0)
				{
					if (bitPos == 0)
					{
						// Leftover bits that do not fill a whole char are dropped.
						if (pos >= length)
							return false;
						// Only the low seven bits of each char are used.
						currentByte = text.charAt(pos++) ^ xorKey;
						bitPos = 7;
					}
					// The shift binds before &, so the mask keeps the bitPos unread low bits. For
					// example, bitPos 3 masks with 0x07.
					int fromBuffer = currentByte & 0x7F >> 7 - bitPos;
					if (bitPos >= bitsNeeded)
					{
						result |= fromBuffer >> bitPos - bitsNeeded;
						bitPos -= bitsNeeded;
						bitsNeeded = 0;
					}
					else
					{
						result |= fromBuffer << bitsNeeded - bitPos;
						bitsNeeded -= bitPos;
						bitPos = 0;
					}
				}
				current = (char) result;
				return true;
			}
		};
		StringBuffer sb = new StringBuffer();
		while (o.nextChar())
			sb.append(o.current);
		return sb;
	}
}
