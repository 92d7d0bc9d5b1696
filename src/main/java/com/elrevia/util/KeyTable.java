/*
 * Scans a string of 4-char records: a result char, a mode whose low 5 bits must match
 * maskFor(tableID), and two key chars, one of which is picked by keyOffset. Each lookup returns
 * the result char of the first match, or 0 if nothing matches.
 */
package com.elrevia.util;

public abstract class KeyTable implements Lookup
{
	protected String table;
	protected short keyOffset;


	public KeyTable(String table, short keyOffset)
	{
		this.table = table;
		this.keyOffset = keyOffset;
	}


	protected abstract int maskFor(int tableID);
	

	public int findByChar(char c, int tableID)
	{
		int mask = maskFor(tableID);

		for (int i=0; i < table.length(); i += 4)
		{
			if ((table.charAt(i+1) & 0x1F) == mask)
			{
				if (table.charAt(i+2 + keyOffset) == c)
					return table.charAt(i);
			}
		}

		return 0;
	}
	
	
	public int findByCode(int c, int tableID)
	{
		int mask = maskFor(tableID);

		for (int i=0; i < table.length(); i += 4)
		{
			int mode = table.charAt(i+1) & 0x1F;
			table.charAt(i+2 + keyOffset);

			// Mode plus 0x10 compares the key directly, while the plain mask compares keyOf(key).
			if (mode == (mask | 0x10))
			{
				if (table.charAt(i+2 + keyOffset) == c)
					return table.charAt(i);
			}
			if (mode == mask)
			{
				if (keyOf(table.charAt(i+2 + keyOffset)) == c)
					return table.charAt(i);
			}

		}

		return 0;
	}


	protected int keyOf(char c)
	{
		return 0;
	}

}
