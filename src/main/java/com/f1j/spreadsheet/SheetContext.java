/*
 * Decodes a binary spreadsheet record stream one record at a time into a fixed buffer and reads
 * little-endian values from it. nextRecord or readHeader loads a record body into buffer and
 * resets pos to 0. The read methods consume bytes from pos and, through readFully, continue into
 * following CONTINUE records when a value runs past length. Bytes come from input directly or,
 * when inflater is set, are inflated from compressed input staged in inputBuffer. The constructor
 * flags fix the buffer size, the index limits and the OpcodeTable that lets short headers carry
 * one opcode byte and sometimes no length.
 */
package com.f1j.spreadsheet;

import com.f1j.io.BufferedByteReader;
import com.f1j.io.SeekableOutputStream;
import com.f1j.math.Numeric;
import com.elrevia.util.ColoredText;
import com.elrevia.util.Group;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.Obj;
import com.elrevia.util.TextConverter;
import com.elrevia.util.TextCursor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Inflater;

public class SheetContext extends Obj implements Constants {
    public ColoredText cache;

    /**
     * Supplies the group used for the text cursor and for localized error messages.
     */
    BookImpl book;
    InputStream input;
    /**
     * Also stored as input by the constructor that takes it, so reads come from this reader.
     */
    BufferedByteReader source;
    byte[] inputBuffer;
    /**
     * When non-null, readBytes inflates from input through inputBuffer, so inputBuffer must be set
     * as well.
     */
    Inflater inflater;
    OpcodeTable opcodeTable;
    boolean shortHeaders;
    short codePage;
    /**
     * Read offset into buffer for the current record, from 0 up to length.
     */
    int pos;
    /**
     * Full 16-bit opcode of the current record, after mapping through the opcode table.
     */
    short opcode;
    int length;
    /**
     * Drives mapRecordType, and when it is 12, short-header opcodes 173, 172 and 78 are remapped
     * before the table lookup.
     */
    short recordType;
    int count;
    public boolean noFormats;
    /**
     * Cleared while text goes through the code-page converter instead of as unicode.
     */
    public boolean convertText = true;
    /**
     * Holds the current record body at index 0; each load overwrites the previous record, header
     * bytes included.
     */
    byte[] buffer;
    byte[] scratch8;
    TextCursor helper;
    boolean bigFormat;
    boolean extendedIndex;
    int maxIndex;
    int maxCode;
    /**
     * Scratch space for the sequential reads; 8 bytes covers the largest single read, a double or
     * one skip chunk.
     */
    byte[] tmp;
    byte[] textBuffer;
    TextConverter converter;
    OutputStream output;
    SeekableOutputStream writer;
    boolean eof;
    int bufferSize;

    /**
     * Same setup as the main constructor, but records are read from the given reader.
     */
    SheetContext(BookImpl book, BufferedByteReader source, boolean shortHeaders, boolean bigFormat, boolean extendedIndex, short codePage) {
        this(book, shortHeaders, bigFormat, extendedIndex, codePage);
        this.source = source;
        this.input = source;
    }

    /**
     * Fields must be assigned before initOpcodeTable runs at the end, because it reads bigFormat
     * and extendedIndex.
     */
    SheetContext(BookImpl book, boolean shortHeaders, boolean bigFormat, boolean extendedIndex, short codePage) {
        cache = new ColoredText();
        scratch8 = new byte[8];
        tmp = new byte[8];
        this.book = book;
        this.shortHeaders = shortHeaders;
        helper = new TextCursor(book.getGroup());
        this.bigFormat = bigFormat;
        this.extendedIndex = extendedIndex;
        this.codePage = codePage;
        // The code-page converter and its text buffer are only created for the smaller format.
        if (!bigFormat) { 
            textBuffer = new byte[64];
            short pageCode = this.codePage;
            converter = LocaleUtil.factory.getConverter(pageCode);
        }
        // Readers refuse a body longer than bufferSize - 4, so the largest record body is 8224
        // bytes in the big format and 2080 otherwise.
        buffer = new byte[bufferSize = bigFormat ? 8228 : 2084];
        opcodeTable = new OpcodeTable();
        // Without extended indexes the limits drop to 255 for codes and to 65535 (big format) or
        // 16383 for indexes.
        maxIndex = 1073741823;
        maxCode = 32767;
        if (!extendedIndex) {
            maxCode = 255;
            maxIndex = bigFormat ? 65535 : 16383;
        }
        initOpcodeTable();
    }

