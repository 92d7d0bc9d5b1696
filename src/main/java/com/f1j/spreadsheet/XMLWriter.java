/*
 * Exports cell ranges of a book as an XML document, then either writes the document as is or runs
 * it through an XSLT stylesheet. Each reference is resolved to ranges by defined name or by
 * evaluating it as a formula. `buildBook` then adds a `book` element and, depending on
 * `mergeRangeType`, either writes each range from the source book under its `sheet` element or
 * stacks all ranges on the single sheet of a scratch book and writes them as one range.
 * `writeRange` emits `row` and `cell` elements with optional skip counts, format attributes, and
 * keys naming the defined names that cover a cell.
 */
package com.f1j.spreadsheet;

import com.elrevia.paint.Font2;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.TextBuffer;
import com.elrevia.util.FormatSample;
import com.f1j.xml.XsltEngineHolder;
import com.f1j.xml.dom.XmlDocument;
import com.f1j.xml.dom.XmlElement;
import com.f1j.xml.dom.XmlNode;
import com.f1j.xml.dom.XmlNodeList;
import com.f1j.xml.xslt.XsltProcessor;

import java.io.InputStream;
import java.io.OutputStream;

public class XMLWriter extends Obj {
    private BookImpl sourceBook;
    private BookImpl outputBook;
    private XmlElement bookElement;
    private XmlDocument document;
    /**
     * Scratch text reused for each cell's text and each colour's hex string; each user reads it
     * back with `toString`.
     */
    private ResettableCharBuffer outputBuffer;
    private ResettableCharBuffer digitBuffer;
    /**
     * When set, empty cells and rows are left out and the number passed over is written as a
     * `skip` attribute on the next element written.
     */
    private boolean skipEmptyCells;
    private boolean writeFormatAttributes;
    private boolean writeKeyAttributes;
    /**
     * 0 writes ranges in place and 1 merges them onto one sheet; `setMergeRangeType` rejects other
     * values.
     */
    private short mergeRangeType = 0;
    public static final short eMergeRangeNone = 0;
    public static final short eMergeRangeRows = 1;
    /**
     * Parallel lists: entry i of `definedNameRefs` holds the ranges of the name in entry i of
     * `definedNameStrings`.
     */
    private ObjArrayList definedNameRefs;
    private ObjArrayList definedNameStrings;
    /**
     * Set once the lists are filled and never cleared here, so names are gathered once per writer.
     */
    private boolean keysCollected;

    public XMLWriter(Book sourceBook) {
        this.sourceBook = (BookImpl) sourceBook;
        this.outputBuffer = new ResettableCharBuffer();
        this.digitBuffer = new ResettableCharBuffer();
    }

    // Appends the value as two hex digits, padded with a leading zero.
    private void endUpdate(int value) {
        this.digitBuffer.setChar('0');
        this.digitBuffer.appendHex(value);
        // When `digitBuffer` holds more than two characters, copying starts at 1 and drops the
        // padding zero. For example, 10 gives count 2 and both characters are copied, while 171
        // gives count 3 and copying starts at index 1.
        int start = 0;
        if (((TextBuffer) this.digitBuffer).count > 2) {
            start = 1;
        }

        this.outputBuffer.appendArrayRange(((TextBuffer) this.digitBuffer).chars, start, 2);
    }

