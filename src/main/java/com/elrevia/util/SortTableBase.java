package com.elrevia.util;

/**
 * Base class of the locale sort tables. It holds the weights of each
 * character at four levels and answers sorting, searching and parsing
 * questions about characters.
 */
public abstract class SortTableBase extends LocaleObj implements Lookup
{
	// weights at four levels, each level split into 64 blocks of 1024 characters
	public char[][][] m_table;

	// weights of expansion sequences, four levels per element
	public char[] m_sequences;

	// weights of characters that combine with the character before them
	CharBuffer m_compressions;

	/**
	 * true if the second level weights are compared from the end of the string
	 */
	boolean m_bFrenchRules;

	/**
	 * true if characters flagged as variable are ignorable in comparisons
	 */
	boolean m_bVariableElementsIgnorable;

	// next weight below the digits for a character without weight data
	private char m_nextSymbolWeight = 0x370;

	// for fast key filtering we keep the parsing weights for 'A' thru 'Z'
	public int m_latinParsingWeights[] = new int[26];

	private static int s_nObjType = LocaleObj.getNextObjType();

	/**
	 * Constructor for subclasses to invoke.
	 */
	protected SortTableBase()
	{
		this(0);
	}

	protected SortTableBase(int lcidFormat)
	{
		this(s_nObjType, lcidFormat);
	}

	protected SortTableBase(int objType, int lcidFormat)
	{
		super(objType, lcidFormat, lcidFormat);
	}

	private void _init(int lcidUI)
	{
		m_lcidUI = lcidUI;
		m_lcidFormat = lcidUI;
		m_bFrenchRules = (lcidUI & 0x7ff) == 0xD2;
		m_bVariableElementsIgnorable = true; // default
		m_table = new char[4][][];
		for (int i = 0; i < 4; i++)
			m_table[i] = new char[64][];
	}

	/**
	 * Sets the first three weights of the characters <code>from</code>
	 * through <code>to</code>.
	 * 
	 * @param from
	 *            the first character
	 * @param to
	 *            the last character
	 * @param chars
	 *            three weights for each character
	 */
	protected void addSortData(char from, char to, String chars)
	{
		initSortData(from, to, false);
		// java string is 3 times the length of the characters (to - from) + 1;
		for (char j = from; j <= to; j++)
		{
			int c = (j - from) * 3;
			int cLeft = j >> 10;
			int cRight = j & 0x3ff;
			// The weight literals of SortTable are hidden (empty); their characters get weights
			// computed from the table layout instead.
			if (c + 2 >= chars.length())
				setDefaultWeights(j, cLeft, cRight);
			else
			for (int i = 0; i < 3; i++)
				m_table[i][cLeft][cRight] = chars.charAt(c + i);
			m_table[3][cLeft][cRight] = '\uffff';
		}

	}

	/**
	 * Weights that the table layout implies, for a character whose weight data is absent: a
	 * digit weighs 0x6b9 plus its value, a letter 1731 or more by its upper case base letter (case
	 * shows at the third level only), and any other character less than the digits.
	 */
	private void setDefaultWeights(char c, int cLeft, int cRight)
	{
		char primary = c;
		char level3 = 2;
		char base = java.text.Normalizer.normalize(String.valueOf(c),
				java.text.Normalizer.Form.NFKD).charAt(0);
		if (Character.isDigit(base))
			primary = (char) (0x6b9 + Character.digit(base, 10));
		else if (Character.isLetter(base))
		{
			primary = (char) Math.min(0xffff, 0x6c3 + Character.toUpperCase(base));
			if (Character.isUpperCase(base))
				level3 = 8;
		}
		else if (base < 0x370)
			primary = base;
		else
		{
			primary = m_nextSymbolWeight;
			if (m_nextSymbolWeight < 0x6b8)
				m_nextSymbolWeight++;
		}
		m_table[0][cLeft][cRight] = primary;
		m_table[1][cLeft][cRight] = ' ';
		m_table[2][cLeft][cRight] = level3;
	}