    /**
     * Counts only what is left in the current record; bytes in following CONTINUE records are not
     * included.
     */
    public int available() {
        return length - pos;
    }

    public int remaining() {
        return available();
    }

    /**
     * Checks the current record only, so a value that would continue into the next record fails
     * here.
     */
    public void ensureAvailable(int n) throws IOException {
        if (pos + n > length) {
            throwEndOfRecord();
        }
    }

    /**
     * Maps recordType 5 to 1, 11 to 5, 12 to 2 and 4 to 4; any other type gives 3.
     */
    short mapRecordType() {
        switch (recordType) {
            case 5: {
                return 1;
            }
            case 11: {
                return 5;
            }
            case 12: {
                return 2;
            }
            case 4: {
                return 4;
            }
            default: {
                return 3;
            }
        }
    }

    /**
     * Row and column selections together give 0, rows only give 1, columns only give 2, and
     * neither gives 3, as noFormats also does.
     */
    public short getFormatType(SheetOptions options) {
        if (noFormats) {
            return 3;
        }
        final boolean hasColumnSelection = options.selectionColumnCount > 0;
        final boolean hasRowSelection = options.selectionRowCount > 0;
        return (short)(hasRowSelection ? (hasColumnSelection ? 0 : 1) : (hasColumnSelection ? 2 : 3));
    }

    /**
     * Reads at an absolute offset in the current body without moving pos or following
     * continuations.
     */
    public short readShortAt(int index) throws IOException {
        return (short)((buffer[index] & 0xFF) | (buffer[index + 1] & 0xFF) << 8);
    }

    /**
     * Grows the buffer but never shrinks it; old contents are dropped when it grows.
     */
    void ensureTextCapacity(final int size) {
        if (textBuffer == null || textBuffer.length < size) {
            textBuffer = new byte[size];
        }
    }

