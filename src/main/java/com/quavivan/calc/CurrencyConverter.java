/*
 * Converts an amount between the currency codes in a fixed table, going through the euro. evaluate
 * reads three to five operands off the operand stack and finds both codes by linear search. It
 * divides by the source rate, optionally rounds the intermediate amount, and multiplies by the
 * target rate. The number is written back into the first operand, and any failure gives error 3.
 */
package com.quavivan.calc;

import com.f1j.math.Numeric;
import com.elrevia.util.TextBuffer;

public class CurrencyConverter extends FormulaFunction {

	byte code;
	/**
	 * Entries line up by index with the rate and digit tables, and the trailing null stops both
	 * searches.
	 */
	private static final TextBuffer CURRENCY_CODES[] = { new TextBuffer("EUR"), new TextBuffer("BEF"),
			new TextBuffer("LUF"), new TextBuffer("DEM"), new TextBuffer("ESP"), new TextBuffer("FRF"),
			new TextBuffer("IEP"), new TextBuffer("ITL"), new TextBuffer("NLG"), new TextBuffer("ATS"),
			new TextBuffer("PTE"), new TextBuffer("FIM"), new TextBuffer("DKK"), new TextBuffer("GRD"),
			new TextBuffer("SEK"), new TextBuffer("GBP"), null };
	// the last four currencies have no fixed rate, so converting them yields an error
	private static final double CONVERSION_RATES[] = { 1.0D, 40.3399D, 40.3399D, 1.9558300000000004D,
			166.38600000000002D, 6.559570000000001D, 0.787564D, 1936.27D, 2.2037100000000005D, 13.7603D, 200.482D,
			5.945730000000001D, 0.0D, 0.0D, 0.0D, 0.0D };
	private static final int ROUNDING_DIGITS[] = { 2, 0, 0, 2, 0, 2, 2, 0, 2, 2, 1, 2, 0, 0, 0, 0 };

	public CurrencyConverter(byte code, String Name, int id, int minArgs, int maxArgs) {
		super(Name, id, true, 255, minArgs, maxArgs);
		this.code = code;
	}

	public void evaluate(EvalContext context, int argCount) {
		Operand lres = context.top;
		Operand lnum = lres.next;
		Operand cfrm = lnum.next;
		Operand lprs = argCount < 4 ? null : cfrm.next;
		Operand pfull = argCount == 5 ? lprs.next : null;
		if (!lres.toNumber(context) || !lnum.toText(context) || !cfrm.toText(context)
				|| argCount >= 4 && !lprs.toBoolean(context) || argCount == 5 && !pfull.toNumber(context)) {
			lres.setError((short) 3);
			return;
		}
		double value = lres.getNumber();
		TextBuffer codefrm = ((Operand) lnum).text;
		TextBuffer codeto = ((Operand) cfrm).text;
		boolean full = lprs == null ? false : lprs.isTrue();
		// Precision defaults to 15 and is clamped to 3..15 after rounding, so 2.6 becomes 3 and 20
		// becomes 15; only a value below 15 rounds the euro amount.
		int prs = pfull == null ? 15 : (int) Math.rint(pfull.getNumber());
		if (prs < 3)
			prs = 3;
		else if (prs > 15)
			prs = 15;
		int frm;
		// An unknown code runs on to the null sentinel, which the check below turns into an error.
		for (frm = 0; CURRENCY_CODES[frm] != null && !CURRENCY_CODES[frm].contentEquals(codefrm); frm++)
			;
		int to;
		for (to = 0; CURRENCY_CODES[to] != null && !CURRENCY_CODES[to].contentEquals(codeto); to++)
			;
		if (CURRENCY_CODES[frm] == null || CURRENCY_CODES[to] == null || CONVERSION_RATES[frm] == 0.0D
				|| CONVERSION_RATES[to] == 0.0D) {
			lres.setError((short) 3);
			return;
		}
		double result;
		// Identical codes return the amount untouched, with no rounding at all.
		if (frm == to)
			result = value;
		else {
			// Index 0 is the euro at rate 1. For 100 DEM to FRF: 100 / 1.95583 ≈ 51.1292, times
			// 6.55957 ≈ 335.3855, rounded to 2 digits gives 335.39 unless full is true.
			if (frm != 0)
				value /= CONVERSION_RATES[frm];
			if (prs < 15)
				value = Numeric.roundTo(value, prs);
			result = value * CONVERSION_RATES[to];
			if (!full)
				result = Numeric.roundTo(result, ROUNDING_DIGITS[to]);
		}
		((Operand) lres).type = 1;
		((Operand) lres).number = result;
	}

	CurrencyConverter() {
		CurrencyConverter euro = new CurrencyConverter((byte) 0, "Euroconvert", 339, 3, 5);
		euro.setAllArgsValue();
		euro.flags = 12320;
	}

}
