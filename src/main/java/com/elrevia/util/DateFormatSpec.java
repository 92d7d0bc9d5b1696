package com.elrevia.util;

/**
 * The date and time settings of one locale pair (field digits, names, clock, built-in patterns),
 * as the locale factory builds them and <code>Group.getNumberInfo</code> hands them out.
 */
public class DateFormatSpec extends CellFormatBase
{
    public DateFormatSpec(int _lcidFormat, int _lcidUI)
    {
        // The format locale and the UI locale pass to CellFormatBase in that order.
        super(_lcidFormat, _lcidUI);
    }
}
