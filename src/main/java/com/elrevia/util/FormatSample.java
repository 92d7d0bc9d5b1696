/*
 * Holds one cell-style value as a type tag, a double and an optional text buffer, and converts it
 * between forms: display text, numbers, tolerant comparisons and parsed input. The type byte
 * decides which of number and text is meaningful; number carries the numeric value, 0 or 1 for
 * booleans, or an internal error code for errors. Parsing flows from parseText, which borrows a
 * TextParser from the Group, into parseNumber, which writes type and number on success and may
 * report a display format id through dateCode[0]. Error codes move between the internal ERROR__
 * values, the XLS_ERROR__ values and localized messages through endUpdate, indexToCode and
 * getErrorMessage.
 */
package com.elrevia.util;

import com.f1j.math.Numeric;

import java.io.Serializable;

public class FormatSample extends Obj
    implements ParseConstants, Serializable
{
    /**
     * Shared instance that the static block below turns into the number zero; since it is public
     * and mutable, any change to it is seen by every user of ZERO.
     */
    public static final FormatSample ZERO = new FormatSample();

    // Data core.  This is just the serialized form.
    //
    public double number;               // the value
    /**
     * Several methods test the raw numbers 0 to 4 instead of the TYPE_ constants, so those values
     * must stay as they are.
     */
    public byte type;                   // one of the TYPE_ values
    /**
     * Only read when type is TYPE_TEXT; setters for other types leave the old buffer here, and
     * setText, initText, setTextSafe and asText reuse it instead of allocating.
     */
    public TextBuffer text;             // the value, if a string (only)


    /**
     * Runs after ZERO is built; a fresh FormatSample has type 0 (empty), so without this step ZERO
     * would be empty rather than the number 0.
     */
    static
    {
        ZERO.setZero();
    }

    /**
     * Leaves all fields at their defaults: type 0 (TYPE_EMPTY), number 0.0 and text null.
     */
    public FormatSample()
    {
    }

    /**
     * Appends the display form without clearing appenderText first; formatTo does the clearing. An
     * unknown type appends nothing.
     */
    public void appendTo(CharBuffer appenderText, Group group, final BorderFormat sp)
    {
        switch (type)
        {
            case 0: // empty
                break;

            case 1: // number
                group.formatNumber( number, appenderText, sp.decimalSep );
                break;

            case 2: // text
                appenderText.appendBuffer( this.text );
                break;

            case 3: // boolean
                // Any nonzero number counts as TRUE here, not only 1.0.
                final boolean truth = (number != 0.0);

                // isDeferred is false in this class; when an override returns true the value is
                // written as the digit 1 or 0 instead of the text chosen through the Group.
                if (!this.isDeferred())
                {
                    appenderText.appendSelected(truth, group);
                }
                else
                {
                    appenderText.appendString( truth? "1" : "0" );
                }
                break;

            case 4: // error
                // number holds an internal ERROR__ code here; getErrorMessage gives a generic
                // message for any code it does not know.
                String message = FormatSample.getErrorMessage( (short) number, group, sp.m_lcidUI );
                appenderText.appendString( message );
                break;
        }
    }

    /**
     * Coerces in place and returns whether a numeric value resulted. Booleans and empties only
     * change the tag and keep their number, which is 0 for an empty made by clear or setEmpty.
     * Text goes through parseText, which on success sets type and number itself, so 12.5% becomes
     * 0.125. On failure an existing error keeps its code and any other value becomes ERROR__VALUE
     * (3).
     */
    public boolean convertToNumber( Group group )
    {
        if (this.type == 1)     // already a number
        {
            return true;
        }

        if (this.type == 3 || this.type == 0)   // boolean or empty
        {
            this.type = 1;
            return true;
        }

        if ((this.type == 2) && this.parseText(group, text, null))
        {
            return true;
        }

        if (this.type != 4)    // not already an error?
        {
            this.setError( (short) 3 );     // set to value error
        }

        return false;
    }

    /**
     * Unlike setEmpty this also drops the text buffer, so the next text setter allocates a fresh
     * one.
     */
    public void clear()
    {
        this.text = null;
        this.type = 0;
        this.number = 0;
    }

    /**
     * Non-sort comparison: empty equals zero and empty text, and numEmptyZero is passed as true to
     * text comparison.
     */
    public int compareValues( Group group, FormatSample that )
    {
        return this.compareValues( group, that, false, true );
    }

    /**
     * Returns -1, 0 or 1. Numbers compare with a relative tolerance, so nearly equal doubles count
     * as equal. Without sortOrder, empty compares as zero against a number and as empty text
     * against a string; with sortOrder, empty sorts after every other type. Booleans and errors
     * compare by number; any other mix falls to ordering by type tag, so the number 5 against any
     * text gives -1.
     */
    public int compareValues( Group group, FormatSample that, final boolean sortOrder,
                                                              final boolean numEmptyZero )
    {
        double difference, margin;      // for doing comparisons

        // Compare values of same type
        //
        if (this.type == 1)            // both values are numeric
        {
            if (that.type == 1)
            {
                if (this.number == that.number)
                {
                    return 0;   // equal
                }

                if (this.number < that.number)
                {
                    difference = that.number - this.number;
                    // The margin is 2.5e-16 times this.number, and beyond plus or minus
                    // 3.9999999999999956E14 a fixed 0.0999999999999999 of matching sign. For 1.0
                    // against the next double above it the difference is about 2.22e-16, under the
                    // margin of 2.5e-16, so the result is 0.
                    margin = (this.number >= -3.9999999999999956E14)
                        ? ((this.number <= 3.9999999999999956E14) ? this.number * 2.5e-16 : 0.0999999999999999)
                        : -0.0999999999999999;

                    // margin is negative whenever this.number is, so only its magnitude is tested;
                    // both branches take it from the left-hand value.
                    return (difference > (margin < 0.0 ? -margin : margin)) ? -1 : 0;
                }
                else
                {
                    difference = this.number - that.number;
                    margin = (this.number >= -3.9999999999999956E14)
                        ? ((this.number <= 3.9999999999999956E14) ? this.number * 2.5e-16 : 0.0999999999999999)
                        : -0.0999999999999999;

                    return (difference > (margin < 0.0 ? -margin : margin)) ? 1 : 0;
                }
            }
            else if (that.type == 0)    // empty
            {
                // in a sort, empty cells appear at the end
                //
                if (sortOrder) { return -1; }

                // This block is a duplicate of the code above.
                //
                if (this.number == 0)
                {
                    return 0;   // equal
                }

                // Against empty the difference is |this.number|, which always exceeds the margin
                // for a nonzero value, so the result is just the sign: -3 against empty gives -1.
                if (this.number < 0.0)
                {
                    difference = -(this.number);
                    margin = (this.number >= -3.9999999999999956E14)
                        ? ((this.number <= 3.9999999999999956E14) ? this.number * 2.5e-16 : 0.0999999999999999)
                        : -0.0999999999999999;

                    return (difference > (margin < 0.0 ? -margin : margin)) ? -1 : 0;
                }
                else
                {
                    difference = this.number;
                    margin = (this.number >= -3.9999999999999956E14)
                        ? ((this.number <= 3.9999999999999956E14) ? this.number * 2.5e-16 : 0.0999999999999999)
                        : -0.0999999999999999;

                    return (difference > (margin < 0.0 ? -margin : margin)) ? 1 : 0;
                }
            }
        }
        else if (that.type == 1)        // other values is numeric
        {
            // With empty on the left the result has the opposite sign of that.number; subtracting
            // from 0 does not change the test.
            if (this.type == 0)   // empty?
            {
                if (sortOrder) { return 1; }

                // This block is a duplicate of the code above.
                if (that.number > 0)
                {
                    return ((that.number - 0) > 0) ? -1 : 0;
                }
                else if (that.number < 0)
                {
                    return ((0 - that.number) > 0) ? 1 : 0;
                }
                else // that.number == 0
                {
                    return 0;
                }
            }
        }

        // Compare values which are not both numeric.
        //
        else if (this.type == 2) // lhs is a string
        {
                // Text against number, boolean or error returns nothing here and falls through to
                // tag order below.
                if (that.type == 2)
                {
                    return this.text.compareWith(group, that.text, numEmptyZero);
                }
                else if (that.type == 0) // empty
                {
                    if (sortOrder) { return -1; }

                    // Outside sortOrder, empty equals empty text and is less than any text that
                    // has characters.
                    if (this.text.count > 0)
                    {
                        return 1;
                    }
                    return 0;
                }
        }
        else // lhs is empty, boolean or error
        {
            if (that.type == 2) // rhs is string
            {
                // Mirror of the string-versus-empty case, so the signs are reversed.
                if (this.type == 0) // lhs is empty
                {
                    if (sortOrder) { return 1; }

                    if (that.text.count > 0)
                    {
                        return -1;
                    }
                    return 0;
                }
            }
            else if ((this.type == 3) && (that.type == 3))        // boolean?
            {
                // Booleans hold 0 or 1, so FALSE sorts before TRUE.
                if (this.number < that.number) { return -1; }
                if (this.number > that.number) { return 1; }
                return 0;
            }
            else if ((this.type == 4) && (that.type == 4))        // error?
            {
                // Errors order by their internal code.
                if (this.number < that.number) { return -1; }
                if (this.number > that.number) { return 1; }
                return 0;
            }

            // Reached for mixes such as empty against boolean or error: a sort puts empties last,
            // while without sortOrder the tag order below puts empty first.
            if (sortOrder)
            {
                if (this.type == 0)     // blanks sort last
                {
                    return (that.type == 0) ? 0 : 1;
                }
                else if (that.type == 0)
                {
                    return -1;
                }
            }
        }

        // Fallback for unlike types: the TYPE_ constant values themselves decide the order.
        if (this.type < that.type) { return -1; }
        if (this.type > that.type) { return 1; }
        return 0;
    }

    /**
     * A null Group is passed down, including to text comparison; a non-FormatSample argument
     * throws ClassCastException at the cast.
     */
    public int compare(Obj other)
    {
        return this.compareValues(null, (FormatSample) other );
    }

    public int compareWith(FormatSample that)
    {
        return this.compareValues(null, that, false, true);
    }

    // Inherited
    //
    public void copy(Obj that, CopyInfo ci) throws F1Exception
    {
        // ci is not used; a non-FormatSample argument throws ClassCastException.
        this.assignFrom( (FormatSample) that );
    }

    // This forced assignment with no casts or tests
    //
    public final void assignFrom(FormatSample that)
    {
        // Only the field the new type uses is copied: a text copy leaves this.number alone, and a
        // non-text copy leaves this.text as it was.
        this.type = that.type;
        if (this.type != TYPE_TEXT)
        {
            this.number = that.number;
        }
        else
        {
            if (this.text != null)
            {
                this.text.copyFrom( that.text );
            }
            else
            {
                this.text = new TextBuffer( that.text );
            }
        }
    }

    /**
     * Maps an XLS error value to the internal ERROR__ code; any value not listed, including
     * XLS_ERROR__NA, becomes ERROR__NA. For example 0x07 gives ERROR__DIV0 (2).
     */
    public static short endUpdate(final int otherCode)
    {
        int result;

        switch (otherCode)
        {
            case XLS_ERROR__NULL:                   // 0
                result = ERROR__NULL;
                break;

            case XLS_ERROR__DIV0:                   // 7
                result = ERROR__DIV0;
                break;

            case XLS_ERROR__VALUE:                  // 15
                result = ERROR__VALUE;
                break;

            case XLS_ERROR__REF:                    // 23
                result = ERROR__REF;
                break;

            case XLS_ERROR__NAME:                   // 29
                result = ERROR__NAME;
                break;

            case XLS_ERROR__NUM:                    // 36
                result = ERROR__NUM;
                break;

            case XLS_ERROR__NA:                     // 42
            default:
                result = ERROR__NA;
                break;
        }
        return (short) result;
    }

    /**
     * Inverse of endUpdate. ERROR__NA, ERROR__LENGTH (8) and any unknown code all give
     * XLS_ERROR__NA, so LENGTH comes back from a round trip as ERROR__NA.
     */
    public static short indexToCode(final short idx)
    {
        int result;

        switch (idx)
        {
            case 1:
                result = XLS_ERROR__NULL;
                break;

            case 2:
                result = XLS_ERROR__DIV0;
                break;

            case 3:
                result = XLS_ERROR__VALUE;
                break;

            case 4:
                result = XLS_ERROR__REF;
                break;

            case 5:
                result = XLS_ERROR__NAME;
                break;

            case 6:
                result = XLS_ERROR__NUM;
                break;

            default:
            case 7:
            case 8:
                result = XLS_ERROR__NA;
                break;
        }

        return (short) result;
    }

    /**
     * Works on group.buffer, a scratch sample held by the Group, so this value itself is left as
     * is but the buffer's previous contents are overwritten. Anything that does not convert, such
     * as an error or text that fails to parse, yields 0.0.
     */
    public double evaluate(Group group)
    {
        FormatSample sample = group.buffer;
        sample.assignFrom( this );
        return sample.convertToNumber( group )
            ? sample.number
            : 0.0
        ;
    }

    /**
     * Exact equality with no tolerance, unlike compareValues: text compares by content and every
     * other type by number, so two errors match only with the same code.
     */
    public boolean sameAs(FormatSample that)
    {
        if (this.type != that.type) { return false; }

        if (this.type == TYPE_TEXT)
        {
            return this.text.contentEquals(that.text);
        }
        else
        {
            if (this.number != that.number) { return false; }
        }
        return true;
    }

    /**
     * Only the double is written; the type is not stored, and readBytes restores the value as
     * TYPE_NUMBER.
     */
    public void writeBytes(byte[] buf, int pos)
    {
        Numeric.writeDouble(this.number, buf, pos);
    }

    /**
     * A text value returns its own buffer. Other types format into the leftover text buffer,
     * overwriting it, or into a new buffer that is returned but not kept; the type does not
     * change.
     */
    public TextBuffer asText(Group group)
    {
        TextBuffer result = this.text;

        if (result == null)
        {
            result = new TextBuffer();
        }
        if (this.type != TYPE_TEXT)
        {
            this.formatTo( result, group );
        }
        return result;
    }

    /**
     * Meaningful only for TYPE_ERROR, where number holds the internal code.
     */
    public short getErrorCode()
    {
        return (short) this.number;
    }

    /**
     * Tries codes 1 to 8, including ERROR__LENGTH, against the default locale's messages with no
     * Group, and stores the first code whose message cp.matchWord accepts. parseNumber instead
     * matches only codes 1 to 7 in the Group's locale.
     */
    public boolean matchErrorCode(TextParser cp)
    {
        for (short code = 1; code < 9; code++)
        {
            String errorText = FormatSample.getErrorMessage( code, null, LocaleUtil.factory.defaultLcid() );
            if (cp.matchWord(errorText))
            {
                this.setError(code);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the XLS value for the stored internal code through indexToCode, so a stored
     * ERROR__DIV0 (2) gives 0x07.
     */
    public short getErrorIndex()
    {
        return indexToCode( (short) number );
    }

    /**
     * A value whose getFormat returns a CellStyle formats through it; otherwise the buffer is cast
     * to TextBuffer for the general form, so a buffer of another class throws ClassCastException
     * here. getFormat returns null in this class.
     */
    public boolean writeTo(ResettableCharBuffer appenderText, Group group)
    {
        CellStyle format = this.getFormat();
        if (format != null)
        {
            return format.formatValue(group, this, appenderText);
        }
        this.formatTo( (TextBuffer) appenderText, group );
        return true;
    }

    /**
     * Into a buffer that takes formatted text, formatting goes through the value's format, as in
     * writeTo; into a plain buffer it is the general form.
     */
    public boolean formatTo(ResettableCharBuffer appenderText, Group group)
    {
        return this.writeTo(appenderText, group);
    }

    /**
     * Tests number whatever the type, so for text it reads whatever number was left behind.
     */
    public boolean isNonZero()
    {
        final boolean truth = (this.number != 0);
        return truth;
    }

    /**
     * Numbers and booleans test number directly; everything else goes through evaluate, so text is
     * parsed first, and errors, empties and unparsable text give false.
     */
    public boolean isTrue(Group group)
    {
        if ((this.type == 3) || (this.type == 1))
        {
            final boolean truth = (this.number != 0);
            return truth;
        }
        return (this.evaluate(group) != 0.0);
    }

    public double getNumber()
    {
        return this.number;
    }

    /**
     * Skips the scratch copy in evaluate only for a number; a boolean still goes through evaluate
     * and gives 0 or 1.
     */
    public double getNumeric(Group group)
    {
        if (this.type == 1)
        {
            return this.number;
        }
        return this.evaluate(group);
    }

    /**
     * Packs a number into dst[0] when nothing is lost and returns false otherwise, leaving dst
     * untouched for every non-number. It tries the upper 32 bits of the double, whose two lowest
     * bits are then 0, and then a whole number shifted left by 2 with bit 1 set. For 1.5, whose
     * bits are 0x3FF8000000000000, the first gives 0x3FF80000; 0.1 fits neither, since (int) 0.1
     * is 0 and 2 >> 2 is 0, not 0.1.
     */
    public boolean encodeAsInts(int[] dst)
    {
        if (this.type == TYPE_NUMBER)
        {
            // Check whether the value is held entirely in the upper bits,
            // i.e. the lower 34 bits are all 0's
            //
            final long longBits = Double.doubleToLongBits(this.number);
            if ((longBits & 0x3ffffffffL) == 0)
            {
                dst[0] = (int) (longBits >>> 32);   // shift right logical to extend 0-bits into msb
                return true;
            }
            // Use the double as a Real but adjust the precision to +/- 30 bits.
            //
            // The cast to int rounds towards 0.
            //
            final int num = (int) this.number;
            // OR-ing in the sign bit keeps a negative number negative after the shift; the
            // round-trip test below rejects values that were not whole or lost high bits in the
            // shift.
            final int value = (num << 2 | 0x02) | (num & 0x80000000);
            //
            if ((value >> 2) == this.number)
            {
                dst[0] = value;
                return true;
            }
        }

        return false;
    }

    /**
     * Clears out first and appends with the Group's current format info, so out ends up holding
     * exactly the display text.
     */
    public void formatTo(CharBuffer out, Group group)
    {
        out.clear();
        BorderFormat sp = group.getFormatInfo();
        this.appendTo(out, group, sp);
    }

    /**
     * Maps an internal ERROR__ code to a resource key and returns that entry's plain text for the
     * Group and lcid; ERROR__LENGTH and any unknown code each have a fixed entry of their own.
     */
    public static String getErrorMessage(short errorCode, Group group, final int lcid)
    {
        int key;
        //
        switch (errorCode)
        {
            case ERROR__NULL:
                key = 36;
                break;

            case ERROR__DIV0:
                key = 37;
                break;

            case ERROR__VALUE:
                key = 38;
                break;

            case ERROR__REF:
                key = 39;
                break;

            case ERROR__NAME:
                key = 40;
                break;

            case ERROR__NUM:
                key = 41;
                break;

            case ERROR__NA:
                key = 42;
                break;

            case ERROR__LENGTH:
                return Resources.getResources(group, lcid).getPlainText(147);

            default:
                return Resources.getResources(group, lcid).getPlainText(148);
        }

        return com.f1j.util.pvt.Resources.getResources(group, lcid).getPlainText(key);
    }

    /**
     * This could be overridden to provide a specific visual format that could then be used when
     * converting a value back into displayable text.
     *
     * @return the format, or null if there is none
     */
    public CellStyle getFormat()
    {
        return null;
    }

    /**
     * Determines if the internal type of this object is <code>TYPE_EMPTY</code>
     * @return true if this object is <code>TYPE_EMPTY</code>
     */
    public final boolean isEmpty()
    {
        return (this.type == TYPE_EMPTY);
    }

    /**
     * Determines if the internal type of this object is <code>TYPE_BOOLEAN</code>
     * @return true if this object is <code>TYPE_BOOLEAN</code>
     */
    public final boolean isLogical()
    {
        return (this.type == TYPE_BOOLEAN);
    }

    /**
     * Determines whether the value has not been evaluated yet.
     *
     * @return true if this object represents an as yet unevaluated value.
     */
    public boolean isDeferred()
    {
        return false;
    }

    /**
     * Determines if the internal type of this object is <code>TYPE_NUMBER</code>
     * @return true if this object is <code>TYPE_NUMBER</code>
     */
    public final boolean isNumber()
    {
        return (this.type == TYPE_NUMBER);
    }

    /**
     * Determines if the internal type of this object is <code>TYPE_TEXT</code>
     * @return true if this object is <code>TYPE_TEXT</code>
     */
    public final boolean isText()
    {
        return (this.type == TYPE_TEXT);
    }

    /**
     * returns whether the number is not 0; the content of a string is compared
     * against the "TRUE" literal
     * @param group the global object
     * @param strict not used
     * @return the calculated truth
     */
    public final boolean isTruthy(final Group group, final boolean strict)
    {
        if ((this.type == TYPE_BOOLEAN) || (this.type == TYPE_NUMBER))
        {
            final boolean truth = (this.number != 0);
            return truth;
        }
        // Text is true only when its content equals group.defaultTitle, the token parseNumber
        // turns into a boolean 1; empty and error are false.
        if (this.type == TYPE_TEXT)
        {
            final boolean result = this.text.contentEquals(group.defaultTitle);
            return result;
        }
        return false;
    }

    /**
     * Prepares an empty text value for the caller to fill, reusing the existing buffer or
     * allocating one with the given capacity; number keeps its old value.
     */
    public TextBuffer initText(int capacity)
    {
        if (this.text == null)
        {
            this.text = new TextBuffer(capacity);
        }
        else
        {
            this.text.clear();
        }

        this.type = TYPE_TEXT;
        return this.text;
    }

    /**
     * Tries, in order, a plain or decorated number, the Group's TRUE and FALSE tokens, an error
     * message starting with '#', a mixed fraction and a date. On success it sets type and number
     * and returns true; on failure it returns false with this value unchanged. When dateCode is
     * not null it receives the FMT_ id the text implies, such as FMT_PERCENT for 50%.
     */
    private boolean parseNumber(Group group, TextParser cp, short[] dateCode)
    {
        int lcidFormat = group.getFormatLcid();
        int lcid = group.getLcid();

        // sp supplies the decimal separator, the currency string literal and currencySym, which is
        // tested below as a separator between digit groups.
        final BorderFormat sp = LocaleUtil.factory.createFormat(group, lcidFormat, lcid);

        final SortTableBase st = cp.sortTable;
        // buf is the Group's char buffer, cleared here and filled with a normalized copy of the
        // digits; numberParser is borrowed from the Group and returned in the finally block.
        final TextBuffer buf = group.charBuffer;

        final TextParser numberParser = group.allocRef();

        try
        {
            boolean seenDecimalSep;

            // "(" and ")" indicates negativity
            //
            int format = FMT_NUMBER;
            // sign keeps the first '+', '-' or '(' seen, before or after a leading currency
            // literal; '-' and '(' both make the value negative.
            char sign = 0;

            buf.clear();
            final int originalPos = cp.pos;

            cp.skipSpaces();
            char ch = cp.nextChar();

            if (st.containsEquivalent("+-(", ch))
            {
                sign = ch;
                ch = cp.nextChar();
            }

            // A currency literal before the digits sets FMT_DOLLAR, and a sign may still follow
            // it.
            if (cp.matchStringOffset(sp.literal, -1))
            {
                format = FMT_DOLLAR;
                ch = cp.nextChar();
            }
            if (sign == 0 && st.containsEquivalent("+-(", ch))
            {
                sign = ch;
                ch = cp.nextChar();
            }

            // Entered only when the text starts, after any sign and currency literal, with a digit
            // or decimal separator. Each pass builds the number in buf and then checks what
            // follows it; a continue comes back to this test with the character that ended the
            // pass.
            while
            (
                st.isDigit(ch)
                ||
                st.areEquivalent( ch, sp.decimalSep )
            )
            {
                // A negative sign is written into buf so parseDecimal sees it; a '(' must be
                // closed by ')' later.
                if (st.areEquivalent( sign, '-' ) || st.areEquivalent( sign, '(' ))
                {
                    buf.appendChar( '-' );
                }

                seenDecimalSep = false;
                boolean seenCurrencyGroup = false;

                while (ch != 0)
                {
                    if (!st.isDigit(ch))
                    {
                        // Only the first decimal separator is taken; a second one ends the digits.
                        if (st.areEquivalent( ch, sp.decimalSep ) && !seenDecimalSep)
                        {
                            seenDecimalSep = true;
                        }
                        else
                        {
                            // A group separator counts only with a digit just before it and three
                            // digits after it; those three digits are appended and the separator
                            // dropped, so grouped thousands reach buf as plain digits.
                            if (   st.areEquivalent( ch, sp.currencySym )
                                    && st.isDigit(cp.peekAt(-2))
                                    && st.isDigit(cp.peekAt(0))
                                    && st.isDigit(cp.peekAt(1))
                                    && st.isDigit(cp.peekAt(2))
                                )
                            {
                                seenCurrencyGroup = true;
                                buf.appendChars(cp, 3);
                                ch = cp.nextChar();
                                continue;
                            }

                            // Any other non-digit ends the number, except an exponent marker.
                            if (!st.areEquivalent( ch, 'E' ))                 // bad digit, so exit
                            {
                                break;
                            }

                            // exponent format
                            if (format != FMT_NUMBER)
                            {
                                return false;
                            }
                            format = FMT_EXPO;

                            buf.appendChar( ch );
                            ch = cp.nextChar();     // + or -
                            if (st.areEquivalent( ch, '+' ) || st.areEquivalent( ch, '-' ))
                            {
                                buf.appendChar( ch );
                                ch = cp.nextChar();
                            }
                            continue;               // this allows digits following the separator
                        }
                    }
                    buf.appendChar( ch );               // put in digits
                    ch = cp.nextChar();
                } // inner loop

                numberParser.useBuffer(buf);

                // buf must parse as a decimal with nothing left over.
                boolean isParsed
                    =
                (numberParser.parseDecimal( sp.decimalSep ))
                    &&
                (numberParser.nextChar() == 0);

                if (!isParsed)
                {
                    continue;
                }

                // Check for end
                // Peel off trailing parens
                //
                if (st.areEquivalent( sign, '(' ) && st.areEquivalent( ch, ')' ))    // explicit negative
                {
                    ch = cp.nextChar();
                    sign = 0;
                }

                // A % suffix or a trailing currency symbol sets the format.
                //
                if (st.areEquivalent( ch, '%' ))                 // % suffix
                {
                    if (format != FMT_NUMBER)
                    {
                        return false;
                    }
                    format = FMT_PERCENT;

                    if (seenDecimalSep)
                    {
                        format = FMT_PERCENT_DEC;
                    }

                    ch = cp.nextChar();
                    numberParser.parsedValue /= 100.0;      // Remove % suffix
                }
                else if (cp.matchStringOffset(sp.literal, -1))
                {
                    if (format != FMT_NUMBER)
                    {
                        return false;
                    }
                    format = FMT_DOLLAR;
                    ch = cp.nextChar();
                }

                // Check for balanced parens
                if (st.areEquivalent( sign, '(' ))
                {
                    if (!st.areEquivalent( ch, ')' ))
                    {
                        return false;
                    }
                    ch = cp.nextChar();
                }

                // Check if we pushed back past end
                //
                if (ch != 0)
                {
                    cp.retreat();
                }

                cp.skipSpaces();
                if (cp.nextChar() != 0)
                {
                    continue;
                }

                // Figure format from test leftovers
                //
                if (seenDecimalSep && (format == FMT_DOLLAR))
                {
                    format = FMT_DECIMAL;
                }
                else if (seenCurrencyGroup && (format == FMT_NUMBER))
                {
                    format = (seenDecimalSep)
                        ? FMT_GROUPED_DEC
                        : FMT_GROUPED
                    ;
                }

                // A plain number leaves dateCode untouched.
                if ((format != FMT_NUMBER) && dateCode != null)
                {
                    dateCode[0] = (short) format;
                }

                final double parsedValue = numberParser.parsedValue;

                this.type = 1;
                this.number = parsedValue;
                return true;
            } // while check for number


            //
            // Check for true or false
            //
            cp.pos = originalPos;
            // The boolean tokens come from the Group: defaultTitle gives TRUE (1.0) and
            // defaultName gives FALSE (0.0).
            if (cp.matchToken(group.defaultTitle))
            {
                this.type = TYPE_BOOLEAN;
                this.number = 1.0;
                return true;
            }

            if (cp.matchToken(group.defaultName))
            {
                this.type = TYPE_BOOLEAN;
                this.number = 0.0;
                return true;
            }

            // Messages are matched in the Group's locale for codes 1 to 7; ERROR__LENGTH (8) is
            // skipped, so its message never parses back into an error here.
            if (st.areEquivalent(cp.peekChar(), '#'))      // test for error
            {
                for (short i = 1; i < 9; i++)
                {
                    if (i != 8)
                    {
                        String errorText = FormatSample.getErrorMessage( i, group, group.getLcid() );

                        if (cp.matchToken(errorText))
                        {
                            this.setError(i);
                            return true;
                        }
                    }
                }
            }

            // Look for a mixed number "X X/X"
            //
            cp.skipSpaces();
            // Mixed number such as 3 1/4: the shape is first checked by skipping the whole part, a
            // space or U+3000, the numerator, '/', the denominator and the end of text, and only
            // then are the three parts parsed from their saved positions.
            final int startPos = cp.pos;
            if (cp.skipDigits())
            {
                final char separatorChar = cp.nextChar();
                if (separatorChar == ' ' || separatorChar == '\u3000')
                {
                    cp.skipSpaces();
                    final int numeratorStartPos = cp.pos;

                    if (cp.skipDigits())
                    {
                        cp.skipSpaces();
                        if (st.areEquivalent(cp.nextChar(), '/'))
                        {
                            cp.skipSpaces();
                            final int denominatorStartPos = cp.pos;

                            if (cp.skipDigits())
                            {
                                cp.skipSpaces();
                                if (cp.nextChar() == 0)
                                {
                                    cp.pos = startPos;
                                    if (cp.parseDecimal(sp.decimalSep))
                                    {
                                        double primary = cp.parsedValue;

                                        // Parse the rest of the numbers combine them to get the result.
                                        //
                                        cp.pos = numeratorStartPos;
                                        if (cp.parseDecimal(sp.decimalSep))
                                        {
                                            double fraction = cp.parsedValue;

                                            cp.pos = denominatorStartPos;
                                            // A zero denominator rejects the whole fraction.
                                            if (cp.parseDecimal(sp.decimalSep) && cp.parsedValue != 0.0)
                                            {
                                                fraction /= cp.parsedValue;

                                                // A negative whole part subtracts the fraction so
                                                // the magnitude grows; 3 1/4 gives 3.25.
                                                if (primary < 0)    // calculate the total number.
                                                {
                                                    primary -= fraction;
                                                }
                                                else
                                                {
                                                    primary += fraction;
                                                }

                                                this.type = TYPE_NUMBER;
                                                this.number = primary;

                                                if (dateCode != null)
                                                {
                                                    // parsedValue still holds the denominator: below 10,
                                                    // as for 1/4, it reports FMT_FRACTION_1DIGIT,
                                                    // otherwise FMT_FRACTION_2DIGIT.
                                                    dateCode[0] = cp.parsedValue < 10.0
                                                        ? (short) FMT_FRACTION_1DIGIT  // single digit
                                                        : (short) FMT_FRACTION_2DIGIT; // double digit
                                                }
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } // processing "X X/X" where X is a digit string of arbitrary length

            // Date parsing starts again from the beginning of the text.
            cp.pos = originalPos;

            // parse dates
            //
            final boolean flag
                =
            group.rangeList.parse( group, cp, dateCode );

            // rangeList keeps the parsed parts in the Group; computeSerial turns them into a
            // serial value, stored here as a plain number.
            if (flag)       // we got a date
            {
                group.rangeList.computeSerial();

                final double parsedValue = group.rangeList.serial;
                this.type = 1;
                this.number = parsedValue;
                return true;
            }
        }
        finally
        {
            // Runs on every exit, including the early false returns, so the borrowed parser always
            // goes back to the Group.
            group.freeRef(numberParser);
        }

        return false;
    }


    /**
     * Reads the double at offset 0 and marks the value a number; text is left as it was.
     */
    public void readBytes(byte[] buf)
    {
        this.number = Numeric.readDouble(buf, 0);
        this.type = TYPE_NUMBER;
    }

    public final void setEmpty()
    {
        this.type = TYPE_EMPTY;
        this.number = 0.0;
    }

    public void setErrorCode(int xls_error_code)
    {
        // Stores the code as given with no mapping; setErrorFromIndex maps an XLS value first.
        this.type = TYPE_ERROR;
        this.number = xls_error_code;
    }

    public void setError(short errorKey)
    {
        this.type = TYPE_ERROR;
        this.number = errorKey;
    }

    /**
     * set the error from an XLS error code
     * @param xls_error_code
     */
    public void setErrorFromIndex(int xls_error_code)
    {
        // Unknown XLS values become ERROR__NA through endUpdate.
        this.setError(endUpdate(xls_error_code));
    }

    /**
     * Reuses an existing buffer; number keeps its old value.
     */
    public void setText(String inText)
    {
        if (this.text == null)
        {
            this.text = new TextBuffer(inText);
        }
        else
        {
            this.text.setString(inText);
        }
        this.type = TYPE_TEXT;
    }

    public void setChar(char inChar)
    {
        if (text == null)
        {
            text = new TextBuffer(inChar);
        }
        else
        {
            text.setChar(inChar);
        }
        this.type = TYPE_TEXT;
    }

    public void setNumber(int value)
    {
        this.type = TYPE_NUMBER;
        this.number = value;
    }

    public void setTextCopy(TextBuffer inText)
    {
        if (text == null)
        {
            this.text = new TextBuffer( inText );
        }
        else
        {
            this.text.copyFrom( inText );
        }

        this.type = TYPE_TEXT;
    }

    public void setFromCursor(TextParser cp)
    {
        if (text == null)
        {
            // The text is the cursor's remaining characters, from cp.pos onward.
            this.text = new TextBuffer( cp.buffer, cp.pos, cp.remaining() );
        }
        else
        {
            text.setChars(cp.buffer, cp.pos, cp.remaining());
        }

        this.type = TYPE_TEXT;
    }

    public void setTextSafe(String inText)
    {
        boolean isOutOfMemory = false;

        // text.count is the current content length, so the buffer is refilled in place only when
        // it already holds at least as many characters as inText.
        if (text == null || text.count < inText.length())
        {
            try
            {
                setText(inText);
                this.type = TYPE_TEXT;
            }
            catch (Throwable ex)
            {
                // Any Throwable from building the text, such as OutOfMemoryError, is swallowed and
                // the value becomes error code 7 (ERROR__NA) below instead.
                isOutOfMemory = true;
            }
        }
        else
        {
            this.text.setString(inText);
            this.type = TYPE_TEXT;
        }

        if (isOutOfMemory)
        {
            this.setError((short) 7);
        }
    }

    public void setZero()
    {
        this.type = TYPE_NUMBER;
        this.number = 0.0;
    }

    public boolean parseText(Group group, TextBuffer sourceText, short[] dateCode)
    {
        // Borrows a parser over sourceText from the Group and frees it after parsing; dateCode may
        // be null.
        final TextParser cp = group.allocRefFrom( sourceText );
        final boolean result = this.parseNumber( group, cp , dateCode );
        group.freeRef( cp );
        return result;
    }

    public boolean parseText(Group group, TextParser sourceCursor, short[] dateCode)
    {
        // Parsing moves the cursor from group.copyRef rather than sourceCursor itself, and that
        // cursor is freed afterwards.
        TextParser workingCursor = group.copyRef( sourceCursor );
        boolean result = this.parseNumber( group, workingCursor, dateCode );
        group.freeRef( workingCursor );
        return result;
    }

    // Constants
    //

    // type
    //
    public static final byte TYPE_EMPTY = 0;
    /**
     * These values are also tested as raw numbers in switch and if statements, and they set the
     * fallback order of unlike types in compareValues.
     */
    public static final byte TYPE_NUMBER = 1;
    public static final byte TYPE_TEXT = 2;
    public static final byte TYPE_BOOLEAN = 3;
    public static final byte TYPE_ERROR = 4;

    // format ids
    //
    static final int FMT_NUMBER = 0;
    /**
     * FMT_ ids are reported only through dateCode[0] by parseNumber.
     */
    static final int FMT_GROUPED = 3;     // digit group separator
    static final int FMT_GROUPED_DEC = 4; // digit group separator and the decimal separator
    static final int FMT_DOLLAR = 6;      // currency symbol
    static final int FMT_DECIMAL = 8;     // currency symbol and the decimal separator
    static final int FMT_PERCENT = 9;     // % suffix
    static final int FMT_PERCENT_DEC = 10; // % suffix with decimal separator
    static final int FMT_EXPO = 11;       // exponent (floating point) format
    static final int FMT_FRACTION_1DIGIT
        =
    12;       // fraction, single digit, e.g. 1/3
    static final int FMT_FRACTION_2DIGIT
        =
    13;       // fraction, two digit, e.g. 13/26

    /**
     * Internal error codes, stored in number for TYPE_ERROR; ERROR__LENGTH has a message but no
     * XLS value of its own.
     */
    static public final short ERROR__NULL = 1;
    static public final short ERROR__DIV0 = 2;
    static public final short ERROR__VALUE = 3;
    static public final short ERROR__REF = 4;
    static public final short ERROR__NAME = 5;
    static public final short ERROR__NUM = 6;
    static public final short ERROR__NA = 7;
    static public final short ERROR__LENGTH = 8;

    /**
     * XLS error values, converted to and from the internal codes by endUpdate and indexToCode.
     */
    static final int XLS_ERROR__NULL = 0x00;
    static final int XLS_ERROR__DIV0 = 0x07;
    static final int XLS_ERROR__VALUE = 0x0f;
    static final int XLS_ERROR__REF = 0x17;
    static final int XLS_ERROR__NAME = 0x1d;
    static final int XLS_ERROR__NUM = 0x24;
    static final int XLS_ERROR__NA = 0x2a;
}
