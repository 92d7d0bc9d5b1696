/*
 * Evaluates a family of spreadsheet-style functions: base conversion, unit conversion, rounding,
 * factorials, date arithmetic and dated cash-flow analysis. Each instance stores a functionId, and
 * evaluate switches on it. Arguments are read from context.top and onward through the next links,
 * and the result or an error code is written back into the top operand. Shared static helpers do
 * the common work. parseBaseNumber and formatBaseNumber convert between decimal numbers and
 * ten-digit two's-complement digit strings. validateDateRange cleans holiday lists in place before
 * they are counted, and npvWithDates discounts value/date grids for the rate search.
 */
package com.quavivan.calc;

import com.elrevia.util.CellGrid;
import com.elrevia.util.DateTimeParts;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;
import com.elrevia.util.TextBuffer;

/**
 * Function object whose behaviour is selected by functionId. Several function names are passed as
 * empty strings, so any lookup by name cannot tell those entries apart.
 */
public class AnalysisFunction extends FormulaFunction
{
    /**
     * Builds one instance for each id from 0 to 34, passing its name, code and minimum and maximum
     * argument counts. It then marks some argument positions with type 32 and gives every instance
     * flags 4128. The ids with up to 29 arguments call setAllArgsValue instead of marking single
     * positions. Each new instance replaces the previous one in the local variable, so nothing
     * here keeps a reference beyond the next assignment.
     */
    AnalysisFunction() {
        FormulaFunction function = new AnalysisFunction((byte)0, "", 255, 1, 1);
        function.setArgumentType(1, (short)32);
        function.flags = 4128;
        function = new AnalysisFunction((byte)1, "", 256, 1, 2);
        function.setArgumentType(1, (short)32);
        function.flags = 4128;
        function = new AnalysisFunction((byte)2, "", 257, 1, 2);
        function.setArgumentType(1, (short)32);
        function.flags = 4128;
        function = new AnalysisFunction((byte)3, "Convert", 259, 3, 3);
        function.flags = 4128;
        function = new AnalysisFunction((byte)4, "", 260, 1, 2);
        function.flags = 4128;
        function = new AnalysisFunction((byte)5, "", 261, 1, 2);
        function.flags = 4128;
        function = new AnalysisFunction((byte)6, "", 262, 1, 2);
        function.flags = 4128;
        function = new AnalysisFunction((byte)7, "Delta", 263, 1, 2);
        function.flags = 4128;
        function = new AnalysisFunction((byte)8, "Dollarde", 303, 2, 2);
        function.flags = 4128;
        function = new AnalysisFunction((byte)9, "Dollarfr", 304, 2, 2);
        function.flags = 4128;
        function = new AnalysisFunction((byte)10, "FactDouble", 329, 1, 1);
        function.flags = 4128;
        function = new AnalysisFunction((byte)11, "FVSchedule", 307, 2, 2);
        function.setArgumentType(2, (short)32);
        function.flags = 4128;
        function = new AnalysisFunction((byte)12, "", 330, 1, 29);
        function.setAllArgsValue();
        function.flags = 4128;
        function = new AnalysisFunction((byte)13, "GEStep", 266, 1, 2);
        function.flags = 4128;
        function = new AnalysisFunction((byte)14, "", 267, 1, 2);
        function.setArgumentType(1, (short)32);
        function.flags = 4128;
        function = new AnalysisFunction((byte)15, "", 268, 1, 1);
        function.setArgumentType(1, (short)32);
        function.flags = 4128;
        function = new AnalysisFunction((byte)16, "", 269, 1, 2);
        function.setArgumentType(1, (short)32);
        function.flags = 4128;
        function = new AnalysisFunction((byte)17, "", 331, 1, 29);
        function.setAllArgsValue();
        function.flags = 4128;
        function = new AnalysisFunction((byte)18, "MRound", 332, 2, 2);
        function.flags = 4128;
        function = new AnalysisFunction((byte)19, "Multinomial", 333, 1, 29);
        function.setAllArgsValue();
        function.flags = 4128;
        function = new AnalysisFunction((byte)20, "NetWorkDays", 247, 2, 3);
        function.setArgumentType(3, (short)32);
        function.flags = 4128;
        function = new AnalysisFunction((byte)21, "", 287, 1, 2);
        function.setArgumentType(1, (short)32);
        function.flags = 4128;
        function = new AnalysisFunction((byte)22, "", 288, 1, 1);
        function.setArgumentType(1, (short)32);
        function.flags = 4128;
        function = new AnalysisFunction((byte)23, "", 289, 1, 2);
        function.setArgumentType(1, (short)32);
        function.flags = 4128;
        function = new AnalysisFunction((byte)24, "Quotient", 334, 2, 2);
        function.flags = 4128;
        // This id accepts zero arguments at construction, but evaluate reports error 7 unless
        // exactly two are given.
        function = new AnalysisFunction((byte)25, "Randbetween", 335, 0, 2);
        function.flags = 4128;
        function = new AnalysisFunction((byte)26, "SeriesSum", 336, 4, 4);
        function.setArgumentType(4, (short)32);
        function.flags = 4128;
        function = new AnalysisFunction((byte)27, "SqrtPI", 337, 1, 1);
        function.flags = 4128;
        function = new AnalysisFunction((byte)28, "", 250, 1, 2);
        function.flags = 4128;
        function = new AnalysisFunction((byte)29, "Workday", 248, 2, 3);
        function.setArgumentType(3, (short)32);
        function.flags = 4128;
        function = new AnalysisFunction((byte)30, "Xirr", 322, 2, 3);
        function.setArgumentType(1, (short)32);
        function.flags = 4128;
        function.setArgumentType(2, (short)32);
        function = new AnalysisFunction((byte)31, "", 323, 3, 3);
        function.setArgumentType(2, (short)32);
        function.setArgumentType(3, (short)32);
        function.flags = 4128;
        function = new AnalysisFunction((byte)32, "IsEven", 327, 1, 1);
        function.flags = 4128;
        function = new AnalysisFunction((byte)33, "", 328, 1, 1);
        function.flags = 4128;
        function = new AnalysisFunction((byte)34, "SQL.Request", 338, 4, 5);
        function.flags = 4128;
    }

    /**
     * Passes the name, code, the fixed value true, 255 and the argument bounds to the base class.
     * functionId is the only per-instance state that evaluate reads.
     */
    public AnalysisFunction(byte functionId, String name, int code, int minArgs, int maxArgs) {
        super(name, code, true, 255, minArgs, maxArgs);
        this.functionId = functionId;
    }

