package com.f1j.spreadsheet;

import com.elrevia.paint.Bounds;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Font2;
import com.elrevia.paint.PrintJobBase;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.CellStyle;
import com.elrevia.util.FormatSample;
import com.elrevia.util.TextParser;
import com.elrevia.util.TextBuffer;
import com.elrevia.util.DateTimeParts;

public class FormatOption extends PrintJobBase {
    private transient SheetPainter layout;
    private transient BookImpl book;
    private transient SheetImpl sheet;
    private transient RangeList printRanges;
    private transient RangeList titleRanges;
    private transient int pageCount2;
    private transient Bounds contentBounds = new Bounds();
    private transient Bounds printBounds = new Bounds();
    private transient int headerOffset;
    private transient int footerOffset;
    private transient int pageWidth;
    private transient int pageHeight;
    private transient SpanPair[] pageInfos;
    private transient Font2[] fonts;
    private transient TextBuffer[] texts;
    View view;
    private int margin;

    public FormatOption(View view, boolean prompt, Object context) {
        super(view.getAdapter(), ((SheetImpl) view.getSheet()).pageBreaks, prompt, context);
        this.view = view;
        this.book = (BookImpl) view.getBook();
        this.sheet = (SheetImpl) view.getSheet();
    }

    private void layoutPages(Canvas canvas) throws F1Exception {
        int totalPages = 0;
        this.setupBounds(canvas);
        if (this.contentBounds.left < this.contentBounds.right && this.contentBounds.top < this.contentBounds.bottom) {
            this.layout.clipRect.right = this.layout.colAxis.viewLimit = this.contentBounds.right - this.contentBounds.left;
            this.layout.clipRect.bottom = this.layout.rowAxis.viewLimit = this.contentBounds.bottom - this.contentBounds.top;
            boolean shrinking = true;

            // lower the zoom one step at a time until the pages fit the requested page counts
            while (shrinking) {
                int pageTotal = 0;
                int maxTall = 0;
                int maxWide = 0;
                this.pageInfos = new SpanPair[this.printRanges.size()];

                int index;
                CellRange range;
                for (index = 0; index < this.titleRanges.size(); ++index) {
                    range = this.titleRanges.endUpdate(index);
                    if (range.isFullRows()) {
                        this.layout.rowAxis.setVisibleWindow(range.firstCol, range.colCount());
                    } else if (range.isFullColumns()) {
                        this.layout.colAxis.setVisibleWindow(range.firstRow, range.rowCount());
                    }
                }

                for (index = 0; index < this.printRanges.size(); ++index) {
                    SpanPair info = this.pageInfos[index];
                    if (info == null) {
                        info = this.pageInfos[index] = new SpanPair();
                    }

                    RangeList ranges = this.printRanges;
                    range = ranges.endUpdate(index);
                    this.fillPageRange(this.layout.colAxis, info.horizontalSpans, range.firstRow, range.lastRow);
                    this.fillPageRange(this.layout.rowAxis, info.verticalSpans, range.firstCol, range.lastCol);
                    if (info.verticalSpans.size > maxTall) {
                        maxTall = info.verticalSpans.size;
                    }

                    if (info.horizontalSpans.size > maxWide) {
                        maxWide = info.horizontalSpans.size;
                    }

                    info.count = info.horizontalSpans.size * info.verticalSpans.size;
                    pageTotal += info.count;
                }

                if (this.layout.zoomPercent <= 10 || !this.sheet.pageBreaks.fitToPage || maxTall <= this.sheet.pageBreaks.fitHeight && maxWide <= this.sheet.pageBreaks.fitWidth) {
                    shrinking = false;
                } else {
                    --this.layout.zoomPercent;
                    this.layout.recalcMetrics();
                }

                totalPages = pageTotal;
            }

            this.pageCount2 = totalPages;
        } else {
            this.pageCount2 = 0;
        }
    }

