package com.f1j.spreadsheet;

import com.f1j.data.DataRangeCollectionImpl;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.DataSourceCollectionImpl;
import com.f1j.data.XSLTDocument;
import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.PositionalText;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.ParameterizedQuery;
import com.f1j.data.source.Query;
import com.f1j.data.source.Source;
import com.f1j.io.BufferedByteReader;
import com.elrevia.paint.AnchorPoint;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.CellBorder;
import com.elrevia.paint.CellValue;
import com.elrevia.paint.FontRun;
import com.elrevia.paint.ColorState;
import com.elrevia.paint.GridMetrics;
import com.elrevia.paint.ArrowHead;
import com.elrevia.paint.TextStyle;
import com.elrevia.util.CellStyle;
import com.elrevia.util.ColoredText;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatInfo;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.Obj;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.TextBuffer;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.Inflater;

public class RecordSource extends SheetContext
{

    /**
     * Formula reader, created on first use.
     */
    SheetHost reader;

    /**
     * Calculation engine; the book's engine is used when this is null.
     */
    CalcEngine calcEngine;

    /**
     * Set while a drawing group is being read.
     */
    boolean parsing;

    /**
     * Set when reading the drawing group failed.
     */
    private boolean fireProcessError = false;

    protected Resources resMgr;

    EscherShape sheetHelper;

    /**
     * Open group objects.
     */
    private Vector objects;

    /**
     * Set once a file version record shows a file written by this program's newer format.
     */
    boolean nfreaders;

    /**
     * Version number from the file version record.
     */
    int fileVersion;

    RecordSource(BookImpl bookImpl, BufferedByteReader reader, boolean writing,
                 boolean readOnly, boolean reagecMode, short date1904)
    {
        super(bookImpl, reader, writing, readOnly, reagecMode, date1904);
        Group group = bookImpl.getGroup();
        resMgr = Resources.getResources(group, group == null ? 0 : group.getLcid());
    }

    public void applyPaint(CellValue fill)
    {
        if (sheetHelper != null) { sheetHelper.writeFill(fill); }
    }

    final SheetHost getReader2()
    {
        if (reader != null) {
            return reader;
        }
        CalcEngine calc = (calcEngine != null) ? calcEngine : super.book.cache.getCalcEngine();
        return reader = calc.getReader(super.book, mapRecordType());
    }

    public ArrowHead getFormatCache()
    {
        return (sheetHelper == null) ? null : sheetHelper.getFillStyle();
    }

    String getSheetName()
    {
        return (sheetHelper == null) ? null : sheetHelper.getShapeText();
    }

    public void applyLayout(ColorState lineEntry)
    {
        if (sheetHelper != null) { sheetHelper.writeLine(lineEntry); }
    }

    public AnchorPoint[] getDrawObjects()
    {
        return (sheetHelper == null) ? null : sheetHelper.getPolygon();
    }

    void applyBorder(ObjectAnchor shadowEntry)
    {
        if (sheetHelper != null) { sheetHelper.writeGradient(shadowEntry); }
    }

    public short getSheetKind()
    {
        return (sheetHelper == null) ? 0 : sheetHelper.getTextAnchor();
    }

    public ArrowHead getPrintFormat()
    {
        return (sheetHelper == null) ? null : sheetHelper.getLineStyle();
    }

    boolean isHidden()
    {
        return (sheetHelper == null) ? false : sheetHelper.hasGeometry();
    }