    /**
     * Converts the top operand from base-"base" digits to a decimal number in place. It returns
     * true on success, or false after storing an error code. A numeric input has its decimal
     * digits read as digits in the base, so 1010 in base 2 gives 10. A text input is read
     * character by character using 0-9 and A-F or a-f. At most ten digits are accepted. A tenth
     * digit of at least base/2 makes the value negative in two's complement, and the result must
     * also lie within minValue and maxValue.
     */
    private static boolean parseBaseNumber(EvalContext context, int base, long minValue, long maxValue) {
        Operand operand = context.top;
        // A blank operand is rejected with error 7 before any evaluation.
        if (((FormatSample)operand).type == 0) {
            operand.setError((short)7);
            return false;
        } else {
            // evaluate resolves references first, so the type checks below see the final value
            // rather than the reference.
            operand.evaluate(context);

            if (((FormatSample)operand).type == 1) {
                // Negative numbers cannot be digit strings and give error 6.
                if (((FormatSample)operand).number < 0.0) {
                    operand.setError((short)6);
                    return false;
                }

                double multiplier = 1.0;
                // Truncating to long and comparing back rejects fractions such as 101.5 with error
                // 6.
                long num = (long)((FormatSample)operand).number;
                if (((FormatSample)operand).number != (double)num) {
                    operand.setError((short)6);
                    return false;
                }

                ((FormatSample)operand).number = 0.0;
                // ten digits with a high leading digit stand for a negative two's complement value
                boolean negative = num >= (long)(base / 2) * 1000000000L;

                // Peels off the lowest decimal digit on each pass, up to ten digits. If num is
                // still above zero after ten passes, the input had too many digits and the range
                // check below rejects it.
                for(int i = 0; i < 10 && num > 0L; ++i) {
                    long digit = num % 10L;
                    num /= 10L;
                    if (digit >= base) {
                        operand.setError((short)6);
                        return false;
                    }

                    // Example in base 2 with 1111111111: negative is true, the nine low digits
                    // each add base-1-digit = 0, and this branch gives complement 0, so the number
                    // becomes -(0+1) = -1. In base 8, 7777777777 gives -1 by the same steps.
                    if (i == 9 && digit >= base / 2) {
                        long complement = base / 2 - 1 - (digit - base / 2);
                        ((FormatSample)operand).number += (double)complement * multiplier;
                        ((FormatSample)operand).number = -(((FormatSample)operand).number + 1.0);
                    } else if (negative) {
                        ((FormatSample)operand).number += (double)(base - 1 - digit) * multiplier;
                    } else {
                        ((FormatSample)operand).number += (double)digit * multiplier;
                    }

                    // Each decimal digit of the input becomes one place in the target base, so the
                    // weight grows by base rather than by ten.
                    multiplier *= (double)base;
                }

                // Covers three cases: leftover digits beyond the tenth, and results outside the
                // caller's range. In each case error 6 is stored.
                if (num > 0L || ((FormatSample)operand).number < (double)minValue || ((FormatSample)operand).number > (double)maxValue) {
                    operand.setError((short)6);
                    return false;
                }
            } else {
                TextBuffer text;
                // Text path: the string must hold one to ten characters, otherwise error 6 is
                // stored further down.
                if (((FormatSample)operand).type == 2) {
                    text = ((FormatSample)operand).text;
                    int len = text.length();
                    if (len <= 10 && len != 0) {
                        char firstChar = text.chars[0];
                        // The lowercase table is searched from index 10, so only a-f can match
                        // there, and they map to 10-15 just like A-F.
                        int digitValue = "0123456789ABCDEF".indexOf(firstChar, 0);
                        if (digitValue == -1) {
                            digitValue = "0123456789abcdef".indexOf(firstChar, 10);
                        }

                        // Only a full ten-character string can be negative. Shorter strings are
                        // always read as non-negative.
                        boolean negative = len == 10 && digitValue >= base / 2;

                        double result = 0.0;
                        double multiplier = 1.0;

                        // Walks from the last character toward the first, so multiplier is the
                        // place value of the current character.
                        while(len-- > 0) {
                            char digitChar = text.chars[len];
                            // A character found in neither table, or a digit not valid in this
                            // base (such as 2 in base 2 or G in base 16), gives error 6.
                            if ((digitValue = "0123456789ABCDEF".indexOf(digitChar, 0)) == -1
                                    && (digitValue = "0123456789abcdef".indexOf(digitChar, 10)) == -1 || digitValue >= base) {
                                operand.setError((short)6);
                                return false;
                            }

                            // Leading digit of a negative ten-character string. For "FFFFFFFFFF"
                            // in base 16, the nine lower F's each add 15-15 = 0. The leading F
                            // becomes 15-8 = 7, so the result is -(0 + (8-1-7)·m + 1) = -1.
                            if (len == 0 && text.length() == 10 && digitValue >= base / 2) {
                                digitValue -= base / 2;
                                result = -(result + (double)(base / 2 - 1 - digitValue) * multiplier + 1.0);
                            } else if (negative) {
                                result += (double)(base - 1 - digitValue) * multiplier;
                            } else {
                                result += (double)digitValue * multiplier;
                            }

                            multiplier *= (double)base;
                        }

                        // The operand is switched to a number only after the value passes the
                        // caller's range.
                        if (!(result < (double)minValue) && !(result > (double)maxValue)) {
                            ((FormatSample)operand).type = 1;
                            ((FormatSample)operand).number = result;
                            return true;
                        }

                        operand.setError((short)6);
                        return false;
                    }

                    operand.setError((short)6);
                    return false;
                }

                // A blank value after evaluation is treated as zero and succeeds.
                if (((FormatSample)operand).type == 0) {
                    ((FormatSample)operand).type = 1;
                    ((FormatSample)operand).number = 0.0;
                } else {
                    // Any other type that is not type 4 gives error 3. Type 4 is left untouched
                    // and reported as failure.
                    if (((FormatSample)operand).type != 4) {
                        operand.setError((short)3);
                        return false;
                    }

                    if (((FormatSample)operand).type == 4) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * Rewrites a holiday grid in place, in row-major order, so callers can count days by comparing
     * cell numbers. Blank cells, dates whose weekday is 1 or 7, and repeats of an earlier kept
     * date become -1. Other cells keep their floored serial value. It returns 0 on success, 3 when
     * a cell cannot become a number, or 6 when a value is not a valid date. Cells before a failing
     * cell have already been rewritten. The parts argument is only scratch space for
     * setSerialDate.
     */
    private static short validateDateRange(EvalContext context, Operand operand, DateTimeParts parts) {
        CellGrid chunk = operand.grid;
        int row = chunk.getRows();
        int col = chunk.getCols();

        for (int i = 0; i < row; i++) {
            FormatSample[] dataRow = chunk.getRow(i);
            for (int j = 0; j < col; j++) {
                FormatSample element = dataRow[j];
                // A blank cell is turned into the -1 marker so it matches no date range.
                if ((short)element.type == 0) {
                    element.type = 1;
                    element.number = -1.0;
                } else {
                    // Conversion changes the cell's own type and number, so later readers see
                    // numbers only.
                    if (!element.convertToNumber(context.engine.recalcLock)) {
                        return 3;
                    }

                    // Flooring drops any time of day, so 45000.75 and 45000 compare as the same
                    // date.
                    element.number = Math.floor(element.number);
                    // The floored value is kept aside because element.number may be overwritten
                    // with -1 during the duplicate scan.
                    double value = element.number;
                    if (!parts.setSerialDate(element.number, 0)) {
                        return 6;
                    }

                    if (parts.weekday != 1 && parts.weekday != 7) {
                        // a date already listed earlier is blanked out
                        duplicateSearch:
                        for(int k = 0; k <= i; ++k) {
                            FormatSample[] internalRow = chunk.getRow(k);

                            // Scans every earlier cell: full rows above row i, and only columns
                            // before j in row i. Earlier repeats and weekend dates are already -1,
                            // so only the first kept occurrence can match. For example, [45000,
                            // 45000] leaves the second cell as -1.
                            for(int l = 0; l < col && (k != i || l < j); ++l) {
                                if (internalRow[l].number == value) {
                                    element.number = -1.0;
                                    break duplicateSearch;
                                }
                            }
                        }
                        // Skips the weekend marker below, which is reached only when weekday is 1
                        // or 7.
                        continue;
                    }

                    element.number = -1.0;
                }
            }
        }

        return 0;
    }

    /**
     * Dispatches on functionId. flag distinguishes two pairs of functions that share code: case 13
     * falls into case 7, and case 8 falls into case 9. A break after a failed evalCells or an
     * operand of type 4 leaves the switch without writing a new result into top. The default case
     * does the same.
     */
    public void evaluate(EvalContext context, int argsCount) {
        boolean flag = false;
        switch (this.functionId) {
            case 0: {
                // Base-2 digits to decimal, limited to -512..511, the span of ten two's-complement
                // binary digits. parseBaseNumber leaves its result or error in top, so nothing
                // more is needed.
                parseBaseNumber(context, 2, -512L, 511L);
                return;
            }
            case 1: {
                Operand top = context.top;
                Operand next = top.next;
                // The optional places operand is converted before the digits are parsed. If either
                // step fails, skipErrors takes over for all the arguments.
                if (argsCount >= 2 && !next.toNumber(context) || !parseBaseNumber(context, 2, -512L, 511L)) {
                    context.skipErrors(argsCount);
                    return;
                }

                // -1 means no places argument, which makes formatBaseNumber write only as many
                // digits as needed.
                int places = argsCount == 2 ? (int)top.next.number : -1;
                // An explicit places value must be 1 to 10, the width of the output buffer.
                if (argsCount == 2 && (places <= 0 || places > 10)) {
                    top.setError((short)6);
                    return;
                }

                formatBaseNumber(top, 16, places);
                return;
            }
            case 2: {
                Operand top = context.top;
                Operand next = top.next;
                // Same flow as the previous case, but the parsed binary value is written out in
                // base 8.
                if (argsCount >= 2 && !next.toNumber(context) || !parseBaseNumber(context, 2, -512L, 511L)) {
                    context.skipErrors(argsCount);
                    return;
                }

                int places = argsCount == 2 ? (int)top.next.number : -1;
                if (argsCount == 2 && (places <= 0 || places > 10)) {
                    top.setError((short)6);
                    return;
                }

                formatBaseNumber(top, 8, places);
                return;
            }
            case 3: {
                Operand top = context.top;
                Operand fromOperand = top.next;
                Operand toOperand = fromOperand.next;
                // Expects a number followed by two unit names as text. Any failed conversion hands
                // every argument to skipErrors.
                if (!top.toNumber(context) || !fromOperand.toText(context) || !toOperand.toText(context)) {
                    context.skipErrors(argsCount);
                    return;
                }

                TextBuffer fromUnit = fromOperand.text;
                TextBuffer toUnit = toOperand.text;
                int fromLength = fromUnit.length();
                int toLength = toUnit.length();
                // Empty unit names cannot be looked up, so they give error 7.
                if (fromLength == 0 || toLength == 0) {
                    top.setError((short)7);
                    return;
                }

                double fromScale = 1.0;
                double toScale = 1.0;
                // An exact match is tried first, so a full unit name is never split into a prefix
                // and a shorter unit.
                short fromIndex = findUnitIndex(fromUnit);
                short toIndex = findUnitIndex(toUnit);
                // an unknown unit may carry a one-letter scale prefix
                if (fromIndex == -1 && fromLength > 1) {
                    char prefix = fromUnit.charAt(0);
                    // The position of the first character in prefixes selects the matching entry
                    // in prefixScales. For example, position 5 gives a scale of 1000.
                    int prefixIndex = prefixes.indexOfChar(0, prefix);
                    if (prefixIndex >= 0) {
                        fromScale = prefixScales[prefixIndex];
                        // keepLast drops the prefix character from the operand's own text buffer
                        // before the name is searched again.
                        fromUnit.keepLast(fromLength - 1);
                        fromIndex = findUnitIndex(fromUnit);
                        // A prefixed name is still rejected when the digits entry at the found
                        // index is '0'.
                        if (fromIndex >= 0 && digits.charAt(fromIndex) == '0') {
                            fromIndex = -1;
                        }
                    }
                }

                if (toIndex == -1 && toLength > 1) {
                    char prefix = toUnit.charAt(0);
                    int prefixIndex = prefixes.indexOfChar(0, prefix);
                    if (prefixIndex >= 0) {
                        toScale = prefixScales[prefixIndex];
                        toUnit.keepLast(toLength - 1);
                        toIndex = findUnitIndex(toUnit);
                        if (toIndex >= 0 && digits.charAt(toIndex) == '0') {
                            toIndex = -1;
                        }
                    }
                }

                if (fromIndex != -1 && toIndex != -1 && toIndex >= "".charAt(fromIndex) && toIndex <= "".charAt(fromIndex)) {
                    int column = toIndex - "".charAt(toIndex);
                    // Multiplies by the factor in the source row and target column, applies the
                    // prefix scales, and adds an offset only for the first three rows. For row 0
                    // and column 1, an input of 100 gives 100·1.8 + 32 = 212. A from-prefix with
                    // scale 1000 and no to-prefix multiplies the result by 1000.
                    double result = ((FormatSample)top).number * conversionFactors[fromIndex][column] * fromScale / toScale + (fromIndex <= 2 ? temperatureOffsets[fromIndex][column] : 0.0);
                    ((FormatSample)top).type = 1;
                    ((FormatSample)top).number = result;
                    return;
                }

                // Unknown names, or units from incompatible groups, end with error 7.
                top.setError((short)7);
                return;
            }
            // Decimal to base 2. evalCells must convert every argument to a number before the
            // range and places checks run.
            case 4: {
                Operand top = context.top;
                FormatSample next = top.next;
                if (!context.evalCells(argsCount)) {
                    break;
                }

                int places = argsCount == 2 ? (int)next.number : -1;
                // Accepts -512..511, the ten-digit binary two's-complement span, and places from 1
                // to 10 when places is given. Anything else gives error 6.
                if (!(((FormatSample)top).number < -512.0) && !(((FormatSample)top).number > 511.0) && (argsCount != 2 || places > 0 && places <= 10)) {
                    formatBaseNumber(top, 2, places);
                } else {
                    top.setError((short)6);
                }
                return;
            }
            case 5: {
                Operand top = context.top;
                FormatSample next = top.next;
                if (!context.evalCells(argsCount)) {
                    break;
                }

                int places = argsCount == 2 ? (int)next.number : -1;
                // Decimal to base 16. The limits are -2^39 and 2^39-1, the span of ten hex digits
                // in two's complement.
                if (!(((FormatSample)top).number < -5.49755813888E11) && !(((FormatSample)top).number > 5.49755813887E11) && (argsCount != 2 || places > 0 && places <= 10)) {
                    formatBaseNumber(top, 16, places);
                } else {
                    top.setError((short)6);
                }
                return;
            }
            case 6: {
                Operand top = context.top;
                FormatSample next = top.next;
                if (!context.evalCells(argsCount)) {
                    break;
                }

                int places = argsCount == 2 ? (int)next.number : -1;
                // Decimal to base 8. The limits are -2^29 and 2^29-1, the span of ten octal digits
                // in two's complement.
                if (!(((FormatSample)top).number < -5.36870912E8) && !(((FormatSample)top).number > 5.36870911E8) && (argsCount != 2 || places > 0 && places <= 10)) {
                    formatBaseNumber(top, 8, places);
                } else {
                    top.setError((short)6);
                }
                return;
            }
            // GEStep shares the Delta code below. flag switches the test from equality to
            // greater-or-equal.
            case 13:
                flag = true;
            case 7: {
                Operand top = context.top;
                Operand next = top.next;
                // The first argument is resolved here, and a blank value counts as zero.
                top.evaluate(context);
                if (((FormatSample)top).type == 1 || ((FormatSample)top).type == 0) {
                    double value;
                    if (((FormatSample)top).type == 1) {
                        value = ((FormatSample)top).number;
                    } else {
                        value = 0.0;
                    }

                    double threshold;
                    if (argsCount == 2) {
                        next.evaluate(context);
                        if (((FormatSample)next).type == 1) {
                            threshold = ((FormatSample)next).number;
                        } else {
                            // When the threshold is not a number, a blank gives error 7 and text
                            // gives error 3. An error value is passed to skipErrors instead.
                            if (((FormatSample)next).type != 4) {
                                top.setError((short)(((FormatSample)next).type == 0 ? 7 : 3));
                                return;
                            }

                            context.skipErrors(2);
                            return;
                        }
                    } else {
                        // With one argument, the threshold defaults to 0.
                        threshold = 0.0;
                    }

                    double result;
                    // Example: with value 5 and threshold 4, GEStep gives 1 because 5 >= 4, while
                    // Delta gives 0 because 5 != 4.
                    if (flag) {
                        if (value >= threshold) {
                            result = 1.0;
                            ((FormatSample)top).type = 1;
                            ((FormatSample)top).number = result;
                            return;
                        }
                    } else if (value == threshold) {
                        result = 1.0;
                        ((FormatSample)top).type = 1;
                        ((FormatSample)top).number = result;
                        return;
                    }

                    result = 0.0;

                    ((FormatSample)top).type = 1;
                    ((FormatSample)top).number = result;
                    return;
                }

                // An error in the first argument leaves the switch without replacing it.
                if (((FormatSample)top).type == 4) {
                    break;
                }

                top.setError((short)(((FormatSample)top).type == 0 ? 7 : 3));
                return;
            }
            // Dollarde sets flag and shares the Dollarfr code. Both require exactly two numeric
            // arguments.
            case 8:
                flag = true;
            case 9: {
                if (!context.evalCells(2)) {
                    break;
                }

                Operand top = context.top;
                double integerPart = ((FormatSample)top).number;
                double value = integerPart;
                // Truncating toward zero keeps the fraction's sign equal to the value's. For -1.25
                // the integer part is -1 and the fraction is -0.25.
                if (integerPart < 0.0) {
                    integerPart = Math.ceil(integerPart);
                } else {
                    integerPart = Math.floor(integerPart);
                }

                double fraction = value - integerPart;
                // The denominator is truncated to an int. A negative denominator gives error 6,
                // and zero gives error 2.
                int denominator = (int)top.next.number;
                if (denominator <= 0) {
                    top.setError((short)(denominator < 0 ? 6 : 2));
                    return;
                }

                // Counts the decimal digits of the denominator, using log10 computed as ln times
                // 1/ln 10. For 16, log10 is about 1.2, so the count is 2. A denominator of 1 is
                // treated as having no digits.
                int digitCount = denominator == 1 ? 0 : 1 + (int)Math.floor(Math.log((double)denominator) * 0.434294481903251);
                if (flag) {
                    // Dollarde: 1.02 with denominator 16 reads .02 as 2/16. The fraction becomes
                    // 0.02·100/16 = 0.125, giving 1.125.
                    fraction = fraction * Math.pow(10.0, (double)digitCount) / (double)denominator;
                } else {
                    // Dollarfr reverses this: 1.125 with denominator 16 gives 0.125·16/100 = 0.02,
                    // so the result is 1.02.
                    fraction = fraction * (double)denominator / Math.pow(10.0, (double)digitCount);
                }

                double result = integerPart + fraction;
                ((FormatSample)top).type = 1;
                ((FormatSample)top).number = result;
                return;
            }
            case 10: {
                if (!context.evalCells(1)) {
                    break;
                }

                FormatSample top = context.top;
                double factor = Math.floor(top.number);
                // The floored input must lie in 0..300. Larger values are rejected with error 6.
                if (factor > 300.0 || factor < 0.0) {
                    top.setError((short)6);
                    return;
                }

                double result = 1.0;

                // Multiplies every second integer down to 2 or 1. For 7 this is 7·5·3 = 105.
                // Inputs of 0 and 1 skip the loop and give 1.
                while(factor > 1.0) {
                    result *= factor;
                    factor -= 2.0;
                }

                top.type = 1;
                top.number = result;
                return;
            }
            case 11: {
                // The growth accumulator is created once and cached on the context, so later
                // evaluations reuse the same object.
                if (context.aggregateM == null) {
                    context.aggregateM = new GrowthFunction();
                }

                Operand top = context.top;
                if (!top.toNumber(context)) {
                    break;
                }

                ((GrowthFunction)context.aggregateM).factor = ((FormatSample)top).number;
                short col = top.slot;
                context.accumulateCells(context.aggregateM, argsCount - 1, col + 1, false);
                // The result is read from the next operand and copied into top.
                top.copyFrom(top.next);
                return;
            }
            case 12: {
                // Uses a cached GcdLcmFunction built with true and accumulates all arguments,
                // starting at top's slot.
                if (context.aggregateK == null) {
                    context.aggregateK = new GcdLcmFunction(true);
                }

                short col = context.top.slot;
                context.accumulateCells(context.aggregateK, argsCount, col, false);
                return;
            }
            case 14: {
                Operand top = context.top;
                Operand next = top.next;
                // Hex digits to base 2. The parse range is limited to -512..511 so the result fits
                // in ten binary digits.
                if (argsCount >= 2 && !next.toNumber(context) || !parseBaseNumber(context, 16, -512L, 511L)) {
                    context.skipErrors(argsCount);
                    return;
                }

                int places = argsCount == 2 ? (int)top.next.number : -1;
                if (argsCount == 2 && (places <= 0 || places > 10)) {
                    top.setError((short)6);
                    return;
                }

                formatBaseNumber(top, 2, places);
                return;
            }
            case 15: {
                // Hex digits to decimal over the full ten-hex-digit span, -2^39 to 2^39-1.
                parseBaseNumber(context, 16, -549755813888L, 549755813887L);
                return;
            }
            case 16: {
                Operand top = context.top;
                Operand next = top.next;
                // Hex digits to base 8. The parse range is limited to the ten-digit octal span, so
                // formatting cannot overflow.
                if (argsCount >= 2 && !next.toNumber(context) || !parseBaseNumber(context, 16, -536870912L, 536870911L)) {
                    context.skipErrors(argsCount);
                    return;
                }

                int places = argsCount == 2 ? (int)top.next.number : -1;
                if (argsCount == 2 && (places <= 0 || places > 10)) {
                    top.setError((short)6);
                    return;
                }

                formatBaseNumber(top, 8, places);
                return;
            }
            case 17: {
                // Same accumulation as case 12, but with a separate cached GcdLcmFunction built
                // with false.
                if (context.aggregateL == null) {
                    context.aggregateL = new GcdLcmFunction(false);
                }

                short col = context.top.slot;
                context.accumulateCells(context.aggregateL, argsCount, col, false);
                return;
            }
            case 18: {
                if (!context.evalCells(argsCount)) {
                    break;
                }

                Operand top = context.top;
                double value = top.number;
                double multiple = top.next.number;
                // A value and a multiple of opposite signs give error 6. A zero on either side
                // passes this check.
                if (value * multiple < 0.0) {
                    top.setError((short)6);
                    return;
                }

                double result = 0.0;
                // A multiple of zero leaves the result at 0.
                if (multiple != 0.0) {
                    double quotient = Math.floor(value / multiple);
                    // Rounds up when the remainder is at least about half a multiple. The
                    // threshold is a hair under 0.5, so a half that comes out slightly low in
                    // floating point still rounds up. For 10 and 3, the ratio (10-9)/3 = 0.33
                    // gives 9. For 11 and 3, the ratio 0.67 gives 12. For -10 and -3, the result
                    // is -9.
                    if ((value - quotient * multiple) / multiple >= 0.49999999999999906) {
                        ++quotient;
                    }

                    result = multiple * quotient;
                }

                ((FormatSample)top).type = 1;
                ((FormatSample)top).number = result;
                return;
            }
            case 19: {
                // A ValueCollector is cached on the context and gathers all arguments into top's
                // grid. A type-4 top afterwards ends evaluation without a new result.
                if (context.reducerE == null) {
                    context.reducerE = new ValueCollector();
                }

                Operand top = context.top;
                short col = top.slot;
                ((ValueCollector)context.reducerE).collectOperand(context, top, col, argsCount);
                if (((FormatSample)top).type == 4) {
                    break;
                }

                // Only row 0 of the collected grid is read, one value per column.
                int count = top.grid.getCols();
                double sum = 0.0;
                double logSum = 0.0;
                FormatSample[] values = top.grid.getRow(0);

                while(count-- > 0) {
                    if (!values[count].convertToNumber(context.engine.recalcLock)) {
                        // A cell of type 4 passes on its own error code, held in its number. Any
                        // other failed conversion gives error 3.
                        top.setError(values[count].type != 4 ? (short)3 : (short)(int)values[count].number);
                        return;
                    }

                    // Each term is truncated to a whole number. Any negative term gives error 6.
                    long term = (long)values[count].number;
                    if (term < 0.0) {
                        top.setError((short)6);
                        return;
                    }

                    sum += (double)term;
                    if (term > 0L) {
                        // Zero terms are skipped because 0! = 1 adds nothing to the log sum.
                        logSum += DistributionFunction.logGamma(term + 1.0);
                    }
                }

                // Computes sum! divided by the product of term! in log space, using logGamma(n+1)
                // = ln n!, so large factorials do not overflow. For terms 2 and 3 this is
                // 5!/(2!·3!) = 10.
                double result = Math.exp(DistributionFunction.logGamma(sum + 1.0) - logSum);
                ((FormatSample)top).type = 1;
                ((FormatSample)top).number = result;
                return;
            }
            case 20: {
                // Only the start and end dates are forced to numbers. The optional holiday
                // argument must be an array, checked below.
                if (!context.evalCells(2)) {
                    break;
                }

                Operand top = context.top;
                Operand next = top.next;
                Operand holidays = argsCount == 3 ? next.next : null;
                double start = Math.floor(top.number);
                double end = Math.floor(next.number);
                double sign = 1.0;
                // The dates are swapped so the counting always runs forward. sign makes the result
                // negative when start was after end.
                if (start > end) {
                    sign = -1.0;
                    double swap = start;
                    start = end;
                    end = swap;
                }

                // Error 6 is used when a date is invalid. validateDateRange may replace it with 3.
                short error = 6;
                if (argsCount == 3 && !holidays.isArray()) {
                    context.skipErrors(argsCount);
                    return;
                }

                // valueRef and nameRefB receive the weekday parts of start and end, and nameRefC
                // is scratch space for the holiday check. All three are shared context objects.
                if (context.valueRef.setSerialDate(start, 0) && context.nameRefB.setSerialDate(end, 0) && (holidays == null || (error = validateDateRange(context, holidays, context.nameRefC)) == 0)) {
                    // whole weeks give five work days, the rest comes from a weekday table
                    int days = (int)(end - start) / 7 * 5 + (new TextBuffer("").charAt((context.valueRef.weekday - 1) * 7 + (context.nameRefB.weekday - 1)) - '0');
                    // Each cleaned holiday that falls between start and end, inclusive, removes
                    // one day. Weekend and repeated entries were already turned into -1, so a
                    // repeated or weekend date is not subtracted again as that date.
                    if (holidays != null) {
                        CellGrid grid = holidays.grid;
                        int rows = grid.getRows();
                        int cols = grid.getCols();

                        for(int r = 0; r < rows; ++r) {
                            FormatSample[] cells = grid.getRow(r);

                            for(int c = 0; c < cols; ++c) {
                                double holiday = cells[c].number;
                                if (holiday <= end && holiday >= start) {
                                    --days;
                                }
                            }
                        }
                    }

                    // Example: start and end 14 days apart contribute 10 days from whole weeks
                    // before the table term. Three holidays inside the span would lower that by 3,
                    // and swapped dates would negate the total.
                    double result = sign * (double)days;
                    ((FormatSample)top).type = 1;
                    ((FormatSample)top).number = result;
                    return;
                }

                top.setError(error);
                return;
            }
            case 21: {
                Operand top = context.top;
                Operand next = top.next;
                if (argsCount >= 2 && !next.toNumber(context) || !parseBaseNumber(context, 8, -512L, 511L)) {
                    context.skipErrors(argsCount);
                    return;
                }

                int places = argsCount == 2 ? (int)top.next.number : -1;
                if (argsCount == 2 && (places <= 0 || places > 10)) {
                    top.setError((short)6);
                    return;
                }

                formatBaseNumber(top, 2, places);
                return;
            }
            case 22: {
                parseBaseNumber(context, 8, -536870912L, 536870911L);
                return;
            }
            case 23: {
                Operand top = context.top;
                Operand next = top.next;
                if (argsCount >= 2 && !next.toNumber(context) || !parseBaseNumber(context, 8, -536870912L, 536870911L)) {
                    context.skipErrors(argsCount);
                    return;
                }

                int places = argsCount == 2 ? (int)top.next.number : -1;
                if (argsCount == 2 && (places <= 0 || places > 10)) {
                    top.setError((short)6);
                    return;
                }

                formatBaseNumber(top, 16, places);
                return;
            }
            case 24: {
                if (!context.evalCells(argsCount)) {
                    break;
                }

                Operand top = context.top;
                double quotient = top.number;
                double divisor = top.next.number;
                if (divisor == 0.0) {
                    top.setError((short)2);
                    return;
                }

                quotient /= divisor;
                // Truncates toward zero, so -7 divided by 2 gives -3 rather than -4.
                quotient = quotient < 0.0 ? Math.ceil(quotient) : Math.floor(quotient);
                top.type = 1;
                top.number = quotient;
                return;
            }
            case 25: {
                if (!context.evalCells(argsCount)) {
                    break;
                }

                Operand top = context.top;
                // Only the two-argument form is computed. Zero or one argument gives error 7.
                if (argsCount == 2) {
                    double low = top.number;
                    double high = top.next.number;
                    if (high < low) {
                        top.setError((short)6);
                        return;
                    }

                    // Narrows the bounds to whole numbers. If no integer lies between them, as
                    // with 1.2 and 1.8, high is raised to low, so the result is 2.
                    low = Math.ceil(low);
                    high = Math.floor(high);
                    if (high < low) {
                        high = low;
                    }

                    double below = low - 1.0;
                    // nextRandom leaves a fraction in context.top.number, and the next line reads
                    // it from there.
                    context.nextRandom();
                    // Scales the fraction by just under 1 across the span from high down to low-1,
                    // then rounds up. For low 1 and high 3, a fraction of 0 gives 3, and one near
                    // 1 gives ceil(about 0.000…) = 1, so every integer from low to high can occur.
                    double result = high + context.top.number * 0.9999999999999991 * (below - high);
                    result = Math.ceil(result);
                    ((FormatSample)top).type = 1;
                    ((FormatSample)top).number = result;
                } else {
                    top.setError((short)7);
                }
                return;
            }
            case 26: {
                // x, the starting power and the step must be numbers. The fourth argument must be
                // an array of coefficients.
                if (!context.evalCells(3)) {
                    break;
                }

                Operand top = context.top;
                double x = top.number;
                Operand next = top.next;
                double power = next.number;
                Operand stepOperand = next.next;
                double step = stepOperand.number;
                Operand coefficients = stepOperand.next;
                if (!coefficients.isArray()) {
                    context.skipErrors(argsCount);
                    return;
                }

                CellGrid grid = coefficients.grid;
                int index = 0;
                double sum = 0.0;

                for(int r = 0; r < grid.getRows(); ++r) {
                    FormatSample[] cells = grid.getRow(r);

                    for(int c = 0; c < grid.getCols(); ++c) {
                        if (cells[c].type != 1) {
                            top.setError((short)3);
                            return;
                        }

                        // Coefficients are taken in row-major order, and the i-th uses power n +
                        // i·m. For x=2, n=1, m=1 and coefficients [1,1], the sum is 2 + 4 = 6. Any
                        // non-numeric cell gives error 3.
                        sum += cells[c].number * Math.pow(x, power + (double)index++ * step);
                    }
                }

                ((FormatSample)top).type = 1;
                ((FormatSample)top).number = sum;
                return;
            }
            case 27: {
                if (!context.evalCells(1)) {
                    break;
                }

                FormatSample top = context.top;
                double value = top.number;
                // A negative input gives error 6, because the product with π would have no real
                // square root.
                if (value < 0.0) {
                    top.setError((short)6);
                    return;
                }

                // For an input of 1, the result is sqrt(π), about 1.7725.
                value = Math.sqrt(value * 3.141592653589793);
                top.type = 1;
                top.number = value;
                return;
            }
            case 28: {
                if (!context.evalCells(argsCount)) {
                    break;
                }

                Operand top = context.top;
                double serial = Math.floor(top.number);
                // Without a second argument the return type is 1. Only types 1 and 2 are accepted.
                int returnType = argsCount == 1 ? 1 : (int)top.next.number;
                if (returnType != 1 && returnType != 2 || !context.valueRef.setSerialDate(serial, 0)) {
                    top.setError((short)6);
                    return;
                }

                short weekday = context.valueRef.weekday;
                // Moves valueRef to day 1 of month 1 in the same year to get that year's first
                // serial. The weekday was saved before this overwrite.
                context.valueRef.day = 1;
                context.valueRef.month = 1;
                context.valueRef.computeDateSerial();
                // dayOfYear is zero-based. Full weeks give the base week number, and the remainder
                // decides whether a partial week adds one more.
                int dayOfYear = (int)(serial - context.valueRef.serial);
                int week = dayOfYear / 7 + 1;
                int remainder = dayOfYear % 7;
                // For return type 2, weekday 1 becomes 8, moving it to the end of the ordering so
                // the week boundary shifts by one day.
                if (returnType == 2 && weekday == 1) {
                    weekday = 8;
                }

                // Example with return type 1: dayOfYear 10 gives week 2 and remainder 3. A weekday
                // of 2 makes 2-3 = -1, which is below 1, so the result is week 3.
                if (weekday - remainder < (returnType == 1 ? 1 : 2)) {
                    ++week;
                }

                top.setNumber(week);
                return;
            }
            case 29: {
                if (!context.evalCells(2)) {
                    break;
                }

                Operand top = context.top;
                Operand next = top.next;
                Operand holidays = argsCount == 3 ? next.next : null;
                double start = Math.floor(top.number);
                // days is truncated toward zero. Zero returns the floored start date unchanged.
                int days = (int)next.number;
                short error = 6;
                if (argsCount == 3 && !holidays.isArray()) {
                    context.skipErrors(argsCount);
                    return;
                }

                if (context.valueRef.setSerialDate(start, 0) && (holidays == null || (error = validateDateRange(context, holidays, context.nameRefB)) == 0)) {
                    if (days == 0) {
                        ((FormatSample)top).type = 1;
                        ((FormatSample)top).number = start;
                        return;
                    }

                    CellGrid grid = null;
                    int rows = 0;
                    int cols = 0;
                    double holidayCount = 0.0;
                    if (holidays != null) {
                        grid = holidays.grid;
                        rows = grid.getRows();
                        cols = grid.getCols();
                        // The first guess assumes every holiday cell lies in the span.
                        // previousCount starts one higher, so the loop runs at least once.
                        holidayCount = (double)(rows * cols);
                    }

                    double previousCount = holidayCount + 1.0;
                    double result = start;

                    // repeat until the number of holidays inside the span no longer changes
                    while(holidayCount != previousCount) {
                        // Holidays push the target further out in the direction of travel. For 5
                        // days with 10 holiday cells, the first offset is 15, which gives 3 whole
                        // weeks, or 21 calendar days, before the table shift.
                        int offset = (int)(days + (days < 0 ? -holidayCount : holidayCount));
                        int weeks = offset / 5 * 7;
                        int remainder = offset % 5;
                        int shift;
                        if (days < 0) {
                            shift = weeks - (new TextBuffer("").charAt((context.valueRef.weekday - 1) * 5 - remainder) - 48 - 2);
                        } else {
                            shift = weeks + (new TextBuffer("").charAt((context.valueRef.weekday - 1) * 5 + remainder) - 48 - 2);
                        }

                        result = start + (double)shift;
                        // holidayCount is then recomputed for the new span. The loop ends once
                        // that count stops changing.
                        previousCount = holidayCount;
                        if (grid != null) {
                            double low = start;
                            double high = result;
                            if (high < low) {
                                double swap = low;
                                low = high;
                                high = swap;
                            }

                            holidayCount = 0.0;

                            for(int r = 0; r < rows; ++r) {
                                FormatSample[] cells = grid.getRow(r);

                                for(int c = 0; c < cols; ++c) {
                                    double holiday = cells[c].number;
                                    // A holiday counts when it lies after start and on or before
                                    // the candidate result. Cells outside the span are overwritten
                                    // with -1, so the caller's holiday grid is changed.
                                    if (holiday > low && holiday <= high) {
                                        holidayCount += 1.0;
                                    } else if (holiday != -1.0) {
                                        cells[c].number = -1.0;
                                    }
                                }
                            }
                        }
                    }

                    // The final date must itself be a valid serial, otherwise error 6 is stored.
                    if (!context.valueRef.setSerialDate(result, 0)) {
                        top.setError((short)6);
                        return;
                    }

                    ((FormatSample)top).type = 1;
                    ((FormatSample)top).number = result;
                    return;
                }

                top.setError(error);
                return;
            }
            case 30: {
                Operand top = context.top;
                Operand next = top.next;
                FormatSample guessOperand = next.next;
                // Values and dates must both be arrays. A third argument, the guess, must evaluate
                // as a number.
                if (!top.isArray() || !next.isArray() || argsCount >= 3 && !context.evalCells(1)) {
                    context.skipErrors(argsCount);
                    return;
                }

                // The default starting rate is 0.1.
                double guess = argsCount >= 3 ? guessOperand.number : 0.1;
                CellGrid values = top.grid;
                CellGrid dates = next.grid;
                int rows1 = values.getRows();
                int cols1 = values.getCols();
                int rows2 = dates.getRows();
                int cols2 = dates.getCols();
                // Only the total cell counts must match. The grids may differ in shape, because
                // each has its own row and column cursor.
                if (rows1 * cols1 != rows2 * cols2) {
                    top.setError((short)6);
                    return;
                }

                boolean hasPositive = false;
                boolean hasNegative = false;
                int r1 = 0;
                int c1 = 0;
                int r2 = 0;
                int c2 = 0;
                int firstDate = 0;
                FormatSample[] row1 = values.getRow(r1);
                FormatSample[] row2 = dates.getRow(r2);
                Group group = context.engine.recalcLock;

                while(true) {
                    if (row1[c1].type == 0 || row2[c2].type == 0) {
                        // a pair with a blank cell is skipped, but what is there must still be valid
                        if (row1[c1].type != 0 && !row1[c1].convertToNumber(group)) {
                            top.setError((short)3);
                            return;
                        }

                        if (row2[c2].type != 0) {
                            if (!row2[c2].convertToNumber(group)) {
                                top.setError((short)3);
                                return;
                            }

                            double date = row2[c2].number;
                            // The same date bound is used throughout: dates must be at least 0 and
                            // below 2958466, otherwise error 3 is stored here.
                            if (!(date >= 0.0) || !(date < 2.958466E6)) {
                                top.setError((short)3);
                                return;
                            }
                        }
                    } else {
                        if (!row1[c1].convertToNumber(group) || !row2[c2].convertToNumber(group)) {
                            top.setError((short)3);
                            return;
                        }

                        double value = row1[c1].number;
                        // Dates are truncated to whole days. A date outside the bound, or earlier
                        // than the first pair's date, gives error 6.
                        int date = (int)row2[c2].number;
                        double dateValue = (double)date;
                        if (!(dateValue >= 0.0) || !(dateValue < 2.958466E6) || (r1 != 0 || c1 != 0) && date < firstDate) {
                            top.setError((short)6);
                            return;
                        }

                        // firstDate is taken from the very first pair, and only when that pair has
                        // no blank cell.
                        if (r1 == 0 && c1 == 0) {
                            firstDate = date;
                        }

                        // A rate can exist only when the flows change sign, so at least one
                        // positive and one negative value are required.
                        if (value > 0.0) {
                            hasPositive = true;
                        } else if (value < 0.0) {
                            hasNegative = true;
                        }
                    }

                    // The two cursors advance together. The loop ends when either grid runs out,
                    // which with equal counts happens at the same step.
                    ++c1;
                    if (c1 >= cols1) {
                        c1 = 0;
                        ++r1;
                        if (r1 >= rows1) {
                            break;
                        }

                        row1 = values.getRow(r1);
                    }

                    ++c2;
                    if (c2 >= cols2) {
                        c2 = 0;
                        ++r2;
                        if (r2 >= rows2) {
                            break;
                        }

                        row2 = dates.getRow(r2);
                    }
                }

                if (hasPositive && hasNegative) {
                    double rate1 = guess;
                    // The secant method needs two starting points, so the second rate is the guess
                    // plus 0.01.
                    double rate2 = guess + 0.01;
                    double npv1 = npvWithDates(values, dates, rate1, rows1, cols1, rows2, cols2);
                    double npv2 = npvWithDates(values, dates, rate2, rows1, cols1, rows2, cols2);
                    double nextRate = 0.0;

                    // secant steps, each limited to 0.1
                    int count = 100;
                    for(; count-- > 0 && !(Math.abs(rate1 - rate2) < 1.0E-12); rate2 = nextRate) {
                        // Equal NPVs would make the secant slope divide by zero, so the search
                        // stops with error 6.
                        if (npv1 == npv2) {
                            top.setError((short)6);
                            return;
                        }

                        // Moves to the root of the line through (rate1, npv1) and (rate2, npv2).
                        // The next lines clamp the step to ±0.1 so one flat step cannot throw the
                        // rate far away.
                        nextRate = rate2 + -npv2 / (npv1 - npv2) * (rate1 - rate2);
                        if (nextRate > rate2 + 0.1) {
                            nextRate = rate2 + 0.1;
                        }

                        if (nextRate < rate2 - 0.1) {
                            nextRate = rate2 - 0.1;
                        }

                        double npvNext = npvWithDates(values, dates, nextRate, rows1, cols1, rows2, cols2);
                        npv1 = npv2;
                        rate1 = rate2;
                        npv2 = npvNext;
                    }

                    // Running out of steps before the rates agree within 1e-12 gives error 6.
                    if (count <= 0) {
                        top.setError((short)6);
                        return;
                    }

                    ((FormatSample)top).type = 1;
                    ((FormatSample)top).number = nextRate;
                    return;
                }

                top.setError((short)6);
                return;
            }
            case 31: {
                Operand top = context.top;
                Operand next = top.next;
                Operand third = next.next;
                // The rate must be a number. The cash flows and the dates must both be arrays.
                if (!context.evalCells(1) || !next.isArray() || !third.isArray()) {
                    context.skipErrors(argsCount);
                    return;
                }

                double rate = top.number;
                CellGrid values = next.grid;
                CellGrid dates = third.grid;
                int rows1 = values.getRows();
                int cols1 = values.getCols();
                int rows2 = dates.getRows();
                int cols2 = dates.getCols();
                // The same pairing rule as case 30 applies: only the total cell counts must match.
                if (rows1 * cols1 != rows2 * cols2) {
                    top.setError((short)6);
                    return;
                }

                double sum = 0.0;
                int firstDate = 0;
                int r1 = 0;
                int r2 = 0;
                int c1 = 0;
                int c2 = 0;
                FormatSample[] row1 = values.getRow(r1);
                FormatSample[] row2 = dates.getRow(r2);
                Group group = context.engine.recalcLock;

                while(true) {
                    // Unlike case 30, there is no blank-skipping. Every cell must convert, or
                    // error 3 is stored.
                    if (row1[c1].convertToNumber(group) && row2[c2].convertToNumber(group)) {
                        double val = row1[c1].number;
                        int date = (int)row2[c2].number;
                        double d = (double)date;
                        if (d >= 0.0 && d < 2.958466E6 && (r1 == 0 && c1 == 0 || date >= firstDate)) {
                            if (r1 == 0 && c1 == 0) {
                                firstDate = date;
                            }

                            // Each value is discounted by (1+rate) raised to its days since the
                            // first date over 365. With rate 0.1, a value of 110 dated 365 days
                            // later contributes 110/1.1 = 100.
                            sum += val / Math.pow(1.0 + rate, (double)(date - firstDate) / 365.0);
                            ++c1;
                            if (c1 >= cols1) {
                                c1 = 0;
                                ++r1;
                                if (r1 >= rows1) {
                                    break;
                                }

                                row1 = values.getRow(r1);
                            }

                            ++c2;
                            if (c2 >= cols2) {
                                c2 = 0;
                                ++r2;
                                if (r2 >= rows2) {
                                    break;
                                }

                                row2 = dates.getRow(r2);
                            }
                            continue;
                        }

                        top.setError((short)6);
                        return;
                    }

                    top.setError((short)3);
                    return;
                }

                ((FormatSample)top).type = 1;
                ((FormatSample)top).number = sum;
                return;
            }
            case 32: {
                if (!context.evalCells(1)) {
                    break;
                }

                FormatSample top = context.top;
                double value = top.number;
                long whole = 0L;
                // Magnitudes beyond 2^53-1 are left as 0, so they count as even. Smaller values
                // are truncated toward zero, so -3.5 becomes -3.
                if (Math.abs(value) <= 9.007199254740991E15) {
                    whole = (long)value;
                }

                boolean even = (whole & 1L) == 0L;
                // The result is stored as type 3, with 1.0 for even and 0.0 for odd.
                top.type = 3;
                top.number = even ? 1.0 : 0.0;
                return;
            }
            case 33: {
                if (!context.evalCells(1)) {
                    break;
                }

                FormatSample top = context.top;
                double value = top.number;
                long whole = 0L;
                if (Math.abs(value) <= 9.007199254740991E15) {
                    whole = (long)value;
                }

                // Testing the low bit works for negative longs as well, because -3 & 1 equals 1 in
                // two's complement.
                boolean odd = (whole & 1L) == 1L;
                top.type = 3;
                top.number = odd ? 1.0 : 0.0;
                return;
            }
            case 34: {
                // This id evaluates to error 7 in every case.
                context.top.setError((short)7);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Writes the top operand's number as base digits into its text buffer. A precision of -1 means
     * minimal width, and 1 to 10 pads with zeros to that width. A negative value uses ten-digit
     * two's complement: -(value+1) is formatted with every digit complemented. For -1 in base 2,
     * value becomes 0 and each zero digit turns into 1, giving ten 1's. If digits remain after the
     * buffer is filled, error 6 is set.
     */
    private static void formatBaseNumber(Operand operand, int base, int precision) {
        long value = (long)operand.number;
        boolean isNegative = false;
        if (value < 0L) {
            isNegative = true;
            value = -(value + 1L);
            precision = 10;
        }

        // Digits are written from the right end of a buffer that is precision wide, or 10 wide in
        // minimal mode.
        int index = precision > 0 ? precision : 10;
        TextBuffer text = operand.initText(index);
        text.count = index;
        // initText may return a buffer shorter than needed, so it is replaced before any digit is
        // stored.
        if (index > text.chars.length) {
            text.chars = new char[index];
        }

        // In minimal mode, writing stops once value reaches zero. The index==10 test still writes
        // one digit, so zero prints as "0".
        while (index > 0 && (precision > 0 || value > 0L || index == 10)) {
            --index;
            int digit = (int) (value % (long) base);
            if (isNegative) {
                digit = base - 1 - digit;
                if (precision == 0) {
                    digit += base;
                }
            }

            text.chars[index] = "0123456789ABCDEF".charAt(digit);
            value /= (long) base;
        }

        // Leftover value means the number needs more digits than precision allows. For example, 10
        // in base 2 with precision 3 fills "010" but leaves 1 over.
        if (value > 0L) {
            operand.setError((short) 6);
        }

        // Minimal mode keeps only the digits actually written at the right end. For 10 in base 2,
        // index stops at 6, so the last 4 characters, "1010", remain.
        if (precision == -1 && index > 0) {
            text.keepLast(10 - index);
        }

    }

    /**
     * Searches all 48 names from the end. It returns the index, which is also the row in
     * conversionFactors, or -1 when nothing matches. If two entries are equal, the higher index is
     * found.
     */
    private static short findUnitIndex(TextBuffer unit) {
        short index;
        for(index = 47; index >= 0 && !unit.contentEquals(unitNames[index]); --index) {
        }
        return index;
    }

    /**
     * Sums value/(1+rate)^((date-firstDate)/365) over paired cells, using the same row-major
     * twin-cursor walk as case 31. It does no conversion or range checks, so it is called only
     * after case 30 has validated and converted the cells.
     */
    private static double npvWithDates(CellGrid valueGrid1, CellGrid valueGrid2, double rate, int rows1, int cols1, int rows2, int cols2) {
        double sum = 0.0;
        int firstDate = 0;
        int r1 = 0;
        int r2 = 0;
        int c1 = 0;
        int c2 = 0;
        FormatSample[] row1 = valueGrid1.getRow(r1);
        FormatSample[] row2 = valueGrid2.getRow(r2);

        while(true) {
            double val = ((FormatSample)row1[c1]).number;
            int date = (int)((FormatSample)row2[c2]).number;
            if (r1 == 0 && c1 == 0) {
                firstDate = date;
            }

            sum += val / Math.pow(1.0 + rate, (double)(date - firstDate) / 365.0);
            ++c1;
            if (c1 >= cols1) {
                c1 = 0;
                ++r1;
                if (r1 >= rows1) {
                    break;
                }

                row1 = valueGrid1.getRow(r1);
            }

            ++c2;
            if (c2 >= cols2) {
                c2 = 0;
                ++r2;
                if (r2 >= rows2) {
                    break;
                }

                row2 = valueGrid2.getRow(r2);
            }
        }

        return sum;
    }

    /**
     * Fixed at construction. It selects the branch evaluate runs.
     */
    byte functionId;
    /**
     * Unit names indexed in step with the rows of conversionFactors and the digits table.
     * findUnitIndex matches against these.
     */
    private static final TextBuffer[] unitNames = {new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
            new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
            new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
            new TextBuffer(""), new TextBuffer(""),
            new TextBuffer("Pica"), new TextBuffer(""), new TextBuffer("day"), new TextBuffer(""), new TextBuffer(""),
            new TextBuffer("sec"), new TextBuffer(""), new TextBuffer(""),
            new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
            new TextBuffer(""), new TextBuffer(""),
            new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
            new TextBuffer(""), new TextBuffer(""),
            new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
            new TextBuffer(""), new TextBuffer(""),
            new TextBuffer("")};
    /**
     * One row for each unit. The rows form square groups of 3, 5, 8, 5, 3, 3, 9, 2, 2 and 8.
     * Within a group, the column is the target unit's position, and the value is the multiplier
     * from the row unit to that unit. Diagonal entries are 1.0, so converting a unit to itself
     * leaves the number unchanged.
     */
    private static final double[][] conversionFactors = {{1.0, 1.8, 1.0}, {0.555555555555556, 1.0, 0.555555555555556}, {1.0, 1.8, 1.0},
            {1.0, 6.852177964766101e-05, 0.00220462262184878, 6.02213665167516E23, 0.0352739619495804},
            {14593.900000000001, 1.0, 32.17404208099881, 8.788646008088209E27, 514.784673295982},
            {453.59237, 0.031080956427000303, 1.0, 2.7315952362971997E26, 16.0},
            {1.6605402e-24, 1.13783169680483e-28, 3.66086448940929e-27, 1.0, 5.85738318305486e-26},
            {28.349523125000005, 0.0019425597766875202, 0.0625, 1.70724702268575E25, 1.0},
            {1.0, 0.000621371192237334, 0.000539956803455724, 39.37007874015751, 3.28083989501312, 1.09361329833771,
            1E10, 2834.6456692913403},
            {1609.344, 1.0, 0.8689762419006479, 63360.0, 5280.0, 1760.0, 1.609344E13, 4.56192E06},
            {1852.0, 1.15077944802354, 1.0, 72913.3858267717, 6076.1154855643, 2025.3718285214302, 1.852E13,
            5.24976377952756E06},
            {0.025400000000000002, 1.57828282828282e-05, 1.3714902807775401e-05, 1.0, 0.08333333333333329,
            0.0277777777777778, 2.54E08, 72.0},
            {0.3048, 0.00018939393939393901, 0.000164578833693305, 12.0, 1.0, 0.33333333333333304, 3.048E09, 864.0},
            {0.9144000000000001, 0.000568181818181818, 0.000493736501079914, 36.0, 3.0, 1.0, 9.144E09, 2592.0},
            {1e-10, 6.213711922373339e-14, 5.399568034557241e-14, 3.937007874015751e-09, 3.2808398950131195e-10,
            1.0936132983377101e-10, 1.0, 2.83464566929134e-07},
            {0.00035277777777777803, 2.1920594837261502e-07, 1.9048476121910202e-07, 0.0138888888888888,
            0.0011574074074074, 0.000385802469135802, 3.5277777777777803E06, 1.0},
            {1.0, 365.25, 8766.0, 525960.0, 3.15576E07}, {0.0027378507871321, 1.0, 24.0, 1440.0, 86400.0},
            {0.000114077116130504, 0.041666666666666706, 1.0, 60.0, 3600.0},
            {1.90128526884174e-06, 0.000694444444444444, 0.0166666666666667, 1.0, 60.0},
            {3.16880878140289e-08, 1.1574074074074099e-05, 0.000277777777777778, 0.0166666666666667, 1.0},
            {1.0, 9.86923266716013e-06, 0.0075006168270417}, {101325.0, 1.0, 760.0},
            {133.32236842105303, 0.00131578947368421, 1.0}, {1.0, 100000.0, 0.224808943099711},
            {1e-05, 1.0, 2.24808943099711e-06}, {4.4482216152605, 444822.16152605007, 1.0},
            {1.0, 1E07, 0.239005736137667, 0.238845896627496, 6.24150636309403E18, 3.7250612180285605e-07,
            0.000277777777777778, 23.730360457056204, 0.0009478169879134381},
            {1.0000000000000002e-07, 1.0, 2.39005736137667e-08, 2.38845896627496e-08, 6.241506363094031E11,
            3.72506121802856e-14, 2.7777777777777802e-11, 2.3730360457056206e-06, 9.478169879134382e-11},
            {4.184, 4.184E07, 1.0, 0.999331231489443, 2.6114462623185396E19, 1.5585656136231502e-06,
            0.00116222222222222, 99.2878281523233, 0.00396566627742982},
            {4.1868, 4.1868E07, 1.00066921606119, 1.0, 2.6131938841002103E19, 1.5596086307642001e-06, 0.001163,
            99.35427316160303, 0.00396832016499598},
            {1.6021773300000004e-19, 1.6021773299999999e-12, 3.82929572179732e-20, 3.82673480940097e-20, 1.0,
            5.968208636387551e-26, 4.45049258333333e-23, 3.8020245557023905e-18, 1.5185708910237902e-22},
            {2.68451964E06, 2.68451964E13, 641615.592734226, 641186.5004299232, 1.67554464149109E25, 1.0,
            745.6999000000001, 6.37046187112468E07, 2544.4333191792703},
            {3600.0, 3.6E10, 860.4206500956019, 859.845227858985, 2.24694229071385E22, 0.0013410220384902803, 1.0,
            85429.29764540242, 3.41214115648838},
            {0.04214011, 421401.10000000003, 0.0100717280114723, 0.010064992356931299, 2.63017764706482E17,
            1.5697448948445802e-08, 1.17055861111111e-05, 1.0, 3.99411121305409e-05},
            {1055.0560000000003, 1.055056E10, 252.16443594646302, 251.995796312219, 6.58513873742053E21,
            0.000393014818844834, 0.293071111111111, 25036.859182379903, 1.0}, {1.0, 745.6999000000001},
            {0.0013410220384902803, 1.0}, {1.0, 10000.0}, {0.0001, 1.0},
            {1.0, 0.33333333333333304, 0.166666666666666, 0.0208333333333333, 0.0104166666666666, 0.00520833333333333,
            0.00130208333333333, 0.004928921666666671},
            {3.0, 1.0, 0.5, 0.0625, 0.03125, 0.015625, 0.00390625, 0.014786765},
            {6.0, 2.0, 1.0, 0.125, 0.0625, 0.03125, 0.0078125, 0.02957353},
            {48.0, 16.0, 8.0, 1.0, 0.5, 0.25, 0.0625, 0.23658824},
            {96.0, 32.0, 16.0, 2.0, 1.0, 0.5, 0.125, 0.47317650000000006},
            {192.0, 64.0, 32.0, 4.0, 2.0, 1.0, 0.25, 0.9463528999999999},
            {768.0, 256.0, 128.0, 16.0, 8.0, 4.0, 1.0, 3.785412},
            {202.88413320966404, 67.62804440322142, 33.81402220161071, 4.22675277520134, 2.11337629827348,
            1.05668826079573, 0.26417203728418504, 1.0}};
    // added after scaling when converting between temperature units
    private static final double[][] temperatureOffsets = {
            {0.0, 32.0, 273.15000000000003},
            {-17.7777777777778, 0.0, 255.372222222222},
            {-273.15000000000003, -459.67, 0.0}};
    /**
     * Read at a unit's index after a prefix has been stripped. A '0' there rejects the prefixed
     * form.
     */
    private static final TextBuffer digits = new TextBuffer("");
    /**
     * The position of a character here is the index into prefixScales.
     */
    private static final TextBuffer prefixes = new TextBuffer("");
    /**
     * Sixteen scale factors, one for each prefix position, running from 1e18 down to 1e-18.
     */
    private static final double[] prefixScales = {1E18, 1E15, 1E12, 1E09, 1E06, 1000.0, 100.0, 10.0, 0.1, 0.01, 0.001,
            1.0000000000000002e-06, 1e-09, 1e-12, 1e-15, 1e-18};
}
