/*
 * Scans a char array between pos and limit, matching characters, words and numbers. sortTable
 * decides which characters are equivalent and which count as digits or letters. Match methods
 * advance pos on success and mostly keep or restore it on failure, leaving results in intValue,
 * shortValue, parsedValue, matchCount and matchStart. Text comes from useBuffer, setChars or
 * setString, and setString may reuse the parser's own array. Reads outside the range return '\0',
 * which the parsers treat as end of input.
 */
package com.elrevia.util;

import com.f1j.math.Numeric;

public class TextParser extends Obj implements ParseConstants
{

    public TextParser(Group fmt)
    {
        // A null fmt is passed on with locale id 0.
        sortTable = SortTable.getSortTable(fmt, fmt != null ? fmt.getLcid() : 0);
    }

    public TextParser(Group fmt, TextBuffer buffer)
    {
        sortTable = SortTable.getSortTable(fmt, fmt != null ? fmt.getLcid() : 0);
        useBuffer(buffer);
    }

    public TextParser(SortTableBase table, TextBuffer buffer)
    {
        sortTable = table;
        useBuffer(buffer);
    }

    // Reads hex digits: exactly 'free' of them, or as many as present when 'free' is negative.
    protected boolean endUpdate(int free)
    {
        // Digits accumulate in base 16, so "1aF" read open-ended gives 431 with pos after the F.
        // The rejected character is pushed back only in open-ended mode, and only if input
        // remained, since nextChar does not advance at the end. In counted mode the loop stops
        // before reading past the last digit. On failure pos returns to where it started.
        boolean ignoreCount = free < 0;
        int savePos = pos;
        intValue = 0;
        char c = 0;
        int cntDigits = 0;
        do
        {
            if(!ignoreCount && cntDigits >= free)
                break;
            c = nextChar();
            if(c <= '9' && c >= '0')
            {
                intValue = intValue * 16 + (c - 48);
                cntDigits++;
                continue;
            }
            if(c <= 'F' && c >= 'A')
            {
                intValue = intValue * 16 + (c - 65 + 10);
                cntDigits++;
                continue;
            }
            if(c > 'f' || c < 'a')
                break;
            intValue = intValue * 16 + (c - 97 + 10);
            cntDigits++;
        } while(true);
        boolean success = ignoreCount ? cntDigits > 0 : cntDigits == free;
        if(success)
        {
            if(ignoreCount && c != 0)
                pos--;
        } else
        {
            pos = savePos;
        }
        return success;
    }

    public void advance()
    {
        pos++;
    }

    public boolean isAtEnd()
    {
        if(pos < limit)
            return false;
        return true;
    }

    public void retreat()
    {
        pos--;
    }

    public void backUp()
    {
        retreat();
    }

    /**
     * Clears reusable as well, so a later setString allocates a new array.
     */
    public void clear()
    {
        buffer = null;
        limit = 0;
        pos = 0;
        reusable = false;
    }

