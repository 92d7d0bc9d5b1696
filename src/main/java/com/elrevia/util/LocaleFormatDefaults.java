/*
 * Fills FormatInfo and DateFormatSpec fields from java.text locale data in the short date and time
 * styles, overriding LocaleFormatter's hooks. For LCIDs whose top three bits hold one of three
 * special markers, the date, currency and time hooks defer to the superclass. Every hook resolves
 * its Locale through getLocale. Parsing of date and time patterns throws IllegalArgumentException
 * when a required field is missing.
 */
package com.elrevia.util;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LocaleFormatDefaults extends LocaleFormatter {

   // Builds a Java locale from the format's LCID; special or default LCIDs use the JVM default locale.
   protected Locale getLocale(BorderFormat source) {
      int lcidFormat = source.m_lcidFormat;
      if ((lcidFormat & -536870912) != 536870912
         && (lcidFormat & -536870912) != 1073741824
         && (lcidFormat & -536870912) != 1610612736
         && source.m_lcidFormat != this.defaultLcid()) {
         return new Locale(
            FormatRegistry.languageCodeOf(source.m_lcidFormat).substring(0, 2),
            FormatRegistry.countryCodeOf(source.m_lcidFormat)
         );
      }

      return Locale.getDefault();
   }

   /**
    * Ranks three date-field positions in the short date pattern. groupSize is 1 when the second
    * field comes before the first and the first before the third, 2 when the third comes before
    * the first and the first before the second, and 0 otherwise.
    */
   protected void applyLevelOne(FormatInfo target, int lcidUI) throws Throwable {
      int lcidFormat = target.m_lcidFormat;
      if ((lcidFormat & -536870912) != 536870912
         && (lcidFormat & -536870912) != 1073741824
         && (lcidFormat & -536870912) != 1610612736) {
         String pattern = ((SimpleDateFormat)DateFormat.getDateInstance(3, this.getLocale(target))).toPattern();
         char skipChar = 'M';
         int firstPos = pattern.indexOf("");
         int secondPos = pattern.indexOf("");
         int thirdPos = pattern.indexOf("");
         if (firstPos == -1 || secondPos == -1 || thirdPos == -1) {
            throw new IllegalArgumentException();
         } else {
            if (secondPos < firstPos && firstPos < thirdPos) {
               target.groupSize = 1;
            } else if (thirdPos < firstPos && firstPos < secondPos) {
               target.groupSize = 2;
            } else {
               target.groupSize = 0;
            }

            // The earlier of the first two fields decides which letter run is skipped: 'M' when
            // the first field leads, 'd' when the second one does.
            int pos;
            if (firstPos < secondPos) {
               pos = firstPos;
            } else {
               pos = secondPos;
               skipChar = 'd';
            }

            // The separator is the first character after the leading field's run of letters.
            while (pattern.charAt(pos) == skipChar) {
               ++pos;
            }

            target.symbol = pattern.charAt(pos);
         }
      } else {
         super.applyLevelOne(target, lcidUI);
      }
   }

   /**
    * Counts digits from the short date pattern; e.g. "dd/MM/yyyy" gives yearDigits 2, hourDigits 2
    * and digitCount 4, while "M/d/yy" gives 1, 1 and 2. There is no special-LCID check here
    * because getLocale already substitutes the JVM default locale, and configureFields runs last.
    */
   protected void applyLevelSix(DateFormatSpec target, int lcidUI) throws Throwable {
      String pattern = ((SimpleDateFormat)DateFormat.getDateInstance(3, this.getLocale(target))).toPattern();
      target.yearDigits = pattern.indexOf("MM") == -1 ? 1 : 2;
      target.hourDigits = pattern.indexOf("dd") == -1 ? 1 : 2;
      target.digitCount = pattern.indexOf("yyyy") == -1 ? 2 : 4;
      this.configureFields(target, lcidUI);
   }

   /**
    * Reads the grouping separator into currencySym, the decimal separator into decimalSep, the
    * currency symbol into literal and the currency format's minimum fraction digits into width.
    * The loop then inspects the positive and negative affixes.
    */
   protected void applyLevelFour(FormatInfo target, int lcidUI) throws Throwable {
      int lcidFormat = target.m_lcidFormat;
      if ((lcidFormat & -536870912) != 536870912
         && (lcidFormat & -536870912) != 1073741824
         && (lcidFormat & -536870912) != 1610612736) {
         DecimalFormatSymbols symbols = new DecimalFormatSymbols(this.getLocale(target));
         target.currencySym = symbols.getGroupingSeparator();
         target.decimalSep = symbols.getDecimalSeparator();
         target.literal = symbols.getCurrencySymbol();
         DecimalFormat currencyFormat = (DecimalFormat)NumberFormat.getCurrencyInstance(this.getLocale(target));
         target.width = currencyFormat.getMinimumFractionDigits();

         // Index 0 describes positive amounts, index 1 negative amounts.
         for (int sign = 0; sign <= 1; ++sign) {
            String prefix = sign == 1 ? currencyFormat.getNegativePrefix() : currencyFormat.getPositivePrefix();
            String suffix = sign == 1 ? currencyFormat.getNegativeSuffix() : currencyFormat.getPositiveSuffix();
            int symbolIndex = suffix.indexOf(target.literal);
            // A currency symbol found in the suffix sets quotedFlags. spacedFlags then tests for a
            // space just before the symbol there, or, for a prefix symbol, a space just after it;
            // e.g. prefix "$ " gives true while "-$" gives false.
            target.quotedFlags[sign] = symbolIndex != -1;
            if (target.quotedFlags[sign]) {
               target.spacedFlags[sign] = symbolIndex > 0 && suffix.charAt(symbolIndex - 1) == 32;
            } else {
               symbolIndex = prefix.indexOf(target.literal);
               int symbolLength = target.literal.length();
               target.spacedFlags[sign] = symbolIndex >= 0
                  && symbolIndex < prefix.length() - symbolLength
                  && prefix.charAt(symbolIndex + symbolLength) == 32;
            }

            if (sign == 1) {
               // Parentheses need '(' in the prefix and ')' in the suffix. Otherwise '-' is sought
               // in the prefix and, only if it is absent there, in the suffix. hasMinus is true
               // only for a suffix-only marker; e.g. prefix "-$" gives openIndex 0 and closeIndex
               // -1, so hasMinus is false.
               int openIndex = prefix.indexOf(40);
               int closeIndex = suffix.indexOf(41);
               target.parenthesized = openIndex != -1 && closeIndex != -1;
               if (!target.parenthesized) {
                  openIndex = prefix.indexOf(45);
                  closeIndex = openIndex == -1 ? suffix.indexOf(45) : -1;
               }

               target.hasMinus = openIndex == -1 && closeIndex != -1;
               // leadingDigits compares symbolIndex, taken from the suffix or else the prefix,
               // with the closing marker's index in the suffix; e.g. "-$" gives 1 < -1, which is
               // false.
               if (target.quotedFlags[sign]) {
                  target.leadingDigits = closeIndex != -1 && symbolIndex > closeIndex;
               } else {
                  target.leadingDigits = symbolIndex < closeIndex;
               }
            }
         }

      } else {
         super.applyLevelFour(target, lcidUI);
      }
   }

   /**
    * Finds the hour field in the short time pattern, trying lowercase and then uppercase, and
    * stores the character after its letter run in thousandsSep; a pattern with no hour field
    * throws IllegalArgumentException. prefix joins the AM and PM strings with '/', e.g. "AM/PM",
    * and becomes empty when both strings are empty.
    */
   protected void applyLevelFive(FormatInfo target, int lcidUI) throws Throwable {
      int lcidFormat = target.m_lcidFormat;
      if ((lcidFormat & -536870912) != 536870912
         && (lcidFormat & -536870912) != 1073741824
         && (lcidFormat & -536870912) != 1610612736) {
         String pattern = ((SimpleDateFormat)DateFormat.getTimeInstance(3, this.getLocale(target))).toPattern();
         char hourChar = 'h';
         int hourIndex = pattern.indexOf("");
         if (hourIndex == -1) {
            hourIndex = pattern.indexOf("");
            hourChar = 'H';
            if (hourIndex == -1) {
               throw new IllegalArgumentException();
            }
         }

         int pos = hourIndex;

         while (pattern.charAt(pos) == hourChar) {
            ++pos;
         }

         target.thousandsSep = pattern.charAt(pos);
         DateFormatSymbols dateSymbols = new DateFormatSymbols(this.getLocale(target));
         String[] amPm = dateSymbols.getAmPmStrings();
         target.prefix = new StringBuffer(String.valueOf(amPm[0])).append("/").append(amPm[1]).toString();
         if (target.prefix.equals("/")) {
            target.prefix = "";
         }

      } else {
         super.applyLevelFive(target, lcidUI);
      }
   }

   /**
    * calendarType is 2 when the pattern contains "hh" or "HH" and 1 otherwise. twelveHour records
    * whether the marker field is present, and hasAmPm records whether it comes before the hour
    * field. A pattern with no hour field throws IllegalArgumentException.
    */
   protected void applyLevelNine(DateFormatSpec target, int lcidUI) throws Throwable {
      String pattern = ((SimpleDateFormat)DateFormat.getTimeInstance(3, this.getLocale(target))).toPattern();
      target.calendarType = pattern.indexOf("hh") == -1 && pattern.indexOf("HH") == -1 ? 1 : 2;
      int hourIndex = pattern.indexOf("");
      if (hourIndex == -1) {
         hourIndex = pattern.indexOf("");
         if (hourIndex == -1) {
            throw new IllegalArgumentException();
         }
      }

      int markerIndex = pattern.indexOf("");
      target.twelveHour = markerIndex != -1;
      target.hasAmPm = target.twelveHour ? markerIndex < hourIndex : false;
   }
}