    /**
     * Builds a `cell` element whose text is the cell's value as written by `Cell.writeTo`. When a
     * format is given, attributes are written only for settings that differ from the defaults
     * tested here, except `width-twips`, which is always written.
     */
    private XmlElement createCellElement(SheetImpl sheet, Cell cell, CellRange mergedRange, CellFormat2 format, RowInfo colInfo, int skip, String keys) {
        XmlElement element = this.document.createElement("cell");
        if (cell != null) {
            cell.writeTo(this.outputBuffer, this.outputBook.getGroup());
            // The text is read out before `colorToHex` clears `outputBuffer` further down.
            String text = this.outputBuffer.toString();
            element.appendChild(this.document.createTextNode(text));
        }

        if (this.skipEmptyCells && skip != 0) {
            element.setAttribute("skip", skip);
        }

        // `getNamesCoveringCell` returns this same `""` literal when no name matches, so the
        // reference test leaves the attribute out in that case.
        if (keys != "") {
            element.setAttribute("keys", keys);
        }

        if (format != null) {
            Font2 font = format.font;
            if (font.bold) {
                element.setAttribute("font-bold", font.bold);
            }

            if (font.italic) {
                element.setAttribute("font-italic", font.italic);
            }

            int colorIndex = font.color;
            int fontColor = this.outputBook.getPalette().getRGB(colorIndex);
            if (fontColor != 0) {
                element.setAttribute("font-color", this.colorToHex(fontColor));
            }

            int size = font.getSizeTwips();
            // 200 twips is 10 points; only other sizes are written.
            if (size != 200) {
                element.setAttribute("font-size-twips", size);
            }

            String horizontal = this.getHorizontalAlignment(cell, format);
            // The alignment helpers return string literals, so reference comparison with the
            // default literal is enough here.
            if (horizontal != "left") {
                element.setAttribute("alignment-horizontal", horizontal);
            }

            String vertical = this.getVerticalAlignment(format);
            if (vertical != "bottom") {
                element.setAttribute("alignment-vertical", vertical);
            }

            if (format.hiddenFormula) {
                element.setAttribute("hidden", format.hiddenFormula);
            }

            if (!format.locked) {
                element.setAttribute("locked", format.locked);
            }

            if (format.useFont) {
                element.setAttribute("wrap", format.useFont);
            }

            // Pattern index 0 uses the sheet's background colour index; any other index uses the
            // format's foreground colour. The attribute is written unless the palette RGB is
            // 16777215 (0xFFFFFF).
            int patternColor = format.patternIndex == 0 ? sheet.viewInfo.backColorIndex : (int) format.foreColor;
            int patternRgb = this.outputBook.getPalette().getRGB(patternColor);
            if (patternRgb != 16777215) {
                element.setAttribute("pattern-fg", this.colorToHex(patternRgb));
            }

            if (mergedRange != null) {
                // `rowCount` feeds `merge-horizontal` and `colCount` feeds `merge-vertical`; each
                // is written only for spans above 1.
                int span = mergedRange.rowCount();
                if (span > 1) {
                    element.setAttribute("merge-horizontal", span);
                }

                span = mergedRange.colCount();
                if (span > 1) {
                    element.setAttribute("merge-vertical", span);
                }
            }

            // The width comes from `colInfo.height`, or 0 when the column is hidden. When the book
            // does not keep widths in twips, the value is converted with `convertColumnWidth(...,
            // true)`.
            int width = this.outputBook.colWidthInTwips ? !colInfo.hidden ? colInfo.height : 0 : this.outputBook.convertColumnWidth(!colInfo.hidden ? colInfo.height : 0, true);
            element.setAttribute("width-twips", width);
        }

        return element;
    }

    /**
     * `index` is left out for -1, which callers pass when a reference resolves to a single range.
     */
    private XmlElement createRangeElement(String name, int index) {
        XmlElement element = this.document.createElement("range");
        element.setAttribute("name", name);
        if (index != -1) {
            element.setAttribute("index", index);
        }

        return element;
    }

    /**
     * `height-twips` is 0 for a hidden row, and `hidden` is written when the row is flagged hidden
     * or its stored height is 0.
     */
    private XmlElement createRowElement(RowInfo rowInfo, int skip) {
        XmlElement element = this.document.createElement("row");
        if (this.skipEmptyCells && skip != 0) {
            element.setAttribute("skip", skip);
        }

        if (this.writeFormatAttributes) {
            element.setAttribute("height-twips", !rowInfo.hidden ? rowInfo.height : 0);
            boolean hidden = rowInfo.hidden || rowInfo.height == 0;
            if (hidden) {
                element.setAttribute("hidden", hidden);
            }
        }

        return element;
    }