    private void fillPageRange(AxisLayout axis, SpanList spans, int first, int last) throws F1Exception {
        axis.setViewLimit(last);

        while (first <= last) {
            if (axis.hasContent(first)) {
                axis.setTarget(first);
                axis.layout();
                spans.addSpan(axis.firstRowIndex, axis.lastRowIndex);
                first = axis.lastRowIndex + 1;
            } else {
                ++first;
            }
        }

    }

    private void drawHeaderFooter(Canvas canvas, Bounds area, boolean isHeader, int edge, String format, int pageIndex, int pageTotal) {
        int pageNumber = pageIndex + (this.sheet.pageBreaks.isAutoPageNumbering() ? 1 : this.sheet.pageBreaks.getStartPageNumber());
        TextParser parser = this.book.getGroup().allocRefFrom(format);
        if (this.fonts == null) {
            this.texts = new TextBuffer[3];
            this.fonts = new Font2[3];
        }

        int index;
        for (index = 0; index < 3; ++index) {
            this.texts[index] = new TextBuffer();
            this.fonts[index] = (Font2) this.book.getDefaultFont().clone((CopyInfo) null);
        }

        // font codes only apply while the current section has no text yet
        boolean beforeText = true;
        // 0 = left, 1 = center, 2 = right section
        int section = 1;

        while (true) {
            char ch;
            while ((ch = parser.nextChar()) != 0) {
                if (ch == '&') {
                    ch = parser.nextChar();
                    int start;
                    int number;
                    DateTimeParts time;
                    CellStyle style;
                    FormatSample sample;
                    ResettableCharBuffer formatted;
                    switch (Character.toUpperCase(ch)) {
                        case '\u0000':
                            parser.retreat();
                            continue;
                        case '"':
                            start = parser.pos;

                            do {
                                ch = parser.nextChar();
                            } while (ch != 0 && ch != '"');

                            if (ch == '"' && beforeText) {
                                this.fonts[section].setFontName(parser.substring(start, parser.pos - start));
                                continue;
                            }
                            continue;
                        case '&':
                            beforeText = false;
                            this.texts[section].append3('&');
                            continue;
                        case 'A':
                            this.texts[section].appendString(this.sheet.getName());
                            beforeText = false;
                            continue;
                        case 'B':
                            if (beforeText) {
                                this.fonts[section].bold = true;
                            }
                            continue;
                        case 'C':
                            beforeText = true;
                            section = 1;
                            continue;
                        case 'D':
                        case 'T':
                            time = new DateTimeParts();
                            if (Character.toUpperCase(ch) == 'D') {
                                time.setCurrentTime(this.book.getGroup());
                                time.computeDateSerial();
                                style = this.book.getNumberFormatAt(14);
                            } else {
                                time.setNow(this.book.getGroup());
                                time.applyTimeToSerial(true);
                                number = this.sheet.getBook().getGroup().getNumberInfo().twelveHour ? 18 : 20;
                                style = this.book.getNumberFormatAt(number);
                            }

                            sample = new FormatSample();
                            double serial = time.serial;
                            sample.type = 1;
                            sample.number = serial;
                            formatted = new ResettableCharBuffer();
                            style.formatValue(this.book.getGroup(), sample, formatted);
                            this.texts[section].appendBuffer(formatted);
                            beforeText = false;
                            continue;
                        case 'E':
                        case 'H':
                        case 'O':
                        case 'X':
                        case 'Y':
                            continue;
                        case 'F':
                            String bookName = this.book.getName();
                            if (bookName != null) {
                                this.texts[section].appendString(bookName);
                            }

                            beforeText = false;
                            continue;
                        case 'I':
                            if (beforeText) {
                                this.fonts[section].italic = true;
                            }
                            continue;
                        case 'L':
                            beforeText = true;
                            section = 0;
                            continue;
                        case 'N':
                            this.texts[section].appendInt(pageTotal);
                            continue;
                        case 'P':
                            ch = parser.peekChar();
                            number = pageNumber;
                            if (ch == '-' || ch == '+') {
                                if (parser.parseInteger()) {
                                    number = pageNumber + parser.intValue;
                                }
                            }

                            this.texts[section].appendInt(number);
                            beforeText = false;
                            continue;
                        case 'R':
                            beforeText = true;
                            section = 2;
                            continue;
                        case 'S':
                            if (beforeText) {
                                this.fonts[section].strikeout = true;
                            }
                            continue;
                        case 'U':
                            if (beforeText) {
                                this.fonts[section].underline = true;
                            }
                            continue;
                        default:
                            // a number after '&' sets the font size in points
                            parser.retreat();
                            if (parser.parseInteger() && beforeText) {
                                this.fonts[section].size = parser.intValue * 20;
                            }
                            continue;
                    }
                }

                this.texts[section].append3(ch);
            }

            for (index = 0; index < 3; ++index) {
                if (this.texts[index].length() != 0) {
                    canvas.setFont(this.fonts[index], this.layout.sheet.getPageSetup().getScale(), this.layout.scaledHeight);
                    Bounds textBounds = new Bounds(area.left + this.margin, area.top + this.margin, area.right - this.margin, area.bottom - this.margin);
                    int align = index == 0 ? 1 : (index == 1 ? 2 : 4);
                    int flags;
                    if (isHeader) {
                        textBounds.top = edge;
                        flags = align | 16;
                    } else {
                        textBounds.bottom = edge;
                        flags = align | 64;
                    }

                    this.layout.painter.drawText(this.texts[index], textBounds, flags | 256);
                }
            }

            this.book.getGroup().freeRef(parser);
            return;
        }
    }

