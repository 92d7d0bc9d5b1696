/*
 * Adds date and time name tables, separators and clock settings to BorderFormat, and turns a
 * date-part code into a format pattern. getDatePattern combines the inherited decimalPlaces and
 * prefix with digitCount, twelveHour, hasAmPm and the formats table. Some cases build the pattern
 * inline and the rest return an entry of formats. The class keeps its own type id, passed to
 * BorderFormat through the protected constructor, and its static getTypeId hides the parent's.
 */
package com.elrevia.util;

public class CellFormatBase extends BorderFormat
{
    /**
     * Passes this class's type id rather than BorderFormat's.
     */
    public CellFormatBase(int _lcidFormat, int _lcidUI)
    {
        super(typeId, _lcidFormat, _lcidUI);
    }

    public static int getTypeId()
    {
        return typeId;
    }

    /**
     * Maps a date part from 0 to 5 to a pattern. decimalPlaces picks a locale variant and
     * twelveHour picks the clock. Most branches return formats[txtIndex], whose highest
     * index here is 57, so that array needs at least 58 entries.
     */
    public final String getDatePattern(short _shortDateType)
    {
        // Stays 0 for codes outside 0 to 5, so those codes return formats[0].
        int txtIndex = 0;
        switch(_shortDateType)
        {
        // Year only: a digitCount of 4 gives a four-digit year and any other value gives two
        // digits. Variants 5, 6, 8 and 9 append a quoted literal after the year.
        case 0:
            switch(decimalPlaces)
            {
            case 5:
            case 6:
            case 8:
                return digitCount != 4 ? "yy\"\u5E74\"" : "yyyy\"\u5E74\"";

            case 9:
                return digitCount != 4 ? "yy\"\uB144\"" : "yyyy\"\uB144\"";
            }
            return digitCount != 4 ? "yy" : "yyyy";

        case 1:
            switch(decimalPlaces)
            {
            case 5:
                txtIndex = 57;
                break;

            case 6:
                return digitCount != 4 ? "yy\"\u5E74\"m\"\u6708\"" : "yyyy\"\u5E74\"m\"\u6708\"";

            case 8:
                txtIndex = 55;
                break;

            case 9:
                txtIndex = 55;
                break;

            default:
                txtIndex = 17;
                break;
            }
            break;

        case 2:
            switch(decimalPlaces)
            {
            case 5:
            case 6:
            case 8:
            case 9:
                txtIndex = 31;
                break;

            default:
                txtIndex = 14;
                break;
            }
            break;

        // Hour part. Unlike the other cases, every path here returns inline. Variant 3 on a
        // twelve-hour clock gives "h\." followed by prefix.
        case 3:
            switch(decimalPlaces)
            {
            case 3:
                if(twelveHour)
                    return (new StringBuffer("h\\.")).append(prefix).toString();
                break;

            // On a twelve-hour clock variant 6 puts prefix before the hour. Otherwise it falls
            // through to the same result as variants 5 and 8.
            case 6:
                if(twelveHour)
                    return (new StringBuffer(String.valueOf(prefix))).append("h\"\u6642\"").toString();
                // fall through

            case 5:
            case 8:
                return "h\"\u6642\"";

            case 9:
                return "h\"\uC2DC\"";

            default:
                break;
            }
            // Reached by variant 3 on a 24-hour clock and by unlisted variants. For prefix X,
            // hasAmPm yields "X\ h" and no hasAmPm yields "h\ X", while a 24-hour clock gives
            // plain "h".
            if(twelveHour)
            {
                if(hasAmPm)
                    return (new StringBuffer(String.valueOf(prefix))).append("\\ h").toString();
                else
                    return (new StringBuffer("h\\ ")).append(prefix).toString();
            } else
            {
                return "h";
            }

        // Variant 6 on a twelve-hour clock takes entry 55. Variants 5, 8 and 9, and variant 6 on a
        // 24-hour clock, share entry 32, and all other variants use 18 or 20 by clock.
        case 4:
            switch(decimalPlaces)
            {
            case 5:
            case 8:
            case 9:
                txtIndex = 32;
                break;

            case 6:
                if(twelveHour)
                    txtIndex = 55;
                else
                    txtIndex = 32;
                break;

            default:
                txtIndex = twelveHour ? 18 : 20;
                break;
            }
            break;

        // Same layout as case 4, with entries 56, 33, 19 and 21.
        case 5:
            switch(decimalPlaces)
            {
            case 5:
            case 8:
            case 9:
                txtIndex = 33;
                break;

            case 6:
                if(twelveHour)
                    txtIndex = 56;
                else
                    txtIndex = 33;
                break;

            default:
                txtIndex = twelveHour ? 19 : 21;
                break;
            }
            break;

        default:
            break;
        }
        return formats[txtIndex];
    }

    /**
     * Kept apart from BorderFormat's id so that the two classes report distinct type ids.
     */
    private static int typeId = LocaleObj.getNextObjType();
    public String shortNames[];
    public String longNames[];
    public String narrowNames[];
    public String altNames[];
    public String ampmNames[];
    public String eraNames[];
    public int codes[];
    public boolean builtIns[];
    public boolean optionalFlags[];
    public String yearText;
    public String monthText;
    public String dayText;
    public String hourText;
    public String minuteText;
    public String secondText;
    public String weekdayText;
    public String amText;
    public String pmText;
    public String eraText;
    public String dateSeparator;
    public String timeSeparator;
    public int yearDigits;
    public int hourDigits;
    public int digitCount;
    public boolean twelveHour;
    public boolean hasAmPm;
    public String prefixText;
    public String suffixText;
    public char separators[];
    public String formats[];
    public int calendarType;
    public byte rawBytes[];
    public String extraText;
}