    /**
     * Reuses the child whose `name` attribute equals `name`, so ranges on the same sheet share one
     * `sheet` element; otherwise a new element is appended.
     */
    private XmlElement findOrCreateSheetElement(XmlNode parent, String name) {
        XmlNodeList children = parent.getChildren();

        for (int i = 0; i < children.getLength(); ++i) {
            XmlNode child = children.item(i);
            String childName = child.getAttribute("name");
            if (childName != null && childName.equals(name)) {
                return (XmlElement) child;
            }
        }

        XmlElement element = this.document.createElement("sheet");
        element.setAttribute("name", name);
        parent.appendChild(element);
        return element;
    }

    /**
     * Returns a semicolon-separated list of defined names, other than `rangeName`, that have a
     * range on `sheet` containing (row, col). This is done only when `writeKeyAttributes` is on
     * and `mergeRangeType` is 0; otherwise it returns "". For example, names A and B both covering
     * the cell give "A;B".
     */
    private String getNamesCoveringCell(Sheet sheet, int row, int col, String rangeName) {
        String keys = "";
        if (this.writeKeyAttributes && this.mergeRangeType == 0) {
            // The ranges of all defined names are collected once and reused.
            if (!this.keysCollected) {
                this.definedNameRefs = new ObjArrayList();
                this.definedNameStrings = new ObjArrayList();

                int definedNameCount = this.outputBook.getDefinedNameCount();
                for (int i = 0; i < definedNameCount; ++i) {
                    DefinedName definedName = this.outputBook.getDefinedNameAt(i);
                    RangeList ranges = new RangeList();
                    // Ranges are resolved relative to the book's first sheet. Names with no ranges
                    // are dropped from both lists together, which keeps them aligned.
                    definedName.getRanges(this.outputBook.sheets[0], ranges);
                    if (ranges.size() > 0) {
                        this.definedNameRefs.add(ranges);
                        this.definedNameStrings.add(new TextBuffer(definedName.getName()));
                    }
                }

                this.keysCollected = true;
            }

            int count = this.definedNameRefs.size;

            for (int i = 0; i < count; ++i) {
                ObjArrayList names = this.definedNameStrings;
                String name = ((TextBuffer) (i >= names.size ? null : names.items[i])).toString();
                if (!name.equals(rangeName)) {
                    ObjArrayList refs = this.definedNameRefs;
                    RangeList ranges = (RangeList) (i >= refs.size ? null : refs.items[i]);
                    // Sheets are compared by reference.
                    if (ranges.sheet == sheet) {
                        int rangeCount = ranges.size();

                        for (int r = 0; r < rangeCount; ++r) {
                            if (ranges.endUpdate(r).containsCell(row, col)) {
                                keys = new StringBuffer(String.valueOf(keys)).append(name).append(";").toString();
                                // Stops at the first matching range so each name is listed at most
                                // once.
                                break;
                            }
                        }
                    }
                }
            }

            // Cuts the trailing separator left by the last appended name.
            if (keys.endsWith(";")) {
                keys = keys.substring(0, keys.length() - 1);
            }
        }

        return keys;
    }

    /**
     * Codes 2 and 6 give center and code 3 gives right. Codes 0, 4 and 5 depend on the cell: a
     * null cell or type 0 or 2 stays left, type 1 gives right, and any other type gives center.
     * All other codes stay left.
     */
    private String getHorizontalAlignment(Cell cell, CellFormat2 format) {
        String alignment = "left";
        switch (format.alignment) {
            case 0:
            case 4:
            case 5:
                if (cell != null && ((FormatSample) cell).type != 0 && ((FormatSample) cell).type != 2) {
                    alignment = ((FormatSample) cell).type == 1 ? "right" : "center";
                }
                break;
            case 2:
            case 6:
                alignment = "center";
                break;
            case 3:
                alignment = "right";
                break;
            default:
                break;
        }

        return alignment;
    }

    public short getMergeRangeType() {
        return this.mergeRangeType;
    }

