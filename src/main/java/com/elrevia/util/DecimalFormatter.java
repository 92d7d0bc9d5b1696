package com.elrevia.util;

import com.f1j.math.Numeric;

/** Converts numbers into digit strings and approximates fractions. */

public class DecimalFormatter implements ParseConstants
{
	/** Digits before the decimal separator. */
	CharBuffer digits;

	/** Digits after the decimal separator. */
	CharBuffer fraction;

	/** Digits of the exponent. */
	CharBuffer exponentDigits;

	/**	Numerator computed by approximateFraction. */
	double rounded;
	double magnitude;
	double scale;

	/** Base 10 exponent of the digits. */
	int exponent;

	boolean negative;
	boolean exponentNegative;

	public DecimalFormatter()
	{
		digits = new CharBuffer();
		fraction = new CharBuffer();
		exponentDigits = new CharBuffer();
	}

	/** Copies the decimal digits to buffer, providing a constructed exponent and signs. */
	public void appendNumber(CharBuffer p_buf, char p_decimal)
	{
		if	(negative)
			p_buf.appendChar('-');

		if	(digits.count == 0)
			p_buf.appendChar('0');
		else
			p_buf.appendBuffer(digits);

		if	(fraction.count != 0)
		{
			p_buf.appendChar(p_decimal);
			p_buf.appendBuffer(fraction);
		}

		// The exponent is written with at least two digits.

		if	(exponentDigits.count != 0)
		{
			p_buf.appendChar('E');
			p_buf.appendChar(exponentNegative ? '-' : '+');

			// One digit is padded to two: exponent 5 prints as "E+05".
			if	(exponentDigits.count == 1)
				p_buf.appendChar('0');

			p_buf.appendBuffer(exponentDigits);
		}
	}

	/**	Appends the number using the decimal separator of the given locale. */
	public void appendLocalized(CharBuffer p_buf, int p_lcid)
	{
		BorderFormat	format;

		format = (BorderFormat) LocaleUtil.formatFor((Group) null, p_lcid);
		appendNumber(p_buf, format.decimalSep);
	}

	/**	Formats the value with the given number of digits. */
	public void formatDecimal(double p_value, int p_digits, CharBuffer p_buf, char p_decimal)
	{
		// Integer parts longer than 20 places switch to exponential form.
		computeDigits(p_value, p_digits, 20, true, 0);
		appendNumber(p_buf, p_decimal);
	}

	/**	Convenience function for "General" formats. */
	public void formatGeneral(double p_value, CharBuffer p_buf, char p_decimal)
	{
		// 15 significant digits; beyond 20 integer places exponential form is used.
		computeDigits(p_value, 15, 20, true, 0);
		appendNumber(p_buf, p_decimal);
	}

