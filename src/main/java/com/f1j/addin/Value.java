/*
 * Describes a formula argument or result as add-in code reads it. It offers type tests, the sheet
 * and the row and column corners of a cell or range reference, the row and column counts, text and
 * number readers, the check methods, and copy from another Value. The short constants are error
 * codes numbered 0 to 8, where 0 means no error.
 */
package com.f1j.addin;

import com.f1j.spreadsheet.SheetImpl;

public interface Value {
    public static final short eValueNoError = 0;

    public static final short eValueNull = 1;

    public static final short eValueDivideByZero = 2;

    public static final short eValueInvalidValue = 3;

    public static final short eValueInvalidRef = 4;

    public static final short eValueInvalidDefinedName = 5;

    public static final short eValueInvalidNumber = 6;

    public static final short eValueNA = 7;

    public static final short eValueInvalidFormula = 8;

    public abstract boolean isCell();

    public abstract boolean isEmpty();

    public abstract boolean isLogical();

    public abstract boolean isNumber();

    public abstract boolean isText();

    public abstract boolean isRange();

    public abstract boolean isTrue();

    public abstract SheetImpl getSheet();

    public abstract int getRow1();

    public abstract int getCol1();

    public abstract int getRow2();

    public abstract int getCol2();

    public abstract int getRowCount();

    public abstract int getColCount();

    public abstract void getText(StringBuffer stringbuffer);

    public abstract String getText();

    public abstract double getNumber();

    public abstract boolean checkLogical();

    public abstract boolean checkNumber();

    public abstract boolean checkText();

    public abstract void copy(Value value);
}
