/*
 * Declares the factory that FormatRegistry holds to build format info, date specs, comparators and
 * text converters, and to name fonts, for a given LCID.
 */
package com.elrevia.util;

public interface BorderSource {

   FormatInfo createFormat(Group group, int lcidFormat, int lcidUI);

   int defaultLcid();

   String getSansFont(int lcid);

   String getSerifFont(int lcid);

   DateFormatSpec createExtendedFormat(Group group, int lcidFormat, int lcidUI);

   StringComparator createComparator(Group group, int lcidFormat, int lcidUI);

   TextConverter getConverter(short codePage);

   String getDefaultFontName(int lcid);
}