	/**
		Creates the digit strings for the specified value. It does not create localized output.
		@param p_value Number to convert.
		@param p_digits Number of digits, at most 15.
		@param p_places Limit of integer places before the exponential form is used; zero
			always uses the exponential form, a negative value scales by <code>p_digits</code>
			decimal places when the result fits.
		@param p_fixed True to remove trailing zeroes from the fraction.
		@param p_minwidth Number of digits kept before the decimal separator in exponential form.	*/
	public void computeDigits
		(double p_value, int p_digits, int p_places, boolean p_fixed, int p_minwidth)
	{
		boolean	legacy;
		boolean	scaled;
		boolean	scientific;
		int	digitcount;
		double	meg;
		int	i;

		if	(p_digits > 15)
			p_digits = 15;

		exponent = 0;
		exponentNegative = false;

		digits.clear();
		fraction.clear();
		exponentDigits.clear();

		legacy = p_places < 0;

		// -0.0 < -0.0 is false, so negative zero is not marked negative. NaN fails every
		// comparison and ends up as "0".
		if	(negative = p_value < -0.0)
			p_value = -p_value;

		if	(p_value > 0.0)
		{
			// Infinity is clamped to the largest finite double.
			if	(p_value >= Double.POSITIVE_INFINITY)
				p_value = Double.MAX_VALUE;

			scaled = false;
			meg = 0.0;

			if	(legacy)
			{
				// Scale by a fixed number of decimal places when the result fits in 15 digits.

				meg = Numeric.scaleByPow10(p_value, p_digits);

				// Example: 1.5 with 2 places gives meg 150 and exponent -2, which is "1.50" before
				// trailing zeros are trimmed.
				if	(meg < 1E15)
				{
					exponent = -p_digits;
					scaled = true;
				}
				else
					p_digits = 15;
			}

			if	(!scaled)
			{
				// Scale to p_digits significant digits.

				i = p_digits-Numeric.digitCount(p_value);
				exponent -= i;

				// 10 to the power 309 overflows a double, so larger scales are applied in two
				// steps.
				if	(i > 308)
				{
					p_value = Numeric.scaleByPow10(p_value, i-308);
					i = 308;
				}

				meg = Numeric.scaleByPow10(p_value, i);
			}

			// Adding 0.5 before the cast to long rounds half up.
			digits.appendLong((long) (meg+0.5));
		}

		switch	(digits.count)
		{
		// Zero: non-legacy writes "0" and legacy leaves the digits empty. Both clear the sign.
		case 0:
			negative = false;

			if	(!legacy)
				digits.appendChar('0');

			break;

		case 1:
			if	(legacy && digits.chars[0] == '0')
			{
				digits.count = 0;
				negative = false;
			}

			break;
		}

		scientific = p_places == 0;

		// Use the exponential form when the number does not fit into the places.

		if	(!scientific)
			if	(p_places > 0)
			{
				i = digits.count+exponent;

				// With p_places 20, exponential form is used when i > 21 or i <= -19.
				if	(i > p_places+1 || i <= -(p_places-1))
					scientific = true;
			}

		// FORMAT THE NUMBER WITHOUT AN EXPONENT:

		if	(!scientific)
		{
			if	(exponent > 0)
				digits.appendRepeated('0', exponent);
			else
				if	(exponent < 0)
				{
					digitcount = -exponent;

					if	(digitcount > digits.count)
						digitcount = digits.count;

					// Digits "123456" with exponent -2 split into "1234" and fraction "56".
					fraction.cutInto(digits, digits.count-digitcount, 0, digitcount);

					// Digits "5" with exponent -3 give fraction "005".
					if	(digitcount < -exponent)
						fraction.insertRepeatedAt('0', 0, (-exponent)-digitcount);
				}

			exponent = 0;
		}

		else
		{
			// Otherwise, use the exponential notation.

			while	(digits.count > 1 && digits.chars[digits.count-1] == '0')
			{
				--digits.count;
				++exponent;
			}

			if	(p_minwidth < 1)
				p_minwidth = 1;

			if	(digits.count > p_minwidth)
			{
				exponent += digits.count-p_minwidth;
				fraction.cutInto(digits, p_minwidth, 0, digits.count-p_minwidth);
			}

			exponentNegative = exponent < 0;

			if	(exponentNegative)
				exponent = -exponent;

			exponentDigits.appendInt(exponent);

			// The fraction is cut to p_digits, not rounded.
			if	(fraction.count > p_digits)
				fraction.count = p_digits;
		}

		if	(p_fixed)
			while	(fraction.count > 0 && fraction.chars[fraction.count-1] == '0')
				--fraction.count;
	}

	/** Approximates the value by magnitude+rounded/scale.  If <code>p_denom == 0</code>, it searches
		for the denominator below 10**<code>p_digits</code> with the smallest error, stopping once the
		error is below 1E-14.
		@param p_x Value to approximate.
		@param p_whole Non-zero to split off the integer part into <code>magnitude</code>.
		@param p_digits Number of denominator digits when no denominator is given.
		@param p_denom Fixed denominator, or 0.
	*/
	void approximateFraction(double p_x, int p_whole, int p_digits, int p_denom)
	{
		double	upper;
		double	truncated;
		double	f;
		double	digits;
		double	numerator;
		double	offset;
		double	delta;

		boolean	fixed = p_denom != 0;

		magnitude = 0.0;
		scale = fixed ? p_denom : 1.0;

		if	(negative = p_x < 0.0)
			p_x = -p_x;

		upper =	fixed
			? scale
			: Numeric.pow10(p_digits);

		// The added term equals 1/(2(upper-1)), so a value that close below an integer rounds up
		// to it. With upper 10 this is 1/18, so 2.95 becomes 3.
		truncated = offset = Math.floor((1.0 - (upper-2.0) / (upper-1.0)) / 2.0 + p_x);

		// Raising p_x to offset keeps f from going negative, and makes it 0 after rounding up.
		if	(p_x < offset)
			p_x = offset;

		f = p_x - truncated;

		if	(p_whole != 0)
		{
			p_x = f;
			magnitude = truncated;
		}

		if	(fixed)
			rounded = Math.floor(p_x*scale+0.5);
		else
		{
			if	(f != 0.0)
			{
				delta = Double.MAX_VALUE;
				// The search starts at floor(1/f)-1, at least 1, and tries every denominator below
				// upper.
				digits = Math.floor(1.0 / f) - 1.0;

				if	(digits < 1.0)
					digits = 1.0;

				while	(digits < upper)
				{
					numerator = Math.floor(f * digits + 0.5);

					offset = Math.abs(numerator / digits - f);

					if	(offset < delta)
					{
						delta = offset;
						scale = digits;

						if	(delta < 1.0E-14)
							break;
					}

					++digits;
				}
			}

			// When p_whole is 0, the whole part stays in p_x and is folded into the numerator.
			rounded = Math.floor(p_x*scale+0.5);
		}

		// A zero numerator resets the denominator to 1.
		if	(rounded == 0.0)
			scale = 1.0;
	}
}
