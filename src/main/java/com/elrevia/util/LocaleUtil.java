package com.elrevia.util;

/**
 * The locale services as the program names them: the format factory and the LCID helpers of
 * <code>FormatRegistry</code>.
 */
public abstract class LocaleUtil extends FormatRegistry
{
   // Countries of the euro: AT BE DE ES FI FR GR IE IT LU NL PT.
   private static final String euroCountries = "ATBEDEESFIFRGRIEITLUNLPT";

   /**
    * True for a locale of a country that pays in euro, whose users get the euro currency format.
    */
   public static boolean isSpecialLocale(int lcid) {
      String country = countryCodeOf(lcid);
      // The table is read two letters at a time; the bound stops before a trailing odd letter
      // instead of cutting a one-letter code.
      for (int i = 0; i + 1 < euroCountries.length(); i += 2) {
         if (country.startsWith(euroCountries.substring(i, i + 2))) {
            return true;
         }
      }
      // Any other country, including one whose code matches no pair, keeps the ordinary currency
      // format.
      return false;
   }
}
