package com.elrevia.util;

public abstract class RscBase extends LocaleObj implements Lookup {

// Entry types

  /**
  * Mnemonic character entry
  */
  static final short MNEMONIC = 2;

  /**
  * Plain text entry
  */
  static final short PLAIN_TEXT = 1;

  /**
  * Binary data
  */
  static final short BYTE_DATA = 10;

  /**
  * Alternate binary data
  */
  static final short ALT_BYTE_DATA = 5;

  /**
  * Entry type of the parts read from the second resource in getFormatEntries.
  */
  static final short WRAP_TEXT_STYLE = 4;

  /**
  * Entry type of the parts read from the second resource in getLinkEntries.
  */
  static final short INDENT_STYLE = 7;

// Text substitution characters

  /**
  * Indicates text parameter 1 in formatted strings
  */
  static final char PARAMETER_1 = '1';

  /**
  * Indicates text parameter 2 in formatted strings
  */
  static final char PARAMETER_2 = '2';

  /**
  * Indicates text parameter 3 in formatted strings
  */
  static final char PARAMETER_3 = '3';

  /**
  * Indicates '%' in formatted strings
  */
  static final char PERCENT = '%';

  /**
  * For internal use by subclasses.
  */
  protected RscBase (int objType) {
    super(objType, 0, 0);
  }

  /**
  * Returns a formatted string with one parameter.
  */
  public String formatWithOneArg(int resourceId, String s1) {
    return formatWithThreeArgs(resourceId, s1, null, null);
  }

  /**
  * Returns a formatted string with two parameters.
  */
  public String formatWithTwoArgs(int resourceId, String s1, String s2) {
    return formatWithThreeArgs(resourceId, s1, s2, null);
  }

  /**
  * Returns a formatted string with three parameters.
  */
  public String formatWithThreeArgs(int resourceId, String s1, String s2, String s3) {
    return substitutePlaceholders(getPlainText(resourceId), s1, s2, s3);
  }

  /**
  * Replaces %1, %2 and %3 with the given strings and %% with '%'.
  * Other characters following '%' are dropped together with it.
  */
  public static String substitutePlaceholders (String formatStr, String s1, String s2, String s3) {
    CharBuffer tstr = new CharBuffer();
    char     tc;
    int      ic;
    int      limit = formatStr.length();

    for (ic = 0; ic < limit; ++ic) {
      switch (tc = formatStr.charAt(ic)) {
      case PERCENT:
        if (ic < limit - 1) {
          switch (formatStr.charAt(++ic)) {
          case PERCENT : tstr.appendChar(PERCENT); break;
          case PARAMETER_1: tstr.appendString(s1); break;
          case PARAMETER_2: tstr.appendString(s2); break;
          case PARAMETER_3: tstr.appendString(s3); break;
          }
          break;
        }
        // fall through
      default: tstr.appendChar(tc);
        break;
      }
    }
    return tstr.toString();
  }

  /**
  * Returns binary data.
  */
  public byte[] getByteData(int resourceId) {
    String entry = findEntry(BYTE_DATA, resourceId);
    return (entry == null || entry.length() < 1) ? null : toBytes(entry);
  }

  /**
  * Converts each character to two bytes, low byte first.
  */
  public static byte[] toBytes (String rsc) {
    int    i;
    int    limit = rsc.length() * 2;
    byte[] ret = new byte[limit];
    char   ch;

    for (i = 0; i < limit; i += 2) {
      ch = rsc.charAt(i / 2);
      ret[i] = (byte)(ch & 0xff);
      ret[i + 1] = (byte)((ch & 0xff00) >> 8);
    }
    return ret;
  }

  /**
  * Returns the Mnemonic character.
  */
  public char getMnemonic(int resourceId) {
    return getMnemonic(getResourceData(resourceId));
  }

  /**
  * Returns the mnemonic character of the resource data, or '\u0000' if missing.
  */
  public char getMnemonic (String rsc) {
    String entry = findEntry(MNEMONIC, rsc);

    return (entry == null || entry.length() < 1) ? '\u0000' : entry.charAt(0);
  }

  /**
  * Returns a StyleRecordReader for the given resources.
  *
  * @param normId resource id of the normal format group
  * @param wrapId resource id of the wrap format group
  * @return Style reader for the resources
  */
  public StyleRecordReader getFormatEntries (int normId, int wrapId) {
    return getFormatEntries(getResourceData(normId), getResourceData(wrapId));
  }

