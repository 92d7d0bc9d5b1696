/*
 * Packs language, country and code page into one int LCID and decodes it again. Bits 0 to 10 hold
 * the language as two 5-bit letters plus a long-name flag, bits 11 to 21 hold the country in the
 * same form, the code page starts at bit 22, and the top three bits mark special formats. Other
 * helpers append these parts to a base class name and load the most specific class found.
 * initFactory must install the shared factory before defaultFormatInfo or formatFor run.
 */
package com.elrevia.util;

public abstract class FormatRegistry {
   /**
    * Index-aligned with resourceCodes and fallbackCodes, so all three must keep equal length and
    * order.
    */
   public static final int[] resourceIds = {};
   public static final int[] resourceCodes = {};
   public static final int[] fallbackCodes = {};
   /**
    * Null until initFactory runs, so defaultFormatInfo and formatFor throw NullPointerException
    * before then.
    */
   public static BorderSource factory = null;


   public FormatRegistry() {}

   /**
    * Packs a country code into bits 11 to 21 and sets bit 21 for longer names; e.g. "US" gives
    * 21<<16 | 19<<11 = 1415168. Null or empty input yields 0, and a one-character string throws
    * when the second character is read.
    */
   public static final int packLanguage(String language) {
      return language != null && language.length() != 0?letterValue(language.charAt(0)) << 16 | letterValue(language.charAt(1)) << 11 | (language.length() > 2?2097152:0):0;
   }

   // Maps 'a'..'z' and 'A'..'Z' to 1..26; anything else to 0.
   protected static final int letterValue(char key) {
      return key <= 122 && key >= 97?key - 97 + 1:(key <= 90 && key >= 65?key - 65 + 1:0);
   }

   /**
    * When the top bit is set, base itself is instantiated. Otherwise every name lookup swallows
    * its failure, and a loaded class that is not a base subtype is discarded, because the
    * code-page step later overwrites result.
    */
   public static Object createLocalizedInstance(Class base, int lcidFormat) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
      Object result = null;
      if ((lcidFormat & Integer.MIN_VALUE) == 0) {
         StringBuffer sbuf = new StringBuffer(base.getName());
         int mark = sbuf.length();

         // Tries the language_country class, then the language class, then the code page variant.
         for (int ix = 0; ix < 3; ++ix) {
            if (ix == 2) {
               result = createInstanceByCode(base, codePageOf(lcidFormat));
            } else {
               try {
                  sbuf.setLength(mark);
                  switch (ix) {
                  case 0:
                     sbuf.append('_');
                     sbuf.append(languageCodeOf(lcidFormat));
                     sbuf.append('_');
                     sbuf.append(countryCodeOf(lcidFormat));
                     break;
                  case 1:
                     sbuf.append('_');
                     sbuf.append(languageCodeOf(lcidFormat));
                  }

                  Class found = Class.forName(sbuf.toString());
                  result = found.newInstance();
                  if (base.isInstance(result)) {
                     break;
                  }
               } catch (Throwable ignored) {
                  ;
               }
            }
         }
      } else {
         result = base.newInstance();
      }