	/**
	 * Return true if the specified characters are equivalent for sorting
	 * purposes.
	 * 
	 * @param a
	 *            the first character
	 * @param b
	 *            the second character
	 */
	public boolean areEquivalent(char a, char b)
	{
		if (a == b)
			return true;
		if (getParsingWeight(a) != getParsingWeight(b))
			return false;
		return true;
	}

	/**
	 * Return true if the specified characters are equivalent for searching
	 * purposes.
	 * 
	 * @param a
	 *            the first character
	 * @param b
	 *            the second character
	 * @param bMatchCase
	 *            true to take letter case into account.
	 * @param bMatchSpecial
	 *            true to match non-alphanumeric characters such as accent
	 *            marks.
	 */
	public boolean areEquivalent(char a, char b, boolean bMatchCase,
			boolean bMatchSpecial)
	{

		// Speed up common case
		if (a == b)
			return true;

		if (getSearchingWeight(a, bMatchCase, bMatchSpecial) != getSearchingWeight(
				b, bMatchCase, bMatchSpecial))
			return false;

		return true;
	}

	/**
	 * Return true if the specified string contains an equivalent character.
	 * 
	 * @param str
	 *            the string to search.
	 * @param c
	 *            the character for which to search.
	 */
	public boolean containsEquivalent(CharBuffer str, char c)
	{
		int i, n;
		char c1;

		for (i = str.length(), n = getParsingWeight(c); i-- > 0;)
		{
			c1 = str.charAt(i);
			// Speed up exact-match case
			if (c == c1)
				return true;
			if (n == getParsingWeight(c1))
				return true;
		}

		return false;
	}

	/*
	 * Return true if the specified string contains an equivalent char.
	 * @param str the string to search.
	 * @param c the char for which to search.
	 */
	public boolean containsEquivalent(String str, char c)
	{
		char c1;
		int i, n;

		for (i = str.length(), n = getParsingWeight(c); i-- > 0;)
		{
			c1 = str.charAt(i);
			// Speed up exact-match case
			if (c == c1)
				return true;
			if (n == getParsingWeight(c1))
				return true;
		}

		return false;
	}

	/**
	 * Converts a digit of the current locale to its value 0 through 9.
	 * Returns -1 if the character specified by c is not a digit in the
	 * current locale.
	 * 
	 * @param c
	 *            the Unicode value of the character to convert.
	 */
	public final int convertDigit(char c)
	{

		char c6;
		int iLeft = c >> 10;

		if (m_table[0][iLeft] == null)
			return -1;

		int iRight = c & 0x3ff;
		if (((c6 = m_table[0][iLeft][iRight]) <= 0x6C2)
				&& (c6 >= 0x6b9)
				&& (m_table[1][iLeft][iRight] == 0x20)
				&& ((m_table[2][iLeft][iRight] & 0xc000) == 0))
			return c6 - 0x6b9; // return ascii digit
		else
			return -1;
	}

	/**
	 * Returns the index of the Latin letter 'A' through 'Z' equivalent to
	 * the character, or -1 if there is none.
	 */
	public int getLatinLetterIndex(char c)
	{
		int n = getParsingWeight(c);
		final int mask = 0x01FFFF; // Parsing order
		for (int i = 0; i < 26; i++)
		{
			if ((n & mask) < (m_latinParsingWeights[i] & mask))
				return -1;
			if (n == m_latinParsingWeights[i])
				return i;
		}
		return -1;
	}

	/**
	 * Returns the object type
	 */
	public static int getObjType()
	{
		return s_nObjType;
	}

