package com.f1j.spreadsheet;

import com.f1j.io.SeekableOutputStream;
import com.elrevia.paint.CellBorder;
import com.elrevia.paint.Font2;
import com.elrevia.util.CellStyle;
import com.elrevia.util.ListEntry;
import com.elrevia.util.CharBuffer;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatInfo;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.TextBuffer;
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
	boolean pending;
	SheetRecord formulaWriter;

	public BiffWriter(BookImpl book, OutputStream output, boolean shortHeaders, boolean bigFormat,
			boolean extendedIndex, short codePage)
	{
		super(book, shortHeaders, bigFormat, extendedIndex, codePage);
		this.output = output;
		if (output instanceof SeekableOutputStream)
			writer = (SeekableOutputStream) output;
		// The record buffer starts as the context's buffer. Once ensureRoom grows it, record is a
		// new array and super.buffer is left as it was.
		record = super.buffer;
		// The payload limit is 4 less than bufferSize, the size of a full record header.
		recordLimit = maxRecordSize = bufferSize - 4;
		// write replaces this with the code it is given.
		recordType = (short) (bigFormat ? 11 : 4);
	}

	public void startRecord(short opcode)
	{
		this.opcode = opcode;
		pos = 0;
		pending = true;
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
		// Only the first flushRecord after startRecord writes anything. Callers can therefore
		// flush to finish a record that an earlier step left open, as writeEof and writeWindow do.
		if (!pending)
			return;
		pending = false;
		int length = pos;
		// Worked split: with recordLimit 100, a 250-byte payload goes out as the record with 100
		// bytes, then CONTINUE records of 100 and 50. An empty record still gets its header.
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
			// OutputStream.write keeps only the low 8 bits, so each pair goes out low byte first.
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
		// Opcodes that have a slot in opcodeTable are written with no length field at all.
		if (!opcodeTable.hasSlot(opcode))
		{
			// 255 marks the three-byte form, so a length of exactly 255 takes it too. Lengths
			// above 65535 keep only their low 16 bits.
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
			// Example: record.length 100, pos 98, n 10 and maxRecordSize 1000 give max(108,
			// min(200, 1004)) = 200. Doubling stops at maxRecordSize plus 4, but a single larger
			// write still gets its pos + n bytes.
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
		// The low word goes first, so the double is written as 8 little-endian bytes.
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
		// For example, limitCapacity(70, 64) and limitCapacity(-1, 64) both give 64.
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
			// Worked example: "abc" with compressUnicode set is 4 bytes, flag 0 followed by one
			// byte each. With compressUnicode clear it is 7 bytes.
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
			// Twice the character count is reserved before conversion.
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
		// The old contents are not copied, and buffer can be a new array after any encodeText.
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
		// In unicode text the length field counts characters, but textLength also counts the flag
		// byte and two bytes for each wide character. For example, "abc" returns 3 here with 4
		// bytes of data. Two characters, one of them above 255, return 2 with 5 bytes.
		return bigFormat && convertText ? text.length() : bytes;
	}

	/**
	 * As writeString, with at most max characters.
	 */
	public int writeStringLimited(String text, int max)
	{
		// max counts characters before encoding. The encoded text can be up to twice as many
		// bytes, plus the flag byte.
		return writeString(text.length() > max ? text.substring(0, max) : text);
	}

	public void writeStringData()
	{
		writeBytes(buffer, 0, textLength);
	}

	public void flushText()
	{
		writeStringData();
	}

	/**
	 * The text with its length, as readString reads it.
	 */
	public void writeText(String text)
	{
		writeUnicodeString(text);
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
		// formulaLength is reset first, so flushFormulaResult writes nothing after a null formula.
		formulaLength = 0;
		if (formula == null)
			return 0;
		if (formulaWriter == null)
			formulaWriter = book.calcEngine().getWriter(book, mapRecordType());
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

	/**
	 * length characters from start, one byte each.
	 */
	public void writeCharRange(char[] chars, int start, int length)
	{
		ensureRoom(length);
		for (int i = 0; i < length; i++)
			record[pos++] = (byte) chars[start + i];
	}

	public void writeChars(char[] chars, int length)
	{
		writeCharRange(chars, 0, length);
	}

	/**
	 * Writes the whole book in file format code (4 and 5 the older layout, 11 to 13 the big one;
	 * 5, 12 and 13 with short headers): the book's records (fonts, number formats, cell formats,
	 * sheets, names), then each sheet's records (column and row attributes, cells, merged ranges,
	 * window). Sets failed when writing throws.
	 */
	public void write(short code) throws IOException
	{
		recordType = code;
		// failed stays true unless every step up to output.flush succeeds, whatever exception ends
		// the write. An F1Exception is rethrown as an IOException that carries only its text.
		failed = true;
		try
		{
			// These tables are reindexed before any record that refers to their entries by index.
			book.fonts.reindexAll();
			book.numberFormats.reindexAll();
			book.formats.reindexAll();
			book.styles.reindexAll();
			// writeBof leaves its record open. The next flushRecord, here or in writeWindow,
			// writes it out.
			writeBof(5);
			if (shortHeaders)
			{
				// file version of the native layouts: 1792 with extended indexes (cell blocks,
				// formula table), 1537 for the big format, 1280 for the small one
				flushRecord();
				startRecord((short) 238);
				writeInt(extendedIndex ? 1792 : bigFormat ? 1537 : 1280);
				flushRecord();
			}
			writeWindow();
			writeFonts();
			writeNumberFormats();
			writeCellFormats();
			int sheetCount = book.getSheetCount();
			for (int i = 0; i < sheetCount; i++)
			{
				SheetImpl sheet = book.sheets[i];
				startRecord((short) 133);
				// Full headers carry four zero bytes ahead of the flags; the short-header layouts
				// leave them out.
				if (!shortHeaders)
					writeInt(0);
				writeByte((byte) (sheet.getHiddenState() & 3));
				writeByte((byte) (sheet.getSheetType() == 2 ? 1 : 0));
				// The name length is a single byte in every layout, unlike in writeUnicodeString.
				writeByte((byte) writeString(sheet.getName()));
				writeStringData();
				flushRecord();
			}
			// The link tables (book, sheets, names, add-ins the formulas use) go before the names:
			// the wide layouts keep one table for the book, the narrow ones one a sheet.
			if (formulaWriter == null)
				formulaWriter = book.calcEngine().getWriter(book, mapRecordType());
			// When getWriter gives null, neither the link tables nor the formula table are
			// written.
			if (formulaWriter != null)
			{
				short layout = mapRecordType();
				if (layout == 2 || layout == 3 || layout == 5)
					formulaWriter.readFrom(this);
				else
					formulaWriter.writeSheet(null, this);
				// With extended indexes every formula is written once, in the book's table, and
				// cells and names give its index.
				if (extendedIndex)
					formulaWriter.write(this);
			}
			if (shortHeaders)
				writeStyles();
			writeNames();
			writeEof();
			for (int i = 0; i < sheetCount; i++)
				writeSheet(book.sheets[i]);
			output.flush();
			failed = false;
		}
		catch (F1Exception e)
		{
			throw new IOException(e.toString());
		}
	}

	void writeBof(int type)
	{
		startRecord((short) 2057);
		// The native layouts tell their version by the high byte: 7 with extended indexes, 6 for
		// the big format, 5 otherwise (BookImpl.readFromStream checks it).
		writeShort((short) (shortHeaders && extendedIndex ? 0x700 : bigFormat ? 0x600 : 0x500));
		writeShort((short) type);
		// The short-header native layout of the small format has a 4-byte BOF.
		if (bigFormat || !shortHeaders)
		{
			writeShort((short) 0);
			writeShort((short) 0);
		}
		if (bigFormat && !shortHeaders)
		{
			writeInt(0);
			writeInt(0x600);
		}
	}

	void writeEof() throws IOException
	{
		flushRecord();
		startRecord((short) 10);
		flushRecord();
	}

	private void writeIndex(int index)
	{
		if (extendedIndex)
			writeInt(index);
		else
			writeShort((short) index);
	}

	private void writeWindow() throws IOException
	{
		flushRecord();
		WorkbookSheets window = book.getBookViewInfo();
		startRecord((short) 61);
		writeShort((short) window.left);
		writeShort((short) window.top);
		// Width and height are written as differences from the left and top edges.
		writeShort((short) (window.right - window.left));
		writeShort((short) (window.bottom - window.top));
		// the scroll bar modes of the active sheet stand for the book's, the tab mode is scale
		SheetOptions view = book.sheets[window.getActiveSheet()].getSheetOptions();
		writeShort((short) ((window.isHidden() ? 1 : 0) | (window.isWindowMinimized() ? 2 : 0) | (view.borderStyle != 0 ? 8 : 0)
				| (view.borderColor != 0 ? 0x10 : 0) | (window.getTabs() != 0 ? 0x20 : 0)));
		writeShort((short) window.getActiveSheet());
		writeShort((short) window.firstVisibleTab);
		writeShort((short) 1);
		// A tabRatio of 0 is written as 600.
		writeShort((short) (window.tabRatio != 0 ? window.tabRatio : 600));
		flushRecord();
	}

	/**
	 * Fonts are read back in order, with index 4 left out, so the file's fifth font is the book's
	 * font 5.
	 */
	private void writeFonts() throws IOException
	{
		int count = book.getFontCount();
		for (int i = 0; i < count; i++)
		{
			if (i == 4)
				continue;
			Font2 font = book.getFontAt(i);
			startRecord((short) 49);
			writeShort((short) font.size);
			writeShort((short) ((font.italic ? 2 : 0) | (font.strikeout ? 8 : 0) | (font.outline ? 0x10 : 0)
					| (font.shadow ? 0x20 : 0)));
			// Only colors 8 to 63 are kept. Any other color, the low eight included, is written as
			// 0x7fff.
			writeShort((short) (font.color >= 8 && font.color <= 63 ? font.color : 0x7fff));
			writeShort((short) (font.bold ? 700 : 400));
			writeShort((short) 0);
			writeByte((byte) (font.underline ? 1 : 0));
			writeZeros(3);
			writeByte((byte) writeString(font.name != null ? font.name : ""));
			writeStringData();
			flushRecord();
		}
	}

	private void writeNumberFormats() throws IOException
	{
		FormatInfo format = LocaleUtil.factory.createFormat(book.getGroup(), 1073741825, 1073741825);
		TextBuffer text = new TextBuffer();
		int count = book.getNumberFormatCount();
		for (int i = 0; i < count; i++)
		{
			CellStyle style = book.getNumberFormatAt(i);
			// Missing formats are skipped, so each record carries its own index i and gaps in the
			// table survive.
			if (style == null)
				continue;
			text.clear();
			style.toFormatString(book.getGroup(), format, text);
			startRecord((short) 1054);
			writeShort((short) i);
			int length = writeString(text.toString());
			if (bigFormat)
				writeShort((short) length);
			else
				writeByte((byte) length);
			writeStringData();
			flushRecord();
		}
	}

	/**
	 * The cell formats, laid out as RecordSource reads them back.
	 */
	private void writeCellFormats() throws IOException
	{
		int count = book.getFormatCount();
		for (int i = 0; i < count; i++)
		{
			CellFormat2 f = book.getFormatAt(i);
			// A missing entry is written as the default format. Every index then keeps a record
			// and later indexes do not shift.
			if (f == null)
				f = book.getDefaultFormat();
			int font = f.font != null && f.font.hasIndex() ? f.font.getState() : 0;
			int style = f.border != null && f.border.hasIndex() ? f.border.getState() : 0;
			// orientation keeps 12 bits starting at bit 4, so it never reaches the four low
			// protection flags.
			int protection = (f.locked ? 1 : 0) | (f.hiddenFormula ? 2 : 0) | (f.showFormula ? 4 : 0) | (f.shrink ? 8 : 0)
					| (f.orientation & 0xfff) << 4;
			int used = (f.fontSet ? 0x400 : 0) | (f.borderSet ? 0x800 : 0) | (f.alignSet ? 0x1000 : 0)
					| (f.patternSet ? 0x2000 : 0) | (f.colorSet ? 0x4000 : 0) | (f.protectionSet ? 0x8000 : 0);
			// lineStyles must not be null, because both layouts read every side of it.
			CellBorder b = f.lineStyles;
			int pattern = f.patternIndex & 0x3f;
			int fore = f.foreColor & 0x7f;
			int back = f.backColor & 0x7f;
			if (pattern >= 2 && pattern <= 49)
			{
				// the reader swaps these for hatched patterns
				int swap = fore;
				fore = back;
				back = swap;
			}
			startRecord((short) 224);
			writeShort((short) font);
			writeShort((short) style);
			writeShort((short) protection);
			if (bigFormat)
			{
				// Rotation 91 becomes 255, and negative angles map above 90: -45 is written as
				// 135.
				int rotation = f.formatCode;
				if (rotation == 91)
					rotation = 255;
				else if (rotation < 0)
					rotation = 90 - rotation;
				writeShort((short) ((f.alignment & 7) | (f.useFont ? 8 : 0) | (f.indent & 7) << 4 | (rotation & 0xff) << 8));
				writeShort((short) used);
				writeShort((short) ((b.leftStyle & 0xf) | (b.rightStyle & 0xf) << 4 | (b.topStyle & 0xf) << 8
						| (b.bottomStyle & 0xf) << 12));
				writeShort((short) ((b.leftColor & 0x7f) | (b.rightColor & 0x7f) << 7));
				writeShort((short) ((b.topColor & 0x7f) | (b.bottomColor & 0x7f) << 7));
				// The pattern fills the top six bits, so pattern 63 gives 0xfc00.
				writeShort((short) (pattern << 10));
				writeShort((short) (fore | back << 7));
			}
			else
			{
				// Only -90 and 90 survive in the small layout; any other angle is written as 0.
				int rotation = f.formatCode == -90 ? 2 : f.formatCode == 90 ? 3 : 0;
				// Here the used flags share the word. Alignment takes bits 0 to 2, useFont bit 3,
				// indent bits 4 to 6, rotation bits 8 and 9 and used bits 10 to 15, so none of
				// them overlap.
				writeShort((short) ((f.alignment & 7) | (f.useFont ? 8 : 0) | (f.indent & 7) << 4 | rotation << 8 | used));
				writeShort((short) (fore | back << 7));
				writeShort((short) (pattern | (b.bottomStyle & 7) << 6 | (b.bottomColor & 0x7f) << 9));
				writeShort((short) ((b.topStyle & 7) | (b.leftStyle & 7) << 3 | (b.rightStyle & 7) << 6 | (b.topColor & 0x7f) << 9));
				writeShort((short) ((b.leftColor & 0x7f) | (b.rightColor & 0x7f) << 7));
			}
			if (shortHeaders)
			{
				// the native layouts add the validation holder's index and the extended flags
				writeShort((short) (f.fill != null && f.fill.hasIndex() ? f.fill.getState() : 0));
				writeShort(f.shade);
			}
			flushRecord();
		}
	}

	/**
	 * The validation holders the cell formats point at, in table order: the text and the rule.
	 */
	private void writeStyles() throws IOException
	{
		int count = book.getStyleCount();
		for (int i = 0; i < count; i++)
		{
			FormulaHolder style = book.getStyleAt(i);
			// A missing holder is still written, with no text and no rule, so the indexes stored
			// in the cell formats stay in step.
			String text = style != null && style.text != null ? style.text : "";
			SheetView rule = style != null ? style.parsed : null;
			int length = rule != null && !extendedIndex ? writeFormula(rule, 0, 0, 0) : 0;
			if (rule == null || extendedIndex)
				formulaLength = 0;
			byte[] tokens = new byte[formulaLength];
			if (formulaLength > 0)
				System.arraycopy(formulaWriter.getData(), 0, tokens, 0, formulaLength);
			startRecord((short) 32493);
			writeShort((short) text.length());
			if (extendedIndex)
				writeInt(rule instanceof ListEntry ? ((ListEntry) rule).getState() : -1);
			else
				writeShort((short) length);
			// The text is written one byte per character and followed by a zero byte. Its length
			// field counts characters.
			writeChars(text.toCharArray(), text.length());
			writeByte((byte) 0);
			writeBytes(tokens, 0, tokens.length);
			flushRecord();
		}
	}

	private void writeNames() throws IOException
	{
		int count = book.getDefinedNameCount();
		for (int i = 0; i < count; i++)
		{
			DefinedName name = book.getDefinedNameAt(i);
			// Every name is written, so the names keep their indexes; one without a formula has
			// no tokens.
			if (name == null || name.name == null)
			{
				startRecord((short) 24);
				writeShort((short) 0);
				writeByte((byte) 0);
				writeByte((byte) writeString(""));
				if (extendedIndex)
					writeInt(-1);
				else
					writeShort((short) 0);
				writeShort((short) 0);
				writeShort((short) 0);
				writeZeros(4);
				writeStringData();
				flushRecord();
				continue;
			}
			int length = name.formula != null && !extendedIndex ? writeFormula(name.formula, 0, 0, 0) : 0;
			if (name.formula == null || extendedIndex)
				formulaLength = 0;
			int total = formulaLength;
			byte[] tokens = new byte[total];
			if (total > 0)
				System.arraycopy(formulaWriter.getData(), 0, tokens, 0, total);
			startRecord((short) 24);
			writeShort((short) ((name.hidden ? 1 : 0) | (name.function ? 2 : 0) | (name.visualBasic ? 4 : 0)
					| (name.macro ? 8 : 0) | (name.complex ? 0x10 : 0) | (name.builtIn ? 0x20 : 0)
					| (name.functionGroup & 0x3f) << 6));
			writeByte((byte) 0);
			int nameLength = writeString(name.name);
			writeByte((byte) nameLength);
			if (extendedIndex)
				writeInt(name.formula instanceof ListEntry ? ((ListEntry) name.formula).getState() : -1);
			else
				writeShort((short) length);
			writeShort((short) 0);
			// This is 0 for a name of the whole book, else one more than the sheet's number, so
			// sheet 0 is written as 1.
			writeShort((short) (name.sheet != null ? name.sheet.getSheetNumber() + 1 : 0));
			writeZeros(4);
			writeStringData();
			writeBytes(tokens, 0, total);
			flushRecord();
		}
	}

	private void writeSheet(SheetImpl sheet) throws IOException, F1Exception
	{
		writeBof(16);
		flushRecord();
		if (formulaWriter == null)
			formulaWriter = book.calcEngine().getWriter(book, mapRecordType());
		short layout = mapRecordType();
		// Layouts 2, 3 and 5 wrote their single table in write; the other layouts write one table
		// for each sheet here.
		if (formulaWriter != null && layout != 2 && layout != 3 && layout != 5)
			formulaWriter.writeSheet(sheet, this);
		SpanList2 rows = sheet.rowInfo;
		startRecord((short) (bigFormat ? 549 : 37));
		writeShort((short) (rows.hidden ? 0 : 1));
		writeShort((short) rows.getSize());
		flushRecord();
		SpanList2 cols = sheet.colInfo;
		startRecord((short) 153);
		writeShort((short) cols.getSize());
		flushRecord();
		for (RowInfo info = cols.getHead(); info != null; info = info.nextRow)
		{
			// The first span with an index past 255 ends the loop, so no span after it is written
			// either.
			if (info.index > 255)
				break;
			if (info.format == book.getDefaultFormat() && info.height == cols.getSize() && !info.hidden
					&& info.outlineLevel == 0)
				continue;
			startRecord((short) 125);
			writeShort((short) info.index);
			// This field is capped at 255, like the index above.
			writeShort((short) Math.min(info.rowNumber, 255));
			writeShort((short) info.height);
			writeShort((short) Math.max(info.format.getState(), 0));
			writeShort((short) ((info.hidden ? 1 : 0) | (info.outlineLevel & 7) << 8 | (info.outlineHidden ? 0x1000 : 0)));
			writeShort((short) 0);
			flushRecord();
		}
		int rowCount = sheet.size;
		// The dimensions cover rows 0 to rowCount and columns 0 to 256. The row fields are four
		// bytes each in the big format.
		startRecord((short) 512);
		if (bigFormat)
		{
			writeInt(0);
			writeInt(rowCount);
		}
		else
		{
			writeShort((short) 0);
			writeShort((short) rowCount);
		}
		writeShort((short) 0);
		writeShort((short) 256);
		writeShort((short) 0);
		flushRecord();
		if (extendedIndex)
		{
			writeRowRuns(rows);
			writeCellBlocks(sheet);
		}
		else
		for (int row = 0; row < rowCount; row++)
		{
			RowInfo info = rows.endUpdate(row);
			if (info.format == book.getDefaultFormat() && info.customHeight && !info.hidden && info.outlineLevel == 0)
				continue;
			CellColumn data = sheet.rows[row];
			startRecord((short) 520);
			writeIndex(row);
			writeShort((short) 0);
			writeShort((short) (data != null ? data.size : 0));
			writeShort((short) info.height);
			writeShort((short) 0);
			writeShort((short) 0);
			writeShort((short) ((info.outlineLevel & 7) | (info.outlineHidden ? 0x10 : 0) | (info.hidden ? 0x20 : 0)
					| (info.heightSet ? 0 : 0x40) | (info.format != book.getDefaultFormat() ? 0x80 : 0)));
			writeShort((short) Math.max(info.format.getState(), 0));
			flushRecord();
		}
		// In the extended layout the cells went out through writeCellBlocks, so this loop only
		// runs for the other layouts.
		for (int row = 0; row < rowCount && !extendedIndex; row++)
		{
			CellColumn data = sheet.rows[row];
			if (data == null)
				continue;
			for (int col = 0; col < data.size; col++)
			{
				Cell cell = data.cells[col];
				if (cell != null)
					writeCell(cell, row, col);
			}
		}
		int merged = sheet.getMergedRangeCount();
		if (merged > 0)
		{
			// All merged ranges go into one record, and flushRecord splits a long list into
			// CONTINUE records. Columns go through writeIndex, while rows always take two bytes.
			startRecord((short) 229);
			writeIndex(merged);
			for (int i = 0; i < merged; i++)
			{
				CellRange range = sheet.getMergedRange(i);
				writeIndex(range.firstCol);
				writeIndex(range.lastCol);
				writeShort((short) range.firstRow);
				writeShort((short) range.lastRow);
			}
			flushRecord();
		}
		// the drawing objects, each as its object record and what follows it (a chart's records)
		for (GRObject object = sheet.grObjects.first; object != null; object = object.nextObject)
			if (!object.m_bDeleted)
				object.writeObj(this);
		writePageSetup(sheet);
		SheetOptions view = sheet.getViewInfo();
		boolean frozen = view.selectionRowCount > 0 || view.selectionColumnCount > 0;
		startRecord((short) 574);
		writeShort((short) ((view.showFormulas ? 1 : 0) | (view.showGridlines ? 2 : 0)
				| (view.showRowHeading || view.showColHeading ? 4 : 0) | (frozen ? 8 : 0)
				| (view.showZeroValues ? 0x10 : 0) | (view.defaultGridColor ? 0x20 : 0) | (view.rightToLeft ? 0x40 : 0)
				| (view.showOutlines ? 0x80 : 0) | (book.getBookViewInfo().endUpdate(sheet.getSheetNumber()) ? 0x200 : 0)));
		// with frozen panes the window starts at the frozen cells, and the pane record gives the
		// frozen counts and the scrolling part's top left cell
		writeIndex(frozen ? view.selectionStartRow : view.topRow);
		writeShort((short) (frozen ? view.selectionStartColumn : view.leftCol));
		writeInt(view.gridColor);
		if (frozen)
		{
			flushRecord();
			startRecord((short) 65);
			writeIndex(view.selectionColumnCount);
			writeIndex(view.selectionRowCount);
			writeIndex(view.topRow);
			writeShort((short) view.leftCol);
		}
		// writeEof's flushRecord also writes the window or pane record still pending.
		writeEof();
	}

	/**
	 * Row attributes in the extended layout: one record of runs, each the last row it reaches,
	 * the height (0x8000 for a height of its own), the flags and the format index.
	 */
	private void writeRowRuns(SpanList2 rows) throws IOException
	{
		startRecord((short) 520);
		for (RowInfo info = rows.getHead(); info != null; info = info.nextRow)
		{
			// A run is 10 bytes. A new record starts before any run could cross recordLimit, so
			// CONTINUE never splits a run.
			if (pos > recordLimit - 16)
			{
				flushRecord();
				startRecord((short) 520);
			}
			writeInt(info.rowNumber);
			// Heights keep 15 bits, and bit 15 carries customHeight.
			writeShort((short) ((info.height & 0x7fff) | (info.customHeight ? 0x8000 : 0)));
			writeShort((short) ((info.outlineLevel & 7) | (info.outlineHidden ? 0x10 : 0) | (info.hidden ? 0x20 : 0)
					| (info.heightSet ? 0 : 0x40) | (info.format != book.getDefaultFormat() ? 0x80 : 0)));
			writeShort((short) Math.max(info.format.getState(), 0));
		}
		flushRecord();
	}

	/**
	 * The cells in the extended layout: blocks of entries, each an option byte (1 type, 2 number,
	 * 4 text, 8 format, 0x10 formula index, 0x20 row, 0x40 column) and those fields, ended by 255;
	 * a row's cells go from its last column down.
	 */
	private void writeCellBlocks(SheetImpl sheet) throws IOException
	{
		boolean open = false;
		for (int row = 0; row < sheet.size; row++)
		{
			CellColumn data = sheet.rows[row];
			if (data == null)
				continue;
			// Last column first: the reader sizes the row by its first cell.
			for (int col = data.size - 1; col >= 0; col--)
			{
				Cell cell = data.cells[col];
				if (cell == null)
					continue;
				if (!open)
				{
					startRecord((short) 251);
					open = true;
				}
				SheetView formula = (cell.flags & 0x1000) != 0 ? cell.getSheetView() : null;
				String text = cell.type == 2 && cell.text != null ? cell.text.toString() : null;
				// Options 1, 8, 0x10, 0x20 and 0x40 are always set. A type-2 cell with no text is
				// marked as a number, and a type-0 cell carries neither number nor text.
				int options = 1 | 8 | 0x10 | 0x20 | 0x40 | (text != null ? 4 : cell.type != 0 ? 2 : 0);
				writeByte((byte) options);
				writeByte((byte) cell.type);
				if ((options & 2) != 0)
					writeDouble(cell.number);
				if (text != null)
					writeUnicodeString(text);
				// A format without an index is written as 15, as in writeCell.
				writeShort((short) (cell.format != null && cell.format.hasIndex() ? cell.format.getState() : 15));
				writeInt(formula instanceof ListEntry ? ((ListEntry) formula).getState() : -1);
				writeInt(row);
				writeShort((short) col);
				// An entry without text is at most 22 bytes, so the 300 bytes left always hold the
				// next one. An entry with text adds its length field and encoded text, and a long
				// text can run past recordLimit into CONTINUE records.
				if (pos > recordLimit - 300)
				{
					writeByte((byte) 255);
					flushRecord();
					open = false;
				}
			}
		}
		if (open)
		{
			writeByte((byte) 255);
			flushRecord();
		}
	}

	/**
	 * The sheet's print settings, as RecordSource reads them: sheet options (fit to page, outline
	 * directions), header and footer, page breaks, centring, margins, headings and gridlines, and
	 * the page setup record.
	 */
	private void writePageSetup(SheetImpl sheet) throws IOException
	{
		HeaderFooter setup = sheet.pageBreaks;
		startRecord((short) 129);
		// Bit 1 is always set. The outline direction bits are set when the lists are not reversed.
		writeShort((short) ((setup.fitToPage ? 0x100 : 0) | (sheet.lotusEvaluation ? 0x4000 : 0)
				| (sheet.rowInfo.reversed ? 0 : 0x40) | (sheet.colInfo.reversed ? 0 : 0x80) | 1));
		flushRecord();
		if (setup.getHeader() != null)
		{
			startRecord((short) 20);
			writeUnicodeString(setup.getHeader());
			flushRecord();
		}
		if (setup.getFooter() != null)
		{
			startRecord((short) 21);
			writeUnicodeString(setup.getFooter());
			flushRecord();
		}
		writeBreaks((short) 27, setup.headerSection, maxCode);
		writeBreaks((short) 26, setup.footerSection, maxIndex);
		writeBooleanRecord((short) 131, setup.horizontallyCentered);
		writeBooleanRecord((short) 132, setup.verticallyCentered);
		double[] margins = {setup.leftMargin, setup.rightMargin, setup.topMargin, setup.bottomMargin};
		for (int i = 0; i < 4; i++)
		{
			// These are opcodes 38 to 41, in the order left, right, top, bottom.
			startRecord((short) (38 + i));
			writeDouble(margins[i]);
			flushRecord();
		}
		// A single flag stands for both row and column headings.
		writeBooleanRecord((short) 42, setup.printRowHeadings || setup.printColumnHeadings);
		writeBooleanRecord((short) 43, setup.printGridlines);
		startRecord((short) 161);
		writeShort((short) setup.paperSize);
		writeShort((short) setup.scale);
		writeShort((short) setup.startPageNumber);
		writeShort((short) setup.fitWidth);
		writeShort((short) setup.fitHeight);
		// landscape and autoPageNumber are inverted: portrait sets 2, and 0x80 is set when page
		// numbers are not automatic.
		writeShort((short) ((setup.leftToRight ? 1 : 0) | (setup.landscape ? 0 : 2) | (setup.noPrinterSettings ? 4 : 0)
				| (setup.blackAndWhite ? 8 : 0) | (setup.autoPageNumber ? 0 : 0x80)));
		writeShort((short) setup.horizontalResolution);
		writeShort((short) setup.verticalResolution);
		writeDouble(setup.headerMargin);
		writeDouble(setup.footerMargin);
		writeShort((short) setup.copies);
		flushRecord();
	}

	private void writeBooleanRecord(short opcode, boolean value) throws IOException
	{
		startRecord(opcode);
		writeShort((short) (value ? 1 : 0));
		flushRecord();
	}

	/**
	 * A sorted break list: the count, then each break, in the big format with the span it cuts
	 * (0 to limit, the whole sheet).
	 */
	private void writeBreaks(short opcode, HeaderFooterSection breaks, int limit) throws IOException
	{
		// An empty list writes no record at all.
		if (breaks.count == 0)
			return;
		startRecord(opcode);
		writeShort((short) breaks.count);
		for (int i = 0; i < breaks.count; i++)
		{
			// Each break takes 2 bytes, or 6 in the big format. Three breaks make a 20-byte record
			// there and an 8-byte record otherwise.
			writeShort((short) breaks.values[i]);
			if (bigFormat)
			{
				writeShort((short) 0);
				writeShort((short) limit);
			}
		}
		flushRecord();
	}

	private void writeCell(Cell cell, int row, int col) throws IOException
	{
		// A format without an index is written as 15.
		int xf = cell.format != null && cell.format.hasIndex() ? cell.format.getState() : 15;
		if ((cell.flags & 0x1000) != 0 && cell.getSheetView() != null)
		{
			// flag 2: a cell's formula, as RecordSource reads it
			int length = writeFormula(cell.getSheetView(), row, col, 2);
			int total = formulaLength;
			byte[] tokens = new byte[total];
			if (total > 0)
				System.arraycopy(formulaWriter.getData(), 0, tokens, 0, total);
			startRecord((short) 6);
			writeIndex(row);
			writeShort((short) col);
			writeShort((short) xf);
			byte[] value = new byte[8];
			cell.writeToBytes(value, 0);
			writeBytes(value, 0, 8);
			writeShort((short) 0);
			writeInt(0);
			writeShort((short) length);
			writeBytes(tokens, 0, total);
			flushRecord();
			// A text result gets its own record, written after the formula record.
			if (cell.type == 2 && cell.text != null)
			{
				// The string of a formula's text result: a 2-byte length in every layout.
				startRecord((short) 519);
				int chars = writeString(cell.text.toString());
				writeShort((short) chars);
				writeStringData();
				flushRecord();
			}
			return;
		}
		switch (cell.type)
		{
		case 1:
			startRecord((short) 515);
			writeIndex(row);
			writeShort((short) col);
			writeShort((short) xf);
			writeDouble(cell.number);
			break;
		case 2:
			startRecord((short) 516);
			writeIndex(row);
			writeShort((short) col);
			writeShort((short) xf);
			int length = writeString(cell.text != null ? cell.text.toString() : "");
			writeShort((short) length);
			writeStringData();
			break;
		case 3:
		case 4:
			startRecord((short) 517);
			writeIndex(row);
			writeShort((short) col);
			writeShort((short) xf);
			// Booleans write 1 for any nonzero number, and errors write their error index. The
			// second byte tells the two apart.
			writeByte((byte) (cell.type == 3 ? (cell.number != 0 ? 1 : 0) : cell.getErrorIndex()));
			writeByte((byte) (cell.type == 4 ? 1 : 0));
			break;
		// Any other type, 0 included, gets a record that holds only the position and format.
		default:
			startRecord((short) 513);
			writeIndex(row);
			writeShort((short) col);
			writeShort((short) xf);
			break;
		}
		flushRecord();
	}
}