      return result;
   }

   /**
    * Tries base's name with the decimal code page appended, then a name picked by mapCodePage,
    * then base itself; page 1200 goes straight to base. Only the final base instantiation can
    * throw, because the two named attempts swallow every Throwable.
    */
   public static Object createInstanceByCode(Class base, short codePage) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
      Object result = null;
      if (codePage != 1200) {
         StringBuffer sbuf = new StringBuffer(base.getName());
         int mark = sbuf.length();

         for (int ix = 0; ix < 3; ++ix) {
            if (ix == 2) {
               result = base.newInstance();
            } else {
               try {
                  sbuf.setLength(mark);
                  switch (ix) {
                  case 0:
                     sbuf.append("");
                     sbuf.append(Short.toString(codePage));
                     break;
                  case 1:
                     sbuf.append("");
                     String target;
                     switch (mapCodePage(codePage)) {
                     case 1:
                        target = "";
                        break;
                     case 2:
                        target = "";
                        break;
                     case 3:
                        target = "";
                        break;
                     case 4:
                        target = "";
                        break;
                     case 5:
                        target = "";
                        break;
                     case 6:
                        target = "";
                        break;
                     default:
                        // Pages that mapCodePage does not know (result 0) skip this step's class
                        // lookup.
                        continue;
                     }

                     sbuf.append(target);
                  }

                  Class found = Class.forName(sbuf.toString());
                  result = found.newInstance();
                  if (base.isInstance(result)) {
                     break;
                  }
               } catch (Throwable ignored) {
                  ;
               }
            }
         }
      } else {
         result = base.newInstance();
      }

      return result;
   }

   /**
    * Outside the special top-bit formats, clears the long-name flag for two languages; e.g. 1203
    * becomes 1203 - 1024 = 179. The -2048 mask keeps the country and code-page bits.
    */
   public static final int normalizeLcid(int lcidFormat) {
      if ((lcidFormat & -536870912) == 0) {
         switch (lcidFormat & 2047) {
         case 1203:
            return lcidFormat & -2048 | 179;
         case 1487:
            return lcidFormat & -2048 | 463;
         }
      }

      return lcidFormat;
   }

   /**
    * Compares the language bits with the even positions of the lookup string and returns the
    * following character as the code page; with no match the result is 1200.
    */
   public static final short codePageOf(int lcidFormat) {
      char tag = (char)(lcidFormat & 2047);

      for (int ix = 0; ix < "".length(); ix += 2) {
         if (tag == "".charAt(ix)) {
            return (short)("".charAt(ix + 1));
         }
      }

      return (short)1200;
   }

   // Decodes the two-letter country held in bits 11..20 of the LCID.
   public static final String countryCodeOf(int lcidFormat) {
      // Each 5-bit value 1..26 maps back to 'A'..'Z'; e.g. 1415168 gives 21, 'U', and 19, 'S'.
      if ((lcidFormat & 4192256) == 0) {
         return "";
      } else {
         StringBuffer sbuf = new StringBuffer();
         sbuf.append((char)(((lcidFormat & 2031616) >> 16) + 65 - 1));
         sbuf.append((char)(((lcidFormat & '\uf800') >> 11) + 65 - 1));
         if ((lcidFormat & 2097152) != 0) {
            sbuf.append("");
         }

         return sbuf.toString();
      }
   }

   public static FormatInfo defaultFormatInfo() {
      return factory.createFormat((Group)null, 0, 0);
   }

   /**
    * Uses the same pairwise scan as codePageOf, and 0 means the page is unmapped.
    */
   public static final short mapCodePage(short codePage) {
      for (int ix = 0; ix < "".length(); ix += 2) {
         if (codePage == (short)"".charAt(ix)) {
            return (short)("".charAt(ix + 1));
         }
      }

      return 0;
   }

   /**
    * Keeps, in table order, the ids whose Resources_ class for their language loads from the
    * package chosen by openSource; id 1415342 is kept without a check. The second pass sizes the
    * result to the kept count, which may be zero.
    */
   public static final int[] availableResourceIds(boolean openSource) {
      boolean[] allowed = new boolean[resourceIds.length];
      int count = 0;

      for (int ix = 0; ix < allowed.length; ++ix) {
         allowed[ix] = resourceIds[ix] == 1415342;
         if (allowed[ix]) {
            ++count;
         } else {
            try {
               Class found = Class.forName(new StringBuffer(String.valueOf(openSource?"com.f1j.util.Resources_":"com.f1j.util.pvt.Resources_")).append(languageCodeOf(resourceIds[ix])).toString());
               if (found != null) {
                  ++count;
                  allowed[ix] = true;
               }
            } catch (Throwable ignored) {
               ;
            }
         }
      }

      int[] ids = new int[count];
      int next = 0;

      for (int ix1 = 0; ix1 < allowed.length; ++ix1) {
         if (allowed[ix1]) {
            ids[next++] = resourceIds[ix1];
         }
      }

      return ids;
   }

   // Decodes the two-letter language held in the low 11 bits of the LCID.
   public static final String languageCodeOf(int lcidFormat) {
      switch (lcidFormat & 2047) {
      case 0:
         return null;
      case 532:
         return "";
      case 840:
         return "";
      case 1556:
         return "";
      case 1864:
         return "";
      default:
         // E.g. 174 gives (174 & 992) >> 5 = 5, 'e', and 174 & 31 = 14, 'n', so "en".
         StringBuffer sbuf = new StringBuffer();
         sbuf.append((char)(((lcidFormat & 992) >> 5) + 97 - 1));
         sbuf.append((char)((lcidFormat & 31) + 97 - 1));
         if ((lcidFormat & 1024) != 0) {
            sbuf.append("");
         }

         return sbuf.toString();
      }
   }

   /**
    * For each requested id, the first matching table entry supplies resourceCodes[i] when the id
    * is 1415342 or its public Resources_ class loads, and fallbackCodes[i] otherwise. Ids missing
    * from the table get an "<unknown:" placeholder. All text comes from one resource set loaded
    * for excludeId, and the output follows the order of includeIds.
    */
   public static final String[] resourceNames(int[] includeIds, int excludeId) {
      RscBase classByLocale = Resources.getResources((Group)null, excludeId);
      String[] resName = new String[includeIds.length];

      for (int ix = 0; ix < includeIds.length; ++ix) {
         int ln = -1;
         int iter = 0;

         while (iter < resourceIds.length) {
            if (resourceIds[iter] == includeIds[ix]) {
               if (resourceIds[iter] == 1415342) {
                  ln = resourceCodes[iter];
               } else {
                  try {
                     Class src = Class.forName(new StringBuffer("com.f1j.util.Resources_").append(languageCodeOf(includeIds[ix])).toString());
                     if (src != null) {
                        ln = resourceCodes[iter];
                     }
                  } catch (Throwable ignored) {
                     ;
                  }

                  if (ln < 0) {
                     ln = fallbackCodes[iter];
                  }
               }
               break;
            }

            ++iter;
         }

         if (ln < 0) {
            resName[ix] = new StringBuffer("<unknown:").append(includeIds[ix]).append("").toString();
         } else {
            resName[ix] = classByLocale.getPlainText(ln);
         }
      }

      return resName;
   }

   public static final boolean hasPrivateResources(int lcidSetting) {
      try {
         Class found = Class.forName(new StringBuffer("com.f1j.util.pvt.Resources_").append(languageCodeOf(lcidSetting)).toString());
         if (found != null) {
            return true;
         }
      } catch (Throwable ignored) {
         ;
      }

      return false;
   }

   public static final boolean isDbcsLcid(int lcidSetting) {
      // Only the country bits 11 to 21 are compared; language and code page are ignored.
      switch (lcidSetting & 4192256) {
      case 106496:
      case 141312:
      case 272384:
      case 366592:
      case 411648:
      case 430080:
      case 600064:
      case 630784:
      case 829440:
      case 942080:
      case 1089536:
         return true;
      default:
         return false;
      }
   }

   /**
    * Not symmetric: a zero country or zero code page (bits 22 to 25) in oneLcid matches any value
    * in twoLcid, but not the reverse. Languages must match exactly, and a special top bit in
    * twoLcid gives false; e.g. one = 174 matches 174 with any country.
    */
   public static final boolean sameLocale(int oneLcid, int twoLcid) {
      if ((twoLcid & -536870912) == 0 && ((oneLcid & 62914560) == 0 || (oneLcid & 62914560) == (twoLcid & 62914560)) && ((oneLcid & 4192256) == 0 || (oneLcid & 4192256) == (twoLcid & 4192256)) && (oneLcid & 2047) == (twoLcid & 2047)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Packs a language name into bits 0 to 10, with bit 10 marking longer names; e.g. "de" gives
    * 4<<5 | 5 = 133. A few longer names and three packed values are remapped, and a null or
    * one-character name throws.
    */
   public static final int lcidFromName(String language) {
      if (language.length() > 2) {
         if (language.equals("")) {
            return 840;
         }

         if (language.equals("")) {
            return 1864;
         }

         if (language.equals("")) {
            return 532;
         }

         if (language.equals("")) {
            return 1556;
         }
      }

      int language1 = letterValue(language.charAt(0)) << 5 | letterValue(language.charAt(1)) | (language.length() > 2?1024:0);
      switch (language1) {
      case 302:
         return 292;
      case 311:
         return 261;
      case 329:
         return 809;
      default:
         return language1;
      }
   }

   /**
    * ORs the language bits from lcidFromName, the country bits from packLanguage (0 for a null or
    * empty country) and the code page shifted to bit 22. For two languages, certain countries swap
    * the language code first.
    */
   public static final int makeFormatCode(String language, String country, short codePage) {
      int customCode = 0;
      int packed = lcidFromName(language);
      if (country != null && country.length() > 0) {
         customCode = packLanguage(country);
      }

      int custom = codePage << 22;
      switch (packed) {
      case 840:
         switch (customCode) {
         case 546816:
         case 882688:
         case 1357824:
            packed = 1864;
         }
         break;
      case 1556:
         if (customCode == 167936) {
            packed = 532;
         }
      }

      return packed | customCode | custom;
   }

   /**
    * Assist flags 256 and 768 select 0x20000000 and flag 512 selects 0x60000000, all special
    * top-bit LCIDs; any other value takes the factory default. The same LCID serves as both format
    * and UI LCID.
    */
   public static final FormatInfo formatFor(Group origin, int assistFlags) {
      int internalLcid;
      switch (assistFlags) {
      case 256:
         internalLcid = 536870912;
         break;
      case 512:
         internalLcid = 1610612736;
         break;
      case 768:
         internalLcid = 536870912;
         break;
      default:
         internalLcid = factory.defaultLcid();
      }

      return factory.createFormat(origin, internalLcid, internalLcid);
   }

   /**
    * Synchronized so that concurrent first calls install only one factory. On Java 2 or later it
    * tries the class named by Mapper.m_strMap[55], swallowing any failure, and otherwise uses
    * LocaleFormatter. Later calls keep the installed factory.
    */
   public static synchronized void initFactory() {
      if (factory == null && Obj.isJava2orBetter()) {
         try {
            factory = (BorderSource)Class.forName(Mapper.m_strMap[55]).newInstance();
         } catch (Throwable ignored) {
            ;
         }
      }

      if (factory == null) {
         factory = new LocaleFormatter();
      }

   }

   /**
    * The argument is an LCID whose language bits select the code page through codePageOf; only
    * four code pages return true.
    */
   public static final boolean isDbcsCodePage(int codePage) {
      short inner = codePageOf(codePage);
      return inner == 932 || inner == 936 || inner == 949 || inner == 950;
   }
}
