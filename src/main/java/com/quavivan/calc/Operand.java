package com.quavivan.calc;

import com.f1j.addin.Value;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Cell;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.SheetImpl;
import com.elrevia.util.CellGrid;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;
import com.elrevia.util.TextBuffer;

/**
 * One slot of the evaluation stack. Types 0 to 4 are the values of FormatSample; the others hold a
 * reference (a cell, a range, a range list, a range over several sheets), an array in grid or a
 * function. Rows and columns follow the engine's order: row1/col1 is the first corner.
 */
public class Operand extends FormatSample implements com.f1j.spreadsheet.Operand, Value {
	/**
	 * Reference types are 5 to 8 in a row, and isRef depends on that order.
	 */
	static final byte CELL = 5;
	static final byte RANGE = 6;
	static final byte RANGE_LIST = 7;
	static final byte SHEET_SPAN = 8;
	static final byte ARRAY = 9;
	static final byte FUNCTION = 10;

	EvalContext context;
	Group group;
	public short slot;
	public Operand prev;
	public Operand next;
	public SheetImpl sheet;
	public BookImpl book;
	public int row1, col1, row2, col2;
	public int sheetFirst, sheetLast;
	public RangeList rangeList;
	public CellGrid grid;
	public FormulaFunction function;

	public Operand(EvalContext context, Group group) {
		this.context = context;
		this.group = group;
	}

	public boolean isCell() {
		return type == CELL;
	}

	public boolean isRange() {
		return type == RANGE;
	}

	public boolean isRangeList() {
		return type == RANGE_LIST;
	}

	public boolean isSheetSpan() {
		return type == SHEET_SPAN;
	}

	public boolean isArray() {
		return type == ARRAY;
	}

	public boolean isArrayValue() {
		return type == ARRAY;
	}

	/**
	 * A cell or a range of one sheet.
	 */
	public boolean isArea() {
		return type == CELL || type == RANGE;
	}

	public boolean isRef() {
		return type >= CELL && type <= SHEET_SPAN;
	}

	public boolean isError() {
		return type == 4;
	}

	public boolean isTrue() {
		return isTrue(group);
	}

	public int getType() {
		return type;
	}

	public SheetImpl getSheet() {
		return sheet;
	}

	public int getRow1() {
		return row1;
	}

	public int getCol1() {
		return col1;
	}

	public int getRow2() {
		return row2;
	}

	public int getCol2() {
		return col2;
	}

	public int getRowCount() {
		// Reference bounds are inclusive, so row1 2 and row2 4 give 3 rows.
		return type == ARRAY ? grid.getRows() : row2 - row1 + 1;
	}

	public int getColCount() {
		return type == ARRAY ? grid.getCols() : col2 - col1 + 1;
	}

	/**
	 * The item at index in row order, from the array or from the referenced cells.
	 */
	public FormatSample getItem(int index) {
		// Without cells, every index gives this slot itself. With a grid of 3 columns, index 5 is
		// row 1, column 2.
		if (!hasGrid()) {
			return this;
		}
		int cols = grid.getCols();
		return grid.getCell(index / cols, index % cols);
	}

	public boolean matchCell(CellRange cmp) {
		// firstCol/firstRow pair with row1/col1, the same pairing setRange(SheetImpl, CellRange)
		// uses.
		return isArea() && cmp.firstCol == row1 && cmp.firstRow == col1 && cmp.lastCol == row2 && cmp.lastRow == col2;
	}

	public boolean matchRange(RangeList ranges) {
		if (type == RANGE_LIST) {
			// Range lists match on their size and on the bounds of their first ranges; two empty
			// lists match.
			return ranges.size() == rangeList.size() && (ranges.size() == 0 || ranges.ranges[0].sameBounds(rangeList.ranges[0]));
		}
		return ranges.size() == 1 && matchCell(ranges.ranges[0]);
	}

	public void readInto(TextBuffer tbuf) {
		tbuf.clear();
		appendTo(tbuf, group, group.getFormatInfo());
	}

	public void writeFrom(FormatSample src) {
		assignFrom(src);
	}

	/**
	 * Only the links are dropped; type and number stay as they are.
	 */
	public void release() {
		grid = null;
		rangeList = null;
		sheet = null;
		book = null;
		function = null;
	}

