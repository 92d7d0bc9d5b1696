/*
 * A formula token for a rectangular cell area given by two corners, where each row and column has
 * its own relative flag. A set flag makes the stored value an offset. evaluate, skip and render
 * add that offset to a base from their context, masking the sum to 30 bits for rows and 15 bits
 * for columns. evaluate pushes the resolved area onto the operand stack and returns next, so
 * tokens run as a linked list.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.ColumnLabelWriter;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.TextBuffer;

public class AreaToken extends FormulaToken {

	public AreaToken(int Row1, int col1, int Row2, int col2, boolean Row1ref, boolean col1ref, boolean Row2ref,
			boolean col2ref, short Type, int index) {
		super(Type, index);
		row1 = Row1;
		this.col1 = (short) col1;
		row2 = Row2;
		this.col2 = (short) col2;
		rowRel1 = Row1ref;
		colRel1 = col1ref;
		rowRel2 = Row2ref;
		colRel2 = col2ref;
		// ptgClass records whether bits 5 and 6 of the type byte equal 64 (bit 6 set, bit 5
		// clear); setType recomputes it so the two stay in step.
		ptgClass = (super.type & 0x60) == 64;
	}

	public FormulaToken copy(CopyContext CopyContext) {
		// The copy gets the same coordinates and flags but a null next, and the copy context is
		// not consulted.
		return new AreaToken(row1, col1, row2, col2, rowRel1, colRel1, rowRel2, colRel2, (short) super.type, index);
	}

	public boolean sameAs(FormulaToken other) {
		if (!super.sameAs(other))
			return false;
		// super.sameAs has already returned false for a different class, so this cast cannot fail.
		AreaToken areatoken = (AreaToken) other;
		if (row1 != areatoken.row1 || col1 != areatoken.col1 || row2 != areatoken.row2 || col2 != areatoken.col2
				|| rowRel1 != areatoken.rowRel1 || colRel1 != areatoken.colRel1 || rowRel2 != areatoken.rowRel2
				|| colRel2 != areatoken.colRel2)
			return false;
		return true;
	}

	public FormulaToken evaluate(EvalContext EvalContext) {
		// Addition binds tighter than the mask, so a relative row is (row1 + base) & 0x3fffffff;
		// for example 0x3fffffff + 1 wraps to 0. With ptgClass set the area goes through
		// assignRange; otherwise the next stack slot becomes top and holds the range on the
		// context sheet.
		if (ptgClass)
			EvalContext.assignRange(rowRel1 ? row1 + EvalContext.col & 0x3fffffff : row1,
					colRel1 ? col1 + EvalContext.row & 0x7fff : col1,
					rowRel2 ? row2 + EvalContext.col & 0x3fffffff : row2,
					colRel2 ? col2 + EvalContext.row & 0x7fff : col2, EvalContext.top = EvalContext.top.next);
		else
			(EvalContext.top = EvalContext.top.next).setRange(EvalContext.sheet,
					rowRel1 ? row1 + EvalContext.col & 0x3fffffff : row1,
					colRel1 ? col1 + EvalContext.row & 0x7fff : col1,
					rowRel2 ? row2 + EvalContext.col & 0x3fffffff : row2,
					colRel2 ? col2 + EvalContext.row & 0x7fff : col2);
		return next;
	}

	public void accept(CalcEngine engine) {
		engine.adjustRefs(this);
	}

	int getCol1() {
		return col1;
	}

	int getCol2() {
		return col2;
	}

	public short getPtgClass() {
		// All four flags set gives 32, none set gives 16, and any mix gives 48.
		if (rowRel1 & colRel1 & rowRel2 & colRel2)
			return 32;
		if (!(rowRel1 | colRel1 | rowRel2 | colRel2))
			return 16;
		else
			return 48;
	}

	int getRow1() {
		return row1;
	}

	int getRow2() {
		return row2;
	}

	public int hashCode() {
		// The relative flags are left out of the hash, so tokens differing only in them collide,
		// but sameAs still tells them apart.
		return (((super.hashCode() * 31 + row1) * 31 + col1) * 31 + row2) * 31 + col2;
	}

	boolean isCol1Relative() {
		return colRel1;
	}

	boolean isCol2Relative() {
		return colRel2;
	}

	boolean isRow1Relative() {
		return rowRel1;
	}

	boolean isRow2Relative() {
		return rowRel2;
	}

	public void skip(Relocator relocator) {
		// Unlike the base skip, this reports the resolved area to the relocator instead of
		// advancing its iterator.
		relocator.visitRange(rowRel1 ? row1 + relocator.row & 0x3fffffff : row1, colRel1 ? col1 + relocator.col
				& 0x7fff : col1, rowRel2 ? row2 + relocator.row & 0x3fffffff : row2, colRel2 ? col2
				+ relocator.col & 0x7fff : col2, ptgClass);
	}

	void setCol1(int i) {
		col1 = (short) i;
	}

	void setCol2(int i) {
		col2 = (short) i;
	}

	void setRow1(int i) {
		row1 = i;
	}

	void setRow2(int i) {
		row2 = i;
	}

	public void setType(short i) {
		super.setType(i);
		ptgClass = (super.type & 0x60) == 64;
	}

	/**
	 * A dollar sign precedes each part whose relative flag is false, and rows print one-based, so
	 * an absolute row1 of 4 appends "$5". The text goes into the next buffer, which leaves
	 * bufferIndex one higher.
	 */
	public void render(FormulaText formulatext) {
		TextBuffer strbuf = formulatext.buffers[++formulatext.bufferIndex];
		int iRow1 = rowRel1 ? row1 + ((ParserContext) formulatext).flags & 0x3fffffff : row1;
		int iCol1 = colRel1 ? col1 + ((ParserContext) formulatext).depth & 0x7fff : col1;
		boolean rowRelative = !rowRel1;
		boolean colRelative = !colRel1;
		if (colRelative)
			strbuf.append3('$');
		ColumnLabelWriter.writeColumn(iCol1, strbuf);
		if (rowRelative)
			strbuf.append3('$');
		strbuf.appendInt(iRow1 + 1);
		strbuf.append3(':');
		int iRow2 = rowRel2 ? row2 + ((ParserContext) formulatext).flags & 0x3fffffff : row2;
		int iCol2 = colRel2 ? col2 + ((ParserContext) formulatext).depth & 0x7fff : col2;
		rowRelative = !rowRel2;
		colRelative = !colRel2;
		if (colRelative)
			strbuf.append3('$');
		ColumnLabelWriter.writeColumn(iCol2, strbuf);
		if (rowRelative)
			strbuf.append3('$');
		strbuf.appendInt(iRow2 + 1);
	}

	public void write(BiffWriter biffwriter) {
		short keeptype = (short) type;
		// The type byte is written unchanged when bit 1 of refFlags is set, and plus 8 otherwise.
		biffwriter.writeUnsignedByte((biffwriter.refFlags & 2) != 0 ? keeptype : keeptype + 8);
		biffwriter.setRef3D(row1, col1, row2, col2, rowRel1, colRel1, rowRel2, colRel2, -1, (short) 43);
	}

	public int row1;
	public int row2;
	public short col1;
	public short col2;
	public boolean rowRel1;
	public boolean rowRel2;
	public boolean colRel1;
	public boolean colRel2;
	public boolean ptgClass;
}
