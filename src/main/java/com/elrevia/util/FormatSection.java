package com.elrevia.util;

import com.f1j.math.Numeric;

import java.io.Serializable;

/**
 * A single section of a number format string, with its optional color and
 * condition, and the codes that lay out the value.
 */
public class FormatSection extends TextBuffer implements ParseConstants, Serializable
{
    short kind;
    short condition;
    double threshold;
    boolean hasNegative;
    boolean hasRepeat;
    boolean hasParen;
    boolean hasColor;
    boolean hasDate;
    boolean hasTime;
    boolean hasCondition;
    short colorIndex;
    int colorNumber;
    int scale;
    int denomDigits;
    FlagState[] parts;

    static String[] operators = { "<=", ">=", "<>", "<", "=", ">" };

    FormatSection()
    {
        parts = new FlagState[ 3 ];
        for (int i = 0; i < 3; i++)
            parts[ i ] = new FlagState();
        clear();
    }

    public void clear()
    {
        super.clear();
        // 9: no kind yet, 7: no condition, 9: no color
        kind = 9;
        condition = 7;
        threshold = 0.0;
        hasNegative = hasRepeat = hasParen = hasColor = hasDate =
                hasTime = hasCondition = false;
        colorIndex = 9;
        colorNumber = scale = denomDigits = 0;
        for (int i = 0; i < 3; i++)
            parts[ i ].clear();
    }

    void copyFrom(FormatSection src)
    {
        clear();
        kind = src.kind;
        condition = src.condition;
        threshold = src.threshold;
        hasNegative = src.hasNegative;
        hasRepeat = src.hasRepeat;
        hasParen = src.hasParen;
        hasColor = src.hasColor;
        hasDate = src.hasDate;
        hasTime = src.hasTime;
        hasCondition = src.hasCondition;
        colorIndex = src.colorIndex;
        colorNumber = src.colorNumber;
        scale = src.scale;
        denomDigits = src.denomDigits;
        for (int i = 0; i < 3; i++)
            parts[ i ].copyFrom(src.parts[ i ]);
        super.copyFrom(src);
    }

    boolean isSameAs(FormatSection fs)
    {
        boolean same = kind == fs.kind && condition == fs.condition &&
                threshold == fs.threshold && hasNegative == fs.hasNegative &&
                hasRepeat == fs.hasRepeat && hasParen == fs.hasParen &&
                hasColor == fs.hasColor && hasDate == fs.hasDate &&
                hasTime == fs.hasTime && hasCondition == fs.hasCondition &&
                colorIndex == fs.colorIndex && colorNumber == fs.colorNumber &&
                scale == fs.scale && denomDigits == fs.denomDigits &&
                super.contentEquals(fs);
        for (int i = 0; i < 3; i++)
            if (!parts[ i ].isSameAs(fs.parts[ i ]))
                same = false;
        return same;
    }