	/**
	 * Return the parsing weight for the specified character.
	 * 
	 * @param c
	 *            the character.
	 */
	public int getParsingWeight(char c)
	{
		int max; /* offset of the compression entry */
		int cLeft = c >> 10;
		int cRight;

		if (m_table[0][cLeft] == null)
			return c | 0x400000 | 0x10000;

		cRight = c & 0x3ff;
		if ((m_table[2][cLeft][cRight] & 0xc000) != 0)
		{
			if ((m_table[2][cLeft][cRight] & 0x4000) != 0)
			{
				max = m_table[0][cLeft][cRight];
				return m_compressions.chars[max]
						| (m_compressions.chars[max + 1] << 17);
			}
			else
				return c | 0x400000 | 0x10000;
		}
		else
		{
			return m_table[0][cLeft][cRight]
					| (m_table[1][cLeft][cRight] << 17);
		}
	}

	/**
	 * Return the searching weight for the specified character.
	 * 
	 * @param c
	 *            the character.
	 * @param bMatchCase
	 *            true if you wish to differentiate upper and lower case letters.
	 * @param bMatchSpecial
	 *            true to match non-alphanumeric characters such as accent
	 *            marks.
	 */
	public int getSearchingWeight(char c, boolean bMatchCase, boolean bMatchSpecial)
	{
		int max; /* offset of the compression entry */
		int min; /* parsing weight */
		int cLevel3;
		int cLeft;
		int cRight;
		int iResult = 0;

		cLeft = c >> 10;
		if (m_table[0][cLeft] == null)
			return c | 0x400000 | 0x10000;

		cRight = c & 0x3ff;
		if ((m_table[2][cLeft][cRight] & 0xc000) != 0)
		{
			if ((m_table[2][cLeft][cRight] & 0x4000) != 0)
			{
				max = m_table[0][cLeft][cRight];
				min = m_compressions.chars[max]
						| (m_compressions.chars[max + 1] << 17);
				cLevel3 = (bMatchCase && bMatchSpecial) ? 2
						: m_compressions.chars[max + 2];

			}
			else
				return c | 0x400000 | 0x10000;
		}
		else
		{
			min = m_table[0][cLeft][cRight]
					| (m_table[1][cLeft][cRight] << 17);
			cLevel3 = m_table[2][cLeft][cRight]; // Level 3
		}

		if (cLevel3 != 0x02) // speed up common case
		{
			if (!bMatchCase)
			{
				if (cLevel3 >= 0x08
						&& cLevel3 <= 0x0c || cLevel3 == 0x1d)
					iResult |= 0x40000000;
			}
			if (!bMatchSpecial)
			{
				if ((cLevel3 & 0x11) != 0)
				{
					switch (cLevel3)
					{
						// match optional variances
						case 0x03:
						case 0x09:
						case 0x10:
						case 0x12:
							iResult |= 0x20000000;
					}
				}
			}
		}

		return (iResult | min);
	}

	/**
	 * Initializes the sort table for the given locale.
	 * 
	 * @param lcidFormat
	 *            the default LCID corresponding to a country for sorting and
	 *            formatting
	 * @see initForCompile()
	 * @see initSortData(char, char)
	 */
	public void init(int lcidFormat)
	{
		_init(lcidFormat);
		initAllSortData();
		// for fast key filtering
		for (int i = 0; i < 26; i++)
			m_latinParsingWeights[i] = getParsingWeight((char) ('A' + i));
	}

	/**
	 * Initializes all character data for this locale. Default implementation
	 * does nothing.
	 * 
	 * @see initSortData(char, char)
	 */
	protected void initAllSortData()
	{
	}

	/**
	 * Initializes the table data with default values for all characters
	 * 0 through 0xffff, for a table that is to be compiled.
	 */
	protected void initForCompile()
	{
		_init(0);

		for (int cLeft = 0; cLeft < 64; cLeft++)
		{
			for (int j = 0; j < 4; j++)
				m_table[j][cLeft] = new char[1024];

			for (int cRight = 0; cRight < 1024; cRight++)
			{
				m_table[0][cLeft][cRight] = (char) ((cLeft << 10) | cRight);
				m_table[1][cLeft][cRight] = ' '; // std case weight
				m_table[2][cLeft][cRight] = '\u0002';
				m_table[3][cLeft][cRight] = '\uffff';
			}
		}
	}

