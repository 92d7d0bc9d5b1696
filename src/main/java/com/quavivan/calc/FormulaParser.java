package com.quavivan.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.RefParser;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.SheetImpl;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.CellGrid;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatSample;
import com.elrevia.util.SortTableBase;
import com.elrevia.util.TextBuffer;
import com.elrevia.util.TextCursor;

class FormulaParser extends ParserContext {
    boolean allowRefs;
    boolean allowNewName;
    boolean inSheet;
    short opClass;
    short tokenType;
    int nestDepth;
    TokenRenderer currentOp;
    FormulaFunction currentFunc;
    int sheetFrom;
    int sheetTo;
    short errorCode;
    NameRef refInfo;
    DefinedName name;
    ExternalName nameRef;
    CellRange ref;
    TextCursor input;
    SortTableBase charTable;
    TextBuffer buffer;
    FormatSample numValue;
    RefParser constants;
    CalcEngine engine;
    BorderFormat options;
    FunctionNameIndex funcTable;
    char argSep;
    char unionSep;
    char rowSep;
    FormulaParser outer;

    FormulaParser(CalcEngine engine) {
        this.engine = engine;
        this.ref = new CellRange();
        this.input = new TextCursor(this.engine.recalcLock);
        this.charTable = this.input.sortTable;
        this.buffer = new TextBuffer();
        this.numValue = new FormatSample();
        this.constants = new RefParser();
    }

    Sheet findSheet(BookImpl book, TextCursor seq) {
        for (int i = 0; i < book.getSheetCount(); ++i) {
            Sheet s = book.getSheet(i);
            if (s == null || !seq.matchWord(s.getName())) continue;
            return s;
        }
        return null;
    }

    BookImpl parseSheetRef(TextCursor seq) {
        BookImpl resolvedBook = super.book;
        int pos = seq.pos;
        char valueInQuestion = seq.peekChar();
        if (this.charTable.areEquivalent(valueInQuestion, '[')) {
            seq.advance();
            int close = seq.indexOf(']');
            if (close < 0) return null;
            TextCursor local = this.engine.recalcLock.allocRefFrom(seq.buffer, seq.pos, close);
            resolvedBook = this.engine.cache.findBook(local.toString());
            this.engine.recalcLock.freeRef(local);
            if (resolvedBook == null) return null;
            seq.pos = close + 1;
        }
        Sheet firstSheet = this.findSheet(resolvedBook, seq);
        if (firstSheet == null) {
            if (seq.pos == pos) {
                BookImpl nb = this.engine.cache.findBook(seq.toString());
                if (nb != null) {
                    this.sheetTo = -2;
                    this.sheetFrom = -2;
                    return nb;
                }
            }
            return null;
        }
        Sheet lastSheet = firstSheet;
        if (!seq.isAtEnd()) {
            seq.advance();
            lastSheet = this.findSheet(resolvedBook, seq);
            if (lastSheet == null) return null;
        }
        this.sheetFrom = firstSheet.getSheetNumber();
        this.sheetTo = lastSheet.getSheetNumber();
        if (this.sheetFrom <= this.sheetTo) return resolvedBook;
        int temp = this.sheetFrom;
        this.sheetFrom = this.sheetTo;
        this.sheetTo = temp;
        return resolvedBook;
    }

    // adjusts the operand class of a token to what the enclosing function expects
    short fixOpcode(FormulaFunction fn, short code) {
        if (code >= 64 && code < 96) {
            boolean refOp = false;
            if (code == 65 || code == 66) {
                refOp = true;
            }
            if (this.opClass == 96) {
                if ((this.allowRefs || code == 64 || fn.returnClass != 96) && (!refOp || this.currentFunc.returnClass == 96)) {
                    code = (short) (code + 32);
                }
            } else if (this.opClass == 32) {
                if (!refOp || this.currentFunc.returnClass == 32) {
                    code = (short) (code - 32);
                    if (code == 32) {
                        code = 96;
                    }
                }
            }
        }
        return code;
    }

    int getDefaultIndex() {
        return 0;
    }