    /**
     * Reads the records of the book into memory.
     *
     * @return the detected file format
     * @throws IOException
     * @throws F1Exception
     */
    short readRecords() throws IOException, F1Exception
    {
        int horizontalScrollMode = 2;
        int verticalScrollMode = 2;
        int styleCount = 0;
        int fontCount = 0;
        BookImpl fromBook = super.book;
        GRObject object = null;
        Cell lastFormulaCell = null;
        int workbookOptionsSeen = 0;
        int fileFormat = this.bigFormat ? 11 : 4;
        this.recordType = (short) fileFormat;
        this.nfreaders = false;
        Group group = fromBook.getGroup();
        FormatInfo localeFormat = LocaleUtil.factory.createFormat(group, 1073741825, 1073741825);
        int recordCount = 0;
        SheetImpl sheet = fromBook.ensureSheet(0);
        int sheetIndex = -1;
        int boundSheetIndex = 0;
        int definedNameIndex = 0;
        int frozenPanes = 0;
        int refreshData = 0;
        TextBuffer[] sharedStrings = null;
        TextBuffer strBuffer = new TextBuffer();
        GridMetrics palette = fromBook.getPalette();
        CondFormatSet currentCondFormats = null;
        int condFormatIndex = 0;
        DataRangeImpl dataRange = null;
        while (true) {

            // Reads the next record
            nextRecord();
            recordCount++;

            switch (opcode & 0xff) {

                case 0: {
                    // Sheet dimensions: first row is skipped
                    if (this.bigFormat) {
                        readInt();
                    } else {
                        readUnsignedShort();
                    }
                    int lastRow = this.bigFormat ? readInt() : readUnsignedShort();
                    if (lastRow > 0) {
                        sheet.getOrCreateRow(lastRow - 1);
                    }
                }
                continue;

                case 1:
                    // Blank cell
                    sheet.getOrCreateCell(readRow(), readColumn()).setFormat(readRecordRow());
                    continue;

                case 3: {
                    // Number cell
                    Cell numberCell = sheet.getOrCreateCell(readRow(), readColumn());
                    numberCell.setFormat(readRecordRow());
                    double value = readDouble();
                    ((FormatSample) numberCell).type = 1;
                    ((FormatSample) numberCell).number = value;
                }
                continue;

                case 4:
                case 214:
                case 253: {
                    // Label cell, either inline or from the shared string table
                    Cell target = sheet.getOrCreateCell(readRow(), readColumn());
                    target.setFormat(readRecordRow());

                    TextBuffer str;
                    if ((opcode & 0xff) == 253) {
                        str = sharedStrings[readInt()];
                    } else {
                        readStringChars(str = super.cache, readUnsignedShort());
                    }

                    // Does the string have font runs?
                    TextStyle painter = str.getPainter();
                    if (painter == null) {
                        target.initText(str.count).copyFrom(str);
                        continue;
                    }

                    // Default font set?
                    if (painter.getFont(0) == null) {
                        painter.setFont(0, target.format.font);
                    }
                    target.setColoredText(new ColoredText(str, painter));
                }
                continue;

                case 5: {
                    // Boolean or error cell
                    Cell booleanCell = sheet.getOrCreateCell(readRow(), readColumn());
                    booleanCell.setFormat(readRecordRow());

                    int value = readUnsignedByte();
                    if (readUnsignedByte() != 0) {
                        booleanCell.setErrorCode(value);
                        continue;
                    }
                    ((FormatSample) booleanCell).type = 3;
                    ((FormatSample) booleanCell).number = value != 0 ? 1.0 : 0.0;
                }
                continue;

                case 6: {
                    // Formula cell
                    if (extendedIndex) {
                        skipBlock();
                    }

                    int row = readRow();
                    int col = readColumn();
                    CellFormat2 cellFormat = readRecordRow();
                    readFully(scratch8, 8);
                    int options = readUnsignedShort();
                    readInt();
                    SheetView formula = null;

                    // Length of text and of binary stack
                    int textLength = readUnsignedShort();
                    int stackLength = remaining();
                    if (stackLength < textLength) {
                        skipBlock();
                    }
                    int stackStart = pos;
                    skip(stackLength);

                    CellColumn cellRow = sheet.getOrCreateRow(row);
                    cellRow.ensureIndex(col);

                    int shared = 0;
                    int firstRow = 0;
                    int firstCol = 0;
                    int lastRow = 0;
                    int lastCol = 0;

                    // Does the stack refer to a shared formula?
                    if (this.buffer[stackStart] == 1) {
                        if ((options & 8) == 0) {
                            shared = 1;
                        }
                        firstRow = readUnsignedShortAt(stackStart + 1);
                        firstCol = readUnsignedShortAt(stackStart + 3);
                        lastRow = firstRow;
                        lastCol = firstCol;
                        if (firstRow == row && firstCol == col) {

                            // This cell defines it: the shared formula record follows
                            nextRecord();
                            if (opcode != 1212 && opcode != 545) {
                                skipBlock();
                            } else {
                                firstRow = readUnsignedShort();
                                lastRow = readUnsignedShort();
                                firstCol = readUnsignedByte();
                                lastCol = readUnsignedByte();
                                readUnsignedShort();
                                if (shared != 0) {
                                    readInt();
                                }
                                textLength = readUnsignedShort();
                                stackLength = remaining();
                                if (stackLength < textLength) {
                                    skipBlock();
                                }
                                stackStart = pos;
                                skip(stackLength);
                            }
                        } else {

                            // Reuse the formula of the defining cell
                            formula = sheet.getCell(firstRow, firstCol).getSheetView();
                        }
                    }

                    if (formula == null) {
                        SheetView parsed = readFormula(sheet, row, col, stackStart, textLength, stackLength, shared != 0 ? 6 : 2);
                        lastFormulaCell = (calcEngine != null ? calcEngine : super.book.cache.getCalcEngine()).getFormulaCell(sheet, row, col, parsed);
                        if (shared != 0 && parsed != null && parsed.isSimpleRef()) {
                            parsed.evaluate(calcEngine != null ? calcEngine : super.book.cache.getCalcEngine(), firstRow, firstCol, lastRow, lastCol);
                        }
                    } else {
                        lastFormulaCell = (calcEngine != null ? calcEngine : super.book.cache.getCalcEngine()).getFormulaCell(sheet, row, col, formula);
                    }

                    cellRow.setCell(col, lastFormulaCell);
                    lastFormulaCell.setFormat(cellFormat);
                    lastFormulaCell.setFromBytes(scratch8);
                    fromBook.dirty = true;
                }
                continue;

                case 7: {
                    // String result of the last formula
                    int stringLength = readUnsignedShort();
                    if (lastFormulaCell == null) {
                        skipBlock();
                    }
                    lastFormulaCell.initText(stringLength);
                    readStringChars(((FormatSample) lastFormulaCell).text, stringLength);
                }
                continue;

                case 8: {
                    // Row information
                    if (extendedIndex) {
                        int firstRow = 0;
                        while (remaining() > 0) {
                            int lastRow = readRow();
                            int height = readUnsignedShort();
                            int flags = readUnsignedShort();
                            int formatIndex = readUnsignedShort();
                            sheet.setRowAttributes(firstRow, lastRow, (height & 0x8000) != 0, (flags & 0x40) == 0, height & 0x7fff,
                                    (flags & 0x80) != 0 ? fromBook.getFormatAt(formatIndex) : fromBook.getDefaultFormat(), flags & 7, (flags & 0x10) != 0,
                                    (flags & 0x20) != 0);
                            firstRow = lastRow + 1;
                        }
                        continue;
                    }

                    int row = readRow();
                    int firstCol = readUnsignedShort();
                    int lastCol = readUnsignedShort();
                    int height = readUnsignedShort();
                    readUnsignedShort();
                    readUnsignedShort();
                    int flags = readUnsignedShort();
                    int formatIndex = readUnsignedShort() & 0xfff;

                    if (firstCol < 0 || firstCol > lastCol || lastCol > 16384) {
                        skipBlock();
                    }
                    if (lastCol > 0) {
                        sheet.getOrCreateRow(row).ensureIndex(lastCol - 1);
                    }

                    // Compare with the sheet's default row
                    boolean visible = (flags & 0x40) == 0;
                    int rowHeight = height & 0x7fff;
                    boolean defaultVisible = sheet.rowInfo.hidden;
                    short defaultHeight = sheet.rowInfo.size;
                    sheet.setRowAttributes(row, row, visible != defaultVisible ? false : visible ? true : rowHeight == defaultHeight, (flags & 0x40) == 0, rowHeight,
                            (flags & 0x80) != 0 ? fromBook.getFormatAt(formatIndex) : fromBook.getDefaultFormat(), flags & 7, (flags & 0x10) != 0,
                            (flags & 0x20) != 0);
                }
                continue;

                case 9:
                    // Beginning of a substream other than the first: skip to its end
                    if (recordCount > 1) {
                        do {
                            nextRecord();
                        } while (opcode != 10);
                    }
                    continue;

                case 10: {
                    // End of file block
                    if (length != 0) {
                        skipBlock();
                    }

                    boolean stopSheets = false;

                    while (true) {

                        // Resolve the sheets of the defined names
                        if (!this.bigFormat && sheetIndex < 0 && getReader2() != null) {
                            for (int index = 0; index < fromBook.getDefinedNameCount(); index++) {
                                DefinedName name = fromBook.getDefinedNameAt(index);
                                if (name.getSheetRef() > 0) {
                                    name.sheet = getReader2().getSheetImpl(name.getSheetRef());
                                }
                            }
                        }

                        // Go to next sheet
                        sheetIndex++;
                        if (sheetIndex == fromBook.getSheetCount()) {
                            break;
                        }

                        sheet = fromBook.sheets[sheetIndex];

                        // Initialize header and footer
                        sheet.pageBreaks.header = "";
                        sheet.pageBreaks.footer = "";

                        // Seek the sheet
                        if (sheet.streamOffset != 0) {
                            try {
                                super.source.seek(sheet.streamOffset);
                            } catch (IOException ex) {
                            }
                        }

                        nextRecord();
                        if (opcode != 2057) {
                            skipBlock();
                        }

                        readUnsignedShort();

                        // Read sheet type
                        int sheetType = readUnsignedShort();
                        if (sheetType == 16 || sheetType == 64) {
                            stopSheets = true;
                            break;
                        }

                        if (sheetType == 32) {
                            // Chart sheet
                            GRObject chart = null;
                            if (getReader2() != null) {
                                chart = GRObject.create((short) 5, sheet);
                                if (chart != null) {
                                    sheet.grObjects.append(chart);
                                    ((GRChart) chart).readChart(this);
                                    chart.m_pos.setBounds(1, 1, 14, 8);

                                    // Skip the rest of the substream
                                    while (opcode != 10) {
                                        nextRecord();
                                    }
                                }
                            }
                            if (chart == null) {
                                skipRecords(true);
                            }
                            continue;
                        }

                        // Unsupported sheet: show a label instead
                        String label = this.resMgr.getPlainText(19);
                        switch (sheetType) {
                            case 6:
                                label = this.resMgr.getPlainText(20);
                                break;
                            case 64:
                                label = this.resMgr.getPlainText(21);
                                break;
                            default:
                                break;
                        }
                        sheet.setText(0, 0, label);
                        SheetOptions view = sheet.viewInfo;
                        sheet.viewInfo.selectionStartColumn = 0;
                        view.selectionStartRow = 0;
                        sheet.setColWidth(0, 0, 10240, false);
                    }
                    if (stopSheets) {
                        continue;
                    }

                    // Add missing format strings
                    Group bookGroup = fromBook.getGroup();
                    int formatLcid = bookGroup.getFormatLcid();
                    int lcid = bookGroup.getLcid();
                    for (int index = LocaleUtil.factory.createExtendedFormat(bookGroup, formatLcid, lcid).formats.length; index < ((ObjArrayList) fromBook.numberFormats).size; index++) {
                        CellStyle style = fromBook.ensureNumberFormat(index, 0, true);
                        if (style.getType() == 9) {
                            strBuffer.setString(this.resMgr.formatWithOneArg(22, Integer.toString(index)));
                            style.parseString(fromBook.group, strBuffer, null, localeFormat);
                        }
                    }

                    // Validate current sheet
                    if (super.book.viewInfo.activeSheet >= super.book.getSheetCount()) {
                        super.book.viewInfo.activeSheet = 0;
                    }

                    // Supply formats with parents
                    int formatCount = fromBook.getFormatCount();
                    while (formatCount-- > 0) {
                        CellFormat2 format = fromBook.getFormatAt(formatCount);
                        if (format.orientation != 4095 && format.orientation >= 0 && format.orientation < fromBook.getFormatCount()) {
                            format.parentFormat = fromBook.getFormatAt(format.orientation);
                        }
                    }

                    fromBook.shrink();
                    fromBook.initDefaultStyles();

                    // Refresh the data sources that ask for it
                    if (!fromBook.ignoreRefresh) {
                        DataSourceCollectionImpl dataSources = (DataSourceCollectionImpl) fromBook.getDataSourceCollection();
                        dataSources.initialize();
                        Source[] sources = dataSources.get();
                        for (int index = 0; index < sources.length; index++) {
                            if (sources[index].isEnableRefreshOnFileOpen()) {
                                try {
                                    dataSources.refresh(sources[index]);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }

                    if (refreshData != 0) {
                        fromBook.invalidateRecalc();
                    }
                    return (short) fileFormat;
                }

                case 12:
                    fromBook.iterationMax = readUnsignedShort();
                    continue;

                case 13:
                    // Calculation mode
                    if (shortHeaders) {
                        int options = readUnsignedShort();
                        fromBook.autoRecalc = (options & 1) != 0;
                        // bit 2: column widths are in twips (the book option the native file keeps with the calc mode)
                        fromBook.colWidthInTwips = (options & 2) != 0;
                        continue;
                    }
                    fromBook.autoRecalc = readBoolean();
                    continue;

                case 14:
                    fromBook.precisionAsDisplayed = !readBoolean();
                    continue;

                case 16:
                    fromBook.iterationMaxChange = readDouble();
                    continue;

                case 17:
                    fromBook.iterationEnabled = readBoolean();
                    continue;

                case 18:
                    sheet.enableProtection = readUnsignedShort() != 0;
                    continue;

                case 19: {
                    // Password
                    int passwordHash = readUnsignedShort();
                    if (sheet.enableProtection && passwordHash != 0) {
                        throwUnsupported();
                        break;
                    }
                }
                continue;

                case 20:
                    // Header
                    if (length > 0) {
                        sheet.pageBreaks.setHeader(readString());
                    }
                    continue;

                case 21:
                    // Footer
                    if (length > 0) {
                        sheet.pageBreaks.setFooter(readString());
                    }
                    continue;

                case 23: {
                    // External references
                    SheetHost host = getReader2();
                    if (host != null) {
                        if (this.bigFormat) {
                            int count = readUnsignedShort();
                            for (int index = 0; index < count; index++) {
                                host.setSelectionRange(count, index, readUnsignedShort(), readShort(), readShort());
                            }
                            continue;
                        }

                        readUnsignedByte();
                        int start = pos;
                        skip(length - 1);
                        int index = start;
                        strBuffer.clear();

                        // Encoded path type
                        short linkType = (short) (this.buffer[index++] & 0xff);
                        switch (linkType) {
                            case 0:
                            case 58:
                                break;

                            case 1:
                                // Decode the path
                                while (index < pos) {
                                    char ch = (char) (this.buffer[index++] & 0xff);
                                    switch (ch) {
                                        case '\u0001':
                                            // Drive letter
                                            strBuffer.append3((char) (this.buffer[index++] & 0xff));
                                            strBuffer.append3(':');
                                            strBuffer.append3('\\');
                                            continue;
                                        case '\u0002':
                                        case '\u0003':
                                            break;
                                        case '\u0004':
                                            strBuffer.appendString("..");
                                            break;
                                        case '\u0005':
                                        case '\u0006':
                                        case '\u0007':
                                        case '\b':
                                        case '\t':
                                            continue;
                                        case '[':
                                            strBuffer.insertChar('[', 0);
                                            continue;
                                        default:
                                            strBuffer.append3(ch);
                                            continue;
                                    }

                                    // Append a separator unless one is already there
                                    char last = strBuffer.lastChar();
                                    if (last != '/' && last != '\\' && last != ':' && last != '[') {
                                        strBuffer.append3(File.separatorChar);
                                    }
                                }
                                break;

                            case 2:
                            case 3:
                            case 4:
                                strBuffer.appendBytes(this.buffer, index, pos - index);
                                break;

                            default:
                                // No type byte: take the whole text
                                linkType = 1;
                                strBuffer.appendBytes(this.buffer, index - 1, pos - (index - 1));
                                break;
                        }

                        SheetListener link = new SheetListener();
                        link.parseBrackets(strBuffer.toString(), (short) linkType);
                        host.attachSheet(sheetIndex > -1 ? sheet : null, sheetIndex, link);
                    }
                }
                continue;

                case 24: {
                    // Defined name
                    int flags = readUnsignedShort();
                    readUnsignedByte();
                    int nameLength = readUnsignedByte();
                    SheetView sharedFormula = null;
                    int stackLength = 0;
                    if (extendedIndex) {
                        sharedFormula = readSharedFormula();
                    } else {
                        stackLength = readUnsignedShort();
                    }
                    int sheetRef = readUnsignedShort();
                    int sheetNumber = readUnsignedShort();
                    readUnsignedByte();
                    readUnsignedByte();
                    readUnsignedByte();
                    readUnsignedByte();

                    DefinedName name = fromBook.ensureDefinedName(definedNameIndex++);
                    name.hidden = (flags & 1) != 0;
                    name.function = (flags & 2) != 0;
                    name.visualBasic = (flags & 4) != 0;
                    name.macro = (flags & 8) != 0;
                    name.complex = (flags & 0x10) != 0;
                    name.builtIn = (flags & 0x20) != 0;
                    name.functionGroup = (flags & 0xfc0) >> 6;
                    if (this.nfreaders) {
                        name.published = (flags & 0x8000) != 0;
                    }
                    name.name = readText(nameLength);
                    name.formula = sharedFormula != null ? sharedFormula : readFormula(sheet, 0, 0, pos, stackLength, remaining(), 0);
                    if (this.bigFormat) {
                        if (sheetNumber > 0) {
                            name.sheet = fromBook.ensureSheet(sheetNumber - 1);
                        }
                        continue;
                    }
                    name.setSheetRef(sheetRef);
                }
                continue;

                case 26:
                    readIndexList(sheet.pageBreaks.footerSection, maxIndex);
                    continue;

                case 27:
                    break;

                case 29: {
                    // Selection
                    int pane = readUnsignedByte();
                    int activeRow = readRow();
                    int activeCol = readColumn();
                    int activeIndex = readUnsignedShort();
                    int rangeCount = readUnsignedShort();

                    // Only the active pane is kept
                    if (pane == getActivePane(sheet.viewInfo)) {
                        BorderSet selection = sheet.viewInfo.borders;
                        if (selection.size() == 1) {
                            selection.clear();
                        }
                        while (rangeCount-- > 0) {
                            int top;
                            int bottom;
                            int left;
                            int right;
                            if (extendedIndex) {
                                top = readRow();
                                bottom = readRow();
                                left = readColumn();
                                right = readColumn();
                            } else {
                                top = readUnsignedShort();
                                bottom = readUnsignedShort();
                                left = readUnsignedByte();
                                right = readUnsignedByte();
                            }
                            selection.addRange(top, left, bottom, right);
                        }
                        selection.selectCellIndex(activeRow, activeCol, activeIndex);
                    }
                }
                continue;

                case 30: {
                    // Number format
                    int formatIndex = readUnsignedShort();
                    readFormatPicture();
                    CellStyle style = fromBook.ensureNumberFormat(formatIndex, formatIndex, false);
                    if (!style.parseTokens(fromBook.getGroup(), helper, null, localeFormat)) {
                        // Keep the picture as literal text
                        helper.rewind();
                        style.literalText = new TextBuffer(helper.toString());
                    }
                }
                continue;

                case 35: {
                    // External name
                    SheetHost host = getReader2();
                    if (host != null) {
                        int options = readUnsignedShort();
                        int sheetRef = readShort() - 1;
                        readShort();
                        host.addName(readText(readUnsignedByte()), (options & 1) != 0, sheetRef);
                    }
                }
                continue;

                case 37: {
                    // Default row height
                    int options = readUnsignedShort();
                    int height = readUnsignedShort();
                    sheet.rowInfo.setDefaultFlags(height, (options & 1) == 0);
                }
                continue;

                case 38:
                    sheet.pageBreaks.leftMargin = readDouble();
                    continue;

                case 39:
                    sheet.pageBreaks.rightMargin = readDouble();
                    continue;

                case 40:
                    sheet.pageBreaks.topMargin = readDouble();
                    continue;

                case 41:
                    sheet.pageBreaks.bottomMargin = readDouble();
                    continue;

                case 42:
                    if (workbookOptionsSeen == 0) {
                        sheet.pageBreaks.printRowHeadings = sheet.pageBreaks.printColumnHeadings = readBoolean();
                    }
                    continue;

                case 43:
                    sheet.pageBreaks.printGridlines = readBoolean();
                    continue;

                case 47:
                    throwUnsupported();
                    break;

                case 49: {
                    // Font
                    short height = readShort();
                    int attributes = readUnsignedShort();
                    int colorIndex = readUnsignedShort();
                    int weight = readUnsignedShort();
                    readUnsignedShort();
                    boolean underline = readUnsignedByte() != 0;
                    readUnsignedByte();
                    readUnsignedByte();
                    readUnsignedByte();
                    String faceName = readText(readUnsignedByte());

                    // Index 4 is not used
                    if (fontCount == 4) {
                        fontCount++;
                    }
                    fromBook.ensureFont(fontCount++)
                            .set(height, weight >= 700, (attributes & 2) != 0, underline, (attributes & 8) != 0, (attributes & 0x10) != 0,
                            (attributes & 0x20) != 0, colorIndex >= 8 && colorIndex <= 63 ? colorIndex : 0, faceName);
                }
                continue;

                case 50:
                    dataRange = readDataRangeOptions(fromBook, dataRange);
                    continue;

                case 53:
                    if (this.nfreaders && object != null) {
                        object.readBrushURLName(this);
                    }
                    continue;

                case 61: {
                    // Workbook window
                    WorkbookSheets window = fromBook.viewInfo;
                    ((Bounds) window).left = readShort();
                    ((Bounds) window).top = readShort();
                    ((Bounds) window).right = ((Bounds) super.book.viewInfo).left + readUnsignedShort();
                    ((Bounds) window).bottom = ((Bounds) super.book.viewInfo).top + readUnsignedShort();
                    int options = readUnsignedShort();
                    window.activeSheet = readUnsignedShort();
                    window.firstVisibleTab = readUnsignedShort();
                    window.selectedTabCount = readUnsignedShort();
                    window.tabRatio = readUnsignedShort();
                    window.hidden = (options & 1) != 0;
                    window.windowMinimized = (options & 2) != 0;
                    verticalScrollMode = (options & 0x10) != 0 ? 2 : 0;
                    horizontalScrollMode = (options & 8) != 0 ? 2 : 0;
                    if (workbookOptionsSeen == 0) {
                        window.scale = (options & 0x20) != 0 ? (short) 1 : (short) 0;
                    }
                }
                continue;

                case 62: {
                    // Sheet window
                    int options = readUnsignedShort();
                    sheet.viewInfo.topRow = readRow();
                    sheet.viewInfo.leftCol = readColumn();
                    readColor();
                    sheet.viewInfo.showFormulas = (options & 1) != 0;
                    sheet.viewInfo.showGridlines = (options & 2) != 0;
                    if (workbookOptionsSeen == 0) {
                        sheet.viewInfo.showRowHeading = sheet.viewInfo.showColHeading = (options & 4) != 0;
                        sheet.viewInfo.borderStyle = (short) horizontalScrollMode;
                        sheet.viewInfo.borderColor = (short) verticalScrollMode;
                    }
                    frozenPanes = (options & 8) == 0 ? 0 : 1;
                    sheet.viewInfo.showZeroValues = (options & 0x10) != 0;
                    sheet.viewInfo.defaultGridColor = (options & 0x20) != 0;
                    sheet.viewInfo.rightToLeft = (options & 0x40) != 0;
                    sheet.viewInfo.showOutlines = (options & 0x80) != 0;
                    fromBook.viewInfo.setSheetSelected(sheet.sheetNumber, (options & 0x200) != 0);
                }
                continue;

                case 65: {
                    // Panes
                    int splitColumns = extendedIndex ? readInt() : readUnsignedShort();
                    int splitRows = extendedIndex ? readInt() : readUnsignedShort();
                    int row = readRow();
                    int col = readColumn();
                    if (frozenPanes != 0) {
                        sheet.viewInfo.selectionStartColumn = sheet.viewInfo.leftCol;
                        sheet.viewInfo.selectionStartRow = sheet.viewInfo.topRow;
                        sheet.viewInfo.selectionColumnCount = splitColumns;
                        if (splitColumns > 0) {
                            sheet.viewInfo.leftCol = col;
                        }
                        sheet.viewInfo.selectionRowCount = splitRows;
                        if (splitRows > 0) {
                            sheet.viewInfo.topRow = row;
                        }
                    }
                }
                continue;

                case 93:
                    object = this.nfreaders ? readObject(sheet) : readObjectSafely(sheet);
                    continue;

                case 94:
                    refreshData = 1;
                    continue;

                case 95:
                    fromBook.recalcBeforeSave = readBoolean();
                    continue;

                case 125: {
                    // Column information
                    int firstCol = readUnsignedShort();
                    int lastCol = readUnsignedShort();
                    int width = readUnsignedShort();
                    int formatIndex = readUnsignedShort();
                    int options = readUnsignedShort();
                    if (lastCol == 256) {
                        lastCol = 255;
                    }
                    if (lastCol < firstCol) {
                        skipBlock();
                    }
                    sheet.setColAttributes(firstCol, lastCol, false, (options & 1) != 0 ? 0 : width, fromBook.getFormatAt(formatIndex), (options & 0x700) >> 8,
                            (options & 0x1000) != 0, (options & 1) != 0);
                }
                continue;

                case 126: {
                    // RK number cell
                    Cell rkCell = sheet.getOrCreateCell(readRow(), readColumn());
                    rkCell.setFormat(readRecordRow());
                    double value = readRkNumber();
                    ((FormatSample) rkCell).type = 1;
                    ((FormatSample) rkCell).number = value;
                }
                continue;

                case 127:
                    if (object != null) {
                        object.skipPadding(this);
                    }
                    continue;

                case 129: {
                    // Sheet options
                    int options = readUnsignedShort();
                    sheet.pageBreaks.fitToPage = (options & 0x100) != 0;
                    sheet.lotusEvaluation = (options & 0x4000) != 0;
                    sheet.rowInfo.setReversed((options & 0x40) == 0);
                    sheet.colInfo.setReversed((options & 0x80) == 0);
                }
                continue;

                case 131:
                    sheet.pageBreaks.horizontallyCentered = readBoolean();
                    continue;

                case 132:
                    sheet.pageBreaks.verticallyCentered = readBoolean();
                    continue;

                case 133: {
                    // Sheet entry: stream offset, visibility, type and name
                    int offset = shortHeaders ? 0 : readInt();
                    int visibility = readUnsignedByte();
                    int type = readUnsignedByte();
                    String name = readText(readUnsignedByte());
                    SheetImpl boundSheet = fromBook.ensureSheet(boundSheetIndex);
                    boundSheet.setNameInternal(name, false, false);
                    boundSheet.streamOffset = offset;
                    boundSheet.hiddenState = (short) (visibility & 3);
                    switch (type) {
                        case 1:
                            boundSheet.sheetType = 2;
                            break;
                        case 2:
                            if (getReader2() != null) {
                                boundSheet.sheetType = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    boundSheetIndex++;
                }
                continue;

                case 146: {
                    // GridMetrics, starting at index 8
                    int count = readUnsignedShort();
                    for (int index = 0; index < count; index++) {
                        int red = readUnsignedByte();
                        int green = readUnsignedByte();
                        int blue = readUnsignedByte();
                        skip(1);
                        palette.setRgb(index + 8, red, green, blue);
                    }
                }
                continue;

                case 153:
                    sheet.colInfo.setDefaultFlags(readUnsignedShort(), false);
                    continue;

                case 160: {
                    // Zoom as a fraction, stored as rounded percent
                    short numerator = readShort();
                    short denominator = readShort();
                    sheet.viewInfo.zoom = (short) ((numerator * 100L + denominator / 2) / denominator);
                }
                continue;

                case 161: {
                    // Page setup
                    short paperSize = readShort();
                    short scale = readShort();
                    sheet.pageBreaks.startPageNumber = readUnsignedShort();
                    sheet.pageBreaks.fitWidth = readUnsignedShort();
                    sheet.pageBreaks.fitHeight = readUnsignedShort();
                    int options = readUnsignedShort();
                    short horizontalResolution = readShort();
                    short verticalResolution = readShort();
                    sheet.pageBreaks.headerMargin = readDouble();
                    sheet.pageBreaks.footerMargin = readDouble();
                    int copies = readUnsignedShort();
                    sheet.pageBreaks.noPrinterSettings = (options & 4) != 0;
                    sheet.pageBreaks.blackAndWhite = (options & 8) != 0;
                    if (!sheet.pageBreaks.noPrinterSettings) {
                        sheet.pageBreaks.paperSize = paperSize;
                        sheet.pageBreaks.scale = scale;
                        sheet.pageBreaks.leftToRight = (options & 1) != 0;
                        sheet.pageBreaks.landscape = (options & 2) == 0;
                        sheet.pageBreaks.horizontalResolution = horizontalResolution;
                        sheet.pageBreaks.verticalResolution = verticalResolution;
                        sheet.pageBreaks.copies = copies;
                        sheet.pageBreaks.autoPageNumber = (options & 0x80) == 0;
                    }
                }
                continue;

                case 169:
                    if (object != null) {
                        object.skipChildData(this);
                    }
                    continue;

                case 173:
                    if (extendedIndex) {
                        dataRange = readDataRangeProperties(fromBook, sheet);
                    }
                    continue;

                case 174: {
                    // Supporting book
                    SheetHost host = getReader2();
                    if (host != null) {
                        boolean selfReference = false;
                        boolean addIn = false;
                        int sheetCount = readUnsignedShort();
                        String path = null;
                        String[] sheetNames = null;

                        if (remaining() == 2 && this.buffer[2] == 1) {
                            if (this.buffer[3] == 4) {
                                selfReference = true;
                            } else if (this.buffer[3] == 58) {
                                addIn = true;
                            }
                        }

                        if (!selfReference && !addIn) {
                            readStringChars(super.cache, readUnsignedShort());

                            // Decode an encoded path
                            if (super.cache.charAt(0) == '\u0001') {
                                super.cache.removeRange(0, 1);
                                int index = ((TextBuffer) super.cache).count;
                                while (index-- > 0) {
                                    switch (super.cache.charAt(index)) {
                                        case '\u0001':
                                            if (super.cache.charAt(index + 1) == '@') {
                                                ((TextBuffer) super.cache).chars[index + 1] = File.separatorChar;
                                                ((TextBuffer) super.cache).chars[index] = File.separatorChar;
                                                continue;
                                            }
                                            // Drive letter
                                            ((TextBuffer) super.cache).chars[index] = ((TextBuffer) super.cache).chars[index + 1];
                                            ((TextBuffer) super.cache).chars[index + 1] = ':';
                                            super.cache.insertChar('\\', index + 2);
                                            continue;
                                        case '\u0002':
                                        case '\u0003':
                                            ((TextBuffer) super.cache).chars[index] = File.separatorChar;
                                            continue;
                                        case '\u0004':
                                            // Parent directory
                                            ((TextBuffer) super.cache).chars[index] = '.';
                                            super.cache.insertChar('.', index + 1);
                                            super.cache.insertChar(File.separatorChar, index + 2);
                                            continue;
                                        case '\u0005':
                                        case '\u0006':
                                        case '\u0007':
                                        case '\b':
                                            super.cache.removeRange(index, 1);
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                            }
                            path = super.cache.toString();
                            sheetNames = new String[sheetCount];
                            for (int index = 0; index < sheetCount; index++) {
                                sheetNames[index] = readString();
                            }
                        }

                        host.addSupBook(selfReference, addIn, path, sheetNames);
                    }
                }
                continue;

                case 176: {
                    // Conditional format set
                    CondFormatSet set = new CondFormatSet();
                    set.formats = new ConditionalFormat[readUnsignedShort()];
                    set.hasFormats = (readUnsignedShort() & 1) != 0;

                    // Enclosing range
                    ((Bounds) set.borderStyles).top = readRow();
                    ((Bounds) set.borderStyles).bottom = readRow() + 1;
                    ((Bounds) set.borderStyles).left = readColumn();
                    ((Bounds) set.borderStyles).right = readColumn() + 1;

                    int rangeCount = extendedIndex ? readInt() : readUnsignedShort();
                    for (int index = 0; index < rangeCount; index++) {
                        new CellRange();
                        int top = readRow();
                        int bottom = readRow();
                        int left = readColumn();
                        int right = readColumn();
                        set.shadingStyles.add(left, top, right + 1, bottom + 1);
                    }

                    currentCondFormats = set;
                    condFormatIndex = 0;
                    sheet.addFormatSet(set);
                }
                continue;

                case 177: {
                    // Conditional format entry of the current set
                    ConditionalFormat format = new ConditionalFormat(sheet);
                    format.type = (short) readUnsignedByte();
                    format.operator = (short) readUnsignedByte();

                    int formula1Length = 0;
                    int formula2Length = 0;
                    int offset = 0;

                    if (extendedIndex) {
                        offset = 4;
                        format.m_formula1 = readSharedFormula();
                        format.m_formula2 = readSharedFormula();
                    } else {
                        formula1Length = readUnsignedShort();
                        formula2Length = readUnsignedShort();
                    }
                    skip(remaining() - (formula1Length + formula2Length));

                    // Which parts of the format are set
                    byte options = this.buffer[offset + 9];
                    format.fontSet = (options & 4) != 0;
                    format.borderSet = (options & 0x10) != 0;
                    format.patternSet = (options & 0x20) != 0;
                    offset += 12;

                    if (format.fontSet) {
                        byte fontOptions = this.buffer[offset + 68];
                        format.fontItalic = (fontOptions & 2) != 0;
                        format.fontStrikeout = (fontOptions & 0x80) != 0;
                        format.fontBold = readUnsignedShortAt(offset + 72) > 400;
                        format.fontUnderline = (short) (this.buffer[offset + 76] & 3);
                        format.fontColorIndex = (short) readUnsignedShortAt(offset + 80);
                        if (format.fontColorSet = format.fontColorIndex >= 0) {
                            int colorIndex = format.fontColorIndex;
                            format.fontColorIndex = (short) (colorIndex >= 8 && colorIndex <= 63 ? colorIndex : 0);
                        }
                        byte modifiedFlags = this.buffer[offset + 88];
                        format.strikeoutSet = (modifiedFlags & 0x80) == 0;
                        format.fontStyleSet = (modifiedFlags & 2) == 0;
                        format.underlineSet = (this.buffer[offset + 96] & 1) == 0;
                        offset += 118;
                    }

                    if (format.borderSet) {
                        int lineStyles = readUnsignedShortAt(offset);
                        int colors1 = readUnsignedShortAt(offset + 2);
                        int colors2 = readUnsignedShortAt(offset + 4);
                        CellBorder border = format.border;
                        int leftColor = colors1 & 0x7f;
                        int topColor = colors2 & 0x7f;
                        int rightColor = (colors1 & 0x3f80) >> 7;
                        int bottomColor = (colors2 & 0x3f80) >> 7;
                        border.set(lineStyles & 0xf, (lineStyles & 0xf00) >> 8, (lineStyles & 0xf0) >> 4, (lineStyles & 0xf000) >> 12,
                                leftColor >= 8 && leftColor <= 63 ? leftColor : 0, topColor >= 8 && topColor <= 63 ? topColor : 0,
                                rightColor >= 8 && rightColor <= 63 ? rightColor : 0, bottomColor >= 8 && bottomColor <= 63 ? bottomColor : 0);
                        offset += 8;
                    }

                    if (format.patternSet) {
                        format.pattern = (byte) ((this.buffer[offset + 1] & 0xfc) >> 2);
                        int colors = readUnsignedShortAt(offset + 2);
                        int highColor = (colors & 0x3f80) >> 7;
                        int lowColor = colors & 0x7f;
                        format.patternFGIndex = (byte) (highColor >= 8 && highColor <= 63 ? highColor : 0);
                        format.patternBGIndex = (byte) (lowColor >= 8 && lowColor <= 63 ? lowColor : 1);
                        if (format.pattern == 0 && format.patternFGIndex != 0) {
                            format.pattern = 1;
                        }
                    }

                    if (formula1Length > 0) {
                        format.m_formula1 = readFormula(sheet, 0, 0, pos, formula1Length, formula1Length, 0);
                    }
                    if (formula2Length > 0) {
                        format.m_formula2 = readFormula(sheet, 0, 0, pos + formula1Length, formula2Length, formula2Length, 0);
                    }

                    currentCondFormats.formats[condFormatIndex++] = format;
                }
                continue;

                case 189: {
                    // Several RK number cells in a row
                    CellColumn cellRow = sheet.getOrCreateRow(readRow());
                    int col = readColumn();
                    while (remaining() > 2) {
                        if (col < 0 || col > 32767) {
                            skipBlock();
                        }
                        Cell target = cellRow.getOrCreateCell(sheet, col++);
                        target.setFormat(readRecordRow());
                        double value = readRkNumber();
                        ((FormatSample) target).type = 1;
                        ((FormatSample) target).number = value;
                    }
                }
                continue;

                case 190: {
                    // Several blank cells in a row
                    CellColumn cellRow = sheet.getOrCreateRow(readRow());
                    int col = readColumn();
                    while (remaining() > 2) {
                        cellRow.getOrCreateCell(sheet, col++).setFormat(readRecordRow());
                    }
                }
                continue;

                case 224: {
                    // Extended cell format
                    int fontIndex = readUnsignedShort();
                    int numberFormatIndex = readUnsignedShort();
                    int protection = readUnsignedShort();
                    int alignment = readUnsignedShort();
                    int attributes = readUnsignedShort();
                    int border1 = readUnsignedShort();
                    int border2 = readUnsignedShort();
                    int border3 = readUnsignedShort();
                    CellFormat2 cellFormat = new CellFormat2();
                    if (this.bigFormat) {
                        int borderColors = border3 | readUnsignedShort() << 16;
                        int fill = readUnsignedShort();
                        int foreground = fill & 0x7f;
                        int background = (fill & 0x3f80) >> 7;
                        if (!this.bigFormat || this.recordType != 13) {
                            int pattern = (borderColors & 0xfc000000) >> 26;
                            if (pattern >= 2 && (pattern <= 49 || 0 != 0)) {
                                int swap = foreground;
                                foreground = background;
                                background = swap;
                            }
                        }

                        // Text rotation
                        short rotation = (short) ((alignment & 0xff00) >> 8);
                        if (rotation > 90) {
                            if (rotation > 180) {
                                if (rotation == 255) {
                                    rotation = 91;
                                } else {
                                    rotation = 0;
                                }
                            } else {
                                rotation = (short) (90 - rotation);
                            }
                        }

                        cellFormat.init(fromBook.ensureFont(fontIndex), fromBook.ensureNumberFormat(numberFormatIndex, 0, true), fromBook.getOrCreateStyle(0),
                                (protection & 1) != 0, (protection & 2) != 0, (protection & 4) != 0,
                                (protection & 8) != 0, (protection & 0xfff0) >> 4, null, (short) (alignment & 7), (alignment & 8) != 0,
                                (short) ((alignment & 0x70) >> 4), rotation, false, (attributes & 0x400) != 0, (attributes & 0x800) != 0,
                                (attributes & 0x1000) != 0, (attributes & 0x2000) != 0, (attributes & 0x4000) != 0, (attributes & 0x8000) != 0,
                                (borderColors & 0xfc000000) >> 26, foreground >= 8 && foreground <= 63 ? foreground : 1,
                                background >= 8 && background <= 63 ? background : 0);

                        CellBorder border = cellFormat.lineStyles;
                        int leftColor = border2 & 0x7f;
                        int topColor = borderColors & 0x7f;
                        int rightColor = (border2 & 0x3f80) >> 7;
                        int bottomColor = (borderColors & 0x3f80) >> 7;
                        border.set(border1 & 0xf, (border1 & 0xf00) >> 8, (border1 & 0xf0) >> 4, (border1 & 0xf000) >> 12,
                                leftColor >= 8 && leftColor <= 63 ? leftColor : 0, topColor >= 8 && topColor <= 63 ? topColor : 0,
                                rightColor >= 8 && rightColor <= 63 ? rightColor : 0, bottomColor >= 8 && bottomColor <= 63 ? bottomColor : 0);
                    } else {
                        int foreground = attributes & 0x7f;
                        int background = (attributes & 0x1f80) >> 7;
                        if (!this.bigFormat || this.recordType != 13) {
                            int pattern = border1 & 0x3f;
                            if (pattern >= 2 && (pattern <= 49 || 0 != 0)) {
                                int swap = foreground;
                                foreground = background;
                                background = swap;
                            }
                        }

                        // Text orientation
                        int rotation = 0;
                        switch ((alignment & 0x300) >> 8) {
                            case 2:
                                rotation = -90;
                                break;
                            case 3:
                                rotation = 90;
                                break;
                            default:
                                break;
                        }

                        cellFormat.init(fromBook.ensureFont(fontIndex), fromBook.ensureNumberFormat(numberFormatIndex, 0, true), fromBook.getOrCreateStyle(0),
                                (protection & 1) != 0, (protection & 2) != 0, (protection & 4) != 0,
                                (protection & 8) != 0, (protection & 0xfff0) >> 4, null, (short) (alignment & 7), (alignment & 8) != 0,
                                (short) ((alignment & 0x70) >> 4), (short) rotation, false, (alignment & 0x400) != 0,
                                (alignment & 0x800) != 0, (alignment & 0x1000) != 0, (alignment & 0x2000) != 0, (alignment & 0x4000) != 0,
                                (alignment & 0x8000) != 0, border1 & 0x3f, foreground >= 8 && foreground <= 63 ? foreground : 1,
                                background >= 8 && background <= 63 ? background : 0);

                        CellBorder border = cellFormat.lineStyles;
                        int leftColor = border3 & 0x7f;
                        int topColor = (border2 & 0xfe00) >> 9;
                        int rightColor = (border3 & 0x3f80) >> 7;
                        int bottomColor = (border1 & 0xfe00) >> 9;
                        border.set((border2 & 0x38) >> 3, border2 & 7, (border2 & 0x1c0) >> 6, (border1 & 0x1c0) >> 6,
                                leftColor >= 8 && leftColor <= 63 ? leftColor : 0, topColor >= 8 && topColor <= 63 ? topColor : 0,
                                rightColor >= 8 && rightColor <= 63 ? rightColor : 0, bottomColor >= 8 && bottomColor <= 63 ? bottomColor : 0);
                    }
                    if (this.nfreaders) {
                        int styleIndex = readUnsignedShort();
                        int extraFlags = readUnsignedShort();
                        cellFormat.setShading(fromBook.getOrCreateStyle(styleIndex));
                        cellFormat.shade = (short) extraFlags;
                    }
                    fromBook.formats.add((Obj) cellFormat);
                }
                continue;

                case 229: {
                    // Merged cells
                    int count = extendedIndex ? readInt() : readUnsignedShort();
                    for (int index = 0; index < count; index++) {
                        int top = readRow();
                        int bottom = readRow();
                        int left = readColumn();
                        int right = readColumn();

                        // Ranges of full rows or full columns are ignored
                        CellRange range = new CellRange(top, left, bottom, right);
                        if (!(range.isFullRows() | range.isFullColumns())) {
                            sheet.rangeList.add(range);
                            CellRangeIterator iterator = new CellRangeIterator(sheet, top, left, bottom, right);
                            if (iterator.reset()) {
                                do {
                                    ((Cell) iterator.cell).format.wrap = true;
                                } while (iterator.nextCell());
                            }
                        }
                        sheet.rangeList.shrink();
                    }
                }
                continue;

                case 236:
                    // Drawing group; a failure is remembered instead of stopping the load
                    if (workbookOptionsSeen == 0 && this.bigFormat) {
                        try {
                            this.fireProcessError = false;
                            parsing = true;
                            if (sheetHelper == null) {
                                sheetHelper = new EscherShape(this);
                            }
                            sheetHelper.parseRecords();
                        } catch (Throwable ex) {
                            this.fireProcessError = true;
                        }
                    }
                    continue;

                case 237:
                    // Named style in older versions
                    if (this.nfreaders && (fileVersion < 1552 || fileVersion == 1792)) {
                        int nameLength = readUnsignedShort();
                        SheetView sharedFormula = null;
                        int stackLength = 0;
                        if (extendedIndex) {
                            sharedFormula = readSharedFormula();
                        } else {
                            stackLength = readUnsignedShort();
                        }
                        if (pos + nameLength > length) {
                            skipBlock();
                        }
                        pos += nameLength;
                        String name = new String(this.buffer, 0, pos - nameLength, nameLength);
                        skip(1);
                        FormulaHolder style = fromBook.getOrCreateStyle(styleCount++);
                        style.text = name;
                        style.parsed = sharedFormula != null ? sharedFormula : readFormula(sheet, 0, 0, pos, stackLength, available(), 0);
                    }
                    continue;

                case 238: {
                    // File version
                    fileVersion = readInt();
                    if (fileVersion < 1792 && !extendedIndex) {
                        if (fileVersion < 1536 && !this.bigFormat) {
                            fileFormat = 5;
                        } else {
                            if (fileVersion < 1537) {
                                skipBlock();
                            }
                            fileFormat = 12;
                        }
                    } else {
                        fileFormat = 13;
                        if (fileVersion < 1792) {
                            fileVersion = 1792;
                        }
                    }
                    this.recordType = (short) fileFormat;
                    this.nfreaders = true;
                    Group bookGroup = fromBook.getGroup();
                    localeFormat = LocaleUtil.factory.createFormat(bookGroup, 1073741824, 1073741824);
                }
                continue;

                case 239:
                    // Workbook options
                    if (this.nfreaders) {
                        workbookOptionsSeen = 1;
                        short[] values = new short[10];
                        for (int index = 0; index < 10; index++) {
                            values[index] = readShort();
                        }
                        WorkbookSheets window = fromBook.viewInfo;
                        window.editable = (values[9] & 1) != 0;
                        window.scale = (short) (values[9] >> 1 & 7);
                        if (window.scale > 2) {
                            window.scale = 1;
                        }
                        window.hidden = (values[9] & 0x10) != 0;
                        window.showHeaders = (values[9] & 0x20) != 0;
                        window.showScrollBars = (values[9] & 0x40) != 0;
                        fromBook.recalcBeforeSave = (values[4] & 1) != 0;
                        window.expanded = (values[4] & 2) != 0;
                        window.locked = (values[4] & 4) != 0;
                    }
                    continue;

                case 240:
                    if (this.nfreaders) {
                        object = this.nfreaders ? readObject(sheet) : readObjectSafely(sheet);
                    }
                    continue;

                case 241:
                    if (this.nfreaders && object != null) {
                        object.readName(this);
                    }
                    continue;

                case 242:
                    // Scroll position and view options
                    if (this.nfreaders) {
                        if (extendedIndex) {
                            sheet.viewInfo.leftCol = readColumn();
                            sheet.viewInfo.topRow = readRow();
                        } else {
                            sheet.viewInfo.leftCol = readUnsignedShort();
                            sheet.viewInfo.topRow = readUnsignedShort();
                        }
                        readUnsignedShort();
                        if (remaining() != 0) {
                            readUnsignedShort();
                            readUnsignedShort();
                            readUnsignedShort();
                            int colors = readUnsignedShort();
                            int options = readUnsignedShort();
                            if ((colors & 0x8000) != 0) {
                                SheetOptions view = sheet.viewInfo;
                                int highColor = (colors & 0x7f00) >> 8;
                                view.gridColor = highColor >= 8 && highColor <= 63 ? highColor : 1;
                                SheetOptions view2 = sheet.viewInfo;
                                int lowColor = colors & 0x7f;
                                view2.gridBackground = lowColor >= 8 && lowColor <= 63 ? lowColor : 2;
                            }
                            sheet.viewInfo.showNotes = (options & 1) != 0;
                            sheet.viewInfo.filled = (options & 2) != 0;
                            sheet.viewInfo.showHeadings = (options & 4) != 0;
                        }
                    }
                    continue;

                case 243:
                    if (this.nfreaders) {
                        sheet.setColText(readColumn(), readString());
                    }
                    continue;

                case 244:
                    if (this.nfreaders) {
                        sheet.setRowText(readRow(), readString());
                    }
                    continue;

                case 245:
                    if (this.nfreaders) {
                        sheet.setTopLeftText(readString());
                    }
                    continue;

                case 246:
                    // Default formats and sizes
                    if (this.nfreaders) {
                        sheet.sheetFormat = fromBook.getFormatAt(readUnsignedShort());
                        sheet.rowFormat = fromBook.getFormatAt(readUnsignedShort());
                        sheet.colFormat = fromBook.getFormatAt(readUnsignedShort());
                        sheet.rowInfo.setDefaultFlags(readUnsignedShort(), false);
                        sheet.colInfo.setDefaultFlags(readUnsignedShort(), false);
                    }
                    continue;

                case 247:
                    // Sheet view options
                    if (this.nfreaders) {
                        int displayOptions = readUnsignedShort();
                        int options = readUnsignedShort();
                        sheet.viewInfo.setExtraColorIndex(palette.nearestColorIndex(readColor(), 1));
                        sheet.viewInfo.setBackColorIndex(palette.nearestColorIndex(readColor(), 2));
                        sheet.viewInfo.selectionStartColumn = readColumn();
                        sheet.viewInfo.selectionStartRow = readRow();
                        if (extendedIndex) {
                            sheet.viewInfo.selectionStartColumn = readColumn();
                            sheet.viewInfo.selectionColumnCount = readInt();
                            sheet.viewInfo.selectionStartRow = readRow();
                            sheet.viewInfo.selectionRowCount = readInt();
                        } else {
                            sheet.viewInfo.selectionStartColumn = readUnsignedShort();
                            sheet.viewInfo.selectionColumnCount = readUnsignedShort();
                            sheet.viewInfo.selectionStartRow = readUnsignedShort();
                            sheet.viewInfo.selectionRowCount = readUnsignedShort();
                        }
                        sheet.viewInfo.sheetTabMode = (short) (displayOptions & 7);
                        sheet.viewInfo.borderStyle = (short) (displayOptions >> 3 & 7);
                        sheet.viewInfo.borderColor = (short) (displayOptions >> 6 & 7);
                        sheet.viewInfo.horizontalScrollEnabled = (options & 1) != 0;
                        sheet.viewInfo.verticalScrollEnabled = (options & 2) != 0;
                        sheet.viewInfo.showAnnotations = (options & 4) != 0;
                        sheet.viewInfo.editMode = (options & 8) != 0;
                        sheet.viewInfo.windowActive = (options & 0x10) != 0;
                        sheet.viewInfo.scenarioBorder = (options & 0x20) != 0;
                        sheet.viewInfo.showRowHeading = (options & 0x40) != 0;
                        sheet.viewInfo.showColHeading = (options & 0x80) != 0;
                        sheet.pageBreaks.printRowHeadings = (options & 0x100) != 0;
                        sheet.pageBreaks.printColumnHeadings = (options & 0x200) != 0;
                        sheet.viewInfo.metafileDump = (options & 0x400) != 0;
                        sheet.viewInfo.tableDirection = (options & 0x800) != 0;
                        sheet.viewInfo.tabSelected = (options & 0x1000) != 0;
                        sheet.enableProtection = (options & 0x2000) != 0;
                        sheet.viewInfo.objectStorage = (options & 0x4000) != 0;
                        sheet.viewInfo.reservedFlag = (options & 0x8000) != 0;
                    }
                    continue;

                case 248:
                    // Named style in newer versions
                    if (this.nfreaders && fileVersion >= 1552 && fileVersion != 1792) {
                        FormulaHolder style = fromBook.getOrCreateStyle(styleCount++);
                        style.text = readString();
                        if (extendedIndex) {
                            style.parsed = readSharedFormula();
                            continue;
                        }
                        int stackLength = readUnsignedShort();
                        style.parsed = readFormula(sheet, 0, 0, pos, stackLength, available(), 0);
                    }
                    continue;

                case 249:
                    if (this.nfreaders) {
                        SheetHost host = getReader2();
                        if (host != null) {
                            host.readFormulas(this);
                        }
                    }
                    continue;

                case 250: {
                    // Compressed stream follows
                    this.nfreaders = true;
                    Group bookGroup = fromBook.getGroup();
                    localeFormat = LocaleUtil.factory.createFormat(bookGroup, 1073741824, 1073741824);
                    super.inflater = new Inflater();
                    super.inputBuffer = new byte[512];
                }
                continue;

                case 251:
                    // Cell block: each entry carries only what changed from the previous cell
                    if (this.nfreaders) {
                        short type = 1;
                        int formatIndex = 15;
                        double number = 0.0;
                        ColoredText text = new ColoredText();
                        SheetView formula = null;
                        int currentRow = -1;
                        int col = -1;
                        Cell[] cells = null;
                        while (true) {
                            int options = readUnsignedByte();
                            if (options == 255) {
                                break;
                            }
                            if ((options & 1) != 0) {
                                type = (short) readUnsignedByte();
                            }
                            if ((options & 2) != 0) {
                                number = readDouble();
                            }
                            if ((options & 4) != 0) {
                                readStringInto(text);
                            }
                            if ((options & 8) != 0) {
                                formatIndex = readUnsignedShort();
                            }
                            if ((options & 0x10) != 0) {
                                formula = readSharedFormula();
                            }
                            int row = (options & 0x20) != 0 ? readRow() : (options & 0x80) != 0 ? currentRow - 1 : currentRow;
                            col = (options & 0x40) != 0 ? readColumn() : col - 1;

                            // Changed row?
                            if (row != currentRow) {
                                currentRow = row;
                                CellColumn cellRow = sheet.getOrCreateRow(row);
                                cellRow.ensureIndexWithFlag(col, true);
                                cells = cellRow.cells;
                            }

                            Cell cell = cells[col] = formula != null
                                    ? (calcEngine != null ? calcEngine : super.book.cache.getCalcEngine())
                                    .getFormulaCell(sheet, currentRow, col, formula) : new Cell(sheet);
                            cell.setFormat(fromBook.getFormatAt(formatIndex));
                            if ((((FormatSample) cell).type = (byte) type) == 2) {
                                TextStyle painter = text.getPainter();
                                if (painter == null) {
                                    ((FormatSample) cell).text = new TextBuffer(text);
                                    continue;
                                }
                                ((FormatSample) cell).text = new ColoredText(text, painter);
                                cell.flags |= 0x400;
                                continue;
                            }
                            if (type != 0) {
                                ((FormatSample) cell).number = number;
                            }
                        }
                    }
                    continue;

                case 252: {
                    // Shared string table: total count is ignored
                    readInt();
                    int uniqueCount = readInt();
                    sharedStrings = new TextBuffer[uniqueCount];
                    for (int index = 0; index < uniqueCount; index++) {
                        readStringInto(super.cache);
                        TextStyle painter = super.cache.getPainter();
                        sharedStrings[index] = painter == null ? new TextBuffer(super.cache) : new ColoredText(super.cache, painter);
                    }
                }
                continue;

                default:
                    continue;
            }
            readIndexList(sheet.pageBreaks.headerSection, maxCode);
        }
    }

    private GRObject readObjectSafely(SheetImpl sheet)
    {
        GRObject object;
        try {
            object = readObject(sheet);
        } catch (Throwable ex) {
            object = null;
        }
        return object;
    }

    int readColumn() throws IOException
    {
        int col = readUnsignedShort();
        if (col > maxCode) {
            skipBlock();
        }
        return col;
    }

    CellFormat2 readRecordRow() throws IOException
    {
        return super.book.getFormatAt(readFormatIndex());
    }

    int readFormatIndex() throws IOException
    {
        int xfIndex = readUnsignedShort();
        if (xfIndex > 4094) {
            skipBlock();
        }
        return xfIndex;
    }

    SheetView readFormula(SheetImpl sheet, int row, int col, int start, int textLength, int stackLength, int flags) throws IOException
    {
        if (stackLength > 0) {
            // Check that the whole formula is in the record
            if (stackLength < textLength || start + stackLength > length) {
                skipBlock();
            }
            SheetHost host = getReader2();
            if (host != null) {
                return host.importSheet(buffer, start, textLength, stackLength, sheet, row, col, flags);
            }
        }
        return null;
    }

    SheetView readSharedFormula() throws IOException
    {
        int index = readInt();
        if (index == -1) {
            return null;
        }
        SheetHost host = getReader2();
        if (host == null) {
            return null;
        }
        return host.getSheetAt(index);
    }

    private GRObject readObject(SheetImpl sheet) throws IOException, F1Exception
    {
        GRObject object = null;
        try {
            if (!parsing || !fireProcessError) {
                skip(4);
                int parentCount = 0;
                short type = readShort();
                if (type == 5) {
                    if (getReader2() != null) {
                        object = GRObject.create(type, sheet);
                        parentCount = objects == null ? 0 : objects.size();
                    }
                    if (object == null) {
                        skipRecords(false);
                    }
                } else {
                    object = GRObject.create(type, sheet);
                    parentCount = objects == null ? 0 : objects.size();
                }

                if (object != null) {
                    if (object.readHeader(this) >= 0) {
                        if (parentCount > 0 && object.hasFillRef()) {
                            ((GRObject) objects.elementAt(parentCount - 1)).addObject(object);
                        } else {
                            sheet.grObjects.append(object);
                            object.setFillRef((GroupBoxObject) null);
                            if (parentCount > 0) {
                                objects.removeElementAt(parentCount - 1);
                            }
                        }
                        // Groups are kept on the stack
                        if (object.getType() == 0) {
                            if (objects == null) {
                                objects = new Vector();
                            }
                            objects.addElement(object);
                        }
                    } else {
                        object = null;
                    }
                } else if (parentCount > 0) {
                    GRObject placeholder = GRObject.create((short) 0, sheet);
                    if (placeholder.readHeader(this) >= 0 && !placeholder.hasFillRef()) {
                        objects.removeElementAt(parentCount - 1);
                    }
                    object = null;
                }
            }
        } finally {
            fireProcessError = false;
            parsing = false;
        }
        return object;
    }

    void readIndexList(HeaderFooterSection list, int limit) throws IOException
    {
        int count = list.count = readUnsignedShort();
        int kept = 0;
        int[] indices = new int[count];

        // Entries may carry a start and end; only full-length ones are kept
        boolean withRanges = remaining() == 6 * count;
        for (int index = 0; index < count; index++) {
            int value = readUnsignedShort();
            if (withRanges) {
                int start = readUnsignedShort();
                int end = readUnsignedShort();
                if (start != 0 || end != Math.min(limit, 65535)) {
                    continue;
                }
            }
            indices[kept++] = value;
        }
        list.values = indices;
        list.count = kept;
    }

    DataRangeImpl readDataRangeProperties(BookImpl targetBook, SheetImpl sheet) throws IOException, F1Exception
    {
        int options = readUnsignedShort();
        readShort();
        readShort();
        readInt();
        String name = readText(readUnsignedShort());
        readShort();

        DataRangeCollectionImpl ranges = (DataRangeCollectionImpl) sheet.getDataRanges();
        if (ranges == null) {
            return null;
        }

        nextRecord();
        if (opcode != 32312) {
            skipBlock();
        }

        DataRangeImpl range = (DataRangeImpl) ranges.createDataRange(name, readInt(), readInt(), false);
        if (range == null) {
            return null;
        }

        range.setIncludeFieldNames((options & 1) != 0);
        range.setIncludeRowNumbers((options & 2) != 0);
        boolean backgroundRefresh = (options & 8) != 0;
        boolean refreshOnOpen = (options & 0x20) != 0;
        range.setFillDownFormulasAdjacentToRange((options & 0x80) != 0);

        int insertMode = 2;
        if ((options & 0x40) != 0) {
            insertMode = 1;
        } else if ((options & 0x2000) != 0) {
            insertMode = 3;
        }
        range.setInsertMode((short) insertMode);

        switch (readUnsignedShort() & 7) {
            case 1:
                range.setCellFormattingMode((short) 2);
                break;
            case 2:
                range.setCellFormattingMode((short) 3);
                break;
            case 3:
                range.setCellFormattingMode((short) 1);
                break;
            case 4:
                range.setCellFormattingMode((short) 4);
                break;
            case 5:
                range.setCellFormattingMode((short) 5);
                break;
            default:
                break;
        }

        // XSLT document path and content
        int pathLength = readUnsignedShort();
        String documentPath = readText(pathLength);
        int documentLength = readUnsignedShort();
        StringBuffer document = new StringBuffer(readText(documentLength));
        if (pathLength > 1 || documentLength > 1) {
            XSLTDocument xsltDocument = range.getXSLTDocument();
            if (xsltDocument != null) {
                if (pathLength > 1) {
                    xsltDocument.setDocumentPath(documentPath);
                }
                if (documentLength > 1) {
                    xsltDocument.setDocument(document);
                }
            }
        }

        nextRecord();
        if (opcode == 32311) {
            readDataSourceDef(targetBook, range, backgroundRefresh, refreshOnOpen);
        } else {
            skipBlock();
        }
        return range;
    }

    int readRow() throws IOException
    {
        int row = extendedIndex ? readInt() : readUnsignedShort();
        if (row < 0 || row > maxIndex) {
            skipBlock();
        }
        return row;
    }

    void readDataSourceDef(BookImpl targetBook, DataRangeImpl range, boolean backgroundRefresh, boolean refreshOnOpen)
            throws IOException, F1Exception
    {
        if (!extendedIndex) {
            skipBlock();
        }

        int sourceType = readUnsignedShort();
        int handlerType = readUnsignedShort();
        int startRow = readInt();
        char delimiter = (char) readUnsignedByte();
        int positionCount = readInt();
        int[] positions = null;
        if (positionCount > 0) {
            positions = new int[positionCount];
        }
        for (int index = 0; index < positionCount; index++) {
            positions[index] = readInt();
        }
        String sourceName = readText(readUnsignedShort());

        DataSourceCollectionImpl dataSources = (DataSourceCollectionImpl) targetBook.getDataSourceCollection();
        Source dataSource = null;

        // An existing source of that name is reused
        boolean createSource = true;
        try {
            dataSources.checkIfNameExists(sourceName);
        } catch (F1Exception ex) {
            if (ex.getError() == 57) {
                createSource = false;
            }
        }
        if (createSource) {
            switch (sourceType & 7) {
                case 1:
                    dataSource = (JDBC) dataSources.factory(sourceName, 0);
                    break;
                case 3:
                    dataSource = (com.f1j.data.source.File) dataSources.factory(sourceName, 2);
                    break;
                default:
                    skipBlock();
                    break;
            }
        } else {
            dataSource = dataSources.find(sourceName);
        }

        // Data handler
        switch (handlerType & 7) {
            case 1:
                dataSource.setDataHandler(0);
                break;
            case 2:
                dataSource.setDataHandler(1);
                break;
            case 3: {
                dataSource.setDataHandler(2);
                DelimitedText dataHandler = (DelimitedText) dataSource.getDataHandler();
                dataHandler.setDelimiter(delimiter);
                dataHandler.setStartRow(startRow);
                break;
            }
            case 4:
                dataSource.setDataHandler(3);
                break;
            case 5: {
                dataSource.setDataHandler(4);
                PositionalText dataHandler = (PositionalText) dataSource.getDataHandler();
                dataHandler.setStartRow(startRow);
                dataHandler.setDataPositions(positions);
                break;
            }
            default:
                skipBlock();
                break;
        }

        // Query
        nextRecord();
        if (opcode != 205) {
            skipBlock();
        }
        int queryLength = readUnsignedShort();
        if (queryLength > 0) {
            String query = readText(queryLength);
            ((Query) dataSource).setQuery(query);
        }

        // Connection parameters
        nextRecord();
        if (opcode != 205) {
            skipBlock();
        }
        String connectionParameters = readText(readUnsignedShort());
        ((Query) dataSource).setConnectionParameters(connectionParameters);

        // Query parameters
        nextRecord();
        if (opcode != 32308) {
            skipBlock();
        }
        int parameterCount = readInt();
        for (int index = 0; index < parameterCount; index++) {
            int parameterType = readInt();
            String value = readString();
            if (dataSource instanceof ParameterizedQuery) {
                ((ParameterizedQuery) dataSource).setParameter(index, parameterType, value);
            }
        }

        dataSource.setEnableBackgroundRefresh(backgroundRefresh);
        dataSource.setEnableRefreshOnFileOpen(refreshOnOpen);
        dataSource.registerDataRangeListener(range);
    }

    /**
     * A color stored as red, green and blue bytes and one unused byte.
     */
    int readColor() throws IOException
    {
        return readInt() & 0xffffff;
    }

    /**
     * The pane that selections are kept for: the bottom right pane (0) with frozen rows and
     * columns, the bottom left (2) with frozen rows, the top right (1) with frozen columns, else
     * the only pane (3).
     */
    int getActivePane(SheetOptions view)
    {
        if (view.selectionRowCount > 0)
            return view.selectionColumnCount > 0 ? 0 : 2;
        return view.selectionColumnCount > 0 ? 1 : 3;
    }

    String readString() throws IOException
    {
        return readText(bigFormat ? readUnsignedShort() : readUnsignedByte());
    }

    String readText(int count) throws IOException
    {
        if (bigFormat) {
            readStringChars(super.cache, count);
            return super.cache.toString();
        }
        if (pos + count > length) {
            skipBlock();
        }
        pos += count;
        return new String(buffer, 0, pos - count, count);
    }

    void readStringInto(TextBuffer str) throws IOException
    {
        readStringChars(str, bigFormat ? readUnsignedShort() : readUnsignedByte());
    }

    void readStringChars(TextBuffer str, int numChars) throws IOException
    {
        if (bigFormat && convertText) {
            int pending = 0;
            byte lowByte = 0;
            int options = readUnsignedByte();
            int compressed = (options & 1) != 0 ? 0 : 1;
            int extended = (options & 4) == 0 ? 0 : 1;
            int runCount = (options & 8) != 0 ? readUnsignedShort() : 0;
            int extendedSize = extended != 0 ? readInt() : 0;

            str.clear();
            str.ensureCapacity(numChars);
            int charCount = 0;
            while (true) {
                int count = numChars - charCount;
                if (compressed != 0) {
                    if (count > length - pos) {
                        count = length - pos;
                    }
                    for (int index = 0; index < count; index++) {
                        str.append3((char) (buffer[pos++] & 0xff));
                    }
                } else {
                    // A character split across records
                    if (pending != 0 && length > pos) {
                        str.append3((char) (lowByte & 0xff | (buffer[pos++] & 0xff) << 8));
                        count--;
                        charCount++;
                        pending = 0;
                    }
                    if (count > (length - pos) / 2) {
                        count = (length - pos) / 2;
                    }
                    for (int index = 0; index < count; index++) {
                        str.append3((char) (buffer[pos] & 0xff | (buffer[pos + 1] & 0xff) << 8));
                        pos += 2;
                    }
                    if (charCount + count < numChars && pos < length) {
                        lowByte = buffer[pos++];
                        pending = 1;
                    }
                }
                if ((charCount += count) == numChars) {
                    break;
                }

                // The string continues in the next record
                nextRecord();
                if (opcode != 60) {
                    skipBlock();
                }
                if (bigFormat) {
                    compressed = (readUnsignedByte() & 1) != 0 ? 0 : 1;
                }
            }

            // Font runs
            if (runCount != 0) {
                int position = readUnsignedShort();
                int fontIndex = readUnsignedShort();
                int leading = position > 0 ? 1 : 0;
                int total = runCount + leading;
                FontRun[] runs = new FontRun[total];
                if (leading > 0) {
                    runs[0] = new FontRun();
                }
                int index = leading;
                while (true) {
                    FontRun run = runs[index] = new FontRun();
                    run.font = super.book.getFontAt(fontIndex);
                    run.offset = position;
                    if (++index == total) {
                        break;
                    }
                    position = readUnsignedShort();
                    fontIndex = readUnsignedShort();
                }
                str.setPainter(new TextStyle(runs));
            } else {
                str.setPainter(null);
            }
            skip(extendedSize);
            return;
        }
        ensureTextCapacity(numChars);
        readFully(textBuffer, numChars);
        converter.toUnicode(str, textBuffer, 0, numChars);
    }

    void readFormatPicture() throws IOException
    {
        readStringChars(super.cache, bigFormat ? readUnsignedShort() : readUnsignedByte());
        helper.useBuffer(super.cache);
    }

    DataRangeImpl readDataRangeOptions(BookImpl targetBook, DataRangeImpl range) throws IOException
    {
        if (!extendedIndex) {
            skipBlock();
        }
        if (range == null) {
            return null;
        }
        readShort();
        readShort();
        readShort();
        readShort();
        range.setAdjustColWidth((readUnsignedShort() & 2) != 0);
        readShort();
        readShort();
        readUnsignedByte();
        readUnsignedByte();
        readText(readUnsignedByte());

        nextRecord();
        if (opcode != 32307) {
            skipBlock();
        }
        readShort();
        readShort();
        readShort();
        readShort();
        readShort();
        readInt();
        readInt();
        readInt();
        readShort();
        readInt();
        return range;
    }

    /**
     * Removes the innermost open group object, if any.
     */
    void popObject()
    {
        if (objects != null && objects.size() > 0) {
            objects.removeElementAt(objects.size() - 1);
        }
    }

    void skipRecords(boolean toSubstream) throws IOException
    {
        boolean hadShortHeaders = this.shortHeaders;
        this.shortHeaders = false;
        try {
            if (toSubstream) {
                while (opcode != 512) {
                    nextRecord();
                }
                this.shortHeaders = hadShortHeaders;
            }
            while (opcode != 10) {
                nextRecord();
            }
        } finally {
            this.shortHeaders = hadShortHeaders;
        }
    }
}
