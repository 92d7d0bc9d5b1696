/*
 * Evaluates built-in spreadsheet functions for a parsed formula. evaluate finds a call's arguments
 * on the context's operand stack, switches on functionCode, and writes the result into the first
 * argument's slot, which becomes context.top before the next token is returned. Several cases hand
 * off to static helpers that compute compounded payments, present values, period counts,
 * cumulative amounts and declining depreciation, and computeFutureValue serves as the residual for
 * a secant rate search. Lookup and match cases share searchRange, while selectFromRange, solveRate
 * and evaluateDiscounted each handle one code. Text-producing cases reuse the shared
 * context.numberHelper buffer, and numeric aggregates set context.evalFlags to 1 just for the
 * length of their accumulation.
 */
package com.quavivan.calc;

import com.f1j.math.Numeric;
import com.f1j.spreadsheet.CellColumn;
import com.f1j.spreadsheet.ColumnLabelWriter;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.SheetImpl;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.CellGrid;
import com.elrevia.util.DateTimeParts;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.TextCursor;
import com.elrevia.util.SortTable;
import com.elrevia.util.TextBuffer;

public class FunctionToken
	extends ParseToken
{
	/**
	 * Switch key for evaluate; a code with no matching case falls to the default branch, which
	 * stores error code 8.
	 */
	public short	functionCode;

	public FunctionToken(FormulaFunction function, int argCount, short code,
			int tokenType) {
		super(function, argCount, code, tokenType);
		// The switch key is read from the function object, not from the code argument handed to
		// the superclass.
		this.functionCode = function.functionCode;
	}

	/**
	 * Compounds fv over pv periods at rate and adds the payments' compounded total plus the
	 * optional extra operand's number, which gives case 60 a residual to drive to zero. For
	 * example, rate 0.1, pv 2, payment 100, fv 1000, no extra and mode false give pow 1.21 and
	 * 1210 + 100 * 2.1 = 1420.
	 */
	public static double computeFutureValue(double rate, double pv, double payment,
			double fv, Operand extra, boolean mode)
		throws ArithmeticException
	{
		// (pow - 1) / rate tends to pv as rate approaches zero, so this linear form replaces the
		// division by zero below.
		if (rate == 0.0D) {
			return payment * pv + fv + (extra == null ? 0.0D : ((Operand) extra).number);
		}

		double base = rate + 1.0D;

		if (mode) {
			// With mode set, every payment earns one more period of growth, so it is scaled by 1 +
			// rate before compounding.
			payment *= base;
		}

		double pow = Math.pow(base, pv);
		double value = fv * pow + payment * ((pow - 1.0D) / rate);

		if (extra != null) {
			value += ((Operand) extra).number;
		}

		return value;
	}

	/**
	 * The context is not consulted; the new token is built from this token's function and argument
	 * count, so its functionCode is read again from the function.
	 */
	@Override
	public FormulaToken copy(CopyContext context)
	{
		return new FunctionToken(function, super.argCount, (short) type, index);
	}

	/**
	 * Counts days on a 360-day year of twelve 30-day months, changing the day fields of both dates
	 * in place and restoring them before returning. When date2 rolls into the next month, its
	 * month and year stay changed, so callers should pass date objects they do not reuse (case 220
	 * builds fresh ones).
	 */
	public static double daysBetween360(DateTimeParts date1, DateTimeParts date2, boolean mode)
	{
		short origDay1 = date1.day;
		short origDay2 = date2.day;

		// 1900 is the zero point of the day count as well as the year given the leap-year
		// exception below.
		int n1900 = 1900;

		// With mode set, the rule is symmetric: any day 31 in either date counts as day 30, with
		// no month roll-over.
		if (mode) {
			if (date2.day == 31) {
				date2.day = 30;
			}

			if (date1.day == 31) {
				date1.day = 30;
			}
		} else {
			short day1 = date1.day;
			int month2dmax;
			// month2dmax is the last day of date1's month, but only February is distinguished;
			// other months use 31, so a day-30 date in a 30-day month is already 30 and needs no
			// change.
			if (date1.month == 2) {
				short year = date1.year;
				// 1900 is treated as a leap year
				month2dmax = (year & 3) == 0 && (year % 100 != 0 || year % 400 == 0 || year == n1900) ? 29 : 28;
			} else {
				month2dmax = 31;
			}

			// A start date on the last day of February, for example the 28th in 1901, counts as
			// day 30.
			if (day1 == month2dmax) {
				date1.day = 30;
			}

			// A day-31 end date rolls to the 1st of the next month when the start is before day
			// 30; for example 1900-01-15 to 1900-01-31 becomes 1900-01-15 to 1900-02-01, giving 30
			// - 14 = 16.
			if (date2.day == 31) {
				if (date1.day < 30) {
					date2.day = 1;

					// December 31 rolls to January 1 of the following year.
					if (++date2.month > 12) {
						date2.month = 1;
						date2.year++;
					}
				} else {
					date2.day = 30;
				}
			}
		}

		// Each date becomes a day number counted from 1900-01-01 on the 360-day calendar; for
		// example 1900-03-01 is 0 * 360 + 2 * 30 + 0 = 60.
		int d1 = (date1.year - n1900) * 360 + (date1.month - 1) * 30 + (date1.day - 1);
		int d2 = (date2.year - n1900) * 360 + (date2.month - 1) * 30 + (date2.day - 1);

		// The day fields are restored only after both day numbers are computed, since the
		// adjustments above read the changed values.
		date1.day = origDay1;
		date2.day = origDay2;

		return d2 - d1;
	}

	/**
	 * Arguments sit in consecutive stack slots from start up to context.top.slot; each case leaves
	 * its result in op[start], and the common tail makes that slot the new top and hands control
	 * to the next token.
	 */
	@Override
	public FormulaToken evaluate(EvalContext context)
	{
		Operand[] op = context.stack;

		int argCount = super.argCount;

		// With three arguments and context.top.slot 10, start is 8, so the arguments are op[8],
		// op[9] and op[10].
		int start = context.top.slot - (argCount - 1);

		// The label lets the loop in the concatenation case leave the whole switch and skip its
		// error tail.
		dispatch:
		switch (functionCode) {
		case 0:
			// The engine's shared aggregate object is fed all argCount operands starting at start.
			context.accumulateCells(context.engine.countAggregate, argCount, start, true);
			break;

		case 1:
			// With three arguments the first is converted to a boolean, and the second or third
			// operand is copied over it depending on whether it is nonzero.
			if (argCount == 3) {
				if (op[start].toBoolean(context)) {
					op[start].copyFrom(op[op[start].isNonZero() ? start + 1 : start + 2]);
					break;
				}

				// A failed conversion passes the operands' errors on instead of selecting a
				// branch.
				context.propagateErrors(3, start);
				break;
			}

			start += 2;
			Operand result = op[start];
			result.type = 3;
			result.number = 0.0D;
			break;

		case 5:
			// evalFlags is raised only around the accumulation and cleared right after, so the
			// following cases see 0; the same pattern repeats in the other numeric aggregates
			// below.
			context.evalFlags = 1;
			context.accumulateNumeric(context.engine.averageAggregate, argCount, start);
			context.evalFlags = 0;
			break;

		case 6:
			context.evalFlags = 1;
			context.accumulateNumeric(context.engine.minAggregate, argCount, start);
			context.evalFlags = 0;
			break;

		case 7:
			context.evalFlags = 1;
			context.accumulateNumeric(context.engine.maxAggregate, argCount, start);
			context.evalFlags = 0;
			break;

		case 8: {
			Operand reference = op[start];

			// With no argument, the result is the 1-based position taken from currentRequest when
			// one is present.
			if (argCount == 0) {
				reference.setInteger((context.currentRequest != null ? context.currentRequest.row : context.col) + 1);
				break;
			}

			// A range list is accepted only with exactly one entry, which endUpdate(0) turns into
			// a plain range before the checks below.
			if (reference.isRangeList()) {
				RangeList r = reference.rangeList;

				if (r.size() != 1) {
					reference.setError((short) 4);
					break;
				}

				reference.setRange(r.sheet, r.endUpdate(0));
			}

			if (reference.isCell()) {
				reference.setInteger(reference.getRow1() + 1);
				break;
			}

			// A range yields a one-column array of 1-based row numbers; rows 4 to 6 (0-based) give
			// 5, 6 and 7.
			if (reference.isRange()) {
				int row1 = reference.getRow1();
				int rows = reference.getRow2() - row1 + 1;

				reference.createGrid(rows, 1);

				// createGrid turns the operand into an array; if its row count then differs from
				// rows, error code 4 is stored instead of filling the cells.
				if (rows != reference.getRowCount()) {
					reference.setError((short) 4);
					break;
				}

				for (int ii = 0; ii < rows; ii++) {
					reference.grid.getCell(ii, 0).setNumber(row1 + ii + 1);
				}
				break;
			}

			reference.setError((short) 4);
			break;
		}

		case 9: {
			Operand reference = op[start];

			if (argCount == 0) {
				reference.setInteger((context.currentRequest != null ? (int) context.currentRequest.col : context.row) + 1);
				break;
			}

			if (reference.isRangeList()) {
				RangeList r = reference.rangeList;

				if (r.size() != 1) {
					reference.setError((short) 4);
					break;
				}

				reference.setRange(r.sheet, r.endUpdate(0));
			}

			if (reference.isCell()) {
				reference.setInteger(reference.getCol1() + 1);
				break;
			}

			// A range yields a one-row array of 1-based column numbers; columns 2 to 4 (0-based)
			// give 3, 4 and 5.
			if (reference.isRange()) {
				int col1 = reference.getCol1();
				int cols = reference.getCol2() - col1 + 1;

				reference.createGrid(1, cols);

				if (cols != reference.getColCount()) {
					reference.setError((short) 4);
					break;
				}

				FormatSample[] colRow = reference.grid.getRow(0);

				for (int ii = 0; ii < cols; ii++) {
					colRow[ii].setNumber(col1 + ii + 1);
				}
				break;
			}

			reference.setError((short) 4);
			break;
		}

		case 11:
			evaluateDiscounted(context, op, start, argCount);
			break;

		case 12:
			context.evalFlags = 1;
			context.accumulateNumeric(context.engine.stdevAggregate, argCount, start);
			context.evalFlags = 0;
			break;

		case 13: {
			Operand text = op[start];

			// The value and the optional decimal count are converted first; decimals defaults to 2
			// when only one argument is given.
			if (context.evalRun(argCount, start)
					&& (argCount < 2
							|| op[start + 1].toNumber(context, context.engineCache.decimalPlaces))) {

				int decimals = (argCount < 2) ? 2 : (int) ((Operand) op[start + 1]).number;

				// A count above 127 is rejected before any format text is built.
				if (decimals > 127) {
					text.setError((short) 3);
					break;
				}

				// The format is assembled in numberHelper as a positive section and a negative
				// section separated by ';', each wrapped in engineCache spacer parts; with
				// decimals 2, each section's core is "#,##0.00".
				context.numberHelper.set(context.engineCache.leftSpacer(false, true));

				context.numberHelper.appendString("#,##0");

				// A negative count rounds the value itself through Numeric.roundTo and leaves the
				// format without a decimal point; decimals is reset to 0 so the second section
				// also omits one.
				if (decimals < 0) {
					text.number = Numeric.roundTo(text.number, decimals);
					decimals = 0;
				} else if (decimals > 0) {
					context.numberHelper.append3('.');
					context.numberHelper.appendRepeated('0', decimals);
				}

				context.numberHelper.appendBuffer(context.engineCache.rightSpacer(false, true));

				context.numberHelper.appendString(";");

				context.numberHelper.appendBuffer(context.engineCache.leftAlignedPart(false, true));

				context.numberHelper.appendString("#,##0");

				if (decimals > 0) {
					context.numberHelper.append3('.');
					context.numberHelper.appendRepeated('0', decimals);
				}

				context.numberHelper.appendBuffer(context.engineCache.rightAlignedPart(false, true));

				// The built format is parsed with the recalcLock's format info, then formatValue
				// renders the operand with it into numberHelper.
				context.arrayHelper.parseTokens(context.engine.recalcLock, (TextCursor) context.queryHelper.useBuffer(context.numberHelper), null, context.engine.recalcLock.getFormatInfo(1073741824));

				context.arrayHelper.formatValue(context.engine.recalcLock, text, context.numberHelper);

				// The formatted text is capped at 32767 characters before it is stored.
				context.numberHelper.truncate(32767);

				// numberHelper is a shared context buffer that the next formatting call
				// overwrites, so the operand takes the text through setTextCopy.
				text.setTextCopy(context.numberHelper);
				break;
			}

			context.propagateErrors(argCount, start);
			break;
		}

		case 14: {
			Operand round = op[start];

			if (context.evalRun(argCount, start)
					&& (argCount < 2 || op[start + 1].toNumber(context, 2))
					&& (argCount < 3 || op[start + 2].toBoolean(context))) {

				// Defaults are 2 decimal places and thousands separators; a true third argument
				// switches the core format to "0", so digits 1 with that flag builds "0.0".
				int digits = 2;
				boolean noCommas = false;

				if (argCount >= 2) {
					digits = (int) ((Operand) op[start + 1]).number;
				}

				if (argCount >= 3) {
					noCommas = op[start + 2].isNonZero();
				}

				if (digits > 127) {
					round.setError((short) 3);
					break;
				}

				context.numberHelper.setString(noCommas ? "0" : "#,##0");

				// Unlike the two-section format above, a negative count here rounds the value but
				// leaves digits negative, which the else-if still keeps out of the format.
				if (digits < 0) {
					round.number = Numeric.roundTo(round.number, digits);
				} else if (digits > 0) {
					context.numberHelper.append3('.');
					context.numberHelper.appendRepeated('0', digits);
				}

				context.arrayHelper.parseTokens(context.engine.recalcLock, (TextCursor) context.queryHelper.useBuffer(context.numberHelper), null, context.engine.recalcLock.getFormatInfo(1073741824));

				context.arrayHelper.formatValue(context.engine.recalcLock, round, context.numberHelper);
				context.numberHelper.truncate(32767);

				round.setTextCopy(context.numberHelper);
				break;
			}

			context.propagateErrors(argCount, start);
			break;
		}

		case 28: {
			Operand op2 = op[start];
			Operand lookupRange = op[start + 1];
			// With two arguments the lookup range also supplies the results.
			Operand resultRange = argCount < 3 ? lookupRange : op[start + 2];

			op2.evaluate(context);

			if (((Operand) op2).type != 4
					&& (lookupRange.isArray() || lookupRange.isArea())
					&& (resultRange.isArray() || resultRange.isArea())) {

				int r1_1 = lookupRange.getRow1();
				int r2_1 = lookupRange.getRow2();
				int c1_1 = lookupRange.getCol1();
				int c2_1 = lookupRange.getCol2();

				int r1_2 = resultRange.getRow1();
				int r2_2 = resultRange.getRow2();
				int c1_2 = resultRange.getCol1();
				int c2_2 = resultRange.getCol2();

				// An array's bounds are replaced by grid-relative ones, from 0 to its row and
				// column counts minus 1.
				if (lookupRange.isArray()) {
					r1_1 = 0;
					r2_1 = lookupRange.grid.getRows() - 1;
					c1_1 = 0;
					c2_1 = lookupRange.grid.getCols() - 1;
				}

				if (resultRange.isArray()) {
					r1_2 = 0;
					r2_2 = resultRange.grid.getRows() - 1;
					c1_2 = 0;
					c2_2 = resultRange.grid.getCols() - 1;
				}

				// a result range has to be a single row or column
				if ((r2_1 + 1 - r1_1) * (c2_1 + 1 - c1_1) > 1 && argCount == 3 && r1_2 != r2_2 && c1_2 != c2_2) {
					op2.setError((short) 7);
					break;
				}

				// Direction 2 lets searchRange scan along the longer side of the lookup range, and
				// offsetIndex -1 selects the far edge of the result range; returnPosition is
				// false, so a match stores a cell or array value.
				searchRange(context, lookupRange.sheet, op2, op2, lookupRange, r1_1, c1_1, r2_1, c2_1,
						resultRange.sheet, resultRange, r1_2, c1_2, r2_2, c2_2, (short) 1, (short) 2, -1, false);
				break;
			}

			context.propagateErrors(argCount, start);
			break;
		}

		case 29:
			selectFromRange(context, op, start, argCount);
			break;

		case 36:
			context.accumulateCells(context.engine.andAggregate, argCount, start, false);
			break;

		case 37:
			context.accumulateCells(context.engine.orAggregate, argCount, start, false);
			break;

		case 46:
			context.evalFlags = 1;
			context.accumulateNumeric(context.engine.varAggregate, argCount, start);
			context.evalFlags = 0;
			break;

		case 56:
			// evalRun converts the first four operands when five are given, because the fifth is
			// read as a boolean flag that becomes mode; the same layout is used by the next three
			// cases.
			if (context.evalRun(argCount == 5 ? 4 : argCount, start)
					&& (argCount < 5 || op[start + 4].toBoolean(context))) {

				boolean mode = (argCount >= 5) ? op[start + 4].isNonZero() : false;

				setPrincipalPart(op[start],
						((Operand) op[start]).number,
						((Operand) op[start + 1]).number,
						((Operand) op[start + 2]).number,
						(argCount >= 4) ? op[start + 3] : null, mode);
				break;
			}

			context.propagateErrors(argCount, start);
			break;

		case 57: {
			Operand first = op[start];

			if (context.evalRun(argCount == 5 ? 4 : argCount, start)
					&& (argCount < 5 || op[start + 4].toBoolean(context))) {

				boolean mode = (argCount >= 5) ? op[start + 4].isNonZero() : false;

				setPresentValue(first,
						((Operand) first).number,
						((Operand) op[start + 1]).number,
						((Operand) op[start + 2]).number,
						(argCount >= 4) ? op[start + 3] : null, mode);
				break;
			}

			context.propagateErrors(argCount, start);
			break;
		}

		case 58:
			if (context.evalRun(argCount == 5 ? 4 : argCount, start)
					&& (argCount < 5 || op[start + 4].toBoolean(context))) {

				boolean mode = (argCount >= 5) ? op[start + 4].isNonZero() : false;

				setNper(op[start],
						((Operand) op[start]).number,
						((Operand) op[start + 1]).number,
						((Operand) op[start + 2]).number,
						(argCount >= 4) ? op[start + 3] : null, mode);
				break;
			}

			context.propagateErrors(argCount, start);
			break;

		case 59:
			if (context.evalRun(argCount == 5 ? 4 : argCount, start)
					&& (argCount < 5 || op[start + 4].toBoolean(context))) {

				boolean mode = (argCount >= 5) ? op[start + 4].isNonZero() : false;

				setPayment(op[start],
						((Operand) op[start]).number,
						((Operand) op[start + 1]).number,
						((Operand) op[start + 2]).number,
						(argCount >= 4) ? op[start + 3] : null, mode);
				break;
			}

			context.propagateErrors(argCount, start);
			break;

		case 60: {
			Operand rate = op[start];
			Operand nper = op[start + 1];
			Operand pmt = op[start + 2];

			// Up to four operands are converted as numbers, the fifth as a flag and the sixth as
			// the starting guess.
			if (context.evalRun(argCount > 4 ? 4 : argCount, start)
					&& (argCount < 5 || op[start + 4].toBoolean(context))
					&& (argCount < 6 || op[start + 5].toNumber(context))) {
				try {
					boolean mode = (argCount >= 5) ? op[start + 4].isNonZero() : false;
					Operand f = (argCount >= 4) ? op[start + 3] : null;
					// The guess defaults to 0.1, and an explicit 0 becomes 0.001 so the second
					// point 0.99 * r differs from the first.
					double r = (argCount >= 6)
							? ((Operand) op[start + 5]).number == 0.0D ? 0.001D : ((Operand) op[start + 5]).number
							: 0.1D;

					double g = r * 0.99D;

					double x = computeFutureValue(r, rate.number, nper.number, pmt.number, f, mode);
					double xx = computeFutureValue(g, rate.number, nper.number, pmt.number, f, mode);

					boolean converging = true;
					double firstStep = 0.0D;

					// The points are swapped so x, the residual at r, has the larger magnitude and
					// the update starts from the point nearer zero.
					if (Math.abs(x) < Math.abs(xx)) {
						double t = r;
						r = g;
						g = t;
						t = x;
						x = xx;
						xx = t;
					}

					// secant iteration, each step limited to 0.1
					int iteration;
					for (iteration = 0; iteration < 200; iteration++) {
						// Secant step from g towards the zero of the line through (r, x) and (g,
						// xx); for example r 0.1, g 0.099, x 2 and xx 1 give t = 0.001 * 1 / (1 -
						// 2) = -0.001, moving g to 0.098.
						double t = (r - g) * xx / (xx - x);

						// The first step's sign is recorded, and any later step with the opposite
						// sign marks the search as not converging.
						if (firstStep != 0.0D) {
							if (t * firstStep < 0.0D) {
								converging = false;
							}
						} else {
							firstStep = t;
						}

						// Each step is clamped to at most 0.1 in either direction.
						if (t > 0.1D) {
							t = 0.1D;
						} else if (t < -0.1D) {
							t = -0.1D;
						}

						r = g;
						x = xx;
						xx = computeFutureValue(g += t, rate.number, nper.number, pmt.number, f, mode);

						// The search stops when the step is tiny, the residual is exactly zero, or
						// the residual did not change, and the latest g becomes the result.
						if (Math.abs(t) < 9.999999999999999E-14D || xx == 0.0D || xx == x) {
							rate.number = g;
							break;
						}
					}

					// After 200 steps without meeting the stop test, the last estimate is accepted
					// only if every step had the first step's sign; otherwise error code 6 is
					// stored.
					if (iteration == 200) {
						if (converging) {
							rate.number = g;
							break;
						}

						rate.setError((short) 6);
					}
					break;
				} catch (ArithmeticException e) {
					rate.setError((short) 6);
					break;
				}
			}

			context.propagateErrors(argCount, start);
			break;
		}

		case 62:
			solveRate(context, op, start, argCount);
			break;

		case 64: {
			Operand lookupValue = op[start];
			Operand lookupArray = op[start + 1];
			Operand matchTypeOperand = op[start + 2];

			lookupValue.evaluate(context);

			// The key must not have evaluated to type 4, the lookup operand must be an area, and
			// an optional third argument must convert to a number, defaulting to 1.
			if (((Operand) lookupValue).type != 4 && lookupArray.isArea()
					&& (argCount < 3 || matchTypeOperand.toNumber(context, 1))) {

				short matchType = argCount >= 3 ? (short) (int) ((Operand) matchTypeOperand).number : (short) 1;

				// The match type is reduced to its sign; a zero with a type-2 key, which carries
				// text, becomes mode 2, which searchRange treats as a wildcard text match.
				if (matchType > 0) {
					matchType = 1;
				} else if (matchType < 0) {
					matchType = -1;
				} else if (((Operand) lookupValue).type == 2) {
					matchType = 2;
				}

				// The lookup area must be a single row or column.
				if (lookupArray.getRow1() != lookupArray.getRow2() && lookupArray.getCol1() != lookupArray.getCol2()) {
					lookupValue.setError((short) 7);
					break;
				}

				// returnPosition true makes searchRange store the 1-based offset of the match
				// instead of a cell.
				searchRange(context, lookupArray.sheet, lookupValue, lookupValue, lookupArray,
						lookupArray.getRow1(), lookupArray.getCol1(), lookupArray.getRow2(), lookupArray.getCol2(),
						lookupArray.sheet, lookupArray,
						lookupArray.getRow1(), lookupArray.getCol1(), lookupArray.getRow2(), lookupArray.getCol2(),
						matchType, (short) 2, 0, true);
				break;
			}

			context.propagateErrors(argCount, start);
			break;
		}

		case 70: {
			// With one argument the value stays at the top; with two, popNumber supplies the value
			// and its next operand holds the return type.
			Operand op_0 = (argCount == 1) ? context.topValue() : context.popNumber();

			if (op_0 != null) {
				// A serial number that setSerialDate rejects gives error code 6.
				if (context.valueRef.setSerialDate(((Operand) op_0).number, 0)) {

					int c0 = (argCount == 1) ? 1 : (int) ((Operand) op_0.next).number;

					switch (c0) {
					case 1:
						op_0.setInteger(context.valueRef.weekday);
						break;

					case 2:
					case 3: {
						// Type 2 counts Monday as 1 and Sunday as 7, and type 3 counts Monday as
						// 0; context.valueRef.weekday itself counts Sunday as 1.
						int day = (context.valueRef.weekday == 1) ? 7 : context.valueRef.weekday - 1;
						// Sunday (weekday 1) gives 7 for type 2 and 6 for type 3; Wednesday
						// (weekday 4) gives 3 and 2.
						op_0.setInteger((c0 == 3) ? day - 1 : day);
						break;
					}

					// Return types other than 1, 2 and 3 give error code 6.
					default:
						op_0.setError((short) 6);
						break;
					}
					break;
				}

				op_0.setError((short) 6);
			}
			break;
		}

		case 78: {
			Operand reference = op[start];
			int height = 1;
			int width = 1;

			// The default height and width come from the reference's own size; anything that is
			// neither a range nor a cell is rejected.
			if (reference.isRange()) {
				height = reference.getRowCount();
				width = reference.getColCount();
			} else if (!reference.isCell()) {
				reference.setError((short) 3);
				break;
			}

			SheetImpl sheet = reference.sheet;
			int row1 = reference.getRow1();
			int col1 = reference.getCol1();

			// The optional height and width are converted with the reference's size as their
			// default count.
			if (op[start + 1].toNumber(context) && op[start + 2].toNumber(context)
					&& (argCount < 4 || op[start + 3].toCount(context, height))
					&& (argCount < 5 || op[start + 4].toCount(context, width))) {

				int rowOffset = (int) ((Operand) op[start + 1]).number;
				int colOffset = (int) ((Operand) op[start + 2]).number;

				if (argCount >= 4) {
					height = (int) ((Operand) op[start + 3]).number;

					if (argCount >= 5) {
						width = (int) ((Operand) op[start + 4]).number;
					}
				}

				int newCol;
				int newRow;

				// The shifted block has to stay inside columns 0 to 32767 and rows 0 to
				// 1073741823, with a width and height of at least 1.
				if (width >= 1 && height >= 1 && (newCol = col1 + colOffset) >= 0 && newCol + (width - 1) <= 32767
						&& (newRow = row1 + rowOffset) >= 0 && newRow + (height - 1) <= 1073741823) {

					// A 1 x 1 result becomes a cell; for example a cell at row 1, column 1 shifted
					// by 2 rows and 3 columns with height 2 becomes rows 3 to 4 of column 4.
					if (width == 1 && height == 1) {
						reference.setCell(sheet, newRow, newCol);
						break;
					}

					reference.setRange(sheet, newRow, newCol, newRow + height - 1, newCol + width - 1);
					break;
				}

				reference.setError((short) 4);
				break;
			}

			context.propagateErrors(argCount, start);
			break;
		}

		case 82: {
			Operand der = op[start];
			Operand lookupList = op[start + 1];
			Operand startOperand = op[start + 2];
			int matchType = 1;

			// The optional third argument is the 1-based start position, defaulting to 1.
			if (argCount == 3) {
				if (!startOperand.toNumber(context, 1)) {
					context.propagateErrors(3, start);
					break;
				}

				matchType = (int) ((Operand) startOperand).number;
			}

			if (context.evalCellsChecked(2, start)) {
				int i2 = -1;

				// The start is made 0-based and must lie inside the searched text; otherwise i2
				// stays -1 and the result is error code 3.
				if (--matchType >= 0 && matchType < lookupList.text.length()) {
					TextBuffer tb2 = lookupList.text;
					Group group = context.engine.recalcLock;
					// The pattern match uses the sort table of the recalcLock group's locale, with
					// 0 when there is no group.
					i2 = tb2.matchPattern((SortTable) SortTable.getSortTable(group, group == null ? 0 : group.getLcid()), matchType,
							der.text, 0, true, true, null);
				}

				// The 0-based match position is returned as 1-based.
				if (i2 >= 0) {
					der.setInteger(i2 + 1);
					break;
				}

				der.setError((short) 3);
			}
			break;
		}

		case 100:
			// Moving start to the last argument makes that value the result once the common tail
			// sets the top.
			start += argCount - 1;
			break;

		case 101:
		case 102: {
			Operand lookupValue = op[start];
			Operand table = op[start + 1];

			lookupValue.evaluate(context);

			// Both the column or row index and the optional approximate flag must convert before
			// the search.
			if (((Operand) lookupValue).type != 4 && table.isArea() && op[start + 2].toNumber(context)
					&& (argCount < 4 || op[start + 3].toBoolean(context))) {

				int index = (int) ((Operand) op[start + 2]).number;
				// The search is approximate unless a fourth argument is given and is zero.
				boolean approximate = !(argCount >= 4 && !op[start + 3].isNonZero());

				// The index is bounded by the table's row count for code 101 and its column count
				// for code 102.
				if (index >= 1 && index <= (functionCode == 101 ? table.getRow2() + 1 - table.getRow1()
						: table.getCol2() + 1 - table.getCol1())) {

					// Code 101 passes direction 1, scanning across the first row and returning
					// from row index - 1; code 102 passes direction 0, scanning down the first
					// column and returning from column index - 1.
					searchRange(context, table.sheet, lookupValue, lookupValue, table,
							table.getRow1(), table.getCol1(), table.getRow2(), table.getCol2(),
							table.sheet, table,
							table.getRow1(), table.getCol1(), table.getRow2(), table.getCol2(),
							approximate ? (short) 1 : (short) 0, functionCode == 101 ? (short) 1 : (short) 0, index - 1,
							index == 1 && ((Operand) lookupValue).type == 2 && context.sheet.lotusEvaluation);
					break;
				}

				// An index below 1 gives error code 3, and one past the table's size gives error
				// code 4.
				if (index < 1) {
					lookupValue.setError((short) 3);
					break;
				}

				lookupValue.setError((short) 4);
				break;
			}

			context.propagateErrors(argCount, start);
			break;
		}

		case 109:
			if (context.evalRun(argCount, start)) {
				Operand number = op[start];
				Operand base = op[start + 1];

				// One argument gives a base-10 logarithm; two give ln(number) / ln(base), so 8
				// with base 2 gives 3.
				if (number.number > 0.0D && (argCount == 1 || base.number > 0.0D && base.number != 1.0D)) {
					number.number = (argCount == 1)
							? Numeric.log10(number.number)
							: Math.log(number.number) / Math.log(base.number);
					break;
				}

				// Base 1 would divide by ln 1 = 0 and gets its own error code 2; a non-positive
				// number or base gets 6.
				number.setError((short) ((argCount == 2 && base.number == 1.0D) ? 2 : 6));
			}
			break;

		case 115: {
			Operand arg2 = op[start];

			// The optional count defaults to 1 and the text keeps its first that many characters;
			// the next case keeps its last ones.
			if (arg2.toText(context) && (argCount == 1 || op[start + 1].toCount(context, 1))) {
				((Operand) arg2).text.truncate((argCount >= 2) ? (int) ((Operand) op[start + 1]).number : 1);
				break;
			}

			context.propagateErrors(argCount, start);
			break;
		}

		case 116: {
			Operand op1 = op[start];

			if (op1.toText(context) && (argCount == 1 || op[start + 1].toCount(context, 1))) {
				((Operand) op1).text.keepLast((argCount >= 2) ? (int) ((Operand) op[start + 1]).number : 1);
				break;
			}

			context.propagateErrors(argCount, start);
			break;
		}

		case 120: {
			Operand target = op[start];

			// The three text operands are converted together, and the optional instance number
			// defaults through toCount.
			if (context.evalCellsChecked(3, start) && (argCount == 3 || op[start + 3].toCount(context, 0))) {

				int instance = (argCount == 4) ? (int) ((Operand) op[start + 3]).number : 0;

				// With three arguments, instance 0 reaches replaceAll; an explicit instance of 0
				// is rejected with error code 3.
				if (argCount == 4 && instance == 0) {
					context.propagateErrors(4, start);
					target.setError((short) 3);
					break;
				}

				// An empty search text leaves the target unchanged after passing on errors.
				if (((TextBuffer) ((Operand) op[start + 1]).text).count == 0) {
					context.propagateErrors(4, start);
					break;
				}

				target.text.replaceAll(((Operand) op[start + 1]).text,
						((Operand) op[start + 2]).text,
						instance);

				// The replaced text is capped at 32767 characters.
				target.text.truncate(32767);
			}
			break;
		}

		case 124: {
			Operand textOperand = op[start];
			int startNum = 1;

			// The optional third argument is the 1-based start position, defaulting to 1.
			if (argCount == 3) {
				if (!op[start + 2].toNumber(context, 1)) {
					context.propagateErrors(3, start);
					break;
				}

				startNum = (int) ((Operand) op[start + 2]).number;
			}

			if (context.evalCellsChecked(2, start)) {
				TextBuffer tb1 = textOperand.text;
				TextBuffer tb2 = ((Operand) op[start + 1]).text;
				int position = -1;

				// The first operand's text is searched for inside the second's, starting at the
				// 0-based start, which must lie within the second text.
				if (--startNum >= 0 && startNum < tb2.length()) {
					position = tb2.indexOfBuffer(startNum, tb1);
				}

				// The 0-based index from indexOfBuffer is returned as 1-based.
				if (position >= 0) {
					textOperand.setInteger(position + 1);
					break;
				}

				textOperand.setError((short) 3);
			}
			break;
		}

		case 144: {
			Operand depreciation = op[start];

			if (context.evalRun(argCount, start)) {
				// The factor defaults to 2 when the fifth argument is absent.
				double factor = (argCount == 5) ? ((Operand) op[start + 4]).number : 2.0D;

				// The period operand supplies both an end period and a start one less, so
				// setDepreciation covers exactly one period; true skips the straight-line switch.
				setDepreciation(depreciation,
						((Operand) depreciation).number,
						((Operand) op[start + 1]).number,
						((Operand) op[start + 2]).number,
						((Operand) op[start + 3]).number - 1.0D,
						((Operand) op[start + 3]).number,
						factor,
						true);
			}
			break;
		}

		case 148: {
			Operand result148 = op[start];
			Operand cashflow = op[start + 1];

			// An optional second argument must convert to a boolean, and the first must become
			// text holding the formula to evaluate.
			if (argCount != 1 && !cashflow.toBoolean(context) || !result148.toText(context)) {
				context.propagateErrors(argCount, start);
				break;
			}

			// the style flag is read but not used
			if (argCount != 1 && !cashflow.isNonZero()) {}

			SheetImpl wb = context.sheet;

			if (wb == null) {
				result148.setError((short) 4);
				break;
			}

			int r = context.col;
			int c = context.row;

			try {
				// The text is parsed as a formula anchored at context.col and context.row of the
				// context sheet.
				FormulaParser parser = context.engine.acquireParser(wb.book, wb, r, c, false);

				context.queryHelper.useBuffer(((Operand) result148).text);
				FormulaExpression formula = parser.parse(context.queryHelper, true, false,
						context.engineCache);

				context.engine.releaseParser(parser);

				// The parsed formula is evaluated with context.top set to the text operand; the
				// reference checked and copied afterwards is the next slot, op[start + 1].
				context.top = result148;
				context.evalFormulaAt(formula, wb, r, c);

				// Only a cell, range, sheet span or range list counts as a valid result; anything
				// else gives error code 4.
				if (!cashflow.isCell() && !cashflow.isRange() && !cashflow.isSheetSpan() && !cashflow.isRangeList()) {
					result148.setError((short) 4);
					break;
				}

				result148.copyFrom(cashflow);
				break;
			} catch (Throwable e) {
				// Any failure while parsing or evaluating is reported as error code 4.
				result148.setError((short) 4);
				break;
			}
		}

		case 150:
			// Errors from the arguments are passed on first, then the result is overwritten with
			// error code 7.
			context.propagateErrors(argCount, start);
			op[start].setError((short) 7);
			break;

		case 167: {
			Operand first = op[start];

			// As in the four-value cases, the sixth operand is a boolean flag, so only five are
			// converted as numbers when six are given.
			if (context.evalRun(argCount == 6 ? 5 : argCount, start)
					&& (argCount < 6 || op[start + 5].toBoolean(context))) {

				boolean mode = (argCount >= 6) ? op[start + 5].isNonZero() : false;

				setCumulativeValue(first,
						((Operand) first).number,
						((Operand) op[start + 1]).number,
						((Operand) op[start + 2]).number,
						((Operand) op[start + 3]).number,
						(argCount >= 5) ? op[start + 4] : null, mode);
				break;
			}

			context.propagateErrors(argCount, start);
			break;
		}

		case 168:
			if (context.evalRun(argCount == 6 ? 5 : argCount, start)
					&& (argCount < 6 || op[start + 5].toBoolean(context))) {

				boolean mode = (argCount >= 6) ? op[start + 5].isNonZero() : false;

				// The interest case receives the same six arguments as the cumulative case above.
				setInterestPart(op[start],
						((Operand) op[start]).number,
						((Operand) op[start + 1]).number,
						((Operand) op[start + 2]).number,
						((Operand) op[start + 3]).number,
						(argCount >= 5) ? op[start + 4] : null, mode);
				break;
			}

			context.propagateErrors(argCount, start);
			break;

		case 169:
			context.accumulateCells(context.engine.countNonEmptyAggregate, argCount, start, true);
			break;

		case 183:
			context.evalFlags = 1;
			context.accumulateNumeric(context.engine.productAggregate, argCount, start);
			context.evalFlags = 0;
			break;

		case 193:
			context.evalFlags = 1;
			context.accumulateNumeric(context.engine.stdevpAggregate, argCount, start);
			context.evalFlags = 0;
			break;

		case 194:
			context.evalFlags = 1;
			context.accumulateNumeric(context.engine.varpAggregate, argCount, start);
			context.evalFlags = 0;
			break;

		case 197: {
			Operand number = op[start];
			Operand digits = op[start + 1];

			// Digits default to 0 when only the value is given.
			if (number.toNumber(context) && (argCount == 1 || digits.toNumber(context, 0))) {
				((Operand) number).number = Numeric.roundDecimal(((Operand) number).number,
						(argCount >= 2) ? (int) ((Operand) digits).number : 0, false);
				break;
			}

			context.propagateErrors(argCount, start);
			break;
		}

		case 204: {
			Operand n = op[start];

			if (context.evalRun(argCount, start) && (argCount < 2 || op[start + 1].toNumber(context, 2))) {

				int decimals = (argCount < 2) ? 2 : (int) ((Operand) op[start + 1]).number;

				if (decimals > 127) {
					n.setError((short) 3);
					break;
				}

				// The format has a positive section padded by underscores and a negative section
				// in parentheses; decimals 2 builds _("$"#,##0.00_);\("$"#,##0.00\).
				context.numberHelper.setString("_(\"$\"#,##0");

				if (decimals < 0) {
					n.number = Numeric.roundTo(n.number, decimals);
					decimals = 0;
				} else if (decimals > 0) {
					context.numberHelper.append3('.');
					context.numberHelper.appendRepeated('0', decimals);
				}

				context.numberHelper.appendString("_);\\(\"$\"#,##0");

				if (decimals > 0) {
					context.numberHelper.append3('.');
					context.numberHelper.appendRepeated('0', decimals);
				}

				context.numberHelper.appendString("\\)");

				context.arrayHelper.parseTokens(context.engine.recalcLock, (TextCursor) context.queryHelper.useBuffer(context.numberHelper), null, context.engine.recalcLock.getFormatInfo(1073741824));

				context.arrayHelper.formatValue(context.engine.recalcLock, n, context.numberHelper);

				context.numberHelper.truncate(32767);

				n.setTextCopy(context.numberHelper);
				break;
			}

			context.propagateErrors(argCount, start);
			break;
		}

		case 219:
			if (op[start].toNumber(context)
					&& op[start + 1].toNumber(context)
					&& (argCount < 3 || op[start + 2].toCount(context, 1))
					&& (argCount < 4 || op[start + 3].toBoolean(context))
					&& (argCount < 5 || op[start + 4].toText(context))) {

				int row1 = (int) ((Operand) op[start]).number;
				int col1 = (int) ((Operand) op[start + 1]).number;
				// The absolute-type argument, 1 to 8, is made 0-based.
				int absType = (argCount >= 3) ? (int) ((Operand) op[start + 2]).number - 1 : 0;
				boolean a1Style = (argCount >= 4) ? op[start + 3].isNonZero() : true;

				TextBuffer r = context.numberHelper;
				r.clear();

				// A fifth argument becomes a sheet prefix followed by '!'.
				if (argCount >= 5) {
					r.appendBuffer(((Operand) op[start + 4]).text);
					r.append3('!');
				}

				// Rows must be 1 to 1073741824, columns 1 to 32768 and the type 0 to 7; a false
				// fourth argument is rejected with error code 3.
				if (row1 >= 1 && row1 <= 1073741824 && col1 >= 1 && col1 <= 32768 && absType >= 0 && absType <= 7
						&& a1Style) {
					int row = row1 - 1;
					int col = col1 - 1;

					// Only the two low bits are read, so types 4 to 7 repeat 0 to 3; row 3 with
					// type argument 2 gives a relative column label followed by "$3", and with the
					// default type the label is preceded by '$'.
					boolean absoluteRow = ((absType & 2) == 0);
					boolean absoluteColumn = ((absType & 1) == 0);

					if (absoluteColumn) {
						r.append3('$');
					}

					ColumnLabelWriter.write(col, r);

					if (absoluteRow) {
						r.append3('$');
					}

					r.appendInt(row + 1);

					op[start].setTextCopy(r);
					break;
				}

				op[start].setError((short) 3);
				break;
			}

			context.propagateErrors(argCount, start);
			break;

		case 220: {
			Operand days360 = op[start];

			if (context.evalRun(argCount, start)
					&& (argCount < 3 || op[start + 2].toBoolean(context))) {

				boolean mode = (argCount < 3) ? false : op[start + 2].isNonZero();

				// Both serial numbers are decoded into fresh date parts, which daysBetween360 may
				// change in place.
				DateTimeParts date1 = new DateTimeParts(days360.number);
				DateTimeParts date2 = new DateTimeParts(((Operand) op[start + 1]).number);

				// A serial number that does not decode into a date gives error code 6.
				if (date1.decodeDate(0) && date2.decodeDate(0)) {
					double result220 = daysBetween360(date1, date2, mode);

					days360.type = 1;
					days360.number = result220;
					break;
				}

				days360.setError((short) 6);
			}
			break;
		}

		case 222:
			if (context.evalRun(argCount == 7 ? 6 : argCount, start)
					&& (argCount < 7 || op[start + 6].toBoolean(context))) {

				// The seventh argument, when true, keeps setDepreciation from switching to
				// straight-line depreciation, and the factor defaults to 2.
				boolean noSwitch = argCount == 7 && op[start + 6].isNonZero();
				double factor = (argCount >= 6) ? ((Operand) op[start + 5]).number : 2.0D;

				setDepreciation(op[start],
						((Operand) op[start]).number,
						((Operand) op[start + 1]).number,
						((Operand) op[start + 2]).number,
						((Operand) op[start + 3]).number,
						((Operand) op[start + 4]).number,
						factor,
						noSwitch);
				break;
			}

			context.propagateErrors(argCount, start);
			break;

		case 247: {
			Operand costn = op[start];
			Operand financial = op[start + 1];
			Operand price = op[start + 2];
			Operand days = op[start + 3];
			Operand rate = op[start + 4];

			// Only the first three operands are converted as numbers here; the period must be an
			// integer, and the month count defaults to 12.
			if (context.evalRun(3, start) && days.toInteger(context)
					&& (argCount == 4 || rate.toCount(context, 12))) {

				int nPeriodNum = (int) ((Operand) days).number;
				int nPeriodBasis = (argCount > 4) ? (int) ((Operand) rate).number : 12;

				// Values must be non-negative, the third operand positive and the month count
				// within 1 to 12; a partial first year (fewer than 12 months) allows one extra
				// period beyond the third operand.
				if (!(costn.number < 0.0D) && !(financial.number < 0.0D) && !(price.number <= 0.0D)
						&& nPeriodNum >= 1
						&& !(nPeriodNum > price.number + ((nPeriodBasis < 12) ? 1 : 0))
						&& nPeriodBasis >= 1 && nPeriodBasis <= 12) {

					if (costn.number != 0.0D && costn.number != financial.number) {
						// The per-period rate is 1 - (second / first)^(1 / third), rounded to
						// three places; 1000, 100 and 5 give about 0.369.
						double rate1 = Numeric.roundTo(1.0D - Math.pow(financial.number / costn.number,
								1.0D / price.number), 3);

						// The first period is prorated by the month count over 12; with 12 months
						// and the example above it is 1000 * 0.369 = 369.
						double depr = costn.number * rate1 * nPeriodBasis / 12.0D;
						double depreACm = depr;

						// Later periods apply the rate to the amount not yet depreciated, so
						// period 2 of the example gives (1000 - 369) * 0.369 = 232.839; a period
						// past the third operand takes only the remaining (12 - months) / 12
						// share.
						for (int i = 2; i <= nPeriodNum; i++) {
							if (i > price.number) {
								depr = (costn.number - depreACm) * rate1 * (12 - nPeriodBasis) / 12.0D;
							} else {
								depr = (costn.number - depreACm) * rate1;
							}

							depreACm += depr;
						}

						costn.number = depr;
						break;
					}

					// A zero first value, or one equal to the second, yields zero.
					costn.setZero();
					break;
				}

				costn.setError((short) 6);
				break;
			}

			context.propagateErrors(argCount, start);
			break;
		}

		case 255: {
			Operand call = context.stack[start];

			// a user-defined function call; the first operand holds the function
			if (((Operand) call).type == 10) {
				FormulaFunction function = call.function;
				// The first operand holds the function, so it is not counted among the arguments.
				argCount--;

				if (argCount >= function.minArgs && argCount <= function.maxArgs) {
					// context.top is moved to the first real argument before the callee evaluates.
					context.top = call.next;
					function.evaluate(context, argCount);
					// The callee's result in the following slot is copied back into the call's own
					// slot, which the common tail makes the top.
					call.copyFrom(call.next);
					break;
				}

				// Too few arguments give error code 7 and too many give 3.
				call.setError((short) (argCount < function.minArgs ? 7 : 3));
			}
			break;
		}

		case 321:
			// Unlike the neighbouring numeric aggregates, this accumulation runs without raising
			// evalFlags.
			context.accumulateNumeric(context.engine.sumOfSquaresAggregate, argCount, start);
			break;

		case 336: {
			TextBuffer buffer = context.numberHelper;
			buffer.clear();
			int index = 0;

			// Each argument's text is appended in order; the joined text is capped at 32767
			// characters and the loop leaves the whole switch.
			while (true) {
				if (index == argCount) {
					buffer.truncate(32767);
					op[start].setTextCopy(buffer);
					break dispatch;
				}

				// The first argument that cannot become text stops the join and falls through to
				// passing on errors.
				if (!op[start + index].toText(context)) {
					break;
				}

				buffer.appendBuffer(((Operand) op[start + index]).text);
				index++;
			}

			context.propagateErrors(argCount, start);
			break;
		}

		case 345: {
			Operand range = op[start];
			Operand criteria = op[start + 1];
			Operand sumRange = op[start + 2];

			criteria.evaluate(context);

			// The criteria must be of type 1 or 2 and the range an area; with three arguments the
			// sum range must be an area within the sheet bounds.
			if (((Operand) criteria).type != 1 && ((Operand) criteria).type != 2 || !range.isArea()
					|| argCount >= 3 && (!sumRange.isArea()
							|| sumRange.getRow1() + criteria.getRowCount() > 1073741824
							|| sumRange.getCol1() + criteria.getColCount() > 32768)) {
				context.propagateErrors(argCount, start);

				// The range is set to error code 3 unless it already carries a type-4 value.
				if (((Operand) range).type != 4) {
					range.setError((short) 3);
				}
				break;
			}

			// Without a sum range, the criteria range is summed.
			if (argCount < 3) {
				sumRange.copyFrom(range);
			}

			// The cell iterator receives the range's bounds before the range operand is turned
			// into a zero number, which then serves as the running sum.
			context.textHelper.setRange(range.sheet, range.getRow1(), range.getCol1(), range.getRow2(),
					range.getCol2());
			((Operand) range).type = 1;
			((Operand) range).number = 0.0D;

			if (context.textHelper.reset()) {
				// The criteria are parsed once, before the cell loop.
				context.nameResolver.parse(criteria);

				do {
					if (context.nameResolver.matches(context.textHelper.cell,
							context.sheet.lotusEvaluation)) {
						// The sum cell sits at the same offset from the sum range's corner as the
						// matching cell has from the range's corner; with the range starting at
						// row 1 and a match at row 3, the sum range's first row plus 2 is read.
						FormatSample number = sumRange.sheet.getCell(
								sumRange.getRow1() + (context.textHelper.row - range.getRow1()),
								sumRange.getCol1() + (context.textHelper.col - range.getCol1()));

						if (number != null) {
							if (number.type == 1) {
								((Operand) range).number += number.number;
							} else if (number.type == 4) {
								// A type-4 cell in the sum range stops the loop and becomes the
								// result's error.
								range.setError(number.getErrorCode());
								break;
							}
						}
					}
				} while (context.textHelper.nextCell());
			}
			break;
		}

		default:
			context.stack[start].setError((short) 8);
			break;
		}

		// The result slot becomes the stack top, so the next token sees the value just computed.
		context.top = context.stack[start];

		return this.next;
	}

	/**
	 * Uses fv as the rate and rate as the exponent: it returns -(pmt * (1 + fv)^rate + nper * ((1
	 * + fv)^rate - 1) / fv), with nper first scaled by 1 + fv when mode is set. fv 0.1, rate 2,
	 * nper 100 and no pmt give -(100 * 2.1) = -210.
	 */
	public static void setPresentValue(Operand result, double fv,
			double rate, double nper, Operand pmt, boolean mode) {
		try {
			// A zero fv replaces the growth factor by its limit rate, giving -(rate * nper + pmt).
			if (fv == 0.0D) {
				double val = rate * nper;

				if (pmt != null) {
					val += ((Operand) pmt).number;
				}

				double res = -val;

				((Operand) result).type = 1;
				((Operand) result).number = res;
				return;
			}

			double base = fv + 1.0D;

			double x = Math.pow(base, rate);

			// pmt is read here before result is written, so a caller may pass one operand as both.
			double y = (pmt != null) ? ((Operand) pmt).number * x : 0.0D;

			double payment = nper;

			if (mode) {
				payment *= base;
			}

			double xt = -(y + payment * ((x - 1.0D) / fv));

			((Operand) result).type = 1;
			((Operand) result).number = xt;
		} catch (ArithmeticException e) {
			result.setError((short) 6);
		}
	}

	/**
	 * Gives rate times the balance reached after period - 1 periods, which setInterestPart
	 * subtracts from the payment. rate 0.1, period 1, nper 2 and pv 1000 give payment -576.19 and
	 * a balance of -1000, so the result is -100.
	 */
	public static void setCumulativeValue(Operand result, double rate, double period, double nper, double pv,
			Operand fv, boolean mode)
	{
		double previous = period - 1.0D;

		// The period must lie within 1 to nper and nper must be positive; otherwise error code 6
		// is stored.
		if (!(period < 1.0D) && !(nper <= 0.0D) && !(period > nper)) {
			// With mode set, the first period has no amount before it, so the result is 0.
			if (mode && period < 2.0D) {
				((Operand) result).type = 1;
				((Operand) result).number = 0.0D;
				return;
			}

			// setPayment computes the per-period payment into result, whose type is checked before
			// its number is used.
			setPayment(result, rate, nper, pv, fv, mode);

			if (((Operand) result).type == 1) {
				double payment = ((Operand) result).number;

				// the balance before this period, with the present value carried in the result operand
				((Operand) result).number = pv;
				// result is passed as both output and pmt; this works because setPresentValue
				// reads pmt before writing result.
				setPresentValue(result, rate, previous, payment, result, mode);

				if (((Operand) result).type == 1) {
					// With mode set the balance is discounted by one period before the rate is
					// applied.
					if (mode) {
						((Operand) result).number /= rate + 1.0D;
					}

					((Operand) result).number *= rate;
				}
			}
			return;
		}

		result.setError((short) 6);
	}

	/**
	 * Selects a cell, row slice or column slice from a reference or array. The optional fourth
	 * argument picks an entry of a range list, 1-based; a zero or negative row or column index
	 * leaves that dimension whole.
	 */
	void selectFromRange(EvalContext context, Operand[] operands, int start, int argCount)
	{
		Operand op0 = operands[start];

		int ii = -1;
		int jj = -1;
		int r0 = 1;
		boolean fv = false;

		// The fourth argument must be at least 1, and fv records that it was given.
		if (argCount == 4) {
			if (!operands[start + 3].toNumber(context, 1)) {
				context.propagateErrors(argCount, start);
				return;
			}

			r0 = (int) ((Operand) operands[start + 3]).number;

			if (r0 < 1) {
				if (((Operand) op0).type != 4) {
					op0.setError((short) 3);
				}

				context.propagateErrors(argCount, start);
				return;
			}

			fv = true;
		}

		// A range list is reduced to its r0-th range; an entry number above its size gives error
		// code 4.
		if (op0.isRangeList()) {
			RangeList range = op0.rangeList;
			SheetImpl sheet = range.sheet;

			if (r0 > range.size()) {
				if (((Operand) op0).type != 4) {
					op0.setError((short) 4);
				}

				context.propagateErrors(argCount, start);
				return;
			}

			op0.setRange(sheet, range.endUpdate(r0 - 1));
		} else if (r0 > 1) {
			if (((Operand) op0).type != 4) {
				op0.setError((short) 4);
			}

			context.propagateErrors(argCount, start);
			return;
		}

		boolean isRange = op0.isRange();
		op0.isCell();

		// Arrays are accepted only when no area number was given; other non-references give error
		// code 3.
		if (!op0.isRef() && (fv || !op0.isArray())) {
			if (((Operand) op0).type != 4) {
				op0.setError((short) 3);
			}

			context.propagateErrors(argCount, start);
			return;
		}

		int r1 = 0;
		int c1 = 0;

		// For arrays, the bounds come from the grid: rows and columns from 0 to their counts minus
		// 1.
		CellGrid sheet = op0.isArray() ? op0.grid : null;

		int r2;
		int c2;

		if (op0.isRef()) {
			r1 = op0.getRow1();
			c1 = op0.getCol1();

			if (isRange) {
				r2 = op0.getRow2();
				c2 = op0.getCol2();
			} else {
				r2 = r1;
				c2 = c1;
			}
		} else {
			r2 = sheet.getRows() - 1;
			c2 = sheet.getCols() - 1;
		}

		if (argCount >= 2) {
			Operand t1 = operands[start + 1];

			// A blank (type-0) row argument selects row 1 only when the source has a single row;
			// otherwise ii stays -1 and all rows are kept.
			if (((Operand) t1).type != 0) {
				if (!t1.toNumber(context)) {
					context.propagateErrors(argCount, start);
					return;
				}

				ii = (int) ((Operand) t1).number;

				// A row index past the row count gives error code 4; for B2:D5 (rows 1 to 4,
				// columns 1 to 3) the limit is 4 rows and 3 columns.
				if (ii > r2 + 1 - r1) {
					op0.setError((short) 4);
					context.propagateErrors(argCount, start);
					return;
				}
			} else if (r2 == r1) {
				ii = 1;
			}

			if (argCount >= 3) {
				t1 = operands[start + 2];

				if (((Operand) t1).type != 0) {
					if (!t1.toNumber(context)) {
						context.propagateErrors(argCount, start);
						return;
					}

					jj = (int) ((Operand) t1).number;

					if (jj > c2 + 1 - c1) {
						op0.setError((short) 4);
						context.propagateErrors(argCount, start);
						return;
					}
				} else if (c2 == c1) {
					jj = 1;
				}
			}

			// For references, both indexes give a cell, so B2:D5 with row 2 and column 3 yields
			// D3; one index gives a whole row or column slice.
			if (!op0.isArray()) {
				if (ii > 0) {
					if (jj > 0) {
						op0.setCell(op0.sheet, r1 + ii - 1, c1 + jj - 1);
						return;
					}

					op0.setRange(op0.sheet, r1 + ii - 1, c1, r1 + ii - 1, c2);
					return;
				}

				if (jj > 0) {
					op0.setRange(op0.sheet, r1, c1 + jj - 1, r2, c1 + jj - 1);
					return;
				}
			} else {
				// For arrays, both indexes copy a single element into the operand.
				if (ii > 0) {
					if (jj > 0) {
						op0.assignFrom(sheet.getCell(ii - 1, jj - 1));
						return;
					}

					// move the selected row to the top and drop the others
					FormatSample[] t = sheet.cells[0];
					sheet.cells[0] = sheet.cells[ii - 1];
					sheet.cells[ii - 1] = t;
					sheet.resize(1, sheet.getCols());
					return;
				}

				if (jj > 0) {
					int rr = sheet.getRows();

					while (rr-- > 0) {
						FormatSample t = sheet.cells[rr][0];
						sheet.cells[rr][0] = sheet.cells[rr][jj - 1];
						sheet.cells[rr][jj - 1] = t;
						sheet.resize(sheet.getRows(), 1);
					}
					return;
				}
			}
		}
	}

	/**
	 * Finds a rate where the iterative aggregate's sum reaches zero, with the second argument as
	 * the starting guess (0.1 by default), using up to 100 secant steps; failure at any stage
	 * gives error code 6.
	 */
	public void solveRate(EvalContext context, Operand[] operands, int start, int argCount)
	{
		Operand div = operands[start];
		Operand guess = operands[start + 1];

		double epsilon = 0.1D;

		if (argCount == 2) {
			if (!guess.toNumber(context)) {
				context.propagateErrors(2, start);
				return;
			}

			epsilon = ((Operand) guess).number;
		}

		if (context.engine.iterativeAggregate.evaluateIterative(context, epsilon, start)) {
			double x = context.engine.iterativeAggregate.sum;

			// The second point is half the guess, or 0.05 when the guess is zero.
			double xx = (epsilon != 0.0D) ? epsilon * 0.5D : 0.05D;

			if (context.engine.iterativeAggregate.evaluateIterative(context, xx, start)) {
				double t = context.engine.iterativeAggregate.sum;

				// The points are swapped so the newest estimate has the smaller residual.
				if (Math.abs(x) < Math.abs(t)) {
					double temp = epsilon;
					epsilon = xx;
					xx = temp;
					temp = x;
					x = t;
					t = temp;
				}

				// secant iteration towards a zero of the evaluated function
				for (int bi = 0; bi < 100; bi++) {
					// Secant step from xx through the last two residuals; epsilon and xx then
					// become the two most recent estimates.
					double res = (epsilon - xx) * t / (t - x);

					epsilon = xx;
					x = t;

					if (!context.engine.iterativeAggregate.evaluateIterative(context, xx += res, start)) {
						break;
					}

					t = context.engine.iterativeAggregate.sum;

					double step;

					// A result is accepted when the step is below 1e-7 and either tiny, unchanged
					// in residual or exact, or when the residual is exactly zero.
					if (((step = Math.abs(res)) < 1.0000000000000001E-16D || t == 0.0D || t == x)
							&& (step < 1.0E-7D || t == 0.0D)) {
						div.type = 1;
						div.number = xx;
						return;
					}
				}
			}
		}

		div.setError((short) 6);
	}

	/**
	 * Searches the given row or column range for the key and stores the matching cell, value or
	 * position in the result operand.
	 */
	static void searchRange(EvalContext context, SheetImpl lookupSheet, Operand result, Operand key,
			Operand lookupRange, int recBaseRow, int recBaseCol, int recEndRow, int recEndCol, SheetImpl recs,
			Operand resultRange, int r0, int c0, int r1, int c1, short matchMode, short direction,
			int offsetIndex, boolean returnPosition)
	{
		boolean inArray = lookupRange.isArray();
		// Direction 0 scans down rows, 1 across columns, and 2 picks by shape: across columns only
		// when the range is wider than tall.
		boolean byRows = direction == 0 ? true
				: direction == 1 ? false
						: !(recEndCol - recBaseCol > recEndRow - recBaseRow);
		boolean wildcard = matchMode == 2;

		boolean lotus = context.sheet.lotusEvaluation;

		// The not-found error depends on the lotusEvaluation flag: code 3 with it, 7 without.
		short errno = (short) (lotus ? 3 : 7);

		int rown = recBaseRow;
		int coln = recBaseCol;

		// Match mode -1 flips every comparison's sign, so a range in the opposite order is
		// searched with the same logic.
		int step = (matchMode == -1) ? -1 : 1;

		boolean found = false;

		TextCursor keyPattern = null;
		TextCursor cellPattern = null;

		// Wildcard matching needs two cursors from recalcLock; they are freed after the loop.
		if (matchMode == 2) {
			keyPattern = context.engine.recalcLock.allocRef();
			cellPattern = context.engine.recalcLock.allocRef();
		}

		CellColumn[] rows = null;
		CellColumn row = null;
		CellGrid grid = null;
		FormatSample[] gridRow = null;

		if (inArray) {
			grid = lookupRange.grid;

			if (byRows) {
				// The scan index starts one before the first row or column because the loop
				// increments before reading.
				rown--;
			} else {
				coln--;
				gridRow = grid.getRow(rown);
			}
		} else {
			rows = lookupSheet.rows;

			// Sheet rows beyond the stored rows cannot hold cells, so the scan end is clipped to
			// the sheet's size.
			if (recEndRow >= ((ObjArrayList) lookupSheet).size) {
				recEndRow = ((ObjArrayList) lookupSheet).size - 1;
			}

			if (byRows) {
				rown--;
			} else {
				coln--;

				// A row scan of a missing sheet row sets the end column to -1, which ends the loop
				// at once; otherwise the end is clipped to the row's size.
				if ((row = rown < ((ObjArrayList) lookupSheet).size ? lookupSheet.rows[rown] : null) == null) {
					recEndCol = -1;
				} else if (recEndCol >= row.size) {
					recEndCol = row.size - 1;
				}
			}
		}

		short keyType = (short) ((Operand) key).type;

		// An exact match is needed for mode 0, and under lotusEvaluation also for a type-2 key.
		boolean exact = matchMode == 0 || (keyType == 2 && lotus);

		// Under lotusEvaluation a type-0 or type-3 key is changed to type 1 on the key operand
		// itself.
		if (lotus && (((Operand) key).type == 0 || ((Operand) key).type == 3)) {
			keyType = 1;
			((Operand) key).type = (byte) 1;
		}

		while (true) {
			FormatSample cell;

			if (inArray) {
				if (byRows) {
					if (rown >= recEndRow) {
						break;
					}

					rown++;

					// Missing grid rows, missing sheet cells and type-0 cells are skipped without
					// being compared.
					if ((gridRow = grid.getRow(rown)) == null || (cell = gridRow[coln]).type == 0) {
						continue;
					}
				} else {
					if (coln >= recEndCol) {
						break;
					}

					coln++;

					if ((cell = gridRow[coln]).type == 0) {
						continue;
					}
				}
			} else if (byRows) {
				if (rown >= recEndRow) {
					break;
				}

				rown++;

				if ((row = rows[rown]) == null || coln >= row.size || (cell = row.cells[coln]) == null) {
					continue;
				}
			} else {
				if (coln >= recEndCol) {
					break;
				}

				if ((cell = row.cells[++coln]) == null) {
					continue;
				}
			}

			// Wildcard mode matches only type-2 cells through Obj.strMatch and stops at the first
			// match.
			if (wildcard) {
				if (cell.type != 2
						|| !Obj.strMatch((TextCursor) keyPattern.useBuffer(((Operand) key).text), (TextCursor) cellPattern.useBuffer(cell.text))) {
					continue;
				}

				found = true;
			} else {
				short cellType = (short) cell.type;

				// Exact mode demands equal types and equal values, using plain text equality for
				// lotusEvaluation text keys.
				if (exact) {
					if (keyType != cellType) {
						continue;
					}

					if (lotus && keyType == 2) {
						if (!((Operand) key).text.contentEquals(cell.text)) {
							continue;
						}
					} else if (key.compareOperands(cell, context) != 0) {
						continue;
					}

					found = true;
				} else {
					// In approximate mode a positive n marks the cell as a candidate and keeps
					// scanning; the first negative n after a candidate ends the scan. For signs +,
					// +, - over rows r0 to r0 + 2 the scan settles on r0 + 1, so case 64 returns
					// 2.
					int n = (lotus && keyType == 1 && cellType == 2 ? 1 : key.compareOperands(cell, context)) * step;

					if (n == 0) {
						if ((keyType == 2) != (cellType == 2)) {
							continue;
						}

						found = true;
					} else {
						// A candidate must share the key's type, except a type-1 key may pass a
						// type-2 cell.
						if (n > 0) {
							if (keyType != cellType && (keyType != 1 || cellType != 2)) {
								continue;
							}

							found = true;
							continue;
						}

						// A negative n before any candidate skips the cell, so the scan continues.
						if (!found) {
							continue;
						}

						// step back to the last entry not past the key
						if (byRows) {
							rown--;
						} else {
							coln--;
						}
					}
				}
			}

			break;
		}

		if (keyPattern != null) {
			context.engine.recalcLock.freeRef(cellPattern);
			context.engine.recalcLock.freeRef(keyPattern);
		}

		if (found) {
			int offset;

			// When scanning rows, the matched row is reused as the result row and offsetIndex
			// picks the column from c0; when scanning columns, the roles swap.
			if (byRows) {
				if (offsetIndex < 0) {
					offsetIndex = c1 - c0;
				}

				coln = c0 + offsetIndex;
				offset = rown - r0;
			} else {
				if (offsetIndex < 0) {
					offsetIndex = r1 - r0;
				}

				rown = r0 + offsetIndex;
				offset = coln - c0;
			}

			// Positions outside the sheet bounds leave errno set, so the not-found error is
			// stored.
			if (coln >= 0 && coln <= 32767 && rown >= 0 && rown <= 1073741823) {
				if (resultRange.isArray()) {
					result.assignFrom(resultRange.grid.getCell(rown, coln));
				} else if (returnPosition) {
					result.setInteger(offset + 1);
				} else {
					result.setCell(recs, rown, coln);
				}

				errno = 0;
			}
		}

		if (errno != 0) {
			result.setError(errno);
		}
	}

	/**
	 * Solves (1 + fv)^n for n: the result is ln((ratio - payment) / (nper + ratio)) / ln(1 + fv),
	 * where ratio is rate / fv, scaled by 1 + fv when mode is set. fv 0.1, rate -110, nper 1000
	 * give ratio -1100 and ln(11) / ln(1.1), about 25.16.
	 */
	public static void setNper(Operand result, double fv, double rate, double nper, Operand payment,
			boolean mode)
	{
		// A zero fv makes the total linear in the periods, so the count is -(nper + payment) /
		// rate, and a zero rate gives error code 2.
		if (fv == 0.0D) {
			if (rate == 0.0D) {
				result.setError((short) 2);
				return;
			}

			double value = nper;

			if (payment != null) {
				value += ((Operand) payment).number;
			}

			double res = -value / rate;

			((Operand) result).type = 1;
			((Operand) result).number = res;
			return;
		}

		try {
			double payment1 = rate;
			double base = fv + 1.0D;

			if (mode) {
				payment1 *= base;
			}

			double ratio = payment1 / fv;
			double numerator = ratio;

			if (payment != null) {
				numerator -= ((Operand) payment).number;
			}

			double res = Math.log(numerator / (nper + ratio)) / Math.log(base);

			((Operand) result).type = 1;
			((Operand) result).number = res;
		} catch (ArithmeticException e) {
			result.setError((short) 6);
		}
	}

	/**
	 * Stores 1 plus the first operand in the discounted-sum aggregate, accumulates the remaining
	 * operands from start + 1, and takes the result from op[start + 1], the first slot handed to
	 * the accumulation.
	 */
	public void evaluateDiscounted(EvalContext context, Operand[] operands, int start, int argCount)
	{
		Operand op = operands[start];

		if (op.toNumber(context)) {
			context.engine.discountedSumAggregate.ratio = 1.0D + ((Operand) op).number;
			context.accumulateNumeric(context.engine.discountedSumAggregate, argCount - 1, start + 1);
			operands[start].copyFrom(operands[start + 1]);
			return;
		}

		context.propagateErrors(argCount, start);
	}

	/**
	 * Stores the payment from setPayment minus the value from setCumulativeValue; with the example
	 * there, -576.19 - (-100) = -476.19.
	 */
	public static void setInterestPart(Operand iter, double pv, double rate, double nper, double iterCur,
			Operand type, boolean ipmt)
	{
		setCumulativeValue(iter, pv, rate, nper, iterCur, type, ipmt);

		if (((Operand) iter).type == 1) {
			double x = ((Operand) iter).number;

			// The cumulative value is saved in x first because setPayment overwrites the same
			// operand.
			setPayment(iter, pv, nper, iterCur, type, ipmt);

			if (((Operand) iter).type == 1) {
				((Operand) iter).number -= x;
			}
		}
	}

	/**
	 * Uses fv as the rate and rate as the period count: the payment is -(nper + pmt / (1 +
	 * fv)^rate) * fv / (1 - (1 + fv)^-rate), divided by 1 + fv when mode is set. fv 0.1, rate 2
	 * and nper 1000 give about -576.19.
	 */
	public static void setPayment(Operand result, double fv, double rate, double nper, Operand pmt,
			boolean mode)
	{
		try {
			// A zero period count gives error code 2.
			if (rate == 0.0D) {
				result.setError((short) 2);
				return;
			}

			double val = nper;
			double res;

			if (fv == 0.0D) {
				if (pmt != null) {
					val += ((Operand) pmt).number;
				}

				// A zero fv spreads the total evenly: -(nper + pmt) / rate.
				res = val / -rate;
			} else {
				double base = fv + 1.0D;

				if (pmt != null) {
					val += ((Operand) pmt).number / Math.pow(base, rate);
				}

				res = val * (-fv / (1.0D - Math.pow(base, -rate)));

				if (mode) {
					res /= base;
				}
			}

			((Operand) result).type = 1;
			((Operand) result).number = res;
		} catch (ArithmeticException e) {
			result.setError((short) 6);
		}
	}

	/**
	 * Uses fv as the rate and rate as the period count: returns -(nper * ((1 + fv)^rate - 1) / fv
	 * + pmt) / (1 + fv)^rate, with nper scaled by 1 + fv when mode is set. fv 0.1, rate 2 and nper
	 * 100 give -210 / 1.21, about -173.55.
	 */
	public static void setPrincipalPart(Operand result, double fv, double rate, double nper, Operand pmt,
			boolean mode)
	{
		try {
			if (fv == 0.0D) {
				double val = rate * nper;

				if (pmt != null) {
					val += ((Operand) pmt).number;
				}

				double res = -val;

				((Operand) result).type = 1;
				((Operand) result).number = res;
				return;
			}

			double base = fv + 1.0D;

			double y = Math.pow(base, rate);

			// The result divides by y, so a zero growth factor gives error code 2.
			if (y == 0.0D) {
				result.setError((short) 2);
				return;
			}

			double x = nper;

			if (mode) {
				x *= base;
			}

			double val = x * (y - 1.0D) / fv;

			if (pmt != null) {
				val += ((Operand) pmt).number;
			}

			double res = -(val / y);

			((Operand) result).type = 1;
			((Operand) result).number = res;
		} catch (ArithmeticException e) {
			result.setError((short) 6);
		}
	}

	/**
	 * Computes declining-balance depreciation between periods cost and salv, with nper as the
	 * starting value, sln_1 as the floor, sln_2 as the number of periods and firstyear as the
	 * factor. Unless syd is set, it switches to straight-line depreciation once that becomes
	 * larger. Error code 6 covers invalid input.
	 */
	public static void setDepreciation(Operand depreciation, double nper, double sln_1, double sln_2, double cost,
			double salv, double firstyear, boolean syd)
	{
		// Inputs must be non-negative, factor and period count positive, and 0 <= cost <= salv <=
		// sln_2.
		if (!(nper < 0.0D) && !(sln_1 < 0.0D) && !(firstyear <= 0.0D) && !(sln_2 <= 0.0D) && !(cost < 0.0D)
				&& !(cost > salv) && !(salv > sln_2)) {
			try {
				// The per-period rate is factor / periods; factor 2 over 5 periods gives 0.4.
				double annualDepr = firstyear / sln_2;

				double xn = 0.0D;
				double xn_too = 0.0D;

				if (!syd) {
					// find the period where straight-line depreciation becomes larger
					if ((xn = firstyear <= 1.0D ? 0.0D : Numeric.floorTol(sln_2 - sln_2 / firstyear) + 1.0D) < salv) {
						// The loop advances the switch period while the declining rate exceeds the
						// straight-line rate on what remains; reaching salv means no switch inside
						// the range, and a zero sln_1 skips the loop.
						if (sln_1 > 0.0D) {
							double ratio = sln_1 / nper;
							double growth = 1.0D + firstyear / (sln_2 - firstyear);

							for (double pow = Math.pow(growth, xn); annualDepr > 1.0D / (sln_2 - xn) * (1.0D - ratio * pow); pow *= growth) {
								if ((xn += 1.0D) >= salv) {
									syd = true;
									break;
								}
							}
						}

						// With a switch inside the range, the declining part ends at the switch
						// period: the old end moves to xn_too, salv takes the switch period and xn
						// becomes the later of start and switch.
						if (!syd) {
							xn_too = salv;
							salv = xn;

							if (cost > xn) {
								xn = cost;
							}
						}
					} else {
						syd = true;
					}
				}

				// The cumulative amount after n whole periods is nper * (1 - (1 - rate)^n); a
				// fractional end period adds the matching share of the next period's amount.
				double whole = Numeric.floorTol(salv);
				double endTotal = nper * (1.0D - Math.pow(1.0D - annualDepr, whole));

				if (whole != salv) {
					endTotal += (nper * (1.0D - Math.pow(1.0D - annualDepr, whole + 1.0D)) - endTotal) * (salv - whole);
				}

				// Start 0 and end 1 with nper 1000 and rate 0.4 give 400; start 1 and end 2 give
				// 640 - 400 = 240.
				if (salv > cost) {
					double startWhole = Numeric.floorTol(cost);
					double startTotal = nper * (1.0D - Math.pow(1.0D - annualDepr, startWhole));

					if (startWhole != cost) {
						startTotal += (nper * (1.0D - Math.pow(1.0D - annualDepr, startWhole + 1.0D)) - startTotal)
								* (startWhole + 1.0D - cost);
					}

					// Both totals are capped at nper - sln_1, so depreciation never takes the
					// value below the floor.
					double limit = nper - sln_1;

					if (startTotal > limit) {
						startTotal = limit;
					}

					if (endTotal > limit) {
						endTotal = limit;
					}

					((Operand) depreciation).number = endTotal - startTotal;
				} else {
					((Operand) depreciation).number = 0.0D;
				}

				if (syd) {
					return;
				}

				// After the switch, what remains above the floor is spread evenly over the periods
				// left after the switch point, with xn_too - xn of them falling in the range;
				// non-positive amounts are not added.
				double depr = (xn_too - xn) / (sln_2 - salv) * (nper - endTotal - sln_1);

				if (!(depr > 0.0D)) {
					return;
				}

				((Operand) depreciation).number += depr;
				return;
			} catch (ArithmeticException e) {
				depreciation.setError((short) 6);
				return;
			}
		}

		depreciation.setError((short) 6);
	}
}