    boolean parseExternalRef() {
        boolean success = false;
        int start = this.input.pos;
        boolean quoted = this.input.matchChar('\'');
        this.buffer.clear();
        char ch = '\u0000';
        do {
            ch = this.input.nextChar();
            if (quoted && this.charTable.areEquivalent(ch, '\'')) {
                ch = this.input.nextChar();
                if (!this.charTable.areEquivalent(ch, '\'')) {
                    if (!this.charTable.areEquivalent(ch, '!')) break;
                    quoted = false;
                } else {
                    this.buffer.append3('\'');
                    continue;
                }
            }
            if (!quoted) {
                if (this.charTable.areEquivalent(ch, '!')) {
                    TextCursor seq = this.engine.recalcLock.allocRefFrom(this.buffer);
                    BookImpl book = this.parseSheetRef(seq);
                    this.engine.recalcLock.freeRef(seq);
                    if (book == null) break;
                    this.refInfo = this.engine.addCellRef(book, this.sheetFrom, this.sheetTo, super.book);
                    success = this.parseArea(true) || this.parseCellRef(book, this.refInfo.book);
                    break;
                }
                SortTableBase tbl = this.input.sortTable;
                if (!tbl.isDigit(ch) && !tbl.isLetter(ch) && !tbl.areEquivalent(ch, '_') && (!tbl.containsEquivalent(".:[]", ch) || 0 != 0)) break;
            }
            if (ch == '\u0000') break;
            this.buffer.append3(ch);
        } while (true);
        if (!success) {
            this.input.pos = start;
        }
        return success;
    }

    boolean parseFunction() {
        char firstCh = this.input.peekChar();
        int firstWeight = this.charTable.getParsingWeight(firstCh);
        char[][] names = this.funcTable.builtinCharTable;
        int[] weights = this.funcTable.builtinWeightTable;
        FormulaFunction[] funcs = this.funcTable.builtinEntryTable;
        int index = 0;
        while (index < names.length) {
            if (firstWeight > weights[index]) {
                ++index;
                continue;
            }
            while (index < names.length) {
                if (firstWeight != weights[index]) {
                    return false;
                }
                // Code 255 ("*") stands for a call through a name and its function operand; it
                // is never typed as a function of its own.
                if (funcs[index].functionCode != 255 && this.matchFunctionName(funcs[index], names[index])) {
                    return true;
                }
                ++index;
            }
            return false;
        }
        return false;
    }

    boolean matchFunctionName(FormulaFunction fn, char[] charTable) {
        int i = 1;
        char name;
        while (true) {
            name = this.input.peekAt(i);
            if (i == charTable.length) break;
            if (!this.charTable.areEquivalent(charTable[i], name)) {
                return false;
            }
            ++i;
        }
        SortTableBase tbl = this.charTable;
        boolean digitOrLetter = tbl.isDigit(name) || tbl.isLetter(name);
        while (name == ' ' || name == '\t' || name == '\r' || name == '\n' || name == '\u3000') {
            name = this.input.peekAt(++i);
        }
        if (this.charTable.areEquivalent(name, '(')) {
            this.currentFunc = fn;
            this.tokenType = (short) (fn.isAddin ? 66 : 65);
            this.input.skip(i);
            return true;
        }
        if (digitOrLetter) return false;
        // TRUE and FALSE without parentheses are boolean constants
        if (fn.functionCode == 34) {
            FormatSample fs = this.numValue;
            fs.type = 3;
            fs.number = 1.0;
            this.tokenType = 29;
            this.input.skip(i);
            return true;
        }
        if (fn.functionCode != 35) return false;
        FormatSample fs = this.numValue;
        fs.type = 3;
        fs.number = 0.0;
        this.tokenType = 29;
        this.input.skip(i);
        return true;
    }

