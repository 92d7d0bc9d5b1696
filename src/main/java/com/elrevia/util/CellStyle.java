package com.elrevia.util;

import java.io.Serializable;

/**	Parsed number format made of up to four sections. */

public class CellStyle extends ListEntry implements ParseConstants, Serializable
{
	// Up to four format sections.
	public FormatSection[] conditions;

	public int formatId;

	public boolean builtIn;

	// Number of the format among the built-in formats of a workbook file.
	public int code;

	public boolean textSection;

	// When not null, the format is this text and the sections are not used.
	public CharBuffer literalText;

	public CellStyle()
	{
		int i;

		// All four sections always exist, so clear, copy, compare and formatValue index 0 to 3
		// without null checks.
		conditions = new FormatSection[4];

		for	(i = 0; i < 4; ++i)
			conditions[i] = new FormatSection();
	}

	public CellStyle(int t, boolean g)
	{
		this();

		formatId = t;
		builtIn = g;
	}


	public void clear()
	{
		int i;

		for	(i = 0; i < 4; ++i)
			conditions[i].clear();

		literalText = null;
	}

	public Obj clone(CopyInfo ci)
	{
		CellStyle	p;

		p = new CellStyle();
		p.copy(this, ci);

		return p;
	}

	/**
	 * Returns 0 for equal and 1 otherwise; only literal text yields an ordering. type and
	 * textSection are not compared.
	 */
	public int compare(Obj p_obj, CopyInfo p_ci)
	{
		CellStyle	style;

		style = (CellStyle) p_obj;

		if	(builtIn != style.builtIn)
			return 1;

		if	(literalText != null)
			if	(style.literalText == null)
				return 1;
			else
				return literalText.compareTo(style.literalText);
		else
			if	(style.literalText != null)
				return 1;
			else;

		for	(int i = 0; i < 4; ++i)
			if	(!conditions[i].isSameAs(style.conditions[i]))
				return 1;

		return 0;
	}

	/**	Copies a format pattern and related settings. */
	public void copy(Obj p_obj, CopyInfo p_ci)
	{
		CellStyle	style;

		style = (CellStyle) p_obj;

		builtIn = style.builtIn;
		formatId = style.formatId;
		code = style.code;
		textSection = style.textSection;
		// The literal text is copied, so the copy and the source never share a buffer.
		literalText = (style.literalText == null) ? null : new CharBuffer(style.literalText);

		for	(int i = 0; i < 4; ++i)
			conditions[i].copyFrom(style.conditions[i]);
	}

	/** Formats the sample into <code>result</code> using the section that applies to it. */

	public boolean formatValue(Group g, FormatSample item, ResettableCharBuffer result)
	{
		int i;

		// A literal format always renders as "#FMT!", whatever the value.
		if	(literalText != null)
		{
			result.setString("#FMT!");

			return true;
		}

		result.resetState();

		// In this branch the first section with code 8 is chosen, or a code 0 section that is last
		// or followed by a code 9 section. The i == 3 test short-circuits before conditions[4] is
		// read.
		if	(item.type != 1 || conditions[0].kind == 8)
		{
			for	(i = 0; i < 4; ++i)
				if	(conditions[i].kind == 8 || ((i == 3 || conditions[i+1].kind == 9) && conditions[i].kind == 0))
					return conditions[i].render(g, item, this, result);
		}
		else
			for	(i = 0; i < 4 && conditions[i].kind != 8; ++i)
				if	(conditions[i].matchesCondition(item))
					return conditions[i].render(g, item, this, result);

		// No section applies: use the sample's default output.

		item.formatTo((CharBuffer) result, g);

		return true;
	}

	public short getType()
	{
		if	(literalText != null)
			return 0;
		else
			if	(textSection)
				return 2;
			else
				return conditions[0].kind;
	}

	// Parsed format has an explicit condition test.
	public boolean isConditional()
	{
		// A conditional second section counts, except when both sections are of kind 8 and have the
		// same condition.
		if	(conditions[1].hasCondition)
			if	(conditions[0].kind == conditions[1].kind)
				if	(conditions[0].kind == 8)
					if	(conditions[0].condition == conditions[1].condition)
						return false;
					else
						return true;
				else
					return true;
			else
				return true;
		else
			return false;
	}


	public boolean isNumeric()
	{
		if	(literalText != null)
			return false;
		else
			if	(conditions[0].isNumeric() || conditions[0].kind == 7)
				return true;
			else
				return false;
	}

	public boolean isGeneral()
	{
		return builtIn;
	}

	public boolean hasFraction()
	{
		return conditions[0].kind == 6;
	}

	public boolean isExponent()
	{
		if	(literalText != null)
			return false;
		else
			return conditions[0].kind == 7;
	}

	// Parses the format string into this object.
	public boolean parseString
		(Group g, CharBuffer p_str, int[] p_errpos, BorderFormat p_fmt)
	{
		TextCursor	item;
		boolean	status;

		// The cursor comes from the group and is freed whether parsing succeeds or fails.
		item = g.allocRefFrom(p_str);
		status = parseTokens(g, item, p_errpos, p_fmt);
		g.freeRef(item);

		return status;
	}

