/*
 * Holds a date and a time of day as separate fields and converts them to and from a
 * spreadsheet-style serial number. The whole part of the serial counts days, with 1900-01-01 as 1
 * and 1900 treated as a leap year, and the fraction is the time of day. computeSerial,
 * computeDateSerial and applyTimeToSerial turn fields into the serial. The set and decode methods
 * store a serial and let decodeSerial fill the fields back in, with era fields chosen by the
 * format. parse fills the fields from text using locale patterns. Every method reads and writes
 * the same public fields in place, so results depend on what earlier calls left there.
 */
package com.elrevia.util;

import java.util.Date;

public class DateTimeParts extends Obj {
    /**
     * After decoding, month is 1..12, day is 1..31, quarter is 1..4 and weekday is 1..7; year
     * holds the full four-digit year once computeDateSerial or decodeSerial has run.
     */
    public short day;
    public String eraAbbrev;
    public short eraYear;
    public short hour;
    /**
     * Twelve-hour clock value: 0 becomes 12 and 13..23 become 1..11.
     */
    public short hour12;
    public short millisecond;
    public short minute;
    public short month;
    public short quarter;
    /**
     * Whole days plus the time of day as a fraction of 24 hours; valid range is [0, 2958466).
     */
    public double serial;
    public short second;
    public short weekday;
    public short year;
    public String eraName;
    public String eraFullName;
    /**
     * Indexed by month 1..12; the 0 at index 0 lets the all-zero time-only date pass the day check
     * in parse.
     */
    private static final byte[] daysInMonthTable = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * Days before the start of each month in a non-leap year; entry 12 is the full 365.
     */
    private static final short[] cumulativeDaysTable = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365};
    /**
     * Parallel era tables, newest first; the last start serial is 0 so a forward search over a
     * non-negative serial always stops inside the array.
     */
    private static final double[] eraStartSerials = {32516.0d, 9856.0d, 4595.0d, 0.0d};
    private static final short[] eraStartYears = {1989, 1926, 1912, 1868};
    private static final String[] eraAbbrevs = {"H", "S", "T", "M"};
    private static final String[] eraNames = {"平", "昭", "大", "明"};
    private static final String[] eraFullNames = {"平成", "昭和", "大正", "明治"};

    public DateTimeParts() {
    }

    public DateTimeParts(double d) {
        // Sets only the serial; the fields stay zero until a decode method is called.
        this.serial = d;
    }

    public boolean computeSerial() {
        boolean timeOnly = false;
        // An all-zero date means time only; parse leaves this state when the matched pattern had
        // no date codes.
        if (this.month == 0 && this.day == 0 && this.year == 0) {
            timeOnly = true;
        }
        // Short-circuiting skips the date step for time-only input; the time step runs only if the
        // date step succeeded, and receives true only for time-only input.
        return (timeOnly || computeDateSerial()) && applyTimeToSerial(timeOnly);
    }

    /* Serial day number of the date fields; 1900 counts as a leap year, as in spreadsheets. */
    public boolean computeDateSerial() {
        int fullYear = this.year;
        // Two-digit years map into the 1900s, e.g. 95 becomes 1995 and 0 becomes 1900.
        if (fullYear >= 0 && fullYear <= 99) {
            fullYear += 1900;
        }
        this.year = (short) fullYear;
        if (this.year < 1900 || this.year > 9999) {
            return false;
        }
        // Months beyond 12 carry into later years and months below 1 borrow from earlier ones,
        // e.g. month 14 of 2023 becomes month 2 of 2024, and month 0 becomes December of the year
        // before.
        while (this.month > 12) {
            if (++this.year > 9999) {
                return false;
            }
            this.month -= 12;
        }
        while (this.month < 1) {
            if (--this.year < 1900) {
                return false;
            }
            this.month += 12;
        }
        // (year - 1897) / 4 counts leap days from 1900 through the previous year, and the second
        // term removes century years from 2100 on unless divisible by 400. For 2024-03-01: 124 *
        // 365 = 45260, plus 31, minus 0, plus 59 gives 45350.
        int days = (this.year - 1900) * 365 + (this.year - 1897) / 4
                - (this.year > 2001 ? (this.year - 2001) / 100 - (this.year - 2001) / 400 : 0)
                + cumulativeDaysTable[this.month - 1];
        short y = this.year;
        // Adds the current year's leap day only after February, then the day of the month; the
        // 2024-03-01 trace ends at 45350 + 1 + 1 = 45352, and 1900-01-01 gives 1.
        this.serial = days + ((y & 3) == 0 && (y % 100 != 0 || y % 400 == 0 || y == 1900) && this.month > 2 ? 1 : 0) + this.day;
        return isDateValid();
    }

    public void setToday(Group group) {
        setNow(group);
    }

    public void setNow(Group group) {
        // Reuses the group's createdAt Date object and overwrites its time; the fields come from
        // the deprecated Date getters in the default time zone.
        Date date = group.createdAt;
        long currentTimeMillis = System.currentTimeMillis();
        date.setTime(currentTimeMillis);
        this.month = (short) (date.getMonth() + 1);
        this.day = (short) date.getDate();
        this.year = (short) (date.getYear() + 1900);
        this.hour = (short) date.getHours();
        this.hour12 = this.hour == 0 ? (short) 12 : this.hour > 12 ? (short) (this.hour - 12) : this.hour;
        this.minute = (short) date.getMinutes();
        this.second = (short) date.getSeconds();
        this.millisecond = (short) (currentTimeMillis % 1000);
    }

    public int dayOfYear() {
        // Same leap rule as computeDateSerial, with 1900 counted as leap; March 1 of 2024 gives 59
        // + 1 + 1 = 61.
        int days = cumulativeDaysTable[this.month - 1] + this.day;
        return (this.month <= 2 || (this.year & 3) != 0 || (this.year % 100 == 0 && this.year % 400 != 0 && this.year != 1900 && 0 == 0)) ? days : days + 1;
    }

    public short daysInMonth() {
        return monthLength(this.month, this.year);
    }

    public static short monthLength(int month, int year) {
        // Only February ever changes: monthLength(2, 1900) and monthLength(2, 2024) give 29,
        // monthLength(2, 2100) gives 28. month must be 0..12 or the table index fails.
        return (month != 2 || (year & 3) != 0 || (year % 100 == 0 && year % 400 != 0 && year != 1900)) ? (short) daysInMonthTable[month] : (short) 29;
    }

    public short daysInQuarter() {
        return quarterLength(this.quarter, this.year);
    }

    public static short quarterLength(int quarter, int year) {
        short s = 0;
        // Quarter 1 starts at month 1, quarter 4 at month 10; quarterLength(1, 2024) sums 31 + 29
        // + 31 = 91.
        short firstMonth = (short) (((quarter - 1) * 3) + 1);
        for (int m = firstMonth; m <= firstMonth + 2; m++) {
            s = (short) (s + monthLength(m, year));
        }
        return s;
    }

    public short daysInYear() {
        return ((this.year & 3) != 0 || (this.year % 100 == 0 && this.year % 400 != 0 && this.year != 1900)) ? (short) 365 : (short) 366;
    }

    public int endUpdate(int count) {
        // Total days in count consecutive years starting at the current year.
        return countDaysInYears(this.year, count);
    }

    public static int countDaysInYears(int startYear, int count) {
        int total = 0;
        for (int n = 0; n < count; n++) {
            int y = startYear + n;
            // Each year adds 365 or 366 under the 1900-is-leap rule; countDaysInYears(2023, 2)
            // gives 365 + 366 = 731.
            total += ((y & 3) != 0 || (y % 100 == 0 && y % 400 != 0 && y != 1900)) ? (short) 365 : (short) 366;
        }
        return total;
    }

    public short firstMonthOfQuarter() {
        return (short) (((this.quarter - 1) * 3) + 1);
    }

    public void setCurrentTime(Group group) {
        setNow(group);
    }

    public int totalHours() {
        // Truncates the serial to whole days, so the time fraction is ignored and only the hour
        // field adds to the result.
        return (((int) this.serial) * 24) + this.hour;
    }

    public int totalMinutes() {
        return (totalHours() * 60) + this.minute;
    }

    public double totalSeconds() {
        return (totalMinutes() * 60.0d) + this.second;
    }

    public boolean isDateValid() {
        // By the computeDateSerial formula, 9999-12-31 is serial 2958465, so the bound admits
        // every date through the end of year 9999.
        return this.serial >= 0.0d && this.serial < 2958466.0d;
    }

    public boolean isValid() {
        return isDateValid();
    }

    public boolean computeSerialFromDate() {
        return computeDateSerial();
    }

    public boolean isTimeValid() {
        return this.serial >= 0.0d && this.serial < 2958466.0d;
    }

    private boolean decodeSerial(BorderFormat format, boolean hasDate, boolean hasTime, int precision) {
        int unit;
        // A decode that fails leaves every field unchanged.
        if ((hasDate && !isDateValid()) || (hasTime && !isTimeValid())) {
            return false;
        }
        // unit is the size in milliseconds of one step of the kept fraction: precision 1 keeps
        // tenths, 2 hundredths, 3 milliseconds, and any other value whole seconds only.
        switch (precision) {
            case 1:
                unit = 100;
                break;
            case 2:
                unit = 10;
                break;
            case 3:
                unit = 1;
                break;
            default:
                unit = 1000;
                break;
        }
        int days = (int) this.serial;
        // milliseconds into the day, rounded
        int millisOfDay = (int) ((this.serial - days) * 24.0d * 60.0d * 60.0d * 1000.0d + 0.5d);
        // For 12:34:56.789 at precision 1: fraction is 789, wholeMillis is 45296000 and
        // fractionUnits is (789 + 50) / 100 = 8.
        int fraction = millisOfDay % 1000;
        int wholeMillis = millisOfDay - fraction;
        int fractionUnits = (fraction + unit / 2) / unit;
        int unitsPerSecond = 1000 / unit;
        // Rounding up to a full second carries over; at the default precision 789 rounds to 1
        // unit, which becomes 12:34:57 with a fraction of 0.
        if (fractionUnits >= unitsPerSecond) {
            wholeMillis += 1000;
            fractionUnits -= unitsPerSecond;
        }
        // Carrying past midnight moves into the next day, so serial days and weekday use the
        // rounded value; the stored serial itself is not changed.
        if (wholeMillis >= 86400000) {
            days++;
            wholeMillis -= 86400000;
        }
        if (hasDate) {
            // Serial 1 gives 1 and later days cycle through 1..7; serial 45352 gives (45351 % 7) +
            // 1 = 6, and serial 0 gives 0, which is mapped to 7.
            this.weekday = (short) (((days - 1) % 7) + 1);
            if (this.weekday <= 0) {
                this.weekday = (short) (7 - this.weekday);
            }
            // Serial 36526 is 2000-01-01, so earlier days fall in century 19 and later ones are
            // split into 400-year cycles of 146097 days.
            int century = days > 36525 ? 20 + (days - 36526) * 4 / 146097 : 19;
            if (century > 19) {
                // Reduces days to a 1-based day within the century; 45352 becomes 45352 - 36525 =
                // 8827.
                days -= 36525 + (century - 20) * 36524 + (century - 17) / 4;
            }
            // The first year of the century has 366 days when it is 1900 or a multiple of 400,
            // hence the extra day removed before dividing by 1461 days per four years: (8826 * 4)
            // / 1461 = 24, giving year 2024.
            int yearInCentury = (days - ((century % 4 != 0 && century != 19) ? 0 : 1)) * 4 / 1461;
            this.year = (short) ((century * 100) + yearInCentury);
            if (yearInCentury > 0) {
                // Leaves the 1-based day of the year: 8827 - (366 + 23 * 365 + 5) = 61.
                days -= 365 + ((century % 4 != 0 && century != 19) ? 0 : 1) + (yearInCentury - 1) * 365 + (yearInCentury - 1) / 4;
            }
            this.month = (short) 1;
            int daysBefore = 0;
            int leap = ((this.year & 3) == 0 && (this.year % 100 != 0 || this.year % 400 == 0 || this.year == 1900)) ? 1 : 0;
            // Walks month ends, adding the leap day from February on, until day 61 fits: past 31
            // and 60, it stops at March with day 61 - 60 = 1.
            while (true) {
                int daysThrough = cumulativeDaysTable[this.month];
                if (this.month >= 2 && leap != 0) {
                    daysThrough++;
                }
                if (days <= daysThrough) {
                    break;
                }
                this.month++;
                daysBefore = daysThrough;
            }
            this.day = (short) (days - daysBefore);
            this.quarter = (short) (((this.month - 1) / 3) + 1);
            // The format's decimalPlaces picks the era system: 6 counts years relative to 1912, 8
            // uses the era tables, and anything else, including a null format, uses the plain year
            // with empty era names.
            switch (format == null ? (short) 0 : format.decimalPlaces) {
                case 6:
                    if (this.year < 1912) {
                        // Years before 1912 count backwards from it, so 1911 gives era year 1
                        // under the first name set.
                        this.eraYear = (short) (1912 - this.year);
                        this.eraName = "民國前";
                        this.eraAbbrev = "民國前";
                        this.eraFullName = "中華民國前";
                        break;
                    } else {
                        this.eraYear = (short) (this.year - 1911);
                        this.eraName = "民國";
                        this.eraAbbrev = "民國";
                        this.eraFullName = "中華民國";
                        break;
                    }
                case 8: {
                    int era = 0;
                    // Finds the newest era whose start serial is not after this serial; era years
                    // start at 1 in each era's first year.
                    while (eraStartSerials[era] > this.serial) {
                        era++;
                    }
                    this.eraYear = (short) ((this.year - eraStartYears[era]) + 1);
                    this.eraAbbrev = eraAbbrevs[era];
                    this.eraName = eraNames[era];
                    this.eraFullName = eraFullNames[era];
                    break;
                }
                default:
                    this.eraYear = this.year;
                    this.eraFullName = "";
                    this.eraName = "";
                    this.eraAbbrev = "";
                    break;
            }
        }
        if (hasTime) {
            // Only the time fields are written when a time is decoded; millisecond holds fraction
            // units of the chosen precision, not always milliseconds.
            this.millisecond = (short) fractionUnits;
            this.hour = (short) (wholeMillis / 3600000);
            this.hour12 = this.hour == 0 ? (short) 12 : this.hour > 12 ? (short) (this.hour - 12) : this.hour;
            this.minute = (short) ((wholeMillis / 60000) % 60);
            this.second = (short) ((wholeMillis / 1000) % 60);
        }
        return true;
    }

    public boolean setSerialDate(double d, int precision) {
        this.serial = d;
        // Decodes the date fields only, with no format, so the era fields get the plain year.
        return decodeDateWithFormat(null, precision);
    }

    public boolean decodeDate(int precision) {
        return decodeSerial(null, true, false, precision);
    }

    public boolean setSerialDateWithFormat(BorderFormat format, double d, int precision) {
        this.serial = d;
        return decodeDateWithFormat(format, precision);
    }

    public boolean decodeDateWithFormat(BorderFormat format, int precision) {
        return decodeSerial(format, true, false, precision);
    }

    public boolean setSerialDateTime(double d, int precision) {
        this.serial = d;
        return decodeDateTimeWithFormat(null, precision);
    }

    public boolean setSerialDateTimeWithFormat(BorderFormat format, double d, int precision) {
        this.serial = d;
        return decodeDateTimeWithFormat(format, precision);
    }

    public boolean decodeDateTimeWithFormat(BorderFormat format, int precision) {
        return decodeSerial(format, true, true, precision);
    }

    public boolean setSerialTime(double d, int precision) {
        this.serial = d;
        return decodeTime(precision);
    }

    public boolean decodeTime(int precision) {
        return decodeSerial(null, false, true, precision);
    }

    public void setDate(int month, int day, int year) {
        this.month = (short) month;
        this.day = (short) day;
        this.year = (short) year;
    }

    public void setTime(int hour, int minute, int second, int millisecond) {
        this.hour = (short) hour;
        this.minute = (short) minute;
        this.second = (short) second;
        this.millisecond = (short) millisecond;
    }

    /*
     * Tries each locale pattern in turn. A pattern is stored as its length,
     * an order code written to orders[0], then one field code per element.
     */
    public boolean parse(Group group, TextParser textCursor, short[] orders) {
        int formatLcid = group.getFormatLcid();
        int lcid = group.getLcid();
        // The spec provides the month names, separators and the encoded pattern list for the
        // group's locales.
        DateFormatSpec spec = LocaleUtil.factory.createExtendedFormat(group, formatLcid, lcid);
        SortTableBase sortTableBase = textCursor.sortTable;
        int start = textCursor.pos;
        int index = 0;
        char[] patterns = spec.separators;
        patternLoop:
        while (index < patterns.length) {
            // Each pattern is laid out as length, order code, then that many field codes; op walks
            // the codes, end marks the end, and index jumps to the next pattern.
            int op = index + 2;
            char order = patterns[index + 1];
            int end = index = op + patterns[index];
            // Every attempt restarts at the same text position with fresh defaults; year -1 marks
            // a year that was not given.
            textCursor.pos = start;
            this.day = (short) 1;
            this.month = (short) 1;
            this.year = (short) -1;
            this.millisecond = (short) 0;
            this.second = (short) 0;
            this.minute = (short) 0;
            this.hour12 = (short) 0;
            this.hour = (short) 0;
            int hasDateField = 0;
            fieldLoop:
            while (true) {
                textCursor.skipSpaces();
                char peek = textCursor.peekChar();
                // A pattern matches only if all its codes matched and nothing but spaces is left
                // in the text.
                if (op == end) {
                    if (hasDateField == 0) {
                        // A pattern with no date code yields the all-zero date that computeSerial
                        // treats as time only.
                        this.year = (short) 0;
                        this.day = (short) 0;
                        this.month = (short) 0;
                    }
                    if (orders != null) {
                        orders[0] = (short) order;
                    }
                    if (this.year == -1) {
                        // A missing year takes the current year from the clock, reusing the
                        // group's Date object.
                        Date date = group.createdAt;
                        date.setTime(System.currentTimeMillis());
                        this.year = (short) (date.getYear() + 1900);
                    }
                    if (peek == '\0') {
                        // A day beyond the table's length is accepted only as 29 in a leap year
                        // under the 1900-is-leap rule, so February 29 passes and April 31 fails; a
                        // failing check abandons this pattern and tries the next one.
                        if (this.day > daysInMonthTable[this.month]) {
                            if (this.day != 29) {
                                break;
                            }
                            if (this.year >= 0) {
                                short y = this.year;
                                if ((y & 3) != 0 || (y % 100 == 0 && y % 400 != 0 && y != 1900)) {
                                    break;
                                }
                            }
                        }
                        return true;
                    }
                    break;
                }
                char code = patterns[op++];
                switch (code) {
                    case 1:
                        hasDateField = 1;
                        if (textCursor.parseShort() && (this.month = textCursor.shortValue) >= 1 && this.month <= 12) {
                            continue;
                        }
                        // Any field that fails makes the whole pattern fail, and the next pattern
                        // is tried from the start.
                        continue patternLoop;
                    case 2:
                    case 3:
                        hasDateField = 1;
                        if (sortTableBase.isLetter(peek)) {
                            // Tries each month name in turn; a name matches only if the letters,
                            // compared with the sort table's equivalence, cover the whole name and
                            // the next character is not a letter, so prefixes and longer words do
                            // not match.
                            for (this.month = 1; this.month <= 12; this.month++) {
                                String str = code == 2 ? spec.shortNames[this.month - 1] : spec.longNames[this.month - 1];
                                int matched = 0;
                                int length = str.length();
                                int pos = textCursor.pos;
                                while (true) {
                                    char ch = textCursor.charAt(pos);
                                    if (!sortTableBase.isLetter(ch)) {
                                        if (matched >= length) {
                                            textCursor.pos = pos;
                                            continue fieldLoop;
                                        }
                                        break;
                                    }
                                    if (matched >= length || !sortTableBase.areEquivalent(ch, str.charAt(matched))) {
                                        break;
                                    }
                                    pos++;
                                    matched++;
                                }
                            }
                        }
                        continue patternLoop;
                    case 4:
                        hasDateField = 1;
                        if (textCursor.parseShort() && (this.day = textCursor.shortValue) >= 1 && this.day <= 31) {
                            continue;
                        }
                        continue patternLoop;
                    case 5:
                        hasDateField = 1;
                        if (textCursor.parseShort() && (this.year = textCursor.shortValue) >= 0) {
                            // Two-digit years split at 30: 30..99 become 1930..1999 and 0..29
                            // become 2000..2029. Years 100..1899 and above 9999 fail.
                            if (this.year <= 99) {
                                if (this.year >= 30) {
                                    this.year += 1900;
                                    continue;
                                }
                                if (this.year >= 0) {
                                    this.year += 2000;
                                    continue;
                                }
                            } else if (this.year >= 1900 && this.year <= 9999) {
                                continue;
                            }
                        }
                        continue patternLoop;
                    case 6:
                        if (textCursor.parseShort() && (this.hour = textCursor.shortValue) >= 0 && this.hour <= 23) {
                            this.hour12 = this.hour == 0 ? (short) 12 : this.hour > 12 ? (short) (this.hour - 12) : this.hour;
                            continue;
                        }
                        continue patternLoop;
                    case 7:
                        if (textCursor.parseShort() && (this.minute = textCursor.shortValue) >= 0 && this.minute <= 59) {
                            continue;
                        }
                        continue patternLoop;
                    case '\b':
                        // Seconds may be followed by the locale decimal separator and a 0..999
                        // millisecond part; without the separator the seconds alone pass.
                        if (textCursor.parseShort() && (this.second = textCursor.shortValue) >= 0 && this.second <= 59
                                && (!textCursor.matchChar(((BorderFormat) spec).decimalSep)
                                || (textCursor.parseShort() && (this.millisecond = textCursor.shortValue) >= 0 && textCursor.shortValue <= 999))) {
                            continue;
                        }
                        continue patternLoop;
                    case '\t': {
                        char cUpperCase = Character.toUpperCase(peek);
                        if (cUpperCase != 'A' && cUpperCase != 'P') {
                            continue patternLoop;
                        }
                        // Consumes A or P and an optional M after it.
                        textCursor.pos++;
                        if (Character.toUpperCase(textCursor.peekChar()) == 'M') {
                            textCursor.pos++;
                        }
                        // The marker needs an hour of 1..12 already parsed: 12 AM becomes 0, 1..11
                        // PM add 12, and 12 PM stays 12.
                        if (this.hour >= 1 && this.hour <= 12) {
                            this.hour12 = this.hour;
                            if (cUpperCase == 'A') {
                                if (this.hour == 12) {
                                    this.hour = (short) 0;
                                }
                                continue;
                            }
                            if (this.hour < 12) {
                                this.hour = (short) (this.hour + 12);
                            }
                            continue;
                        }
                        continue patternLoop;
                    }
                    case '\n':
                        // The date separator may be the locale symbol, '-' or '/'; it is also
                        // accepted at end of text when it is the pattern's last code.
                        if (!sortTableBase.areEquivalent(peek, ((BorderFormat) spec).symbol) && !sortTableBase.areEquivalent(peek, '-')
                                && !sortTableBase.areEquivalent(peek, '/') && (peek != '\0' || op != end)) {
                            continue patternLoop;
                        }
                        textCursor.pos++;
                        continue;
                    case 11:
                        // The time separator may be the locale thousands separator or ':'.
                        if (!sortTableBase.areEquivalent(peek, ((BorderFormat) spec).thousandsSep) && !sortTableBase.areEquivalent(peek, ':')) {
                            continue patternLoop;
                        }
                        textCursor.pos++;
                        continue;
                    case '\f':
                        if (sortTableBase.areEquivalent(peek, ',')) {
                            textCursor.pos++;
                            continue;
                        }
                        continue patternLoop;
                    case '\r':
                        if (sortTableBase.areEquivalent(peek, '.')) {
                            textCursor.pos++;
                            continue;
                        }
                        continue patternLoop;
                    case 14:
                        hasDateField = 1;
                        if (sortTableBase.isLetter(peek)) {
                            // era name in full, short or abbreviated form, then the year of the era
                            int era = 0;
                            int form;
                            eraSearch:
                            for (form = 0; form < 3; form++) {
                                for (era = 0; era < eraStartSerials.length; era++) {
                                    String str2 = form == 0 ? eraFullNames[era] : form == 1 ? eraNames[era] : eraAbbrevs[era];
                                    int matched = 0;
                                    int length2 = str2.length();
                                    int pos = textCursor.pos;
                                    while (true) {
                                        char ch = textCursor.charAt(pos);
                                        if (!sortTableBase.isLetter(ch)) {
                                            if (matched >= length2) {
                                                textCursor.pos = pos;
                                                break eraSearch;
                                            }
                                            break;
                                        }
                                        if (matched >= length2 || !sortTableBase.areEquivalent(ch, str2.charAt(matched))) {
                                            break;
                                        }
                                        pos++;
                                        matched++;
                                    }
                                }
                            }
                            // The number read is a year within the era, so era year 1 maps to the
                            // era's start year; the result must lie in 1900..9999. If no era name
                            // matched, form stays 3 and the era index is never used.
                            if (form < 3 && textCursor.parseShort() && (this.year = textCursor.shortValue) >= 0) {
                                this.year += eraStartYears[era] - 1;
                                if (this.year >= 1900 && this.year <= 9999) {
                                    continue;
                                }
                            }
                        }
                        continue patternLoop;
                    case 15:
                        // Each of codes 15 to 20 accepts one of two fixed unit characters, in
                        // either form, and consumes it.
                        if (!sortTableBase.areEquivalent(peek, '\u5e74') && !sortTableBase.areEquivalent(peek, '\ub144')) {
                            continue patternLoop;
                        }
                        textCursor.pos++;
                        continue;
                    case 16:
                        if (!sortTableBase.areEquivalent(peek, '\u6708') && !sortTableBase.areEquivalent(peek, '\uc6d4')) {
                            continue patternLoop;
                        }
                        textCursor.pos++;
                        continue;
                    case 17:
                        if (!sortTableBase.areEquivalent(peek, '\u65e5') && !sortTableBase.areEquivalent(peek, '\uc77c')) {
                            continue patternLoop;
                        }
                        textCursor.pos++;
                        continue;
                    case 18:
                        if (!sortTableBase.areEquivalent(peek, '\u6642') && !sortTableBase.areEquivalent(peek, '\uc2dc')) {
                            continue patternLoop;
                        }
                        textCursor.pos++;
                        continue;
                    case 19:
                        if (!sortTableBase.areEquivalent(peek, '\u5206') && !sortTableBase.areEquivalent(peek, '\ubd84')) {
                            continue patternLoop;
                        }
                        textCursor.pos++;
                        continue;
                    case 20:
                        if (!sortTableBase.areEquivalent(peek, '\u79d2') && !sortTableBase.areEquivalent(peek, '\ucd08')) {
                            continue patternLoop;
                        }
                        textCursor.pos++;
                        continue;
                    default:
                        continue patternLoop;
                }
            }
        }
        // With no pattern matched, the cursor goes back to where parsing began and the fields keep
        // the last attempt's values.
        textCursor.pos = start;
        return false;
    }

    public boolean applyTimeToSerial(boolean hasDate) {
        // Negative time fields make the conversion fail and leave the serial unchanged.
        if (this.hour < 0 || this.minute < 0 || this.second < 0 || this.millisecond < 0) {
            return false;
        }
        // Time of day as a fraction of 86400000 ms; 18:00:00.000 gives 0.75.
        double d = ((((((this.hour * 60.0d) + this.minute) * 60.0d) + this.second) * 1000.0d) + this.millisecond) / 8.64E7d;
        // With false the time is added to the date serial already computed; with true, as
        // computeSerial passes for time-only input, the serial becomes the time fraction alone.
        if (!hasDate) {
            d += this.serial;
        }
        // The serial is written only when the result stays inside the same range that isDateValid
        // checks.
        if (d >= 0.0d && d < 2958466.0d) {
            this.serial = d;
            return true;
        }
        return false;
    }
}
