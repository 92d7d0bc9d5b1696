package com.quavivan.calc;

import com.f1j.addin.FuncContext;
import com.f1j.addin.Value;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.CellColumn;
import com.f1j.spreadsheet.CellRangeIterator;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.Cell;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.CellStyle;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.CellGrid;
import com.elrevia.util.FormatSample;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.TextCursor;
import com.elrevia.util.DateTimeParts;

/**
 * Formula evaluation state: the operand stack, the current cell position and scratch buffers.
 */
public class EvalContext extends Base implements FuncContext {
	// Returned for references to empty cells
	public FormatSample blankValue = new FormatSample();
	public BookImpl book;
	public SheetImpl sheet;
	/**
	 * Holds the current column; col holds the current row (see evalRequest).
	 */
	public int row;
	public int col;
	public FormulaCell currentRequest;
	public Cell[] cellRow;
	public CellColumn[] sheetRows;
	public int rowLength;
	/**
	 * The row index that cellRow and rowLength describe; -1 means no row is cached.
	 */
	public int cachedRow;
	public int sheetRowCount;
	/**
	 * A push moves top to next and a pop moves it to prev. A popped operand keeps its value until
	 * a later push reuses its slot.
	 */
	public Operand top;
	EvalContext parent;
	BorderFormat engineCache;
	public CalcEngine engine;
	public Operand[] stack;
	Operand leftOperand, rightOperand;
	short pendingError;
	// Set when an aggregated reference covered empty or missing cells
	boolean incomplete;
	int evalFlags;
	int kindA, kindB, kindC, kindD;
	long timestamp;
	double accumulatorA, accumulatorB;
	double accumulatorC, accumulatorD, accumulatorE;
	DateTimeParts nameRefA, nameRefB, nameRefC, nameRefD, nameRefE, nameRefF;
	CellGrid listA, listB, listC, listD, listE;
	double[] valuesA, valuesB, valuesC, valuesD, valuesE;
	int[] indexA, indexB, indexC;
	int reusableCount;
	RangeList rangeBuffer;
	Database database;
	AggregateBase aggregateA, aggregateB, aggregateC;
	AggregateBase aggregateD, aggregateE, aggregateF;
	AggregateBase aggregateG, aggregateH, aggregateI;
	AggregateBase aggregateJ, aggregateK, aggregateL, aggregateM;
	NumericAggregate reducerA, reducerB, reducerC;
	NumericAggregate reducerD, reducerE, reducerF;
	NumericAggregate reducerG, reducerH, reducerI;
	NumericAggregate reducerJ, reducerK, reducerL;
	PairStatistic matcherA, matcherB, matcherC;
	PairStatistic matcherD, matcherE, matcherF;
	PairStatistic matcherG, matcherH, matcherI;
	PairStatistic matcherJ, matcherK;
	DateTimeParts valueRef;
	TextCursor queryHelper;
	CellRangeIterator textHelper;
	Criteria nameResolver;
	CellStyle arrayHelper;
	ResettableCharBuffer numberHelper;
	CellRange rangeA, rangeB;
	RangeList errorHolder;
	CellGrid resultList;
	Operand rootNode;
	private int randomSeed;
	public int argumentCount;
	// Helpers of the function classes, created on first use and kept for later evaluations
	Obj interceptFn, linRegFn, forecastFn, trendFn, lookupFn, probabilityFn, rankFn, conditionalFn, sumIfFn;
	Obj valueCollector, frequencyFn, sumX2PY2Fn, sumX2MY2Fn, sumXMY2Fn, modeCollector, geometricMeanFn;
	Obj harmonicMeanFn, kurtosisFn, skewnessFn, maxAFn, minAFn, meanAbsDevFn, sumSqDevFn, averageFn;
	Obj stdDevPFn, stdDevFn, variancePFn, varianceFn, chiTestCollector, sampleStats, pairedStats, zTestCollector;
	// Dates and coupon figures of the financial functions
	DateTimeParts settlement = new DateTimeParts(), maturity = new DateTimeParts(), issue = new DateTimeParts();
	DateTimeParts couponDate = new DateTimeParts(), cursor = new DateTimeParts(), cursorNext = new DateTimeParts();
	DateTimeParts work = new DateTimeParts();
	int frequency, basis, couponCount, couponsAfter;
	double rate, fraction, accrued;

	/**
	 * Builds the linked operand stack and the scratch buffers for the engine.
	 */
	EvalContext(CalcEngine engine) {
		this.engine = engine;
		Group lock = this.engine.recalcLock;
		int formatLcid = lock.getFormatLcid();
		int lcid = lock.getLcid();
		engineCache = LocaleUtil.factory.createFormat(lock, formatLcid, lcid);
		Operand root = new Operand(this, engine.recalcLock);
		rootNode = root;
		top = root;
		Operand previous = root;
		// rootNode sits below stack[0] and is not in the array; its slot of -1 makes the first
		// push land at index 0.
		rootNode.slot = -1;
		// Only 100 slots are linked above the root and the last one's next stays null, so
		// evaluation depth is bounded at 100 operands.
		Operand[] slots = new Operand[100];
		for (int n = 0; n < 100; n++) {
			Operand created = new Operand(this, engine.recalcLock);
			previous.next = created;
			slots[n] = created;
			Operand linked = created;
			// Each slot equals its index in stack, so stack[op.slot] is op; getArgument and
			// evalCells rely on this.
			linked.slot = (short) n;
			linked.prev = previous;
			previous = linked;
		}
		stack = slots;
		valueRef = new DateTimeParts();
		nameRefA = new DateTimeParts();
		nameRefB = new DateTimeParts();
		nameRefC = new DateTimeParts();
		nameRefD = new DateTimeParts();
		nameRefE = new DateTimeParts();
		nameRefF = new DateTimeParts();
		listA = new CellGrid();
		listB = new CellGrid();
		listC = new CellGrid();
		listD = new CellGrid();
		listE = new CellGrid();
		queryHelper = new TextCursor(engine.recalcLock);
		textHelper = new CellRangeIterator();
		nameResolver = new Criteria(engine.recalcLock);
		arrayHelper = new CellStyle();
		numberHelper = new ResettableCharBuffer();
		rangeA = new CellRange();
		rangeB = new CellRange();
		errorHolder = new RangeList();
		rangeBuffer = new RangeList();
		resultList = new CellGrid();
		// Or-ing with 1 keeps the seed nonzero, since a zero seed would stay zero forever.
		randomSeed = Math.abs((int) System.currentTimeMillis()) | 1;
		// This push lands in stack[0]; every evaluation resets top to rootNode, so it leaves
		// nothing behind.
		nextRandom();
	}

