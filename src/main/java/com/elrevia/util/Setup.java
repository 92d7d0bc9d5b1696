package com.elrevia.util;

/**
 * The set-up that a program runs before it uses the workbook classes.
 */
public class Setup
{
    /**
     * Installs the locale factory that groups, resources and formats read their settings from.
     */
    public static void initialize()
    {
        // This must run before the workbook classes are used, because they read their settings
        // from this factory.
        LocaleUtil.initFactory();
    }
}
