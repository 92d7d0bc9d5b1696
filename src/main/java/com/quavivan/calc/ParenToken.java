package com.quavivan.calc;

import com.f1j.spreadsheet.CopyContext;

public class ParenToken extends FormulaToken {

	public FormulaToken operand;

	public ParenToken() {
		super((short) 25, 0);
	}

	public FormulaToken copy(CopyContext ctx) {
		ParenToken cloneparen = new ParenToken();
		// The operand is shared, not deep-copied, so both tokens point to the same subexpression.
		cloneparen.operand = operand;
		return cloneparen;
	}

	public FormulaToken evaluate(EvalContext context) {
		// Evaluation jumps into the operand instead of the next token, so the bracketed expression
		// runs in place.
		return operand;
	}

	public void replaceNext(FormulaToken old, FormulaToken newtok) {
		super.replaceNext(old, newtok);
		// Both links are checked, because the old token can be reached either as the next one or
		// as the operand.
		if (operand == old)
			operand = newtok;
	}

	public void write(BiffWriter riter) {
		// The attribute token: its type byte, the skip attribute (8) and the two-byte distance to
		// operand, filled in when operand is written.
		riter.writeShortByte((short) super.type);
		riter.writeByteValue(8);
		riter.addToken(operand, -1);
	}
}