    // Registers the high opcode byte and, where fixed, the record length for each known opcode.
    void initOpcodeTable() {
        // Records carrying a cell index get 2 or 4 extra bytes, so 513 has a fixed length of 8
        // with extended indexes and 6 without.
        final OpcodeTable table = opcodeTable;
        final int idxSize = extendedIndex ? 4 : 2;
        // setPrefix only registers the high byte of an opcode, so its length is still read from
        // the stream; setSlot also fixes the length.
        if (bigFormat) {
            table.setSlot((short)512, 14);
            table.setSlot((short)513, 4 + idxSize);
            table.setPrefix((short)2);
            table.setSlot((short)515, 12 + idxSize);
            table.setPrefix((short)516);
            table.setSlot((short)517, 6 + idxSize);
            table.setPrefix((short)6);
            table.setPrefix((short)519);
            // A length of -1 is stored as byte 255, which hasSlot treats as no fixed length, so
            // with extended indexes 520 reads its length.
            table.setSlot((short)520, extendedIndex ? -1 : 14 + idxSize);
            table.setSlot((short)2057, 8);
            table.setSlot((short)10, 0);
            table.setPrefix((short)523);
            table.setSlot((short)12, 2);
            table.setSlot((short)13, 2);
            table.setSlot((short)14, 2);
            table.setPrefix((short)15);
            table.setSlot((short)16, 8);
            table.setSlot((short)17, 2);
            table.setPrefix((short)18);
            table.setPrefix((short)19);
            table.setPrefix((short)20);
            table.setPrefix((short)21);
            table.setSlot((short)22, 2);
            table.setPrefix((short)23);
            table.setPrefix((short)24);
            table.setPrefix((short)25);
            table.setPrefix((short)27);
            table.setPrefix((short)26);
            table.setPrefix((short)29);
            table.setPrefix((short)1054);
            table.setPrefix((short)545);
            table.setSlot((short)34, 2);
            table.setPrefix((short)35);
            table.setSlot((short)549, 4);
            table.setSlot((short)38, 8);
            table.setSlot((short)39, 8);
            table.setSlot((short)40, 8);
            table.setSlot((short)41, 8);
            table.setSlot((short)42, 2);
            table.setSlot((short)43, 2);
            table.setPrefix((short)49);
            table.setPrefix((short)60);
            table.setPrefix((short)61);
            table.setPrefix((short)574);
            table.setPrefix((short)64);
            table.setPrefix((short)65);
            table.setSlot((short)66, 2);
            table.setPrefix((short)77);
            table.setPrefix((short)85);
            table.setPrefix((short)92);
            table.setSlot((short)95, 2);
            table.setPrefix((short)99);
            table.setSlot((short)125, 12);
            table.setSlot((short)638, 8 + idxSize);
            table.setPrefix((short)127);
            table.setPrefix((short)128);
            table.setSlot((short)129, 2);
            table.setPrefix((short)130);
            table.setSlot((short)131, 2);
            table.setSlot((short)132, 2);
            table.setPrefix((short)133);
            table.setSlot((short)140, 4);
            table.setPrefix((short)141);
            table.setPrefix((short)146);
            table.setPrefix((short)659);
            table.setPrefix((short)148);
            table.setSlot((short)153, 2);
            table.setSlot((short)160, 4);
            table.setPrefix((short)161);
            table.setPrefix((short)425);
            table.setSlot((short)426, 64);
            table.setSlot((short)427, 0);
            table.setPrefix((short)171);
            table.setPrefix((short)169);
            table.setPrefix((short)430);
            table.setPrefix((short)1212);
            table.setPrefix((short)189);
            table.setPrefix((short)190);
            table.setPrefix((short)224);
            table.setPrefix((short)229);
            table.setPrefix((short)32507);
            table.setPrefix((short)32506);
            table.setPrefix((short)32505);
            table.setPrefix((short)32493);
            table.setPrefix((short)32494);
            table.setPrefix((short)32495);
            table.setPrefix((short)32496);
            table.setPrefix((short)32497);
            table.setPrefix((short)32498);
            table.setPrefix((short)32499);
            table.setPrefix((short)32500);
            table.setPrefix((short)32501);
            table.setSlot((short)32502, 10);
            table.setPrefix((short)32503);
            table.setPrefix((short)236);
            table.setPrefix((short)32504);
            table.setPrefix((short)214);
            table.setPrefix((short)253);
            table.setPrefix((short)252);
            table.setPrefix((short)94);
            table.setPrefix((short)47);
            table.setPrefix((short)93);
            table.setPrefix((short)433);
            table.setPrefix((short)432);
            table.setPrefix((short)429);
            table.setPrefix((short)32312);
            table.setPrefix((short)32311);
            table.setPrefix((short)205);
            table.setPrefix((short)32306);
            table.setPrefix((short)32307);
            table.setPrefix((short)32308);
            table.setPrefix((short)32309);
            table.setSlot((short)439, 2);
        }
        else {
            table.setSlot((short)2057, 4);
            table.setPrefix((short)92);
            table.setPrefix((short)523);
            table.setSlot((short)66, 2);
            table.setSlot((short)12, 2);
            table.setSlot((short)13, 2);
            table.setSlot((short)14, 2);
            table.setPrefix((short)15);
            table.setSlot((short)16, 8);
            table.setSlot((short)17, 2);
            table.setSlot((short)22, 2);
            table.setPrefix((short)23);
            table.setPrefix((short)545);
            table.setSlot((short)34, 2);
            table.setPrefix((short)35);
            table.setSlot((short)42, 2);
            table.setSlot((short)43, 2);
            table.setSlot((short)95, 2);
            table.setPrefix((short)130);
            table.setPrefix((short)128);
            table.setSlot((short)549, 4);
            table.setSlot((short)140, 4);
            table.setPrefix((short)141);
            table.setSlot((short)129, 2);
            table.setPrefix((short)26);
            table.setPrefix((short)27);
            table.setPrefix((short)49);
            table.setPrefix((short)20);
            table.setPrefix((short)21);
            table.setSlot((short)131, 2);
            table.setSlot((short)132, 2);
            table.setSlot((short)38, 8);
            table.setSlot((short)39, 8);
            table.setSlot((short)40, 8);
            table.setSlot((short)41, 8);
            table.setPrefix((short)161);
            table.setPrefix((short)65);
            table.setPrefix((short)64);
            table.setPrefix((short)1054);
            table.setPrefix((short)24);
            table.setPrefix((short)18);
            table.setPrefix((short)25);
            table.setPrefix((short)99);
            table.setPrefix((short)19);
            table.setPrefix((short)224);
            table.setPrefix((short)659);
            table.setPrefix((short)85);
            table.setSlot((short)125, 12);
            table.setSlot((short)512, 10);
            table.setSlot((short)520, 16);
            table.setSlot((short)513, 6);
            table.setPrefix((short)2);
            table.setSlot((short)515, 14);
            table.setPrefix((short)516);
            table.setSlot((short)5, 8);
            table.setPrefix((short)6);
            table.setPrefix((short)519);
            table.setPrefix((short)61);
            table.setPrefix((short)574);
            table.setPrefix((short)29);
            table.setPrefix((short)148);
            table.setPrefix((short)171);
            table.setPrefix((short)146);
            table.setSlot((short)153, 2);
            table.setPrefix((short)93);
            table.setPrefix((short)127);
            table.setPrefix((short)169);
            table.setPrefix((short)1212);
            table.setPrefix((short)32505);
            table.setPrefix((short)32503);
            table.setSlot((short)32502, 10);
            table.setPrefix((short)32501);
            table.setPrefix((short)32500);
            table.setPrefix((short)32499);
            table.setPrefix((short)32498);
            table.setPrefix((short)32497);
            table.setPrefix((short)32496);
            table.setPrefix((short)32495);
            table.setPrefix((short)32494);
            table.setPrefix((short)32493);
            table.setPrefix((short)32492);
            table.setSlot((short)160, 4);
            table.setSlot((short)10, 0);
            table.setPrefix((short)60);
            table.setSlot((short)638, 10);
            table.setPrefix((short)133);
            table.setPrefix((short)189);
            table.setPrefix((short)190);
            table.setPrefix((short)77);
            table.setPrefix((short)214);
        }
    }

