package com.quavivan.calc;

import com.f1j.math.MathUtils;
import com.f1j.spreadsheet.CellIterator;
import com.quavivan.calc.SheetContext;
import com.elrevia.util.CellGrid;
import com.elrevia.util.CriteriaMatcher;
import com.quavivan.calc.NumberOperand;
import com.elrevia.util.TextBuffer;

public class FormulaFunction2 extends FormulaNode {
    // function code that selects the operation performed by evaluate
    public short opcode;

    public FormulaFunction2(FormulaFunction constant, short dataType, int index) {
        super(constant, dataType, index);
        this.opcode = constant.functionCode;
    }

    @Override
    public FormulaToken copy(SheetContext sheet) {
        return new FormulaFunction2(super.function, (short) super.type, this.index);
    }

    @Override
    public FormulaToken evaluate(EvalContext ec) {
        // Each case works on the operand stack in place. Arguments are read from ec.top downward,
        // and the result is written into the lowest argument's slot, which then becomes the new
        // top. Zero-argument functions push a slot by moving top to top.above.
        switch (this.opcode) {
            case 184: {
                final NumberOperand operand = ec.topNumber();
                if (operand != null) {
                    final int count = (int)operand.value;
                    if (count < 0 || count > 170) {
                        operand.setError((short)6);
                        break;
                    }
                    double value = 1.0;
                    // 0! and 1! both stay at the starting value of 1.0 because the loop stops
                    // above 1.
                    for (int i = count; i > 1; --i) {
                        value *= i;
                    }
                    operand.value = value;
                    break;
                }
                break;
            }
            // The arguments are popped right to left, so countArg was pushed last. The result is
            // left in textArg's slot, the lowest of the three.
            case 31: {
                final Operand countArg = ec.top;
                final Operand startArg = ec.top = ec.top.below;
                final Operand textArg = ec.top = ec.top.below;
                if (textArg.toText(ec) && startArg.toIndex(ec) && countArg.toIndex(ec)) {
                    // The start position is one-based for the formula and converted to zero-based,
                    // so a start of 1 keeps from the first character. A start of 0 becomes -1 and
                    // is rejected just below.
                    final int start = (int)((NumberOperand)startArg).value - 1;
                    final int count = (int)((NumberOperand)countArg).value;
                    if (start < 0) {
                        textArg.setError((short)3);
                        break;
                    }
                    ((NumberOperand)textArg).text.keepRange(start, count);
                    break;
                }
                ec.invalidArgs(3);
                break;
            }
            // An error operand becomes the number of its own error code. Any other value is itself
            // turned into error 7.
            case 261: {
                final Operand arg = ec.top;
                arg.resolve(ec);
                if (((NumberOperand)arg).type == 4) {
                    arg.setNumber(arg.errorCode());
                    break;
                }
                arg.setError((short)7);
                break;
            }
            // The result is pushed into a fresh slot above the current top, because this function
            // takes no argument.
            case 221: {
                ec.dateCalc.setToday(ec.env.sheet);
                ec.dateCalc.computeSerial();
                final NumberOperand result = ec.top = ec.top.above;
                result.type = 1;
                result.value = ec.dateCalc.serial;
                break;
            }
            // This works like the case above, but uses the current time, so the serial also
            // carries a fractional time of day.
            case 74: {
                ec.dateCalc.setNow(ec.env.sheet);
                ec.dateCalc.computeDateTimeSerial();
                final NumberOperand result = ec.top = ec.top.above;
                result.type = 1;
                result.value = ec.dateCalc.serial;
                break;
            }
            case 63: {
                ec.evalRand();
                break;
            }
            case 230: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    try {
                        final double exp = Math.pow(2.718281828459045, arg.value);
                        final double negExp = Math.pow(2.718281828459045, -arg.value);
                        arg.value = (exp + negExp) * 0.5;
                    }
                    catch (ArithmeticException ex) {
                        arg.setError((short)6);
                    }
                    break;
                }
                break;
            }
            case 229: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    try {
                        final double exp = Math.pow(2.718281828459045, arg.value);
                        final double negExp = Math.pow(2.718281828459045, -arg.value);
                        arg.value = (exp - negExp) * 0.5;
                    }
                    catch (ArithmeticException ex) {
                        arg.setError((short)6);
                    }
                    break;
                }
                break;
            }
            // Zero returns unchanged, which also keeps its sign. Beyond ±100 the result equals ±1
            // to double precision, so it is set directly instead of dividing two very large
            // powers.
            case 231: {
                final NumberOperand arg = ec.topNumber();
                if (arg == null) {
                    break;
                }
                if (arg.value == 0.0) {
                    break;
                }
                if (arg.value < -100.0) {
                    arg.value = -1.0;
                    break;
                }
                if (arg.value > 100.0) {
                    arg.value = 1.0;
                    break;
                }
                try {
                    final double exp = Math.pow(2.718281828459045, arg.value);
                    final double negExp = Math.pow(2.718281828459045, -arg.value);
                    arg.value = (exp - negExp) * 0.5 / ((exp + negExp) * 0.5);
                    break;
                }
                catch (ArithmeticException ex) {
                    arg.setError((short)6);
                    break;
                }
            }
            case 232: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    try {
                        arg.value = Math.log(arg.value + Math.pow(arg.value * arg.value + 1.0, 0.5));
                    }
                    catch (ArithmeticException ex) {
                        arg.setError((short)6);
                    }
                    break;
                }
                break;
            }
            case 233: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    try {
                        arg.value = Math.log(arg.value + Math.pow(arg.value * arg.value - 1.0, 0.5));
                    }
                    catch (ArithmeticException ex) {
                        arg.setError((short)6);
                    }
                    break;
                }
                break;
            }
            // Only values below 1.0 reach the formula; 1.0 and above become error 6. At exactly
            // 1.0 the divisor 1 - x would be zero.
            case 234: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    if (arg.value < 1.0) {
                        try {
                            arg.value = 0.5 * Math.log((1.0 + arg.value) / (1.0 - arg.value));
                            break;
                        }
                        catch (ArithmeticException ex) {
                            // reported as an error below
                        }
                    }
                    arg.setError((short)6);
                    break;
                }
                break;
            }
            case 61: {
                this.solveRate(ec);
                break;
            }
            case 19: {
                final NumberOperand result = ec.top = ec.top.above;
                result.type = 1;
                result.value = 3.141592653589793;
                break;
            }
            case 15: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    arg.value = Math.sin(arg.value);
                    break;
                }
                break;
            }
            case 16: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    arg.value = Math.cos(arg.value);
                    break;
                }
                break;
            }
            case 17: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    arg.value = Math.tan(arg.value);
                    break;
                }
                break;
            }
            case 18: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    arg.value = Math.atan(arg.value);
                    break;
                }
                break;
            }
            case 99: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    if (arg.value < -1.0 || arg.value > 1.0) {
                        arg.setError((short)6);
                        break;
                    }
                    arg.value = Math.acos(arg.value);
                    break;
                }
                break;
            }
            case 98: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    if (arg.value < -1.0 || arg.value > 1.0) {
                        arg.setError((short)6);
                        break;
                    }
                    arg.value = Math.asin(arg.value);
                    break;
                }
                break;
            }
            // atan2 takes y first, so the second argument (first.above) is passed as y and the
            // first argument as x. The point (0,0) has no angle and gives error 2.
            case 97: {
                final Operand first = ec.topNumbers();
                if (first != null) {
                    final NumberOperand second = first.above;
                    if (((NumberOperand)first).value == 0.0 && second.value == 0.0) {
                        first.setError((short)2);
                        break;
                    }
                    ((NumberOperand)first).value = Math.atan2(second.value, ((NumberOperand)first).value);
                    break;
                }
                break;
            }
            // The arguments are popped right to left: day, then month, then year. The serial
            // replaces the year operand.
            case 65: {
                final Operand dayArg = ec.top;
                final Operand monthArg = ec.top = ec.top.below;
                final Operand yearArg = ec.top = ec.top.below;
                if (yearArg.toWholeNumber(ec) && monthArg.toWholeNumber(ec) && dayArg.toWholeNumber(ec)) {
                    // years below 1900 are taken as offsets from 1900
                    if (((NumberOperand)yearArg).value >= 0.0 && ((NumberOperand)yearArg).value < 1900.0) {
                        final NumberOperand year = (NumberOperand)yearArg;
                        year.value += 1900.0;
                    }
                    ec.dateCalc.setDate((int)((NumberOperand)monthArg).value, (int)((NumberOperand)dayArg).value, (int)((NumberOperand)yearArg).value);
                    if (ec.dateCalc.computeSerial()) {
                        ((NumberOperand)yearArg).type = 1;
                        ((NumberOperand)yearArg).value = ec.dateCalc.serial;
                        break;
                    }
                    yearArg.setError((short)6);
                    break;
                }
                ec.invalidArgs(3);
                break;
            }
            case 67: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    if (ec.dateCalc.splitDate(arg.value, 0)) {
                        arg.setNumber(ec.dateCalc.day);
                        break;
                    }
                    arg.setError((short)6);
                    break;
                }
                break;
            }
            case 68: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    if (ec.dateCalc.splitDate(arg.value, 0)) {
                        arg.setNumber(ec.dateCalc.month);
                        break;
                    }
                    arg.setError((short)6);
                    break;
                }
                break;
            }
            case 69: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    if (ec.dateCalc.splitDate(arg.value, 0)) {
                        arg.setNumber(ec.dateCalc.year);
                        break;
                    }
                    arg.setError((short)6);
                    break;
                }
                break;
            }
            case 71: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    if (ec.dateCalc.splitTime(arg.value, 0)) {
                        arg.setNumber(ec.dateCalc.hour);
                        break;
                    }
                    arg.setError((short)6);
                    break;
                }
                break;
            }
            case 72: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    if (ec.dateCalc.splitTime(arg.value, 0)) {
                        arg.setNumber(ec.dateCalc.minute);
                        break;
                    }
                    arg.setError((short)6);
                    break;
                }
                break;
            }
            case 73: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    if (ec.dateCalc.splitTime(arg.value, 0)) {
                        arg.setNumber(ec.dateCalc.second);
                        break;
                    }
                    arg.setError((short)6);
                    break;
                }
                break;
            }
            // The result is written into hourArg's slot. numberArgs is checked before any value is
            // read, because the three operands may not hold numbers yet.
            case 66: {
                final NumberOperand secondArg = ec.top;
                final NumberOperand minuteArg = ec.top = ec.top.below;
                final NumberOperand hourArg = ec.top = ec.top.below;
                if (!ec.numberArgs(3)) {
                    break;
                }
                if (hourArg.value >= 0.0 && minuteArg.value >= 0.0 && secondArg.value >= 0.0) {
                    // The time is converted to a fraction of a day. For example, 12:30:00 gives
                    // (12*60+30)*60 = 45000 seconds, and 45000/86400 = 0.520833.
                    hourArg.value = ((hourArg.value * 60.0 + minuteArg.value) * 60.0 + secondArg.value) / 86400.0;
                    final double fraction = hourArg.value;
                    // Totals of 2958466 days or more are rejected as error 6. Smaller totals of a
                    // day or more wrap around, so 25 hours gives 0.041667.
                    if (fraction >= 0.0 && (fraction < 2958466.0 || 0 != 0)) {
                        // keep only the time-of-day part
                        if (hourArg.value >= 1.0) {
                            hourArg.value -= Math.floor(hourArg.value);
                        }
                        break;
                    }
                }
                hourArg.setError((short)6);
                break;
            }
            case 162: {
                final NumberOperand arg = ec.topText();
                if (arg != null) {
                    arg.text.clean();
                    break;
                }
                break;
            }
            case 32: {
                final NumberOperand arg = ec.topText();
                if (arg != null) {
                    arg.setNumber(arg.text.charCount());
                    break;
                }
                break;
            }
            // Logical values (type 3) are always rejected. In legacy mode, text must parse as a
            // plain number through the criteria parser, and any other text is error 3. Outside
            // legacy mode, conversion is left to toNumber.
            case 33: {
                final Operand arg = ec.top;
                if (((NumberOperand)arg).type != 3 && 0 == 0) {
                    if (((NumberOperand)arg).type == 2 && ec.options.legacyMode) {
                        ec.criteria.setText(((NumberOperand)arg).text);
                        if (ec.criteria.parse(ec.env.sheet.numberSettings) && ec.criteria.isNumber()) {
                            final double number = ((CriteriaMatcher)ec.criteria).value;
                            ((NumberOperand)arg).type = 1;
                            ((NumberOperand)arg).value = number;
                            break;
                        }
                        arg.setError((short)3);
                        break;
                    }
                    arg.toNumber(ec);
                    break;
                }
                arg.setError((short)3);
                break;
            }
            // The result replaces valueArg, and formatArg above it is dropped.
            case 48: {
                final Operand formatArg = ec.top;
                final Operand valueArg = ec.top = ec.top.below;
                // Text that looks like a number is formatted as a number. Text that does not
                // convert is restored to type 2 and formatted as text.
                if (((NumberOperand)valueArg).type == 2) {
                    if (!valueArg.toNumber(ec)) {
                        ((NumberOperand)valueArg).type = 2;
                        valueArg.resolve(ec);
                    }
                }
                else {
                    valueArg.resolve(ec);
                }
                if (((NumberOperand)valueArg).type != 4 && formatArg.toText(ec)) {
                    if (ec.formatter.prepare(ec.env.sheet, ((NumberOperand)formatArg).text, null, ec.env.sheet.getFormatLocale()) && ec.formatter.format(ec.env.sheet, valueArg, ec.formatBuffer)
                            && ec.formatBuffer.length() <= 32767) {
                        valueArg.copyText(ec.formatBuffer);
                        break;
                    }
                    valueArg.setError((short)3);
                    break;
                }
                ec.invalidArgs(2);
                break;
            }
            // In legacy mode a number or logical value passes through as a number, and text
            // parsing is skipped. Otherwise the argument must be text that the date parser
            // accepts.
            case 140: {
                final Operand arg = ec.top;
                final NumberOperand result = arg;
                arg.resolve(ec);
                if (ec.options.legacyMode && (result.type == 1 || result.type == 3)) {
                    if (result.type == 3) {
                        final double number = result.value;
                        result.type = 1;
                        result.value = number;
                    }
                    break;
                }
                final NumberOperand textArg = ec.topText();
                if (textArg != null) {
                    ec.criteria.setText(textArg.text);
                    if (ec.dateCalc.parse(ec.env.sheet, ec.criteria, null)) {
                        ec.dateCalc.computeSerial();
                        textArg.type = 1;
                        textArg.value = ec.dateCalc.serial;
                        break;
                    }
                    textArg.setError((short)3);
                }
                break;
            }
            // This works like the case above, but computeTimeSerial(true) keeps the time part of
            // the parsed text.
            case 141: {
                final Operand arg = ec.top;
                final NumberOperand result = arg;
                arg.resolve(ec);
                if (ec.options.legacyMode && (result.type == 1 || result.type == 3)) {
                    if (result.type == 3) {
                        final double number = result.value;
                        result.type = 1;
                        result.value = number;
                    }
                    break;
                }
                final NumberOperand textArg = ec.topText();
                if (textArg != null) {
                    ec.criteria.setText(textArg.text);
                    if (ec.dateCalc.parse(ec.env.sheet, ec.criteria, null)) {
                        ec.dateCalc.computeTimeSerial(true);
                        textArg.type = 1;
                        textArg.value = ec.dateCalc.serial;
                        break;
                    }
                    textArg.setError((short)3);
                }
                break;
            }
            case 129: {
                final Operand arg = ec.top;
                final NumberOperand result = arg;
                arg.resolve(ec);
                final boolean isBlank = result.type == 0;
                result.type = 3;
                result.value = (isBlank ? 1.0 : 0.0);
                break;
            }
            case 127: {
                final Operand arg = ec.top;
                final NumberOperand result = arg;
                arg.resolve(ec);
                final boolean isText = result.type == 2;
                result.type = 3;
                result.value = (isText ? 1.0 : 0.0);
                break;
            }
            // Error code 7 is excluded here. Case 3 counts every error, and case 2 counts only
            // code 7.
            case 126: {
                final Operand arg = ec.top;
                final NumberOperand result = arg;
                arg.resolve(ec);
                final boolean isError = result.type == 4 && result.errorCode() != 7;
                result.type = 3;
                result.value = (isError ? 1.0 : 0.0);
                break;
            }
            case 128: {
                final Operand arg = ec.top;
                final NumberOperand result = arg;
                arg.resolve(ec);
                final boolean isNumber = result.type == 1;
                result.type = 3;
                result.value = (isNumber ? 1.0 : 0.0);
                break;
            }
            // This is checked before any resolve, so a cell or range still counts as a reference.
            case 105: {
                final Operand arg = ec.top;
                final boolean isReference = arg.isReference();
                ((NumberOperand)arg).type = 3;
                ((NumberOperand)arg).value = (isReference ? 1.0 : 0.0);
                break;
            }
            case 118: {
                final NumberOperand arg = ec.topText();
                if (arg != null) {
                    arg.text.trim();
                    break;
                }
                break;
            }
            case 117: {
                final Operand first = ec.topTexts();
                if (first != null) {
                    final Operand second = first.above;
                    final boolean equal = ((NumberOperand)first).text.contentEquals(((NumberOperand)second).text);
                    ((NumberOperand)first).type = 3;
                    ((NumberOperand)first).value = (equal ? 1.0 : 0.0);
                    break;
                }
                break;
            }
            // A zero character is reported as error 3, the same as having no character to read.
            case 121: {
                final NumberOperand arg = ec.topText();
                if (arg != null) {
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
                final NumberOperand result = arg;
                arg.resolve(ec);
                final boolean isText = result.type == 2;
                result.type = 3;
                result.value = (isText ? 0 : 1);
                break;
            }
            // For a cell or range, only the top-left cell is read. For an array, only element
            // (0,0) is used, and an array with no rows or columns is left as it is.
            case 130: {
                final Operand arg = ec.top;
                if (!arg.isCell() && !arg.isRange()) {
                    if (arg.isArray()) {
                        final CellGrid cells = arg.cells;
                        final int rows = cells.getRowCount();
                        final int cols = cells.getColCount();
                        if (rows >= 1 && cols >= 1) {
                            arg.assign(cells.get(0, 0));
                        }
                    }
                }
                else if (arg.refObject == null) {
                    arg.setError((short)4);
                }
                else {
                    arg.refObject.loadValue(arg.getRow1(), arg.getCol1(), arg);
                }
                // Anything that is neither text nor an error becomes empty text, so numbers and
                // logical values yield "".
                if (((NumberOperand)arg).type != 2 && ((NumberOperand)arg).type != 4) {
                    arg.setText("");
                    break;
                }
                break;
            }
            // A logical value is converted to a number, and other non-error values become zero.
            // Numbers pass through, and errors stay errors.
            case 131:
                {
                    final Operand arg = ec.top;
                    if (arg.isCell() || arg.isRange()) {
                        if (arg.refObject == null) {
                            arg.setError((short)4);
                        }
                        else {
                            arg.refObject.loadValue(arg.getRow1(), arg.getCol1(), arg);
                        }
                    }
                    if (((NumberOperand)arg).type == 1) {
                        break;
                    }
                    if (((NumberOperand)arg).type == 3) {
                        arg.toNumber(ec);
                        break;
                    }
                    if (((NumberOperand)arg).type != 4) {
                        arg.setZero();
                        break;
                    }
                    break;
                }
            case 198: {
                final Operand arg = ec.top;
                final NumberOperand result = arg;
                arg.resolve(ec);
                final boolean isLogical = result.type == 3;
                result.type = 3;
                result.value = (isLogical ? 1.0 : 0.0);
                break;
            }
            // The criterion must resolve to a number or text, and the range must cover an area;
            // otherwise both arguments are collapsed into error 3. The count is 0 when the range
            // has no first cell.
            case 346: {
                final Operand criteriaArg = ec.top;
                final Operand rangeArg = ec.top = ec.top.below;
                criteriaArg.resolve(ec);
                if ((((NumberOperand)criteriaArg).type != 1 && ((NumberOperand)criteriaArg).type != 2) || !rangeArg.hasArea()) {
                    ec.errorArgs(2, (short)3);
                    break;
                }
                ec.rangeCells.init(rangeArg.refObject, rangeArg.getRow1(), rangeArg.getCol1(), rangeArg.getRow2(), rangeArg.getCol2());
                int count = 0;
                if (ec.rangeCells.first()) {
                    // The criterion is set only once the range has at least one cell, and it is
                    // reused for every cell in the loop.
                    ec.countCriteria.set(criteriaArg);
                    do {
                        if (ec.countCriteria.matches(((CellIterator)ec.rangeCells).current, ec.options.legacyMode)) {
                            ++count;
                        }
                    } while (ec.rangeCells.next());
                }
                rangeArg.setNumber(count);
                break;
            }
            case 111: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    final int code = (int)arg.value;
                    // Valid codes are 1 through 65535, the full range of a Java char excluding
                    // zero. The value is truncated first, so 65.7 gives code 65.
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
                ec.evalSqrt();
                break;
            }
            case 21: {
                ec.evalExp();
                break;
            }
            case 22: {
                ec.evalLn();
                break;
            }
            case 34: {
                final NumberOperand result = ec.top = ec.top.above;
                result.type = 3;
                result.value = 1.0;
                break;
            }
            case 35: {
                final NumberOperand result = ec.top = ec.top.above;
                result.type = 3;
                result.value = 0.0;
                break;
            }
            // If toBoolean fails, the operand keeps whatever toBoolean left in it, and no flag is
            // written.
            case 38: {
                final Operand arg = ec.top;
                if (arg.toBoolean(ec, false)) {
                    final boolean isTrue = arg.isTrue();
                    ((NumberOperand)arg).type = 3;
                    ((NumberOperand)arg).value = (isTrue ? 0 : 1);
                    break;
                }
                break;
            }
            case 112: {
                final NumberOperand arg = ec.topText();
                if (arg != null) {
                    arg.text.toLowerCase();
                    break;
                }
                break;
            }
            case 113: {
                final NumberOperand arg = ec.topText();
                if (arg != null) {
                    arg.text.toUpperCase();
                    break;
                }
                break;
            }
            case 114: {
                final NumberOperand arg = ec.topText();
                if (arg != null) {
                    arg.text.toProperCase();
                    break;
                }
                break;
            }
            // This is sum-of-years' digits depreciation. For example, cost 1000, salvage 100, life
            // 4 and period 1 give 900 * 4 / (4*5/2) = 360. The period must satisfy 0 < period <=
            // life, and salvage must not be negative.
            case 143: {
                final NumberOperand periodArg = ec.top;
                final NumberOperand lifeArg = ec.top = ec.top.below;
                final NumberOperand salvageArg = ec.top = ec.top.below;
                final NumberOperand costArg = ec.top = ec.top.below;
                // When the arguments are not all numbers, invalidArgs(4) collapses all four
                // operands into one result.
                if (!ec.numberArgs(4)) {
                    ec.invalidArgs(4);
                    break;
                }
                if (periodArg.value <= 0.0 || lifeArg.value <= 0.0 || periodArg.value > lifeArg.value || salvageArg.value < 0.0) {
                    costArg.setError((short)6);
                    break;
                }
                costArg.value = (costArg.value - salvageArg.value) * (lifeArg.value - periodArg.value + 1.0) / (lifeArg.value * (lifeArg.value + 1.0) / 2.0);
                break;
            }
            case 142: {
                final NumberOperand lifeArg = ec.top;
                final NumberOperand salvageArg = ec.top = ec.top.below;
                final NumberOperand costArg = ec.top = ec.top.below;
                if (!ec.numberArgs(3)) {
                    break;
                }
                // A life of zero would divide by zero, so it gives error 2. Negative lives are not
                // rejected here.
                if (lifeArg.value == 0.0) {
                    costArg.setError((short)2);
                    break;
                }
                costArg.value = (costArg.value - salvageArg.value) / lifeArg.value;
                break;
            }
            // Both directions share one path. The last argument to roundDirected is true only for
            // 212.
            case 213:
            case 212: {
                final Operand digitsArg = ec.top;
                final Operand numberArg = ec.top = ec.top.below;
                if (numberArg.toNumber(ec) && digitsArg.toInteger(ec)) {
                    ((NumberOperand)numberArg).value = MathUtils.roundDirected(((NumberOperand)numberArg).value, (int)((NumberOperand)digitsArg).value, this.opcode == 212);
                    break;
                }
                ec.invalidArgs(2);
                break;
            }
            // The value is rounded away from zero to an even number. For example, 3 gives half
            // 1.5, ceil 2, times 2 = 4. The value -3 gives floor(-1.5) * 2 = -4. Even inputs stay
            // unchanged.
            case 279: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    final double half = arg.value * 0.5;
                    arg.value = ((half < 0.0) ? MathUtils.floor(half) : MathUtils.ceil(half)) * 2.0;
                    break;
                }
                break;
            }
            // An empty result is produced by a count of 0 without any length check. Otherwise the
            // total length count * length must not exceed 32767.
            case 30: {
                final Operand countArg = ec.top;
                final Operand textArg = ec.top = ec.top.below;
                if (textArg.toText(ec) && countArg.toIndex(ec)) {
                    final int count = (int)((NumberOperand)countArg).value;
                    final TextBuffer text = ((NumberOperand)textArg).text;
                    if (count == 0) {
                        text.clear();
                        break;
                    }
                    final int length = text.length;
                    final int total = count * length;
                    if (total > 32767) {
                        textArg.setError((short)3);
                        break;
                    }
                    int chunk = length;
                    // Single characters take a fast path that inserts the same character total - 1
                    // more times.
                    if (length == 1) {
                        text.insertRepeated(text.chars[0], 1, total - 1);
                        break;
                    }
                    text.reserve(total - chunk);
                    // grow by appending the text's own prefix until the total length is reached
                    while (true) {
                        if (total - chunk < chunk) {
                            chunk = total - chunk;
                        }
                        if (chunk == 0) {
                            break;
                        }
                        text.appendRange(0, chunk);
                        chunk = text.length;
                    }
                    break;
                }
                ec.invalidArgs(2);
                break;
            }
            case 119: {
                final Operand newTextArg = ec.top;
                final Operand countArg = ec.top = ec.top.below;
                final Operand startArg = ec.top = ec.top.below;
                final Operand textArg = ec.top = ec.top.below;
                if (textArg.toText(ec) && startArg.toIndex(ec) && countArg.toIndex(ec) && newTextArg.toText(ec)) {
                    final int start = (int)((NumberOperand)startArg).value;
                    final int count = (int)((NumberOperand)countArg).value;
                    // The start position is one-based, so 0 is rejected. It is converted to a
                    // zero-based position for replace.
                    if (start == 0) {
                        textArg.setError((short)3);
                        break;
                    }
                    ((NumberOperand)textArg).text.replace(start - 1, count, ((NumberOperand)newTextArg).text);
                    break;
                }
                ec.invalidArgs(4);
                break;
            }
            case 23: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    if (arg.value > 0.0) {
                        arg.value = MathUtils.log10(arg.value);
                        break;
                    }
                    arg.setError((short)6);
                    break;
                }
                break;
            }
            // Only negative values are negated. Zero, positive values and a null from topNumber
            // pass through untouched.
            case 24: {
                final Operand arg = ec.topNumber();
                if (arg != null && ((NumberOperand)arg).value < 0.0) {
                    arg.negate();
                    break;
                }
                break;
            }
            case 25: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    arg.value = MathUtils.floor(arg.value);
                    break;
                }
                break;
            }
            case 26: {
                ec.evalSign();
                break;
            }
            // The error code is read from value, truncated to a short. Only code 7 counts here.
            case 2: {
                final Operand arg = ec.top;
                arg.resolve(ec);
                final boolean isNotAvailable = ((NumberOperand)arg).type == 4 && (short)(int)((NumberOperand)arg).value == 7;
                ((NumberOperand)arg).type = 3;
                ((NumberOperand)arg).value = (isNotAvailable ? 1.0 : 0.0);
                break;
            }
            case 3: {
                final Operand arg = ec.top;
                final NumberOperand result = arg;
                arg.resolve(ec);
                final boolean isError = result.type == 4;
                result.type = 3;
                result.value = (isError ? 1.0 : 0.0);
                break;
            }
            // A new slot is pushed, because this function takes no argument.
            case 10: {
                (ec.top = ec.top.above).setError((short)7);
                break;
            }
            case 27: {
                final Operand digitsArg = ec.top;
                final Operand numberArg = ec.top = ec.top.below;
                if (numberArg.toNumber(ec) && digitsArg.toInteger(ec)) {
                    ((NumberOperand)numberArg).value = MathUtils.round(((NumberOperand)numberArg).value, (int)((NumberOperand)digitsArg).value);
                    break;
                }
                ec.invalidArgs(2);
                break;
            }
            // Outside legacy mode the result takes the sign of the divisor. For example, -7 and 3
            // give -7 - 3*floor(-2.33) = 2. Legacy mode uses Java %, which follows the dividend's
            // sign and gives -1.
            case 39: {
                final Operand dividend = ec.topNumbers();
                if (dividend != null) {
                    final NumberOperand divisor = dividend.above;
                    if (divisor.value == 0.0) {
                        dividend.setError((short)2);
                        break;
                    }
                    if (ec.options.legacyMode) {
                        final NumberOperand result = (NumberOperand)dividend;
                        result.value %= divisor.value;
                        break;
                    }
                    final NumberOperand result = (NumberOperand)dividend;
                    result.value -= divisor.value * MathUtils.floor(((NumberOperand)dividend).value / divisor.value);
                    break;
                }
                break;
            }
            // A number and a significance of opposite signs give error 6. A significance of zero
            // is allowed only with a number of zero, and then the result stays 0.
            case 285: {
                final Operand number = ec.topNumbers();
                if (number != null) {
                    final NumberOperand significance = number.above;
                    if (((NumberOperand)number).value * significance.value < 0.0) {
                        number.setError((short)6);
                        break;
                    }
                    if (significance.value == 0.0) {
                        if (((NumberOperand)number).value != 0.0) {
                            number.setError((short)2);
                            break;
                        }
                        break;
                    }
                    final NumberOperand result = (NumberOperand)number;
                    result.value = MathUtils.floor(((NumberOperand)number).value / significance.value) * significance.value;
                    break;
                }
                break;
            }
            // Unlike the floor case above, a significance of zero always gives zero, whatever the
            // number.
            case 288: {
                final Operand number = ec.topNumbers();
                if (number == null) {
                    break;
                }
                final double value = ((NumberOperand)number).value;
                final double significance = ((NumberOperand)number.above).value;
                if (value * significance < 0.0) {
                    number.setError((short)6);
                    break;
                }
                if (significance == 0.0) {
                    number.setZero();
                    break;
                }
                final NumberOperand result = (NumberOperand)number;
                result.value = MathUtils.ceil(value / significance) * significance;
                break;
            }
            // The value is rounded away from zero to an odd number. For example, 2 gives
            // (ceil(0.5) + 0.5) / 0.5 = 3, and 3 stays 3. The value -2 uses half = -0.5 and gives
            // -3.
            case 298: {
                final NumberOperand arg = ec.topNumber();
                if (arg != null) {
                    final double half = (arg.value < 0.0) ? -0.5 : 0.5;
                    arg.value = (MathUtils.ceil(arg.value * half - 0.5) + 0.5) / half;
                    break;
                }
                break;
            }
            // Text is rejected before resolve, so only non-text scalars reach resolve. These then
            // count as one row, and errors pass through.
            case 76: {
                final Operand arg = ec.top;
                if (arg.isCell()) {
                    arg.setNumber(1);
                    break;
                }
                if (arg.isRange()) {
                    arg.setNumber(arg.getRowCount());
                    break;
                }
                if (arg.isArray()) {
                    arg.setNumber(arg.cells.getRowCount());
                    break;
                }
                if (((NumberOperand)arg).type == 2) {
                    arg.setError((short)3);
                    break;
                }
                arg.resolve(ec);
                if (((NumberOperand)arg).type != 4) {
                    arg.setNumber(1);
                    break;
                }
                break;
            }
            default: {
                break;
            }
            // This mirrors the row count above, but counts columns.
            case 77: {
                final Operand arg = ec.top;
                if (arg.isCell()) {
                    arg.setNumber(1);
                    break;
                }
                if (arg.isRange()) {
                    arg.setNumber(arg.getColCount());
                    break;
                }
                if (arg.isArray()) {
                    arg.setNumber(arg.cells.getColCount());
                    break;
                }
                if (((NumberOperand)arg).type == 2) {
                    arg.setError((short)3);
                    break;
                }
                arg.resolve(ec);
                if (((NumberOperand)arg).type != 4) {
                    arg.setNumber(1);
                    break;
                }
                break;
            }
            // Arrays and ranges are classified before resolve, because resolve would reduce them
            // to a single value. An error reference or an unknown name keeps the default code 16.
            // A blank value is reported as a number (1).
            case 86: {
                final Operand arg = ec.top;
                int typeCode = 16;
                if (arg.isArray() || arg.isRange()) {
                    typeCode = 64;
                }
                else if (!arg.isErrorReference()) {
                    if (!arg.isUnknownName()) {
                        if (((NumberOperand)arg).type == 10) {
                            typeCode = 8;
                        }
                        else {
                            arg.resolve(ec);
                            if (((NumberOperand)arg).type == 1 || ((NumberOperand)arg).type == 0) {
                                typeCode = 1;
                            }
                            else if (((NumberOperand)arg).type == 2) {
                                typeCode = 2;
                            }
                            else if (((NumberOperand)arg).type == 3) {
                                typeCode = 4;
                            }
                        }
                    }
                }
                arg.setNumber(typeCode);
                break;
            }
        }
        // Every opcode, including unknown ones that fall to default, continues with the next
        // token.
        return this.next;
    }
    
    /**
     * The arguments are, from the bottom: a list of cash flows, a finance rate and a reinvestment
     * rate. The result replaces the cash-flow operand. The shared env.work object is overwritten
     * on each call.
     */
    public void solveRate(final EvalContext evalContext) {
        final Operand reinvestRate = evalContext.top;
        final Operand financeRate = evalContext.top = evalContext.top.below;
        final Operand cashFlows = evalContext.top = evalContext.top.below;
        if (((NumberOperand)cashFlows).type == 4 || !financeRate.toNumber(evalContext) || !reinvestRate.toNumber(evalContext)) {
            evalContext.invalidArgs(3);
        }
        else {
            evalContext.env.work.financeFactor = 1.0 + ((NumberOperand)financeRate).value;
            evalContext.env.work.reinvestFactor = 1.0 + ((NumberOperand)reinvestRate).value;
            // This fills negativeValue, positiveValue and periods in env.work, and may turn the
            // cash-flow operand into an error, which is checked next.
            evalContext.collectCashFlows(evalContext.env.work, 1, cashFlows.valueList);
            if (((NumberOperand)cashFlows).type != 4) {
                // Both a negative and a positive total are required. Without one of them, the
                // ratio below is zero or divides by zero, so error 2 is given instead.
                if (evalContext.env.work.negativeValue != 0.0 && evalContext.env.work.positiveValue != 0.0) {
                    try {
                        // The formula is (positive * reinvest^n / (negative * finance))^(1/(n-1))
                        // - 1, where n is the number of periods.
                        final double value = Math.pow(evalContext.env.work.positiveValue * Math.pow(evalContext.env.work.reinvestFactor, evalContext.env.work.periods) / (evalContext.env.work.negativeValue * evalContext.env.work.financeFactor), 1.0 / (evalContext.env.work.periods - 1L)) - 1.0;
                        ((NumberOperand)cashFlows).type = 1;
                        ((NumberOperand)cashFlows).value = value;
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
