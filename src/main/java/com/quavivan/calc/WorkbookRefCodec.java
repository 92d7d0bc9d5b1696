/*
 * Converts formulas between a binary token stream and calc-engine nodes, and writes the workbook's
 * tables of external books, sheets and names. importSheet walks a token buffer and pushes nodes
 * onto CalcEngine's stack. It resolves reference tokens through tables that attachSheet,
 * addSupBook, addName and setSelectionRange build from earlier file records, so those calls must
 * come first. writeRange works the other way, encoding a FormulaExpression's token list into
 * buffer. refreshReferences marks and renumbers the engine's formula, book and reference lists;
 * writeSheet then emits the narrow-reference record set, and readFrom and write emit the wide one.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.RecordSource;
import com.f1j.spreadsheet.SheetContext;
import com.f1j.spreadsheet.SheetHost;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetListener;
import com.f1j.spreadsheet.SheetRecord;
import com.f1j.spreadsheet.SheetView;
import com.elrevia.util.CellGrid;
import com.elrevia.util.FormatSample;
import com.elrevia.util.ListEntry;
import com.elrevia.util.Obj;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.RecordList;
import com.elrevia.util.TextBuffer;
import com.elrevia.util.TextParser;

import java.io.IOException;

class WorkbookRefCodec extends BiffWriter
        implements SheetHost, SheetRecord {

    /**
     * Returns parseEnd. After writeRange this is the byte length of the token stream alone,
     * without any bytes copied from the parent writer; after importSheet it is the end offset of
     * the parsed tokens.
     */
    public int getRecordType()
    {
        return parseEnd;
    }

    /**
     * Returns minRow, which writeRange sets to the token bytes plus any bytes appended from the
     * parent writer's buffer. It differs from getRecordType only when the parent had output.
     */
    public int getDataSize()
    {
        return minRow;
    }

    /**
     * Holds the encoding after writeRange; after importSheet it is the array the caller passed in,
     * not a copy.
     */
    public byte[] getData()
    {
        return buffer;
    }

    /**
     * formulas is filled by readFormulas, one entry per stored formula in file order.
     */
    public SheetView getSheetAt(int i)
    {
        return formulas[i];
    }

    /**
     * Looks up the 1-based sheet entry i through getSheetRef and finds the sheet in this book by
     * the entry's text.
     */
    public SheetImpl getSheetImpl(int i)
    {
        SheetListener r = getSheetRef(i);
        return super.book.findSheetByName(r.text);
    }

    /**
     * Versions 4 and 5 take their locale id from the engine's recalc lock; every other version
     * keeps the fixed default. The id chooses the FunctionNameIndex that addName later uses to
     * match function names.
     */
    WorkbookRefCodec(CalcEngine engine, BookImpl book, short version) {
        this.engine = engine;
        int lcid = 1073741824;
        if(version == 4 || version == 5)
            lcid = engine.recalcLock.getLcid();
        this.nameIndex = FunctionNameIndex.get(engine.recalcLock, lcid);
        super.book = book;
        super.refLayout = version;
        // The non-short-circuit | makes the assignment to biff8 run for every version. biff8 is
        // true only for version 3, and wideRefs is true for versions 2, 3 and 5.
        super.wideRefs = (version == 2 | version == 5 | (super.biff8 = version == 3));
        this.valueHolder = new FormatSample();
        // The defaults hold for wide versions (3 and any other unlisted number): no sign bits and
        // large row and column limits. The switch narrows them for older layouts.
        super.maxRow = 1073741823;
        super.maxCol = 32767;
        super.rowSignBit = 0;
        super.colSignBit = 0;
        switch (version)
        {
            // Versions 1 and 4 allow rows 0 to 16383 and columns 0 to 255. The sign-bit masks mark
            // the top bit of each narrower field.
            case 1:
            case 4:
                super.maxRow = 16383;
                super.maxCol = 255;
                super.rowSignBit = -8192;
                super.colSignBit = -128;
                break;

            // Versions 2 and 5 widen rows to 0 to 65535 but keep 256 columns.
            case 2:
            case 5:
                super.maxRow = 65535;
                super.maxCol = 255;
                super.rowSignBit = -32768;
                super.colSignBit = -128;
                break;

            default:
                break;
        }
        // sharedValue is static, so each new codec resets the error value that every instance's
        // rootToken refers to. writeRange writes rootToken in place of a formula it cannot encode.
        sharedValue = new FormatSample();
        sharedValue.setError((short) 7);
        rootToken = new LiteralValue(sharedValue, 0);
    }

    /**
     * Finds or adds the engine's cell reference that spans a sheet range in one book. A negative i
     * means the book itself, and col and row are used as given. Otherwise entry i supplies the
     * book through its startIndex and the first sheet through its endIndex, and entry row supplies
     * the last sheet. For example, importSheet's token 58 passes the entry index plus the two
     * words at offsets 10 and 12.
     */
    NameRef resolveRange(int i, int col, int row)
    {
        ExternalBook supBook;
        if(i < 0)
            supBook = engine.findOrAddSupBook(super.book, false, null, super.book);
        else
        {
            SheetListener sheetRef = getSheetRef(i);
            ObjArrayList refs = engine.supBooks;
            int index = sheetRef.startIndex;
            supBook = (ExternalBook)(index >= refs.size ? null : refs.items[index]);
            col = sheetRef.endIndex;
            row = getSheetRef(row).endIndex;
        }
        // The pair is put in ascending order. For example, first 5 and last 2 become first 2 and
        // last 5.
        if(col > row)
        {
            // XOR swap of col and row without a temporary.
            col ^= row;
            row ^= col;
            col ^= row;
        }
        return engine.findOrAddCellRef(supBook, col, row);
    }

    /**
     * Reads an array constant that starts at start, restores pos, and returns the offset just past
     * it, so importSheet can read the next array from there. The header is a column-count byte and
     * a row-count word. Wide layouts store each count minus one; narrow layouts store them as is,
     * with 0 columns meaning 256. For example, a narrow column byte of 0 gives k = 0 + 1 - 1 = 0,
     * which becomes 256.
     */
    int readArray(int start, CellGrid cellgrid)
    {
        int j = pos;
        pos = start;
        int k = (buffer[pos++] & 0xff) + 1;
        int l = readUnsignedShort() + 1;
        if(!super.wideRefs)
        {
            k--;
            if(k == 0)
                k = 256;
            l--;
        }
        // Each cell takes at least one byte, so rows times columns past limit means the data is
        // truncated. The Error is caught in importSheet, which then returns an error formula.
        if(l <= 0 || k <= 0 || pos+l*k > limit)
            throw new Error();
        cellgrid.resize(l, k);
        for(int row = 0; row < l; row++)
        {
            FormatSample cells[] = cellgrid.getRow(row);
            for(int col = 0; col < k; col++)
            {
                FormatSample cell = cells[col];
                // Each cell starts with a type byte. Numbers take 8 bytes, strings use readString,
                // and booleans and errors use 1 byte plus 7 bytes of padding, so each fixed cell
                // fills 9 bytes. Any other type byte aborts the parse.
                switch((short)(buffer[pos++] & 0xff))
                {
                case 1: // '\001'
                    double d = readDouble();
                    cell.type = 1;
                    cell.number = d;
                    break;

                case 2: // '\002'
                    readString(cell.initText(0), true);
                    break;

                case 4: // '\004'
                    boolean isTrue = (buffer[pos++] & 0xff) != 0;
                    cell.type = 3;
                    cell.number = isTrue ? 1D : 0D;
                    pos += 7;
                    break;

                case 16: // '\020'
                    int errorCode = buffer[pos++] & 0xff;
                    cell.setErrorFromIndex(errorCode);
                    pos += 7;
                    break;

                default:
                    throw new Error();
                }
            }
        }

        int end = pos;
        if(end > limit)
            throw new Error();
        pos = j;
        return end;
    }

    /**
     * Entries are 1-based, in the order attachSheet added them since it last cleared the list. An
     * index past the end returns null.
     */
    SheetListener getSheetRef(int i)
    {
        int index = i - 1;
        return (SheetListener)(index >= sheetEntries.size ? null : sheetEntries.items[index]);
    }

    /**
     * The sheet number is mapped through the engine's book entry for the sheet's book. The result
     * is the SheetName's renumbered state plus one.
     */
    public int computeSize(SheetImpl sheetimpl)
    {
        int i = sheetimpl.getSheetNumber();
        ExternalBook supBook = engine.findSupBook(sheetimpl.book);
        SheetName sheetName = supBook.sheetNameAt(i);
        return sheetName.getState() + 1;
    }

    /**
     * Encodes the formula's tokens into buffer and returns 0 when all tokens were written. It
     * returns 1 when a token matched the sheet bits of mask l, and 2 when a token also matched the
     * Xti bits, in which case the output restarts with rootToken. The offsets and flags are stored
     * first for the tokens' own write methods to read.
     */
    public int writeRange(SheetView sheetview, int i, int j, int k, int l)
    {
        int result = 0;
        super.rowOffset = i;
        super.colOffset = j;
        super.refFlags = k;
        // The 1024-byte buffer is created once and then kept. ensureCapacity grows it as tokens
        // are added.
        if(buffer == null)
            buffer = new byte[1024];
        // The parent writer collects bytes that writeRange appends after the tokens, so it must
        // start empty for each formula.
        if(super.parent != null)
            ((BiffWriter)super.parent).pos = 0;
        FormulaExpression formulacell = (FormulaExpression)sheetview;
        pos = 0;
        // Volatile formulas in non-biff8 layouts begin with a 4-byte integer of 281 ahead of the
        // first token.
        if(formulacell.isVolatile() && !super.biff8)
            writeInt(281);
        FormulaToken formulatoken = formulacell.head;
        do
        {
            if((l & formulatoken.getSheet()) != 0)
            {
                // When the Xti bits match as well, pos and the parent's pos are reset, so anything
                // written so far is discarded.
                if((l & formulatoken.getXti()) != 0)
                {
                    // the token cannot be written here, so the whole formula is replaced by the shared error value
                    formulatoken = rootToken;
                    pos = 0;
                    if(super.parent != null)
                        ((BiffWriter)super.parent).pos = 0;
                    result = 2;
                } else
                {
                    result = 1;
                }
            }
            // Reserves 256 bytes before each token is written.
            ensureCapacity(256);
            formulatoken.write(this);
            // The low five bits of the token's index give a count of extra 21 bytes. importSheet
            // reads each 21 as an argument-count increment.
            for(int count = formulatoken.index & 0x1f; count > 0; count--)
                writeByte(21);

            formulatoken = formulatoken.next;
            removeToken(formulatoken);
        } while(formulatoken != null);

        // parseEnd keeps the token length alone, and minRow grows below to include the parent's
        // bytes.
        minRow = parseEnd = pos;
        if(super.parent != null && ((BiffWriter)super.parent).pos > 0)
        {
            int nestedLength = ((BiffWriter)super.parent).pos;
            ensureCapacity(nestedLength);
            writeBytes(super.parent.buffer, nestedLength);
            minRow += nestedLength;
        }
        return result;
    }

    /**
     * Records selection range index for the wide-layout tokens 57, 58 and 59. bookIndex counts
     * entries in this codec's own supBooks list, which is in addSupBook order. firstSheet and
     * lastSheet are translated through each SheetName's state, the sheet's position in the
     * engine's equal book. Negative sheet numbers stay as they are.
     */
    public void setSelectionRange(int count, int index, int bookIndex, int firstSheet, int lastSheet)
    {
        if(rangeRefs == null)
            rangeRefs = new RecordList();
        // rangeRefs is resized to count before the slot at index is filled.
        rangeRefs.resize(count, true);
        ObjArrayList books = supBooks;
        ExternalBook supBook = (ExternalBook)(bookIndex >= books.size ? null : books.items[bookIndex]);
        if(supBook.sheetNames.size > 0)
        {
            if(firstSheet >= 0)
                firstSheet = supBook.sheetNameAt(firstSheet).getState();
            if(lastSheet >= 0)
                lastSheet = supBook.sheetNameAt(lastSheet).getState();
        }
        ListEntry rangeRef = new NameRef(supBook, firstSheet, lastSheet);
        rangeRefs.items[index] = rangeRef;
        ObjArrayList refs = engine.supBooks;
        // supBook's state is its index in engine.supBooks, which addSupBook set.
        int bookState = supBook.getState();
        // The range keeps the index of the shared cell reference in engine.nameRefs. Tokens 57, 58
        // and 59 look it up there.
        rangeRef.setState(engine.findOrAddCellRef((ExternalBook)(bookState >= refs.size ? null : refs.items[bookState]), firstSheet, lastSheet).getState());
    }

    /**
     * Adds a name to the book last given by addSupBook or attachSheet. For an internal book, a
     * name that matches a localized function is replaced by that function's localized text.
     * readFrom can later write the function's own characters again.
     */
    public void addName(String s, boolean isLocal, int i)
    {
        ExternalName externalname = new ExternalName();
        externalname.isLocal = isLocal;
        if (externalBook.isInternal)
        {
            FormulaFunction function = FormulaFunction.findFunction(nameIndex, s, engine.recalcLock);
            if (function != null && function.nameId >= 0)
            {
                // lcid stays 0 when the engine has no recalc lock.
                int lcid = 0;
                if (engine.recalcLock != null)
                    lcid = engine.recalcLock.getLcid();
                Resources res = Resources.getResources(engine.recalcLock, lcid);
                String localName = res.getPlainText(function.nameId);
                // A localized name the resources lack (their text is hidden) leaves the name as
                // the file gives it.
                if (localName.length() > 0)
                    s = localName;
            }
            externalname.text = s;
        }
        else
            externalname.text = s;
        externalname.sheetIndex = i;
        // In wide layouts the name goes to the file's book object, and its state is its index in
        // the engine-registered book's list, which token 57 uses. In narrow layouts the current
        // sheet entry's indices array gets one more slot, which holds the name's index in the
        // book.
        if(super.wideRefs)
        {
            externalBook.names.add((Obj) externalname);
            externalname.setState(localBook.names.indexOrAdd(externalname));
        } else
        {
            currentSheetRef.advanceCount();
            currentSheetRef.indices[currentSheetRef.count - 1] = (short)externalBook.names.indexOrAdd(externalname);
        }
    }

    /**
     * Registers sheet entry r so that getSheetRef can resolve token references later. Switching to
     * another sheet clears the list first, so indices restart at 1 for each sheet. A negative i is
     * stored as -2.
     */
    public void attachSheet(SheetImpl sheetimpl, int i, SheetListener r)
    {
        if(sheetEntries == null)
            sheetEntries = new RecordList();
        if(currentSheet != sheetimpl)
            sheetEntries.clear();
        currentSheet = sheetimpl;
        currentSheetRef = r;
        if(i < 0)
            i = -2;
        // Kinds 4 and 2 refer to this book itself, and endIndex is the sheet number passed in.
        if(r.kind == 4 || r.kind == 2)
        {
            externalBook = engine.findOrAddSupBook(super.book, false, null, super.book);
            r.startIndex = externalBook.getState();
            r.endIndex = i;
        } else
        if(r.kind == 58)
        {
            externalBook = engine.findOrAddSupBook(null, true, null, super.book);
            r.startIndex = externalBook.getState();
            r.endIndex = i;
        } else
        {
            // An empty tag means this book. Otherwise the cache is searched by tag, and b becomes
            // null when no book is open under that tag. endIndex is then the sheet's index in the
            // external book's name list, added if missing.
            BookImpl b = super.book;
            if(r.tag.length() == 0 || (b = engine.cache.findBook(r.tag)) != null)
                b.findSheetByName(r.text);
            externalBook = engine.findOrAddSupBook(b, false, r.tag, super.book);
            r.startIndex = externalBook.getState();
            r.endIndex = b == super.book ? i : externalBook.indexOfOrAddSheet(r.text);
        }
        sheetEntries.add((Obj) r);
    }

    /**
     * Parses length bytes of tokens at offset into a FormulaExpression. The bytes from the end of
     * the tokens up to offset plus size hold array constant data. Flags bit 4 forces an anchor
     * reference, and flags bit 2 controls the relative mode passed to readRef for tokens 58 and
     * 59. Any Throwable during parsing yields a formula holding error 8.
     */
    public SheetView importSheet(byte data[], int offset, int length, int size, SheetImpl sheetimpl, int row, int col, int flags)
    {
        FormulaExpression ef = null;
        CalcEngine calcengine = engine;
        try
        {
            buffer = data;
            pos = offset;
            parseEnd = offset + length;
            limit = offset + size;
            super.rowOffset = row;
            super.colOffset = col;
            super.refFlags = flags;
            // array constants are stored after the token stream
            int end = parseEnd;
            boolean hasReference = (flags & 4) != 0;
            int anchorSheet = 0;
            int anchorRow1 = 0;
            int anchorRow2 = 0;
            int anchorCol1 = 0;
            // A leading token 1 carries an anchor reference. Its four readRef results are kept in
            // the order read and passed to evaluate after parsing.
            if((buffer[pos] & 0xff) == 1)
            {
                pos++;
                hasReference = true;
                int refSize = readRef(0, true, false);
                pos += refSize;
                anchorSheet = super.row1;
                anchorRow1 = super.col1;
                anchorRow2 = super.row2;
                anchorCol1 = super.col2;
            }
            // The node stack is reset before any push, and hasReference has to be known by then.
            calcengine.initNodeStack(hasReference);
            currentSheetRef = null;
            FormatSample formatsample = valueHolder;
            parse:
            do
            {
                if(pos >= parseEnd)
                    break;
                short token = (short)(buffer[pos++] & 0xff);
                short base = token;
                // value and array class tokens share the handling of their base token
                if(base >= 64)
                {
                    if(base <= 95)
                        base -= 32;
                    else
                    if(base <= 127)
                        base -= 64;
                }
                switch(base)
                {
                case 21: // '\025'
                    calcengine.incrementArgCount();
                    break;

                case 22: // '\026'
                    calcengine.pushNodeWith((short) 22, 0, 1);
                    break;

                case 23: // '\027'
                    readString(formatsample.initText(16), false);
                    calcengine.pushValueNode(formatsample, 0);
                    break;

                // The attribute byte chooses the node: bit 0x10 a binary node, 0 or bit 8 an
                // operand node, bit 2 a terminator, and bit 4 a copy node. For bit 4, attrData
                // plus one words of offsets follow and are skipped. For example, attrData 2 skips
                // 6 bytes. Attributes matching none of these push nothing.
                case 25: // '\031'
                    int attr = buffer[pos++] & 0xff;
                    int attrData = readUnsignedShort();
                    if((attr & 0x10) != 0)
                        calcengine.pushBinary(1, 0);
                    else
                    if(attr == 0 || (attr & 8) != 0)
                        calcengine.pushOperandNode();
                    else
                    if((attr & 2) != 0)
                        calcengine.pushTerminator();
                    else
                    if((attr & 4) != 0)
                    {
                        calcengine.pushCopyNode();
                        pos += (attrData + 1) * 2;
                    }
                    break;

                // Sets the sheet entry and range that the next narrow token 35 uses. The entry
                // index is the word at offset 6, and the token body is 10 bytes.
                case 26: // '\032'
                    int sheetRefIndex = readShortAt(6);
                    currentSheetRef = getSheetRef(sheetRefIndex);
                    lastRange = resolveRange(sheetRefIndex, sheetRefIndex, sheetRefIndex);
                    pos += 10;
                    break;

                // Ends the scope of the previous token 26, so a later token 35 falls back to a
                // defined name of this book.
                case 27: // '\033'
                    currentSheetRef = null;
                    pos += 4;
                    break;

                case 28: // '\034'
                    formatsample.setErrorFromIndex(buffer[pos++] & 0xff);
                    calcengine.pushValueNode(formatsample, 0);
                    break;

                case 29: // '\035'
                    boolean boolValue = (buffer[pos++] & 0xff) != 0;
                    formatsample.type = 3;
                    formatsample.number = boolValue ? 1D : 0D;
                    calcengine.pushValueNode(formatsample, 0);
                    break;

                case 30: // '\036'
                    formatsample.setNumber(readUnsignedShort());
                    calcengine.pushValueNode(formatsample, 0);
                    break;

                case 31: // '\037'
                    double number = readDouble();
                    formatsample.type = 1;
                    formatsample.number = number;
                    calcengine.pushValueNode(formatsample, 0);
                    break;

                // The 7 bytes inside the token are skipped. The array itself is read from end,
                // which then advances so that each later array token reads the data that follows.
                case 32: // ' '
                    pos += 7;
                    CellGrid cellgrid = new CellGrid();
                    end = readArray(end, cellgrid);
                    calcengine.pushArrayNode(cellgrid, false, token, 0);
                    break;

                case 33: // '!'
                    calcengine.pushOp((int) readShort(), token, 0);
                    break;

                // An id with no registered function gets a placeholder function built before
                // pushFunc.
                case 34: // '"'
                    int argCount = buffer[pos++] & 0xff;
                    int functionId = readUnsignedShort();
                    if(FormulaFunction.getFunction(functionId) == null)
                        new FormulaFunction("#FUNC!", -1, true, functionId, 0, 30);
                    calcengine.pushFunc(functionId, argCount, token, 0);
                    break;

                // The name index is the stored word minus one. In narrow layouts, after a token 26
                // set both the range and the sheet entry, the index selects a slot in that entry's
                // indices and yields an external-name reference that keeps the token's class bits
                // (0x60). Otherwise it is a defined name of this book.
                case 35: // '#'
                    FormulaToken nameToken = null;
                    int definedIndex = readUnsignedShortAt(0) - 1;
                    if(!super.wideRefs)
                    {
                        pos += 14;
                        if(lastRange != null && currentSheetRef != null)
                        {
                            nameToken = new ExternalNameRef(lastRange, null, lastRange.book.getNameAt(currentSheetRef.indices[definedIndex]), (short) 57, 0);
                            nameToken.setType((short)(token & 0x60));
                        }
                    } else
                    {
                        pos += 4;
                    }
                    calcengine.linkNode(nameToken == null ? new NamedRangeRef(super.book.ensureDefinedName(definedIndex), token, 0) : nameToken, 1);
                    break;

                // Token 45 is reduced by 8 to token 37's value and then falls through, so both use
                // the same area push. The third readRef argument marks the token-45 form. Cell
                // tokens 44 and 36 below follow the same pattern.
                case 45: // '-'
                    token -= 8;
                case 37: // '%'
                    int areaSize = readRef(0, true, base == 45);
                    pos += areaSize;
                    calcengine.pushArea(super.row1, super.col1, super.row2, super.col2, super.row1Relative, super.col1Relative, super.row2Relative, super.col2Relative, token, 0);
                    break;

                case 44: // ','
                    token -= 8;
                case 36: // '$'
                    int cellRefSize = readRef(0, false, base == 44);
                    pos += cellRefSize;
                    calcengine.pushNumericConst(super.row1, super.col1, super.row1Relative, super.col1Relative, token, 0);
                    break;

                // These tokens push no node. Only their size, from tokenSize, is skipped.
                case 38: // '&'
                case 39: // '\''
                case 40: // '('
                case 41: // ')'
                case 46: // '.'
                case 47: // '/'
                    int skipSize = tokenSize(base);
                    pos += skipSize;
                    break;

                // These tokens become error value 4. Wide layouts take their size from tokenSize,
                // and narrow ones use fixed sizes of 3, 6, 17 and 20 bytes.
                case 42: // '*'
                case 43: // '+'
                case 60: // '<'
                case 61: // '='
                    int errorSize;
                    if(super.wideRefs)
                        errorSize = tokenSize(base);
                    else
                    if(base == 42)
                        errorSize = 3;
                    else
                    if(base == 43)
                        errorSize = 6;
                    else
                    if(base == 60)
                        errorSize = 17;
                    else
                        errorSize = 20;
                    pos += errorSize;
                    formatsample.setError((short) 4);
                    calcengine.pushValueNode(formatsample, 0);
                    break;

                // The first word selects the book. In narrow layouts a positive value is a 1-based
                // sheet entry whose indices translate the name number, and a value of 0 or less
                // means this book. In wide layouts it indexes rangeRefs, and a name in another
                // book is translated through its state into the engine book's name list. A name in
                // this book then resolves to a defined name; otherwise it resolves to an external
                // name.
                case 57: // '9'
                    int bookRefIndex = readShortAt(0);
                    int externIndex;
                    NameRef nameref;
                    if(!super.wideRefs)
                    {
                        externIndex = readUnsignedShortAt(10) - 1;
                        pos += 24;
                        if(bookRefIndex > 0)
                        {
                            SheetListener r = getSheetRef(bookRefIndex);
                            ObjArrayList refs = calcengine.supBooks;
                            int index = r.startIndex;
                            ExternalBook supBook = (ExternalBook)(index >= refs.size ? null : refs.items[index]);
                            externIndex = r.indices[externIndex];
                            nameref = calcengine.findOrAddCellRef(supBook, -2, -2);
                        } else
                        {
                            nameref = resolveRange(-1, -2, -2);
                        }
                    } else
                    {
                        externIndex = readUnsignedShortAt(2) - 1;
                        pos += 6;
                        ObjArrayList ranges = rangeRefs;
                        NameRef rangeRef = (NameRef)(bookRefIndex >= ranges.size ? null : ranges.items[bookRefIndex]);
                        if(rangeRef.book.book != super.book)
                            externIndex = rangeRef.book.getNameAt(externIndex).getState();
                        ObjArrayList cellRefs = calcengine.nameRefs;
                        int refIndex = rangeRef.getState();
                        nameref = (NameRef)(refIndex >= cellRefs.size ? null : cellRefs.items[refIndex]);
                    }
                    ExternalName externalname = null;
                    DefinedName definedName = null;
                    if(nameref.book.book == super.book)
                        definedName = super.book.getDefinedNameAt(externIndex);
                    else
                        externalname = nameref.book.getNameAt(externIndex);
                    calcengine.linkNode(new ExternalNameRef(nameref, definedName, externalname, token, 0), 1);
                    break;

                // Token 59 is an area and token 58 a single cell, both with a book or sheet
                // prefix. Narrow layouts resolve the sheet range through resolveRange and have a
                // 14-byte prefix. Wide layouts use rangeRefs, falling back to this book's first
                // sheet (0 to 0) when the list or the entry is missing.
                case 58: // ':'
                case 59: // ';'
                    boolean isArea = base == 59;
                    int rangeIndex = readShortAt(0);
                    int headerSize = 2;
                    int refOffset = 2;
                    NameRef areaRef;
                    if(!super.wideRefs)
                    {
                        areaRef = resolveRange((short) rangeIndex, readShortAt(10), readShortAt(12));
                        refOffset = 14;
                        headerSize = 14;
                    } else
                    if(rangeRefs != null)
                    {
                        ObjArrayList ranges = rangeRefs;
                        ListEntry rangeRef;
                        if((rangeRef = (NameRef)(rangeIndex >= ranges.size ? null : ranges.items[rangeIndex])) != null)
                        {
                            ObjArrayList cellRefs = calcengine.nameRefs;
                            int refIndex = rangeRef.getState();
                            areaRef = (NameRef)(refIndex >= cellRefs.size ? null : cellRefs.items[refIndex]);
                        } else
                        {
                            ExternalBook selfBook = calcengine.findOrAddSupBook(super.book, false, null, super.book);
                            areaRef = calcengine.findOrAddCellRef(selfBook, 0, 0);
                        }
                    } else
                    {
                        ExternalBook selfBook = calcengine.findOrAddSupBook(super.book, false, null, super.book);
                        areaRef = calcengine.findOrAddCellRef(selfBook, 0, 0);
                    }
                    int readSize = headerSize + readRef(refOffset, isArea, (flags & 2) == 0);
                    pos += readSize;
                    if(isArea)
                        calcengine.pushAreaRefNode(areaRef, super.row1, super.col1, super.row2, super.col2, super.row1Relative, super.col1Relative, super.row2Relative, super.col2Relative, token, 0);
                    else
                        calcengine.pushRefNode(areaRef, super.row1, super.col1, super.row1Relative, super.col1Relative, token, 0);
                    break;

                // Tokens with no case above are matched against the TokenRenderer chain by their
                // unfolded value. An exception from pushRelNode is swallowed, and the scan moves
                // on to later renderers with the same id.
                default:
                    boolean handled = false;
                    TokenRenderer renderer = TokenRenderer.head;
                    do
                    {
                        if(renderer == null)
                            break;
                        if(renderer.id == token)
                        {
                            try
                            {
                                calcengine.pushRelNode(renderer, 0);
                                handled = true;
                                break;
                            }
                            catch(Throwable ignored) { }
                        }
                        renderer = renderer.next;
                    } while(true);
                    if(!handled)
                    {
                        // unknown token: the formula becomes an error value
                        calcengine.initNodeStack(hasReference);
                        formatsample.setError((short) 8);
                        calcengine.pushValueNode(formatsample, 0);
                        break parse;
                    }
                    break;
                }
            } while(true);
            // The formula is taken from the node stack built above. With an anchor, it is
            // evaluated against the anchor's four values, and a volatile result marks the book for
            // recalculation.
            ef = calcengine.newEmptyFormula();
            if(hasReference)
                ef.evaluate(calcengine, anchorSheet, anchorRow1, anchorRow2, anchorCol1);
            if(ef.isVolatile())
                calcengine.invalidateRecalc(super.book);
        }
        catch(Throwable throwable)
        {
            // The stack is reset, so any partly parsed formula is replaced by error 8. valueHolder
            // is the same object the parse loop wrote into.
            calcengine.initNodeStack(false);
            valueHolder.setError((short) 8);
            calcengine.pushValueNode(valueHolder, 0);
            ef = calcengine.newEmptyFormula();
        }
        return ef;
    }

    /**
     * Reads a word count and then, for each formula, a token-length word, a total-size word and
     * size bytes, which is the layout write produces. buffer2 starts at 384 bytes and grows only
     * when an entry is larger. Each entry is parsed before the next read overwrites it.
     */
    public void readFormulas(RecordSource source)
        throws IOException
    {
        int count = source.readUnsignedShort();
        if(count > 0)
        {
            buffer2 = new byte[384];
            formulas = new FormulaExpression[count];
            for(int i = 0; i < count; i++)
            {
                int length = source.readUnsignedShort();
                int size = source.readUnsignedShort();
                if(size > buffer2.length)
                    buffer2 = new byte[size];
                source.readFully(buffer2, size);
                // Parsed with no sheet, zero offsets and zero flags.
                formulas[i] = (FormulaExpression)importSheet(buffer2, 0, length, size, null, 0, 0, 0);
            }
        }
    }

    /**
     * Registers a book read from the file. engine.supBooks may already hold an equal book, and
     * that one becomes localBook. The new object still serves later addName and setSelectionRange
     * calls.
     */
    public void addSupBook(boolean isSelf, boolean internal, String bookName, String[] sheetNames)
    {
        if(supBooks == null)
            supBooks = new RecordList();
        ExternalBook supBook = new ExternalBook(engine);
        supBook.isInternal = internal;
        supBook.setBookName(bookName);
        if(!internal)
            supBook.book = isSelf ? super.book : engine.cache.findBook(bookName);
        int count = sheetNames != null ? sheetNames.length : 0;
        for(int i = 0; i < count; i++)
        {
            ListEntry sheetName = new SheetName(sheetNames[i]);
            supBook.sheetNames.add((Obj) sheetName);
            sheetName.setState(i);
        }
        int index = engine.supBooks.indexOrAdd(supBook);
        supBook.setState(index);
        ObjArrayList refs = engine.supBooks;
        localBook = (ExternalBook)(index >= refs.size ? null : refs.items[index]);
        localBook.addBook(super.book);
        if(localBook != supBook)
        {
            // an equal book was already registered: map the sheet numbers onto it
            for(int i = 0; i < count; i++)
            {
                SheetName sheetName = supBook.sheetNameAt(i);
                sheetName.setState(localBook.indexOfSheet(sheetName.name));
            }
        }
        ObjArrayList books = supBooks;
        externalBook = supBook;
        books.add(supBook);
        engine.invalidateSupBooks();
    }

    /**
     * Writes record 32505 only when dataSize is positive. dataSize is the count set by a global
     * refreshReferences, so that must run first. Each formula that is not deleted is written as
     * its token length, its total length, and then the bytes that writeFormula buffered.
     */
    public void write(com.f1j.spreadsheet.BiffWriter biffwriter)
        throws IOException
    {
        if(dataSize > 0)
        {
            biffwriter.startRecord((short) 32505);
            // The count is a word, as readFormulas reads it.
            biffwriter.writeShort((short)dataSize);
            for(int i = 0; i < engine.formulas.size; i++)
            {
                ObjArrayList formulaList = engine.formulas;
                FormulaExpression formulacell = (FormulaExpression)(i >= formulaList.size ? null : formulaList.items[i]);
                if(!formulacell.isDeleted())
                {
                    biffwriter.writeShort((short)biffwriter.writeFormula(formulacell, 0, 0, 0));
                    biffwriter.writeShort((short)biffwriter.formulaLength);
                    biffwriter.flushFormulaResult();
                }
            }

            biffwriter.flushRecord();
        }
    }

    /**
     * Marks every engine formula, book and cell reference deleted before the book's names are
     * refreshed; later loops skip entries that are still deleted. A global pass renumbers
     * everything and sets dataSize. A sheet pass numbers each moved book and each moved sheet name
     * in one sequence, and leaves the count in minCol for writeSheet.
     */
    public void refreshReferences(SheetImpl sheetimpl, boolean global)
    {
        CalcEngine calcengine = engine;
        int i = 0;
        // When neither a sheet nor a global pass is asked for, each defined name with a formula
        // causes a one-sheet reference to be added for every sheet. The flag i then marks those
        // references as moved after the refresh.
        if(!global && sheetimpl == null)
        {
            int j = super.book.getDefinedNameCount();
            for(int k = j - 1; k >= 0; k--)
            {
                if(super.book.getDefinedNameAt(k).formula != null)
                {
                    i = 1;
                    for(int sheet = 0; sheet < super.book.getSheetCount(); sheet++)
                        calcengine.addCellRef(super.book, sheet, sheet, super.book);

                }
            }

        }
        calcengine.checkSupBooks();
        // refreshNames can set the flag again, and the sheet pass below reads it.
        calcengine.supBooksInvalid = false;
        calcengine.formulas.markAllDeleted();
        calcengine.supBooks.markAllDeleted();
        calcengine.nameRefs.markAllDeleted();
        super.book.refreshNames(sheetimpl, global, false);
        if(i != 0)
        {
            for(int l = 0; l < super.book.getSheetCount(); l++)
            {
                ExternalBook selfBook = calcengine.findSupBook(super.book);
                NameRef xref = calcengine.findCellRef(selfBook, l, l);
                xref.markMoved();
            }

        }
        // A moved cell reference marks its book moved, so that book's names and sheet names are
        // renumbered too.
        if(global)
        {
            int index = calcengine.nameRefs.size;
            while(index-- > 0)
            {
                ObjArrayList cellRefs = calcengine.nameRefs;
                NameRef cellRef = (NameRef)(index >= cellRefs.size ? null : cellRefs.items[index]);
                if(cellRef.isMoved())
                    cellRef.book.markMoved();
            }
            index = calcengine.supBooks.size;
            while(index-- > 0)
            {
                ObjArrayList refs = calcengine.supBooks;
                ExternalBook supBook = (ExternalBook)(index >= refs.size ? null : refs.items[index]);
                if(supBook.isMoved())
                {
                    supBook.names.renumber(0);
                    supBook.sheetNames.renumber(supBook.sheetNames.size);
                }
            }
            dataSize = calcengine.formulas.renumber(0);
            calcengine.supBooks.renumber(0);
            calcengine.nameRefs.renumber(0);
        } else
        {
            // The sequence starts at 1 when the books are invalid, leaving room for the extra
            // record writeSheet emits. For example, with the flag clear, one moved book with two
            // moved sheets is numbered 0, its sheets 1 and 2, and minCol ends at 3.
            minCol = calcengine.supBooksInvalid ? 1 : 0;
            for(int bookIndex = 0; bookIndex < engine.supBooks.size; bookIndex++)
            {
                ObjArrayList refs = engine.supBooks;
                ExternalBook supBook = (ExternalBook)(bookIndex >= refs.size ? null : refs.items[bookIndex]);
                if(supBook.isMoved())
                    supBook.setState(minCol++);
                for(int sheet = 0; sheet < supBook.sheetCount(); sheet++)
                {
                    SheetName sheetName = supBook.sheetNameAt(sheet);
                    if(sheetName.isMoved())
                        sheetName.setState(minCol++);
                }

                supBook.names.renumber(0);
            }

        }
    }

    /**
     * Emits the narrow-layout tables for one sheet. First comes a count record 22 with minCol,
     * then record 23 for each book and each sheet name that is still live, then record 35 for each
     * live name. Nothing is written when the refresh counted no entries.
     */
    public void writeSheet(SheetImpl sheetimpl, com.f1j.spreadsheet.BiffWriter biffwriter)
        throws IOException
    {
        refreshReferences(sheetimpl, false);
        if(minCol <= 0)
            return;
        TextBuffer textbuffer = new TextBuffer();
        TextParser textparser = super.book.getGroup().allocRef();
        biffwriter.startRecord((short) 22);
        biffwriter.writeShort((short)minCol);
        biffwriter.flushRecord();
        if(engine.supBooksInvalid)
        {
            biffwriter.startRecord((short) 23);
            biffwriter.writeByte((byte)1);
            biffwriter.writeByte((byte)4);
            biffwriter.flushRecord();
        }
        for(int i = 0; i < engine.supBooks.size; i++)
        {
            textbuffer.clear();
            ObjArrayList refs = engine.supBooks;
            ExternalBook supBook = (ExternalBook)(i >= refs.size ? null : refs.items[i]);
            boolean external = supBook.book != super.book;
            // A deleted book that is not internal gets no record of its own, but its sheet names
            // and names are still checked one by one.
            boolean hasRecord = !supBook.isDeleted() || supBook.isInternal;
            if(hasRecord)
                biffwriter.startRecord((short) 23);
            if(supBook.isInternal)
            {
                biffwriter.writeByte((byte)1);
                biffwriter.writeByte((byte)58);
                biffwriter.flushRecord();
            } else
            if(external)
            {
                // encode the book path: drive letter, root and directory separators become control characters
                textparser.setString(supBook.getBookName());
                char c1 = textparser.peekChar();
                // A drive prefix such as "C:" becomes \1 plus the upper-case letter, and a
                // following backslash is skipped. A leading separator becomes \2. For example,
                // "C:\dir\a.xls" encodes as \1 C [dir \3 a.xls].
                if((c1 >= 'A' && c1 <= 'Z' || c1 >= 'a' && c1 <= 'z') && textparser.peekAt(1) == ':')
                {
                    textbuffer.append3((char)1);
                    textbuffer.append3(Character.toUpperCase(c1));
                    textparser.pos += 2;
                    if(textparser.peekChar() == '\\')
                        textparser.advance();
                } else
                if(c1 == '/' || c1 == '\\' || c1 == ':')
                {
                    textbuffer.append3((char)2);
                    textparser.advance();
                }
                // j marks the '[' so that the prefix and body can be written without the brackets.
                int j = textbuffer.count;
                textbuffer.append3('[');
                do
                {
                    char c;
                    // The loop ends when nextChar returns 0. Separators become \3, and "..",
                    // followed by a separator, becomes \4, with two more characters consumed.
                    if((c = textparser.nextChar()) == 0)
                        break;
                    if(c == '/' || c == '\\' || c == ':')
                        textbuffer.append3((char)3);
                    else
                    if(c == '.' && textparser.peekChar() == '.')
                    {
                        char c2 = textparser.peekAt(1);
                        if(c2 == '/' || c2 == '\\' || c2 == ':')
                        {
                            textbuffer.append3((char)4);
                            textparser.pos += 2;
                        } else
                        {
                            textbuffer.append3(c);
                        }
                    } else
                    {
                        textbuffer.append3(c);
                    }
                } while(true);
                textbuffer.append3(']');
                if(hasRecord)
                {
                    // The prefix up to j and the body between the brackets are written, so neither
                    // bracket reaches the record.
                    biffwriter.writeByte((byte)(textbuffer.count - 1));
                    biffwriter.writeByte((byte)1);
                    biffwriter.writeCharRange(textbuffer.chars, 0, j);
                    biffwriter.writeCharRange(textbuffer.chars, j + 1, textbuffer.count - j - 2);
                    biffwriter.flushRecord();
                }
            } else
            if(hasRecord)
            {
                biffwriter.writeByte((byte)1);
                biffwriter.writeByte((byte)4);
                biffwriter.flushRecord();
            }
            // k is the length of the encoded path. Each sheet name is appended after it and the
            // buffer is cut back to k afterwards, so an external sheet's record carries the path
            // plus the sheet name. For this book k is 0.
            int k = textbuffer.count;
            for(int sheet = 0; sheet < supBook.sheetCount(); sheet++)
            {
                SheetName sheetName = supBook.sheetNameAt(sheet);
                if(!sheetName.isDeleted())
                {
                    biffwriter.startRecord((short) 23);
                    // The sheet being written, in this book, is stored as the single word 513
                    // instead of its name.
                    if(!external && sheetimpl != null && sheet == sheetimpl.getSheetNumber())
                    {
                        biffwriter.writeShort((short)513);
                    } else
                    {
                        textbuffer.appendString(sheetName.name);
                        // The length byte allows at most 254 characters of path plus name.
                        if(textbuffer.count >= 255)
                            textbuffer.count = 254;
                        biffwriter.writeByte((byte)textbuffer.count);
                        biffwriter.writeByte((byte)(external ? 1 : 3));
                        biffwriter.writeChars(textbuffer.chars, textbuffer.count);
                        textbuffer.count = k;
                    }
                    biffwriter.flushRecord();
                }
            }

            for(int n = 0; n < supBook.nameCount(); n++)
            {
                ExternalName externalname = supBook.getNameAt(n);
                if(externalname.isDeleted())
                    continue;
                biffwriter.startRecord((short) 35);
                biffwriter.writeShort((short)(externalname.isLocal ? 1 : 0));
                biffwriter.writeShort((short)(externalname.sheetIndex + 1));
                biffwriter.writeShort((short)0);
                biffwriter.writeByte((byte)biffwriter.writeStringLimited(externalname.text, 255));
                biffwriter.writeStringData();
                // A name without a binding gets a 2-byte formula of token 28 and index 23, which
                // importSheet reads back as an error constant.
                int formulaSize = biffwriter.writeFormula(externalname.binding, 0, 0, 0);
                if(formulaSize > 0)
                {
                    biffwriter.writeShort((short)formulaSize);
                    biffwriter.flushFormulaResult();
                } else
                {
                    biffwriter.writeShort((short)2);
                    biffwriter.writeByte((byte)28);
                    biffwriter.writeByte((byte)23);
                }
                biffwriter.flushRecord();
            }

        }

        super.book.getGroup().freeRef(textparser);
    }

    /**
     * Runs a global refreshReferences and then writes the wide-layout tables: record 430 and its
     * name records 35 for each live book, then one record 23 that lists every live cell reference.
     */
    public void readFrom(com.f1j.spreadsheet.BiffWriter biffwriter)
        throws IOException
    {
        refreshReferences((SheetImpl)null, true);
        TextParser textparser = super.book.getGroup().allocRef();
        CalcEngine calcengine = engine;
        for(int i = 0; i < calcengine.supBooks.size; i++)
        {
            ObjArrayList refs = calcengine.supBooks;
            ExternalBook supBook = (ExternalBook)(i >= refs.size ? null : refs.items[i]);
            if(supBook.isDeleted())
                continue;
            parseEnd = 0;
            biffwriter.startRecord((short) 430);
            // This book writes its sheet count and the two bytes 1 and 4. An internal book writes
            // a count of 1 and the bytes 1 and 58.
            if(supBook.book == super.book)
            {
                biffwriter.writeShort((short)super.book.getSheetCount());
                biffwriter.writeByte((byte)1);
                biffwriter.writeByte((byte)4);
            } else
            if(!supBook.isInternal)
            {
                // encode the book path: drive letter, root, parent directory and separators become control characters
                TextBuffer textbuffer = ((SheetContext)biffwriter).cache;
                textparser.setString(supBook.getBookName());
                // The encoded path starts with \1.
                textbuffer.setChar('\001');
                do
                {
                    if(textparser.isAtEnd())
                        break;
                    char c = textparser.peekChar();
                    char prev;
                    char next;
                    // A doubled separator becomes \1 and '@', a leading separator \2, and any
                    // other separator \3.
                    if(c == '/' || c == '\\' || c == ':')
                    {
                        if(textparser.peekAt(1) == c)
                        {
                            textbuffer.append3('\001');
                            textbuffer.append3('@');
                            textparser.advance();
                        } else
                        if(textparser.pos == 0)
                            textbuffer.append3((char)2);
                        else
                            textbuffer.append3((char)3);
                        textparser.advance();
                    } else
                    if(c == '.' && (textparser.pos == 0 || (prev = textparser.peekAt(-1)) == '/' || prev == '\\' || prev == ':' || textparser.peekAt(-1) == ':') && textparser.peekAt(1) == '.' && ((next = textparser.peekAt(2)) == '/' || next == '\\' || next == ':'))
                    {
                        textbuffer.append3('\004');
                        textparser.pos += 3;
                    } else
                    if((c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') && textparser.peekAt(1) == ':')
                    {
                        textbuffer.append3('\001');
                        textbuffer.append3(Character.toUpperCase(c));
                        textparser.pos += textparser.peekAt(2) == '\\' ? 3 : 2;
                    } else
                    {
                        textbuffer.append3(c);
                        textparser.advance();
                    }
                } while(true);
                biffwriter.writeShort((short)supBook.sheetNames.size);
                biffwriter.writeUnicodeString(textbuffer.toString());
                for(int j = 0; j < supBook.sheetNames.size; j++)
                    biffwriter.writeUnicodeString(supBook.sheetNameAt(j).name);

            } else
            {
                biffwriter.writeShort((short)1);
                biffwriter.writeByte((byte)1);
                biffwriter.writeByte((byte)58);
            }
            biffwriter.flushRecord();
            for(int k = 0; k < supBook.nameCount(); k++)
            {
                ExternalName externalname = supBook.getNameAt(k);
                if(externalname.isDeleted())
                    continue;
                biffwriter.startRecord((short) 35);
                // For an internal book in a no-formats writer, a name that resolved to a function
                // is written with the function's own characters rather than the localized text
                // addName stored.
                String s = supBook.isInternal && ((SheetContext)biffwriter).noFormats && externalname.target != null ? new String(((FormulaFunction)externalname.target).nameChars) : externalname.text;
                biffwriter.writeShort((short)(externalname.isLocal ? 1 : 0));
                biffwriter.writeInt(0);
                biffwriter.writeByte((byte)biffwriter.writeStringLimited(s, 255));
                biffwriter.writeStringData();
                int l = biffwriter.writeFormula(externalname.binding, 0, 0, 0);
                // An internal book's name with no formula writes a zero length. Other books write
                // the 2-byte error formula of token 28 and index 23.
                if(l > 0)
                {
                    biffwriter.writeShort((short)l);
                    biffwriter.flushFormulaResult();
                } else
                if(supBook.isInternal)
                {
                    biffwriter.writeShort((short)0);
                } else
                {
                    biffwriter.writeShort((short)2);
                    biffwriter.writeByte((byte)28);
                    biffwriter.writeByte((byte)23);
                }
                biffwriter.flushRecord();
            }

        }

        // Live references are counted first because the count word comes before the list. Both
        // loops skip the same deleted entries, so the count matches what is written.
        int refCount = 0;
        int total = calcengine.nameRefs.size;
        for(int index = total; index-- > 0;)
        {
            ObjArrayList cellRefs = calcengine.nameRefs;
            NameRef xref = (NameRef)(index >= cellRefs.size ? null : cellRefs.items[index]);
            if(!xref.isDeleted())
                refCount++;
        }

        if(refCount > 0)
        {
            biffwriter.startRecord((short) 23);
            biffwriter.writeShort((short)refCount);
            for(int index = 0; index < total; index++)
            {
                ObjArrayList cellRefs = calcengine.nameRefs;
                NameRef xref = (NameRef)(index >= cellRefs.size ? null : cellRefs.items[index]);
                if(xref.isDeleted())
                    continue;
                ExternalBook refBook = xref.book;
                biffwriter.writeShort((short)refBook.getState());
                int sheet = xref.firstSheet;
                // The first pass writes firstSheet and the second lastSheet. Sheets of other books
                // are translated through their SheetName state, and negative values are written as
                // is.
                for(int pass = 0; pass < 2; pass++)
                {
                    if(refBook.book != super.book && sheet >= 0)
                        sheet = refBook.sheetNameAt(sheet).getState();
                    biffwriter.writeShort((short)sheet);
                    sheet = xref.lastSheet;
                }

            }

            biffwriter.flushRecord();
        }
        super.book.getGroup().freeRef(textparser);
    }


    CalcEngine engine;
    FunctionNameIndex nameIndex;
    /**
     * During importSheet this is the end offset of the tokens; after writeRange it is their byte
     * length.
     */
    int parseEnd;
    FormatSample valueHolder;
    /**
     * The book that addName adds to. addSupBook sets it to its file-level object and attachSheet
     * to an engine book.
     */
    ExternalBook externalBook;
    /**
     * The engine's entry equal to the last book from addSupBook, which may be an older object.
     */
    ExternalBook localBook;
    /**
     * Books in the order addSupBook received them. setSelectionRange indexes this list.
     */
    RecordList supBooks;
    /**
     * Entries that setSelectionRange stores and wide-layout tokens 57, 58 and 59 look up by index.
     */
    RecordList rangeRefs;
    RecordList sheetEntries;
    SheetImpl currentSheet;
    /**
     * Set by token 26 and used by narrow token 35 together with currentSheetRef.
     */
    NameRef lastRange;
    SheetListener currentSheetRef;
    /**
     * Number of live formulas after a global refresh. write emits them only when it is positive.
     */
    int dataSize;
    /**
     * End of the array constant data, offset plus size, which readArray checks against.
     */
    int limit;
    int minRow;
    /**
     * After a sheet refresh, the count that writeSheet puts in record 22. A value of 0 or less
     * means writeSheet writes nothing.
     */
    int minCol;
    /**
     * Reused by readFormulas for every stored formula; it only grows.
     */
    byte buffer2[];
    FormulaToken rootToken;
    /**
     * Static, so every instance shares it, and each constructor resets its error code.
     */
    static FormatSample sharedValue;
    public FormulaExpression formulas[];

}
