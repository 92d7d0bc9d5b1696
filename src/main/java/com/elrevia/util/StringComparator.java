/*
 * Compares two character arrays level by level, using weight tables borrowed from the locale's
 * sort table. compare runs up to four passes; in each, getNextWeights yields the next nonzero
 * weight of each string and advanceIndex steps past it, until the weights differ or a string ends.
 * The cursors live in instance fields, so calls on one instance must not overlap. init must have
 * filled the tables before compare is used.
 */
package com.elrevia.util;

/**
 * Handles comparing of strings using a SortTable for the locale.
 * getStringComparator first asks FormatRegistry for a localized instance
 * and falls back to this class if that fails.
 */
public class StringComparator extends LocaleObj
{
	/**
	 * Weights per level, in blocks of 1024 characters; a null block has no data and falls back to
	 * defaults.
	 */
	public char[][][] m_table;
	public char[] m_sequences;
	public CharBuffer m_compressions;

	public boolean m_bFrenchRules;
	/**
	 * Flag bits in a level-3 entry that divert a character from its plain weight: 0x8000 marks an
	 * expansion sequence, and 0x2000 marks a variable character.
	 */
	public int m_nSequenceAndVariableMask = 0x8000; // default to sequence characters

	/**
	 * Reused across calls to collect the second-level weights when French rules reverse that
	 * level.
	 */
	public CharBuffer m_bufFrenchRules0;
	public CharBuffer m_bufFrenchRules1;

	public int m_nPass;
	public char[][] m_passTable;

	/**
	 * Weights for levels 1 to 3 of a character whose block is null. At level 0 such a character
	 * weighs c | 0x80000 instead, so 0x4E00 gives 0x84E00, above any table weight.
	 */
	protected static final char[] defaultWeights = { 0x0, 0x20, 0x2, 0xFFFF };

	private static int objType = LocaleObj.getNextObjType();

	protected StringComparator()
	{
		this(objType, null, 0, 0);
	}

	protected StringComparator(int objType, Group group, int lcidFormat, int lcidUI)
	{
		super(objType, lcidFormat, lcidUI);
		init(group, lcidFormat, lcidUI);
	}

	protected StringComparator(Group group, int lcidFormat, int lcidUI)
	{
		this(objType, group, lcidFormat, lcidUI);
	}

	/**
	 * Steps past the current character, or past one four-weight element of an expansion; after the
	 * last element, at sequenceLimits, it leaves the sequence and moves to the next character.
	 */
	protected void advanceIndex()
	{
		// index advance
		for (int i = 0; i < 2; i++)
		{
			if (sequenceOffsets[i] < 0)
			{
				positions[i]++;
			}
			else
			{
				sequenceOffsets[i] += 4;
				if (sequenceOffsets[i] >= sequenceLimits[i])
				{
					sequenceOffsets[i] = -1;
					positions[i]++;
				}
			}
		}
	}

	/**
	 * The second and fourth arguments are the numbers of characters to compare; the result is
	 * negative, zero or positive, like a weight difference.
	 */
	public int compare(char[] str1, int nChars1, char[] str2, int nChars2, boolean bHasCollation)
	{
		inputChars[0] = str1;
		startIndexes[0] = nChars1;
		inputChars[1] = str2;
		startIndexes[1] = nChars2;

		for (m_nPass = 0; m_nPass < 4; m_nPass++)
		{
			// With a collation, the third-level (case and accent) pass is skipped.
			if (bHasCollation && m_nPass == 2)
				continue;
			m_passTable = m_table[m_nPass];
			positions[1] = positions[0] = 0;
			sequenceOffsets[1] = sequenceOffsets[0] = -1;

			if (m_bFrenchRules && m_nPass == 1)
			{
				CharBuffer bb0, bb1;
				if (m_bufFrenchRules0 == null)
				{
					m_bufFrenchRules0 = new CharBuffer();
					m_bufFrenchRules1 = new CharBuffer();
				}
				bb0 = m_bufFrenchRules0;
				bb1 = m_bufFrenchRules1;
				bb0.clear();
				bb1.clear();

				// Gathers every second-level weight of both strings before comparing, because
				// French rules decide from the end.
				while (true)
				{
					getNextWeights();
					if (positions[0] < nChars1)
					{
						bb0.append3((char) weights[0]);
					}
					else
					{
						if (positions[1] >= nChars2)
						{
							// compare the collected weights from the end
							int i0, i1;
							// Compares from the last weight backward; if the first string has
							// weights left after the second runs out, it sorts after, and the
							// reverse gives -1.
							for (i0 = bb0.length(), i1 = bb1.length(); i0-- != 0;)
							{
								if (i1-- == 0)
									return 1;
								if (bb0.charAt(i0) != bb1.charAt(i1))
									return bb0.charAt(i0) - bb1.charAt(i1);
							}
							if (i1-- != 0)
								return -1;
							break;
						}
					}

					if (positions[1] < nChars2)
						bb1.append3((char) weights[1]);
					advanceIndex();
				}
			}
			else
			{
				// A string that ends first sorts first; if both end together, this pass ties and
				// the next level decides.
				do
				{

					getNextWeights();
					if (positions[0] == nChars1)
					{
						if (positions[1] != nChars2)
							return -1;
						break;
					}
					else if (positions[1] == nChars2)
						return 1;
					advanceIndex();
				} while (weights[0] == weights[1]);

				if (weights[0] != weights[1])
					return weights[0] - weights[1];
			}
		}

		return 0;
	}

