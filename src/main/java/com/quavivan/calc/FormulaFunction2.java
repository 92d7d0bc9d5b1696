/*
 * Evaluates one built-in spreadsheet function per node, picking the operation by the opcode copied
 * from its FormulaFunction when the node is built. Arguments sit on the EvalContext's doubly
 * linked stack of Operand objects: ec.top is the last argument, and each step to prev reaches an
 * earlier one. Most cases write the result into the first argument's operand and leave ec.top on
 * it, while functions without arguments push by moving ec.top to ec.top.next. Shared helpers on
 * the context, such as valueRef, queryHelper, textHelper and the engine's decayAccumulator, hold
 * scratch state that a case sets up and reads back within the same call. evaluate then returns the
 * next token so the caller can keep walking the formula chain.
 */
package com.quavivan.calc;

import com.f1j.math.Numeric;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.CellGrid;
import com.elrevia.util.TextBuffer;
import com.elrevia.util.TextCursor;

public class FormulaFunction2 extends FormulaNode {
    // function code that selects the operation performed by evaluate
    public short opcode;

    /**
     * opcode is taken once from constant.functionCode here, so every later evaluate on this node
     * dispatches to the same case.
     */
    public FormulaFunction2(FormulaFunction constant, short dataType, int index) {
        super(constant, dataType, index);
        this.opcode = constant.functionCode;
    }

    @Override
    public FormulaToken copy(CopyContext sheet) {
        // Rebuilds the node from the same function, type and index; the constructor re-derives
        // opcode from super.function, so the copy dispatches exactly like the original, and the
        // CopyContext argument is not consulted.
        return new FormulaFunction2(super.function, (short) super.type, this.index);
    }

