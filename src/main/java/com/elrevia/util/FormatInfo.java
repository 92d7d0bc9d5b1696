package com.elrevia.util;

/**
 * The number settings of one locale pair (separators, currency, date order, am/pm text), as the
 * locale factory builds them and <code>Group.getFormatInfo</code> hands them out.
 */
public class FormatInfo extends BorderFormat
{
    public FormatInfo(int _lcidFormat, int _lcidUI)
    {
        // The format locale and the UI locale pass to BorderFormat in that order.
        super(_lcidFormat, _lcidUI);
    }
}