    /**
     * Clears `outputBuffer` and writes the red, green and blue bytes as six hex digits. For
     * example, 0x102030 gives "102030".
     */
    private String colorToHex(int rgb) {
        this.outputBook.getPalette();
        this.outputBuffer.clear();
        this.endUpdate(rgb >> 16 & 255);
        this.endUpdate(rgb >> 8 & 255);
        this.endUpdate(rgb & 255);
        return this.outputBuffer.toString();
    }

    /**
     * Code 0 gives top, 1 gives center and anything else gives bottom, which `createCellElement`
     * treats as the default and does not write.
     */
    private String getVerticalAlignment(CellFormat2 format) {
        String alignment = "bottom";
        switch (format.indent) {
            case 0:
                alignment = "top";
                break;
            case 1:
                alignment = "center";
                break;
            default:
                break;
        }

        return alignment;
    }

    public boolean isSkipEmptyCells() {
        return this.skipEmptyCells;
    }

    public boolean isWriteFormatAttributes() {
        return this.writeFormatAttributes;
    }

    public boolean isWriteKeyAttributes() {
        return this.writeKeyAttributes;
    }

    /**
     * Only 0 and 1 are accepted; other values throw `F1Exception` code 2 and leave the setting
     * unchanged.
     */
    public void setMergeRangeType(short mergeRangeType) throws F1Exception {
        if (mergeRangeType >= 0 && mergeRangeType <= 1) {
            this.mergeRangeType = mergeRangeType;
        } else {
            throw new F1Exception((short) 2);
        }
    }

    public void setSkipEmptyCells(boolean skipEmptyCells) {
        this.skipEmptyCells = skipEmptyCells;
    }

    public void setWriteFormatAttributes(boolean writeFormatAttributes) {
        this.writeFormatAttributes = writeFormatAttributes;
    }

    public void setWriteKeyAttributes(boolean writeKeyAttributes) {
        this.writeKeyAttributes = writeKeyAttributes;
    }