	public void assign(com.f1j.spreadsheet.Operand from) {
		copyFrom((Operand) from);
	}

	public void copy(Value value) {
		copyFrom((Operand) value);
	}

	public String getText() {
		return type == 2 ? text.toString() : asText(group).toString();
	}

	public void getText(StringBuffer buf) {
		buf.append(getText());
	}

	public boolean checkLogical() {
		return toBoolean(context);
	}

	public boolean checkNumber() {
		return toNumber(context);
	}

	public boolean checkText() {
		return toText(context);
	}

	/**
	 * Copies the whole state of another slot, reference and array included.
	 */
	public void copyFrom(Operand from) {
		if (from == this) {
			return;
		}
		// Text goes through assignFrom so its characters are taken; other types copy type and
		// number only.
		if (from.type == 2) {
			assignFrom(from);
		} else {
			type = from.type;
			number = from.number;
		}
		sheet = from.sheet;
		book = from.book;
		row1 = from.row1;
		col1 = from.col1;
		row2 = from.row2;
		col2 = from.col2;
		sheetFirst = from.sheetFirst;
		sheetLast = from.sheetLast;
		function = from.function;
		// The ranges are copied into this slot's own RangeList, created on first need.
		if (from.type == RANGE_LIST) {
			if (rangeList == null) {
				rangeList = new RangeList();
			}
			rangeList.copyFrom(from.rangeList);
			rangeList.sheet = from.rangeList.sheet;
		}
		if (from.type == ARRAY) {
			// createGrid keeps an existing grid object and sets the type to ARRAY before the copy.
			createGrid(0, 0).copyFrom(from.grid);
		}
	}

	public void setCell(SheetImpl sheet, int row, int col) {
		this.type = CELL;
		this.sheet = sheet;
		// A null sheet leaves book null too, and evaluate then gives error 4.
		this.book = sheet != null ? sheet.book : null;
		row1 = row2 = row;
		col1 = col2 = col;
	}

	public void setRange(SheetImpl sheet, int row1, int col1, int row2, int col2) {
		this.type = RANGE;
		this.sheet = sheet;
		this.book = sheet != null ? sheet.book : null;
		this.row1 = row1;
		this.col1 = col1;
		this.row2 = row2;
		this.col2 = col2;
	}

	public void setRange(SheetImpl sheet, CellRange range) {
		// The CellRange fields map as firstCol to row1 and firstRow to col1.
		setRange(sheet, range.firstCol, range.firstRow, range.lastCol, range.lastRow);
	}

	/**
	 * A reference over the sheets firstSheet to lastSheet of a book; one sheet gives a plain cell
	 * or range.
	 */
	public void setRef3D(BookImpl book, short firstSheet, int row1, int col1, short lastSheet, int row2, int col2) {
		// A single sheet index out of range falls through to the check below and gives error 4.
		if (firstSheet == lastSheet && firstSheet >= 0 && firstSheet < book.getSheetCount()) {
			SheetImpl target = book.sheets[firstSheet];
			if (row1 == row2 && col1 == col2) {
				setCell(target, row1, col1);
			} else {
				setRange(target, row1, col1, row2, col2);
			}
			return;
		}
		if (firstSheet < 0 || lastSheet < firstSheet || lastSheet >= book.getSheetCount()) {
			setError((short) 4);
			return;
		}
		this.type = SHEET_SPAN;
		this.book = book;
		// sheet is the first sheet of the span.
		this.sheet = book.sheets[firstSheet];
		sheetFirst = firstSheet;
		sheetLast = lastSheet;
		this.row1 = row1;
		this.col1 = col1;
		this.row2 = row2;
		this.col2 = col2;
	}

	public void setRangeList(RangeList ranges) {
		if (rangeList == null) {
			rangeList = new RangeList();
		}
		rangeList.copyFrom(ranges);
		rangeList.sheet = ranges.sheet;
		this.sheet = ranges.sheet;
		this.type = RANGE_LIST;
	}

	/**
	 * Loads a cell or range of one sheet into range; false, with error 3 on this slot unless it
	 * already holds an error, for anything else.
	 */
	public boolean loadRange(CellRange range) {
		if (isArea()) {
			range.setBounds(row1, col1, row2, col2);
			return true;
		}
		if (type != 4) {
			setError((short) 3);
		}
		return false;
	}