    boolean parseCellRef(BookImpl book, ExternalBook impl) {
        boolean success = false;
        int length = 0;
        char ch = this.input.peekChar();
        if (this.charTable.areEquivalent(ch, '_') || this.charTable.areEquivalent(ch, '\\') || this.charTable.isLetter(ch)) {
            SortTableBase tbl;
            do {
                ch = this.input.peekAt(++length);
                tbl = this.charTable;
            } while ((tbl.isDigit(ch) || tbl.isLetter(ch) || 0 != 0 || this.charTable.containsEquivalent("_.\\?", ch)) && length < 255);
        }
        if (length != 0) {
            String name = new String(this.input.buffer, this.input.pos, length);
            SheetImpl scope = this.sheet;
            if (impl != null && this.sheetFrom >= 0 && this.sheetFrom == this.sheetTo) {
                scope = impl.book.sheets[this.sheetFrom];
            }
            this.name = book.findDefinedName(name, scope);
            if (this.name == null && this.allowNewName) {
                try {
                    book.defineName(null, null, 0, 0, name, null, book.getGroup().getFormatInfo(536870912));
                    this.name = book.findDefinedName(name, scope);
                } catch (F1Exception ex) {
                }
            }
            if (this.name != null) {
                DefinedName tmp;
                this.input.skip(length);
                if (impl != null) {
                    tmp = this.name;
                    if (impl.book == super.book) {
                        this.nameRef = null;
                    } else {
                        this.nameRef = impl.findOrAddName(book.getGroup(), name);
                        this.name = null;
                    }
                    if (tmp.definition == null && (this.refInfo.firstSheet != -2 || this.refInfo.lastSheet != -2)) {
                        this.refInfo = this.engine.addCellRef(impl.book, -2, -2, super.book);
                    }
                    this.tokenType = 89;
                } else {
                    this.tokenType = 67;
                }
                success = true;
                this.input.skipSpaces();
                ch = this.input.peekChar();
                if (this.charTable.areEquivalent(ch, '(')) {
                    if (impl != null) {
                        success = false;
                    } else if ((this.currentFunc = FormulaFunction.lookupFunction(this.funcTable, name, engine.recalcLock)) == null) {
                        this.currentFunc = FormulaFunction.functionTable[-1 & 0xFF];
                        this.emitRef(false);
                    } else {
                        this.tokenType = 57;
                        this.refInfo = this.engine.findOrAddCellRef(this.engine.findOrAddSupBook(null, true, "", super.book), -2, -2);
                        this.nameRef = this.refInfo.book.findOrAddName(book.getGroup(), name);
                        this.name = null;
                        this.emitRef(true);
                    }
                    this.tokenType = 34;
                }
            }
        }
        return success;
    }

    boolean parseArea(boolean crossSheet) {
        if (this.constants.parse(this.input, this.ref, true)) {
            if (!crossSheet && this.inSheet && this.sheet != null) {
                int sheetNum = this.sheet.getSheetNumber();
                this.refInfo = this.engine.addCellRef(super.book, sheetNum, sheetNum, super.book);
                crossSheet = true;
            }
            this.tokenType = (short) (crossSheet ? 90 : 68);
            if (this.constants.isFirstRowRelative()) {
                this.ref.firstRow = this.ref.firstRow - super.flags & 1073741823;
            }
            if (this.constants.isFirstColRelative()) {
                this.ref.firstCol = this.ref.firstCol - super.depth & 32767;
            }
            if (this.constants.isArea()) {
                this.tokenType = (short) (crossSheet ? 91 : 69);
                if (this.constants.isLastRowRelative()) {
                    this.ref.lastRow = this.ref.lastRow - super.flags & 1073741823;
                }
                if (this.constants.isLastColRelative()) {
                    this.ref.lastCol = this.ref.lastCol - super.depth & 32767;
                }
            }
            return true;
        }
        return false;
    }

    FormulaExpression parse(TextCursor input, boolean inSheet, boolean allowRefs, BorderFormat options) throws F1Exception {
        this.engine.initNodeStack(allowRefs);
        this.errorCode = 0;
        this.input.copyFrom(input);
        this.inSheet = inSheet;
        this.opClass = inSheet ? (short) 32 : (short) 64;
        this.allowRefs = allowRefs;
        this.options = options;
        int formatLang = this.options.m_lcidFormat;
        if ((formatLang & 0xe0000000) != 536870912 && (formatLang & 0xe0000000) != 1073741824 && (formatLang & 0xe0000000) != 1610612736 && 0 == 0) {
            this.argSep = this.options.exponentChar;
            this.unionSep = this.options.fractionChar;
            this.rowSep = this.options.digitChar;
        } else {
            this.unionSep = ',';
            this.argSep = ',';
            this.rowSep = ';';
        }
        this.funcTable = FunctionNameIndex.get(this.engine.recalcLock, options.m_lcidUI);
        this.nestDepth = 0;
        if (this.nextToken((short) 0)) {
            this.parseLevel(9);
            if (this.tokenType == 265) {
                return this.emptyFormula();
            }
        }
        throw new F1Exception((short) 4);
    }