	/**
	 * Replaces the top operand with its absolute value.
	 */
	public final void absolute() {
		FormatSample value = topValue();
		if (value != null) {
			value.number = Math.abs(value.number);
		}
	}

	/**
	 * Pops the top operand and adds it to the operand below.
	 */
	public final void addTop() {
		Operand operand = popNumber();
		if (operand != null) {
			// With 2 below and 3 on top, the lower slot becomes 5 and is the new top.
			operand.number += operand.next.number;
		}
	}

	/**
	 * Converts the operands at {@code first} and {@code first + 1} to numbers.
	 * When only the second one fails, the first takes over its state.
	 */
	boolean evalPair(int first) {
		// The fields are set as a side effect. When the left conversion fails, rightOperand keeps
		// its value from an earlier call.
		if ((leftOperand = stack[first]).toNumber(this)) {
			if ((rightOperand = stack[first + 1]).toNumber(this)) {
				return true;
			}
			// When the left one fails it keeps its own error; when only the right one fails, the
			// left slot, which receives the result, takes the right one's state.
			leftOperand.copyFrom(rightOperand);
		}
		return false;
	}

	/**
	 * Evaluates the top operand and the one below it and pops the top one.
	 * Returns true if neither holds an error; otherwise the remaining top carries the error.
	 */
	boolean popPair() {
		Operand upper = top;
		// Both operands are evaluated before either is checked, the upper one first.
		top.evaluate(this);
		(top = top.prev).evaluate(this);
		// Type 4 marks an error throughout this class.
		if (top.type != 4) {
			if (upper.type != 4) {
				// On true, top is the lower operand and top.next the upper one, and callers
				// compare them in that order.
				return true;
			}
			top.copyFrom(upper);
		}
		return false;
	}

	/**
	 * Converts {@code count} operands, starting at the top of the operand stack, to numbers.
	 */
	public boolean evalCells(int count) {
		// Reads stack[top.slot] and the count - 1 slots above it.
		return evalRun(count, top.slot);
	}

	/**
	 * Converts a run of operands starting at {@code first} to numbers.
	 */
	boolean evalRun(int count, int first) {
		for (int n = 0; n < count; n++) {
			// Conversion stops at the first failure, and later operands in the run stay
			// unconverted.
			if (!stack[first + n].toNumber(this)) {
				propagateErrors(count, first);
				return false;
			}
		}
		return true;
	}

	/**
	 * Converts a run of operands starting at {@code first} to text.
	 */
	boolean evalCellsChecked(int count, int first) {
		for (int n = 0; n < count; n++) {
			if (!stack[first + n].toText(this)) {
				propagateErrors(count, first);
				return false;
			}
		}
		return true;
	}

	/**
	 * Pops the top operand and appends its text to the operand below.
	 */
	public final void concatTop() {
		Operand operand = popText();
		if (operand != null) {
			operand.text.appendBuffer(operand.next.text);
		}
	}

	/**
	 * Pops the top operand and divides the operand below by it.
	 */
	public final void divideTop() {
		Operand operand = popNumber();
		if (operand != null) {
			Operand divisor = operand.next;
			// Negative zero compares equal to 0.0, so it also gives error 2.
			if (divisor.number != 0.0) {
				operand.number /= divisor.number;
			} else {
				// The error goes on the lower operand, which is the result slot.
				operand.setError((short) 2);
			}
		}
	}

	/**
	 * Replaces the two top operands with the boolean result of an equality comparison.
	 */
	public final void isEqualTop() {
		if (popPair()) {
			boolean result = top.compareOperands(top.next, this) == 0;
			// Type 3 with 1.0 or 0.0 is a boolean result; when popPair fails the top already
			// carries the error.
			top.type = 3;
			top.number = result ? 1.0 : 0.0;
		}
	}

	/**
	 * Evaluates a formula cell request on the root stack slot.
	 */
	final void evalRequest(FormulaCell cellRequest) throws InterruptedException {
		// Restarting from rootNode discards whatever an earlier evaluation left on the stack.
		top = rootNode;
		// The field col takes the request's row and row takes its column; every reference reader
		// adds row offsets to col and column offsets to row, so the two must stay paired this way.
		col = cellRequest.row;
		row = cellRequest.col;
		SheetImpl sheetTemp = sheet;
		currentRequest = cellRequest;
		if (sheetTemp != cellRequest.sheet) {
			book = (sheet = cellRequest.sheet).book;
			sheetRowCount = ((ObjArrayList) sheet).size;
			sheetRows = sheet.rows;
			// Invalidates the cached row, which indexes the previous sheet's rows.
			cachedRow = -1;
		}
		// Each token returns the next one to evaluate
		FormulaToken ptgBeg = cellRequest.formula.head;
		// A token that returns null ends the formula.
		while ((ptgBeg = ptgBeg.evaluate(this)) != null) {}
	}

	/**
	 * Evaluates a formula at the current position.
	 */
	void evalFormula(FormulaExpression formula) throws InterruptedException {
		// Unlike evalRequest, top is not reset, so the result is pushed above whatever the caller
		// already has on the stack.
		FormulaToken ptgBeg = formula.head;
		while ((ptgBeg = ptgBeg.evaluate(this)) != null) {}
	}

	/**
	 * Evaluates a formula at another sheet and position, restoring the current ones afterwards.
	 */
	public void evalFormulaAt(FormulaExpression formula, SheetImpl targetSheet, int targetRow, int targetCol) throws InterruptedException {
		BookImpl bookTemp = book;
		SheetImpl sheetTemp = sheet;
		int rowTemp = sheetRowCount;
		CellColumn[] rowsTemp = sheetRows;
		int colTemp = col;
		int rowIndex = row;
		// When the target is the current sheet the cache stays valid, since it is keyed only by
		// row index.
		if (sheet != targetSheet) {
			sheet = targetSheet;
			book = targetSheet.book;
			sheetRowCount = ((ObjArrayList) targetSheet).size;
			sheetRows = targetSheet.rows;
			cachedRow = -1;
		}
		// As in evalRequest, col receives the row and row the column.
		col = targetRow;
		row = targetCol;
		evalFormula(formula);
		// The cache is reset on both switches because cellRow may still hold a row of the other
		// sheet. currentRequest is not changed, so cell selection from ranges still follows the
		// outer formula.
		if (sheetTemp != targetSheet) {
			book = bookTemp;
			sheet = sheetTemp;
			sheetRowCount = rowTemp;
			sheetRows = rowsTemp;
			cachedRow = -1;
		}
		col = colTemp;
		row = rowIndex;
	}

	/**
	 * Pushes an operand holding the supplied error code.
	 */
	public void pushError(short errorCode) {
		top = top.next;
		top.setError(errorCode);
	}