    /**
     * Resolves every reference before the `book` element is added. A reference that yields no
     * range or no sheet throws code 4.
     */
    private void buildBook(String[] rangeRefs) throws F1Exception {
        ObjArrayList rangeLists = new ObjArrayList();

        for (int i = 0; i < rangeRefs.length; ++i) {
            String ref = rangeRefs[i];
            DefinedName definedName = this.sourceBook.lookupDefinedName(ref);
            RangeList ranges = new RangeList();
            if (definedName != null) {
                definedName.getRanges(this.sourceBook.sheets[0], ranges);
            } else {
                // A reference that is not a defined name is evaluated as a formula on the first
                // sheet, and its result is turned into ranges.
                this.sourceBook.cache.getCalcEngine().evaluate(ref, this.sourceBook.sheets[0], 0, 0, false, this.sourceBook.getGroup().getFormatInfo()).toRangeList(ranges);
            }

            if (ranges.size() <= 0 || ranges.sheet == null) {
                throw new F1Exception((short) 4);
            }

            rangeLists.add(ranges);
        }

        this.bookElement = this.document.createElement("book");
        this.document.appendChild(this.bookElement);
        switch (this.mergeRangeType) {
            case 0:
                // Ranges are written straight from the source book. The index argument numbers
                // ranges only when a reference yields more than one.
                this.outputBook = this.sourceBook;

                for (int i = 0; i < rangeLists.size; ++i) {
                    RangeList ranges = (RangeList) (i >= rangeLists.size ? null : rangeLists.items[i]);
                    String ref = rangeRefs[i];
                    int count = ranges.size();

                    for (int r = 0; r < count; ++r) {
                        this.writeRange(ranges.endUpdate(r), ranges.sheet, ref, count > 1 ? r : -1);
                    }
                }
                return;
            case 1:
                // The scratch book takes the source's group, width unit, format mode and palette.
                // It stays locked for the whole copy; in `finally` it is released and `outputBook`
                // is set back to null, even when copying throws.
                this.outputBook = new BookImpl(this.sourceBook.getGroup());
                this.outputBook.getLock();

                try {
                    this.outputBook.initBook();
                    this.outputBook.colWidthInTwips = this.sourceBook.colWidthInTwips;
                    this.outputBook.formats.mode = this.sourceBook.formats.mode;
                    this.outputBook.setPalette(this.sourceBook.getPalette());
                    SheetImpl mergedSheet = this.outputBook.sheets[0];
                    mergedSheet.setName("MergedSheet");
                    CellRange target = new CellRange();
                    CellRange bounds = new CellRange();
                    // Each range is placed right after the previous one on the merged sheet.
                    int offset = 0;

                    for (int i = 0; i < rangeLists.size; ++i) {
                        RangeList ranges = (RangeList) (i >= rangeLists.size ? null : rangeLists.items[i]);
                        SheetImpl source = ranges.sheet;

                        for (int r = 0; r < ranges.size(); ++r) {
                            CellRange range = ranges.endUpdate(r);
                            int spanEnd = range.colCount() - 1;
                            // Ranges are stacked by offset. For example, a first range with
                            // `rowCount` 4 uses offsets 0 to 3, and the next range starts at
                            // offset 4.
                            int offsetEnd = offset + range.rowCount() - 1;
                            // A placement outside the limits checked here, such as `offsetEnd`
                            // above 32767, throws code 7.
                            if (spanEnd > 1073741823 || offset < 0 || offsetEnd > 32767 || spanEnd < 0 || offset > offsetEnd) {
                                throw new F1Exception((short) 7);
                            }

                            target.setBounds(0, offset, spanEnd, offsetEnd);
                            mergedSheet.copyRangeRefs(target, source, range, null, (short) 6, false, (short) 7);

                            for (int n = 0; n < range.colCount(); ++n) {
                                RowInfo sourceRow = source.getRowInfo(range.firstCol + n);
                                int row = target.firstCol + n;
                                // Each merged row keeps the larger of its current height and the
                                // source's, so where stacked ranges meet the taller size stays.
                                mergedSheet.setRowHeights(row, row, Math.max(mergedSheet.getRowInfo(row).height, sourceRow.height), false, false);
                            }

                            for (int n = 0; n < range.rowCount(); ++n) {
                                RowInfo sourceCol = source.getColInfo(range.firstRow + n);
                                int col = target.firstRow + n;
                                // Widths are copied from the source, and a later range overwrites
                                // an earlier one at the same index.
                                mergedSheet.setColWidth(col, col, sourceCol.height, false);
                            }

                            // `bounds` grows to cover every placed target, so the final
                            // `writeRange` emits one range spanning all of them.
                            bounds.setBounds(0, 0, Math.max(bounds.lastCol, target.lastCol), Math.max(bounds.lastRow, target.lastRow));
                            offset = offsetEnd + 1;
                        }
                    }

                    this.writeRange(bounds, mergedSheet, "MergedRange", -1);
                    return;
                } finally {
                    this.outputBook.releaseLock();
                    this.outputBook = null;
                }
            default:
                return;
        }
    }

    public void write(String rangeRef, InputStream xsltStream, OutputStream output) throws F1Exception {
        this.write(new String[] { rangeRef }, xsltStream, output);
    }

    public void write(String rangeRef, OutputStream output) throws F1Exception {
        this.write(new String[] { rangeRef }, output);
    }

    public void write(String[] rangeRefs, InputStream xsltStream, OutputStream output) throws F1Exception {
        this.writeInternal(rangeRefs, xsltStream, output, false);
    }

    private void writeInternal(String[] rangeRefs, InputStream xsltStream, OutputStream outputStream,
                               boolean formatOnly) throws F1Exception {
        // An empty reference array is rejected with code 2 before any document is created.
        if (rangeRefs.length == 0) {
            throw new F1Exception((short) 2);
        } else {
            XsltEngineHolder engineHolder = new XsltEngineHolder();
            XsltProcessor processor = engineHolder.getProcessor();
            this.document = processor.createDocument();
            this.buildBook(rangeRefs);
            // `formatOnly` writes the untransformed document; otherwise the stylesheet read from
            // `xsltStream` transforms it into `outputStream`.
            if (formatOnly) {
                this.document.write(outputStream);
            } else {
                processor.transform(this.document, xsltStream, outputStream);
            }

        }
    }