	/**
	 * Adds the ranges of this reference to list, whose sheet must be this one's when it has one.
	 */
	public boolean toRangeList(RangeList list) {
		if (isArea()) {
			// A list that already holds ranges of another sheet is refused; an empty list takes
			// this sheet.
			if (list.sheet != null && list.sheet != sheet && list.size() > 0) {
				return false;
			}
			list.sheet = sheet;
			list.addRange(row1, col1, row2, col2);
			return true;
		}
		if (type == RANGE_LIST) {
			if (list.sheet != null && list.sheet != rangeList.sheet && list.size() > 0) {
				return false;
			}
			list.sheet = rangeList.sheet;
			list.addAll(rangeList);
			return true;
		}
		return false;
	}

	/**
	 * Makes this slot an array of rows by cols and returns its grid.
	 */
	public CellGrid createGrid(int rows, int cols) {
		if (grid == null) {
			grid = new CellGrid();
		}
		grid.resize(rows, cols);
		type = ARRAY;
		return grid;
	}

	/**
	 * Fills grid with the values this slot stands for: an array as it is, the cells of a reference
	 * of one sheet, or a 1 by 1 grid for a value. False for a range list, a reference over sheets,
	 * an error or a function.
	 */
	public boolean hasGrid() {
		switch (type) {
		case ARRAY:
			return true;
		case CELL:
		case RANGE: {
			if (sheet == null) {
				return false;
			}
			if (grid == null) {
				grid = new CellGrid();
			}
			// The grid is read again from the sheet on every call. Missing cells become empty, and
			// a 3 by 2 range reads 6 cells.
			int rows = row2 - row1 + 1;
			int cols = col2 - col1 + 1;
			grid.resize(rows, cols);
			for (int r = 0; r < rows; r++) {
				FormatSample[] dest = grid.getRow(r);
				for (int c = 0; c < cols; c++) {
					Cell cell = sheet.getCell(row1 + r, col1 + c);
					if (cell != null) {
						dest[c].assignFrom(cell);
					} else {
						dest[c].clear();
					}
				}
			}
			return true;
		}
		case 0:
		case 1:
		case 2:
		case 3: {
			if (grid == null) {
				grid = new CellGrid();
			}
			grid.resize(1, 1);
			grid.getCell(0, 0).assignFrom(this);
			return true;
		}
		// An error, a range list, a reference over sheets and a function have no grid.
		default:
			return false;
		}
	}

	/**
	 * Replaces a reference or an array by the one value it stands for at the evaluation position:
	 * a cell's value, the cell of a range in the current row or column, or an array's item (the first,
	 * or in an array formula the one at the cell's place); a number out of range becomes error 6.
	 */
	public void evaluate(EvalContext ctx) {
		switch (type) {
		case 1:
			// A number out of range (an overflow or NaN) is the error 6 it stands for.
			if (!(number > Double.NEGATIVE_INFINITY && number < Double.POSITIVE_INFINITY)) {
				setError((short) 6);
			}
			return;
		case CELL: {
			if (sheet == null) {
				setError((short) 4);
				return;
			}
			Cell cell = sheet.getCell(row1, col1);
			if (cell == null) {
				// A missing cell is empty, with number 0.
				type = 0;
				number = 0.0;
			} else {
				assignFrom(cell);
			}
			return;
		}
		case RANGE:
			if (sheet == null) {
				setError((short) 4);
				return;
			}
			ctx.evalSheetRange(sheet, row1, col1, row2, col2, this);
			// evalSheetRange can narrow a range to one cell, which is then read as a cell.
			if (type == CELL) {
				evaluate(ctx);
			}
			return;
		case RANGE_LIST:
		case SHEET_SPAN:
		case FUNCTION:
			setError((short) 3);
			return;
		case ARRAY: {
			// In an array formula each cell takes the element at its offset from the anchor, as
			// evalSheetRange does for a range; a single row or column serves every offset.
			int r = 0;
			int c = 0;
			FormulaCell cell = ctx.currentRequest;
			if (cell != null && cell.formula.isSimpleRef()) {
				// For example, an anchor in row 10 and a cell in row 12 give r = 2.
				r = grid.getRows() == 1 ? 0 : cell.row - cell.formula.getFirstRow();
				c = grid.getCols() == 1 ? 0 : cell.col - cell.formula.getFirstCol();
			}
			if (r < grid.getRows() && c < grid.getCols()) {
				assignFrom(grid.getCell(r, c));
			} else {
				// An empty grid gives error 3, and an offset past a non-empty grid gives error 7.
				setError((short) (grid.getRows() > 0 && grid.getCols() > 0 ? 7 : 3));
			}
			return;
		}
		default:
			return;
		}
	}

