/*
 * Builds and caches the number settings (FormatInfo), date settings (DateFormatSpec) and string
 * comparators of a locale pair. A lookup first asks the given Group, then a static table that
 * every instance shares under its own lock, and only then builds a new object; the new object goes
 * into the shared table and then into the Group. Date settings start as a copy of the number
 * settings for the same pair, so createExtendedFormat runs createFormat first when it has to
 * build. The date patterns and entry forms are derived from the copied separators and date order.
 * The protected apply steps write US English values and may be overridden; if one throws, the
 * object is rebuilt from the built-in values alone.
 */
package com.elrevia.util;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * The locale factory (Mapper entry 55, and FormatRegistry.initFactory's fallback): it builds the number, date
 * and sort settings of a locale pair with the built-in (US English) conventions, and keeps one
 * instance of each per locale pair. The apply steps are overridden where a richer locale source
 * is at hand.
 */
public class LocaleFormatter implements BorderSource
{
   /**
    * Static, so an object built for one locale pair is reused by every instance and every Group;
    * all lookups and additions happen inside synchronized (shared).
    */
   private static final LocaleTable shared = new LocaleTable(8);

   public FormatInfo createFormat(Group group, int lcidFormat, int lcidUI) {
      // A zero format lcid means the runtime's default locale, and a zero UI lcid means the same
      // locale as the format; both are resolved before any lookup, so the caches are searched with
      // the resolved ids.
      if (lcidFormat == 0) {
         lcidFormat = this.defaultLcid();
      }
      if (lcidUI == 0) {
         lcidUI = lcidFormat;
      }

      // The Group's own objects come first; with no Group the shared table is the only cache.
      LocaleObj item = group == null ? null : group.getLocaleObject(BorderFormat.getTypeId(), lcidFormat, lcidUI);
      if (item == null) {
         // Looking up and adding under one lock keeps two threads from each building and adding an
         // object for the same pair.
         synchronized (shared) {
            item = shared.findByTypeLcid(BorderFormat.getTypeId(), lcidFormat, lcidUI);
            if (item == null) {
               FormatInfo info = new FormatInfo(lcidFormat, lcidUI);
               // initFormat allocates the quotedFlags and spacedFlags arrays that applyLevelFour
               // writes into, so it has to run before the apply steps.
               this.initFormat(info);
               try {
                  this.applyLevelOne(info, lcidUI);
                  this.applyLevelFour(info, lcidUI);
                  this.applyLevelFive(info, lcidUI);
               } catch (Throwable e) {
                  // A locale the runtime can't describe keeps the built-in settings.
                  info = new FormatInfo(lcidFormat, lcidUI);
                  // Starting from a new object drops whatever a failed step had already written.
                  this.initFormat(info);
               }
               // A built-in fallback is cached as well, so a failing locale is not tried again on
               // later lookups.
               shared.add(info);
               item = info;
            }
         }
         // Adding to the Group happens outside the lock, and also when the item came from the
         // shared table, so the Group finds it next time without locking.
         if (group != null) {
            group.addLocaleObject(item);
         }
      }
      return (FormatInfo)item;
   }

   public DateFormatSpec createExtendedFormat(Group group, int lcidFormat, int lcidUI) {
      if (lcidFormat == 0) {
         lcidFormat = this.defaultLcid();
      }
      if (lcidUI == 0) {
         lcidUI = lcidFormat;
      }

      LocaleObj item = group == null ? null : group.getLocaleObject(CellFormatBase.getTypeId(), lcidFormat, lcidUI);
      if (item == null) {
         // The number settings are fetched first, outside the lock, because the date settings
         // start as a copy of them; this also leaves the FormatInfo registered with the Group.
         FormatInfo info = this.createFormat(group, lcidFormat, lcidUI);
         synchronized (shared) {
            item = shared.findByTypeLcid(CellFormatBase.getTypeId(), lcidFormat, lcidUI);
            if (item == null) {
               DateFormatSpec spec = new DateFormatSpec(lcidFormat, lcidUI);
               // copyFormat hands over the quotedFlags and spacedFlags arrays by reference, so the
               // spec and the FormatInfo see the same array contents.
               this.copyFormat(info, spec);
               try {
                  this.applyLevelSix(spec, lcidUI);
                  this.applyLevelNine(spec, lcidUI);
               } catch (Throwable e) {
                  // The fallback runs the same two steps as the default applyLevelSix, on a fresh
                  // copy, with no overridable step in between.
                  spec = new DateFormatSpec(lcidFormat, lcidUI);
                  this.copyFormat(info, spec);
                  this.initDates(spec);
                  this.configureFields(spec, lcidUI);
               }
               shared.add(spec);
               item = spec;
            }
         }
         if (group != null) {
            group.addLocaleObject(item);
         }
      }
      return (DateFormatSpec)item;
   }

   public StringComparator createComparator(Group group, int lcidFormat, int lcidUI) {
      // Unlike the other two factories, zero lcids are passed on unchanged and nothing goes into
      // the shared table; each call that misses the Group asks StringComparator again.
      LocaleObj item = group == null ? null : group.getLocaleObject(StringComparator.getObjType(), lcidFormat, lcidUI);
      if (item != null) {
         return (StringComparator)item;
      }
      StringComparator comparator = StringComparator.getStringComparator(group, lcidFormat, lcidUI);
      if (group != null) {
         group.addLocaleObject(comparator);
      }
      return comparator;
   }

   // The locale id of the runtime's default locale.
   public int defaultLcid() {
      Locale locale = Locale.getDefault();
      return FormatRegistry.makeFormatCode(locale.getLanguage(), locale.getCountry(), (short)0);
   }

   public TextConverter getConverter(short codePage) {
      // A new converter on each call; a code page the runtime can't map as single-byte falls back
      // to Cp1252 inside the converter.
      return CharsetTextConverter.forCodePage(codePage);
   }

   /**
    * This and the next two font names do not depend on the lcid.
    */
   public String getDefaultFontName(int lcid) {
      return "Arial";
   }

   public String getSansFont(int lcid) {
      return "SansSerif";
   }

   public String getSerifFont(int lcid) {
      return "Serif";
   }

   // Settings that no apply step changes: list and array separators, escape and fill chars.
   private void initFormat(FormatInfo target) {
      // exponentChar, fractionChar, digitChar, padChar, escapeChar, percent and suffix are written
      // by no apply step; the other fields repeat the values the default apply steps write.
      target.exponentChar = ',';
      target.fractionChar = ',';
      target.digitChar = ';';
      target.padChar = ',';
      target.escapeChar = '\\';
      target.percent = true;
      target.suffix = ",";
      // Both arrays hold two entries because applyLevelFour writes index 0 and 1; without them
      // that step throws and createFormat falls back to the built-ins.
      target.quotedFlags = new boolean[2];
      target.spacedFlags = new boolean[2];
      target.groupSize = 0;
      target.symbol = '/';
      target.currencySym = ',';
      target.decimalSep = '.';
      target.literal = "$";
      target.width = 2;
      target.parenthesized = true;
      target.thousandsSep = ':';
      target.prefix = "AM/PM";
   }

   private void copyFormat(BorderFormat from, BorderFormat to) {
      // literal, symbol, thousandsSep and groupSize are among the fields copied, and
      // builtInPatterns, configureFields and entryPatterns read them, so a spec must be filled
      // here before configureFields runs.
      to.prefix = from.prefix;
      to.suffix = from.suffix;
      to.literal = from.literal;
      to.leadingDigits = from.leadingDigits;
      to.hasMinus = from.hasMinus;
      to.padChar = from.padChar;
      to.exponentChar = from.exponentChar;
      to.parenthesized = from.parenthesized;
      to.percent = from.percent;
      to.digitChar = from.digitChar;
      to.decimalSep = from.decimalSep;
      to.fractionChar = from.fractionChar;
      to.thousandsSep = from.thousandsSep;
      to.currencySym = from.currencySym;
      to.groupSize = from.groupSize;
      to.decimalPlaces = from.decimalPlaces;
      to.width = from.width;
      to.symbol = from.symbol;
      to.quotedFlags = from.quotedFlags;
      to.spacedFlags = from.spacedFlags;
      to.escapeChar = from.escapeChar;
   }

   // Date order (groupSize: 0 month-day-year, 1 day-month-year, 2 year-month-day) and separator.
   protected void applyLevelOne(FormatInfo target, int lcidUI) throws Throwable {
      // The default steps always give month-day-year with '/'; an override that sets groupSize to
      // 1 or 2 changes the entry forms that entryPatterns builds.
      target.groupSize = 0;
      target.symbol = '/';
   }

   // Thousands separator, decimal point and the currency symbol with its placement.
   protected void applyLevelFour(FormatInfo target, int lcidUI) throws Throwable {
      target.currencySym = ',';
      target.decimalSep = '.';
      target.literal = "$";
      target.width = 2;
      target.quotedFlags[0] = target.quotedFlags[1] = false;
      target.spacedFlags[0] = target.spacedFlags[1] = false;
      target.parenthesized = true;
      target.hasMinus = false;
      target.leadingDigits = false;
   }

   // Time separator and the am/pm designators.
   protected void applyLevelFive(FormatInfo target, int lcidUI) throws Throwable {
      target.thousandsSep = ':';
      target.prefix = "AM/PM";
   }

   private void initDates(DateFormatSpec target) {
      target.yearDigits = 1;
      target.hourDigits = 1;
      target.digitCount = 2;
      target.calendarType = 1;
      target.twelveHour = true;
      target.hasAmPm = false;
   }

   // Digits of the month (yearDigits), day (hourDigits) and year (digitCount) in a short date.
   protected void applyLevelSix(DateFormatSpec target, int lcidUI) throws Throwable {
      // configureFields has to come last, since the names, patterns and entry forms it builds read
      // the settings in place when it runs.
      this.initDates(target);
      this.configureFields(target, lcidUI);
   }

   // Digits of the hour (calendarType), the 12-hour clock and whether am/pm leads the time.
   protected void applyLevelNine(DateFormatSpec target, int lcidUI) throws Throwable {
      // configureFields has already run by this point, and none of the fields written here feed
      // what it derived.
      target.calendarType = 1;
      target.twelveHour = true;
      target.hasAmPm = false;
   }

   // Names, built-in patterns and the date entry patterns that follow from the settings.
   protected void configureFields(DateFormatSpec target, int lcidUI) {
      // Names always come from the US symbols, whatever lcidUI is.
      DateFormatSymbols names = new DateFormatSymbols(Locale.US);
      String[] months = names.getMonths();
      String[] shortMonths = names.getShortMonths();
      target.longNames = new String[12];
      target.shortNames = new String[12];
      // getMonths and getShortMonths return thirteen entries, the last one empty, so only the
      // first twelve are taken.
      for (int i = 0; i < 12; ++i) {
         // FormatSection shows longNames for mmm and shortNames for mmmm
         target.longNames[i] = shortMonths[i];
         target.shortNames[i] = months[i];
      }
      String[] days = names.getWeekdays();
      String[] shortDays = names.getShortWeekdays();
      target.altNames = new String[7];
      target.narrowNames = new String[7];
      for (int i = 0; i < 7; ++i) {
         // The weekday arrays are indexed by the Calendar day constants, with Sunday at 1 and
         // index 0 empty, hence i + 1; entry 0 here is Sunday.
         target.altNames[i] = shortDays[i + 1];
         target.narrowNames[i] = days[i + 1];
      }
      // FormatSection shows the weekday for aaa (eraNames) and aaaa (ampmNames) too
      target.eraNames = target.altNames;
      target.ampmNames = target.narrowNames;
      // The separators come from symbol and thousandsSep as copied from the FormatInfo, '/' and
      // ':' with the built-in values.
      target.dateSeparator = String.valueOf(target.symbol);
      target.timeSeparator = String.valueOf(target.thousandsSep);
      target.formats = builtInPatterns(target);
      int count = target.formats.length;
      // Each pattern's code is its own index and all 58 are marked built-in.
      target.codes = new int[count];
      target.builtIns = new boolean[count];
      for (int i = 0; i < count; ++i) {
         target.codes[i] = i;
         target.builtIns[i] = true;
      }
      // Built last; entryPatterns reads groupSize to choose the date forms.
      target.separators = entryPatterns(target);
   }

   // The built-in number formats, by their index in a workbook's format table.
   private static String[] builtInPatterns(DateFormatSpec spec) {
      // The currency literal is quoted, so with literal $ pattern 5 reads "$"#,##0_);\("$"#,##0\).
      String cur = "\"" + spec.literal + "\"";
      String[] patterns = new String[58];
      patterns[0] = "General";
      patterns[1] = "0";
      patterns[2] = "0.00";
      patterns[3] = "#,##0";
      patterns[4] = "#,##0.00";
      patterns[5] = cur + "#,##0_);\\(" + cur + "#,##0\\)";
      patterns[6] = cur + "#,##0_);[Red]\\(" + cur + "#,##0\\)";
      patterns[7] = cur + "#,##0.00_);\\(" + cur + "#,##0.00\\)";
      patterns[8] = cur + "#,##0.00_);[Red]\\(" + cur + "#,##0.00\\)";
      patterns[9] = "0%";
      patterns[10] = "0.00%";
      patterns[11] = "0.00E+00";
      patterns[12] = "# ?/?";
      patterns[13] = "# ??/??";
      patterns[14] = "m/d/yy";
      patterns[15] = "d-mmm-yy";
      patterns[16] = "d-mmm";
      patterns[17] = "mmm-yy";
      patterns[18] = "h:mm AM/PM";
      patterns[19] = "h:mm:ss AM/PM";
      patterns[20] = "h:mm";
      patterns[21] = "h:mm:ss";
      patterns[22] = "m/d/yy h:mm";
      // Indexes 23 to 36 have no pattern of their own and read as General.
      for (int i = 23; i < 37; ++i) {
         patterns[i] = "General";
      }
      patterns[37] = "#,##0_);\\(#,##0\\)";
      patterns[38] = "#,##0_);[Red]\\(#,##0\\)";
      patterns[39] = "#,##0.00_);\\(#,##0.00\\)";
      patterns[40] = "#,##0.00_);[Red]\\(#,##0.00\\)";
      patterns[41] = "_(* #,##0_);_(* \\(#,##0\\);_(* \"-\"_);_(@_)";
      patterns[42] = "_(" + cur + "* #,##0_);_(" + cur + "* \\(#,##0\\);_(" + cur + "* \"-\"_);_(@_)";
      patterns[43] = "_(* #,##0.00_);_(* \\(#,##0.00\\);_(* \"-\"??_);_(@_)";
      patterns[44] = "_(" + cur + "* #,##0.00_);_(" + cur + "* \\(#,##0.00\\);_(" + cur + "* \"-\"??_);_(@_)";
      patterns[45] = "mm:ss";
      patterns[46] = "[h]:mm:ss";
      patterns[47] = "mm:ss.0";
      patterns[48] = "##0.0E+0";
      patterns[49] = "@";
      // Indexes 50 to 57 repeat the short date of index 14.
      for (int i = 50; i < 58; ++i) {
         patterns[i] = patterns[14];
      }
      return patterns;
   }

   /*
    * The forms in which a date or time may be typed, tried in order. Each is its length, the
    * index of the built-in format it shows in, then its field codes: 1 month, 2 short and 3 long
    * month name, 4 day, 5 year, 6 hour, 7 minute, 8 second, 9 am/pm, 10 date separator, 11 time
    * separator, 12 ',' and 13 '.'.
    */
   private static char[] entryPatterns(DateFormatSpec spec) {
      char[][] forms;
      // Any groupSize other than 1 or 2 gets the month-day-year forms.
      switch (spec.groupSize) {
      case 1:
         forms = new char[][] {
            {14, 4, 10, 1, 10, 5}, {16, 4, 10, 1}, {15, 4, 10, 2, 10, 5}, {15, 4, 10, 3, 10, 5},
            {16, 4, 10, 2}, {16, 4, 10, 3}, {17, 2, 10, 5}, {17, 3, 10, 5}};
         break;
      case 2:
         forms = new char[][] {
            {14, 5, 10, 1, 10, 4}, {15, 5, 10, 2, 10, 4}, {15, 5, 10, 3, 10, 4}, {17, 2, 10, 5},
            {17, 3, 10, 5}};
         break;
      default:
         forms = new char[][] {
            {14, 1, 10, 4, 10, 5}, {16, 1, 10, 4}, {15, 4, 10, 2, 10, 5}, {15, 4, 10, 3, 10, 5},
            {16, 4, 10, 2}, {16, 4, 10, 3}, {15, 2, 4, 12, 5}, {15, 3, 4, 12, 5}, {16, 2, 4},
            {16, 3, 4}, {17, 2, 10, 5}, {17, 3, 10, 5}};
      }
      // The time forms do not depend on the date order; the first two have no am/pm field, and the
      // other three end with one.
      char[][] times = {
         {21, 6, 11, 7, 11, 8}, {20, 6, 11, 7}, {19, 6, 11, 7, 11, 8, 9}, {18, 6, 11, 7, 9},
         {18, 6, 9}};
      CharBuffer out = new CharBuffer();
      // Output order: every date form, then every time form, then the first two date forms each
      // joined with the first two time forms, four records.
      for (int i = 0; i < forms.length; ++i) {
         append(out, forms[i], null);
      }
      for (int i = 0; i < times.length; ++i) {
         append(out, times[i], null);
      }
      for (int i = 0; i < 2; ++i) {
         for (int j = 0; j < 2; ++j) {
            append(out, forms[i], times[j]);
         }
      }
      return out.toCharArray();
   }

   // A date followed by a time shows in format 22.
   private static void append(CharBuffer out, char[] form, char[] time) {
      // The length counts field codes only, not the length and format chars. Example: the default
      // {14, 1, 10, 4, 10, 5} alone gives 5, 14, 1, 10, 4, 10, 5; joined with {21, 6, 11, 7, 11,
      // 8} it gives 10, then 22, then the ten field codes.
      int length = form.length - 1 + (time == null ? 0 : time.length - 1);
      out.append3((char)length);
      out.append3(time == null ? form[0] : (char)22);
      out.appendArrayRange(form, 1, form.length - 1);
      if (time != null) {
         out.appendArrayRange(time, 1, time.length - 1);
      }
   }
}