    public void write(String[] rangeRefs, OutputStream output) throws F1Exception {
        this.writeInternal(rangeRefs, null, output, true);
    }

    private void writeRange(CellRange range, SheetImpl sheet, String name, int index) throws F1Exception {
        // A range of whole rows or columns is first cut down to the sheet's used area, so only
        // that area is walked.
        if (range.isFullRows() || range.isFullColumns()) {
            CellRange used = new CellRange();
            sheet.updateRange(used);
            range.intersectWith(used);
        }

        XmlNode sheetNode = this.findOrCreateSheetElement(this.bookElement, sheet.getName());
        XmlNode rangeNode = this.createRangeElement(name, index);
        sheetNode.appendChild(rangeNode);
        int skippedRows = 0;

        // `row` runs from `range.firstCol` to `range.lastCol` and indexes `sheet.rows`; `col` runs
        // from `range.firstRow` to `range.lastRow` and indexes each row's cells.
        for (int row = range.firstCol; row <= range.lastCol; ++row) {
            CellColumn rowCells = row < ((ObjArrayList) sheet).size ? sheet.rows[row] : null;

            // A missing row is written anyway unless `skipEmptyCells` is on. In that case it only
            // adds to `skippedRows`, which becomes the `skip` attribute of the next row written.
            if (!this.skipEmptyCells || rowCells != null) {
                XmlNode rowNode = this.createRowElement(sheet.getRowInfo(row), skippedRows);
                int skippedCells = 0;

                for (int col = range.firstRow; col <= range.lastRow; ++col) {
                    Cell cell = rowCells == null ? null : col < rowCells.size ? rowCells.cells[col] : null;
                    CellFormat2 format = null;
                    CellRange mergedRange = null;
                    if (this.writeFormatAttributes) {
                        format = sheet.getRangeFrom(cell, row, col, 0);
                        // When `format.wrap` is set, the cell is looked up in its merged range.
                        // Only the cell at that range's (`firstCol`, `firstRow`) corner is
                        // written; any other cell is passed over and resets `skippedCells` to 0.
                        if (format.wrap) {
                            mergedRange = sheet.findMergedRange(row, col);
                            boolean isFirstRow = mergedRange.firstCol == row;
                            boolean isFirstCol = mergedRange.firstRow == col;
                            if (!isFirstRow || !isFirstCol) {
                                skippedCells = 0;
                                continue;
                            }
                        }
                    }

                    // A cell counts as empty when it is null or of type 0 and its format is absent
                    // or is the book's default format, compared by reference. Empty cells only
                    // raise `skippedCells`, which becomes the `skip` attribute of the next written
                    // cell.
                    if (this.skipEmptyCells && (cell == null || ((FormatSample) cell).type == 0) && (format == null || format == this.outputBook.getDefaultFormat())) {
                        ++skippedCells;
                    } else {
                        String keys = this.getNamesCoveringCell(sheet, row, col, name);
                        XmlNode cellNode
                                = this.createCellElement(sheet, cell, mergedRange, format, sheet.getColInfo(col), skippedCells, keys);
                        rowNode.appendChild(cellNode);
                        skippedCells = 0;
                    }
                }

                // A row whose cells were all skipped is left out and counted for the next row's
                // `skip`. For example, `rowCount` 3 with three empty cells gives `skippedCells` 3,
                // so the row is dropped.
                if (skippedCells == range.rowCount()) {
                    ++skippedRows;
                } else {
                    rangeNode.appendChild(rowNode);
                    skippedRows = 0;
                }
            } else {
                ++skippedRows;
            }
        }

    }
}
