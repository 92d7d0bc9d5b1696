/*
 * Holds the characters of number format codes for one user-interface locale, with the localized
 * General name, nine color names and the section separator. They come from built-in defaults when
 * the locale id has any of its top three bits set, or when reading resources throws, and from the
 * locale resources otherwise. getInstance shares one instance per locale id through the group's
 * locale objects and a static cache.
 */
package com.elrevia.util;

public class FormatSymbols extends LocaleObj
{
	public CharBuffer	parseChars;
	public CharBuffer	displayChars;

	public char	digitChar;
	public char	placeholderChar;
	public char	spaceChar;
	public char	exponentChar;
	public char	percentChar;
	public char	fractionChar;
	public char	quoteChar;
	public char	textChar;
	public char	repeatChar;
	public char	padChar;
	public char	openBracket;
	public char	closeBracket;
	public char	yearChar;
	public char	monthChar;
	public char	dayChar;
	public char	hourChar;
	public char	minuteChar;
	public char	secondChar;
	public char	eraChar;
	public char	yearAltChar;
	public char	ampmChar;

	public String	generalName;
	public String[]	colorNames;
	public char	 sectionSep;

	/**
	 * Type key set once at class load; getInstance pairs it with the locale id to find this class
	 * among a group's locale objects.
	 */
	private static int objectType = getNextObjType();
	private static ObjectCache	cache;

	static
	{
		// Cache shared by all groups and threads; getInstance reads and fills it only while
		// holding its lock.
		cache = new ObjectCache(4);
	}

	protected FormatSymbols(Group g, BorderFormat p_fmt)
	{
		super(objectType, 0, p_fmt.m_lcidUI);

		colorNames = new String[9];

		// Locale ids with any of the top three bits set use the built-in symbols.

		if	((p_fmt.m_lcidUI & 0xe0000000) != 0)
		{
			digitChar = '0';
			placeholderChar = '#';
			spaceChar = '?';
			exponentChar = 'E';
			percentChar = '%';
			fractionChar = '/';
			quoteChar = '"';
			textChar = '@';
			repeatChar = '*';
			padChar = '_';
			openBracket = '[';
			closeBracket = ']';

			yearChar = 'y';
			monthChar = 'm';
			dayChar = 'd';
			hourChar = 'h';
			minuteChar = 'm';
			secondChar = 's';
			eraChar = 'g';
			yearAltChar = 'e';
			ampmChar = 'a';

			generalName = "General";

			colorNames[0] = "Black";
			colorNames[1] = "Blue";
			colorNames[2] = "Cyan";
			colorNames[3] = "Green";
			colorNames[4] = "Magenta";
			colorNames[5] = "Red";
			colorNames[6] = "White";
			colorNames[7] = "Yellow";
			colorNames[8] = "Color";

			sectionSep = ';';

			initTokens(p_fmt);

			return;
		}

		// If any resource call or initTokens throws, the catch block sets every symbol to the
		// built-in defaults and runs initTokens again.
		try
		{
			RscBase resources = com.f1j.util.pvt.Resources.getResources(g, p_fmt.m_lcidUI);

			digitChar = resources.getMnemonic(2);

			placeholderChar = resources.getMnemonic(3);
			spaceChar = resources.getMnemonic(4);
			exponentChar = resources.getMnemonic(5);
			percentChar = resources.getMnemonic(6);
			fractionChar = resources.getMnemonic(7);
			quoteChar = resources.getMnemonic(9);
			textChar = resources.getMnemonic(10);
			repeatChar = resources.getMnemonic(11);
			padChar = resources.getMnemonic(12);
			openBracket = resources.getMnemonic(13);
			closeBracket = resources.getMnemonic(14);

			yearChar = resources.getMnemonic(15);
			monthChar = resources.getMnemonic(16);
			dayChar = resources.getMnemonic(17);
			hourChar = resources.getMnemonic(18);
			minuteChar = resources.getMnemonic(19);
			secondChar = resources.getMnemonic(20);
			eraChar = resources.getMnemonic(21);
			yearAltChar = resources.getMnemonic(22);
			ampmChar = resources.getMnemonic(23);

			generalName = resources.getPlainText(24);

			colorNames[0] = resources.getPlainText(25);
			colorNames[1] = resources.getPlainText(26);
			colorNames[2] = resources.getPlainText(27);
			colorNames[3] = resources.getPlainText(28);
			colorNames[4] = resources.getPlainText(29);
			colorNames[5] = resources.getPlainText(30);
			colorNames[6] = resources.getPlainText(31);
			colorNames[7] = resources.getPlainText(32);
			colorNames[8] = resources.getPlainText(33);

			sectionSep = resources.getMnemonic(43);

			initTokens(p_fmt);
		}
		catch	(Throwable p_oops)
		{
			digitChar = '0';
			placeholderChar = '#';
			spaceChar = '?';
			exponentChar = 'E';
			percentChar = '%';
			fractionChar = '/';
			quoteChar = '"';
			textChar = '@';
			repeatChar = '*';
			padChar = '_';
			openBracket = '[';
			closeBracket = ']';

			yearChar = 'y';
			monthChar = 'm';
			dayChar = 'd';
			hourChar = 'h';
			minuteChar = 'm';
			secondChar = 's';
			eraChar = 'g';
			yearAltChar = 'e';
			ampmChar = 'a';

			generalName = "General";

			colorNames[0] = "Black";
			colorNames[1] = "Blue";
			colorNames[2] = "Cyan";
			colorNames[3] = "Green";
			colorNames[4] = "Magenta";
			colorNames[5] = "Red";
			colorNames[6] = "White";
			colorNames[7] = "Yellow";
			colorNames[8] = "Color";

			sectionSep = ';';

			initTokens(p_fmt);
		}
	}