	char[][] inputChars = new char[2][];
	int[] startIndexes = new int[2];
	int[] positions = new int[2];
	int[] sequenceOffsets = new int[2];
	int[] sequenceLimits = new int[2];
	int[] weights = new int[2];

	protected void getNextWeights()
	{
		int weight = 0;
		for (int i = 0; i < 2; i++)
		{
			int index = positions[i];
			int sequenceOffset = sequenceOffsets[i];
			int inputLength = startIndexes[i];
			char c;

			index_loop:
			while (true)
			{
				// Drains an open expansion, skipping elements whose weight at this level is zero;
				// at level 3 only the low five bits count.
				do
				{
					if (sequenceOffset < 0)
						break;
					weight = m_sequences[sequenceOffset + m_nPass];
					if (m_nPass == 2)
						weight &= 0x1f;
					if (weight != 0)
						break;
					sequenceOffset += 4;
					if (sequenceOffset >= sequenceLimits[i])
					{
						sequenceOffset = -1;
						index++;
					}
				} while (true);
				if (sequenceOffset >= 0)
					break index_loop;

				while (index < inputLength)
				{
					c = inputChars[i][index];
					// If the next character carries flag 0x4000, it may pair with this one; its
					// list in m_compressions holds entries of the previous character, a link and
					// four weights, ended by 0xFFFF.
					if (m_compressions != null && ((index + 1) < inputLength))
					{
						char c1 = inputChars[i][index + 1];
						int index1 = c1 >> 10;
						int index2 = c1 & 0x3ff;
						if (m_table[2][index1] != null
								&& (m_table[2][index1][index2] & 0x4000) != 0)
						{
							char offset0 = m_table[0][index1][index2];
							int offset1 = m_table[1][index1][index2];
							while (offset1 != (char) -1)
							{
								if (m_compressions.chars[offset1] == c)
								{
									weight = m_compressions.chars[offset1 + 2
											+ m_nPass];
									++index;
									break;
								}
								else
								{
									offset1 = m_compressions.chars[offset1 + 1];
								}
							}
							if (offset1 != (char) -1)
							{
								if (m_nPass == 2)
									weight &= 0x1F;
								if (weight != 0)
									break;
								else
								{
									index++;
									continue;
								}
							}
						}
					}// end if compressions

					{
						int index1 = c >> 10;
						int index2 = c & 0x3ff;

						if (m_table[2][index1] != null
								&& (m_table[2][index1][index2] & m_nSequenceAndVariableMask) != 0)
						{
							if ((m_table[2][index1][index2] & 0x2000) != 0)
							{
								weight = (m_nPass == 3 ? m_table[0][index1][index2] : 0);
								if (m_nPass == 2 && weight != 0)
									weight &= 0x1F;
								if (weight != 0)
									break;
								else
									index++;
							}
							else
							{
								// Opens an expansion; the low five bits give its element count, so
								// offset 40 with count 3 gives limit 52.
								sequenceOffset = m_table[1][index1][index2];
								sequenceLimits[i] = sequenceOffset
										+ (m_table[2][index1][index2] & 0x1f) * 4;
								continue index_loop;
							}
						}
						else
						{
							char passTable[] = m_passTable[index1];
							if (passTable == null)
							{
								weight = (m_nPass == 0) ? c | 0x80000
										: defaultWeights[m_nPass];
							}
							else
							{
								weight = passTable[index2];
							}
							if (m_nPass == 2 && weight != 0)
								weight &= 0x1F;
							if (weight != 0)
								break;
							else
								index++;
						}
					}
				}// end while (index < inputLength)
				break;
			} // end index_loop

			weights[i] = weight;
			positions[i] = index;
			sequenceOffsets[i] = sequenceOffset;
		}// end for (i = 0; i < 2; i++)
	}

	/**
	 * Returns the object type
	 */
	public static int getObjType()
	{
		return objType;
	}

	/**
	 * Any failure to create or set up the localized instance, of whatever kind, falls back to this
	 * class.
	 */
	public static StringComparator getStringComparator(Group group, int lcidFormat,
			int lcidUI)
	{
		StringComparator comparator;
		try
		{
			comparator = (StringComparator) FormatRegistry.createLocalizedInstance(
					StringComparator.class, lcidFormat);
			comparator.init(group, lcidFormat, lcidUI);
		}
		catch (Throwable e)
		{
			comparator = new StringComparator(group, lcidFormat, lcidUI);
		}
		return comparator;
	}

	public void init(Group group, int lcidFormat, int lcidUI)
	{
		m_lcidFormat = lcidFormat;
		m_lcidUI = lcidUI;

		// With lcidFormat 0 the tables stay unset.
		if (lcidFormat != 0)
		{
			SortTableBase sortTable = SortTable.getSortTable(group, lcidFormat);
			m_table = sortTable.m_table;
			m_compressions = sortTable.m_compressions;
			m_sequences = sortTable.m_sequences;
			m_bFrenchRules = sortTable.m_bFrenchRules;
			// When variable characters are ignorable, 0x2000 joins the mask so they weigh nothing
			// until the fourth pass.
			m_nSequenceAndVariableMask = sortTable.m_bVariableElementsIgnorable ? 0xA000
					: 0x8000;
		}
	}
}
