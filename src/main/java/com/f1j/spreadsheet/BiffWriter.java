package com.f1j.spreadsheet;

import com.f1j.io.SeekableOutputStream;
import com.elrevia.util.CharBuffer;
import com.elrevia.util.TextConverter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a book as records, the way RecordSource reads them back. A record is collected in the
 * record buffer from startRecord to flushRecord; a payload longer than recordLimit goes out as the
 * record and CONTINUE records. Text is first encoded into buffer, the text buffer, and then
 * written with writeStringData, so callers can write its length before it.
 */
public class BiffWriter extends SheetContext
{
	public boolean failed;
	public boolean compressUnicode = true;
	/**
	 * Payload size of one record and of the record being built; a longer record is split into
	 * CONTINUE records up to maxRecordSize, which callers may raise for one record.
	 */
	public int recordLimit;
	public int maxRecordSize;
	/**
	 * Counter that drawing objects number their header records with.
	 */
	public int phase;
	/**
	 * Total length of the formula that writeFormula encoded last, tokens and constants.
	 */
	public int formulaLength;
	/**
	 * Encoded text waiting for writeStringData; textLength bytes are used.
	 */
	public byte[] buffer = new byte[256];
	int textLength;
	byte[] record;
	SheetRecord formulaWriter;

	public BiffWriter(BookImpl book, OutputStream output, boolean shortHeaders, boolean bigFormat,
			boolean extendedIndex, short codePage)
	{
		super(book, shortHeaders, bigFormat, extendedIndex, codePage);
		this.output = output;
		if (output instanceof SeekableOutputStream)
			writer = (SeekableOutputStream) output;
		record = super.buffer;
		recordLimit = maxRecordSize = bufferSize - 4;
		recordType = (short) (bigFormat ? 11 : 4);
	}

	public void startRecord(short opcode)
	{
		this.opcode = opcode;
		pos = 0;
	}

	public void beginRecord(short opcode)
	{
		startRecord(opcode);
	}

	/**
	 * Writes the record built since startRecord: its header and up to recordLimit bytes, then the
	 * rest in CONTINUE records.
	 */
	public void flushRecord() throws IOException
	{
		int length = pos;
		int offset = Math.min(length, recordLimit);
		writeHeader(opcode, offset);
		output.write(record, 0, offset);
		while (offset < length)
		{
			int n = Math.min(length - offset, recordLimit);
			writeHeader((short) 60, n);
			output.write(record, offset, n);
			offset += n;
		}
		pos = 0;
	}

	public void endRecord() throws IOException
	{
		flushRecord();
	}

	/**
	 * Full headers are the opcode and the length, two bytes each. Short headers are the low byte
	 * of the opcode and, unless the opcode has a fixed length, the length in one byte, or 255 and
	 * two bytes.
	 */
	void writeHeader(short opcode, int length) throws IOException
	{
		if (!shortHeaders)
		{
			output.write(opcode);
			output.write(opcode >> 8);
			output.write(length);
			output.write(length >> 8);
			return;
		}
		int low = opcode & 0xff;
		if (recordType == 12)
		{
			// the reader maps these low bytes back for file format 12
			if (opcode == 169)
				low = 173;
			else if (opcode == 171)
				low = 172;
			else if (opcode == 77)
				low = 78;
		}
		output.write(low);
		if (!opcodeTable.hasSlot(opcode))
		{
			if (length < 255)
				output.write(length);
			else
			{
				output.write(255);
				output.write(length);
				output.write(length >> 8);
			}
		}
	}

	void ensureRoom(int n)
	{
		if (pos + n > record.length)
		{
			byte[] grown = new byte[Math.max(pos + n, Math.min(2 * record.length, maxRecordSize + 4))];
			System.arraycopy(record, 0, grown, 0, pos);
			record = grown;
		}
	}

	public void writeByte(byte value)
	{
		ensureRoom(1);
		record[pos++] = value;
	}

	public void writeShort(short value)
	{
		ensureRoom(2);
		record[pos++] = (byte) value;
		record[pos++] = (byte) (value >> 8);
	}

	public void writeInt(int value)
	{
		ensureRoom(4);
		record[pos++] = (byte) value;
		record[pos++] = (byte) (value >> 8);
		record[pos++] = (byte) (value >> 16);
		record[pos++] = (byte) (value >> 24);
	}