	/**
	 * Looks in the group's locale objects, then in the shared cache, and builds and caches a new
	 * instance only when both miss.
	 */
	public static FormatSymbols getInstance
			(Group g, BorderFormat	p_fmt)
	{
		FormatSymbols	symbols;
		LocaleObj	item;

		// Without a group only the shared cache is searched, and a new instance is not registered
		// with any group.
		if	(g == null)
			item = null;
		else
			item = g.getLocaleObject(objectType, 0, p_fmt.m_lcidUI);

		if	(item == null)
		{
			// Search and insertion happen under one lock, so concurrent callers for the same
			// locale id get a single cached instance.
			synchronized(cache)
			{
				item = cache.findByLcid(0, p_fmt.m_lcidUI);

				if	(item == null)
				{
					symbols = new FormatSymbols(g, p_fmt);
					cache.add(symbols);
				}
				else
					symbols = (FormatSymbols) item;
			}

			// Registering lets later calls for this group and locale id return at the first
			// lookup, without the lock.
			if	(g != null)
				g.addLocaleObject(symbols);
		}
		else
			symbols = (FormatSymbols) item;

		return symbols;
	}

	/** Builds the character lists used for parsing and for display. */

	protected void initTokens(BorderFormat p_fmt)
	{
		parseChars = new CharBuffer();

		parseChars.appendChar(openBracket);
		parseChars.appendChar(quoteChar);
		parseChars.appendChar(repeatChar);
		parseChars.appendChar(padChar);
		parseChars.appendChar(p_fmt.escapeChar);
		// initTokens must run after generalName and sectionSep are set; generalName, p_fmt.prefix
		// and p_fmt.literal must be non-empty, as only their first character is taken.
		parseChars.appendChar(generalName.charAt(0));

		parseChars.appendChar(sectionSep);

		// The display characters start with the parse characters collected so far.

		displayChars = new CharBuffer(parseChars);
		// These additions, taken from p_fmt and the date and time characters, go to displayChars
		// only, because the copy above was already made.
		displayChars.appendChar(p_fmt.symbol);
		displayChars.appendChar(p_fmt.thousandsSep);
		displayChars.appendChar(p_fmt.prefix.charAt(0));
		displayChars.appendString("A");
		displayChars.appendChar(hourChar);
		displayChars.appendChar(minuteChar);
		displayChars.appendChar(secondChar);
		displayChars.appendChar(yearChar);
		displayChars.appendChar(monthChar);
		displayChars.appendChar(dayChar);
		// Characters equal to U+FFFD, the Unicode replacement character, are skipped, so an era,
		// alternate year or am/pm character appears only when set to something else.
		if	(eraChar != '\ufffd')
			displayChars.appendChar(eraChar);
		if	(yearAltChar != '\ufffd')
			displayChars.appendChar(yearAltChar);
		if	(ampmChar != '\ufffd')
			displayChars.appendChar(ampmChar);

		// Appended after the copy, so the number, percent, exponent, fraction and text characters
		// go into parseChars but not displayChars.
		parseChars.appendChar(digitChar);
		parseChars.appendChar(placeholderChar);
		parseChars.appendChar(spaceChar);
		parseChars.appendChar(percentChar);
		parseChars.appendChar(exponentChar);
		parseChars.appendChar(fractionChar);
		parseChars.appendChar(textChar);

		parseChars.appendChar(p_fmt.decimalSep);
		parseChars.appendChar(p_fmt.currencySym);
		parseChars.appendChar(p_fmt.literal.charAt(0));
	}
}
