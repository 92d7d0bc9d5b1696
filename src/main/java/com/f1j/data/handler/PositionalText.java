package com.f1j.data.handler;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.RangeSink;
import com.f1j.io.BufferedByteReader;
import com.f1j.io.ConvertingCharSource;
import com.elrevia.util.F1Exception;
import com.elrevia.util.TextBuffer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits each line into cells at fixed character positions given by setDataPositions.
 */
public class PositionalText extends Text {
	
	private int[] positions;
	
	/**
	 * True when index is one of the stored positions. Index 0 or less never matches. Throws if
	 * setDataPositions was never given a non-empty array.
	 */
	boolean findColumnIndex(int index) {
		boolean result = false;
		if (index > 0) {
			for (int i = 0; i < positions.length; i++) {
				if (positions[i] == index) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	* Gets array of positions
	* @return an array of positions
	*/
	public  int[] getDataPositions() {
		return positions;
	}
	
	// sorts a[p..r] in ascending order
	private void quickSort(int[] a, int p, int r) {
		int x = a[(p + r) / 2];
		int i = p;
		int j = r;
		do {
			while (a[i] < x && i < r) i++;
			while (a[j] > x && j > p) j--;
			if (i <= j) {
				int t = a[i];
				a[i] = a[j];
				a[j] = t;
				i++;
				j--;
			}
		} while (i <= j);
		if (p < j) {
			quickSort(a, p, j);
		}
		if (i < r) {
			quickSort(a, i, r);
		}
	}
	
	private void parseBytes(BufferedByteReader r, RangeSink sink) throws IOException, F1Exception {
		boolean endRange	= false;
		boolean setCell		= false;
		boolean setName		= false;
		boolean endCell		= false;
		char c				= 0;
		int cRead			= -1;
		int charPos			= 0;
		int columnStart		= 0;
		TextBuffer cell		= null;

		cell = new TextBuffer();
		
		// check for start row not equal to the first row
		skipByteLines(r);

		// start parsing
		sink.startRange();

		// process names
		for (int i = 0; i < columns.size; i++) {
			sink.startColumnName();
			sink.setColumnName(getColumnName(i));
			sink.endColumnName();
		}

		cRead = r.read();
		while (cRead != -1) {

			int columnIndex = 0;
			sink.startRow();
			charPos = 0;
			endRange = false;
			while (endRange == false) {
				// read a character
				if (cRead == -1) {
					endCell = true;
					endRange = true;
				} else {
					// charPos counts bytes from 1 within the row. With positions {3,5}, "abcdefg"
					// gives "abc", "de", "fg".
					charPos++;
					c = (char)(cRead & 0xFF);
				}
				// a line feed ends the row, and so does a carriage return with the line feed after it
				if (c == '\r' || c == '\n') {
					if (c == '\r') {
						cRead = r.read();
					}
					endCell = true;
					endRange = true;
				} else if (cRead != -1) {
					cell.append3(c);
				}
				// A cell closes right after the byte at a listed position, and also at the end of
				// the row.
				if (endCell == true || findColumnIndex(charPos) == true) {
					// set cell value
					sink.startCell();
					sink.setCell(cell.toString());
					sink.endCell();
					cell.clear();
					endCell = false;
				}
				if (endRange == false) {
					// read next character
					cRead = r.read();
					c = (char)(cRead & 0xFF);
				}
			}

			sink.endRow();

			// read the first character of the next row
			cRead = r.read();
		}

		// end parsing
		sink.endRange();

	}

	private void parseChars(ConvertingCharSource r, RangeSink sink) throws IOException, F1Exception {
		boolean endRange	= false;
		boolean setCell		= false;
		boolean setName		= false;
		boolean endCell 	= false;
		char	c			= 0;
		int		charPos		= 0;
		int		columnStart	= 0;
		TextBuffer cell 	= new TextBuffer();

		skipCharLines(r);

		// start parsing
		sink.startRange();

		// process names
		for (int i = 0; i < getColumnCount(); i++) {
			sink.startColumnName();
			sink.setColumnName(getColumnName(i));
			sink.endColumnName();
		}

		c = r.read();
		while (c != '\0') {

			int columnIndex = 0;
			sink.startRow();
			// charPos starts at 1 and counts characters within the row, matching the 1-based
			// positions.
			charPos = 1;
			while (c != '\0' && (c != '\r' && c != '\n')) {

				// read string up to the next column
				for (; c != '\r' && c != '\n' && findColumnIndex(charPos) == false; charPos++) {
					cell.append3(c);
					// read a character
					c = r.read();
					if (c == '\0') {
						endCell = true;
						break;
					}
				}
	
				// The character at the boundary position is part of the cell it closes; a line end or
				// the end of input is not.
				if (c != '\r' && c != '\n' && c != '\0') {
					cell.append3(c);
				}
				// check for end of cell
				if (endCell == true || findColumnIndex(charPos) == true) {

                    // set the cell
					sink.startCell();
					sink.setCell(cell.toString());
					sink.endCell();
					cell.clear();

					// read next character
					c = r.read();
					endCell = false;
					charPos++;
				}

			}
			// check for end of row
			if (c == '\r' || c == '\n') {
				char lastChar = c;
				// read next character
				c = r.read();
				// check for carriage return followed with line feed
				if (lastChar == '\r' && c == '\n') {
					// read next character
					c = r.read();
				}
				// set the cell
				sink.startCell();
				sink.setCell(cell.toString());
				sink.endCell();
				cell.clear();
			}

			sink.endRow();
		}

		// end parsing
		sink.endRange();

	}

	/**
	 * @see com.f1j.data.handler.Handler#refresh(com.f1j.io.ConvertingCharSource, com.f1j.data.adapter.RangeSink, com.f1j.data.DataRange[])
	 */
	public void refresh(ConvertingCharSource r, RangeSink sink, DataRange[] ranges) throws Exception {
		sink.setRanges(ranges);
		parseChars(r, sink);
		sink.clearRanges();
	}

	/**
	 * @see com.f1j.data.handler.Handler#refresh(java.io.InputStream, com.f1j.data.adapter.RangeSink, com.f1j.data.DataRange[])
	 */
	public void refresh(InputStream is, RangeSink sink, DataRange[] ranges) throws Exception {
		BufferedByteReader r = new BufferedByteReader(is);
		sink.setRanges(ranges);
		parseBytes(r, sink);
		sink.clearRanges();
	}

	/**
	* Sorts the given positions in place and stores a copy of them.
	 * @param n an array of positions
	*/
	public  void setDataPositions(int[] n) {
		if (n.length > 0) {
			quickSort(n, 0, n.length - 1);
			positions = new int[n.length];
			System.arraycopy(n, 0, positions, 0, n.length);
		}
	}
}
