package com.quavivan.calc;

import com.f1j.spreadsheet.CopyContext;

/**
 * The IF attribute after the condition: a true condition goes on into the then branch, a false one
 * jumps to operand, the start of the else branch, or with linked (IF with two arguments) past the
 * IF with FALSE as its value.
 */
public class TerminatorToken extends ParenToken {

	public boolean linked;

	public FormulaToken copy(CopyContext ctx) {
		TerminatorToken copy = new TerminatorToken();
		copy.operand = operand;
		copy.linked = linked;
		return copy;
	}

	public FormulaToken evaluate(EvalContext context) {
		Operand condition = context.top;
		if (!condition.toBoolean(context)) {
			// An error skips both branches and stays as the value of the IF: the then branch ends
			// with the slot just before the else branch, whose operand is the end of the IF.
			if (linked) {
				return operand;
			}
			FormulaToken slot = this;
			// The then branch's last token is a ParenToken whose operand ends the IF, and the cast
			// relies on that.
			while (slot.next != operand) {
				slot = slot.next;
			}
			return ((ParenToken) slot).operand;
		}
		if (condition.isNonZero()) {
			// A true condition is popped before the then branch runs.
			context.top = condition.prev;
			return next;
		}
		if (!linked) {
			// With linked, the false condition stays on top as the IF's value. Otherwise it is
			// popped.
			context.top = condition.prev;
		}
		return operand;
	}

	public void write(BiffWriter writer) {
		// The IF attribute (2), then the distance to the else branch.
		writer.writeShortByte((short) super.type);
		writer.writeByteValue(2);
		writer.addToken(operand, -1);
	}
}
