package com.elrevia.util;

import java.nio.charset.Charset;

/**
 * Single-byte text converter whose byte table comes from the runtime's charset for a Windows code
 * page (Cp1252 and the like); the locale factory hands it out for a code page. A code page the
 * runtime lacks, or one that isn't single-byte, maps through Cp1252.
 */
public class CharsetTextConverter extends SbcsTextConverter
{
	public CharsetTextConverter(short codePage)
	{
		try
		{
			setCodePage(codePage);
		}
		catch (F1Exception e)
		{
			// An unsupported code page throws from setCodePage, and the table then comes straight
			// from Cp1252.
			load((short)1252);
		}
	}

	public static TextConverter forCodePage(short codePage)
	{
		return new CharsetTextConverter(codePage);
	}

	private static Charset charsetOf(short codePage)
	{
		try
		{
			Charset charset = Charset.forName("Cp" + codePage);
			// Only a charset of one byte per char qualifies, since the table holds exactly 256
			// byte values.
			return charset.newEncoder().maxBytesPerChar() == 1.0f ? charset : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public boolean isSupportedCodePage(short codePage)
	{
		return charsetOf(codePage) != null;
	}

	public void setCodePage(short codePage) throws F1Exception
	{
		if (!isSupportedCodePage(codePage))
			throw new F1Exception((short)2);
		load(codePage);
	}

	private void load(short codePage)
	{
		byte[] bytes = new byte[256];
		for (int i = 0; i < 256; i++)
			bytes[i] = (byte)i;
		String text = new String(bytes, charsetOf(codePage));
		m_toUnicode = new char[256];
		for (int i = 0; i < 256 && i < text.length(); i++)
			m_toUnicode[i] = text.charAt(i) == '\uFFFD' ? 0 : text.charAt(i);
		initTables();
	}
}