    void emitToken() throws F1Exception {
        boolean makeNext = true;
        short baseType = this.tokenType;
        if (baseType < 257) {
            if (baseType >= 64 && baseType <= 95) {
                baseType = (short) (baseType - 32);
            } else if (baseType >= 64 && baseType <= 127) {
                baseType = (short) (baseType - 64);
            }
        }
        tokens:
        switch (baseType) {
            case 23:
            case 28:
            case 29:
            case 31: {
                this.engine.pushValueNode(this.numValue, this.getDefaultIndex());
                break;
            }
            case 35: {
                this.emitRef(false);
                break;
            }
            case 36: {
                this.engine.pushNumericConst(this.ref.firstRow, this.ref.firstCol, this.constants.isFirstRowRelative(), this.constants.isFirstColRelative(), this.tokenType, this.getDefaultIndex());
                break;
            }
            case 37: {
                this.engine.pushArea(this.ref.firstRow, this.ref.firstCol, this.ref.lastRow, this.ref.lastCol, this.constants.isFirstRowRelative(), this.constants.isFirstColRelative(), this.constants.isLastRowRelative(), this.constants.isLastColRelative(), this.tokenType, this.getDefaultIndex());
                break;
            }
            case 33: 
            case 34: {
                this.parseFunctionCall();
                break;
            }
            case 257: {
                int outerLevel = this.nestDepth;
                this.nestDepth = 0;
                this.nextToken((short) 0);
                if (this.tokenType == 258) {
                    this.error((short) 1);
                }
                this.parseLevel(9);
                if (this.tokenType != 258) {
                    this.error((short) 2);
                }
                this.engine.incrementArgCount();
                this.nestDepth = outerLevel;
                break;
            }
            case 258: 
            case 259: {
                makeNext = false;
                break;
            }
            case 57: {
                this.emitRef(true);
                break;
            }
            case 58: {
                this.engine.pushRefNode(this.refInfo, this.ref.firstRow, this.ref.firstCol, this.constants.isFirstRowRelative(), this.constants.isFirstColRelative(), this.tokenType, this.getDefaultIndex());
                break;
            }
            case 59: {
                this.engine.pushAreaRefNode(this.refInfo, this.ref.firstRow, this.ref.firstCol, this.ref.lastRow, this.ref.lastCol, this.constants.isFirstRowRelative(), this.constants.isFirstColRelative(), this.constants.isLastRowRelative(), this.constants.isLastColRelative(), this.tokenType, this.getDefaultIndex());
                break;
            }
            case 264: {
                // array constant: values separated by unionSep within a row and rowSep between rows
                int row = 0;
                int cols = 0;
                int col = 0;
                CellGrid grid = new CellGrid();
                do {
                    this.nextToken((short) 0);
                    switch (this.tokenType) {
                        case 23:
                        case 28:
                        case 29:
                        case 31: {
                            if (row >= grid.getRows() || col >= grid.getCols()) {
                                grid.resize(Math.max(row + 1, grid.getRows()), Math.max(col + 1, grid.getCols()));
                            }
                            grid.getCell((int) row, (int) col).assignFrom(this.numValue);
                            ++col;
                            this.input.skipSpaces();
                            char valueInQuestion = this.input.nextChar();
                            if (this.charTable.areEquivalent(valueInQuestion, this.unionSep)) break;
                            if (this.charTable.areEquivalent(valueInQuestion, this.rowSep) || this.charTable.areEquivalent(valueInQuestion, '}')) {
                                if (row++ == 0) {
                                    cols = col;
                                } else if (col != cols) {
                                    this.error((short) 1);
                                }
                                if (this.charTable.areEquivalent(valueInQuestion, '}')) {
                                    this.engine.pushArrayNode(grid, true, this.fixOpcode(this.currentFunc, (short) 64), this.getDefaultIndex());
                                    break tokens;
                                }
                                col = 0;
                                break;
                            }
                            this.error((short) 1);
                            break;
                        }
                        default: {
                            this.error((short) 1);
                            return;
                        }
                    }
                } while (true);
            }
            default: {
                this.error((short) 1);
            }
        }
        if (makeNext) {
            this.nextToken((short) 1);
        }
    }