	/**
	 * Feeds {@code argc} arguments starting at {@code argIndex1} into the supplied aggregate.
	 */
	void accumulateCells(AggregateBase aggregate, int argc, int argIndex1, boolean skipErrors) {
		// Reset on every call; callers read it afterwards to learn whether empty or missing cells
		// were met.
		incomplete = false;
		// resetState runs before the first value, so nothing from an earlier call carries over.
		aggregate.resetState();
		for (int n = 0; n < argc; n++) {
			Operand opnd = stack[argIndex1 + n];
			if (opnd.isCell()) {
				if (opnd.sheet == null) {
					opnd.setError((short) 4);
					propagateErrors(argc, argIndex1);
					return;
				}
				FormatSample val = opnd.sheet.getCell(opnd.getRow1(), opnd.getCol1());
				if (val != null) {
					// With skipErrors set, error cells reach the aggregate like any other value.
					if ((val.type == 4) && !skipErrors) {
						opnd.setError(val.getErrorCode());
						propagateErrors(argc, argIndex1);
						return;
					}
					aggregate.accumulateValue(engine.recalcLock, val);
				} else {
					incomplete = true;
				}
			} else if (opnd.isRange()) {
				if (!accumulateRegion(aggregate, opnd.sheet, opnd.getRow1(), opnd.getCol1(), opnd.getRow2(), opnd.getCol2(), argIndex1, skipErrors)) {
					propagateErrors(argc, argIndex1);
					return;
				}
			} else if (opnd.isRangeList()) {
				for (int j = 0; j < opnd.rangeList.size(); j++) {
					CellRange range = opnd.rangeList.ranges[j];
					if (!accumulateRegion(aggregate, ((RangeList) opnd.rangeList).sheet, range.firstCol, range.firstRow, range.lastCol, range.lastRow, argIndex1, skipErrors)) {
						propagateErrors(argc, argIndex1);
						return;
					}
				}
			} else if (opnd.isSheetSpan()) {
				for (int j = opnd.sheetFirst; j <= opnd.sheetLast; j++) {
					if (!accumulateRegion(aggregate, opnd.book.sheets[j], opnd.row1, opnd.col1, opnd.row2, opnd.col2, argIndex1, skipErrors)) {
						propagateErrors(argc, argIndex1);
						return;
					}
				}
			} else if (opnd.isArray()) {
				CellGrid gridTemp = opnd.grid;
				int rows = gridTemp.getRows();
				int cols = gridTemp.getCols();
				for (int rr = 0; rr < rows; rr++) {
					FormatSample[] rowValues = gridTemp.getRow(rr);
					for (int cc = 0; cc < cols; cc++) {
						FormatSample val2 = rowValues[cc];
						if (!skipErrors && val2.type == 4) {
							// The array operand takes the error value, so propagateErrors finds an
							// error at its slot.
							opnd.assignFrom(val2);
							propagateErrors(argc, argIndex1);
							return;
						}
						aggregate.accumulateValue(engine.recalcLock, val2);
					}
				}
			} else {
				// A plain operand that already holds an error stops the run with its own code.
				if (opnd.type == 4 && !skipErrors) {
					propagateErrors(argc, argIndex1);
					return;
				}
				aggregate.accumulateRef(this, opnd);
			}
		}
		// The result goes into the first argument's slot, where the function's value is read.
		aggregate.result(stack[argIndex1]);
	}

	/**
	 * Feeds the cells of a rectangular range into the supplied aggregate.
	 */
	boolean accumulateRegion(AggregateBase aggregate, SheetImpl targetSheet, int row1, int col1, int row2, int col2, int argIndex1, boolean skipErrors) {
		if (targetSheet == null) {
			// A missing sheet puts error 4 on the first argument, where the result is read.
			stack[argIndex1].setError((short) 4);
			return false;
		}
		// Rows past the end of the sheet are clipped, and clipping counts as missing cells.
		if (row2 > ((ObjArrayList) targetSheet).size - 1) {
			row2 = ((ObjArrayList) targetSheet).size - 1;
			incomplete = true;
		}
		for (int r = row1; r <= row2; r++) {
			CellColumn rowRef = (r < ((ObjArrayList) targetSheet).size) ? targetSheet.rows[r] : null;
			if (rowRef != null) {
				int cols = col2;
				// Columns past the row's stored length are clipped the same way; a col1 beyond
				// that length yields no cells.
				if (cols > rowRef.size - 1) {
					cols = rowRef.size - 1;
					incomplete = true;
				}
				for (int c = col1; c <= cols; c++) {
					FormatSample val3 = (c < rowRef.size) ? rowRef.cells[c] : null;
					if (val3 != null) {
						if ((val3.type == 4) && !skipErrors) {
							// The error goes on the first argument rather than on the range
							// operand.
							stack[argIndex1].setError(val3.getErrorCode());
							return false;
						}
						aggregate.accumulateValue(engine.recalcLock, val3);
					} else {
						incomplete = true;
					}
				}
			} else {
				incomplete = true;
			}
		}
		return true;
	}