	/**
	 * Makes sure the characters <code>from</code> through <code>to</code>
	 * have table entries, filling new entries with default weights.
	 */
	protected void initSortData(char from, char to)
	{
		initSortData(from, to, true);
	}

	private void initSortData(char from, char to, boolean bOverwrite)
	{

		for (int cLeft = (from >> 10); cLeft <= (to >> 10); cLeft++)
		{
			if (m_table[0][cLeft] == null)
			{
				for (int j = 0; j < 4; j++)
					m_table[j][cLeft] = new char[1024];
				int cMiddle;
				if (cLeft == (from >> 10))
				{
					cMiddle = from & 0x3ff;
					initSortData(cLeft, 0, cMiddle, true);
				}
				else
					cMiddle = 0;
				if (cLeft == (to >> 10))
				{
					int cEnd = (to & 0x3ff) + 1;
					if (bOverwrite)
						initSortData(cLeft, cMiddle, cEnd, false);
					initSortData(cLeft, cEnd, 1024, true);
				}
				else if (bOverwrite)
				{ // cLeft != (to >> 10)
					initSortData(cLeft, cMiddle, 1024, false);
				}
			}
			else if (bOverwrite)
			{
				int cMiddle;
				int cEnd;
				cMiddle = (cLeft == (from >> 10)) ? from
						& 0x3ff : 0;
				cEnd = (cLeft == (to >> 10)) ? (to & 0x3ff) + 1
						: 1024;
				// Turn off bit 0x1000
				for (int cRight = cMiddle; cRight < cEnd; ++cRight)
					m_table[2][cLeft][cRight] &= ~0x1000;
			}
		}
	}

	/**
	 * Fills the entries <code>cStart</code> up to <code>cEnd</code> of block
	 * <code>cLeft</code> with default weights.
	 * 
	 * @param bUseWeight
	 *            true to also set flag 0x1000 on the entries.
	 */
	private void initSortData(int cLeft, int cStart, int cEnd, boolean bUseWeight)
	{
		int cRight;
		char cc0;
		char cc1;
		char cflags;

		cflags = (char) (bUseWeight ? 0x1002 : 2);

		for (cRight = cStart; cRight < cEnd; cRight++)
		{
			cc0 = (char) ((cLeft << 10) | cRight);
			cc1 = ' '; // standard case weight rep.
			m_table[0][cLeft][cRight] = cc0;
			m_table[1][cLeft][cRight] = cc1;
			m_table[2][cLeft][cRight] = cflags;
			m_table[3][cLeft][cRight] = '\uffff';
		}
	}

	/**
	 * Return true if the specified character in this locale is a digit.
	 * 
	 * @param c
	 *            the character.
	 */
	public final boolean isDigit(char c)
	{
		int cLeft = c >> 10;

		// tables that aren't initialized return false;
		if (m_table[0][cLeft] == null)
			return false;

		int cRight = c & 0x3ff;
		return !((m_table[0][cLeft][cRight] > '\u06c2') || (m_table[0][cLeft][cRight] < '\u06b9')
				|| (m_table[1][cLeft][cRight] != ' ') || ((m_table[2][cLeft][cRight] & 0xc000) != 0));
	}

	/**
	 * Return true if the specified character in this locale is a letter.
	 * 
	 * @param c
	 *            the character.
	 */
	public final boolean isLetter(char c)
	{
		if (m_table[0][c >> 10] == null)
			return true;

		if ((getParsingWeight(c) & 0x1ffff) < 1731)
			return false;

		return true;
	}

	/**
	 * Return true if the specified character in this locale is a letter or
	 * digit.
	 * 
	 * @param c
	 *            the character.
	 */
	public final boolean isLetterOrDigit(char c)
	{
		if (isDigit(c) || isLetter(c))
			return true;
		return false;
	}

	/**
	 * Return true if the specified character is a digit, a letter or
	 * equivalent to '_'.
	 */
	public final boolean isSymbol(char c)
	{
		if (isDigit(c) || isLetter(c) || areEquivalent(c, '_'))
			return true;
		return false;
	}