    public void startPrint(boolean prompt) throws F1Exception {
        this.lock();

        try {
            this.view.getAdapter().childIsActive();
            this.book.checkRecalcIfEnabled(true);
            this.sheet.fillUsedRange(this.printRanges = new RangeList());
            if (this.printRanges.size() == 0) {
                throw new F1Exception((short) 21);
            }

            this.sheet.fillDataRangeCached(this.titleRanges = new RangeList());
            this.layout = new SheetPainter();
            this.layout.attachSheet(this.sheet, this.view.getBookState(), this.view.getViewInfoLazy(), null, this.view.getAdapter(), true, true);
            this.layout.printing = this.sheet.pageBreaks.blackAndWhite;
            if (this.sheet.pageBreaks.fitToPage) {
                this.layout.invalidateAxes();
            }

            super.execute(prompt, true);
        } finally {
            this.unlock();
        }

    }

    public void lock() {
        this.view.acquireLock();
    }

    public int countPages(Canvas canvas) {
        this.lock();

        try {
            this.layout.zoomPercent = this.sheet.pageBreaks.scale;
            this.layoutPages(canvas);
        } catch (Throwable e) {
            this.pageCount2 = 0;
        } finally {
            this.unlock();
        }

        return this.pageCount2;
    }

    public void paintPage(Canvas canvas, int page) {
        this.lock();

        try {
            this.setupBounds(canvas);
            this.locatePage(page);
            int edge = this.getScaledHeight(canvas, this.sheet.pageBreaks.getHeaderMargin()) - this.headerOffset;
            if (edge < 0) {
                edge = 0;
            }

            this.drawHeaderFooter(canvas, this.printBounds, true, edge, this.sheet.pageBreaks.header, page, this.pageCount2);
            edge = this.pageHeight - this.getScaledHeight(canvas, this.sheet.pageBreaks.getFooterMargin()) + this.footerOffset;
            if (edge > this.pageHeight) {
                edge = this.pageHeight;
            }

            this.drawHeaderFooter(canvas, this.printBounds, false, edge, this.sheet.pageBreaks.footer, page, this.pageCount2);
            this.layout.applyPendingAxes();
            Bounds cells = new Bounds(0, 0, this.layout.colAxis.lastRowStart + 1, this.layout.rowAxis.lastRowStart + 1);
            int offsetX = this.contentBounds.left;
            int offsetY = this.contentBounds.top;
            if (this.sheet.pageBreaks.horizontallyCentered) {
                offsetX += (this.layout.clipRect.right - cells.right) / 2;
            }

            if (this.sheet.pageBreaks.verticallyCentered) {
                offsetY += (this.layout.clipRect.bottom - cells.bottom) / 2;
            }

            canvas.setOffset(offsetX, offsetY);
            this.layout.paintCells(this.layout.clipRect.left, this.layout.clipRect.top, this.layout.clipRect.getWidth(), this.layout.clipRect.getHeight());
            if (this.sheet.pageBreaks.isPrintGridLines() || this.sheet.pageBreaks.isPrintRowHeading() || this.sheet.pageBreaks.isPrintColHeading()) {
                // outline around the printed cell area
                int gapX = this.layout.cellGapX;
                int gapY = this.layout.cellGapY;
                int borderX = this.layout.borderX;
                int borderY = this.layout.borderY;
                canvas.drawRect(cells.left - gapX / 2, cells.top - gapY / 2, cells.right - cells.left + (gapX - borderX), gapY);
                canvas.drawRect(cells.left - gapX / 2, cells.bottom - borderY, cells.right - cells.left + (gapX - borderX), gapY);
                canvas.drawRect(cells.left - gapX / 2, cells.top - gapY / 2, gapX, cells.bottom - cells.top + (gapY - borderY));
                canvas.drawRect(cells.right - borderX, cells.top - gapY / 2, gapX, cells.bottom - cells.top + (gapY - borderY));
            }

            this.layout.detachPainter();
        } finally {
            this.unlock();
        }

    }