	/**
	 * Feeds the numeric values of {@code argc} arguments into the supplied numeric aggregate.
	 */
	void accumulateNumeric(NumericAggregate aggregate, int argc, int argIndex1) {
		// Unlike accumulateCells this leaves incomplete untouched and passes over empty cells
		// silently.
		aggregate.resetState();
		for (int n = 0; n < argc; n++) {
			Operand opnd = stack[argIndex1 + n];
			if (opnd.isCell()) {
				if (opnd.sheet == null) {
					opnd.setError((short) 4);
					propagateErrors(argc, argIndex1);
					return;
				}
				FormatSample val = opnd.sheet.getCell(opnd.getRow1(), opnd.getCol1());
				if (val != null) {
					// Number cells always count, whatever the sheet flag says.
					if (val.type == 1) {
						aggregate.accumulate(val.number);
					} else {
						if (val.type == 4) {
							opnd.setError(val.getErrorCode());
							propagateErrors(argc, argIndex1);
							return;
						}
						// Non-numeric cells count only under the sheet flag and with bit 0 of evalFlags clear
						if (sheet.lotusEvaluation && (evalFlags & 1) == 0) {
							// The flag is read from the sheet being evaluated, not from the one
							// holding the cell. Text counts as 0; any other non-error value counts
							// as 1 when its number is nonzero, else 0.
							if (val.type == 2) {
								aggregate.accumulate(0.0);
							} else {
								aggregate.accumulate((val.number != 0.0) ? 1.0 : 0.0);
							}
						}
					}
				}
			} else if (opnd.isRange()) {
				if (!accumulateNumericRegion(aggregate, opnd.sheet, opnd.getRow1(), opnd.getCol1(), opnd.getRow2(), opnd.getCol2(), argIndex1)) {
					propagateErrors(argc, argIndex1);
					return;
				}
			} else if (opnd.isRangeList()) {
				for (int j = 0; j < opnd.rangeList.size(); j++) {
					CellRange range = opnd.rangeList.ranges[j];
					if (!accumulateNumericRegion(aggregate, ((RangeList) opnd.rangeList).sheet, range.firstCol, range.firstRow, range.lastCol, range.lastRow, argIndex1)) {
						propagateErrors(argc, argIndex1);
						return;
					}
				}
			} else if (opnd.type == 1) {
				aggregate.accumulate(opnd.number);
			} else if (opnd.isSheetSpan()) {
				for (int j = opnd.sheetFirst; j <= opnd.sheetLast; j++) {
					if (!accumulateNumericRegion(aggregate, opnd.book.sheets[j], opnd.row1, opnd.col1, opnd.row2, opnd.col2, argIndex1)) {
						propagateErrors(argc, argIndex1);
						return;
					}
				}
			} else if (opnd.isArray()) {
				CellGrid gridTemp = opnd.grid;
				int rows = gridTemp.getRows();
				int cols = gridTemp.getCols();
				for (int rr = 0; rr < rows; rr++) {
					FormatSample[] rowValues = gridTemp.getRow(rr);
					for (int cc = 0; cc < cols; cc++) {
						FormatSample val2 = rowValues[cc];
						// In grids only numbers count; text and other values are skipped even
						// under the sheet flag.
						if (val2.type == 1) {
							aggregate.accumulate(val2.number);
						} else if (val2.type == 4) {
							opnd.setError(val2.getErrorCode());
							propagateErrors(argc, argIndex1);
							return;
						}
					}
				}
			} else if (!opnd.toNumber(this)) {
				if (opnd.type != 4) {
					opnd.setError((short) 3);
				}
				propagateErrors(argc, argIndex1);
				return;
			} else {
				aggregate.accumulate(opnd.number);
			}
		}
		aggregate.result(stack[argIndex1]);
	}

