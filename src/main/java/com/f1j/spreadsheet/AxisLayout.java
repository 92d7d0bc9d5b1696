/*
 * Lays out one axis of a sheet view as pixel segments, rows when isRow is set and columns
 * otherwise. An optional frozen band of hiddenCount cells from firstVisible comes first, then a
 * scrolling part from targetIndex up to viewLimit, sized by the owner's HeaderSizer and skipping
 * zero-size cells. Entries 0 to segmentCount-1 of segments hold the frozen band and segmentCount
 * to segmentsUsed-1 the scrolling part. Setters only record a target and mark layoutDirty or
 * hidden; layout() rebuilds, and computeChange keeps the former layout in previous to report the
 * scroll shift and the repaint span.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.Obj;

class AxisLayout extends Obj
{
    /**
     * Entries are reused between layouts and grown by endUpdate; only the first segmentsUsed are
     * current, the first segmentCount of them forming the frozen band.
     */
    AxisEntry[] segments;
    /**
     * Cell index of each current segment, rebuilt at the end of layout with exactly segmentsUsed
     * slots.
     */
    int[] sizes = new int[0];
    /**
     * Last pixel of the last laid-out segment, or lastIndex when nothing was placed.
     */
    int lastRowStart;
    /**
     * Last pixel of the frozen band; equals lastIndex when no frozen cell is placed, and the
     * scrolling part starts one pixel after it.
     */
    int lastVisibleStart;
    /**
     * The frozen band covers hiddenCount indices from firstVisible; both are set by
     * setVisibleWindow.
     */
    int firstVisible;
    int hiddenCount;
    /**
     * Number of frozen-band segments at the front of segments.
     */
    int segmentCount;
    /**
     * savedOffset and contentStart both start at startOffset in layout; contentStart then grows by
     * the outline button room.
     */
    int savedOffset;
    int contentStart;
    int noteCount;
    int headerEnd;
    /**
     * Last pixel of the header area, computed by layout from contentStart and headerSize.
     */
    int lastIndex;
    /**
     * Last index fully inside the view or consumed as part of a hidden span; a cell cut off by
     * viewLimit is not counted.
     */
    int lastUnit;
    int maxIndex;
    /**
     * Last value computed by applyPendingRefresh.
     */
    int renderedEnd;
    /**
     * Highest index the layout may use; init sets it to maxIndex and setViewLimit replaces it.
     */
    int lastCount;
    /**
     * Lower bound for the first scrolled index, applied through getFirstVisible.
     */
    int scrollOffset;
    /**
     * First index requested for the scrolling part; layout moves it to a cell with content.
     */
    int targetIndex;
    int startOffset;
    /**
     * Pixel position where laying out stops; a cell reaching past it is the last one placed.
     */
    int viewLimit;
    int firstRowIndex;
    int lastRowIndex;
    int rangeStart;
    int rangeEnd;
    int segmentsUsed;
    /**
     * Set by retarget when the wanted index lies past lastUnit; layout then picks a target that
     * makes that index the last fully shown cell, and clears it.
     */
    boolean hidden;
    boolean layoutDirty;
    /**
     * When set, layout ignores the ceiling values from getCellStyles.
     */
    boolean fixedSize;
    /**
     * When set, layout stops at the first ceiling and takes no isLast flags from ceilings,
     * getFirstVisible does not push past the frozen band, and layout skips outline room and view
     * notification.
     */
    boolean frozen;
    boolean isRow;
    boolean needsRefresh;
    /**
     * When set, a cell cut off at viewLimit is dropped if another scrolling entry remains.
     */
    boolean autoFit;
    AxisLayout previous;
    SheetPainter owner;
    /**
     * Scratch storage reused by updateRange, setUnitAt, setRangeVisible and findUnitBoundary so
     * those calls allocate nothing.
     */
    private CellRange2 scratchRange;
    private int[] visibleBounds;
    private int[] unitScratch;
    private short[] offsetScratch;
    private int[] indexScratch;
    private short[] offsetScratch2;
    private int[] rangeScratch;

    AxisLayout() {
        scratchRange = new CellRange2();
        visibleBounds = new int[2];
        unitScratch = new int[1];
        offsetScratch = new short[1];
        indexScratch = new int[1];
        offsetScratch2 = new short[1];
        rangeScratch = new int[2];
    }

    /**
     * Copies another layout's state; its segments are copied entry by entry into this object's own
     * AxisEntry instances.
     */
    AxisLayout(AxisLayout axisLayout) {
        scratchRange = new CellRange2();
        visibleBounds = new int[2];
        unitScratch = new int[1];
        offsetScratch = new short[1];
        indexScratch = new int[1];
        offsetScratch2 = new short[1];
        rangeScratch = new int[2];
        copyFrom(axisLayout);
    }

    /**
     * Stores the index under position in unitScratch and the offset inside that cell in
     * offsetScratch; read back with getOffsetScratch and getUnitScratch.
     */
    void setUnitAt(int position, short scale) {
        computeUnits(position, unitScratch, offsetScratch, scale);
    }

    /**
     * Stores the pixel bounds of from..to in visibleBounds for getRangeStart and getRangeEnd.
     */
    void setRangeVisible(int from, int to, boolean scrollPart) {
        computeRange(from, to, visibleBounds, scrollPart);
    }

    /**
     * fixedSize, needsRefresh, sizes, previous, renderedEnd, contentStart, savedOffset and
     * noteCount are not copied.
     */
    void copyFrom(AxisLayout axisLayout) {
        headerEnd = axisLayout.headerEnd;
        lastIndex = axisLayout.lastIndex;
        lastVisibleStart = axisLayout.lastVisibleStart;
        lastRowStart = axisLayout.lastRowStart;
        startOffset = axisLayout.startOffset;
        viewLimit = axisLayout.viewLimit;
        firstVisible = axisLayout.firstVisible;
        hiddenCount = axisLayout.hiddenCount;
        segmentCount = axisLayout.segmentCount;
        firstRowIndex = axisLayout.firstRowIndex;
        lastRowIndex = axisLayout.lastRowIndex;
        targetIndex = axisLayout.targetIndex;
        segmentsUsed = axisLayout.segmentsUsed;
        maxIndex = axisLayout.maxIndex;
        lastUnit = axisLayout.lastUnit;
        scrollOffset = axisLayout.scrollOffset;
        lastCount = axisLayout.lastCount;
        owner = axisLayout.owner;
        copySegments(axisLayout.segments, axisLayout.segmentsUsed);
        isRow = axisLayout.isRow;
        layoutDirty = axisLayout.layoutDirty;
        hidden = axisLayout.hidden;
        frozen = axisLayout.frozen;
        autoFit = axisLayout.autoFit;
    }

    /**
     * Walks from the last entry down, so the first endUpdate call grows the array once to at least
     * count entries; entries past count keep their old values.
     */
    void copySegments(AxisEntry[] source, int count) {
        while (count-- > 0) {
            endUpdate(count).copyFrom(source[count]);
        }
    }

    /**
     * Returns the content-bearing index nearest start, after clamping index into
     * getFirstVisible()..lastCount. The step direction is fixed from the given index before
     * clamping: model.edgeIndex gets true when start is at or after it, so the search moves away
     * from index. If the search leaves the range, it scans from the crossed boundary toward index
     * instead, falling back to the clamped index when nothing there has content.
     */
    int findVisibleIndex(int index, int start) {
        int first = getFirstVisible();
        int step = start < index ? -1 : 1;
        if (index < first) {
            index = first;
        }
        else if (index > lastCount) {
            index = lastCount;
        }
        int current = start;
        final HeaderSizer model = getModel();
        while (true) {
            if (current < first) {
                for (int edge = first; edge < index; edge = model.edgeIndex(edge, true)) {
                    if (this.hasContent(edge)) {
                        return edge;
                    }
                }
                return index;
            }
            if (current > lastCount) {
                for (int edge = lastCount; edge > index; edge = model.edgeIndex(edge, false)) {
                    if (this.hasContent(edge)) {
                        return edge;
                    }
                }
                return index;
            }
            if (this.hasContent(current)) {
                return current;
            }
            current = model.edgeIndex(current, step > 0);
        }
    }

    /**
     * Returns entry position, growing the array first when needed: at least 12 entries, otherwise
     * 1.5 times the old length, never fewer than position+1; e.g. 12 entries and position 12 give
     * 18. Every new slot gets a fresh AxisEntry, so returned entries are never null.
     */
    AxisEntry endUpdate(int position) {
        final AxisEntry[] segments = this.segments;
        final int oldLength = (segments != null) ? segments.length : 0;
        if (position < oldLength) {
            return segments[position];
        }
        int length = oldLength;
        if (length < 12) {
            length = 12;
        }
        else {
            length += oldLength / 2;
        }
        if (length < position + 1) {
            length = position + 1;
        }
        final AxisEntry[] grown = new AxisEntry[length];
        if (oldLength > 0) {
            System.arraycopy(this.segments, 0, grown, 0, oldLength);
        }
        int fill = oldLength;
        while (fill < length) {
            grown[fill++] = new AxisEntry();
        }
        this.segments = grown;
        return this.segments[position];
    }

    /**
     * Index of the first scrolling segment when the scrolling part has any, else firstRowIndex.
     */
    int lastSegmentEnd() {
        if (this.segmentsUsed > this.segmentCount) {
            return this.segments[this.segmentCount].index;
        }
        return this.firstRowIndex;
    }

    int getLastSize() {
        return this.firstRowIndex;
    }

    int getLastUnit() {
        return this.lastUnit;
    }

    int getLastCount() {
        return this.lastRowIndex;
    }

    int getMaxIndex() {
        return this.lastCount;
    }

    /**
     * The earliest index the scrolling part may start at: scrollOffset, raised past the frozen
     * band when not frozen, then capped at lastCount. For firstVisible 0, hiddenCount 3 and
     * scrollOffset 1 the result is 3.
     */
    int getFirstVisible() {
        int scrollOffset = this.scrollOffset;
        if (!this.isFrozen() && this.hiddenCount != 0 && scrollOffset < this.firstVisible + this.hiddenCount) {
            scrollOffset = this.firstVisible + this.hiddenCount;
        }
        if (scrollOffset > this.lastCount) {
            scrollOffset = this.lastCount;
        }
        return scrollOffset;
    }

    /**
     * For a SheetImpl, the pageBreaks section for this axis, headerSection for rows and
     * footerSection for columns; otherwise a new HeaderFooterSection built from null on each call.
     * layout reads ceiling values from it.
     */
    HeaderFooterSection getCellStyles() {
        if (this.getSheet() instanceof SheetImpl) {
            final HeaderFooter pageBreaks = ((SheetImpl)this.getSheet()).pageBreaks;
            if (this.isRow) {
                return pageBreaks.headerSection;
            }
            return pageBreaks.footerSection;
        }
        else {
            return new HeaderFooterSection(null);
        }
    }

    /**
     * Maps a pixel position to the cell under it and the offset into that cell scaled to scale. It
     * starts at firstRowIndex with pos = lastVisibleStart, walks back while pos is past position
     * and forward while the cell ends at or before position; at index 0 it reports offset 0 and at
     * maxIndex offset scale.
     */
    void computeUnits(int position, int[] indexOut, short[] offsetOut, short scale) {
        int index = this.firstRowIndex;
        final HeaderSizer model = this.getModel();
        int size = model.sizeInPixels(index);
        int pos = this.lastVisibleStart;
        while (pos > position) {
            if (index == 0) {
                indexOut[0] = index;
                offsetOut[0] = 0;
                return;
            }
            size = model.sizeInPixels(--index);
            pos -= size;
        }
        while (pos + size <= position) {
            if (index == this.maxIndex) {
                indexOut[0] = index;
                offsetOut[0] = scale;
                return;
            }
            pos += size;
            ++index;
            size = model.sizeInPixels(index);
        }
        indexOut[0] = index;
        // Rounded scaled offset: pos 100, size 20, position 105 and scale 1000 give (5000+10)/20 =
        // 250. size is not zero here, since the forward loop stops only when pos+size > position ≥
        // pos.
        offsetOut[0] = (short)(((position - pos) * scale + size / 2) / size);
    }

    /**
     * Offset written by setUnitAt.
     */
    final short getUnitScratch() {
        return this.offsetScratch[0];
    }

    /**
     * Index written by setUnitAt.
     */
    final int getOffsetScratch() {
        return this.unitScratch[0];
    }

    /**
     * Searches the scrolling segments only and writes the matching index into cellLocator.row or
     * col by axis. With clampOutside, a miss maps to the cell before firstRowIndex (not below 0)
     * when position is at or before the frozen band's end, else to the cell after lastRowIndex
     * (not above lastCount). Returns false and leaves cellLocator alone only on a miss without
     * clampOutside.
     */
    boolean hitTestSegment(int position, CellLocator cellLocator, boolean clampOutside) {
        int index = 0;
        boolean found = false;
        int segment = this.segmentCount;
        while (segment != this.segmentsUsed) {
            if (position >= this.segments[segment].start && position <= this.segments[segment].end) {
                index = this.segments[segment].index;
                found = true;
                break;
            }
            ++segment;
        }
        if (!found && clampOutside) {
            if (position <= this.lastVisibleStart) {
                index = this.firstRowIndex - 1;
                if (index < 0) {
                    index = 0;
                }
            }
            else {
                index = this.lastRowIndex + 1;
                if (index > this.lastCount) {
                    index = this.lastCount;
                }
            }
            found = true;
        }
        if (found) {
            if (this.isRow) {
                cellLocator.row = index;
            }
            else {
                cellLocator.col = index;
            }
        }
        return found;
    }

    /**
     * Writes into bounds the first and last pixel of cells from..to, within the scrolling part
     * when scrollPart is set and the frozen band otherwise. Ends inside the shown cells come from
     * the segments; ends outside are extrapolated from the area edges using span sizes, so a range
     * may start before or end after the view.
     */
    void computeRange(int from, int to, int[] bounds, boolean scrollPart) {
        final HeaderSizer model = this.getModel();
        int areaStart = this.lastVisibleStart + 1;
        int areaEnd = this.lastRowStart;
        int firstSegment = this.segmentCount;
        int lastSegment = this.segmentsUsed - 1;
        int firstShown = this.firstRowIndex;
        int lastShown = this.lastRowIndex;
        int start = 0;
        int end = 0;
        if (!scrollPart) {
            areaStart = this.lastIndex + 1;
            areaEnd = this.lastVisibleStart;
            firstSegment = 0;
            lastSegment = this.segmentCount - 1;
            firstShown = this.firstVisible;
            lastShown = ((lastSegment >= 0) ? this.segments[lastSegment].index : firstShown);
        }
        boolean endKnown = false;
        int segment = firstSegment;
        if (from < firstShown) {
            // Walk back from the first shown cell, span by span.
            start = areaStart;
            int index = firstShown - 1;
            // When to also lies before the shown cells, the walk first passes to+1..firstShown-1
            // to place end, then continues down to from. For areaStart 100, firstShown 10,
            // 20-pixel cells, from 5 and to 7: cells 8 and 9 give end 59, and cells 5 to 7 give
            // start 0.
            if (index >= to) {
                int spanStart;
                for (; index > to; index = spanStart - 1) {
                    // getInfo(index).index is taken as the first index of the span sharing index's
                    // size, clamped so the multiplied run stays within the range.
                    spanStart = model.getInfo(index).index;
                    if (spanStart < to + 1) {
                        spanStart = to + 1;
                    }
                    start -= model.sizeInPixels(index) * (index - spanStart + 1);
                }
                end = start - 1;
                endKnown = true;
            }
            int spanStart;
            for (; index >= from; index = spanStart - 1) {
                spanStart = model.getInfo(index).index;
                if (spanStart < from) {
                    spanStart = from;
                }
                start -= model.sizeInPixels(index) * (index - spanStart + 1);
            }
        }
        else if (from <= lastShown) {
            // from is at or before the last shown cell here; the first segment whose index is at
            // least from gives start, so a hidden from takes the next shown cell's start.
            while (from > this.segments[segment].index) {
                ++segment;
            }
            start = this.segments[segment].start;
        }
        if (!endKnown) {
            if (to > lastShown) {
                // Walk forward from the last shown cell, span by span.
                end = areaEnd;
                int index = lastShown + 1;
                // When from is also past the shown cells, cells lastShown+1..from-1 are summed
                // first to place start.
                if (index <= from) {
                    int spanEnd;
                    for (; index < from; index = spanEnd + 1) {
                        // getInfo(index).rowNumber is taken as the last index of the span, clamped
                        // to the range end.
                        spanEnd = model.getInfo(index).rowNumber;
                        if (spanEnd > from - 1) {
                            spanEnd = from - 1;
                        }
                        end += model.sizeInPixels(index) * (spanEnd - index + 1);
                    }
                    start = end + 1;
                }
                int spanEnd;
                for (; index <= to; index = spanEnd + 1) {
                    spanEnd = model.getInfo(index).rowNumber;
                    if (spanEnd > to) {
                        spanEnd = to;
                    }
                    end += model.sizeInPixels(index) * (spanEnd - index + 1);
                }
            }
            else {
                // Advances to the last segment whose index is not past to.
                while (segment < lastSegment && to >= this.segments[segment + 1].index) {
                    ++segment;
                }
                // If from and to are both hidden cells before the same segment, start is that
                // segment's start s and end is s-1, an empty range.
                end = ((to == this.segments[segment].index) ? this.segments[segment].end : (this.segments[segment].start - 1));
            }
        }
        bounds[0] = start;
        bounds[1] = end;
    }

    final int getRangeStart() {
        return this.visibleBounds[0];
    }

    final int getRangeEnd() {
        return this.visibleBounds[1];
    }

    /**
     * Sets rangeStart and rangeEnd to pixel edges for cells from..to: one pixel inside shown
     * segments, or two pixels beyond the area when the range reaches past it. Returns false,
     * leaving them unchanged, when checkRange finds the part empty or the range neither
     * overlapping nor adjacent. The full range 0..maxIndex always yields 0..lastRowStart-1.
     */
    boolean updateRange(final int from, final int to, final boolean scrollPart) {
        if (from == 0 && to == this.maxIndex) {
            this.rangeStart = 0;
            this.rangeEnd = this.lastRowStart - 1;
        }
        else {
            if (!this.checkRange(this.scratchRange, from, to, scrollPart)) {
                return false;
            }
            // A range only adjacent to the shown cells collapses to a single position two pixels
            // before the area or after it.
            if (from > this.scratchRange.lastIndex || to < this.scratchRange.firstIndex) {
                if (to == this.scratchRange.firstIndex - 1) {
                    this.rangeStart = this.scratchRange.start - 2;
                    this.rangeEnd = this.scratchRange.start - 2;
                }
                else {
                    this.rangeStart = this.scratchRange.end + 2;
                    this.rangeEnd = this.scratchRange.end + 2;
                }
            }
            else {
                int segment = this.scratchRange.firstSegment;
                if (from >= this.scratchRange.firstIndex) {
                    while (from > this.segments[segment].index) {
                        ++segment;
                    }
                    this.rangeStart = this.segments[segment].start + 1;
                }
                else {
                    this.rangeStart = this.scratchRange.start - 2;
                }
                if (to <= this.scratchRange.lastIndex) {
                    while (to > this.segments[segment].index) {
                        ++segment;
                    }
                    // A hidden to steps back to the preceding shown cell's segment.
                    if (to < this.segments[segment].index) {
                        --segment;
                    }
                    this.rangeEnd = this.segments[segment].end - 1;
                }
                else {
                    // Past the shown cells: one pixel inside the area end when the area stops
                    // short of viewLimit, else two pixels beyond it.
                    this.rangeEnd = this.scratchRange.end + ((this.scratchRange.end < this.viewLimit) ? -1 : 2);
                }
            }
        }
        return true;
    }

    Sheet getSheet() {
        return this.owner.sheet;
    }

    HeaderSizer getModel() {
        if (this.isRow) {
            return this.owner.rowSpans;
        }
        return this.owner.colSpans;
    }

    /**
     * Fills cellRange2 with the part's segment span, first and last shown index and pixel area.
     * Returns false when the part has no segments or from..to ends more than one index before the
     * first shown index or starts more than one after the last; e.g. shown 10..20 accepts from 21
     * but not 22.
     */
    boolean checkRange(final CellRange2 cellRange2, final int from, final int to, final boolean scrollPart) {
        if (scrollPart) {
            cellRange2.firstSegment = this.segmentCount;
            cellRange2.lastSegment = this.segmentsUsed - 1;
            if (cellRange2.firstSegment > cellRange2.lastSegment) {
                return false;
            }
            cellRange2.lastIndex = this.segments[cellRange2.lastSegment].index;
            if (from - 1 > cellRange2.lastIndex) {
                return false;
            }
            cellRange2.firstIndex = this.segments[this.segmentCount].index;
            if (to + 1 < cellRange2.firstIndex) {
                return false;
            }
            cellRange2.start = this.lastVisibleStart + 1;
            cellRange2.end = this.lastRowStart;
        }
        else {
            cellRange2.firstSegment = 0;
            cellRange2.lastSegment = this.segmentCount - 1;
            if (cellRange2.firstSegment > cellRange2.lastSegment) {
                return false;
            }
            cellRange2.lastIndex = this.segments[cellRange2.lastSegment].index;
            if (from - 1 > cellRange2.lastIndex) {
                return false;
            }
            cellRange2.firstIndex = this.segments[0].index;
            if (to + 1 < cellRange2.firstIndex) {
                return false;
            }
            cellRange2.start = this.lastIndex + 1;
            cellRange2.end = this.lastVisibleStart;
        }
        return true;
    }

    /**
     * Must run before layout, since getModel and getSheet read owner; both flags are set so the
     * first layout and refresh happen.
     */
    void init(final SheetPainter owner, final boolean isRow, final boolean frozen, final int maxIndex, final boolean autoFit) {
        this.owner = owner;
        this.isRow = isRow;
        this.frozen = frozen;
        this.maxIndex = maxIndex;
        this.lastCount = maxIndex;
        this.layoutDirty = true;
        this.needsRefresh = true;
        this.autoFit = autoFit;
    }

    /**
     * With no layout pending, re-targets the current first index so the next layout rebuilds in
     * place; a pending target is kept.
     */
    void refreshIfNeeded() {
        if (!this.isLayoutPending()) {
            this.setTarget(this.firstRowIndex);
        }
    }

    boolean isFrozen() {
        return this.frozen;
    }

    /**
     * A size of zero pixels counts as hidden.
     */
    boolean hasContent(final int index) {
        final int sizeInPixels = this.getModel().sizeInPixels(index);
        boolean visible = true;
        if (sizeInPixels == 0) {
            visible = false;
        }
        return visible;
    }

    /**
     * to is left out when toOffset is 0 and to > from, as the position then sits at the very start
     * of to; e.g. from 3, to 5 with offset 0 checks 3 and 4.
     */
    boolean hasContentInRange(int from, final short fromOffset, int to, final short toOffset) {
        if (toOffset == 0 && to > from) {
            --to;
        }
        while (from <= to) {
            if (this.hasContent(from)) {
                return true;
            }
            ++from;
        }
        return false;
    }

    /**
     * Rebuilds the segments in order: header room, the frozen band, an optional pass that resolves
     * a scroll-to-end target, then the scrolling part until viewLimit or lastCount, and finally
     * sizes and outline data. It clears layoutDirty and marks the view and owner for update.
     */
    void layout() {
        SpanList2 segmentOutline = null;
        this.noteCount = 0;
        this.savedOffset = (this.contentStart = this.startOffset);
        final HeaderSizer model = this.getModel();
        if (!this.isFrozen() && this.owner.view != null) {
            if (this.owner.view.getViewInfoLazy().isShowOutlines()) {
                final Sheet sheet = this.getSheet();
                if (sheet instanceof SheetImpl) {
                    final SheetImpl sheetImpl = (SheetImpl)sheet;
                    SpanList2 headerOutline;
                    // headerOutline is the other axis's outline and decides the header room;
                    // segmentOutline is this axis's own, used at the end to tag entries.
                    if (this.isRow) {
                        headerOutline = sheetImpl.colInfo;
                        segmentOutline = sheetImpl.rowInfo;
                    }
                    else {
                        headerOutline = sheetImpl.rowInfo;
                        segmentOutline = sheetImpl.colInfo;
                    }
                    // Room for the outline level buttons in the header.
                    this.noteCount = headerOutline.maxLevel;
                    if (this.noteCount > 0) {
                        // With maxLevel 2, noteCount becomes 3 and the content moves by 4 + 13*3 =
                        // 43 pixels.
                        this.contentStart += 4 + 13 * ++this.noteCount;
                    }
                    if (segmentOutline.maxLevel == 0) {
                        segmentOutline = null;
                    }
                }
            }
        }
        this.headerEnd = this.contentStart;
        // lastIndex and lastVisibleStart both start at the header's last pixel; lastVisibleStart
        // then grows with each frozen cell.
        this.lastVisibleStart = this.headerEnd + model.headerSize() - 1;
        this.lastIndex = this.lastVisibleStart;
        this.segmentsUsed = 0;
        final int first = this.getFirstVisible();
        // The scrolling part never starts before getFirstVisible.
        if (this.targetIndex < first) {
            this.targetIndex = first;
        }
        if (this.hiddenCount != 0) {
            // Frozen cells stop before targetIndex so no index is placed twice.
            int lastFrozen = this.firstVisible + this.hiddenCount - 1;
            if (this.targetIndex <= lastFrozen) {
                lastFrozen = this.targetIndex - 1;
            }
            int position = this.lastIndex + 1;
            int i = this.firstVisible;
            while (i <= lastFrozen) {
                final int sizeInPixels = model.sizeInPixels(i);
                if (sizeInPixels != 0) {
                    final AxisEntry entry = this.endUpdate(this.segmentsUsed);
                    entry.start = position;
                    entry.end = position + sizeInPixels - 1;
                    this.lastRowIndex = i;
                    entry.index = i;
                    entry.isLast = false;
                    this.lastVisibleStart += sizeInPixels;
                    ++this.segmentsUsed;
                    if ((position += sizeInPixels) >= this.viewLimit) {
                        break;
                    }
                }
                ++i;
            }
            if (this.segmentsUsed != 0) {
                // The last frozen entry is flagged isLast.
                this.endUpdate(this.segmentsUsed - 1).isLast = true;
            }
        }
        // Entries placed so far form the frozen band.
        this.segmentCount = this.segmentsUsed;
        // Scrolled past the end: pick the target so that the last cells fill the view.
        boolean scrollToEnd = this.hidden;
    outer:
        while (scrollToEnd) {
            scrollToEnd = false;
            int position = this.lastVisibleStart + 1;
            int index = this.findVisibleIndex(this.getLastUnit(), this.targetIndex);
            int newTarget = index;
            int fitted = 0;
            // Walks back from the content cell nearest targetIndex, keeping each cell that still
            // fits: with the scrolling part from pixel 20, viewLimit 100, 20-pixel cells and
            // target 10, cells 10, 9, 8 and 7 fit (ending at 100) and 6 does not, so the target
            // becomes 7.
            while (true) {
                final int sizeInPixels = model.sizeInPixels(index);
            scan:
                {
                    if (sizeInPixels != 0) {
                        if ((position += sizeInPixels) > this.viewLimit) {
                            break scan;
                        }
                        newTarget = index;
                        fitted++;
                    }
                    // index is compared before the decrement, so first itself is still tried.
                    if (index-- > first) {
                        continue;
                    }
                }
                this.hidden = scrollToEnd;
                if (!scrollToEnd) {
                    this.targetIndex = newTarget;
                    this.layoutDirty = true;
                    break;
                }
                continue outer;
            }
            break;
        }
        int used;
        boolean repeat;
        do {
            repeat = false;
            final HeaderFooterSection styles = this.getCellStyles();
            int position = this.lastVisibleStart + 1;
            // The first index is the content cell nearest targetIndex, searched away from the old
            // firstRowIndex.
            int index = this.findVisibleIndex(this.firstRowIndex, this.targetIndex);
            used = this.segmentsUsed;
            this.lastUnit = index;
            this.lastRowIndex = index;
            this.firstRowIndex = index;
            // Masking clears the sign bit, so a result of -1 becomes Integer.MAX_VALUE.
            int ceiling = this.fixedSize ? Integer.MAX_VALUE : (styles.ceiling(index + 1) & Integer.MAX_VALUE);
            boolean isLast = false;
            while (true) {
                final int sizeInPixels = model.sizeInPixels(index);
                // The entry whose index+1 equals the ceiling is flagged isLast, unless frozen.
                if (ceiling == index + 1 && !this.frozen) {
                    isLast = true;
                }
                if (sizeInPixels != 0) {
                    final AxisEntry entry = this.endUpdate(used);
                    entry.start = position;
                    entry.end = position + sizeInPixels - 1;
                    this.lastRowIndex = index;
                    entry.index = index;
                    entry.isLast = isLast;
                    isLast = false;
                    ++used;
                    if ((position += sizeInPixels) >= this.viewLimit) {
                        // A cell ending exactly at viewLimit is fully shown and counts in
                        // lastUnit; a cut-off cell leaves lastUnit at the previous index.
                        if (position == this.viewLimit) {
                            this.lastUnit = index;
                            break;
                        }
                        if (this.autoFit && used > this.segmentCount + 1) {
                            --used;
                            this.lastRowIndex = this.endUpdate(used - 1).index;
                        }
                        break;
                    }
                }
                else {
                    // Skip the rest of a hidden span.
                    int spanEnd = model.getInfo(index).rowNumber;
                    // Capped at lastCount-1 so that, after the increment below, the cell at
                    // lastCount is still examined.
                    if (spanEnd >= this.lastCount) {
                        spanEnd = this.lastCount - 1;
                    }
                    if (spanEnd > index) {
                        index = spanEnd;
                        // A skipped span reaching the ceiling flags the next placed entry as
                        // isLast.
                        if (index >= ceiling) {
                            isLast = true;
                        }
                    }
                }
                this.lastUnit = index;
                ++index;
                // Past lastCount, the last scrolling entry is flagged isLast unless frozen, and
                // the pass ends.
                if (index - 1 >= this.lastCount) {
                    if (!this.frozen && used > this.segmentCount) {
                        this.endUpdate(used - 1).isLast = true;
                    }
                    break;
                }
                if (index < ceiling) {
                    continue;
                }
                // A frozen layout stops at its first ceiling; otherwise the next ceiling is
                // fetched.
                if (this.frozen) {
                    break;
                }
                ceiling = styles.ceiling(index + 1) & Integer.MAX_VALUE;
            }
        } while (repeat);
        this.layoutDirty = false;
        this.segmentsUsed = used;
        this.lastRowStart = ((this.segmentsUsed != 0) ? this.endUpdate(this.segmentsUsed - 1).end : this.lastIndex);
        if (!this.isFrozen() && this.owner.view != null) {
            this.owner.view.needsLayoutUpdate = true;
            this.owner.view.invalidateView();
        }
        this.owner.layoutDirty = true;
        // sizes is reallocated only when the count changes, then filled from the back with each
        // entry's index.
        if (this.sizes.length != used) {
            this.sizes = new int[used];
        }
        while (used-- > 0) {
            this.sizes[used] = this.segments[used].index;
            if (segmentOutline != null) {
                this.segments[used].level = segmentOutline.getLevel(this.sizes[used]);
                this.segments[used].outlineState = segmentOutline.getOutlineState(this.sizes[used]);
            }
        }
    }

    void setTarget(int targetIndex) {
        this.targetIndex = targetIndex;
        this.layoutDirty = true;
    }

    /**
     * Also true while a scroll-to-end target waits in hidden.
     */
    boolean isLayoutPending() {
        return this.layoutDirty || this.hidden;
    }

    /**
     * Returns the cell edge nearest position in the scrolling part: the pixel before the cell when
     * the offset is under half of scale, else the cell's last pixel; e.g. with scale 100, an
     * offset of 30 picks start-1.
     */
    int findUnitBoundary(int position, short scale) {
        this.computeUnits(position, this.indexScratch, this.offsetScratch2, scale);
        this.computeRange(this.indexScratch[0], this.indexScratch[0], this.rangeScratch, true);
        if (this.offsetScratch2[0] < scale / 2) {
            return this.rangeScratch[0] - 1;
        }
        return this.rangeScratch[1];
    }

    /**
     * Copies the current layout into previous, relays out and compares. Returns true only when old
     * and new index ranges overlap and the first index moved; shift[0] then holds the pixel
     * distance the kept content moves. dirtyRange always gets lastVisibleStart+1 through two past
     * the larger old or new lastRowStart, capped at viewLimit.
     */
    boolean computeChange(final int[] shift, final int[] dirtyRange) {
        if (this.previous != null) {
            this.previous.copyFrom(this);
        }
        else {
            this.previous = new AxisLayout(this);
        }
        this.layout();
        boolean changed = false;
        if (this.previous.firstRowIndex <= this.getLastUnit() && this.previous.getLastUnit() >= this.firstRowIndex) {
            if (this.firstRowIndex < this.previous.firstRowIndex) {
                // Scrolled back: the shift is where the old first cell now starts. With
                // lastVisibleStart 19, 20-pixel cells, new first 8 and old first 10, cell 9 ends
                // at 59, so the shift is 40.
                int i = this.segmentCount;
                while (this.segments[i].index < this.previous.firstRowIndex) {
                    ++i;
                }
                if (i > this.segmentCount) {
                    shift[0] = this.segments[i - 1].end - this.lastVisibleStart;
                }
                changed = true;
            }
            else if (this.firstRowIndex > this.previous.firstRowIndex) {
                // Scrolled forward: the shift is the new end of the last cell not past the old
                // last index, minus the old last segment's end.
                int j = this.segmentsUsed - 1;
                while (this.segments[j].index > this.previous.lastRowIndex) {
                    --j;
                }
                shift[0] = this.segments[j].end - this.previous.segments[this.previous.segmentsUsed - 1].end;
                changed = true;
            }
        }
        dirtyRange[0] = this.lastVisibleStart + 1;
        dirtyRange[1] = ((this.lastRowStart > this.previous.lastRowStart) ? this.lastRowStart : this.previous.lastRowStart) + 2;
        if (dirtyRange[1] > this.viewLimit) {
            dirtyRange[1] = this.viewLimit;
        }
        return changed;
    }

    /**
     * When the band is removed, the scrolling part is retargeted to the band's former first cell.
     */
    void setVisibleWindow(final int firstVisible, final int hiddenCount) {
        if (this.hiddenCount > 0 && hiddenCount == 0) {
            this.setTarget(this.firstVisible);
        }
        this.firstVisible = firstVisible;
        this.hiddenCount = hiddenCount;
        this.refreshIfNeeded();
    }

    /**
     * Sets lastCount and schedules a relayout at the current first index.
     */
    void setViewLimit(final int lastCount) {
        this.lastCount = lastCount;
        this.refreshIfNeeded();
    }

    /**
     * getFirstVisible applies the new scrollOffset at the next layout.
     */
    void setScrollOffset(final int scrollOffset) {
        this.scrollOffset = scrollOffset;
        this.refreshIfNeeded();
    }

    /**
     * Returns true when index lies outside firstRowIndex..lastUnit: before it, index becomes the
     * first cell; after it, hidden makes layout end the view on index.
     */
    boolean retarget(final int index) {
        boolean changed;
        if (index < this.firstRowIndex) {
            this.layoutDirty = true;
            this.targetIndex = index;
            changed = true;
        }
        else if (index > this.getLastUnit()) {
            this.hidden = true;
            this.targetIndex = index;
            changed = true;
        }
        else {
            changed = false;
        }
        return changed;
    }

    /**
     * Runs once per needsRefresh. With scrolling held to the last row/column (scrollToLastRC), it finds the lowest index whose cells
     * through lastCount fit after the frozen band. The view is invalidated only when that value
     * changes.
     */
    void applyPendingRefresh() {
        if (this.needsRefresh) {
            this.needsRefresh = false;
            // Without scrollToLastRC the value stays lastCount.
            int lastFitting = this.lastCount;
            if (this.owner.host.scrollToLastRC) {
                int index = lastFitting;
                int position = this.lastVisibleStart + 1;
                int fitted = 0;
                final HeaderSizer model = this.getModel();
                // index-- != 0 stops after index 0 has been tried.
                do {
                    final int sizeInPixels = model.sizeInPixels(index);
                    if (sizeInPixels != 0) {
                        if ((position += sizeInPixels) > this.viewLimit) {
                            break;
                        }
                        lastFitting = index;
                        fitted++;
                    }
                } while (index-- != 0);
            }
            if (this.renderedEnd != lastFitting) {
                this.owner.view.invalidateView();
                this.renderedEnd = lastFitting;
            }
        }
    }
}