	/**
	 * Converts this slot to a number in place; false, with the error on this slot, when it does
	 * not convert.
	 */
	public boolean toNumber(EvalContext ctx) {
		if (type == 1) {
			return true;
		}
		// References, arrays and functions are first reduced to one value.
		if (type > 4) {
			evaluate(ctx);
		}
		return convertToNumber(group);
	}

	/**
	 * Like toNumber, with an empty slot taking the given default.
	 */
	public boolean toNumber(EvalContext ctx, int defaultValue) {
		if (type > 4) {
			evaluate(ctx);
		}
		// For example, an empty slot with default 1 becomes the number 1.
		if (type == 0) {
			type = 1;
			number = defaultValue;
			return true;
		}
		return toNumber(ctx);
	}

	/**
	 * A number truncated towards zero.
	 */
	public boolean toInteger(EvalContext ctx) {
		if (!toNumber(ctx)) {
			return false;
		}
		// -2.7 becomes -2 and 2.7 becomes 2.
		number = number < 0.0 ? Math.ceil(number) : Math.floor(number);
		return true;
	}

	/**
	 * A whole count of at least zero; an empty slot takes the default.
	 */
	public boolean toCount(EvalContext ctx, int defaultValue) {
		if (!toNumber(ctx, defaultValue) || !toInteger(ctx)) {
			return false;
		}
		// -0.5 truncates to -0.0, which is not below 0.0, so it counts as 0.
		if (number < 0.0) {
			setError((short) 3);
			return false;
		}
		return true;
	}

	/**
	 * A whole number of at least min.
	 */
	public boolean toPosition(EvalContext ctx, int min) {
		if (!toInteger(ctx)) {
			return false;
		}
		// With min 1, a value of 0.9 truncates to 0 and is error 3.
		if (number < min) {
			setError((short) 3);
			return false;
		}
		return true;
	}

	/**
	 * Converts this slot to a boolean (type 3) in place; text must read TRUE or FALSE.
	 */
	public boolean toBoolean(EvalContext ctx) {
		if (type > 4) {
			evaluate(ctx);
		}
		switch (type) {
		case 0:
			number = 0.0;
			break;
		case 1:
			number = number != 0.0 ? 1.0 : 0.0;
			break;
		case 2: {
			// Matching ignores case and surrounding spaces.
			String word = text.toString().trim();
			if (word.equalsIgnoreCase("TRUE")) {
				number = 1.0;
			} else if (word.equalsIgnoreCase("FALSE")) {
				number = 0.0;
			} else {
				setError((short) 3);
				return false;
			}
			break;
		}
		case 3:
			return true;
		// An error keeps its code on the slot and gives false.
		default:
			return false;
		}
		// Empty, number and text slots reach here and hold 1 or 0 as a boolean.
		type = 3;
		return true;
	}

	/**
	 * Converts this slot to text in place: numbers in the general format, booleans as TRUE or
	 * FALSE, an empty slot as empty text.
	 */
	public boolean toText(EvalContext ctx) {
		if (type == 2) {
			return true;
		}
		if (type > 4) {
			evaluate(ctx);
		}
		switch (type) {
		case 0:
			initText(0);
			return true;
		case 1:
		case 3: {
			TextBuffer buf = new TextBuffer();
			if (type == 1) {
				group.formatNumber(number, buf, '.');
			} else {
				buf.appendString(number != 0.0 ? "TRUE" : "FALSE");
			}
			initText(buf.count).appendBuffer(buf);
			return true;
		}
		case 2:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Compares the values of two slots for the comparison operators: below zero when this one is
	 * less.
	 */
	public int compareOperands(FormatSample other, EvalContext ctx) {
		return compareValues(group, other);
	}

	public void setInteger(int value) {
		type = 1;
		number = value;
	}
}