    public boolean matchChar(char c)
    {
        if(pos < limit && sortTable.areEquivalent(buffer[pos], c))
        {
            pos++;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Consumes the whole run of digits when pos starts on one; otherwise pos is unchanged.
     */
    public boolean skipDigits()
    {
        if(pos < limit)
        {
            char c = buffer[pos];
            if(sortTable.isDigit(c))
            {
                while(++pos < limit && sortTable.isDigit(buffer[pos])) ;
                return true;
            }
        }
        return false;
    }

    /**
     * Works on a local copy of pos and commits it only on success. Up to 17 significant digits go
     * into the long n, and the power-of-ten scale i counts dropped integer digits, kept fraction
     * digits and the exponent. For "12.50" with '.', n ends as 125 with i = -1, giving 12.5; for
     * "0.05", n is 5 and i is -2.
     */
    public boolean parseDecimal(char decChar)
    {
        int pos = this.pos;
        char c = charAt(pos);
        for(; c == ' ' || c == '\t' || c == '\u3000'; c = charAt(pos))
            pos++;

        boolean negate = sortTable.areEquivalent(c, '-');
        if(negate || sortTable.areEquivalent(c, '+'))
        {
            pos++;
            c = charAt(pos);
        }
        // A number must begin with a digit, or with the decimal character followed by a digit.
        if(!sortTable.isDigit(c) && (!sortTable.areEquivalent(c, decChar) || !sortTable.isDigit(charAt(pos + 1))))
            return false;
        int s = 0;
        int i = 0;
        // Leading zeros are skipped so they add nothing to n and do not count toward the 17-digit
        // limit.
        for(; sortTable.areEquivalent(c, '0'); c = charAt(pos))
            pos++;

        long n = sortTable.convertDigit(c);
        if(n >= 0L)
        {
            do
            {
                s++;
                pos++;
                int d;
                if((d = sortTable.convertDigit(c = charAt(pos))) < 0)
                    break;
                if(s < 17)
                    n = n * 10L + d;
                else
                    i++;
            } while(true);
        } else
        {
            n = 0L;
        }
        if(sortTable.areEquivalent(c, decChar))
        {
            int fracStart = pos + 1;
            do
                pos++;
            while(sortTable.isDigit(charAt(pos)));
            int fracEnd;
            // Trailing fraction zeros are trimmed first. Zeros before the first significant digit
            // only shift the scale through i.
            for(fracEnd = pos - 1; fracEnd >= fracStart && sortTable.areEquivalent(charAt(fracEnd), '0'); fracEnd--) ;
            for(; fracStart <= fracEnd && s < 17; i--)
            {
                char frac = charAt(fracStart++);
                if(sortTable.areEquivalent(frac, '0'))
                {
                    if(s != 0)
                    {
                        n *= 10L;
                        s++;
                    }
                } else
                {
                    n = n * 10L + sortTable.convertDigit(frac);
                    s++;
                }
            }

        }
        // The exponent needs at least one digit after an optional sign, and its value is added to
        // the scale.
        if(sortTable.areEquivalent(c = charAt(pos), 'E'))
        {
            pos++;
            char ec = charAt(pos);
            boolean negExp = sortTable.areEquivalent(ec, '-');
            if(negExp || sortTable.areEquivalent(ec, '+'))
            {
                pos++;
                ec = charAt(pos);
            }
            int xd = sortTable.convertDigit(ec);
            if(xd < 0)
                return false;
            int expVal;
            for(expVal = xd; (xd = sortTable.convertDigit(c = charAt(++pos))) >= 0; expVal = expVal * 10 + xd) ;

            if(negExp)
                expVal = -expVal;
            i += expVal;
        }
        // A letter, a second decimal character, '!', '\' or ':' right after the number makes the
        // parse fail, so the number is not read off the front of a longer token.
        if(sortTable.isLetter(c) || sortTable.areEquivalent(c, decChar) || sortTable.areEquivalent(c, '!') || sortTable.areEquivalent(c, '\\') || sortTable.areEquivalent(c, ':'))
            return false;
        // Only finite results are accepted.
        parsedValue = Numeric.scaleByPow10(negate ? -n : n, i);
        if(parsedValue > Double.NEGATIVE_INFINITY && (parsedValue < Double.POSITIVE_INFINITY || 0 != 0))
        {
            this.pos = pos;
            return true;
        }
        return false;
    }

    /**
     * Reads hexadecimal digits through endUpdate, not decimal ones. pos is restored when none are
     * found or the value falls outside min to max.
     */
    public boolean parseIntInRange(int min, int max)
    {
        int savePos = pos;
        if(!endUpdate(-1) || intValue < min || intValue > max)
        {
            pos = savePos;
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Reads decimal digits with an optional sign; if no digit follows, pos returns to where it
     * was, sign included. The terminating character is pushed back unless the input ran out.
     */
    public boolean parseInteger()
    {
        int pos = this.pos;
        char c = nextChar();
        boolean neg = sortTable.areEquivalent(c, '-');
        if(neg)
            c = nextChar();
        else
        if(sortTable.areEquivalent(c, '+'))
            c = nextChar();
        intValue = sortTable.convertDigit(c);
        if(intValue < 0)
        {
            this.pos = pos;
            return false;
        }
        int d;
        while((d = sortTable.convertDigit(c = nextChar())) >= 0)
            intValue = intValue * 10 + d;
        if(c != 0)
            this.pos--;
        if(neg)
            intValue = -intValue;
        return true;
    }

    public boolean parseIntegerInRange(int min, int max)
    {
        int savePos = pos;
        if(!parseInteger() || intValue < min || intValue > max)
        {
            pos = savePos;
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Stores the length of the run in matchCount, and returns false on an empty run.
     */
    public boolean skipMatching(char c)
    {
        int start;
        for(start = pos; pos < limit && sortTable.areEquivalent(buffer[pos], c); pos++) ;
        matchCount = pos - start;
        if(matchCount <= 0)
            return false;
        else
            return true;
    }

    /**
     * Fails when the value does not fit a short; for example 40000 becomes -25536. pos stays after
     * the digits in that case.
     */
    public boolean parseShort()
    {
        return parseInteger() && (shortValue = (short)intValue) == intValue;
    }

    /**
     * Skips spaces and ideographic spaces (U+3000) only; tabs stay.
     */
    public void skipSpaces()
    {
        for(; pos < limit && (buffer[pos] == ' ' || buffer[pos] == '\u3000'); pos++) ;
    }

    /**
     * An empty word never matches. matchStart records where the match began, so restoreMark can
     * undo it.
     */
    public boolean matchString(String word)
    {
        int occupied = word.length();
        if(occupied == 0 || pos + occupied > limit)
            return false;
        for(int j = 0; j < occupied; j++)
            if(!sortTable.areEquivalent(word.charAt(j), buffer[pos + j]))
                return false;

        matchStart = pos;
        pos += occupied;
        return true;
    }

    /**
     * Adds a boundary rule to matchString. The match is refused when both the word's last
     * character and the character after the match are digits, letters or '_', so "AM" does not
     * match at the start of "AMT". At the end of input the following char is '\0', which passes.
     */
    public boolean matchWord(String word)
    {
label0:
        {
            int occupied;
label1:
            {
                occupied = word.length();
                if(occupied == 0 || pos + occupied > limit)
                    return false;
                char c = peekAt(occupied);
                if((sortTable.isDigit(c) || sortTable.isLetter(c) || sortTable.areEquivalent(c, '_') || 0 != 0) && ((sortTable.isDigit(c = word.charAt(occupied - 1)) || sortTable.isLetter(c) || sortTable.areEquivalent(c, '_') || 0 != 0)))
                    break label0;
                for(int i = 0; i < occupied; i++)
                    if(!sortTable.areEquivalent(word.charAt(i), buffer[pos + i]))
                        break label1;

                matchStart = pos;
                pos += occupied;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Shifts pos by offset, clamped so pos cannot go below 0, before matching. On success pos ends
     * after the word; on failure the shift is undone.
     */
    public boolean matchStringOffset(String word, int offset)
    {
        if(pos + offset < 0)
            offset = -pos;
        pos += offset;
        if(matchWord(word))
        {
            return true;
        } else
        {
            pos -= offset;
            return false;
        }
    }

    /**
     * Also skips tabs and line breaks, unlike skipSpaces.
     */
    public void skipWhitespace()
    {
        while(pos < limit) 
        {
            char c = buffer[pos];
            if(c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\u3000' || 0 != 0 || false)
                pos++;
            else
                break;
        }
    }

    /**
     * Shares the other parser's array. reusable is cleared so that a later setString on this
     * parser does not overwrite that shared array.
     */
    public void copyFrom(TextParser other)
    {
        buffer = other.buffer;
        pos = other.pos;
        limit = other.limit;
        reusable = false;
    }

    /**
     * Compares the remaining parts from the last character backwards. The lengths must be equal,
     * and two empty remainders match.
     */
    public boolean sameRemaining(TextParser other)
    {
        int offset = limit - pos;
        if(offset == other.limit - other.pos)
            do
            {
                if(offset-- == 0)
                    return true;
            } while(sortTable.areEquivalent(buffer[pos + offset], other.buffer[other.pos + offset]));
        return false;
    }

    /**
     * Succeeds only when the token makes up the whole remaining input; otherwise a successful word
     * match is undone through restoreMark.
     */
    public boolean matchToken(String token)
    {
        boolean matchResult = matchWord(token);
        if(matchResult && pos < limit)
        {
            matchResult = false;
            restoreMark();
        }
        return matchResult;
    }

    /**
     * Returns an absolute index into buffer, not one relative to pos.
     */
    public int indexOf(char c)
    {
        for(int i = pos; i < limit; i++)
            if(sortTable.areEquivalent(buffer[i], c))
                return i;

        return -1;
    }

    /**
     * position is absolute; '\0' outside 0 to limit is the end sentinel the parsers rely on.
     */
    public char charAt(int position)
    {
        if(position < 0 || position >= limit)
            return '\0';
        else
            return buffer[position];
    }

    /**
     * Like charAt, but relative to pos.
     */
    public char peekAt(int offset)
    {
        int target = offset + pos;
        if(target < 0 || target >= limit)
            return '\0';
        else
            return buffer[target];
    }

    public char nextChar()
    {
        if(pos < limit)
            return buffer[pos++];
        else
            return '\0';
    }

    public char peekChar()
    {
        if(pos < limit)
            return buffer[pos];
        else
            return '\0';
    }

    public int remaining()
    {
        return limit - pos;
    }

    public int digitsLeft()
    {
        return remaining();
    }

    /**
     * from is an absolute index and is not checked against pos or limit.
     */
    public String substring(int from, int len)
    {
        return new String(buffer, from, len);
    }

    /**
     * limit comes from the buffer's count, not from the array length.
     */
    public TextParser useBuffer(CharBuffer buf)
    {
        reusable = false;
        buffer = buf.chars;
        pos = 0;
        limit = buf.count;
        return this;
    }

    /**
     * Copies into the existing array only when it is this parser's own and large enough. Otherwise
     * it takes a fresh array and marks it as its own.
     */
    public void setString(String str)
    {
        int len = str.length();
        if(reusable && buffer.length >= len)
        {
            pos = 0;
            limit = len;
            str.getChars(0, len, buffer, 0);
        } else
        {
            setChars(str.toCharArray(), 0, str.length());
            reusable = true;
        }
    }

    /**
     * pos starts at start while limit is len itself, so len serves as the end index in data.
     */
    public void setChars(char data[], int start, int len)
    {
        reusable = false;
        buffer = data;
        pos = start;
        limit = len;
    }

    /**
     * Returns the first character after the run of equivalent characters starting at pos, without
     * moving pos. Returns '\0' when the run reaches limit.
     */
    public char nextDifferentChar()
    {
        int i = pos;
        while(++i < limit && sortTable.areEquivalent(buffer[i], buffer[i - 1])) ;
        if(i < limit)
            return buffer[i];
        else
            return '\0';
    }

    public char adjacentChar()
    {
        return nextDifferentChar();
    }

    public void rewind()
    {
        pos = 0;
    }

    /**
     * No bounds check; reads beyond limit then return '\0'.
     */
    public void skip(int offset)
    {
        pos += offset;
    }

    public String toString()
    {
        return new String(buffer, pos, limit - pos);
    }

    public void restoreMark()
    {
        pos = matchStart;
    }

    public int matchCount;
    public char buffer[];
    public TextCursor savedState;
    public int pos;
    public int limit;
    public int matchStart;
    public SortTableBase sortTable;
    public double parsedValue;
    public int intValue;
    public short shortValue;
    /**
     * True only while buffer is an array made by setString, the one case in which setString may
     * overwrite it.
     */
    boolean reusable;

}