	/**
	 * Applies the adjustment table of the current locale. Code 1 sets the
	 * weights of a character from those of other characters plus offsets,
	 * code 2 adds weights for a character that follows another one.
	 * Any other code ends the adjustments.
	 */
	protected void localeAdjustments(int lcid[], char[][] tables)
	{
		for (int i = 0; i < lcid.length; i++)
		{
			if (lcid[i] != (m_lcidFormat & 0x7ff))
				continue;

			while (tables[i] == null)
				i++;

			char[] lcidTable = tables[i];

			for (int j = 0; j < lcidTable.length; j++)
			{
				switch (lcidTable[j])
				{
					case 1:
						{
							char cchr = lcidTable[j + 1];
							int cLeft = cchr >> 10;
							int cRight = cchr & 0x3ff;
							for (int k = 0; k < 4; k++)
							{
								char e1 = lcidTable[j + 2 + (k * 2)];
								int e1Left = e1 >> 10;
								int e1Right = e1 & 0x3ff;
								m_table[k][cLeft][cRight] = (char) (m_table[k][e1Left][e1Right] + lcidTable[j
										+ 3 + (k * 2)]);
							}
							j += 9;
							break;
						}
					case 2:
						{
							// weights for this character when it follows another one
							if (m_compressions == null)
								m_compressions = new CharBuffer();
							char cLeft, cRight, weight, cc1;
							char cchr = lcidTable[j + 1];
							cLeft = (char) (cchr >> 10);
							cRight = (char) (cchr & 0x3ff);

							if (!((m_table[2][cLeft][cRight] & 0x4000) != 0))
							{
								// we are not a complex sequence yet
								weight = (char) m_compressions.count;
								for (int k = 0; k < 4; k++)
									m_compressions.append3(m_table[k][cLeft][cRight]);
								m_table[0][cLeft][cRight] = weight;
								m_table[2][cLeft][cRight] = 0x4000;
								weight = (char) m_compressions.count;
								cc1 = (char) 0xFFFF; // end of the list
							}
							else
							{
								weight = (char) m_compressions.count;
								cc1 = m_table[1][cLeft][cRight];
							}
							m_compressions.append3(lcidTable[j + 2]);
							m_compressions.append3((char) cc1);
							for (int k = 0; k < 4; k++)
							{
								char e1 = lcidTable[j + 3 + (k * 2)];
								int e1Left = e1 >> 10;
								int e1Right = e1 & 0x3ff;

								if (!((m_table[2][e1Left][e1Right] & 0x4000) != 0))
								{
									m_compressions.append3((char) (m_table[k][e1Left][e1Right] + lcidTable[j
											+ 4 + (k * 2)]));
								}
								else
								{
									m_compressions.append3((char) (m_compressions.chars[m_table[0][e1Left][e1Right] + k] + lcidTable[j
											+ 4 + (k * 2)]));
								}
							}
							m_table[1][cLeft][cRight] = weight;
							j += 10;
							break;
						}
					default:
						{
							return;
						}
				}
			}

		}

	}

	/**
	 * Return true if the specified character in this locale needs quotes.
	 * 
	 * @param c
	 *            the character.
	 */
	public final boolean needsQuotes(char c)
	{
		boolean res = false;
		if (!isDigit(c) && !isLetter(c) && !areEquivalent(c, '_')
				&& !containsEquivalent(".:[]", c))
			res = true;
		return res;
	}

	/**
	 * Return true if the specified string needs quotes.
	 * 
	 * @param str
	 *            the string.
	 */
	public boolean needsQuotes(String str)
	{
		int i;
		char c = '\0';
		boolean res = false;

		if (str != null)
		{
			for (i = str.length(); !res && i-- > 0;)
			{
				c = str.charAt(i);
				if (!isDigit(c) && !isLetter(c) && !areEquivalent(c, '_')
						&& !containsEquivalent(".:[]", c))
				{
					res = true;
				}
			}
		}
		return res;
	}
}