    boolean render(Group grp, FormatSample sample, CellStyle style,
                   ResettableCharBuffer tmp)
    {
        int lcidFormat = grp.getFormatLcid();
        int lcid = grp.getLcid();
        CellFormatBase spec = LocaleUtil.factory.createExtendedFormat(grp, lcidFormat, lcid);
        FormatSymbols symbols = FormatSymbols.getInstance(grp, spec);
        BorderFormat fmt = (BorderFormat)spec;
        DecimalFormatter nf = grp.numberFormatter;
        DateTimeParts dt = grp.secondRangeList;
        SearchOptions[] worker = grp.workers;
        boolean negative = false;
        boolean zeroNumerator = false;
        TextParser ref = grp.allocRefFrom(this);

        tmp.clear();
        if (hasColor) {
            tmp.inverted = true;
            switch (colorIndex) {
                case 0:
                    tmp.startPos = 4;
                    break;
                case 1:
                    tmp.startPos = 64;
                    break;
                case 2:
                    tmp.startPos = 69;
                    break;
                case 3:
                    tmp.startPos = 7;
                    break;
                case 4:
                    tmp.startPos = 70;
                    break;
                case 5:
                    tmp.startPos = 6;
                    break;
                case 6:
                    tmp.startPos = 5;
                    break;
                case 7:
                    tmp.startPos = 68;
                    break;
                case 8:
                    tmp.startPos = colorNumber + 8;
                    break;
                default:
                    tmp.inverted = false;
                    break;
            }
        }
        if (kind == 3 || kind == 4) {
            // Date or time: split the serial value into its parts.
            boolean ok;
            if (hasDate) {
                if (hasTime)
                    ok = dt.setSerialDateTimeWithFormat(spec, sample.number, scale);
                else
                    ok = dt.setSerialDateWithFormat(spec, sample.number, scale);
            }
            else
                ok = dt.setSerialTime(sample.number, scale);
            if (!ok) {
                tmp.appendRepeated('#', 255);
                grp.freeRef(ref);
                return false;
            }
        }
        else if (kind != 8 && kind != 0) {
            // Number: split the value into integral, fraction and exponent digits.
            double val = sample.number;
            if (scale != 0)
                val = Numeric.scaleByPow10(val, -scale);
            for (int i = 0; i < 3; i++) {
                worker[ i ].resultLimit = parts[ i ].index;
                worker[ i ].matchCase = parts[ i ].enabled;
                worker[ i ].searchFormulas = parts[ i ].visible;
                worker[ i ].clear();
            }
            if (kind == 7) {
                nf.computeDigits(val,
                        worker[0].resultLimit + worker[1].resultLimit, 0, true,
                        worker[0].resultLimit);
                negative = nf.negative;
                worker[ 0 ].setDigits(nf.digits);
                worker[ 1 ].setDigits(nf.fraction);
                worker[ 2 ].setDigits(nf.exponentDigits);
            }
            else if (kind == 6) {
                nf.approximateFraction(val, parts[0].index, parts[2].index,
                        denomDigits);
                negative = nf.negative;
                if (worker[ 0 ].resultLimit != 0 && (nf.magnitude != 0.0 || nf.rounded == 0.0)) {
                    grp.formatNumberClear(nf.magnitude, nf.digits, fmt.decimalSep);
                    worker[ 0 ].setDigits(nf.digits);
                }
                if (nf.rounded == 0.0 && worker[ 2 ].matchCase && !worker[ 0 ].hasDigits()) {
                    // The numerator rounded to zero: show a zero instead of the fraction.
                    zeroNumerator = true;
                    if (!worker[ 0 ].hasDigits())
                        negative = false;
                }
                if (!zeroNumerator) {
                    grp.formatNumberClear(nf.rounded, nf.fraction, fmt.decimalSep);
                    worker[ 1 ].setDigits(nf.fraction);
                    grp.formatNumberClear(nf.scale, nf.exponentDigits, fmt.decimalSep);
                    worker[ 2 ].setDigits(nf.exponentDigits);
                }
            }
            else {
                nf.computeDigits(val, worker[1].resultLimit, -1, true, 0);
                negative = nf.negative;
                worker[ 0 ].setDigits(nf.digits);
                worker[ 1 ].setDigits(nf.fraction);
                worker[ 2 ].setDigits(nf.exponentDigits);
            }
        }
        if (negative && (condition != 3 || threshold != 0.0))
            tmp.append3('-');

        while (true) {
            short op = (short)ref.nextChar();
            switch (op) {
                case 0:
                    // General number.
                    if (sample.type == 1) {
                        tmp.value = sample.number;
                        if (tmp.value < 0.0) {
                            tmp.value = -tmp.value;
                            if (condition != 3 || threshold != 0.0)
                                tmp.append3('-');
                        }
                        tmp.quoted = true;
                        tmp.remaining = 10;
                        tmp.anchor = tmp.count;
                        nf.computeDigits(tmp.value, 10, 10, true, 0);
                        nf.appendNumber(tmp, fmt.decimalSep);
                        tmp.endPos = tmp.count;
                        continue;
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    {
                        // Digit placeholder '0', '#' or '?' of the part given
                        // by the next code.
                        char index = ref.nextChar();
                        SearchOptions srch = worker[ index ];
                        int left = srch.digitsLeft();
                        while (left > srch.resultLimit) {
                            tmp.append3(srch.nextChar());
                            left--;
                            if (srch.searchFormulas && left > 0 && left % 3 == 0)
                                tmp.append3(fmt.currencySym);
                        }
                        char ch = '\0';
                        boolean useDigits = srch.matchCase || (kind == 6 && index == 2 && op == 3);
                        if (useDigits ? left > 0 : left == srch.resultLimit)
                            ch = srch.nextChar();
                        else if (op == 1 || (index == 0 && kind == 6 && zeroNumerator))
                            ch = '0';
                        else if (op == 3)
                            ch = ' ';
                        if (ch != '\0') {
                            if (ch == ' ')
                                tmp.appendToken('0', tmp.count);
                            else
                                tmp.append3(ch);
                            int remaining = srch.digitsLeft();
                            if (srch.searchFormulas && remaining > 0 && remaining % 3 == 0)
                                tmp.append3(fmt.currencySym);
                        }
                        srch.resultLimit--;
                        continue;
                    }
                case 4:
                    {
                        // Decimal point, preceded by any integral digits left.
                        TextParser lead = worker[ 0 ];
                        for (int left = lead.digitsLeft(); left > 0; left--)
                            tmp.append3(lead.nextChar());
                        tmp.append3(fmt.decimalSep);
                        continue;
                    }
                case 5:
                    tmp.appendString(fmt.literal);
                    continue;
                case 6:
                    {
                        // Exponent: bit 0 lower case, bit 1 always show the sign.
                        char flags = ref.nextChar();
                        tmp.append3((flags & 1) != 0 ? Character.toLowerCase(symbols.exponentChar) :
                            symbols.exponentChar);
                        if (nf.exponentNegative) {
                            tmp.append3('-');
                            continue;
                        }
                        if ((flags & 2) != 0)
                            tmp.append3('+');
                        continue;
                    }
                case 7:
                    tmp.append3(symbols.percentChar);
                    continue;
                case 8:
                    if (zeroNumerator) {
                        tmp.appendToken(symbols.fractionChar, tmp.count);
                        continue;
                    }
                    tmp.append3(symbols.fractionChar);
                    continue;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                    {
                        // Date and time fields, followed by their width.
                        char width = ref.nextChar();
                        int value = 0;
                        switch (op) {
                            case 9:
                                switch (width) {
                                    case 1:
                                    case 2:
                                        value = dt.month;
                                        break;
                                    case 3:
                                        tmp.appendString(spec.longNames[ dt.month - 1 ]);
                                        continue;
                                    case 4:
                                        tmp.appendString(spec.shortNames[ dt.month - 1 ]);
                                        continue;
                                    default:
                                        tmp.appendSubstring(spec.shortNames[ dt.month - 1 ], 0, 1);
                                        continue;
                                }
                                break;
                            case 10:
                                switch (width) {
                                    case 1:
                                    case 2:
                                        value = dt.day;
                                        break;
                                    case 3:
                                        tmp.appendString(spec.altNames[ dt.weekday - 1 ]);
                                        continue;
                                    default:
                                        tmp.appendString(spec.narrowNames[ dt.weekday - 1 ]);
                                        continue;
                                }
                                break;
                            case 11:
                                if (tmp.finished)
                                    width = 4; // forces 4-digit year
                                value = width >= 3 ? (int)dt.year : dt.year % 100;
                                break;
                            case 12:
                                value = ref.nextChar() != '\0' ? (int)dt.hour12 : (int)dt.hour;
                                break;
                            case 13:
                                value = dt.minute;
                                break;
                            case 14:
                            case 28:
                                if (op == 28) {
                                    // Elapsed seconds, padded to the width.
                                    int start = tmp.count;
                                    nf.formatGeneral(dt.totalSeconds(), tmp, fmt.decimalSep);
                                    while (tmp.count - start < width)
                                        tmp.insertChar('0', start);
                                }
                                else
                                    tmp.appendPadded(dt.second, width);
                                if (scale != 0) {
                                    tmp.append3(fmt.decimalSep);
                                    tmp.appendPadded(dt.millisecond, scale);
                                }
                                continue;
                            case 26:
                                value = dt.totalHours();
                                break;
                            case 27:
                                value = dt.totalMinutes();
                                break;
                            case 29:
                                switch (width) {
                                    case 1:
                                        tmp.appendString(dt.eraAbbrev);
                                        continue;
                                    case 2:
                                        tmp.appendString(dt.eraName);
                                        continue;
                                    default:
                                        tmp.appendString(dt.eraFullName);
                                        continue;
                                }
                            case 30:
                                if (dt.eraYear == 0 && fmt.decimalPlaces == 6) {
                                    tmp.append3('\u5143');
                                    continue;
                                }
                                value = dt.eraYear;
                                break;
                            case 31:
                                switch (width) {
                                    case 3:
                                        tmp.appendString(spec.eraNames[ dt.weekday - 1 ]);
                                        continue;
                                    default:
                                        tmp.appendString(spec.ampmNames[ dt.weekday - 1 ]);
                                        continue;
                                }
                            default:
                                break;
                        }
                        tmp.appendPadded(value, width);
                        continue;
                    }
                case 15:
                case 16:
                case 17:
                    {
                        // AM/PM style marker: print the part before or after the slash.
                        char length = ref.nextChar();
                        int from = 0;
                        int to = 0;
                        for (int pos = 0; pos < length; pos++) {
                            if (ref.peekAt(pos) == '/') {
                                if (dt.hour < 12)
                                    to = pos;
                                else {
                                    from = pos + 1;
                                    to = length;
                                }
                                break;
                            }
                        }
                        while (from < to)
                            tmp.append3(ref.peekAt(from++));
                        ref.skip((int)length);
                        continue;
                    }
                case 18:
                    tmp.append3(ref.nextChar());
                    continue;
                case 19:
                    tmp.appendChars(ref, ref.nextChar());
                    continue;
                case 20:
                    break;
                case 21:
                    tmp.insertPos = tmp.count;
                    tmp.fillChar = ref.nextChar();
                    continue;
                case 22:
                    tmp.appendToken(ref.nextChar(), tmp.count);
                    continue;
                case 23:
                    tmp.append3(fmt.symbol);
                    continue;
                case 24:
                    tmp.append3(fmt.thousandsSep);
                    continue;
                case 25:
                    tmp.appendChars(ref, ref.nextChar());
                    ref.advance();
                    continue;
                default:
                    grp.freeRef(ref);
                    return true;
            }
            sample.appendTo(tmp, grp, spec);
        }
    }

    boolean isNumeric()
    {
        if (kind != 1 && kind != 2 && kind != 5 && kind != 7 && kind != 6) {
            return false;
        }
        return true;
    }

    boolean matchesCondition(FormatSample samp)
    {
        boolean ok = true;
        switch (condition) {
            case 0:
                if (samp.number > threshold)
                    ok = false;
                break;
            case 1:
                if (samp.number < threshold)
                    ok = false;
                break;
            case 2:
                if (samp.number == threshold)
                    ok = false;
                break;
            case 3:
                if (samp.number >= threshold)
                    ok = false;
                break;
            case 4:
                if (samp.number != threshold)
                    ok = false;
                break;
            case 5:
                if (samp.number <= threshold)
                    ok = false;
                break;
            default:
                break;
        }
        return ok;
    }

    boolean parse(Group grp, TextParser input, BorderFormat fmt)
    {
        FormatSymbols symbols = FormatSymbols.getInstance(grp, fmt);
        SortTableBase table = input.sortTable;
        int start = input.pos;
        boolean done = false;

        // The first pass reads ambiguous letters as date/time codes first,
        // the second as number codes first.
        for (int pass = 0; pass < 2 && !done; pass++) {
            boolean denomSpace = false;
            input.pos = start;
            int ampm = 0;
            int hourFlagPos = -1;
            int part = 0;
            clear();
            sectionLoop:
            while (true) {
                if (input.matchString(symbols.generalName)) {
                    if (kind == 9) {
                        kind = 0;
                        append3('\0');
                        continue;
                    }
                    break;
                }
                char ch = input.nextChar();
                if (ch != '\0' && !table.areEquivalent(ch, symbols.sectionSep)) {
                    for (int attempt = pass; attempt < pass + 2; attempt++) {
                        int phase = attempt % 2;
                        if (table.areEquivalent(ch, symbols.openBracket)) {
                            if (!input.matchChar('$')) {
                                // Condition, color or elapsed time in brackets.
                                int op = 0;
                                bracketLoop:
                                while (true) {
                                    if (op >= 6) {
                                        for (int color = 0; color < 9; color++) {
                                            if (input.matchWord(symbols.colorNames[ color ])) {
                                                if (!hasColor) {
                                                    hasColor = true;
                                                    colorIndex = (short)color;
                                                    if (colorIndex == 8 && input.parseInteger()) {
                                                        if (input.intValue < 1 || input.intValue > 56)
                                                            break sectionLoop;
                                                        colorNumber = input.intValue - 1;
                                                    }
                                                }
                                                break bracketLoop;
                                            }
                                        }
                                        if (!input.skipMatching(symbols.hourChar) && !input.skipMatching(symbols.minuteChar)
                                                && !input.skipMatching(symbols.secondChar) || phase != 0
                                                || kind != 9 && kind != 3)
                                            break sectionLoop;
                                        kind = 4;
                                        char unit = input.peekAt(-1);
                                        append3((char)(table.areEquivalent(unit, symbols.hourChar) ? 26
                                                : table.areEquivalent(unit, symbols.minuteChar) ? 27 : 28));
                                        append3((char)input.matchCount);
                                        if (table.areEquivalent(unit, symbols.secondChar) &&
                                                input.peekChar() == fmt.decimalSep && input.peekAt(1) == symbols.digitChar) {
                                            input.advance();
                                            if (!input.skipMatching(symbols.digitChar))
                                                break sectionLoop;
                                            scale = input.matchCount;
                                        }
                                        hasTime = true;
                                        break;
                                    }
                                    if (input.matchWord(operators[ op ])) {
                                        if (condition == 7) {
                                            hasCondition = true;
                                            condition = (short)op;
                                            if (input.parseDecimal(fmt.decimalSep))
                                                threshold = input.parsedValue;
                                            break;
                                        }
                                        break sectionLoop;
                                    }
                                    op++;
                                }
                            }
                            else {
                                // Currency and locale, e.g. [$text-409].
                                if (phase == 0 || (kind != 9 && !isNumeric()))
                                    break sectionLoop;
                                kind = 2;
                                append3('\u0019');
                                int end = input.indexOf('-');
                                int close = input.indexOf(']');
                                if (close < end || end < 0)
                                    end = close;
                                if (end < 0)
                                    break sectionLoop;
                                int length = end - input.pos;
                                append3((char)length);
                                appendArrayRange(input.buffer, input.pos, length);
                                input.pos = end;
                                short locale = 0;
                                if (input.matchChar('-') && input.parseIntInRange(0, 65535))
                                    locale = (short)input.intValue;
                                append3((char)locale);
                            }
                            int close = input.indexOf(']');
                            if (close >= 0) {
                                input.pos = close + 1;
                                continue sectionLoop;
                            }
                            break sectionLoop;
                        }
                        if (table.areEquivalent(ch, symbols.quoteChar)) {
                            if (phase != 0 && input.matchString(fmt.literal)) {
                                if (table.areEquivalent(input.nextChar(), '"')) {
                                    if (kind != 9 && !isNumeric())
                                        break sectionLoop;
                                    kind = 2;
                                    append3('\u0005');
                                    continue sectionLoop;
                                }
                                input.retreat();
                            }
                            append3('\u0013');
                            int close = input.indexOf('"');
                            if (close >= 0) {
                                int length = close - input.pos;
                                append3((char)length);
                                appendArrayRange(input.buffer, input.pos, length);
                                input.pos = close + 1;
                                continue sectionLoop;
                            }
                            break sectionLoop;
                        }
                        if (table.areEquivalent(ch, symbols.repeatChar)) {
                            if (!hasRepeat) {
                                hasRepeat = true;
                                append3('\u0015');
                                char fill;
                                if ((fill = input.nextChar()) != '\0') {
                                    append3(fill);
                                    continue sectionLoop;
                                }
                            }
                            break sectionLoop;
                        }
                        if (table.areEquivalent(ch, symbols.padChar)) {
                            append3('\u0016');
                            char pad;
                            if ((pad = input.nextChar()) != '\0') {
                                append3(pad);
                                continue sectionLoop;
                            }
                            break sectionLoop;
                        }
                        if (table.areEquivalent(ch, fmt.escapeChar)) {
                            if (!input.isAtEnd()) {
                                append3('\u0012');
                                char escaped = input.nextChar();
                                if (table.areEquivalent(escaped, '('))
                                    hasParen = true;
                                append3(escaped);
                                continue sectionLoop;
                            }
                            break sectionLoop;
                        }
                        if (phase == 0) {
                            if (table.areEquivalent(ch, fmt.symbol) && hasDate) {
                                append3('\u0017');
                                continue sectionLoop;
                            }
                            if (table.areEquivalent(ch, fmt.thousandsSep) && hasTime) {
                                append3('\u0018');
                                continue sectionLoop;
                            }
                        }
                        else {
                            if (denomDigits == 0 && (table.areEquivalent(ch, symbols.digitChar) ||
                                    table.areEquivalent(ch, symbols.placeholderChar) ||
                                    table.areEquivalent(ch, symbols.spaceChar))) {
                                if (kind == 9)
                                    kind = 1;
                                if (isNumeric()) {
                                    append3((char)(table.areEquivalent(ch, symbols.digitChar) ? 1
                                            : table.areEquivalent(ch, symbols.placeholderChar) ? 2 : 3));
                                    if (kind == 6) {
                                        if (denomDigits != 0)
                                            break sectionLoop;
                                        if (table.areEquivalent(ch, symbols.spaceChar)) {
                                            if (parts[2].index == 0)
                                                parts[2].enabled = true;
                                            denomSpace = true;
                                        }
                                        else if (denomSpace)
                                            break sectionLoop;
                                    }
                                    append3((char)part);
                                    parts[ part ].index++;
                                    continue sectionLoop;
                                }
                                break sectionLoop;
                            }
                            if (kind == 6 && denomDigits == 0 && table.isDigit(ch)) {
                                // Fixed denominator, e.g. "# ?/16".
                                if (part == 2 && parts[2].index == 0) {
                                    parts[2].enabled = true;
                                    input.backUp();
                                    int digitsStart = input.pos;
                                    input.parseInteger();
                                    denomDigits = input.intValue;
                                    parts[2].index = input.pos - digitsStart;
                                    while (digitsStart++ < input.pos) {
                                        append3('\u0003');
                                        append3('\u0002');
                                    }
                                    continue sectionLoop;
                                }
                                break sectionLoop;
                            }
                            if (table.areEquivalent(ch, symbols.percentChar)) {
                                if (kind != 9 && kind != 1) {
                                    if (!isNumeric())
                                        return false;
                                }
                                else
                                    kind = 5;
                                scale -= 2;
                                append3('\u0007');
                                continue sectionLoop;
                            }
                            if (table.areEquivalent(ch, symbols.exponentChar)) {
                                if (kind != 9 && !isNumeric())
                                    break sectionLoop;
                                kind = 7;
                                append3('\u0006');
                                char flags = (char)(ch == symbols.exponentChar ? 0 : 1);
                                char sign = input.nextChar();
                                if (table.areEquivalent(sign, '+'))
                                    flags |= 2;
                                else if (!table.areEquivalent(sign, '-'))
                                    break sectionLoop;
                                append3(flags);
                                part = 2;
                                continue sectionLoop;
                            }
                            if (kind == 1 && part <= 0 && table.areEquivalent(ch, symbols.fractionChar)) {
                                append3('\b');
                                kind = 6;
                                // The digits just before the slash belong to the numerator.
                                for (int back = 2; input.pos - back >= start; back++) {
                                    char prev = input.buffer[ input.pos - back ];
                                    if (!table.areEquivalent(prev, symbols.digitChar) &&
                                            !table.areEquivalent(prev, symbols.placeholderChar) &&
                                            !table.areEquivalent(prev, symbols.spaceChar))
                                        break;
                                    chars[ count - (back - 1) * 2 ]++;
                                    parts[ 0 ].index--;
                                    parts[ 1 ].index++;
                                }
                                part = 2;
                                continue sectionLoop;
                            }
                            if (table.areEquivalent(ch, symbols.textChar)) {
                                if (kind == 9)
                                    kind = 8;
                                if (kind == 8 && (condition == 7 || condition == 6)) {
                                    append3('\u0014');
                                    continue sectionLoop;
                                }
                                break sectionLoop;
                            }
                            if (table.areEquivalent(ch, fmt.decimalSep)) {
                                append3('\u0004');
                                if (part == 0) {
                                    part = 1;
                                    parts[ 1 ].enabled = true;
                                }
                                continue sectionLoop;
                            }
                            if (table.areEquivalent(ch, fmt.currencySym)) {
                                char before = input.peekAt(-2);
                                if (!table.areEquivalent(before, symbols.digitChar) &&
                                        !table.areEquivalent(before, symbols.placeholderChar)) {
                                    append3('\u0012');
                                    append3(ch);
                                    continue sectionLoop;
                                }
                                char after = input.peekChar();
                                if (!table.areEquivalent(after, symbols.digitChar) &&
                                        !table.areEquivalent(after, symbols.placeholderChar)) {
                                    // Trailing separators scale the value by a thousand each.
                                    do {
                                        scale += 3;
                                    } while (input.matchChar(fmt.currencySym));
                                    continue sectionLoop;
                                }
                                parts[ 0 ].visible = true;
                                continue sectionLoop;
                            }
                        }
                        input.backUp();
                        if (phase == 0) {
                            int back = 0;
                            if (input.matchString("AM/PM")) {
                                append3('\u000f');
                                back = -5;
                            }
                            else if (input.matchString("A/P")) {
                                append3('\u0010');
                                back = -3;
                            }
                            else if (input.matchString(fmt.prefix)) {
                                append3('\u0011');
                                back = -fmt.prefix.length();
                            }
                            if (back != 0) {
                                append3((char)-back);
                                while (back < 0)
                                    append3(input.peekAt(back++));
                                ampm = 1;
                                if (hourFlagPos >= 0)
                                    chars[ hourFlagPos ] = '\u0001';
                                hasTime = true;
                                if (kind == 9 || kind == 3)
                                    kind = 4;
                                if (kind != 4)
                                    break sectionLoop;
                                continue sectionLoop;
                            }
                            // Decides whether to try hour/minute/second letters
                            // before the date letters.
                            boolean timeFirst = hasTime && input.adjacentChar() != fmt.symbol ||
                                    input.adjacentChar() == fmt.thousandsSep;
                            for (int step = 0; step < 2; step++) {
                                timeCheck:
                                {
                                    if (timeFirst) {
                                        if (input.skipMatching(symbols.hourChar)) {
                                            append3('\f');
                                            append3((char)(input.matchCount >= 2 ? 2 : 1));
                                            hourFlagPos = count;
                                            append3((char)ampm);
                                        }
                                        else if (input.skipMatching(symbols.minuteChar)) {
                                            append3('\r');
                                            append3((char)(input.matchCount >= 2 ? 2 : 1));
                                        }
                                        else {
                                            if (!input.skipMatching(symbols.secondChar))
                                                break timeCheck;
                                            append3('\u000e');
                                            append3((char)(input.matchCount >= 2 ? 2 : 1));
                                            if (table.areEquivalent(input.peekChar(), fmt.decimalSep) &&
                                                    table.areEquivalent(input.peekAt(1), symbols.digitChar)) {
                                                input.advance();
                                                if (!input.skipMatching(symbols.digitChar))
                                                    break sectionLoop;
                                                scale = input.matchCount;
                                            }
                                        }
                                        hasTime = true;
                                        if (kind == 9 || kind == 3)
                                            kind = 4;
                                        if (kind != 4)
                                            break sectionLoop;
                                        continue sectionLoop;
                                    }
                                    if (input.skipMatching(symbols.yearChar)) {
                                        append3('\u000b');
                                        append3((char)(input.matchCount >= 3 ? 4 : 2));
                                    }
                                    else if (input.skipMatching(symbols.monthChar)) {
                                        append3('\t');
                                        append3((char)(input.matchCount >= 5 ? 5 : input.matchCount));
                                    }
                                    else if (input.skipMatching(symbols.dayChar)) {
                                        append3('\n');
                                        append3((char)(input.matchCount >= 4 ? 4 : input.matchCount));
                                    }
                                    else if (symbols.eraChar != '\ufffd' && input.skipMatching(symbols.eraChar)) {
                                        append3('\u001d');
                                        append3((char)(input.matchCount >= 3 ? 3 : input.matchCount));
                                    }
                                    else if (symbols.yearAltChar != '\ufffd' && input.skipMatching(symbols.yearAltChar)) {
                                        append3('\u001e');
                                        append3((char)(input.matchCount >= 2 ? 2 : 1));
                                    }
                                    else {
                                        if (symbols.ampmChar == '\ufffd' || !input.skipMatching(symbols.ampmChar))
                                            break timeCheck;
                                        append3('\u001f');
                                        append3((char)(input.matchCount >= 4 ? 4 : 3));
                                    }
                                    if (kind == 9)
                                        kind = 3;
                                    if (kind != 3 && kind != 4)
                                        break sectionLoop;
                                    hasDate = true;
                                    continue sectionLoop;
                                }
                                timeFirst = !timeFirst;
                            }
                        }
                        else if (input.matchString(fmt.literal)) {
                            if (kind != 9 && !isNumeric())
                                break sectionLoop;
                            kind = 2;
                            append3('\u0005');
                            continue sectionLoop;
                        }
                        input.advance();
                    }
                    // Any other character is printed literally.
                    if ((fmt.m_lcidFormat & 0xe0000000) != 1073741824) {
                        append3('\u0012');
                        if (table.areEquivalent(ch, '('))
                            hasParen = true;
                        append3(ch);
                        continue;
                    }
                    break;
                }
                if ((kind != 6 || parts[ 2 ].index != 0) && (pass != 0 || hasDate || hasTime)) {
                    if (length() == 0 && (hasCondition || hasColor)) {
                        // Only a color and/or condition: assume General format.
                        kind = 0;
                        append3('\0');
                    }
                    append3(' ');
                    if (kind == 6 || kind == 7)
                        scale = 0;
                    if (table.areEquivalent(ch, symbols.sectionSep))
                        input.backUp();
                    done = true;
                }
                break;
            }
        }

        return done;
    }

    void scaleValue(Group grp, FormatSample samp)
    {
        double x = samp.number;
        if (x != 0.0) {
            DecimalFormatter nf = grp.numberFormatter;
            int magnitude = scale;
            int places;
            switch (kind) {
                case 0:
                    places = 15;
                    magnitude = Numeric.digitCount(x < 0.0 ? -x : x);
                    break;
                case 1:
                case 2:
                case 5:
                    places = parts[ 1 ].index;
                    break;
                case 6:
                    {
                        nf.approximateFraction(x, parts[ 0 ].index, parts[ 2 ].index, denomDigits);
                        double value = nf.magnitude + nf.rounded / nf.scale;
                        if (nf.negative) {
                            double negated = -value;
                        }
                        return;
                    }
                case 7:
                    places = parts[ 0 ].index + parts[ 1 ].index;
                    magnitude = Numeric.digitCount(x < 0.0 ? -x : x);
                    break;
                default:
                    return;
            }
            samp.number = Numeric.roundTo(x, places - magnitude);
        }
    }

    void write(Group grp, CharBuffer buf, BorderFormat fmt)
    {
        TextParser ref = grp.allocRefFrom(this);
        FormatSymbols symbols = FormatSymbols.getInstance(grp, fmt);
        boolean dateSlash = fmt.symbol == '/';
        int[] fieldCount = new int[ 3 ];
        int remaining = 0;

        for (int i = 0; i < 3; i++)
            remaining += fieldCount[ i ] = parts[ i ].index;
        if (hasColor) {
            buf.append3(symbols.openBracket);
            buf.appendString(symbols.colorNames[ colorIndex ]);
            if (colorIndex == 8)
                buf.endUpdate(colorNumber + 1);
            buf.append3(symbols.closeBracket);
        }
        if (hasCondition) {
            buf.append3(symbols.openBracket);
            buf.appendString(operators[ condition ]);
            grp.formatNumber(threshold, buf, fmt.decimalSep);
            buf.append3(symbols.closeBracket);
        }

        while (true) {
            short op = (short)ref.nextChar();
            switch (op) {
                case 0:
                    buf.appendString(symbols.generalName);
                    continue;
                case 1:
                case 2:
                case 3:
                    {
                        char index = ref.nextChar();
                        // A fixed denominator is written as its number.
                        boolean denominator = index == 2 && denomDigits != 0;
                        if (!denominator)
                            buf.append3(op == 2 ? symbols.placeholderChar :
                                    op == 3 ? symbols.spaceChar : symbols.digitChar);
                        if (fieldCount[ index ] == 0 && index == 0)
                            index++;
                        fieldCount[ index ]--;
                        if (denominator) {
                            if (fieldCount[ index ] == 0)
                                buf.endUpdate(denomDigits);
                        }
                        else if (parts[ index ].visible && fieldCount[ index ] != 0 &&
                                fieldCount[ index ] % 3 == 0) {
                            buf.append3(fmt.currencySym);
                        }
                        if (--remaining == 0) {
                            int thousands = scale;
                            if (kind == 5)
                                thousands += 2;
                            for (; thousands > 0; thousands -= 3)
                                buf.append3(fmt.currencySym);
                        }
                        continue;
                    }
                case 4:
                    buf.append3(fmt.decimalSep);
                    continue;
                case 5:
                    if ((fmt.m_lcidFormat & 0xe0000000) == 1073741824)
                        buf.append3(symbols.quoteChar);
                    buf.appendString(fmt.literal);
                    if ((fmt.m_lcidFormat & 0xe0000000) == 1073741824)
                        buf.append3(symbols.quoteChar);
                    continue;
                case 6:
                    {
                        short flags = (short)ref.nextChar();
                        buf.append3((flags & 1) != 0 ? Character.toLowerCase(symbols.exponentChar) :
                            symbols.exponentChar);
                        buf.append3((flags & 2) != 0 ? '+' : '-');
                        continue;
                    }
                case 7:
                    buf.append3(symbols.percentChar);
                    continue;
                case 8:
                    dateSlash = symbols.fractionChar == '/';
                    buf.append3(symbols.fractionChar);
                    continue;
                case 9:
                case 10:
                case 11:
                case 29:
                case 30:
                case 31:
                    dateSlash = false;
                    break;
                case 12:
                case 13:
                case 26:
                case 27:
                    break;
                case 14:
                case 28:
                    if (op == 28)
                        buf.append3(symbols.openBracket);
                    buf.appendRepeated(symbols.secondChar, ref.nextChar());
                    if (op == 28)
                        buf.append3(symbols.closeBracket);
                    if (scale != 0) {
                        buf.append3(fmt.decimalSep);
                        buf.appendRepeated(symbols.digitChar, scale);
                    }
                    continue;
                case 15:
                case 16:
                case 17:
                    buf.appendChars(ref, ref.nextChar());
                    continue;
                case 18:
                    {
                        char literal = ref.nextChar();
                        boolean quote = (fmt.m_lcidFormat & 0xe0000000) == 1073741824 ||
                                (fmt.m_lcidFormat & 0xe0000000) == 1610612736;
                        if (!quote && (literal != '/' || dateSlash) &&
                                SortTable.getSortTable(grp, fmt.m_lcidFormat).containsEquivalent(
                                    !hasDate && !hasTime ? symbols.parseChars : symbols.displayChars, literal))
                            quote = true;
                        if (quote)
                            buf.append3(fmt.escapeChar);
                        buf.append3(literal);
                        continue;
                    }
                case 19:
                    buf.append3(symbols.quoteChar);
                    buf.appendChars(ref, ref.nextChar());
                    buf.append3(symbols.quoteChar);
                    continue;
                case 20:
                    buf.append3(symbols.textChar);
                    continue;
                case 21:
                    buf.append3(symbols.repeatChar);
                    buf.append3(ref.nextChar());
                    continue;
                case 22:
                    buf.append3(symbols.padChar);
                    buf.append3(ref.nextChar());
                    continue;
                case 23:
                    buf.append3(fmt.symbol);
                    continue;
                case 24:
                    buf.append3(fmt.thousandsSep);
                    continue;
                case 25:
                    {
                        buf.append3(symbols.openBracket);
                        buf.append3('$');
                        buf.appendChars(ref, ref.nextChar());
                        char locale = ref.nextChar();
                        if (locale != '\0') {
                            buf.append3('-');
                            buf.appendHex((int)locale);
                        }
                        buf.append3(symbols.closeBracket);
                        continue;
                    }
                default:
                    grp.freeRef(ref);
                    return;
            }
            // Date and time letters, repeated to the field width.
            boolean bracketed = false;
            char width = ref.nextChar();
            char letter = '\0';
            switch (op) {
                case 9:
                    letter = symbols.monthChar;
                    break;
                case 10:
                    letter = symbols.dayChar;
                    break;
                case 11:
                    letter = symbols.yearChar;
                    break;
                case 12:
                    letter = symbols.hourChar;
                    ref.advance();
                    break;
                case 27:
                    bracketed = true;
                    // fall through
                case 13:
                    letter = symbols.minuteChar;
                    break;
                case 26:
                    bracketed = true;
                    letter = symbols.hourChar;
                    break;
                case 29:
                    letter = symbols.eraChar;
                    break;
                case 30:
                    letter = symbols.yearAltChar;
                    break;
                case 31:
                    letter = symbols.ampmChar;
                    break;
                default:
                    break;
            }
            if (bracketed)
                buf.append3(symbols.openBracket);
            buf.appendRepeated(letter, width);
            if (bracketed)
                buf.append3(symbols.closeBracket);
        }
    }
}
