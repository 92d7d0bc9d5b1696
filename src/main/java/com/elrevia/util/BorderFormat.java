/*
 * Holds one literal text with its spacing, sign and locale settings, and emits the pieces of a
 * spreadsheet-style number-format string around that literal. copyWith clones the settings with a
 * new literal, width, spacing and locale code. writeTo renders the literal either as a quoted
 * string or as a bracketed "[$...]" token. formatPrefix and formatBody place that rendering before
 * or after the number, and the aligned-part and spacer methods wrap it with pad, fill and sign
 * codes. Index 0 and index 1 of quotedFlags and spacedFlags pick the two layouts these methods
 * build, so both arrays need at least two entries.
 */
package com.elrevia.util;

public class BorderFormat extends LocaleObj
{
    /**
     * Tags instances with this class's own type id; subclasses pass theirs through the protected
     * constructor.
     */
    public BorderFormat(int _lcidFormat, int _lcidUI)
    {
        super(formatTypeId, _lcidFormat, _lcidUI);
    }

    protected BorderFormat(int _id, int _lcidFormat, int _lcidUI)
    {
        super(_id, _lcidFormat, _lcidUI);
    }

    /**
     * Most listed fields are taken from this object. spacedFlags is a fresh two-element array
     * {_spaceBefore, _spaceAfter}, while quotedFlags is the same array object, so a change to one
     * object's quotedFlags is seen by the other. _literal must not be empty, because its first
     * character is read.
     */
    public final BorderFormat copyWith(String _literal, int _width, boolean _spaceBefore, boolean _spaceAfter, int _localeCode)
    {
        BorderFormat _f = new BorderFormat(m_lcidFormat, m_lcidUI);
        _f.prefix = prefix;
        _f.thousandsSep = thousandsSep;
        _f.literal = _literal;
        _f.decimalSep = decimalSep;
        _f.currencySym = currencySym;
        _f.width = _width;
        _f.quotedFlags = quotedFlags;
        _f.spacedFlags = new boolean[] {
            _spaceBefore, _spaceAfter
        };
        _f.leadingDigits = leadingDigits;
        _f.hasMinus = hasMinus;
        _f.parenthesized = parenthesized;
        _f.localeCode = _localeCode;
        // If the literal starts with the current escape character, another one is chosen so the
        // two cannot clash: a backslash normally, or '!' when the escape already is a backslash
        // (92).
        if(escapeChar == _literal.charAt(0))
            _f.escapeChar = escapeChar != 92 ? '\\' : '!';
        else
            _f.escapeChar = escapeChar;
        _f.padChar = padChar;
        _f.exponentChar = exponentChar;
        _f.suffix = suffix;
        _f.fractionChar = fractionChar;
        _f.digitChar = digitChar;
        _f.scientific = scientific;
        _f.percent = percent;
        return _f;
    }

    /**
     * A localeCode below zero writes the literal in double quotes and a code of zero gives
     * [$literal]. A positive code gives [$literal-], with the code passed to endUpdate before the
     * closing bracket. For literal X and the default code -1 the output is "X".
     */
    protected final void writeTo(TextBuffer to)
    {
        if(localeCode < 0)
        {
            to.append3('"');
        } else
        {
            to.appendString("[$");
        }
        to.appendString(literal);
        if(localeCode < 0)
        {
            to.append3('"');
            return;
        }
        if(localeCode > 0)
        {
            to.append3('-');
            to.endUpdate(localeCode);
        }
        to.append3(']');
    }

    /**
     * Emits the literal only when quotedFlags[loc] is false, so for a given loc only one of this
     * and formatBody produces it. A set spacedFlags[loc] adds an escaped space after it.
     */
    public final TextBuffer formatPrefix(int loc)
    {
        TextBuffer t1 = new TextBuffer();
        if(!quotedFlags[loc])
        {
            writeTo(t1);
            if(spacedFlags[loc])
                t1.appendString("\\ ");
        }
        return t1;
    }

    /**
     * Active only when quotedFlags[loc] is true, and here the escaped space goes before the
     * literal. justFormat swaps the literal for underscorePad's output.
     */
    public final TextBuffer formatBody(int loc, boolean justFormat)
    {
        TextBuffer t1 = new TextBuffer();
        if(quotedFlags[loc])
        {
            if(spacedFlags[loc])
                t1.appendString("\\ ");
            if(justFormat)
                t1.appendBuffer(underscorePad(literal));
            else
                writeTo(t1);
        }
        return t1;
    }

