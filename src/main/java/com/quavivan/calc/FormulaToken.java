/*
 * The base formula token: tokens link through next, and evaluate applies an operator to the
 * evaluation context's operand stack, then returns next so the caller can walk the list. The
 * operator is chosen by type code. The defaults here report no row, column, sheet or relative flag
 * and ignore the setters, while subclasses with references override them. render passes operator
 * codes to TokenRenderer, and write emits only the type byte.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.CopyContext;

public class FormulaToken extends Base {
	/**
	 * The token code; setType clears bits 5 and 6 before OR-ing in its argument.
	 */
	public byte type;
	/**
	 * setIndex replaces only the low five bits.
	 */
	public byte index;
	public FormulaToken next;

	public FormulaToken(short type, int index) {
		this.type = (byte) type;
		this.index = (byte) index;
	}

	public FormulaToken copy(CopyContext CopyContext) {
		return new FormulaToken((short) type, index);
	}

	public boolean sameAs(FormulaToken other) {
		if (getClass() != other.getClass() || type != other.type || index != other.index)
			return false;
		return true;
	}

	public FormulaToken evaluate(EvalContext evalcontext) throws InterruptedException {
		switch (type) {

		case 3: // '\003'
			evalcontext.addTop();
			break;

		case 4: // '\004'
			evalcontext.subtractTop();
			break;

		case 5: // '\005'
			evalcontext.multiplyTop();
			break;

		case 6: // '\006'
			evalcontext.divideTop();
			break;

		case 7: // '\007'
			evalcontext.powerTop();
			break;

		case 19: // '\023'
			evalcontext.negateTop();
			break;

		case 20: // '\024'
			evalcontext.percentTop();
			break;

		case 8: // '\b'
			evalcontext.concatTop();
			break;

		case 16: // '\020'
			evalcontext.pushErrorTop();
			break;

		case 15: // '\017'
			evalcontext.compareRanges();
			break;

		case 17: // '\021'
			evalcontext.concatenateTop();
			break;

		// The comparison cases write into top only when popPair returns true. They compare top
		// with top.next and store type 3 with 1.0 for true and 0.0 for false.
		case 9: // '\t'
			if (evalcontext.popPair()) {
				Operand lres = evalcontext.top;
				boolean leq = evalcontext.top.compareOperands(evalcontext.top.next, evalcontext) < 0;
				lres.type = 3;
				lres.number = leq ? 1.0D : 0.0D;
			}
			break;

		case 10: // '\n'
			if (evalcontext.popPair()) {
				Operand lres = evalcontext.top;
				boolean leq = evalcontext.top.compareOperands(evalcontext.top.next, evalcontext) <= 0;
				lres.type = 3;
				lres.number = leq ? 1.0D : 0.0D;
			}
			break;

		case 11: // '\013'
			if (evalcontext.popPair()) {
				Operand lres = evalcontext.top;
				boolean leq = evalcontext.top.compareOperands(evalcontext.top.next, evalcontext) == 0;
				lres.type = 3;
				lres.number = leq ? 1.0D : 0.0D;
			}
			break;

		case 12: // '\f'
			if (evalcontext.popPair()) {
				Operand lres = evalcontext.top;
				boolean leq = evalcontext.top.compareOperands(evalcontext.top.next, evalcontext) >= 0;
				lres.type = 3;
				lres.number = leq ? 1.0D : 0.0D;
			}
			break;

		case 13: // '\r'
			if (evalcontext.popPair()) {
				Operand lres = evalcontext.top;
				boolean leq = evalcontext.top.compareOperands(evalcontext.top.next, evalcontext) > 0;
				lres.type = 3;
				lres.number = leq ? 1.0D : 0.0D;
			}
			break;

		case 14: // '\016'
			if (evalcontext.popPair()) {
				Operand lres = evalcontext.top;
				boolean leq = evalcontext.top.compareOperands(evalcontext.top.next, evalcontext) != 0;
				lres.type = 3;
				lres.number = leq ? 1.0D : 0.0D;
			}
			break;

		case 18: // '\022'
		case 21: // '\025'
		case 23: // '\027'
		case 24: // '\030'
		default:
			break;

		case 22: // '\026'
			evalcontext.top = evalcontext.top.next;
			evalcontext.top.type = 0;
			evalcontext.top.number = 0.0D;
			break;
		}
		return next;
	}

	public void accept(CalcEngine calcengine) {
	}

	int getCol1() {
		return -1;
	}

	/**
	 * The second-corner getters delegate to the first-corner ones, so a subclass that overrides
	 * only getCol1 or getRow1 answers for both.
	 */
	int getCol2() {
		return getCol1();
	}

	NameRef getRefObject() {
		return null;
	}

	public short getPtgClass() {
		return 0;
	}

	int getRow1() {
		return -1;
	}

	int getRow2() {
		return getRow1();
	}

	public int getXti() {
		return 0;
	}

	public int getSheet() {
		return 0;
	}

	/**
	 * index is shifted left by 7 before adding, so type 3 with index 2 hashes to 259.
	 */
	public int hashCode() {
		return type + (index << 7);
	}

	boolean isCol1Relative() {
		return false;
	}

	boolean isCol2Relative() {
		return isCol1Relative();
	}

	boolean isRow1Relative() {
		return false;
	}

	boolean isRow2Relative() {
		return isRow1Relative();
	}

	public void skip(Relocator relocator) {
		// A token with no reference only moves the relocator's iterator one step.
		relocator.iter = relocator.iter.next;
	}

	public boolean isVolatile(CopyContext ctx) {
		return false;
	}

	/**
	 * next changes only when it is the expected old token; otherwise the call does nothing.
	 */
	public void replaceNext(FormulaToken oldNext, FormulaToken newNext) {
		if (this.next == oldNext)
			this.next = newNext;
	}

	void setCol1(int i) {
	}

	void setCol2(int i) {
	}

	void setRow1(int i) {
	}

	void setRow2(int i) {
	}

	void setRef(NameRef nameref) {
	}

	public void setType(short type) {
		// The mask 0xffffff9f clears bits 5 and 6 before the new bits are OR-ed in, so type 0x45
		// with setType(0x20) becomes 0x25. The argument itself is not masked.
		this.type = (byte) (this.type & 0xffffff9f | type);
	}

	public void setIndex(int index) {
		// Values above 31 throw; otherwise the low five bits are replaced, so index 0x25 with
		// setIndex(3) becomes 0x23.
		if (index > 31)
			throw new IllegalArgumentException();
		this.index = (byte) (this.index & 0xffffffe0 | index);
	}

	public void clearState() {
	}

	public void render(FormulaText formulatext) {
		switch (type) {

		default:
			break;

		// Code 22 writes no text but still advances bufferIndex by one.
		case 22: // '\026'
			formulatext.bufferIndex++;
			break;

		case 3: // '\003'
		case 4: // '\004'
		case 5: // '\005'
		case 6: // '\006'
		case 7: // '\007'
		case 8: // '\b'
		case 9: // '\t'
		case 10: // '\n'
		case 11: // '\013'
		case 12: // '\f'
		case 13: // '\r'
		case 14: // '\016'
		case 15: // '\017'
		case 16: // '\020'
		case 17: // '\021'
		case 18: // '\022'
		case 19: // '\023'
		case 20: // '\024'
			TokenRenderer.render((short) type, formulatext);
			break;
		}
	}

	public void write(BiffWriter biffwriter) {
		// An operator or other bare token is its one type byte.
		biffwriter.writeShortByte((short) type);
	}
}