    @Override
    public FormulaToken evaluate(EvalContext ec) {
        // Each case reads its arguments from the stack and overwrites one operand with the result;
        // opcodes with no case reach default and leave the stack unchanged.
        switch (this.opcode) {
            case 184: {
                final Operand operand = ec.topValue();
                if (operand != null) {
                    // The cast truncates toward zero, so 4.9 counts as 4 and yields 4 * 3 * 2 =
                    // 24; counts 0 and 1 skip the loop and give 1.0.
                    final int count = (int)operand.number;
                    if (count < 0 || count > 170) {
                        operand.setError((short)6);
                        break;
                    }
                    double value = 1.0;
                    for (int i = count; i > 1; --i) {
                        value *= i;
                    }
                    operand.number = value;
                    break;
                }
                break;
            }
            // Takes text, start and count; top is stepped back twice so it ends on the text
            // operand, which receives the result.
            case 31: {
                final Operand countArg = ec.top;
                final Operand startArg = ec.top = ec.top.prev;
                final Operand textArg = ec.top = ec.top.prev;
                // The && chain stops at the first conversion that fails, so later arguments are
                // not converted in that case.
                if (textArg.toText(ec) && startArg.toCount(ec, 0) && countArg.toCount(ec, 0)) {
                    // Start is one-based, so subtracting 1 maps a start of 1 to index 0 and a
                    // start of 0 to -1, which is rejected below; e.g. start 3 with count 4 calls
                    // keepRange(2, 4).
                    final int start = (int)((Operand)startArg).number - 1;
                    final int count = (int)((Operand)countArg).number;
                    if (start < 0) {
                        textArg.setError((short)3);
                        break;
                    }
                    ((Operand)textArg).text.keepRange(start, count);
                    break;
                }
                // On a failed conversion the three argument operands are merged into a single
                // result by propagateErrors.
                ec.propagateErrors(3, ec.top.slot);
                break;
            }
            // An operand that evaluates to type 4 is replaced by the number that getErrorCode
            // returns; any other value becomes error 7.
            case 261: {
                final Operand arg = ec.top;
                arg.evaluate(ec);
                if (((Operand)arg).type == 4) {
                    arg.setNumber(arg.getErrorCode());
                    break;
                }
                arg.setError((short)7);
                break;
            }
            case 221: {
                // The shared valueRef is filled with the current day under the engine's recalcLock
                // and turned into a date serial before the result is pushed.
                ec.valueRef.setToday(ec.engine.recalcLock);
                ec.valueRef.computeDateSerial();
                // Uses the same push pattern as the case above, but fills valueRef through setNow
                // and computeSerial.
                final Operand result = ec.top = ec.top.next;
                result.type = 1;
                result.number = ec.valueRef.serial;
                break;
            }
            case 74: {
                ec.valueRef.setNow(ec.engine.recalcLock);
                ec.valueRef.computeSerial();
                // Pushing means advancing top to the next operand and overwriting its type and
                // number.
                final Operand result = ec.top = ec.top.next;
                result.type = 1;
                result.number = ec.valueRef.serial;
                break;
            }
            case 63: {
                // Both producing the random value and placing it on the stack happen inside
                // nextRandom.
                ec.nextRandom();
                break;
            }
            // Computes (e^x + e^-x) / 2 from two powers of e; x = 0 gives (1 + 1) * 0.5 = 1.
            case 230: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    try {
                        final double exp = Math.pow(2.718281828459045, arg.number);
                        final double negExp = Math.pow(2.718281828459045, -arg.number);
                        arg.number = (exp + negExp) * 0.5;
                    }
                    catch (ArithmeticException ex) {
                        arg.setError((short)6);
                    }
                    break;
                }
                break;
            }
            // Computes (e^x - e^-x) / 2 from two powers of e; x = 0 gives (1 - 1) * 0.5 = 0.
            case 229: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    try {
                        final double exp = Math.pow(2.718281828459045, arg.number);
                        final double negExp = Math.pow(2.718281828459045, -arg.number);
                        arg.number = (exp - negExp) * 0.5;
                    }
                    catch (ArithmeticException ex) {
                        arg.setError((short)6);
                    }
                    break;
                }
                break;
            }
            // Forms the ratio of the two expressions above; zero is returned unchanged, and beyond
            // -100 or 100 the result is fixed at -1 or 1 without computing any powers.
            case 231: {
                final Operand arg = ec.topValue();
                if (arg == null) {
                    break;
                }
                if (arg.number == 0.0) {
                    break;
                }
                if (arg.number < -100.0) {
                    arg.number = -1.0;
                    break;
                }
                if (arg.number > 100.0) {
                    arg.number = 1.0;
                    break;
                }
                // Both the try and the catch end in break, so control never falls into the next
                // case.
                try {
                    final double exp = Math.pow(2.718281828459045, arg.number);
                    final double negExp = Math.pow(2.718281828459045, -arg.number);
                    // E.g. x = 1: (2.71828 - 0.36788) * 0.5 / ((2.71828 + 0.36788) * 0.5) =
                    // 1.17520 / 1.54308, about 0.76159.
                    arg.number = (exp - negExp) * 0.5 / ((exp + negExp) * 0.5);
                    break;
                }
                catch (ArithmeticException ex) {
                    arg.setError((short)6);
                    break;
                }
            }
            // Computes ln(x + sqrt(x*x + 1)), with pow(..., 0.5) supplying the square root; x = 0
            // gives ln(1) = 0.
            case 232: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    try {
                        arg.number = Math.log(arg.number + Math.pow(arg.number * arg.number + 1.0, 0.5));
                    }
                    catch (ArithmeticException ex) {
                        arg.setError((short)6);
                    }
                    break;
                }
                break;
            }
            // Computes ln(x + sqrt(x*x - 1)); x = 1 gives ln(1 + 0) = 0.
            case 233: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    try {
                        arg.number = Math.log(arg.number + Math.pow(arg.number * arg.number - 1.0, 0.5));
                    }
                    catch (ArithmeticException ex) {
                        arg.setError((short)6);
                    }
                    break;
                }
                break;
            }
            // Only values strictly between -1.0 and 1.0 reach the formula; others become error 6.
            // At exactly 1.0 the divisor 1 - x would be zero.
            case 234: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    if (arg.number > -1.0 && arg.number < 1.0) {
                        try {
                            // E.g. x = 0.5 gives 0.5 * ln(1.5 / 0.5) = 0.5 * ln 3, about 0.5493.
                            arg.number = 0.5 * Math.log((1.0 + arg.number) / (1.0 - arg.number));
                            break;
                        }
                        catch (ArithmeticException ex) {
                            // reported as an error below
                        }
                    }
                    // Reached by any value outside the open interval, and by a caught exception.
                    arg.setError((short)6);
                    break;
                }
                break;
            }
            case 61: {
                // Reads all three arguments off the stack itself and leaves its result on the
                // first of them.
                this.solveRate(ec);
                break;
            }
            case 19: {
                // Pushes pi as a type-1 number without reading any argument.
                final Operand result = ec.top = ec.top.next;
                result.type = 1;
                result.number = 3.141592653589793;
                break;
            }
            // This case and the three after it pass the value straight to Math, so angles are in
            // radians and no range check is made.
            case 15: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    arg.number = Math.sin(arg.number);
                    break;
                }
                break;
            }
            case 16: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    arg.number = Math.cos(arg.number);
                    break;
                }
                break;
            }
            case 17: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    arg.number = Math.tan(arg.number);
                    break;
                }
                break;
            }
            case 18: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    arg.number = Math.atan(arg.number);
                    break;
                }
                break;
            }
            case 99: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    // Values outside [-1, 1], such as 1.5, give error 6 before Math.acos is
                    // called.
                    if (arg.number < -1.0 || arg.number > 1.0) {
                        arg.setError((short)6);
                        break;
                    }
                    arg.number = Math.acos(arg.number);
                    break;
                }
                break;
            }
            case 98: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    // Same range guard as the previous case, here before Math.asin.
                    if (arg.number < -1.0 || arg.number > 1.0) {
                        arg.setError((short)6);
                        break;
                    }
                    arg.number = Math.asin(arg.number);
                    break;
                }
                break;
            }
            case 97: {
                // popNumber yields the first argument's operand, and the second argument's operand
                // sits at its next; the result is written into the first.
                final Operand first = ec.popNumber();
                if (first != null) {
                    final Operand second = first.next;
                    // Both zero gives error 2; any other pair has a defined angle.
                    if (((Operand)first).number == 0.0 && second.number == 0.0) {
                        first.setError((short)2);
                        break;
                    }
                    ((Operand)first).number = Math.atan2(second.number, ((Operand)first).number);
                    break;
                }
                break;
            }
            case 65: {
                final Operand dayArg = ec.top;
                final Operand monthArg = ec.top = ec.top.prev;
                final Operand yearArg = ec.top = ec.top.prev;
                // Year, month and day must each convert to an integer; the && chain stops at the
                // first that fails.
                if (yearArg.toInteger(ec) && monthArg.toInteger(ec) && dayArg.toInteger(ec)) {
                    // years below 1900 are taken as offsets from 1900
                    if (((Operand)yearArg).number >= 0.0 && ((Operand)yearArg).number < 1900.0) {
                        final Operand year = (Operand)yearArg;
                        // E.g. 99 becomes 1999; 1900 and above are left as they are, and negative
                        // years are not shifted.
                        year.number += 1900.0;
                    }
                    // setDate takes month, day and year in that order, unlike the argument order.
                    ec.valueRef.setDate((int)((Operand)monthArg).number, (int)((Operand)dayArg).number, (int)((Operand)yearArg).number);
                    // When computeDateSerial reports failure, the year operand becomes error 6.
                    if (ec.valueRef.computeDateSerial()) {
                        ((Operand)yearArg).type = 1;
                        ((Operand)yearArg).number = ec.valueRef.serial;
                        break;
                    }
                    yearArg.setError((short)6);
                    break;
                }
                // On a failed conversion the three operands are merged into one result by
                // propagateErrors.
                ec.propagateErrors(3, ec.top.slot);
                break;
            }
            case 67: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    // setSerialDate splits the serial into valueRef's day, month and year; this
                    // case and the next two each read one field, and failure gives error 6.
                    if (ec.valueRef.setSerialDate(arg.number, 0)) {
                        arg.setNumber(ec.valueRef.day);
                        break;
                    }
                    arg.setError((short)6);
                    break;
                }
                break;
            }
            case 68: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    if (ec.valueRef.setSerialDate(arg.number, 0)) {
                        arg.setNumber(ec.valueRef.month);
                        break;
                    }
                    arg.setError((short)6);
                    break;
                }
                break;
            }
            case 69: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    if (ec.valueRef.setSerialDate(arg.number, 0)) {
                        arg.setNumber(ec.valueRef.year);
                        break;
                    }
                    arg.setError((short)6);
                    break;
                }
                break;
            }
            case 71: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    // setSerialTime splits the serial into valueRef's hour, minute and second;
                    // this case and the next two each read one field, and failure gives error 6.
                    if (ec.valueRef.setSerialTime(arg.number, 0)) {
                        arg.setNumber(ec.valueRef.hour);
                        break;
                    }
                    arg.setError((short)6);
                    break;
                }
                break;
            }
            case 72: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    if (ec.valueRef.setSerialTime(arg.number, 0)) {
                        arg.setNumber(ec.valueRef.minute);
                        break;
                    }
                    arg.setError((short)6);
                    break;
                }
                break;
            }
            case 73: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    if (ec.valueRef.setSerialTime(arg.number, 0)) {
                        arg.setNumber(ec.valueRef.second);
                        break;
                    }
                    arg.setError((short)6);
                    break;
                }
                break;
            }
            case 66: {
                final Operand secondArg = ec.top;
                final Operand minuteArg = ec.top = ec.top.prev;
                final Operand hourArg = ec.top = ec.top.prev;
                // Hour, minute and second are evaluated together by evalCells; when that fails the
                // case does nothing more.
                if (!ec.evalCells(3)) {
                    break;
                }
                // Any negative part leads to error 6 on the hour operand, which also holds the
                // result.
                if (hourArg.number >= 0.0 && minuteArg.number >= 0.0 && secondArg.number >= 0.0) {
                    // Total seconds over 86400 give a fraction of a day; e.g. 12:30:00 is 45000 /
                    // 86400, about 0.520833.
                    hourArg.number = ((hourArg.number * 60.0 + minuteArg.number) * 60.0 + secondArg.number) / 86400.0;
                    final double fraction = hourArg.number;
                    if (fraction >= 0.0 && (fraction < 2958466.0 || 0 != 0)) {
                        // keep only the time-of-day part
                        if (hourArg.number >= 1.0) {
                            // E.g. 25:00:00 gives 90000 / 86400, about 1.041667, and keeps about
                            // 0.041667.
                            hourArg.number -= Math.floor(hourArg.number);
                        }
                        break;
                    }
                }
                hourArg.setError((short)6);
                break;
            }
            case 162: {
                final Operand arg = ec.textTop();
                if (arg != null) {
                    // textTop yields the argument as text; a null skips the case.
                    arg.text.removeNonPrintable();
                    break;
                }
                break;
            }
            case 32: {
                final Operand arg = ec.textTop();
                if (arg != null) {
                    // The result is the text's character count, e.g. 5 for "hello".
                    arg.setNumber(arg.text.count);
                    break;
                }
                break;
            }
            case 33: {
                final Operand arg = ec.top;
                // A type-3 operand always gives error 3.
                if (((Operand)arg).type != 3 && 0 == 0) {
                    // With lotusEvaluation set, text is parsed as a decimal using the engine's
                    // decimal separator and must be consumed to its end; anything left over or
                    // unparsed gives error 3.
                    if (((Operand)arg).type == 2 && ec.sheet.lotusEvaluation) {
                        ec.queryHelper.useBuffer(((Operand)arg).text);
                        if (ec.queryHelper.parseDecimal(ec.engineCache.decimalSep) && ec.queryHelper.isAtEnd()) {
                            final double number = ec.queryHelper.parsedValue;
                            ((Operand)arg).type = 1;
                            ((Operand)arg).number = number;
                            break;
                        }
                        arg.setError((short)3);
                        break;
                    }
                    // Every other operand type is converted by toNumber.
                    arg.toNumber(ec);
                    break;
                }
                arg.setError((short)3);
                break;
            }
            case 48: {
                final Operand formatArg = ec.top;
                final Operand valueArg = ec.top = ec.top.prev;
                // A text value is first tried as a number; if that fails, its type is set back to
                // 2 and it is evaluated as text.
                if (((Operand)valueArg).type == 2) {
                    if (!valueArg.toNumber(ec)) {
                        ((Operand)valueArg).type = 2;
                        valueArg.evaluate(ec);
                    }
                }
                else {
                    valueArg.evaluate(ec);
                }
                if (((Operand)valueArg).type != 4 && formatArg.toText(ec)) {
                    // The format text is tokenized through the shared queryHelper cursor, and the
                    // value is then rendered into numberHelper; the && order matters because
                    // formatValue relies on the tokens just parsed.
                    if (ec.arrayHelper.parseTokens(ec.engine.recalcLock, (TextCursor) ec.queryHelper.useBuffer(((Operand)formatArg).text), null, ec.engineCache) && ec.arrayHelper.formatValue(ec.engine.recalcLock, valueArg, ec.numberHelper)
                            && ec.numberHelper.length() <= 32767) {
                        valueArg.setTextCopy(ec.numberHelper);
                        break;
                    }
                    valueArg.setError((short)3);
                    break;
                }
                // A type-4 value or a format that will not convert to text merges both operands
                // through propagateErrors.
                ec.propagateErrors(2, ec.top.slot);
                break;
            }
            case 140: {
                final Operand arg = ec.top;
                final Operand result = arg;
                arg.evaluate(ec);
                // With lotusEvaluation set, a number or type-3 value is accepted as is, and a
                // type-3 value is retyped to 1 with its number kept.
                if (ec.sheet.lotusEvaluation && (result.type == 1 || result.type == 3)) {
                    if (result.type == 3) {
                        final double number = result.number;
                        result.type = 1;
                        result.number = number;
                    }
                    break;
                }
                final Operand textArg = ec.textTop();
                if (textArg != null) {
                    ec.queryHelper.useBuffer(textArg.text);
                    // The text is parsed into valueRef through queryHelper and turned into a date
                    // serial; parse failure gives error 3.
                    if (ec.valueRef.parse(ec.engine.recalcLock, ec.queryHelper, null)) {
                        ec.valueRef.computeDateSerial();
                        textArg.type = 1;
                        textArg.number = ec.valueRef.serial;
                        break;
                    }
                    textArg.setError((short)3);
                }
                break;
            }
            case 141: {
                final Operand arg = ec.top;
                final Operand result = arg;
                arg.evaluate(ec);
                // Same Lotus shortcut as the case above.
                if (ec.sheet.lotusEvaluation && (result.type == 1 || result.type == 3)) {
                    if (result.type == 3) {
                        final double number = result.number;
                        result.type = 1;
                        result.number = number;
                    }
                    break;
                }
                final Operand textArg = ec.textTop();
                if (textArg != null) {
                    ec.queryHelper.useBuffer(textArg.text);
                    if (ec.valueRef.parse(ec.engine.recalcLock, ec.queryHelper, null)) {
                        // Unlike the case above, the parsed value is turned into a serial by
                        // applyTimeToSerial(true) rather than computeDateSerial.
                        ec.valueRef.applyTimeToSerial(true);
                        textArg.type = 1;
                        textArg.number = ec.valueRef.serial;
                        break;
                    }
                    textArg.setError((short)3);
                }
                break;
            }
            // The tests from here on evaluate the argument, check its type, then overwrite it with
            // type 3 and 1.0 or 0.0; here type 0 gives 1.0.
            case 129: {
                final Operand arg = ec.top;
                final Operand result = arg;
                arg.evaluate(ec);
                final boolean isBlank = result.type == 0;
                result.type = 3;
                result.number = (isBlank ? 1.0 : 0.0);
                break;
            }
            case 127: {
                final Operand arg = ec.top;
                final Operand result = arg;
                arg.evaluate(ec);
                final boolean isText = result.type == 2;
                result.type = 3;
                result.number = (isText ? 1.0 : 0.0);
                break;
            }
            case 126: {
                final Operand arg = ec.top;
                final Operand result = arg;
                arg.evaluate(ec);
                // A type-4 operand with error code 7 counts as false here, while the case for
                // opcode 3 counts every type-4 operand.
                final boolean isError = result.type == 4 && result.getErrorCode() != 7;
                result.type = 3;
                result.number = (isError ? 1.0 : 0.0);
                break;
            }
            case 128: {
                final Operand arg = ec.top;
                final Operand result = arg;
                arg.evaluate(ec);
                final boolean isNumber = result.type == 1;
                result.type = 3;
                result.number = (isNumber ? 1.0 : 0.0);
                break;
            }
            case 105: {
                final Operand arg = ec.top;
                // Tested without evaluating, so the operand's reference form is what is checked.
                final boolean isReference = arg.isRef();
                ((Operand)arg).type = 3;
                ((Operand)arg).number = (isReference ? 1.0 : 0.0);
                break;
            }
            case 118: {
                final Operand arg = ec.textTop();
                if (arg != null) {
                    // collapseSpaces rewrites the text in place.
                    arg.text.collapseSpaces();
                    break;
                }
                break;
            }
            case 117: {
                // popText yields the first text operand, with the second at its next; the result
                // goes into the first.
                final Operand first = ec.popText();
                if (first != null) {
                    final Operand second = first.next;
                    final boolean equal = ((Operand)first).text.contentEquals(((Operand)second).text);
                    ((Operand)first).type = 3;
                    ((Operand)first).number = (equal ? 1.0 : 0.0);
                    break;
                }
                break;
            }
            case 121: {
                final Operand arg = ec.textTop();
                if (arg != null) {
                    // A first character of '\0' gives error 3; otherwise its char value becomes
                    // the number, e.g. 'A' gives 65.
                    final char c = arg.text.charAt(0);
                    if (c != '\0') {
                        arg.setNumber(c);
                        break;
                    }
                    arg.setError((short)3);
                    break;
                }
                break;
            }
            case 190: {
                final Operand arg = ec.top;
                final Operand result = arg;
                arg.evaluate(ec);
                final boolean isText = result.type == 2;
                result.type = 3;
                // The reverse of the text test above: text gives 0 and any other type gives 1.
                result.number = (isText ? 0 : 1);
                break;
            }
            case 130: {
                final Operand arg = ec.top;
                // A cell or range operand is evaluated, or becomes error 4 when it has no sheet;
                // an array takes its top-left cell, and only when it has at least one row and one
                // column.
                if (!arg.isCell() && !arg.isRange()) {
                    if (arg.isArray()) {
                        final CellGrid cells = arg.grid;
                        final int rows = cells.getRows();
                        final int cols = cells.getCols();
                        if (rows >= 1 && cols >= 1) {
                            arg.assignFrom(cells.getCell(0, 0));
                        }
                    }
                }
                else if (arg.sheet == null) {
                    arg.setError((short)4);
                }
                else {
                    arg.evaluate(ec);
                }
                // After that, any value other than text or type 4 becomes empty text.
                if (((Operand)arg).type != 2 && ((Operand)arg).type != 4) {
                    arg.setText("");
                    break;
                }
                break;
            }
            case 131:
                {
                    final Operand arg = ec.top;
                    // Cells and ranges are resolved as in the case above; other operands keep the
                    // value they arrived with.
                    if (arg.isCell() || arg.isRange()) {
                        if (arg.sheet == null) {
                            arg.setError((short)4);
                        }
                        else {
                            arg.evaluate(ec);
                        }
                    }
                    // Type 1 stays, type 3 goes through toNumber, type 4 is kept, and any other
                    // type becomes zero.
                    if (((Operand)arg).type == 1) {
                        break;
                    }
                    if (((Operand)arg).type == 3) {
                        arg.toNumber(ec);
                        break;
                    }
                    if (((Operand)arg).type != 4) {
                        arg.setZero();
                        break;
                    }
                    break;
                }
            case 198: {
                final Operand arg = ec.top;
                final Operand result = arg;
                arg.evaluate(ec);
                // Only an already logical (type 3) value gives 1.0.
                final boolean isLogical = result.type == 3;
                result.type = 3;
                result.number = (isLogical ? 1.0 : 0.0);
                break;
            }
            case 346: {
                final Operand criteriaArg = ec.top;
                final Operand rangeArg = ec.top = ec.top.prev;
                criteriaArg.evaluate(ec);
                // The criterion must evaluate to a number or text and the range must be an area;
                // otherwise setErrorAt(2, 3) marks the two-operand result as error 3.
                if ((((Operand)criteriaArg).type != 1 && ((Operand)criteriaArg).type != 2) || !rangeArg.isArea()) {
                    ec.setErrorAt(2, (short)3);
                    break;
                }
                // textHelper is pointed at the area's corners, then walks it one cell at a time.
                ec.textHelper.setRange(rangeArg.sheet, rangeArg.getRow1(), rangeArg.getCol1(), rangeArg.getRow2(), rangeArg.getCol2());
                int count = 0;
                // When reset returns false, the loop is skipped and the count stays 0.
                if (ec.textHelper.reset()) {
                    // The criterion is parsed once before the walk, so each cell is only matched,
                    // not parsed again.
                    ec.nameResolver.parse(criteriaArg);
                    do {
                        if (ec.nameResolver.matches(ec.textHelper.cell, ec.sheet.lotusEvaluation)) {
                            ++count;
                        }
                    } while (ec.textHelper.nextCell());
                }
                // The range operand is the first argument, so it receives the count.
                rangeArg.setNumber(count);
                break;
            }
            case 111: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    // The cast truncates, so 65.7 becomes 65; codes from 1 to 65535 become a
                    // single character, and others give error 3.
                    final int code = (int)arg.number;
                    if (code >= 1 && code <= 65535) {
                        arg.setChar((char)code);
                        break;
                    }
                    arg.setError((short)3);
                    break;
                }
                break;
            }
            case 20: {
                // This case and the next two run entirely inside EvalContext on the top operand.
                ec.sqrtTop();
                break;
            }
            case 21: {
                ec.expTop();
                break;
            }
            case 22: {
                ec.logTop();
                break;
            }
            case 34: {
                // Pushes logical true as type 3 with 1.0; the next case pushes 0.0.
                final Operand result = ec.top = ec.top.next;
                result.type = 3;
                result.number = 1.0;
                break;
            }
            case 35: {
                final Operand result = ec.top = ec.top.next;
                result.type = 3;
                result.number = 0.0;
                break;
            }
            case 38: {
                final Operand arg = ec.top;
                // When toBoolean fails, the operand is left as toBoolean left it; otherwise the
                // truth value is inverted.
                if (arg.toBoolean(ec)) {
                    final boolean isTrue = arg.isTrue();
                    ((Operand)arg).type = 3;
                    ((Operand)arg).number = (isTrue ? 0 : 1);
                    break;
                }
                break;
            }
            case 112: {
                final Operand arg = ec.textTop();
                if (arg != null) {
                    // This case and the next two rewrite the text in place on the top operand.
                    arg.text.toLowerCase();
                    break;
                }
                break;
            }
            case 113: {
                final Operand arg = ec.textTop();
                if (arg != null) {
                    arg.text.toUpperCase();
                    break;
                }
                break;
            }
            case 114: {
                final Operand arg = ec.textTop();
                if (arg != null) {
                    arg.text.capitalizeWords();
                    break;
                }
                break;
            }
            case 143: {
                final Operand periodArg = ec.top;
                final Operand lifeArg = ec.top = ec.top.prev;
                final Operand salvageArg = ec.top = ec.top.prev;
                final Operand costArg = ec.top = ec.top.prev;
                // When the arguments are not all numbers, propagateErrors(4, top.slot) collapses all four
                // operands into one result.
                if (!ec.evalCells(4)) {
                    ec.propagateErrors(4, ec.top.slot);
                    break;
                }
                // A period or life that is not above zero, a period beyond the life, or a negative
                // salvage gives error 6.
                if (periodArg.number <= 0.0 || lifeArg.number <= 0.0 || periodArg.number > lifeArg.number || salvageArg.number < 0.0) {
                    costArg.setError((short)6);
                    break;
                }
                // E.g. cost 1000, salvage 100, life 4: period 1 gives 900 * 4 / 10 = 360 and
                // period 4 gives 900 * 1 / 10 = 90, and the four periods sum to 900.
                costArg.number = (costArg.number - salvageArg.number) * (lifeArg.number - periodArg.number + 1.0) / (lifeArg.number * (lifeArg.number + 1.0) / 2.0);
                break;
            }
            case 142: {
                final Operand lifeArg = ec.top;
                final Operand salvageArg = ec.top = ec.top.prev;
                final Operand costArg = ec.top = ec.top.prev;
                if (!ec.evalCells(3)) {
                    break;
                }
                // A zero life gives error 2 instead of a division.
                if (lifeArg.number == 0.0) {
                    costArg.setError((short)2);
                    break;
                }
                // E.g. cost 1000, salvage 100, life 4 gives 900 / 4 = 225 per period.
                costArg.number = (costArg.number - salvageArg.number) / lifeArg.number;
                break;
            }
            case 213:
            case 212: {
                final Operand digitsArg = ec.top;
                final Operand numberArg = ec.top = ec.top.prev;
                if (numberArg.toNumber(ec) && digitsArg.toInteger(ec)) {
                    ((Operand)numberArg).number = Numeric.roundDecimal(((Operand)numberArg).number, (int)((Operand)digitsArg).number, this.opcode == 212);
                    break;
                }
                ec.propagateErrors(2, ec.top.slot);
                break;
            }
            case 279: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    // The value is halved; negative halves go through floorTol and the rest
                    // through ceilTol, and the result is doubled back.
                    final double half = arg.number * 0.5;
                    arg.number = ((half < 0.0) ? Numeric.floorTol(half) : Numeric.ceilTol(half)) * 2.0;
                    break;
                }
                break;
            }
            case 30: {
                final Operand countArg = ec.top;
                final Operand textArg = ec.top = ec.top.prev;
                if (textArg.toText(ec) && countArg.toCount(ec, 0)) {
                    final int count = (int)((Operand)countArg).number;
                    final TextBuffer text = ((Operand)textArg).text;
                    // A count of 0 empties the text without checking its length.
                    if (count == 0) {
                        text.clear();
                        break;
                    }
                    final int length = text.count;
                    final int total = count * length;
                    // The product is taken in long so a large count cannot wrap int before the
                    // 32767 limit is checked; total is only used after this check passes.
                    if ((long) count * length > 32767) {
                        textArg.setError((short)3);
                        break;
                    }
                    int chunk = length;
                    // A single character is repeated in one call by inserting total - 1 copies at
                    // position 1.
                    if (length == 1) {
                        text.insertRepeated(text.chars[0], 1, total - 1);
                        break;
                    }
                    text.ensureCapacity(total - chunk);
                    // grow by appending the text's own prefix until the total length is reached
                    while (true) {
                        // chunk equals the current length, so total - chunk is what remains; the
                        // last append is clipped to it.
                        if (total - chunk < chunk) {
                            chunk = total - chunk;
                        }
                        if (chunk == 0) {
                            break;
                        }
                        // E.g. "ab" with count 5 (total 10): lengths go 2, 4, 8, then a clipped
                        // append of 2 reaches 10, and the next pass finds chunk 0 and stops; an
                        // empty text has total 0 and stops on the first pass.
                        text.appendSelf(0, chunk);
                        chunk = text.count;
                    }
                    break;
                }
                ec.propagateErrors(2, ec.top.slot);
                break;
            }
            case 119: {
                final Operand newTextArg = ec.top;
                final Operand countArg = ec.top = ec.top.prev;
                final Operand startArg = ec.top = ec.top.prev;
                final Operand textArg = ec.top = ec.top.prev;
                // Takes text, start, count and new text, stepping top back to the text operand,
                // which receives the result.
                if (textArg.toText(ec) && startArg.toCount(ec, 0) && countArg.toCount(ec, 0) && newTextArg.toText(ec)) {
                    final int start = (int)((Operand)startArg).number;
                    final int count = (int)((Operand)countArg).number;
                    // Start is one-based, so 0 gives error 3, and start 1 replaces from index 0.
                    if (start == 0) {
                        textArg.setError((short)3);
                        break;
                    }
                    ((Operand)textArg).text.replaceRange(start - 1, count, ((Operand)newTextArg).text);
                    break;
                }
                // On a failed conversion all four operands are merged through propagateErrors.
                ec.propagateErrors(4, ec.top.slot);
                break;
            }
            case 23: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    // Zero and negative values give error 6; e.g. 1000 gives 3.
                    if (arg.number > 0.0) {
                        arg.number = Numeric.log10(arg.number);
                        break;
                    }
                    arg.setError((short)6);
                    break;
                }
                break;
            }
            // Only negative values are negated. Zero, positive values and a null from topValue
            // pass through untouched.
            case 24: {
                final Operand arg = ec.topValue();
                if (arg != null && ((Operand)arg).number < 0.0) {
                    arg.number = -arg.number;
                    break;
                }
                break;
            }
            case 25: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    // floorTol is applied directly to the value.
                    arg.number = Numeric.floorTol(arg.number);
                    break;
                }
                break;
            }
            case 26: {
                // Handled entirely inside EvalContext on the top operand.
                ec.signTop();
                break;
            }
            case 2: {
                final Operand arg = ec.top;
                arg.evaluate(ec);
                // The error code is read by casting number to short, not through getErrorCode;
                // only code 7 gives 1.0.
                final boolean isNotAvailable = ((Operand)arg).type == 4 && (short)(int)((Operand)arg).number == 7;
                ((Operand)arg).type = 3;
                ((Operand)arg).number = (isNotAvailable ? 1.0 : 0.0);
                break;
            }
            case 3: {
                final Operand arg = ec.top;
                final Operand result = arg;
                arg.evaluate(ec);
                // Any type-4 operand gives 1.0, including code 7.
                final boolean isError = result.type == 4;
                result.type = 3;
                result.number = (isError ? 1.0 : 0.0);
                break;
            }
            case 10: {
                (ec.top = ec.top.next).setError((short)7);
                break;
            }
            case 27: {
                final Operand digitsArg = ec.top;
                final Operand numberArg = ec.top = ec.top.prev;
                if (numberArg.toNumber(ec) && digitsArg.toInteger(ec)) {
                    ((Operand)numberArg).number = Numeric.roundTo(((Operand)numberArg).number, (int)((Operand)digitsArg).number);
                    break;
                }
                ec.propagateErrors(2, ec.top.slot);
                break;
            }
            case 39: {
                final Operand dividend = ec.popNumber();
                if (dividend != null) {
                    final Operand divisor = dividend.next;
                    // A zero divisor gives error 2 before either branch runs.
                    if (divisor.number == 0.0) {
                        dividend.setError((short)2);
                        break;
                    }
                    if (ec.sheet.lotusEvaluation) {
                        final Operand result = (Operand)dividend;
                        // Java % takes the sign of the dividend, so -7 and 3 give -1.
                        result.number %= divisor.number;
                        break;
                    }
                    final Operand result = (Operand)dividend;
                    // Here the result follows the divisor's side; for -7 and 3 this is -7 - 3 *
                    // floorTol(-2.333...), which with a floor of -3 is 2.
                    result.number -= divisor.number * Numeric.floorTol(((Operand)dividend).number / divisor.number);
                    break;
                }
                break;
            }
            case 285: {
                final Operand number = ec.popNumber();
                if (number != null) {
                    final Operand significance = number.next;
                    // A value and significance of opposite signs give error 6.
                    if (((Operand)number).number * significance.number < 0.0) {
                        number.setError((short)6);
                        break;
                    }
                    // A zero significance gives error 2 unless the value is also zero, which is
                    // left as 0.
                    if (significance.number == 0.0) {
                        if (((Operand)number).number != 0.0) {
                            number.setError((short)2);
                            break;
                        }
                        break;
                    }
                    final Operand result = (Operand)number;
                    // E.g. 7.5 and 2 give floorTol(3.75) * 2.
                    result.number = Numeric.floorTol(((Operand)number).number / significance.number) * significance.number;
                    break;
                }
                break;
            }
            case 288: {
                final Operand number = ec.popNumber();
                if (number == null) {
                    break;
                }
                final double value = ((Operand)number).number;
                final double significance = ((Operand)number.next).number;
                if (value * significance < 0.0) {
                    number.setError((short)6);
                    break;
                }
                // Unlike the previous case, a zero significance always gives zero rather than an
                // error.
                if (significance == 0.0) {
                    number.setZero();
                    break;
                }
                final Operand result = (Operand)number;
                result.number = Numeric.ceilTol(value / significance) * significance;
                break;
            }
            case 298: {
                final Operand arg = ec.topValue();
                if (arg != null) {
                    // half carries the sign, so the same formula serves negative values.
                    final double half = (arg.number < 0.0) ? -0.5 : 0.5;
                    // E.g. 2: 2 * 0.5 - 0.5 = 0.5, ceilTol takes it to 1, and (1 + 0.5) / 0.5 = 3;
                    // for -2, half is -0.5, giving the same 1.5 divided by -0.5, which is -3.
                    arg.number = (Numeric.ceilTol(arg.number * half - 0.5) + 0.5) / half;
                    break;
                }
                break;
            }
            case 76: {
                final Operand arg = ec.top;
                // A cell counts as 1, a range gives its row count and an array its grid rows; text
                // gives error 3, and any other value gives 1 after evaluation unless it evaluates
                // to type 4.
                if (arg.isCell()) {
                    arg.setNumber(1);
                    break;
                }
                if (arg.isRange()) {
                    arg.setNumber(arg.getRowCount());
                    break;
                }
                if (arg.isArray()) {
                    arg.setNumber(arg.grid.getRows());
                    break;
                }
                if (((Operand)arg).type == 2) {
                    arg.setError((short)3);
                    break;
                }
                arg.evaluate(ec);
                if (((Operand)arg).type != 4) {
                    arg.setNumber(1);
                    break;
                }
                break;
            }
            // Sitting among the cases has no effect; it only ends the switch for unlisted opcodes.
            default: {
                break;
            }
            case 77: {
                final Operand arg = ec.top;
                // The column counterpart of the row case above, with the same order of checks.
                if (arg.isCell()) {
                    arg.setNumber(1);
                    break;
                }
                if (arg.isRange()) {
                    arg.setNumber(arg.getColCount());
                    break;
                }
                if (arg.isArray()) {
                    arg.setNumber(arg.grid.getCols());
                    break;
                }
                if (((Operand)arg).type == 2) {
                    arg.setError((short)3);
                    break;
                }
                arg.evaluate(ec);
                if (((Operand)arg).type != 4) {
                    arg.setNumber(1);
                    break;
                }
                break;
            }
            case 86: {
                final Operand arg = ec.top;
                // Starts at 16, which stays for error operands and for values that evaluate to
                // type 4.
                int typeCode = 16;
                // Arrays and ranges give 64 without evaluation, and type 10 gives 8 before any
                // evaluation.
                if (arg.isArray() || arg.isRange()) {
                    typeCode = 64;
                }
                else if (!arg.isError()) {
                    if (!arg.isError()) {
                        if (((Operand)arg).type == 10) {
                            typeCode = 8;
                        }
                        else {
                            arg.evaluate(ec);
                            // After evaluation, a number or blank gives 1, text 2, and type 3
                            // gives 4.
                            if (((Operand)arg).type == 1 || ((Operand)arg).type == 0) {
                                typeCode = 1;
                            }
                            else if (((Operand)arg).type == 2) {
                                typeCode = 2;
                            }
                            else if (((Operand)arg).type == 3) {
                                typeCode = 4;
                            }
                        }
                    }
                }
                arg.setNumber(typeCode);
                break;
            }
        }
        // Returned whatever the case did, so the caller always continues with the following token.
        return this.next;
    }
    
    /**
     * Reads cash flows, finance rate and reinvest rate, moves top back to the cash-flow operand
     * and writes the result or an error there.
     */
    public void solveRate(final EvalContext evalContext) {
        final Operand reinvestRate = evalContext.top;
        final Operand financeRate = evalContext.top = evalContext.top.prev;
        final Operand cashFlows = evalContext.top = evalContext.top.prev;
        // The || chain stops at the first failure; a type-4 cash-flow operand or a rate that will
        // not convert merges all three operands through propagateErrors.
        if (((Operand)cashFlows).type == 4 || !financeRate.toNumber(evalContext) || !reinvestRate.toNumber(evalContext)) {
            evalContext.propagateErrors(3, evalContext.top.slot);
        }
        else {
            // Both rates are stored as 1 + rate on the engine's shared accumulator before
            // accumulateNumeric runs, since the walk over the cash flows reads them.
            evalContext.engine.decayAccumulator.decayRate = 1.0 + ((Operand)financeRate).number;
            evalContext.engine.decayAccumulator.growthRate = 1.0 + ((Operand)reinvestRate).number;
            evalContext.accumulateNumeric(evalContext.engine.decayAccumulator, 1, cashFlows.slot);
            // The type is checked again after accumulation, and a type-4 operand is left as it is.
            if (((Operand)cashFlows).type != 4) {
                // Either sum being zero gives error 2 instead of the power.
                if (evalContext.engine.decayAccumulator.negSum != 0.0 && evalContext.engine.decayAccumulator.posSum != 0.0) {
                    try {
                        // Takes posSum * growthRate^count / (negSum * decayRate) to the power 1 /
                        // (count - 1), then subtracts 1; e.g. with a count of 3 the power is 1/2,
                        // a square root.
                        final double value = Math.pow(evalContext.engine.decayAccumulator.posSum * Math.pow(evalContext.engine.decayAccumulator.growthRate, evalContext.engine.decayAccumulator.count) / (evalContext.engine.decayAccumulator.negSum * evalContext.engine.decayAccumulator.decayRate), 1.0 / (evalContext.engine.decayAccumulator.count - 1L)) - 1.0;
                        ((Operand)cashFlows).type = 1;
                        ((Operand)cashFlows).number = value;
                    }
                    catch (final ArithmeticException ex) {
                        cashFlows.setError((short)3);
                    }
                }
                else {
                    cashFlows.setError((short)2);
                }
            }
        }
    }
}
