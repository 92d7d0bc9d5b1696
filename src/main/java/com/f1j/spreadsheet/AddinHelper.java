package com.f1j.spreadsheet;

/**
 * Helper for add-in functions; FormulaFunction keeps one, none is made yet.
 */
public class AddinHelper
{
}
