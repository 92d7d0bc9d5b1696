package com.elrevia.util;

/**
 * Walks records in the primary string and looks up each record's text by key in the secondary,
 * then the tertiary, string table.
 */
public class RscEntry implements Lookup
{
	protected String primary;
	protected String secondary;
	protected String tertiary;
	
	protected int primaryLen;
	protected int secondaryLen;
	protected int tertiaryLen;

	protected int pos;

	public short kind;
	public short key;
	public int extra;

	public String text;
	public String[] lines;
	

	public char locale;
	public String value;
	public String[] values;


	public RscEntry(String primary, String secondary, String tertiary)
	{
		this.primary = primary;
		this.secondary = secondary;
		this.tertiary = tertiary;
	}


	/**
	 * Must return true before readNext is used; it caches lengths and rewinds the cursor. A null
	 * tertiary is allowed, an empty one is not.
	 */
	public boolean validate()
	{
		if (primary == null || secondary == null)
			return false;

		primaryLen = primary.length();
		if (primaryLen < 1)
			return false;

		secondaryLen = secondary.length();
		if (secondaryLen < 1)
			return false;

		if (tertiary != null)
		{
			tertiaryLen = tertiary.length();
			if (tertiaryLen < 1)
				return false;
		}

		pos = 0;

		return true;
	}


	public boolean readNext()
	{
		if (pos >= primaryLen)
			return false;

		int startPos = pos;
		// Kinds 0 and 4 are single-character records with no key or extra, so key and the text
		// fields keep their previous values.
		kind = (short)primary.charAt(pos++);
		if (kind == 0 || kind == 4)
			return true;

		if (pos + 2 > primaryLen)
			return false;

		key = (short)primary.charAt(pos++);
		extra = primary.charAt(pos++);

		text = null;
		lines = null;

		String stringTable = secondary;
		int tableLength = secondaryLen;

		for (int table = 0; table < 2 && stringTable != null; ++table)
		{
			// See if there is a corresponding entry in this string table.
			
			int i = stringTable.charAt(0) + 1;
			
			// Each table starts with a header whose length is its first character; entries follow
			// as key, locale, length, then that many characters of text.
			while (i + 3 <= tableLength)
			{
				// An entry exists -- it is a character, localeID, length.
				
				int c = stringTable.charAt(i++);
				int localeID = stringTable.charAt(i++);
				int length = stringTable.charAt(i++);

				// A length running past the table end makes the whole record fail, not just this
				// entry.
				if (i + length > tableLength)
					return false;

				if (c != key)
				{
					i += length;
					continue;
				}

				// We've found an entry for the required key.
				// Now determine whether it is a collection of
				// separate lines, and if so, the range of lines.

				String line = stringTable.substring(i, i + length);
				String[] lineSet = null;
				
				int nl = line.indexOf('\n');
				if (nl >= 0)
				{
					int j = nl;
					int lastnl;
					// One newline already means two lines, so counting starts at 2.
					int nLines = 2;

					while ((lastnl = line.indexOf('\n', j+1)) > j)
					{
						j = lastnl;
						++nLines;
					}

					lineSet = new String[nLines];
					int lineStart = -1;

					for (int n=0; n<nLines; ++n)
					{
						++lineStart;
						int lineEnd = line.indexOf('\n', lineStart);
						if (lineEnd < lineStart)
							lineSet[n] = line.substring(lineStart);
						else
						{
							lineSet[n] = line.substring(lineStart, lineEnd);
							lineStart = lineEnd;
						}
					}
					
					// With several lines, text holds only the first.
					line = lineSet[0];
				}


				if (text == null)
				{
					text = line;
					lines = lineSet;
					this.locale = (char)localeID;
				}
				else
				{
					// We had an earlier hit from a different table.
					// The longer set of lines is kept, with the earlier
					// lines copied over its first entries.

					if (lineSet != null && (lines == null || lineSet.length > lines.length))
					{
						if (lines != null)
						{
							for (i=0; i<lines.length; ++i)
								lineSet[i] = lines[i];
						}
						else
							lineSet[0] = text;

						lines = lineSet;
					}
				}
				
				// Only the first matching entry in each table is used.
				break;
			}
			
			stringTable = this.tertiary;
			tableLength = this.tertiaryLen;
		}


		if (lines != null)
		{
			int length = lines.length;
			values = new String[length];
			for (int i=0; i<length; ++i)
				values[i] = RscBase.applyMnemonic(lines[i], locale);
			
			value = values[0];
		}
		else
		{
			value = RscBase.applyMnemonic(text, locale);
			values = null;
		}

		return true;
	}

}