  /**
  * Returns a StyleRecordReader built from the format entry of the first
  * resource and the first two matching entries of the second.
  *
  * @param normRsc resource data of the normal format group
  * @param wrapRsc resource data of the wrap format group
  * @return Style reader for the resources
  */
  public StyleRecordReader getFormatEntries(String normRsc, String wrapRsc) {
    int limit = (wrapRsc == null) ? 0 : wrapRsc.length();
    String textStyle = null;
    String indentStyle = null;
    short    type;
    int      rsclen;
    int      i = 0;

    while (i + 2 < limit && indentStyle == null) {
      type = (short)wrapRsc.charAt(i++);
      rsclen = ((int)wrapRsc.charAt(i++) & 0xffff)
             | ((int)wrapRsc.charAt(i++) << 16);
      if (type == WRAP_TEXT_STYLE)
        if (textStyle == null)
          textStyle = wrapRsc.substring(i, i + rsclen);
        else
          indentStyle = wrapRsc.substring(i, i + rsclen);

      i += rsclen;
    }

    return new StyleRecordReader(this, findEntry(FORMAT, normRsc),
                             textStyle, indentStyle);
  }

  /**
  * Returns alternate binary data.
  */
  public byte[] getAltByteData (int resourceId) {
    String entry = findEntry(ALT_BYTE_DATA, resourceId);
    return (entry == null || entry.length() < 1) ? null : toBytes(entry);
  }

  /**
  * Returns the first portion of the entry for use in a title line.
  *
  * @param resourceId resource identification
  * @return Text string
  */
  public String getFirstLine(int resourceId) {
    return getFirstLine(getResourceData(resourceId));
  }

  /**
  * Returns the first portion of the entry for use in a title line.
  *
  * @param rsc resource data
  * @return Text string
  */
  public String getFirstLine(String rsc) {
    final String PARAGRAPH_SEP = "\n";

    String plainText = getPlainText(rsc);
    int paraIx;

    if (plainText != null &&
        (paraIx = plainText.indexOf(PARAGRAPH_SEP)) >= 0)
      // There's a paragraph, return 1st one only.  Else assume 1st line.
      plainText = plainText.substring(0, paraIx);

    return plainText;
  }

  /**
  * Returns a RscEntry for the given resources.
  *
  * @param mneId resource id of the first resource
  * @param simId resource id of the second resource
  * @return RscEntry for the resources
  */
  public RscEntry getLinkEntries (int mneId, int simId) {
    return getLinkEntries(getResourceData(mneId), getResourceData(simId));
  }

  /**
  * Returns a RscEntry built from the link entry of the first resource and
  * the first two matching entries of the second.
  *
  * @param mneRsc The first resource data
  * @param simRsc The second resource data
  * @return RscEntry with the entries extracted
  */
  public RscEntry getLinkEntries (String mneRsc, String simRsc) {
    int limit = (simRsc == null) ? 0 : simRsc.length();
    String htmlLink = null;
    String irqLink = null;
    short    type;
    int      rsclen;
    int      i = 0;

    while (i + 2 < limit && irqLink == null) {
      type = (short)simRsc.charAt(i++);
      rsclen = ((int)simRsc.charAt(i++) & 0xffff)
             | ((int)simRsc.charAt(i++) << 16);
      if (type == INDENT_STYLE)
        if (htmlLink == null)
          htmlLink = simRsc.substring(i, i + rsclen);
        else
          irqLink = simRsc.substring(i, i + rsclen);

      i += rsclen;
    }

    return new RscEntry(findEntry(LINK, mneRsc), htmlLink, irqLink);
  }

  /**
  * Returns the resource data for the given id.
  *
  * @param resourceId resource identification
  * @return The resource data
  */
  public abstract String getResourceData(int resourceId);

  /**
  * Returns the entry of the specified type or null if missing
  *
  * @param type The type of the entry
  * @param resourceId resource of the entry
  * @return The entry data
  */
  public String findEntry(short type, int resourceId) {
    return findEntry(type, getResourceData(resourceId));
  }

