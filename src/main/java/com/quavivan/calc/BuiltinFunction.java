/*
 * Evaluates a group of spreadsheet built-in functions, one instance per function code, with the
 * byte kind choosing the branch inside whichever of the two evaluate overloads is called. The
 * fixed-position form reads operands at args[index] or from the context's stack top. The counted
 * form also receives argCount. Most branches convert their arguments in place and write the result
 * back into the first argument's operand, reporting failures as short error codes through
 * setError. The aggregating branch resets accumulator fields on the shared EvalContext in
 * accumulateArgs, feeds values through accumulateSheetRange and accumulateValue, and then reads
 * them once in finishStatistic.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.CellColumn;
import com.f1j.spreadsheet.ColumnLabelWriter;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.Cell;
import com.f1j.spreadsheet.CellFormat2;
import com.elrevia.util.Group;
import com.elrevia.util.SortTable;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.CellGrid;
import com.elrevia.util.FormatSample;
import com.elrevia.util.TextBuffer;
import com.elrevia.util.KanaReader;
import com.elrevia.util.DateTimeParts;

class BuiltinFunction extends FormulaFunction {
	/**
	 * Selects the branch in both evaluate overloads, and the same number means different work in
	 * each: kind 0 calls powerTop in the fixed form but runs the selector-driven aggregate in the
	 * counted form.
	 */
	byte kind;
	/**
	 * Keys for the cell-information branch, matched case-insensitively. A key's position (0 to 41)
	 * is the case number tested in that branch's switch, so reordering or inserting entries
	 * changes which attribute a key returns. Position 42 means no key matched.
	 */
	private static final TextBuffer[] cellInfoKeys = { new TextBuffer(
			"across"), new TextBuffer("address"), new TextBuffer(
			"backgroundcolor"), new TextBuffer("bold"), new TextBuffer(
			"bottomborder"), new TextBuffer("bottombordercolor"),
			new TextBuffer("col"), new TextBuffer("color"), new TextBuffer(
					"contents"), new TextBuffer("coord"), new TextBuffer(
					"datatype"), new TextBuffer("filedate"), new TextBuffer(
					"filename"), new TextBuffer("fontface"), new TextBuffer(
					"fontsize"), new TextBuffer("format"), new TextBuffer(
					"formulatype"), new TextBuffer("halign"), new TextBuffer(
					"height"), new TextBuffer("italic"), new TextBuffer(
					"leftborder"), new TextBuffer("leftbordercolor"),
			new TextBuffer("orientation"), new TextBuffer("parentheses"),
			new TextBuffer("pattern"), new TextBuffer("patterncolor"),
			new TextBuffer("prefix"), new TextBuffer("protect"), new TextBuffer(
					"rightborder"), new TextBuffer("rightbordercolor"),
			new TextBuffer("rotation"), new TextBuffer("row"), new TextBuffer(
					"sheet"), new TextBuffer("sheetname"), new TextBuffer(
					"textcolor"), new TextBuffer("topborder"), new TextBuffer(
					"topbordercolor"), new TextBuffer("type"), new TextBuffer(
					"underLine"), new TextBuffer("valign"), new TextBuffer(
					"width"), new TextBuffer("wrap") };
	/**
	 * Keys for the environment-information branch, matched case-insensitively. A key's position (0
	 * to 30) is the case number tested there, and position 31 means not found. Known keys without
	 * a case of their own produce error 7.
	 */
	private static final TextBuffer[] infoKeys = new TextBuffer[] {
			new TextBuffer("author"), new TextBuffer("creation-date"),
			new TextBuffer("editing-time"), new TextBuffer("dbreturncode"),
			new TextBuffer("dbdrivermessage"), new TextBuffer("dbrecordcount"),
			new TextBuffer("directory"), new TextBuffer("last-revision-by"),
			new TextBuffer("last-revision-date"), new TextBuffer("macro-step"),
			new TextBuffer("macro-trace"), new TextBuffer("memavail"),
			new TextBuffer("memused"), new TextBuffer("mode"),
			new TextBuffer("numfile"), new TextBuffer("origin"),
			new TextBuffer("osreturncode"), new TextBuffer("osversion"),
			new TextBuffer("recalc"), new TextBuffer("release"),
			new TextBuffer("setup-user-name"), new TextBuffer("screen-height"),
			new TextBuffer("screen-width"), new TextBuffer("selection"),
			new TextBuffer("selection-part"), new TextBuffer("selection-type"),
			new TextBuffer("system"), new TextBuffer("totmem"),
			new TextBuffer("windir"), new TextBuffer("worksheet-number"),
			new TextBuffer("worksheet-size") };
	/**
	 * Units for the date-interval branch in the order its switch tests them: whole years, whole
	 * months, days, days ignoring months and years, months ignoring years, days ignoring years.
	 */
	private static final TextBuffer[] dateIntervalUnits = {
			new TextBuffer("Y"), new TextBuffer("M"), new TextBuffer("D"),
			new TextBuffer("MD"), new TextBuffer("YM"), new TextBuffer("YD") };
	/**
	 * Text returned for the release key of the environment-information branch.
	 */
	private static final String version = 8 + "." + 0 + "." + 1 + "." + 21;
	/**
	 * Prefix strings indexed by a cell format's alignment value, returned for the prefix key of
	 * the cell-information branch.
	 */
	private static final String[] alignPrefixes = { "'", "'", "^", "\"", "\\",
			"'", "^" };
	/**
	 * Digit values in the same order as the letters of "IVXLCDM", so index i here and character i
	 * there describe one digit.
	 */
	private static final short[] romanValues = { 1, 5, 10, 50, 100, 500, 1000 };
	// Subtractive forms allowed at each ROMAN conciseness level; a 0 ends a row.
	private static final short[][] romanPairValues = {
			{ 4, 9, 40, 90, 400, 900, 0 }, { 45, 95, 450, 950, 0 },
			{ 49, 99, 490, 990, 0 }, { 495, 995, 0 }, { 499, 999, 0 } };
	/**
	 * Largest remaining value for which the matching romanPairValues entry may be written. For
	 * example, at level 0 the pair 40 (XL) applies only up to 49, so 45 starts with XL but 50
	 * becomes L. Rows are one shorter than romanPairValues because the 0 terminator ends the scan
	 * before the limit is read.
	 */
	private static final short[][] romanPairLimits = {
			{ 4, 9, 49, 99, 499, 999 }, { 49, 99, 499, 999 },
			{ 49, 99, 499, 999 }, { 499, 999 }, { 499, 999 } };
	/**
	 * Symbols written for each pair, parallel to romanPairValues and romanPairLimits; level 4
	 * entry 1, for example, writes IM for 999.
	 */
	private static final String[][] romanPairSymbols = {
			{ "IV", "IX", "XL", "XC", "CD", "CM" }, { "VL", "VC", "LD", "LM" },
			{ "IL", "IC", "XD", "XM" }, { "VD", "VM" }, { "ID", "IM" } };

	/**
	 * Creates one instance per function code, each pairing a code with a kind and flag bits; the
	 * created objects are not stored by this constructor. Kinds repeat across codes, such as 75
	 * and 228 both being kind 3. Codes 358 and 359 alone get flags 4144 and extraFlags 16.
	 */
	BuiltinFunction() {
		FormulaFunction function = new BuiltinFunction((short) 337, (byte) 0);
		function.flags = 4128;
		function = new BuiltinFunction((short) 342, (byte) 1);
		function.flags = 4128;
		function = new BuiltinFunction((short) 343, (byte) 2);
		function.flags = 4128;
		function = new BuiltinFunction((short) 75, (byte) 3);
		function.flags = 4128;
		function = new BuiltinFunction((short) 358, (byte) 6);
		function.flags = 4144;
		function.extraFlags = 16;
		function = new BuiltinFunction((short) 125, (byte) 5);
		function.flags = 4128;
		function = new BuiltinFunction((short) 347, (byte) 4);
		function.flags = 4128;
		function = new BuiltinFunction((short) 244, (byte) 5);
		function.flags = 4128;
		function = new BuiltinFunction((short) 344, (byte) 0);
		function.flags = 4128;
		function = new BuiltinFunction((short) 354, (byte) 1);
		function.flags = 4128;
		function = new BuiltinFunction((short) 359, (byte) 2);
		function.flags = 4144;
		function.extraFlags = 16;
		function = new BuiltinFunction((short) 228, (byte) 3);
		function.flags = 4128;
		function = new BuiltinFunction((short) 267, (byte) 4);
		function.flags = 4128;
		function = new BuiltinFunction((short) 351, (byte) 7);
		function.flags = 4128;
		function = new BuiltinFunction((short) 205, (byte) 6);
		function.flags = 4128;
		function = new BuiltinFunction((short) 206, (byte) 7);
		function.flags = 4128;
		function = new BuiltinFunction((short) 207, (byte) 8);
		function.flags = 4128;
		function = new BuiltinFunction((short) 208, (byte) 8);
		function.flags = 4128;
		function = new BuiltinFunction((short) 209, (byte) 9);
		function.flags = 4128;
		function = new BuiltinFunction((short) 210, (byte) 9);
		function.flags = 4128;
		function = new BuiltinFunction((short) 211, (byte) 10);
		function.flags = 4128;
		function = new BuiltinFunction((short) 214, (byte) 11);
		function.flags = 4128;
		function = new BuiltinFunction((short) 215, (byte) 12);
		function.flags = 4128;
	}

	BuiltinFunction(short code, byte kind) {
		super(code);
		this.kind = kind;
	}

	/**
	 * Puts the named Java system property into the operand as text. Any Throwable from the lookup,
	 * such as a security-manager refusal, becomes error 10.
	 */
	private static final void readSystemProperty(Operand operand, String key) {
		try {
			operand.setText(System.getProperty(key));
		} catch (Throwable e) {
			operand.setError((short) 10);
		}
	}

	/**
	 * Fixed-position form. Kinds 1 to 7 read their argument at args[index] and overwrite it with
	 * the result. Kinds 8 to 12 instead take their operands from the stack top kept in the
	 * context.
	 */
	public void evaluate(EvalContext context, Operand[] args, int index) {
		switch (this.kind) {
		case 0:
			context.powerTop();
			break;
		case 1: {
			Operand arg = args[index];
			// Multiplies by π/180, turning degrees into radians; 180 becomes about 3.14159. A
			// non-numeric argument falls through to break unchanged.
			if (arg.toNumber(context)) {
				((FormatSample) arg).number *= 0.017453292519943295D;
				return;
			}
			break;
		}
		case 2: {
			Operand arg = args[index];
			// Multiplies by 180/π, turning radians into degrees; 1 becomes about 57.2958.
			if (arg.toNumber(context)) {
				((FormatSample) arg).number *= 57.29577951308232D;
				return;
			}
			break;
		}
		case 3: {
			Operand arg = args[index];
			// AREAS: a reference gives the number of its ranges, or error 1 when it has none. A
			// value that is not a reference is error 3, and an error passes unchanged.
			context.errorHolder.clear();
			context.errorHolder.sheet = null;
			if (arg.toRangeList(context.errorHolder)) {
				if (context.errorHolder.size() > 0) {
					arg.setNumber(context.errorHolder.size());
				} else {
					arg.setError((short) 1);
				}

				return;
			}

			if (((FormatSample) arg).type != 4) {
				arg.setError((short) 3);
				return;
			}
			break;
		}
		case 4: {
			Operand arg = args[index];
			if (arg.isRef()) {
				// Counts blank cells as area minus the non-empty count that accumulateCells leaves
				// in the operand. For example, a 3-by-4 range with 5 filled cells gives 12 - 5 =
				// 7. The area is taken before that count overwrites the operand.
				double cellCount = arg.getColCount() * arg.getRowCount();
				context.accumulateCells(context.engine.countNonEmptyAggregate, 1, index, true);
				if (((FormatSample) arg).type == 1) {
					((FormatSample) arg).number = cellCount - ((FormatSample) arg).number;
					return;
				}
			}
			break;
		}
		case 5: {
			Operand arg = args[index];
			// The key is text; a value that is not becomes its text, so a number matches no key.
			if (!arg.toText(context)) {
				break;
			}
			TextBuffer key = ((FormatSample) arg).text;
			int keyIndex;

			// an unknown key leaves keyIndex at 31
			for (keyIndex = 0; keyIndex < 31 && !infoKeys[keyIndex].equalsIgnoreCase(key); ++keyIndex) {
				;
			}

			// Cases are positions in infoKeys: 6 directory, 9 and 10 fixed "No", 11 to 13 memory
			// and mode, 16 to 19 return code, OS version, recalc mode and release, 26 system, 27
			// total memory, 29 worksheet number.
			switch (keyIndex) {
			case 6:
				readSystemProperty(arg, "user.dir");
				break;
			case 9:
			case 10:
				arg.setText("No");
				break;
			case 11: {
				// Memory figures come from the Java runtime in bytes and are stored directly as
				// numbers.
				double freeMemory = (double) Runtime.getRuntime().freeMemory();
				((FormatSample) arg).type = 1;
				((FormatSample) arg).number = freeMemory;
				break;
			}
			case 12: {
				double usedMemory = (double) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
				((FormatSample) arg).type = 1;
				((FormatSample) arg).number = usedMemory;
				break;
			}
			case 13:
				((FormatSample) arg).type = 1;
				((FormatSample) arg).number = 1.0D;
				break;
			case 16:
				((FormatSample) arg).type = 1;
				((FormatSample) arg).number = 0.0D;
				break;
			case 17:
				readSystemProperty(arg, "os.version");
				break;
			case 18:
				arg.setText(context.book.isAutoRecalc()
						? "Automatic" : "Manual");
				break;
			case 19:
				arg.setText(version);
				break;
			case 26:
				readSystemProperty(arg, "os.name");
				break;
			case 27: {
				double totalMemory = (double) Runtime.getRuntime().totalMemory();
				((FormatSample) arg).type = 1;
				((FormatSample) arg).number = totalMemory;
				break;
			}
			case 29: {
				// The worksheet number needs a current sheet; without one the result is error 1.
				SheetImpl sheet = context.sheet;
				if (sheet != null) {
					arg.setNumber(sheet.getSheetNumber());
				} else {
					arg.setError((short) 1);
				}
				break;
			}
			case 31:
				arg.setError((short) 3);
				break;
			default:
				arg.setError((short) 7);
			}

			return;
		}
		case 6:
			args[index].setError((short) 7);
			break;
		case 7:
			// evalPair prepares the two date arguments at index and index+1, and the unit at
			// index+2 must convert to text. If either step fails, skipErrors(3) handles the three
			// argument slots.
			if (context.evalPair(index) && args[index + 2].toText(context)) {
				FormatSample result = args[index];
				// Serials are truncated to whole days, so a time of day on either date does not
				// change the result.
				int startSerial = (int) result.number;
				int endSerial = (int) ((FormatSample) args[index + 1]).number;
				TextBuffer unit = ((FormatSample) args[index + 2]).text;
				// These are scratch date holders owned by the context and overwritten here on each
				// evaluation.
				DateTimeParts start = context.nameRefA;
				DateTimeParts end = context.nameRefB;
				// Both serials must convert and the end must not precede the start. Otherwise the
				// result is error 6, the same as for an unknown unit.
				if (start.setSerialDate((double) startSerial, 0) && end.setSerialDate((double) endSerial, 0) && endSerial >= startSerial) {
					int unitIndex;

					// an unknown unit leaves unitIndex at 6
					for (unitIndex = 0; unitIndex < 6 && !dateIntervalUnits[unitIndex].equalsIgnoreCase(unit); ++unitIndex) {
						;
					}

					switch (unitIndex) {
					// Whole years are the year difference less one when the end month/day falls
					// before the start month/day. For example, start month 3 day 15 and end month
					// 3 day 14 three years later give 3 - 1 = 2.
					case 0: {
						double years = end.year - start.year
								- (end.month >= start.month && (end.month != start.month || end.day >= start.day) ? 0 : 1);
						result.type = 1;
						result.number = years;
						return;
					}
					// Whole months drop one when the end day is before the start day. For example,
					// start month 1 day 31 and end month 3 day 1 of the same year give 2 - 1 = 1.
					case 1: {
						double months = 12 * (end.year - start.year) + (end.month - start.month) - (end.day < start.day ? 1 : 0);
						result.type = 1;
						result.number = months;
						return;
					}
					case 2:
						result.setNumber(endSerial - startSerial);
						return;
					// Day difference ignoring months. When the end day is smaller, the length of
					// the month before the end month is borrowed, with January wrapping to
					// December. For example, start day 31 and end day 1 after a 30-day month give
					// 1 + 30 - 31 = 0.
					case 3: {
						int startDay = start.day;
						int endDay = end.day;
						if (endDay >= startDay) {
							result.setNumber(endDay - startDay);
							return;
						}

						int previousMonth = end.month - 1;
						if (previousMonth == 0) {
							previousMonth = 12;
						}

						result.setNumber(endDay + DateTimeParts.monthLength(previousMonth, end.year) - startDay);
						return;
					}
					// Months ignoring years. Twelve is added when the end month is not after the
					// start month, and one is taken off when the end day is before the start day.
					// Start month 11 day 10 and end month 2 day 5 give 2 - 11 + 12 - 1 = 2. The
					// same month with an equal or later end day gives 12, which becomes 0.
					case 4: {
						int months = end.month
								- start.month + (end.month <= start.month ? 12 : 0) - (end.day < start.day ? 1 : 0);
						if (months == 12) {
							months = 0;
						}

						result.setNumber(months);
						return;
					}
					// Days ignoring years, computed from day-of-year numbers. The leap test used
					// below counts years divisible by 4 except centuries not divisible by 400, but
					// also treats 1900 as leap.
					case 5: {
						int startDay = start.dayOfYear();
						int endDay = end.dayOfYear();
						if (endDay >= startDay) {
							int startYear = start.year;
							// A leap start year with a non-leap end year lowers startDay by one
							// when the end month is after February. The reverse pairing, below,
							// lowers endDay by one when the end month is March or later.
							if ((startYear & 3) == 0 && (startYear % 100 != 0
									|| startYear % 400 == 0 || startYear == 1900
									|| 0 != 0)) {
								int endYear = end.year;
								if (((endYear & 3) != 0 || endYear % 100 == 0
										&& endYear % 400 != 0 && endYear != 1900
										&& 0 == 0)
										&& end.month > 2) {
									--startDay;
								}
							}

							startYear = start.year;
							if ((startYear & 3) != 0 || startYear % 100 == 0
									&& startYear % 400 != 0 && startYear != 1900 && 0 == 0) {
								int endYear = end.year;
								if ((endYear & 3) == 0 && (endYear % 100 != 0
										|| endYear % 400 == 0 || endYear == 1900
										|| 0 != 0)
										&& end.month >= 3) {
									--endDay;
								}
							}

							result.setNumber(endDay - startDay);
							return;
						}

						// An earlier end day of year wraps through the end of the start year,
						// counting 366 days for a leap start year. For example, start day 300 and
						// end day 10 in a non-leap start year give 10 + 365 - 300 = 75.
						int yearLength = 365;
						int startYear = start.year;
						if ((startYear & 3) == 0 && (startYear % 100 != 0
								|| startYear % 400 == 0 || startYear == 1900
								|| 0 != 0)) {
							yearLength = 366;
						}

						result.setNumber(endDay + yearLength - startDay);
						return;
					}
					case 6:
						result.setError((short) 6);
						return;
					default:
						return;
					}
				}

				result.setError((short) 6);
			} else {
				context.skipErrors(3);
			}
			break;
		case 8: {
			// pops the four arguments off the operand stack
			Operand newText = context.top;
			Operand count = context.top = context.top.prev;
			Operand start = context.top = context.top.prev;
			Operand text = context.top = context.top.prev;
			// The four operands are text, start, count and replacement text. All must convert;
			// otherwise skipErrors(4) handles the slots. On success the result stays in text,
			// which is now the stack top.
			if (text.toText(context) && start.toCount(context, 0) && count.toCount(context, 0)
					&& newText.toText(context)) {
				int startPos = (int) ((FormatSample) start).number;
				int length = (int) ((FormatSample) count).number;
				// Start is 1-based, so 0 gives error 3; replaceRange receives it as a 0-based
				// offset together with the count.
				if (startPos == 0) {
					text.setError((short) 3);
					return;
				}

				((FormatSample) text).text.replaceRange(startPos - 1, length,
						((FormatSample) newText).text);
				break;
			}

			context.skipErrors(4);
			break;
		}
		case 9: {
			Operand count = context.top;
			Operand start = context.top = context.top.prev;
			Operand text = context.top = context.top.prev;
			if (text.toText(context) && start.toCount(context, 0) && count.toCount(context, 0)) {
				// Start is made 0-based, so a start below 1 gives error 3. keepRange receives the
				// 0-based offset and the count, and text is left as the stack top.
				int startPos = (int) ((FormatSample) start).number - 1;
				int length = (int) ((FormatSample) count).number;
				if (startPos < 0) {
					text.setError((short) 3);
					return;
				}

				((FormatSample) text).text.keepRange(startPos, length);
			} else {
				context.skipErrors(3);
			}
			break;
		}
		case 10: {
			FormatSample text;
			// textTop yields the stack-top operand as text, or null when that conversion fails.
			// The text's length then replaces it as a number.
			if ((text = context.textTop()) != null) {
				text.setNumber(text.text.length());
				return;
			}
			break;
		}
		case 11: {
			Operand text = context.textTop();
			if (text == null) {
				break;
			}
			TextBuffer converted = new TextBuffer();
			// The reader in mode 1 supplies characters one at a time, and reading stops at the
			// first '\0' it returns. The collected text replaces the operand's text before the
			// reader is cleared.
			KanaReader reader = new KanaReader(text.getText(), (short) 1);

			char ch;
			while ((ch = reader.read()) != '\0') {
				converted.append3(ch);
			}

			text.setText(converted.toString());
			reader.clear();
			break;
		}
		case 12: {
			Operand text = context.textTop();
			if (text == null) {
				break;
			}
			TextBuffer converted = new TextBuffer();
			// Same loop as kind 11 but with reader mode 2.
			KanaReader reader = new KanaReader(text.getText(), (short) 2);

			char ch;
			while ((ch = reader.read()) != '\0') {
				converted.append3(ch);
			}

			text.setText(converted.toString());
			reader.clear();
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Counted form, where argCount is the number of arguments supplied. Kinds 0 to 5 read from
	 * args at index, while kinds 6 to 9 use first, the stack slot of the first argument.
	 */
	public void evaluate(EvalContext context, Operand[] args, int index, int argCount) {
		// Counts back from the top slot; for example, top slot 9 with 3 arguments gives first = 7.
		int first = context.top.slot - (argCount - 1);
		switch (this.kind) {
		case 0: {
			Operand selector = args[index];
			if (selector.toNumber(context)) {
				int function = (int) ((FormatSample) selector).number;
				// The selector picks a statistic numbered as in finishStatistic (1 to 11), and any
				// other value is error 3. The remaining argCount - 1 operands follow the selector
				// through next links. The statistic is written into the first of them and then
				// copied over the selector.
				if (function >= 1 && function <= 11) {
					Operand firstValue = selector.next;
					this.accumulateArgs(context, function, argCount - 1, firstValue);
					selector.copyFrom(firstValue);
				} else {
					selector.setError((short) 3);
				}
				return;
			}

			break;
		}
		case 1: {
			Operand number = args[index];
			if (number.toInteger(context)) {
				int value = (int) ((FormatSample) number).number;
				int form = 0;
				// The optional second argument sets conciseness. A boolean false means level 4 and
				// true means level 0. A number must be 0 to 4 or the result is error 3.
				if (argCount == 2) {
					Operand formArg = args[index + 1];
					if (((FormatSample) formArg).type == 3) {
						if (((FormatSample) formArg).number == 0.0D) {
							form = 4;
						}
					} else {
						if (!formArg.toNumber(context)) {
							number.setError((short) 3);
							return;
						}

						form = (int) ((FormatSample) formArg).number;
						if (form < 0 || form > 4) {
							number.setError((short) 3);
							return;
						}
					}
				}

				// Only 0 to 3999 are accepted; 0 produces empty text because toRoman writes
				// nothing for it.
				if (value >= 0 && value <= 3999) {
					number.initText(15);
					this.toRoman(value, form, ((FormatSample) number).text);
				} else {
					number.setError((short) 3);
				}
				return;
			}

			break;
		}
		case 2:
			args[index].setError((short) 7);
			break;
		case 3: {
			// Every argument must hold a grid, else error 3.
			Operand result = args[index];
			for (int argIndex = 0; argIndex < argCount; argIndex++) {
				if (!args[index + argIndex].hasGrid()) {
					result.setError((short) 3);
					return;
				}
			}

			// The first argument's grid is the running product and is multiplied in place by each
			// later grid. A later grid of a different size gives error 3.
			CellGrid product = result.grid;
			int rows = product.getRows();
			int cols = product.getCols();

			for (int argIndex = 1; argIndex < argCount; ++argIndex) {
				CellGrid factor = args[index + argIndex].grid;
				if (factor.getRows() != rows || factor.getCols() != cols) {
					result.setError((short) 3);
					return;
				}

				for (int row = 0; row < rows; ++row) {
					FormatSample[] productRow = product.getRow(row);
					FormatSample[] factorRow = factor.getRow(row);

					for (int col = 0; col < cols; ++col) {
						// Where the factor cell is not a number, the product cell becomes the
						// number 0.
						if (row == 1 && ((FormatSample) productRow[col]).type != 1 && 0 == 0
								|| ((FormatSample) factorRow[col]).type != 1 && 0 == 0) {
							FormatSample cell = productRow[col];
							cell.type = 1;
							cell.number = 0.0D;
						} else {
							((FormatSample) productRow[col]).number *= ((FormatSample) factorRow[col]).number;
						}
					}
				}
			}

			// Only numeric product cells are summed, so a single argument gives the sum of its
			// numeric cells. For example, grids {1,2} and {3,4} give 1*3 + 2*4 = 11.
			double sum = 0.0D;

			for (int row = 0; row < rows; ++row) {
				FormatSample[] productRow = product.getRow(row);

				for (int col = 0; col < cols; ++col) {
					if (((FormatSample) productRow[col]).type == 1 || 0 != 0) {
						sum += ((FormatSample) productRow[col]).number;
					}
				}
			}

			((FormatSample) result).type = 1;
			((FormatSample) result).number = sum;
			return;
		}
		case 4:
			args[index].setError((short) 7);
			break;
		case 5: {
			Operand result = args[index];
			// The first argument is the key text. The second is the reference; with one argument,
			// the reference operand is pointed at the cell being evaluated.
			Operand reference = args[index + 1];
			if (!result.toText(context)) {
				return;
			}

			// With two arguments, a second argument that is not a reference becomes the result
			// unchanged.
			if (argCount == 2) {
				if (!reference.isRef()) {
					result.copyFrom(reference);
					return;
				}
			} else {
				reference.setCell(context.sheet, context.col, context.row);
			}

			TextBuffer text = ((FormatSample) result).text;
			int keyIndex;

			// an unknown key leaves keyIndex at 42
			for (keyIndex = 0; keyIndex < 42 && !cellInfoKeys[keyIndex].equalsIgnoreCase(text); ++keyIndex) {
				;
			}

			// Only the top-left cell of the reference is read, and a reference without a sheet
			// gives error 4.
			int row1 = reference.getRow1();
			int col1 = reference.getCol1();
			SheetImpl sheet = reference.getSheet();
			if (sheet == null) {
				result.setError((short) 4);
				return;
			}

			BookImpl book = sheet.book;
			switch (keyIndex) {
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
			case 10:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 19:
			case 20:
			case 21:
			case 24:
			case 25:
			case 26:
			case 28:
			case 29:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 41: {
				// Format keys read the cell's own format, falling back to the book's default
				// format when the cell does not exist.
				Cell cell = sheet.getCell(row1, col1);
				CellFormat2 format;
				if (cell == null) {
					format = book.getDefaultFormat();
				} else {
					format = cell.format;
				}

				// Results are 0/1 flags or raw format codes. Colour, pattern and border values
				// read as 0 unless the format's colorSet or patternSet flag is on.
				switch (keyIndex) {
				case 0:
					result.setNumber(format.alignment == 6 ? 1 : 0);
					return;
				case 2:
					result.setNumber(format.colorSet ? (int) format.backColor : 0);
					return;
				case 3:
					result.setNumber(format.font.isBold() ? 1 : 0);
					return;
				case 4:
					result.setNumber(format.patternSet ? (int) format.lineStyles.bottomStyle : 0);
					return;
				case 5:
					result.setNumber(format.patternSet ? (int) format.lineStyles.bottomColor : 0);
					return;
				case 10: {
					String dataType;
					// Letters are b for an absent or type 0 cell, l for type 2, n for an error
					// cell whose code is 7, e for other errors, and v otherwise.
					if (cell != null && ((FormatSample) cell).type != 0) {
						if (((FormatSample) cell).type == 2) {
							dataType = "l";
						} else if (((FormatSample) cell).type == 4) {
							if (cell.getErrorCode() == 7) {
								dataType = "n";
							} else {
								dataType = "e";
							}
						} else {
							dataType = "v";
						}
					} else {
						dataType = "b";
					}

					result.setText(dataType);
					return;
				}
				case 13:
					result.setText(format.font.getName());
					return;
				case 14:
					result.setNumber(format.font.getSize(100));
					return;
				case 15:
					result.setError((short) 7);
					return;
				case 16: {
					String formulaType;
					if (cell != null && ((FormatSample) cell).type != 0) {
						// Cells with flag bit 0x1000 get an f before the same letters as datatype,
						// so such a cell of type 1 gives fv.
						if ((cell.flags & 0x1000) != 0) {
							if (((FormatSample) cell).type == 2) {
								formulaType = "fl";
							} else if (((FormatSample) cell).type == 4) {
								if (cell.getErrorCode() == 7) {
									formulaType = "fn";
								} else {
									formulaType = "fe";
								}
							} else {
								formulaType = "fv";
							}
						} else if (((FormatSample) cell).type == 2) {
							formulaType = "l";
						} else if (((FormatSample) cell).type == 4) {
							if (cell.getErrorCode() == 7) {
								formulaType = "n";
							} else {
								formulaType = "e";
							}
						} else {
							formulaType = "v";
						}
					} else {
						formulaType = "b";
					}

					result.setText(formulaType);
					return;
				}
				case 17:
					result.setNumber(format.alignment);
					return;
				case 19:
					result.setNumber(format.font.isItalic() ? 1 : 0);
					return;
				case 20:
					result.setNumber(format.patternSet ? (int) format.lineStyles.leftStyle : 0);
					return;
				case 21:
					result.setNumber(format.patternSet ? (int) format.lineStyles.leftColor : 0);
					return;
				case 24:
					result.setNumber(format.colorSet ? (int) format.patternIndex : 0);
					return;
				case 25:
					result.setNumber(format.colorSet ? (int) format.foreColor : 0);
					return;
				case 26:
					// Only type 2 cells get the alignPrefixes entry for their alignment; other
					// cells give empty text.
					if (cell != null && ((FormatSample) cell).type == 2) {
						result.setText(alignPrefixes[format.alignment]);
						return;
					}
					result.setText("");
					return;
				case 28:
					result.setNumber(format.patternSet ? (int) format.lineStyles.rightStyle : 0);
					return;
				case 29:
					result.setNumber(format.patternSet ? (int) format.lineStyles.rightColor : 0);
					return;
				case 34:
					result.setNumber(format.font.getColor());
					return;
				case 35:
					result.setNumber(format.patternSet ? (int) format.lineStyles.topStyle : 0);
					return;
				case 36:
					result.setNumber(format.patternSet ? (int) format.lineStyles.topColor : 0);
					return;
				case 37: {
					String type;
					if (cell != null && ((FormatSample) cell).type != 0) {
						// Gives b for an absent or type 0 cell, l for a type 2 cell without flag
						// 0x1000, and v otherwise.
						if ((cell.flags & 0x1000) == 0 && ((FormatSample) cell).type == 2) {
							type = "l";
						} else {
							type = "v";
						}
					} else {
						type = "b";
					}

					result.setText(type);
					return;
				}
				case 38:
					result.setNumber(format.font.isUnderline() ? 1 : 0);
					return;
				case 39:
					result.setNumber(format.indent);
					return;
				case 41:
					result.setNumber(format.useFont ? 1 : 0);
					return;
				default:
					return;
				}
			}
			case 1: {
				// Builds the address in the result's own text buffer: $, the column label, $, then
				// the 1-based row, so row index 4 ends the text with 5.
				text.clear();
				int refRow = reference.getRow1();
				int refCol = reference.getCol1();
				text.append3('$');
				ColumnLabelWriter.appendColumnLabel(refCol, text);
				text.append3('$');
				text.appendInt(refRow + 1);
				return;
			}
			case 6:
				result.setNumber(col1 + 1);
				return;
			case 7: {
				Cell cell = sheet.getCell(row1, col1);
				CellFormat2 format;
				if (cell == null) {
					format = book.getDefaultFormat();
				} else {
					format = cell.format;
				}

				result.setNumber(format.border.showsColor() ? 1 : 0);
				return;
			}
			case 8:
				// The result is repointed at the cell and evaluated, so the cell's value becomes
				// the result.
				result.setCell(sheet, row1, col1);
				result.evaluate(context);
				return;
			case 9: {
				text.clear();
				// The [book]sheet! prefix is added only when the reference is on a different sheet
				// from the one being evaluated.
				if (sheet != context.sheet) {
					text.append3('[');
					text.appendString(sheet.book.formatName());
					text.append3(']');
					text.appendString(sheet.getName());
					text.append3('!');
				}

				int refRow = reference.getRow1();
				int refCol = reference.getCol1();
				text.append3('$');
				ColumnLabelWriter.appendColumnLabel(refCol, text);
				text.append3('$');
				text.appendInt(refRow + 1);
				return;
			}
			case 11:
			case 12:
			case 22:
			case 30:
				result.setError((short) 7);
				return;
			case 18: {
				// The stored row height is divided by 20, so 300 gives 15.
				double height = sheet.getRowHeight(row1) / 20.0D;
				((FormatSample) result).type = 1;
				((FormatSample) result).number = height;
				return;
			}
			case 23: {
				Cell cell = sheet.getCell(row1, col1);
				CellFormat2 format;
				if (cell == null) {
					format = book.getDefaultFormat();
				} else {
					format = cell.format;
				}

				result.setNumber(format.border.showsParentheses() ? 1 : 0);
				return;
			}
			case 27: {
				Cell cell = sheet.getCell(row1, col1);
				CellFormat2 format;
				if (cell == null) {
					format = book.getDefaultFormat();
				} else {
					format = cell.format;
				}

				result.setNumber(format.isLocked() ? 1 : 0);
				return;
			}
			case 31:
				result.setNumber(row1 + 1);
				return;
			case 32: {
				// Writes the sheet number as a column label, not as a number.
				int sheetNumber = sheet.getSheetNumber();
				text.clear();
				ColumnLabelWriter.appendColumnLabel(sheetNumber, text);
				return;
			}
			case 33: {
				String name = sheet.getName();
				// An empty sheet name falls back to the column label of the sheet number.
				if (name.length() > 0) {
					result.setText(name);
					return;
				}

				text.clear();
				ColumnLabelWriter.appendColumnLabel(sheet.getSheetNumber(), text);
				return;
			}
			case 40: {
				int colWidth = sheet.getColWidth(col1);
				// Width is returned as stored when the book counts widths in twips, otherwise
				// divided by 256 as integers, so 2560 gives 10.
				result.setNumber(book.isColWidthInTwips() ? colWidth : colWidth / 256);
				return;
			}
			case 42:
				result.setError((short) 3);
				return;
			default:
				return;
			}
		}
		case 6: {
			// The optional third argument is a 1-based start. If it fails to convert,
			// propagateErrors handles the three slots.
			FormatSample result = args[first];
			int start = 1;
			if (argCount == 3) {
				if (!args[first + 2].toPosition(context, 1)) {
					context.propagateErrors(3, first);
					return;
				}

				start = (int) ((FormatSample) args[first + 2]).number;
			}

			// evalCellsChecked prepares the first two arguments; when it fails, the branch ends at
			// break.
			if (!context.evalCellsChecked(2, first)) {
				break;
			}

			TextBuffer findText = result.text;
			TextBuffer withinText = ((FormatSample) args[first + 1]).text;
			int found = -1;
			// Start becomes 0-based and must fall inside the searched text. Otherwise nothing is
			// searched and the result is error 3. A match at 0-based offset k is returned as k +
			// 1.
			if (--start >= 0 && start < withinText.length()) {
				found = withinText.indexOfBuffer(start, findText);
			}

			if (found >= 0) {
				result.setNumber(found + 1);
				return;
			}

			result.setError((short) 3);
			return;
		}
		case 7: {
			FormatSample result = args[first];
			FormatSample within = args[first + 1];
			Operand startArg = args[first + 2];
			int start = 1;
			if (argCount == 3) {
				if (!startArg.toPosition(context, 1)) {
					context.propagateErrors(3, first);
					return;
				}

				start = (int) ((FormatSample) startArg).number;
			}

			if (!context.evalCellsChecked(2, first)) {
				break;
			}

			int found = -1;
			if (--start >= 0 && start < within.text.length()) {
				TextBuffer withinText = within.text;
				// Matching uses the sort table for the locale of the engine's recalcLock group, or
				// locale 0 when there is no group.
				Group group = context.engine.recalcLock;
				found = withinText.matchPattern(SortTable.getSortTable(group, group == null ? 0 : group.getLcid()),
						start, result.text, 0, true, true, null);
			}

			if (found >= 0) {
				result.setNumber(found + 1);
				return;
			}

			result.setError((short) 3);
			return;
		}
		case 8: {
			Operand text = args[first];
			// The count defaults to 1 and is passed to truncate. On failure, propagateErrors
			// receives the supplied argument count.
			if (text.toText(context) && (argCount == 1 || args[first + 1].toCount(context, 1))) {
				((FormatSample) text).text.truncate(argCount >= 2 ? (int) ((FormatSample) args[first + 1]).number : 1);
				return;
			}

			context.propagateErrors(argCount, first);
			return;
		}
		case 9: {
			Operand text = args[first];
			// Same as kind 8, but keepLast receives the count.
			if (text.toText(context) && (argCount == 1 || args[first + 1].toCount(context, 1))) {
				((FormatSample) text).text.keepLast(argCount >= 2 ? (int) ((FormatSample) args[first + 1]).number : 1);
				return;
			}

			context.propagateErrors(argCount, first);
			return;
		}
		default:
			break;
		}

	}

	/**
	 * Feeds count operands, linked through next, into the context accumulators and writes the
	 * chosen statistic into the first operand. The accumulators are reset first because the
	 * context is shared: timestamp counts values, A sums, B sums squares, C multiplies, and D and
	 * E track minimum and maximum. An error met along the way becomes the result and skips
	 * finishStatistic.
	 */
	private void accumulateArgs(EvalContext context, int function, int count, Operand arg) {
		Operand result = arg;
		context.timestamp = 0L;
		context.accumulatorA = 0.0D;
		context.accumulatorB = 0.0D;
		context.accumulatorC = 1.0D;
		context.accumulatorD = Double.MAX_VALUE;
		context.accumulatorE = -Double.MAX_VALUE;

		while (count-- > 0) {
			// For a single cell, a missing cell adds nothing and a cell holding a formula is left
			// out.
			if (arg.isCell()) {
				if (arg.sheet == null) {
					result.setError((short) 4);
					return;
				}

				Cell cell = arg.sheet.getCell(arg.getRow1(), arg.getCol1());
				if (cell != null) {
					if (((FormatSample) cell).type == 4) {
						result.setError(cell.getErrorCode());
						return;
					}

					if (!cell.isFormula()) {
						this.accumulateValue(context, function, cell);
					}
				}
			} else if (arg.isRange()) {
				if (!this.accumulateSheetRange(context, function, arg.sheet, arg.getRow1(), arg.getCol1(), arg.getRow2(),
						arg.getCol2(), result)) {
					return;
				}
			} else if (arg.isRangeList()) {
				for (int rangeIndex = 0; rangeIndex < arg.rangeList.size(); ++rangeIndex) {
					CellRange range = arg.rangeList.endUpdate(rangeIndex);
					if (!this.accumulateSheetRange(context, function, ((RangeList) arg.rangeList).sheet, range.firstCol,
							range.firstRow, range.lastCol, range.lastRow, result)) {
						return;
					}
				}
			} else {
				// A reference spanning sheets gives error 3.
				if (arg.isSheetSpan()) {
					result.setError((short) 3);
					return;
				}

				if (arg.isArray()) {
					CellGrid grid = arg.grid;
					int rows = grid.getRows();
					int cols = grid.getCols();

					for (int row = 0; row < rows; ++row) {
						FormatSample[] values = grid.getRow(row);

						for (int col = 0; col < cols; ++col) {
							FormatSample value = values[col];
							// An error element ends the walk as the result. Every other element
							// reaches accumulateValue, which ignores non-numbers for most
							// statistics.
							if (value.type == 4) {
								result.assignFrom(value);
								return;
							}

							this.accumulateValue(context, function, value);
						}
					}
				} else {
					if (((FormatSample) arg).type == 4) {
						result.copyFrom(arg);
						return;
					}

					// A plain value counts when numeric; for statistic 3, any non-error value is
					// passed on.
					if (((FormatSample) arg).type == 1 || function == 3) {
						this.accumulateValue(context, function, arg);
					}
				}
			}

			arg = arg.next;
		}

		this.finishStatistic(context, function, result);
	}

	/**
	 * Walks a rectangle row by row. row2 is clipped to the last stored row, and each row's last
	 * column to that row's stored cell count, so absent rows and cells are skipped. Formula cells
	 * are left out as for single cells. Returns false after setting result to error 4 for a null
	 * sheet, or to the code of the first error cell met.
	 */
	private boolean accumulateSheetRange(EvalContext context, int function, SheetImpl sheet, int row1, int col1, int row2, int col2, Operand result) {
		if (sheet == null) {
			result.setError((short) 4);
			return false;
		} else {
			if (row2 > ((ObjArrayList) sheet).size - 1) {
				row2 = ((ObjArrayList) sheet).size - 1;
			}

			for (int row = row1; row <= row2; ++row) {
				CellColumn cells = row < ((ObjArrayList) sheet).size ? sheet.rows[row] : null;
				if (cells != null) {
					int lastCol = col2;
					if (lastCol > cells.size - 1) {
						lastCol = cells.size - 1;
					}

					for (int col = col1; col <= lastCol; ++col) {
						Cell cell = col < cells.size ? cells.cells[col] : null;
						if (cell != null) {
							if (((FormatSample) cell).type == 4) {
								result.setError(cell.getErrorCode());
								return false;
							}

							if (!cell.isFormula()) {
								this.accumulateValue(context, function, cell);
							}
						}
					}
				}
			}

			return true;
		}
	}

	/**
	 * Writes value in roman numerals from the highest digit down, first trying subtractive pairs
	 * from level form down to 0, then repeating the plain letter. For example, 1999 at form 0
	 * gives M, CM, XC, IX, which is MCMXCIX. At form 4, the 999 left after M matches IM, giving
	 * MIM.
	 */
	private TextBuffer toRoman(int value, int form, TextBuffer out) {
		int digit = 6;

		while (value > 0) {
			short digitValue = romanValues[digit];
			if (value < digitValue) {
				--digit;
				continue;
			}

			int level = form;
			pairs:
			while (level >= 0) {
				int pair = 0;

				while (true) {
					short pairValue = romanPairValues[level][pair];
					// A 0 ends the row. A pair applies only when the remaining value has reached
					// it and is within its limit; otherwise the next pair is tried.
					if (pairValue > 0 && pairValue <= value) {
						if (value < pairValue || value > romanPairLimits[level][pair]) {
							++pair;
							continue;
						}

						out.appendString(romanPairSymbols[level][pair]);
						value -= pairValue;
					}

					// While a whole digit still remains, the next lower level is tried. Once level
					// drops below 0, the plain letters are written by the loop below.
					if (value >= digitValue) {
						--level;
						continue pairs;
					}
					break;
				}
				break;
			}

			for (; value >= digitValue; value -= digitValue) {
				out.append3("IVXLCDM".charAt(digit));
			}

			--digit;
		}

		return out;
	}

	/**
	 * Numbers are used as they are. Other values count only for statistic 3, or for statistics 6
	 * and 9 when the current sheet has lotusEvaluation set; then a boolean gives 1 or 0 and
	 * anything else 0. context.sheet must be non-null to reach that test.
	 */
	private void accumulateValue(EvalContext context, int function, FormatSample value) {
		double number;
		if (value.type == 1) {
			number = value.number;
		} else {
			if (function != 3
					&& (!context.sheet.lotusEvaluation || function != 9 && function != 6)) {
				return;
			}

			if (value.type == 3) {
				number = value.number != 0.0D ? 1.0D : 0.0D;
			} else {
				number = 0.0D;
			}
		}

		++context.timestamp;
		context.accumulatorA += number;
		context.accumulatorB += number * number;
		context.accumulatorC *= number;
		if (number < context.accumulatorD) {
			context.accumulatorD = number;
		}

		if (number > context.accumulatorE) {
			context.accumulatorE = number;
		}

	}

	/**
	 * Reads the accumulators: 1 mean, 2 and 3 count, 4 maximum, 5 minimum, 6 product, 7 and 8
	 * sample and population standard deviation, 9 sum, 10 and 11 sample and population variance.
	 * Maximum, minimum and product give 0 when nothing was counted instead of the reset seeds.
	 */
	private void finishStatistic(EvalContext context, int function, FormatSample result) {
		double statistic;
		switch (function) {
		case 1:
			// An empty set gives error 2 instead of dividing by zero.
			if (context.timestamp <= 0L) {
				result.setError((short) 2);
			} else {
				statistic = context.accumulatorA / context.timestamp;
				result.type = 1;
				result.number = statistic;
			}
			break;
		case 2:
		case 3:
			statistic = (double) context.timestamp;
			result.type = 1;
			result.number = statistic;
			break;
		case 4:
			statistic = context.timestamp <= 0L ? 0.0D : context.accumulatorE;
			result.type = 1;
			result.number = statistic;
			break;
		case 5:
			statistic = context.timestamp <= 0L ? 0.0D : context.accumulatorD;
			result.type = 1;
			result.number = statistic;
			break;
		case 6:
			statistic = context.timestamp <= 0L ? 0.0D : context.accumulatorC;
			result.type = 1;
			result.number = statistic;
			break;
		case 7:
			if (context.timestamp < 2L) {
				result.setError((short) 2);
			} else {
				// Uses (n·Σx² − (Σx)²) / (n(n−1)). For values 2 and 4 that is (2·20 − 36) / 2 = 2,
				// so the deviation is √2.
				statistic = Math.sqrt((context.timestamp * context.accumulatorB
						- context.accumulatorA * context.accumulatorA)
						/ (context.timestamp * (context.timestamp - 1L)));
				result.type = 1;
				result.number = statistic;
			}
			break;
		case 8:
			if (context.timestamp < 1L) {
				result.setError((short) 2);
			} else {
				// The population form divides by n², so values 2 and 4 give 4 / 4 = 1 before the
				// square root.
				statistic = Math.sqrt((context.timestamp * context.accumulatorB
						- context.accumulatorA * context.accumulatorA)
						/ (context.timestamp * context.timestamp));
				result.type = 1;
				result.number = statistic;
			}
			break;
		case 9:
			statistic = context.accumulatorA;
			result.type = 1;
			result.number = statistic;
			break;
		case 10:
			if (context.timestamp < 2L) {
				result.setError((short) 2);
			} else {
				// Same as statistic 7 without the square root, so values 2 and 4 give 2.
				statistic = (context.timestamp * context.accumulatorB
						- context.accumulatorA * context.accumulatorA)
						/ (context.timestamp * (context.timestamp - 1L));
				result.type = 1;
				result.number = statistic;
			}
			break;
		case 11:
			if (context.timestamp < 1L) {
				result.setError((short) 2);
			} else {
				statistic = (context.timestamp * context.accumulatorB
						- context.accumulatorA * context.accumulatorA)
						/ (context.timestamp * context.timestamp);
				result.type = 1;
				result.number = statistic;
			}
			break;
		default:
			break;
		}

	}
}