    /**
     * Builds the left side at index 1. When beforeFloat is set, the prefix is added exactly once:
     * before the "* " fill if withFill or leadingDigits is set, otherwise after the sign. With
     * withFill, beforeFloat and hasMinus set and the rest clear, the result is "_-" + prefix + "*
     * ".
     */
    public final TextBuffer leftAlignedPart(boolean withFill, boolean beforeFloat)
    {
        TextBuffer t1 = new TextBuffer();
        if(withFill)
            t1.appendString(parenthesized ? "_(" : "_-");
        if(beforeFloat && (withFill || leadingDigits))
            t1.appendBuffer(formatPrefix(1));
        if(withFill)
            t1.appendString("* ");
        // Parentheses take precedence over the minus. The escaped minus appears only with fill
        // plus leadingDigits, or when hasMinus is false.
        if(parenthesized)
            t1.appendString("\\(");
        else
        if((withFill && leadingDigits) || !hasMinus)
            t1.appendString("\\-");
        if(beforeFloat && !withFill && !leadingDigits)
            t1.appendBuffer(formatPrefix(1));
        return t1;
    }

    /**
     * Mirrors leftAlignedPart at index 1. The body is added exactly once: after the sign when
     * leadingDigits is set without beforeFloat, and before it in every other case. The sign is an
     * escaped ")", a "_-" pad when beforeFloat is set, or an escaped minus when hasMinus is set.
     */
    public final TextBuffer rightAlignedPart(boolean beforeFloat, boolean _padEmpty)
    {
        TextBuffer t1 = new TextBuffer();
        if(beforeFloat || !leadingDigits)
            t1.appendBuffer(formatBody(1, !_padEmpty));
        if(parenthesized)
            t1.appendString("\\)");
        else
        if(beforeFloat)
            t1.appendString("_-");
        else
        if(hasMinus)
            t1.appendString("\\-");
        if(leadingDigits && !beforeFloat)
            t1.appendBuffer(formatBody(1, !_padEmpty));
        return t1;
    }

    public static int getTypeId()
    {
        return formatTypeId;
    }

    /**
     * Spacer counterpart at index 0 with no sign. It puts a "_(" or "_-" pad and the "* " fill
     * around the optional prefix when _current is set.
     */
    public final TextBuffer leftSpacer(boolean _current, boolean withPrefix)
    {
        TextBuffer t1 = new TextBuffer();
        if(_current)
            t1.appendString(parenthesized ? "_(" : "_-");
        if(withPrefix)
            t1.appendBuffer(formatPrefix(0));
        if(_current)
            t1.appendString("* ");
        return t1;
    }

    /**
     * Uses only pads ("_)" or "_-") at index 0, never visible signs. The body is added once, after
     * the pad only when leadingDigits is set and withFill is not. withMinus turns off the
     * underscore form of the body.
     */
    public final TextBuffer rightSpacer(boolean withFill, boolean withMinus)
    {
        TextBuffer t1 = new TextBuffer();
        if(withFill || !leadingDigits)
            t1.appendBuffer(formatBody(0, !withMinus));
        if(parenthesized)
            t1.appendString("_)");
        else
        if(withFill || hasMinus)
            t1.appendString("_-");
        if(leadingDigits && !withFill)
            t1.appendBuffer(formatBody(0, !withMinus));
        return t1;
    }

    /**
     * Puts an underscore before each character, so "ab" becomes "_a_b"; an empty literal yields an
     * empty buffer.
     */
    protected final TextBuffer underscorePad(String literal)
    {
        TextBuffer t1 = new TextBuffer();
        for(int i = 0; i < literal.length(); i++)
        {
            t1.append3('_');
            t1.append3(literal.charAt(i));
        }

        return t1;
    }

    public String prefix;
    public String suffix;
    public String literal;
    public boolean leadingDigits;
    public boolean hasMinus;
    public char padChar;
    public char exponentChar;
    public boolean parenthesized;
    public boolean percent;
    public char digitChar;
    public char decimalSep;
    public char fractionChar;
    public char thousandsSep;
    public char currencySym;
    public short groupSize;
    public short decimalPlaces;
    public boolean repeating;
    public int width;
    public char symbol;
    public boolean scientific;
    public boolean quotedFlags[];
    public boolean spacedFlags[];
    /**
     * -1 selects the quoted form in writeTo; zero and positive values select the bracketed form.
     */
    protected int localeCode = -1;
    public char escapeChar;
    /**
     * Assigned once, when the class is initialized, from LocaleObj's counter.
     */
    private static int formatTypeId = LocaleObj.getNextObjType();

}