    void parseFunctionCall() throws F1Exception {
        int lastIndex = 0;
        FormulaFunction fn = this.currentFunc;
        boolean vararg = fn.functionCode == -1 + 256;
        short opcode = fn.functionCode;
        short type = this.tokenType;
        ++this.nestDepth;
        short oldOpClass = this.opClass;
        if (!this.nextToken((short) 0) || this.tokenType != 257) {
            this.error((short) 3);
        }
        do {
            this.opClass = fn.getArgumentType(lastIndex + 1);
            if (!this.nextToken((short) 0)) {
                break;
            }
            if (this.tokenType == 258) {
                if (lastIndex != 0) {
                    ++lastIndex;
                    this.engine.pushNodeWith((short) 22, this.getDefaultIndex(), 1);
                }
                // too few arguments; reported after the loop
                if (!vararg && lastIndex < fn.minArgs) {
                    break;
                }
            } else if (!vararg && lastIndex == fn.maxArgs) {
                this.error((short) 2);
            } else {
                if (this.tokenType == 259 && (vararg || lastIndex + 1 < fn.maxArgs)) {
                    this.engine.pushNodeWith((short) 22, this.getDefaultIndex(), 1);
                } else {
                    this.parseLevel(9);
                }
                ++lastIndex;
            }
            if (opcode == 1 || opcode == 100) {
                if (lastIndex != 1) {
                    this.engine.pushOperandNode();
                } else if (opcode == 1) {
                    this.engine.pushTerminator();
                } else {
                    this.engine.pushCopyNode();
                }
            }
            if (this.tokenType != 259) break;
            if (vararg || lastIndex != fn.maxArgs) continue;
            this.error((short) 2);
        } while (true);
        if (!vararg) {
            if (lastIndex < fn.minArgs) {
                this.error((short) 7);
            } else if (lastIndex > fn.maxArgs) {
                this.error((short) 2);
            }
        }
        if (this.tokenType != 258) {
            this.error((short) 2);
        }
        if (vararg || fn.minArgs != fn.maxArgs) {
            if (vararg) {
                ++lastIndex;
            }
            this.engine.pushFunc(opcode, lastIndex, type, this.getDefaultIndex());
        } else {
            this.engine.pushOp(opcode, type, this.getDefaultIndex());
        }
        this.opClass = oldOpClass;
        --this.nestDepth;
        this.currentFunc = fn;
    }

    // parses operators of the given precedence level; level 0 is a single operand
    void parseLevel(int level) throws F1Exception {
        if (this.tokenType == 260 && level == this.currentOp.precedence && this.currentOp.prefix) {
            TokenRenderer savedOp = this.currentOp;
            this.parseArgs();
            this.parseLevel(level);
            this.emitKeyword(savedOp);
            return;
        }
        if (level > 0) {
            this.parseLevel(level - 1);
        } else {
            this.emitToken();
        }
        while (this.tokenType == 260 && level == this.currentOp.precedence) {
            TokenRenderer savedOp = this.currentOp;
            if (savedOp.postfix) {
                this.emitKeyword(savedOp);
                this.nextToken((short) 1);
                continue;
            }
            this.parseArgs();
            if (level > 0) {
                this.parseLevel(level - 1);
            } else {
                this.emitToken();
            }
            this.emitKeyword(savedOp);
        }
    }

    void emitRef(boolean hasName) {
        if (!hasName) {
            this.engine.linkNode(new NamedRangeRef(this.name, this.tokenType, this.getDefaultIndex()), 1);
        } else {
            this.engine.linkNode(new ExternalNameRef(this.refInfo, this.name, this.nameRef, this.tokenType, this.getDefaultIndex()), 1);
        }
    }

    void emitKeyword(TokenRenderer op) throws F1Exception {
        this.engine.pushRelNode(op, this.getDefaultIndex());
    }

    void error(short errNum) throws F1Exception {
        if (this.errorCode == 0) {
            this.errorCode = errNum;
        }
        throw new F1Exception((short) 4);
    }