	// Parses a sequence of up to four sections separated by the section separator.
	public boolean parseTokens
		(Group g, TextCursor cursor, int[] p_errpos, BorderFormat p_fmt)
	{
		FormatSymbols	symbols;
		int i;
		boolean	append;

		symbols = FormatSymbols.getInstance(g, p_fmt);
		clear();

		for	(i = 0;;)
		{
			if	(i > 1)
				conditions[i].condition = 6;

			if	(!conditions[i].parse(g, cursor, p_fmt))
			{
				// Error position is one before the cursor.
				if	(p_errpos != null)
					p_errpos[0] = cursor.pos-1;

				return false;
			}

			if	(cursor.isAtEnd())
				break;

			// A code 8 section must be last; more text after it fails. A fifth section also fails.
			if	(conditions[i].kind == 8)
				return false;

			if	(++i == 4)
				return false;

			// Each subsequent section is preceded by the section separator.

			cursor.matchChar(symbols.sectionSep);
		}

		// Assign the implied conditions of the sections; a "General" section may be appended.

		append = false;

		// i is the index of the last parsed section, 0 to 3. Sections still at kind 7 get implied
		// kinds here.
		switch	(i)
		{
		case 0:

			if	(conditions[0].condition == 7)
				conditions[0].condition = 6;
			else
				append = true;

			break;

		case 3:

			// In a fourth section code 9 becomes 8; any code other than 8 or 0 rejects the format.
			if	(conditions[3].kind == 9)
				conditions[3].kind = 8;
			else
				if	(conditions[3].kind != 8 && conditions[3].kind != 0)
					return false;

			// FALL THROUGH:

		case 2:

			if	(conditions[2].kind != 8)
			{
				if	(conditions[0].condition == 7)
					conditions[0].condition = 5;

				if	(conditions[1].condition == 7)
					conditions[1].condition = 3;

				break;
			}

			// FALL THROUGH:

		case 1:

			if	(conditions[0].condition == 7)
			{
				if	(conditions[1].condition == 7)
				{
					conditions[0].condition = 1;
					conditions[1].condition = 3;

					break;
				}

				conditions[0].condition = 5;
			}

			if	(conditions[1].condition == 7)
			{
				if	(conditions[0].condition == 1 && conditions[0].threshold == 0.0)
					conditions[1].condition = 3;
				else
					conditions[1].condition = 6;
			}
			else
				if	(conditions[i].condition != 6)
					append = true;

			break;
		}

		// The General section is parsed from generalName into the slot after the last parsed one.
		if	(append)
		{
			cursor.setString(symbols.generalName);

			conditions[i+1].condition = 6;
			conditions[i+1].parse(g, cursor, p_fmt);
		}

		// Leftover code 9 becomes 1 only after the implied kinds are assigned, which read code 9.
		for	(; i >= 0; --i)
			if	(conditions[i].kind == 9)
				conditions[i].kind = 1;

		literalText = null;

		return true;
	}

	public void applyFormat(Group g, FormatSample item)
	{
		int i;

		if	(literalText != null)
			;
		else
			for	(i = 0; i < 4 && conditions[i].kind != 8; ++i)
				if	(conditions[i].matchesCondition(item))
				{
					conditions[i].scaleValue(g, item);

					break;
				}
	}

	public void toFormatString(Group g, BorderFormat p_fmt, CharBuffer p_buf)
	{
		FormatSymbols	symbols;
		int i;

		if	(literalText != null)
			p_buf.set(literalText);
		else
		{
			symbols = FormatSymbols.getInstance(g, p_fmt);

			p_buf.clear();

			for	(i = 0;;)
			{
				conditions[i].write(g, p_buf, p_fmt);

				// ++i == 4 short-circuits before conditions[4]. Output stops before the first code
				// 9 section, with a separator only between sections.
				if	(++i == 4 || (conditions[i].kind == 9))
					break;
				else
					p_buf.appendChar(symbols.sectionSep);
			}
		}
	}

	/** Kind of the first section: 0 general, 1 number, 2 currency, 3 date, 4 time, 5 percent,
	    6 fraction, 7 scientific, 8 text, 9 not parsed. */
	public int getCategory()
	{
		return conditions[0].kind;
	}

	public boolean isDate()
	{
		return literalText == null && (conditions[0].hasDate || conditions[0].hasTime);
	}

	public boolean hasTime()
	{
		return conditions[0].hasTime;
	}

	// A format that can't be parsed is not offered among the formats of its category.
	public boolean isHidden()
	{
		return literalText != null;
	}

	// Negative numbers show in a color.
	public boolean showsColor()
	{
		return conditions[1].hasColor;
	}

	// Positive numbers show in parentheses.
	public boolean showsParentheses()
	{
		return conditions[0].hasParen;
	}
}