    // Copies n bytes from the current record, continuing into following CONTINUE (60) records.
    public void readFully(final byte[] buffer, int n) throws IOException {
        // Example: a readInt with 2 bytes left copies those 2, loads the next record, requires it
        // to be CONTINUE (60), and copies the other 2 from its offset 0.
        int i = 0;
        while (true) {
            // Clamped to what remains in the current record, so a read of 0 bytes finishes without
            // loading anything.
            int toRead = n - i;
            if (toRead > length - pos) {
                toRead = length - pos;
            }
            System.arraycopy(this.buffer, pos, buffer, i, toRead);
            pos += toRead;
            if ((i += toRead) == n) {
                break;
            }
            // Replaces buffer and length, so earlier offsets given to readShortAt or
            // readUnsignedShortAt no longer point into the old record.
            nextRecord();
            if (opcode != 60) {
                throwEndOfRecord();
            }
        }
    }

    public int readUnsignedByte() throws IOException {
        readFully(tmp, 1);
        return tmp[0] & 0xFF;
    } 

    public char readChar() throws IOException {
        readFully(tmp, 2);
        // The high byte is not masked, but the char cast keeps only the low 16 bits, so the result
        // equals the masked form.
        return (char)((tmp[0] & 0xFF) | (tmp[1] << 8));
    }