	/**
	 * Feeds the numeric cells of a rectangular range into the supplied numeric aggregate.
	 */
	boolean accumulateNumericRegion(NumericAggregate aggregate, SheetImpl targetSheet, int row1, int col1, int row2, int col2, int argIndex1) {
		if (targetSheet == null) {
			stack[argIndex1].setError((short) 4);
			return false;
		}
		// Unlike accumulateRegion, clipping here does not set incomplete, and empty cells are
		// passed over.
		if (row2 > ((ObjArrayList) targetSheet).size - 1) {
			row2 = ((ObjArrayList) targetSheet).size - 1;
		}
		for (int r = row1; r <= row2; r++) {
			CellColumn rowRef = (r < ((ObjArrayList) targetSheet).size) ? targetSheet.rows[r] : null;
			if (rowRef != null) {
				int cols = col2;
				if (cols > rowRef.size - 1) {
					cols = rowRef.size - 1;
				}
				for (int c = col1; c <= cols; c++) {
					FormatSample val3 = (c < rowRef.size) ? rowRef.cells[c] : null;
					if (val3 != null) {
						if (val3.type == 1) {
							aggregate.accumulate(val3.number);
						} else {
							if (val3.type == 4) {
								stack[argIndex1].setError(val3.getErrorCode());
								return false;
							}
							// This is the same rule as for single cells: the current sheet's flag,
							// with bit 0 of evalFlags clear.
							if (sheet.lotusEvaluation && (evalFlags & 1) == 0) {
								if (val3.type == 2) {
									aggregate.accumulate(0.0);
								} else {
									aggregate.accumulate((val3.number != 0.0) ? 1.0 : 0.0);
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Replaces the top operand with its natural logarithm.
	 */
	public final void logTop() {
		FormatSample value = topValue();
		if (value != null) {
			// Math.log gives -Infinity for 0 and NaN for negative input; no error code is set
			// here.
			value.number = Math.log(value.number);
		}
	}

	/**
	 * Replaces the two top operands with the boolean result of a less-than-or-equal comparison.
	 */
	public final void isLessEqualTop() {
		if (popPair()) {
			boolean result = top.compareOperands(top.next, this) <= 0;
			top.type = 3;
			top.number = result ? 1.0 : 0.0;
		}
	}

	/**
	 * Pops the top operand and multiplies the operand below by it.
	 */
	public final void multiplyTop() {
		Operand operand = popNumber();
		if (operand != null) {
			operand.number *= operand.next.number;
		}
	}

	/**
	 * Converts the top operand from a percentage to a fraction.
	 */
	public final void percentTop() {
		FormatSample value = topValue();
		if (value != null) {
			// For example, 50 becomes 0.5.
			value.number /= 100.0;
		}
	}

	/**
	 * Pops the top operand (the exponent) and raises the operand below to its power.
	 */
	public final void powerTop() {
		Operand operand = popNumber();
		if (operand != null) {
			try {
				// The lower operand is the base and the popped one is the exponent: 2 then 3 gives
				// 8.
				double numBase = operand.number;
				double numExp = operand.next.number;
				// 0^0 is reported as error 6 rather than Math.pow's 1.
				if ((numBase == 0.0) && (numExp == 0.0)) {
					operand.setError((short) 6);
					return;
				}
				// A negative base allows only roots of odd degree
				if ((numBase < 0.0) && (numExp < 1.0) && (numExp > 0.0)) {
					// Example: (-8)^(1/3) gives invExp 3, which is odd, so the result is
					// -(8^(1/3)) = -2; (-4)^0.5 gives invExp 2, which is even, and yields error 6.
					double invExp = 1.0 / numExp;
					int intInvExp = (int) invExp;
					// The tolerance scales with the degree, so 1/numExp must lie within about
					// 1e-15 relative of the whole number found by truncation.
					if (!(Math.abs(invExp - intInvExp) < (1e-015 * intInvExp)) || !((intInvExp & 1) == 1)) {
						operand.setError((short) 6);
					} else {
						operand.number = -Math.pow(-numBase, numExp);
					}
				} else {
					// Exponents outside (0,1) go straight to Math.pow, which gives NaN for a
					// negative base with a non-integer exponent.
					operand.number = Math.pow(numBase, numExp);
				}
			} catch (ArithmeticException arithEx) {
				operand.setError((short) 6);
			}
		}
	}

	/**
	 * Advances the Park-Miller generator and pushes a random value in (0,1).
	 */
	public final void nextRandom() {
		// A seed of 1 gives seedDiv 0 and the next seed 16807.
		int seedDiv = randomSeed / 127773;
		// Schrage's form of seed * 16807 mod (2^31 - 1): with q = 127773 and r = 2836 the products
		// stay within int range, and a negative result is brought back by adding the modulus.
		randomSeed = (16807 * (randomSeed - (seedDiv * 127773))) - (seedDiv * 2836);
		if (randomSeed < 0) {
			randomSeed += 2147483647;
		}
		top = top.next;
		// The factor is 1 / (2^31 - 1), so a seed in 1..2147483646 maps into (0,1); seed 16807
		// gives about 7.8E-6.
		double rand = (4.656612875245797E-010 * randomSeed);
		top.type = 1;
		top.number = rand;
	}

	/**
	 * Combines the two top references on the same sheet into one range.
	 */
	public final void concatenateTop() {
		Operand upper = top;
		Operand lower = (top = top.prev);
		// rangeB is loaded only when rangeA loaded, and references on two different sheets are
		// refused.
		if (!(lower.loadRange(rangeA) && upper.loadRange(rangeB)) || (lower.sheet != upper.sheet)) {
			skipErrors(2);
			if (lower.type != 4) {
				lower.setError((short) 3);
			}
			return;
		}
		// The result is the bounding box of both ranges, so it can take in cells that neither
		// range covered.
		rangeA.setBounds(Math.min(rangeA.firstCol, rangeB.firstCol), Math.min(rangeA.firstRow, rangeB.firstRow), Math.max(rangeA.lastCol, rangeB.lastCol), Math.max(rangeA.lastRow, rangeB.lastRow));
		lower.setRange(lower.sheet, rangeA);
	}

	/**
	 * Replaces the top operand with its sign (-1, 0 or 1).
	 */
	public final void signTop() {
		FormatSample value = topValue();
		if ((value != null) && (value.number != 0.0)) {
			// Zero, including negative zero, is left unchanged.
			value.number = (value.number > 0.0) ? 1.0 : -1.0;
		}
	}

	/**
	 * Replaces the top operand with its square root.
	 */
	public final void sqrtTop() {
		FormatSample value = topValue();
		if (value != null) {
			// Math.sqrt gives NaN for negative input, and no error code is set here.
			value.number = Math.sqrt(value.number);
		}
	}

	/**
	 * Pops the top operand and subtracts it from the operand below.
	 */
	public final void subtractTop() {
		Operand operand = popNumber();
		if (operand != null) {
			operand.number -= operand.next.number;
		}
	}

	/**
	 * Negates the top operand in place.
	 */
	public final void negateTop() {
		FormatSample value = topValue();
		if (value != null) {
			value.number = -value.number;
		}
	}

	/**
	 * The union operator: loads the ranges of the two top references (both of one sheet) into the
	 * scratch range list and stores that list in the operand below.
	 */
	public final void pushErrorTop() {
		Operand upper = top;
		Operand lower = (top = top.prev);
		// Both references append to this one scratch list, so it is emptied and its sheet unset
		// first.
		errorHolder.clear();
		errorHolder.sheet = null;
		if (lower.toRangeList(errorHolder) && upper.toRangeList(errorHolder)) {
			lower.setRangeList(errorHolder);
			return;
		}
		skipErrors(2);
		if (lower.type != 4) {
			lower.setError((short) 3);
		}
	}

	/**
	 * Clears cached sheet references.
	 */
	void clearSheetRefs() {
		book = null;
		// With sheet null the next request always counts as a sheet change, so row data and the
		// row cache are reloaded.
		sheet = null;
		currentRequest = null;
		sheetRows = null;
		cellRow = null;
	}

	/**
	 * Replaces the two top operands with the boolean result of an inequality comparison.
	 */
	public final void isNotEqualTop() {
		if (popPair()) {
			boolean result = top.compareOperands(top.next, this) != 0;
			top.type = 3;
			top.number = result ? 1.0 : 0.0;
		}
	}

	/**
	 * Pops the top operand and returns the new top, both converted to numbers, or null if a conversion fails.
	 */
	public final Operand popNumber() {
		Operand upper = top;
		// A popped operand stays in its slot, so callers read it through the returned operand's
		// next.
		if ((upper.type != 1) && !upper.toNumber(this)) {
			if ((top = upper.prev).toNumber(this)) {
				// The lower operand converted, so it takes over the upper one's error; when both
				// fail the lower keeps its own. Either way top has moved down and carries an
				// error.
				top.copyFrom(upper);
			}
			return null;
		}
		Operand lower = (top = upper.prev);
		// When only the lower conversion fails, it keeps its own error, and top already points at
		// it.
		if ((lower.type != 1) && !lower.toNumber(this)) {
			return null;
		}
		// The returned operand is also the new top and receives the result.
		return lower;
	}

	/**
	 * Pops the top operand and returns the new top, both converted to text, or null if a conversion fails.
	 */
	public final Operand popText() {
		Operand upper = top;
		// This follows the same protocol as popNumber, with text (type 2) in place of numbers.
		if ((upper.type != 2) && !upper.toText(this)) {
			if ((top = upper.prev).toText(this)) {
				top.copyFrom(upper);
			}
			return null;
		}
		Operand lower = (top = upper.prev);
		if ((lower.type != 2) && !lower.toText(this)) {
			return null;
		}
		return lower;
	}

	/**
	 * Loads one cell of a range on another sheet, chosen from the current position, into the supplied operand.
	 */
	public void evalSheetRange(SheetImpl targetSheet, int row1, int col1, int row2, int col2, Operand opnd) {
		// Selection starts from the current row and column; col holds the row.
		int targetRow = col;
		int targetCol = row;
		FormulaCell formulaTemp = currentRequest;
		FormulaExpression templateRef = null;
		// For a simple-reference formula the offset of the current cell from the template's anchor
		// is added to the range's first row and column.
		if ((formulaTemp != null) && (templateRef = formulaTemp.formula).isSimpleRef()) {
			// Example: with formulaTemp.row 7, a template first row of 3 and a row1 of 10, the
			// target row is 14.
			targetRow = (row1 == row2) ? row1 : row1 + (formulaTemp.row - templateRef.getFirstRow());
			targetCol = (col1 == col2) ? col1 : col1 + (formulaTemp.col - templateRef.getFirstCol());
		} else if ((col1 == col2) && (targetRow >= row1) && (targetRow <= row2)) {
			targetCol = col1;
		} else if ((row1 == row2) && (targetCol >= col1) && (targetCol <= col2)) {
			targetRow = row1;
		} else if ((row1 == row2) && (col1 == col2)) {
			targetRow = row1;
			targetCol = col1;
		}
		// The chosen cell must still lie inside the range; otherwise no cell is read.
		if ((targetRow >= row1) && (targetRow <= row2) && (targetCol >= col1) && (targetCol <= col2)) {
			opnd.setCell(targetSheet, targetRow, targetCol);
			opnd.evaluate(this);
			return;
		}
		// Error 7 only when the formula is a simple reference; any other miss is error 3.
		opnd.setError((short) ((templateRef != null) && templateRef.isSimpleRef() ? 7 : 3));
	}

	/**
	 * Loads one cell of a range on the current sheet, chosen from the current position, into the supplied operand.
	 */
	public void assignRange(int row1, int col1, int row2, int col2, Operand opnd) {
		int targetRow = col;
		int targetCol = row;
		FormulaCell formulaTemp = currentRequest;
		FormulaExpression templateRef = null;
		// Same selection as evalSheetRange, but the cell is read from the current sheet through
		// the row cache.
		if ((formulaTemp != null) && (templateRef = formulaTemp.formula).isSimpleRef()) {
			targetRow = (row1 == row2) ? row1 : row1 + (formulaTemp.row - templateRef.getFirstRow());
			targetCol = (col1 == col2) ? col1 : col1 + (formulaTemp.col - templateRef.getFirstCol());
		} else if ((col1 == col2) && (targetRow >= row1) && (targetRow <= row2)) {
			targetCol = col1;
		} else if ((row1 == row2) && (targetCol >= col1) && (targetCol <= col2)) {
			targetRow = row1;
		} else if ((row1 == row2) && (col1 == col2)) {
			targetRow = row1;
			targetCol = col1;
		}
		if ((targetRow >= row1) && (targetRow <= row2) && (targetCol >= col1) && (targetCol <= col2)) {
			loadCell(targetRow, targetCol, opnd);
			return;
		}
		opnd.setError((short) ((templateRef != null) && templateRef.isSimpleRef() ? 7 : 3));
	}

	/**
	 * Returns the argument at the supplied offset from the top operand's slot.
	 */
	public Value getArgument(int argOffset) {
		// Offsets count from the top slot, so offset 0 is the top operand itself.
		return stack[top.slot + argOffset];
	}

	/**
	 * Returns the argument count of the current function call.
	 */
	public int getArgumentCount() {
		return argumentCount;
	}

	/**
	 * Copies a cell of the current sheet into the supplied operand.
	 */
	public final void loadCell(int row, int col, Operand opnd) {
		// The row cache is shared with the reference readers; any code that changes sheetRows must
		// reset cachedRow.
		if (row != cachedRow) {
			cachedRow = row;
			// A missing row caches a rowLength of 0, so cellRow may still hold an older row but is
			// never indexed.
			CellColumn rowRef = (row < sheetRowCount) ? sheetRows[row] : null;
			if (rowRef != null) {
				cellRow = rowRef.cells;
				rowLength = rowRef.size;
			} else {
				rowLength = 0;
			}
		}
		if (col < rowLength) {
			Cell sample = cellRow[col];
			if (sample != null) {
				// Only text needs a full copy; other types carry everything in type and number.
				if ((opnd.type = sample.type) != 2) {
					opnd.number = sample.number;
					return;
				}
				opnd.assignFrom(sample);
				return;
			}
		}
		// A missing row, a column past the stored length or a null cell loads as blank, type 0
		// with number 0.
		opnd.type = 0;
		opnd.number = 0.0;
	}

	/**
	 * Reads a relative or absolute cell reference as a number, after checking that the top operand is numeric.
	 * Returns null when an error has been left on the stack.
	 */
	public FormatSample resolveRef(int refRow, boolean relRow, int refCol, boolean relCol) {
		// An error already on the top makes the read pointless, so null is returned and that error
		// stays in place.
		if ((top.type != 1) && !top.toNumber(this)) {
			return null;
		}
		if (relRow) {
			// Relative rows wrap to 30 bits. Example: col 5 with offset -1 gives row 4; offset -10
			// gives 0x3ffffffb, past any stored row, so the cell reads as blank.
			refRow = (refRow + col) & 0x3fffffff;
		}
		if (refRow != cachedRow) {
			cachedRow = refRow;
			CellColumn rowRef = (refRow < sheetRowCount) ? sheetRows[refRow] : null;
			if (rowRef != null) {
				cellRow = rowRef.cells;
				rowLength = rowRef.size;
			} else {
				rowLength = 0;
			}
		}
		if (relCol) {
			// Relative columns wrap to 15 bits: offset -1 from column 0 gives 32767.
			refCol = (refCol + row) & 0x7fff;
		}
		if (refCol < rowLength) {
			Cell sample = cellRow[refCol];
			if (sample != null) {
				if ((sample.type == 1) || (sample.type == 0) || (sample.type == 3)) {
					// Numbers, booleans and blanks return the sheet's own cell, not a copy, so
					// callers must only read it.
					return sample;
				}
				if (sample.type == 2) {
					// Under this sheet flag text reads as zero instead of being parsed.
					if (sheet.lotusEvaluation) {
						return FormatSample.ZERO;
					}
					// Text is converted in the free slot above the top without pushing it; on
					// failure its error moves onto the top.
					Operand converted = top.next;
					converted.assignFrom(sample);
					if (converted.toNumber(this)) {
						return converted;
					}
					top.copyFrom(converted);
					return null;
				}
				// Any type other than 0 to 4 gives error 3, while an error cell passes on its own
				// code.
				top.setError((sample.type == 4) ? sample.getErrorCode() : (short) 3);
				return null;
			}
		}
		// Every empty or missing cell returns the one shared blankValue instance.
		return blankValue;
	}

	/**
	 * Reads a cell at an offset from the current position as a number, after checking that the top operand is numeric.
	 */
	public FormatSample resolveOffset(int refRow, int refCol) {
		if ((top.type != 1) && !top.toNumber(this)) {
			return null;
		}
		// Both offsets are always relative here and wrap as in resolveRef.
		refRow = (refRow + col) & 0x3fffffff;
		if (refRow != cachedRow) {
			CellColumn rowRef = ((cachedRow = refRow) < sheetRowCount) ? sheetRows[cachedRow] : null;
			if (rowRef != null) {
				cellRow = rowRef.cells;
				rowLength = rowRef.size;
			} else {
				rowLength = 0;
			}
		}
		refCol = (refCol + row) & 0x7fff;
		if (refCol < rowLength) {
			Cell sample = cellRow[refCol];
			if (sample != null) {
				if ((sample.type == 1) || (sample.type == 0) || (sample.type == 3)) {
					return sample;
				}
				if (sample.type == 2) {
					if (sheet.lotusEvaluation) {
						return FormatSample.ZERO;
					}
					Operand converted = top.next;
					converted.assignFrom(sample);
					if (converted.toNumber(this)) {
						return converted;
					}
					top.copyFrom(converted);
					return null;
				}
				top.setError((sample.type == 4) ? sample.getErrorCode() : (short) 3);
				return null;
			}
		}
		return blankValue;
	}

	/**
	 * Returns the top operand converted to a number, or null if conversion fails.
	 */
	public final Operand topValue() {
		Operand operand = top;
		if ((operand.type != 1) && !operand.toNumber(this)) {
			return null;
		}
		return operand;
	}

	/**
	 * Pops the top operand from the operand stack and returns it.
	 */
	public final Operand popTop() {
		Operand operand = top;
		top = operand.prev;
		// The returned operand still holds its value until a later push reuses its slot.
		return operand;
	}

	/**
	 * Pushes a numeric operand and reads a relative or absolute cell reference as a number.
	 */
	public FormatSample resolveRefNew(int refRow, boolean relRow, int refCol, boolean relCol) {
		(top = top.next).type = 1;
		// The new top is typed as a number first, so errors from the cell land on it and the text
		// scratch slot is the one above it.
		if (relRow) {
			refRow = (refRow + col) & 0x3fffffff;
		}
		if (refRow != cachedRow) {
			cachedRow = refRow;
			CellColumn rowRef = (refRow < sheetRowCount) ? sheetRows[refRow] : null;
			if (rowRef != null) {
				cellRow = rowRef.cells;
				rowLength = rowRef.size;
			} else {
				rowLength = 0;
			}
		}
		if (relCol) {
			refCol = (refCol + row) & 0x7fff;
		}
		if (refCol < rowLength) {
			Cell sample = cellRow[refCol];
			if (sample != null) {
				if ((sample.type == 1) || (sample.type == 0) || (sample.type == 3)) {
					// The pushed top is typed as a number, but its value is not filled in; callers
					// take the value from the returned sample.
					return sample;
				}
				if (sample.type == 2) {
					if (sheet.lotusEvaluation) {
						return FormatSample.ZERO;
					}
					Operand converted = top.next;
					converted.assignFrom(sample);
					if (converted.toNumber(this)) {
						return converted;
					}
					top.copyFrom(converted);
					return null;
				}
				top.setError((sample.type == 4) ? sample.getErrorCode() : (short) 3);
				return null;
			}
		}
		return blankValue;
	}

	/**
	 * Pushes a numeric operand and reads a cell at an offset from the current position as a number.
	 */
	public FormatSample resolveOffsetNew(int refRow, int refCol) {
		(top = top.next).type = 1;
		refRow = (refRow + col) & 0x3fffffff;
		if (refRow != cachedRow) {
			CellColumn rowRef = ((cachedRow = refRow) < sheetRowCount) ? sheetRows[cachedRow] : null;
			if (rowRef != null) {
				cellRow = rowRef.cells;
				rowLength = rowRef.size;
			} else {
				rowLength = 0;
			}
		}
		refCol = (refCol + row) & 0x7fff;
		if (refCol < rowLength) {
			Cell sample = cellRow[refCol];
			if (sample != null) {
				if ((sample.type == 1) || (sample.type == 0) || (sample.type == 3)) {
					return sample;
				}
				if (sample.type == 2) {
					if (sheet.lotusEvaluation) {
						return FormatSample.ZERO;
					}
					Operand converted = top.next;
					converted.assignFrom(sample);
					if (converted.toNumber(this)) {
						return converted;
					}
					top.copyFrom(converted);
					return null;
				}
				top.setError((sample.type == 4) ? sample.getErrorCode() : (short) 3);
				return null;
			}
		}
		return blankValue;
	}

	/**
	 * Returns the top operand converted to text, or null if conversion fails.
	 */
	public final Operand textTop() {
		Operand operand = top;
		if ((operand.type != 2) && !operand.toText(this)) {
			return null;
		}
		return operand;
	}

	/**
	 * Replaces the two top operands with the boolean result of a greater-than comparison.
	 */
	public final void isGreaterTop() {
		if (popPair()) {
			boolean result = top.compareOperands(top.next, this) > 0;
			top.type = 3;
			top.number = result ? 1.0 : 0.0;
		}
	}

	/**
	 * Replaces the two top references with their overlap on the same sheet.
	 */
	public final void compareRanges() {
		Operand upper = top;
		Operand lower = (top = top.prev);
		// Both loads run before the sheet test, and rangeB is not loaded when rangeA fails.
		boolean loaded = lower.loadRange(rangeA) && upper.loadRange(rangeB);
		SheetImpl sheetTemp;
		if (loaded && (sheetTemp = lower.sheet) == upper.sheet && rangeA.intersectWith(rangeB)) {
			// A one-cell overlap becomes a cell reference rather than a range.
			if ((rangeA.firstCol == rangeA.lastCol) && (rangeA.firstRow == rangeA.lastRow)) {
				lower.setCell(sheetTemp, rangeA.firstCol, rangeA.firstRow);
				return;
			}
			lower.setRange(sheetTemp, rangeA);
		} else {
			skipErrors(2);
			if (lower.type != 4) {
				// Error 1 when both ranges loaded but lie on different sheets or do not overlap;
				// error 3 when a load failed.
				lower.setError((short) (loaded ? 1 : 3));
			}
		}
	}

	/**
	 * Replaces the two top operands with the boolean result of a less-than comparison.
	 */
	public final void isLessTop() {
		if (popPair()) {
			boolean result = top.compareOperands(top.next, this) < 0;
			top.type = 3;
			top.number = result ? 1.0 : 0.0;
		}
	}

	/**
	 * Stores a numeric return value in the current top operand.
	 */
	public void setReturnValue(double value) {
		Operand result = top;
		result.type = 1;
		result.number = value;
	}

	/**
	 * Stores a text return value in the current top operand.
	 */
	public void setReturnValue(String value) {
		top.initText(value.length()).setString(value);
	}

	/**
	 * Stores a text return value in the current top operand.
	 */
	public void setReturnValue(StringBuffer buf) {
		setReturnValue(buf.toString());
	}

	/**
	 * Stores an error return value in the current top operand.
	 */
	public void setReturnValue(short value) {
		top.setError(value);
	}

	/**
	 * Stores a boolean return value in the current top operand.
	 */
	public void setReturnValue(boolean value) {
		Operand result = top;
		result.type = 3;
		result.number = value ? 1.0 : 0.0;
	}

	/**
	 * Copies the first error found among the top {@code count} operands, walking upward, onto the top operand.
	 */
	void skipErrors(int count) {
		Operand oprd;
		// Walks upward through next, so with count 2 it checks the top and the operand just popped
		// above it; if neither holds an error, nothing changes.
		for (oprd = top; oprd.type != 4; oprd = oprd.next) {
			if ((--count <= 0)) {
				return;
			}
		}
		// oprd is the first operand found with type 4.
		top.setError(oprd.getErrorCode());
	}

	/**
	 * Walking down from the last of {@code argc} arguments, copies the first error found
	 * onto that argument and every argument before it; with none, the call is an argument error.
	 */
	void propagateErrors(int argc, int argIndex1) {
		short code = 0;
		// Example: with arguments in slots 3, 4 and 5 and an error in slot 4, slots 4 and 3 get
		// that code and slot 5 is untouched. Slot argIndex1, where results are read, always ends
		// with an error.
		while (argc-- > 0) {
			FormatSample val = stack[argIndex1 + argc];
			if (val.type == 4) {
				code = val.getErrorCode();
			}
			if (code != 0) {
				val.setError(code);
			}
		}
		// No error among the arguments means the call itself failed, so the first argument gets
		// error 3.
		if (code == 0) {
			stack[argIndex1].setError((short) 3);
		}
	}

	/**
	 * Raises an error found among the top {@code argc} operands, or else {@code code}, on the top operand.
	 */
	void setErrorAt(int argc, short code) {
		skipErrors(argc);
		// An error already among the operands takes precedence over code.
		if (top.type != 4) {
			top.setError(code);
		}
	}

	/**
	 * Replaces the two top operands with the boolean result of a greater-than-or-equal comparison.
	 */
	public final void isGreaterEqualTop() {
		if (popPair()) {
			boolean result = top.compareOperands(top.next, this) >= 0;
			top.type = 3;
			top.number = result ? 1.0 : 0.0;
		}
	}

	/**
	 * Pushes a copy of a relative or absolute cell reference.
	 */
	public void loadRef(int refRow, boolean relRow, int refCol, boolean relCol) {
		if (relRow) {
			refRow = (refRow + col) & 0x3fffffff;
		}
		if (refRow != cachedRow) {
			cachedRow = refRow;
			CellColumn rowRef = (refRow < sheetRowCount) ? sheetRows[refRow] : null;
			if (rowRef != null) {
				cellRow = rowRef.cells;
				rowLength = rowRef.size;
			} else {
				rowLength = 0;
			}
		}
		if (relCol) {
			refCol = (refCol + row) & 0x7fff;
		}
		if (refCol < rowLength) {
			Cell sample = cellRow[refCol];
			if (sample != null) {
				// The push happens after the cache update. The new top gets the cell's type, with
				// a full copy only for text.
				top = top.next;
				top.type = sample.type;
				if (top.type != 2) {
					top.number = sample.number;
					return;
				}
				top.assignFrom(sample);
				return;
			}
		}
		// An empty or missing cell is pushed as a blank: type 0 with number 0.
		top = top.next;
		top.type = 0;
		top.number = 0.0;
	}

	/**
	 * Pushes a copy of the cell at an offset from the current position.
	 */
	public void loadOffset(int refRow, int refCol) {
		// The row offset is always relative here, and it is masked the same way in both places.
		if ((refRow + col & 0x3fffffff) != cachedRow) {
			CellColumn rowRef = ((cachedRow = refRow + col & 0x3fffffff) < sheetRowCount) ? sheetRows[cachedRow] : null;
			if (rowRef != null) {
				cellRow = rowRef.cells;
				rowLength = rowRef.size;
			} else {
				rowLength = 0;
			}
		}
		refCol = (refCol + row) & 0x7fff;
		if (refCol < rowLength) {
			Cell sample = cellRow[refCol];
			if (sample != null) {
				top = top.next;
				top.type = sample.type;
				if (top.type != 2) {
					top.number = sample.number;
					return;
				}
				top.assignFrom(sample);
				return;
			}
		}
		top = top.next;
		top.type = 0;
		top.number = 0.0;
	}

	/**
	 * Evaluates each formula cell of the chain linked through {@code sibling} and stores its result.
	 */
	void recalcChain(FormulaCell firstCell) throws InterruptedException {
		FormulaCell currCell;
		// top is reset to rootNode before each cell, so the first push and therefore the formula's
		// result land in stack[0].
		Operand operand = stack[0];
		for (currCell = firstCell; currCell != null; currCell = currCell.sibling) {
			top = rootNode;
			col = currCell.row;
			row = currCell.col;
			SheetImpl sheetTemp = sheet;
			currentRequest = currCell;
			if (sheetTemp != currCell.sheet) {
				book = (sheet = currCell.sheet).book;
				sheetRowCount = ((ObjArrayList) sheet).size;
				sheetRows = sheet.rows;
				cachedRow = -1;
			}
			FormulaToken ptgBeg = currCell.formula.head;
			while ((ptgBeg = ptgBeg.evaluate(this)) != null) {}
			// A finite number into a numeric cell is copied directly
			if ((currCell.type == 1) && (operand.type == 1) && (operand.number > Double.NEGATIVE_INFINITY) && (operand.number < Double.POSITIVE_INFINITY)) {
				// Only a cell that already holds a number takes this shortcut; other cells go
				// through mergeFrom.
				currCell.number = operand.number;
			} else {
				// NaN fails both comparisons, so NaN, infinities and non-numeric results take this
				// general path; a blank result is stored as zero.
				operand.evaluate(this);
				if (operand.type == 0) {
					operand.setZero();
				}
				currCell.mergeFrom(operand);
			}
		}
	}

	/**
	 * Evaluates the engine's pending formula chain, advancing it as each cell completes.
	 */
	void recalcChainLoop() throws InterruptedException {
		FormulaCell currCell;
		Operand operand = stack[0];
		while ((currCell = engine.recalcCurrent) != null) {
			// Checked once per cell, before that cell is evaluated.
			engine.recalcLock.checkInterrupt();
			top = rootNode;
			col = currCell.row;
			row = currCell.col;
			SheetImpl sheetTemp = sheet;
			currentRequest = currCell;
			if (sheetTemp != currCell.sheet) {
				book = (sheet = currCell.sheet).book;
				sheetRowCount = ((ObjArrayList) sheet).size;
				sheetRows = sheet.rows;
				cachedRow = -1;
			}
			FormulaToken ptgBeg = currCell.formula.head;
			while ((ptgBeg = ptgBeg.evaluate(this)) != null) {}
			if ((currCell.type == 1) && (operand.type == 1) && (operand.number > Double.NEGATIVE_INFINITY) && (operand.number < Double.POSITIVE_INFINITY)) {
				currCell.number = operand.number;
			} else {
				operand.evaluate(this);
				if (operand.type == 0) {
					operand.setZero();
				}
				currCell.mergeFrom(operand);
			}
			// The cursor moves only after the cell's value is stored, so leaving the loop through
			// an exception keeps it on the unfinished cell.
			engine.recalcCurrent = currCell.sibling;
		}
	}

	/**
	 * Replaces the top operand with its exponential.
	 */
	public final void expTop() {
		FormatSample value = topValue();
		if (value != null) {
			value.number = Math.exp(value.number);
		}
	}
}
