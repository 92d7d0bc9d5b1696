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
 * A class for parsing delimited text.
 * <p>The delimiter defaults to tab.
 */
public class DelimitedText extends Text {
	private char delimiter = '\t';
	private TextBuffer buffer = new TextBuffer();
	
	/**
	 * Gets the delimiter.
	 * 
	 * @return      a character
	 */
	public char getDelimiter() {
		return delimiter;
	}
	
	/**
	 * Parses a delimited text input stream.
	 * 
	 * @param r			a buffered byte reader
	 * @param sink		a data range adapter
	 * @exception	java.io.IOException
	 */
	private void parseBytes(BufferedByteReader r, RangeSink sink) throws IOException, F1Exception {
		// endRange marks the end of the current row, not of the whole input.
		boolean endRange	= false;
		boolean setCell		= false;
		boolean setName		= false;
		char c				= 0;
		int cRead			= -1;
		int charPos			= 0;
		
		// check for start row not equal to the first row
		skipByteLines(r);

		// start parsing
		sink.startRange();

		// process names
		for (int i = 0; i < columns.size; i++) {
			sink.startColumnName();
			String name = getColumnName(i);
			if (name != null) {
				sink.setColumnName(name);
			}
			sink.endColumnName();
		}

		cRead = r.read();
		while (cRead != -1) {

			int columnIndex = 0;
			sink.startRow();

			endRange = false;
			while (endRange == false) {
				// read a character
				if (cRead == -1) {
					c = delimiter;
					endRange = true;
				} else {
					c = (char)(cRead & 0xFF);
				}
				// a line feed ends the row, and so does a carriage return with the line feed after it
				if (c == '\r' || c == '\n') {
					if (c == '\r') {
						cRead = r.read();
					}
					endRange = true;
					// set delimiter to end cell
					c = delimiter;
				}
				// check for end of cell
				if (c == delimiter) {
					// set cell value
					sink.startCell();
					sink.setCell(buffer.toString());
					sink.endCell();
					buffer.clear();
				} else {
					buffer.append3(c);
				}
				// On the row-ending path no further read happens here; the outer loop reads the
				// next row's first character.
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

	private void parseChars(ConvertingCharSource r, RangeSink sink) throws IOException,F1Exception {
		boolean setCell		= false;
		char	c			= 0;

		skipCharLines(r);

		// start parsing
		sink.startRange();

		// process names
		for (int i = 0; i < getColumnCount(); i++) {
			sink.startColumnName();
			String name = getColumnName(i);
			if (name != null) {
				sink.setColumnName(name);
			}
			sink.endColumnName();
		}

		c = r.read();
		// The char source signals end of input with '\0', so a NUL inside the data also ends
		// parsing.
		while (c != '\0') {

			int columnIndex = 0;
			sink.startRow();

			while (c != '\0' && (c != '\r' && c != '\n')) {

				// a field in double quotes may hold the delimiter; a doubled quote stands for one
				if (c == '"') {
					while ((c = r.read()) != '\0' && (c != '"' || (c = r.read()) == '"')) {
						buffer.append3(c);
					}
					if (c == '\0') {
						c = delimiter;
					}
				}
				// read string up to the next column
				while (c != '\r' && c != '\n' && c != delimiter ) {
					buffer.append3(c);
					// read a character
					c = r.read();
					// End of input inside a cell is treated as a delimiter so the pending cell is
					// emitted.
					if (c == '\0') {
						c = delimiter;
						break;
					}
				}
	
				// check for end of cell
				if (c == delimiter) {

					// set the cell
					sink.startCell();
					sink.setCell(buffer.toString());
					sink.endCell();
					buffer.clear();

					// read next character
					c = r.read();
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
				sink.setCell(buffer.toString());
				sink.endCell();
				buffer.clear();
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
		// Ranges are only set for the duration of the parse. An exception skips clearRanges and
		// leaves them attached.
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
	 * Sets the delimiter to a character.
	 * 
	 * @param c			a character
	 */
	public void setDelimiter(char c) {
		delimiter = c;
	}
}
