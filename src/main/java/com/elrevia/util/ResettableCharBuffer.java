package com.elrevia.util;

/** Subclass of <code>CharBuffer</code> that supports resetting the buffer content so that it
    can be repeatedly regenerated with modified values. Retreat capabilities are also included. */

public class ResettableCharBuffer extends TextBuffer
{
	/** Token positions are adjusted after digits inserted or removed. */
	public FormatToken[] tokens;
	public int tokenCount;

	/** Value that is reformatted when retreating. */
	public double value;
	public DecimalFormatter formatter;

	// CharBuffer object for computing the formatted value.
	public CharBuffer buffer;

	// Number of digits used when retreating.
	public int remaining;

	// Start of the digits replaced when retreating.
	public int anchor;

	public int startPos;

	/** Insertion position for additional digits. */
	public int insertPos;

	/** End of the digits replaced when retreating. */
	public int endPos;

	/** Character repeated by hexDigit. */
	public char fillChar;

	public boolean quoted;

	/** Set by markComplete. */
	public boolean finished;

	public boolean inverted;

	public ResettableCharBuffer()
	{
	}

	/**
	 * Appends a token with its position in the buffer, growing the token array as needed.
	 * @param token token character.
	 * @param pos position of the token in the buffer.
	 */
	public void appendToken(char token, int pos)
	{
		// Capacity grows 0, 1, 3, 7 (2n+1). Every new slot gets a FormatToken, so after resetState
		// the tokens are overwritten rather than reallocated.
		int capacity = (tokens == null) ? 0 : tokens.length;

		if	(tokenCount == capacity)
		{
			FormatToken[]	newTokens;
			int	newCapacity;

			newCapacity = capacity * 2 + 1;
			newTokens = new FormatToken[newCapacity];

			if	(capacity > 0)
				System.arraycopy(tokens, 0, newTokens, 0, capacity);

			while	(capacity < newCapacity)
				newTokens[capacity++] = new FormatToken();

			tokens = newTokens;
		}

		tokens[tokenCount].position = pos;
		tokens[tokenCount++].character = token;
	}

	// Shifts the token positions and the anchor, end and insertion positions
	// at or after pos by adjustment.
	public void writeDigits(int pos, int adjustment)
	{
		int i;

		// A position equal to pos also moves, so a token at the insertion point ends up after
		// inserted text.
		for	(i = 0; i < tokenCount; ++i)
		{
			if	(tokens[i].position >= pos)
				tokens[i].position += adjustment;
		}

		if	(anchor >= pos)
			anchor += adjustment;

		if	(endPos >= pos)
			endPos += adjustment;

		if	(insertPos >= pos)
			insertPos += adjustment;
	}

	// Inserts digitCount fill characters at the insertion position.
	public void hexDigit(int digitCount)
	{
		// Insert first, then shift from the old insertPos. insertPos itself moves past the fill:
		// insertPos 4, count 2 gives 6.
		insertRepeated(fillChar, insertPos, digitCount);
		writeDigits(insertPos, digitCount);
	}

	/** Resets the fill character, the flags and the tokens and removes all contents. */

	public void resetState()
	{
		// value, anchor, endPos, insertPos, remaining and finished are left untouched.
		fillChar = 0;
		quoted = false;
		inverted = false;
		tokenCount = 0;

		clear();
	}

	public void markComplete()
	{
		finished = true;
	}

	/** Reformats the value with one digit fewer at a time until the result is shorter than
	    the text between anchor and endPos, then replaces that text. Returns false when no
	    more digits can be dropped. */
	public boolean retreat()
	{
		int adjustment;

		for	(;;)
		{
			// Stops at one digit. Each pass formats with one digit fewer.
			if	(remaining <= 1)
				return false;

			--remaining;

			// Created once on first retreat and reused afterwards.
			if	(formatter == null)
			{
				buffer = new CharBuffer();
				formatter = new DecimalFormatter();
			}

			buffer.clear();
			formatter.computeDigits
				(value, remaining, remaining, true, 0);
			formatter.appendLocalized(buffer, 1);
			// Old span length minus new text length. For a span of 8 and new text of 6, adjustment
			// is 2; the loop repeats while the new text is not shorter.
			adjustment = (endPos-anchor)-buffer.count;

			if	(adjustment > 0)
				break;
		}

		replaceChars(buffer.chars, 0, buffer.count, anchor, endPos-anchor);
		// The shift starts at the old endPos, so endPos and later tokens move left by adjustment.
		// Positions inside the replaced span do not move.
		writeDigits(endPos, -adjustment);

		return true;
	}
}