    private FormulaExpression emptyFormula() {
        return this.engine.newEmptyFormula();
    }

    boolean matchKeyword(short binary) {
        this.currentOp = TokenRenderer.head;
        while (this.currentOp != null) {
            char[] chars = this.currentOp.symbol;
            int len = 0;
            while (true) {
                if (len == chars.length) {
                    // prefix operators are accepted where an operand is expected, others after one
                    boolean valid;
                    if (binary == 0) {
                        valid = this.currentOp.prefix;
                    } else {
                        if (!this.currentOp.prefix) {
                            this.input.skip(len);
                            this.tokenType = 260;
                            return true;
                        }
                        valid = false;
                    }
                    if (!valid) {
                        break;
                    }
                    this.input.skip(len);
                    this.tokenType = 260;
                    return true;
                }
                if (!this.charTable.areEquivalent(chars[len], this.input.peekAt(len))) {
                    break;
                }
                ++len;
            }
            this.currentOp = this.currentOp.next;
        }
        return false;
    }

    void parseArgs() throws F1Exception {
        this.nextToken((short) 0);
        if (this.tokenType == 258 || this.tokenType == 259) {
            this.error((short) 1);
        }
    }

    boolean nextToken(short hasOperand) throws F1Exception {
        FormulaFunction saved = this.currentFunc;
        int start = this.input.pos;
        boolean consumedSpace = hasOperand == 1 && this.input.matchChar(' ');
        this.input.skipSpaces();
        boolean success = true;
        char ch = this.input.peekChar();
        if (hasOperand == 0 && this.input.parseDecimal(this.options.decimalSep)) {
            FormatSample fs = this.numValue;
            double number = this.input.parsedValue;
            fs.type = 1;
            fs.number = number;
            this.tokenType = 31;
        } else if (this.charTable.areEquivalent(ch, this.argSep) && this.nestDepth != 0) {
            this.tokenType = 259;
            this.input.advance();
        } else if (this.charTable.areEquivalent(ch, '{')) {
            this.tokenType = 264;
            this.input.advance();
        } else if (this.charTable.areEquivalent(ch, '(')) {
            if (consumedSpace) {
                // a space before '(' is the intersection operator
                this.tokenType = 260;
                this.currentOp = TokenRenderer.findById((short) 15);
                this.input.pos = start + 1;
            } else {
                this.tokenType = 257;
                this.input.advance();
            }
        } else if (this.charTable.areEquivalent(ch, ')')) {
            this.tokenType = 258;
            this.input.advance();
        } else if (this.charTable.areEquivalent(ch, '\"')) {
            this.input.advance();
            TextBuffer buf = this.numValue.initText(0);
            do {
                if ((ch = this.input.nextChar()) == '\u0000') {
                    this.input.pos = start;
                    this.error((short) 5);
                } else if (this.charTable.areEquivalent(ch, '\"')) {
                    if (!this.charTable.areEquivalent(this.input.peekChar(), '\"')) {
                        this.tokenType = 23;
                        break;
                    }
                    this.input.advance();
                } else if (buf.count > 255) {
                    this.input.pos = start;
                    this.error((short) 6);
                }
                buf.append3(ch);
            } while (true);
        } else if (ch == '\u0000') {
            this.tokenType = 265;
            success = false;
        } else if (this.charTable.isLetter(ch) || !this.matchKeyword(hasOperand)) {
            if (hasOperand == 0) {
                if (this.parseFunction() || this.parseExternalRef() || this.parseArea(false) || this.parseCellRef(super.book, null)) {
                    this.tokenType = this.fixOpcode(saved, this.tokenType);
                    return success;
                }
                if (this.numValue.matchErrorCode(this.input)) {
                    this.tokenType = 28;
                    this.tokenType = this.fixOpcode(saved, this.tokenType);
                    return success;
                }
            } else if (consumedSpace) {
                this.tokenType = 260;
                this.currentOp = TokenRenderer.findById((short) 15);
                this.input.pos = start + 1;
                this.tokenType = this.fixOpcode(saved, this.tokenType);
                return success;
            }
            this.input.pos = start;
            this.error((short) 1);
            this.tokenType = 265;
            success = false;
        }
        this.tokenType = this.fixOpcode(saved, this.tokenType);
        return success;
    }
}
