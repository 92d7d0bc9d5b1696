package com.quavivan.calc;

import com.f1j.spreadsheet.CopyContext;

/**
 * The CHOOSE attribute after the index: it jumps to the start of the chosen value in targets; an
 * index out of range leaves an error and jumps to operand, past the CHOOSE.
 */
public class ArgListToken extends ParenToken {

	public FormulaToken[] targets;

	public FormulaToken copy(CopyContext ctx) {
		ArgListToken copy = new ArgListToken();
		copy.operand = operand;
		// The array clone is shallow, so the copy shares the target tokens and operand with this
		// token.
		copy.targets = (FormulaToken[]) targets.clone();
		return copy;
	}

	public void replaceNext(FormulaToken old, FormulaToken newtok) {
		super.replaceNext(old, newtok);
		// Every target equal to old is swapped, so two values that start at one token both follow
		// the replacement.
		for (int i = 0; i < targets.length; i++) {
			if (targets[i] == old) {
				targets[i] = newtok;
			}
		}
	}

	public FormulaToken evaluate(EvalContext context) {
		Operand index = context.top;
		if (!index.toInteger(context)) {
			return operand;
		}
		// Choice 1 picks targets[0]; the cast truncates any fraction still present.
		int choice = (int) index.number;
		if (choice < 1 || choice > targets.length) {
			index.setError((short) 3);
			return operand;
		}
		// The index is popped only on success. On either failure it stays on top as the result.
		context.top = index.prev;
		return targets[choice - 1];
	}

	public void write(BiffWriter writer) {
		// The CHOOSE attribute (4), the count of values, then the distance to each value and past
		// the CHOOSE.
		writer.writeShortByte((short) super.type);
		writer.writeByteValue(4);
		writer.writeShort(targets.length);
		for (int i = 0; i < targets.length; i++) {
			// With three values the distances passed are 6, 4 and 2.
			writer.addToken(targets[i], 2 * (targets.length - i));
		}
		writer.addToken(operand, -1);
	}
}