    /**
     * Always expects a full 4-byte header and takes the opcode as read, without the opcode table
     * that nextRecord uses.
     */
    void readHeader() throws IOException {
        if (readBytes(buffer, 0, 4) != 4) {
            throwEndOfRecord();
        }
        opcode = (short)((buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8);
        length = (buffer[2] & 0xFF) | (buffer[3] & 0xFF) << 8;
        // The body is read over the header bytes in buffer; anything longer than bufferSize - 4 is
        // refused before reading.
        if (length > bufferSize - 4 || readBytes(buffer, 0, length) != length) {
            throwEndOfRecord();
        }
        pos = 0;
    }

    public double readDouble() throws IOException {
        readFully(tmp, 8);
        return Numeric.readDouble(tmp, 0);
    }

    public int readInt() throws IOException {
        readFully(tmp, 4);
        // The top byte is left unmasked so that its sign becomes the sign of the int.
        return (tmp[0] & 0xFF) | (tmp[1] & 0xFF) << 8 | (tmp[2] & 0xFF) << 16 | tmp[3] << 24;
    }

    public int readIntValue() throws IOException {
        return readInt();
    }

    // RK value: bit 1 marks a 30-bit integer, otherwise the upper bits of a double; bit 0 means divide by 100.
    public double readRkNumber() throws IOException {
        // Example: 402 has bit 1 set and bit 0 clear, giving 402 >> 2 = 100; 403 gives 100 / 100 =
        // 1.0.
        final int x = this.readInt();
        double d;
        if ((x & 0x2) != 0x0) {
            // Arithmetic shift keeps negative integers negative.
            d = x >> 2;
        }
        else {
            // The long mask stops sign extension and clears the two flag bits; the result becomes
            // the high 32 bits of the double, with the low 32 bits zero.
            d = Double.longBitsToDouble((x & 0xFFFFFFFCL) << 32);
        }
        if ((x & 0x1) != 0x0) {
            d /= 100.0;
        }
        return d;
    }

    /**
     * Returns fewer than len bytes, or -1 when none came, at the end of input; callers treat any
     * short count as an error.
     */
    private int readBytes(final byte[] buffer, final int offset, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (inflater != null) {
            int total = 0;
            while (true) {
                try {
                    // Inflater failures such as bad compressed data come back as IOException
                    // carrying the failure's text.
                    total += inflater.inflate(buffer, offset + total, len - total);
                }
                catch (Throwable err) {
                    throw new IOException(err.toString());
                }
                if (total == len) {
                    break;
                }
                // The compressed stream has ended, so no more output can come.
                if (inflater.finished()) {
                    return total > 0 ? total : -1;
                }
                // The inflater still holds input, so the loop inflates again before reading more.
                if (!inflater.needsInput()) {
                    continue;
                }
                // Refills the staging buffer from input; its length bounds each refill.
                int bytesRead = input.read(inputBuffer);
                if (bytesRead < 0) {
                    if (total > 0) {
                        return total;
                    }
                    return -1;
                }
                else {
                    inflater.setInput(inputBuffer, 0, bytesRead);
                }
            }
            return total;
        }
        // A single read, which may return fewer bytes than asked.
        return input.read(buffer, offset, len);
    }

    // Reads the next record; short headers store only the low opcode byte and, unless fixed, the length.
    void nextRecord() throws IOException {
        if (shortHeaders) {
            // A byte value is 0 to 255, so -1 only marks that no byte could be read.
            opcode = (short)((readBytes(buffer, 0, 1) == 1) ? (buffer[0] & 0xFF) : -1);
            if (opcode == -1) {
                throwInvalidRecord();
            }
            if (recordType == 12) {
                switch (opcode) {
                    case 173: {
                        opcode = 169; 
                        break;
                    }
                    case 172: { 
                        opcode = 171;
                        break;
                    }
                    case 78: {
                        opcode = 77;
                        break;
                    }
                    default: {
                        opcode = opcodeTable.toFullOpcode(opcode);
                        break;
                    }
                }
            }
            else {
                opcode = opcodeTable.toFullOpcode(opcode);
            }
            // Example: with no fixed length, a length byte 0x10 gives 16, while 0xFF is an escape
            // followed by two bytes, so 0x34 0x12 gives 4660.
            if (opcodeTable.hasSlot(opcode)) {
                length = opcodeTable.getSlot(opcode);
            }
            else {
                length = ((readBytes(buffer, 0, 1) == 1) ? (buffer[0] & 0xFF) : -1);
                if (length == -1) {
                    throwInvalidRecord();
                }
                if (length == 255) {
                    readBytes(buffer, 0, 2);
                    length = (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8;
                }
            }
        }
        else {
            if (readBytes(buffer, 0, 4) != 4) {
                throwInvalidRecord();
            }
            // The two header bytes are accepted only when the high byte matches the prefix
            // registered for the low byte; otherwise opcode becomes -1.
            opcode = (short)(((opcodeTable.prefixes[buffer[0] & 0xFF] == buffer[1]) ? ((buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8) : -1));
            if (opcode == -1) {
                // Low byte 5 falls back to 517, which the table turns into 517 in the big format
                // and into 5 in the smaller one, where 5 has prefix 0.
                switch (buffer[0] & 0xFF) {
                    case 5:
                        opcode = 517;
                        break;
                }
            }
            // A matched opcode maps to itself; -1 maps through low byte 255, which is not
            // registered, so it stays -1.
            opcode = opcodeTable.toFullOpcode(opcode);
            length = (buffer[2] & 0xFF) | (buffer[3] & 0xFF) << 8;
        }
        // Both header forms share this bound; a body longer than bufferSize - 4 ends reading with
        // an error.
        if (length > bufferSize - 4 || readBytes(buffer, 0, length) != length) {
            throwEndOfRecord();
        }
        pos = 0;
    }

    public short readShort() throws IOException {
        readFully(tmp, 2);
        return (short)((tmp[0] & 0xFF) | (tmp[1] & 0xFF) << 8);
    }

    public boolean readBoolean() throws IOException {
        return readShort() != 0;
    }

    public int readUnsignedShort() throws IOException {
        readFully(tmp, 2);
        return (tmp[0] & 0xFF) | (tmp[1] & 0xFF) << 8;
    }

    /**
     * Checks against the current record's length but not pos, and reads at an absolute offset.
     */
    public int readUnsignedShortAt(final int index) throws IOException {
        if (index + 2 > length) {
            throwInvalidRecord();
        }
        return (buffer[index] & 0xFF) | (buffer[index + 1] & 0xFF) << 8;
    }

    /**
     * Goes through readFully in chunks of up to 8 bytes, so a skip may cross into CONTINUE
     * records.
     */
    public void skip(int n) throws IOException {
        while (n > 8) {
            readFully(tmp, 8);
            n -= 8;
        }
        if (n > 0) {
            readFully(tmp, n);
        }
    }

    public void throwEndOfRecord() throws IOException {
        throwError(0);
    }

    public void throwInvalidRecord() throws IOException {
        throwError(1);
    }

    /**
     * A record whose parts don't fit it: the file is refused, as by throwInvalidRecord.
     */
    void skipBlock() throws IOException {
        throwInvalidRecord();
    }

    /**
     * Codes 0, 1 and 2 pick the message text; with no group, locale id 0 is used.
     */
    protected void throwError(final int errCode) throws IOException {
        Group group = book.getGroup();
        int lcid = group == null ? 0 : group.getLcid();
        throw new IOException(Resources.getResources(group, lcid).getPlainText(errCode));
    }

    public void throwUnsupported() throws IOException {
        throwError(2);
    }
}