  /**
  * Returns the entry of the specified type or null if missing.
  * Each entry is stored as a type character, a two-character length
  * (low half first) and the entry data.
  *
  * @param type The type of the entry
  * @param rsc The resource data
  * @return The entry data
  */
  public String findEntry(short type, String rsc) {
    if (rsc == null)
      return null;

    int limit = rsc.length();
    int rsclen;
    int i = 0;

    while (i + 2 < limit) {
      short entryType = (short)rsc.charAt(i++);
      rsclen = ((int)rsc.charAt(i++) & 0xffff)
             | ((int)rsc.charAt(i++) << 16);
      if (entryType == type)
        return rsc.substring(i, i + rsclen);
      i += rsclen;
    }

    return null;
  }

  /**
  * Returns the second portion of the entry for use in a title line.
  *
  * @param resourceId resource identification
  * @return Text string
  */
  public String getSecondLine(int resourceId) {
    return getSecondLine(getResourceData(resourceId));
  }

  /**
  * Returns the second portion of the entry for use in a title line.
  *
  * @param rsc resource data
  * @return Text string
  */
  public String getSecondLine(String rsc) {
    final String PARAGRAPH_SEP = "\n";

    String plainText = getPlainText(rsc);
    int paraIx = plainText.indexOf(PARAGRAPH_SEP);
    String lastLine;

    if (paraIx >= 0) {
      lastLine = plainText.substring(1 + paraIx);
      int endIx = lastLine.indexOf(PARAGRAPH_SEP);
      // Return the text after the first separator, up to the next one if any.
      if (endIx < 0)
        return lastLine;
      if (endIx > 0)
        return lastLine.substring(0, endIx);
    }

    return plainText;
  }

  /**
  * Returns the plain text entry for the requested resource id.
  *
  * @param resourceId resource identification
  * @return Plain text string
  */
  public String getPlainText(int resourceId) {
    return getPlainText(getResourceData(resourceId));
  }

  public String getString(int resourceId) {
    return getPlainText(resourceId);
  }

  /**
  * Returns the plain text entry of the resource data.
  */
  public String getPlainText (String rsc) {
    String text = findEntry(PLAIN_TEXT, rsc);
    // An absent entry (the resource tables are hidden) reads as empty text.
    return text != null ? text : "";
  }

  /**
  * Returns a StringRecordReader for the rich text entry of the resource
  *
  * @param resourceId resource id of the RichText resource
  * @return StringRecordReader for the entry
  */
  public StringRecordReader getRichText(int resourceId) {
    String entry = findEntry(RichText, resourceId);
    return getRichText(entry);
  }

  /**
  * Returns a StringRecordReader for the given rich text entry
  *
  * @param rsc the RichText entry
  * @return StringRecordReader for the entry
  */
  public StringRecordReader getRichText(String rsc) {
    return new StringRecordReader(rsc);
  }

  /**
  * Doubles ampersands in the string and marks the mnemonic character
  * with an ampersand, appending it in parentheses if it is not found.
  */
  public static String applyMnemonic (String str, char mne) {
    CharBuffer tmp = new CharBuffer(str);
    int i;

    // Double any ampersands for ampersand literals.
    for (i = 0; i < tmp.length();  ++i)
      if (tmp.charAt(i) == '&')
        tmp.insertRepeated('&', i++, 1);

    // Insert ampersand for mnemonic.
    if (mne != '\u0000') {
      for (i = 0; i < tmp.length(); ++i)
        if (tmp.charAt(i) == mne)
          break;

      // In absence of preferred character match, accept case
      // independent match.

      if (i >= tmp.length())
        for (i = 0; i < tmp.length(); ++i)
          if (Character.toUpperCase(tmp.charAt(i)) == Character.toUpperCase(mne))
            break;

      if (i < tmp.length())
        // Insert ampersand for corresponding character.
        tmp.insertChar('&', i);
      else {
        // Append character if it wasn't found.
        tmp.appendString(" (&");
        tmp.appendChar(mne);
        tmp.appendChar(')');
      }
    }

    return tmp.toString();
  }

// Protected data.

  /**
  * Format entry type.
  */
  protected static final short FORMAT = 3;

  /**
  * Link entry type.
  */
  protected static final short LINK = 6;

  /**
  * Rich text entry type.
  */
  protected static final short RichText = 9;

}