	public void writeDouble(double value)
	{
		long bits = Double.doubleToLongBits(value);
		writeInt((int) bits);
		writeInt((int) (bits >> 32));
	}

	public void writeBytes(byte[] bytes, int offset, int length)
	{
		ensureRoom(length);
		System.arraycopy(bytes, offset, record, pos, length);
		pos += length;
	}

	public void writeZeros(int count)
	{
		ensureRoom(count);
		while (count-- > 0)
			record[pos++] = 0;
	}

	public void writePadding(int count)
	{
		writeZeros(count);
	}

	/**
	 * Colors beyond the palette are written as limit, the automatic color.
	 */
	public int limitCapacity(int value, int limit)
	{
		return value < 0 || value > limit ? limit : value;
	}

	/**
	 * Encodes text into buffer: with unicode text (big format, text not converted) a flag byte,
	 * then one byte a character when every character fits and compressUnicode is set, else two;
	 * otherwise the bytes of the code page. Returns the number of bytes.
	 */
	public int encodeText(String text)
	{
		int n = text.length();
		if (bigFormat && convertText)
		{
			boolean wide = !compressUnicode;
			for (int i = 0; i < n && !wide; i++)
				wide = text.charAt(i) > 255;
			textLength = 1 + (wide ? 2 * n : n);
			ensureTextRoom(textLength);
			buffer[0] = (byte) (wide ? 1 : 0);
			for (int i = 0, at = 1; i < n; i++)
			{
				char c = text.charAt(i);
				buffer[at++] = (byte) c;
				if (wide)
					buffer[at++] = (byte) (c >> 8);
			}
		}
		else
		{
			ensureTextRoom(2 * n);
			TextConverter conv = converter;
			if (conv == null)
			{
				for (int i = 0; i < n; i++)
					buffer[i] = (byte) text.charAt(i);
				textLength = n;
			}
			else
				textLength = conv.fromUnicode(buffer, new CharBuffer(text), 0, n);
		}
		return textLength;
	}

	void ensureTextRoom(int n)
	{
		if (buffer.length < n)
			buffer = new byte[n];
	}

	/**
	 * Encodes text for writeStringData and returns the length field that goes before it: the
	 * number of characters in unicode text, else the number of bytes.
	 */
	public int writeString(String text)
	{
		int bytes = encodeText(text);
		return bigFormat && convertText ? text.length() : bytes;
	}

	/**
	 * As writeString, with at most max characters.
	 */
	public int writeStringLimited(String text, int max)
	{
		return writeString(text.length() > max ? text.substring(0, max) : text);
	}

	public void writeStringData()
	{
		writeBytes(buffer, 0, textLength);
	}

	public void writeEncodedText()
	{
		writeStringData();
	}

	public void flushText()
	{
		writeStringData();
	}

	/**
	 * The text without its length.
	 */
	public void writeText(String text)
	{
		writeString(text);
		writeStringData();
	}

	/**
	 * The text with its length, two bytes in big format, one byte otherwise.
	 */
	public void writeUnicodeString(String text)
	{
		int length = writeString(text);
		if (bigFormat)
			writeShort((short) length);
		else
			writeByte((byte) length);
		writeStringData();
	}

	/**
	 * Ends a drawing object's record data with the empty closing entry.
	 */
	public void writeTrailer()
	{
		writeInt(0);
	}

	/**
	 * Encodes formula at row and col through the calculation engine's formula writer and returns
	 * the length of its tokens; formulaLength gets the whole length, which flushFormulaResult then
	 * writes. No formula gives 0.
	 */
	public int writeFormula(SheetView formula, int row, int col, int flags)
	{
		formulaLength = 0;
		if (formula == null)
			return 0;
		if (formulaWriter == null)
			formulaWriter = book.calcEngine().getWriter(book, recordType);
		formulaWriter.writeRange(formula, row, col, flags, 0);
		formulaLength = formulaWriter.getDataSize();
		return formulaWriter.getRecordType();
	}

	public int writeFormula(SheetView formula)
	{
		return writeFormula(formula, 0, 0, 0);
	}

	public void flushFormulaResult()
	{
		if (formulaLength > 0)
			writeBytes(formulaWriter.getData(), 0, formulaLength);
	}
}
