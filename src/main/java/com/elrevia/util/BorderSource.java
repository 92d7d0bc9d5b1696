package com.elrevia.util;

public interface BorderSource {

   FormatInfo createFormat(Group group, int lcidFormat, int lcidUI);

   int defaultLcid();

   String resolveLanguage(int lcid);

   String resolveCountry(int lcid);

   DateFormatSpec createExtendedFormat(Group group, int lcidFormat, int lcidUI);

   StringComparator createComparator(Group group, int lcidFormat, int lcidUI);

   TextConverter getConverter(short codePage);

   String resolveCode(int lcid);
}