    public void unlock() {
        this.view.releaseLock();
    }

    private void locatePage(int page) {
        int rangeIndex;
        for (rangeIndex = 0; page >= this.pageInfos[rangeIndex].count; ++rangeIndex) {
            page -= this.pageInfos[rangeIndex].count;
        }

        SpanPair info = this.pageInfos[rangeIndex];
        int horizontalIndex;
        int verticalIndex;
        if (this.sheet.pageBreaks.leftToRight) {
            horizontalIndex = page % info.horizontalSpans.size;
            verticalIndex = page / info.horizontalSpans.size;
        } else {
            horizontalIndex = page / info.verticalSpans.size;
            verticalIndex = page % info.verticalSpans.size;
        }

        Span span = info.horizontalSpans.endUpdate(horizontalIndex);
        this.layout.colAxis.setTarget(span.start);
        this.layout.colAxis.setViewLimit(span.end);
        span = info.verticalSpans.endUpdate(verticalIndex);
        this.layout.rowAxis.setTarget(span.start);
        this.layout.rowAxis.setViewLimit(span.end);
    }

    private void setupBounds(Canvas canvas) {
        this.margin = this.getScaledWidth(canvas, 0.75);
        this.pageWidth = this.getPixelWidth(canvas, this.getPaperWidth());
        this.pageHeight = this.getPixelHeight(canvas, this.getPaperHeight());
        this.headerOffset = 0;
        this.footerOffset = 0;
        this.printBounds.set(0, 0, this.pageWidth, this.pageHeight);
        this.contentBounds.left = this.getPixelWidth(canvas, this.getLeftMargin()) - this.headerOffset;
        this.contentBounds.top = this.getPixelHeight(canvas, this.getTopMargin()) - this.footerOffset;
        this.contentBounds.right = this.pageWidth - this.getPixelWidth(canvas, this.getRightMargin()) + this.headerOffset;
        this.contentBounds.bottom = this.pageHeight - this.getPixelHeight(canvas, this.getBottomMargin()) + this.footerOffset;
        if (this.contentBounds.left < 0) {
            this.contentBounds.left = 0;
        }

        if (this.contentBounds.top < 0) {
            this.contentBounds.top = 0;
        }

        if (this.contentBounds.right > this.pageWidth) {
            this.contentBounds.right = this.pageWidth;
        }

        if (this.contentBounds.bottom > this.pageHeight) {
            this.contentBounds.bottom = this.pageHeight;
        }

        this.layout.bindPainter(canvas);
        this.layout.clipRect.right = this.layout.colAxis.viewLimit = this.contentBounds.right - this.contentBounds.left;
        this.layout.clipRect.bottom = this.layout.rowAxis.viewLimit = this.contentBounds.bottom - this.contentBounds.top;
    }
}
