/*
 * Shared base for an axis laid out inside a plot. It holds the bound axis model, a list of label
 * rectangles, four child series for marks and lines, and a title, and it supplies the geometry
 * helpers that subclasses use. PlotLayout drives the order: bind attaches the model, refresh
 * derives the orientation and visibility flags, prepare sets the font and label step, layoutItems
 * positions everything, and the paint methods draw or hit-test. A null canvas means hit testing
 * against the tracker; otherwise the methods draw.
 */
package com.elrevia.chart;

import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.CellValue2;
import com.elrevia.paint.Rect;
import com.elrevia.paint.RectRegion;
import com.elrevia.util.F1Exception;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.ResettableCharBuffer;

abstract class LayoutElement extends ObjArrayList implements ChartItem {
    Axis data;
    /**
     * Label source taken from the axis title format in bind; it also supplies isAttached and the
     * label step.
     */
    ElementProperties values;
    /**
     * The axis line stored as a degenerate rectangle: zero width when vertical, zero height when
     * horizontal. PlotLayout sets it in placeAt and setExtent.
     */
    HitRect bounds;
    ChartItemView chartContext;
    PlotLayout plot;

    /**
     * fillStyle and lineStyle are short marks aligned at the axis line. startMarker and endMarker
     * are lines across the partner's span, linked with the second flag set.
     */
    SeriesItem fillStyle;
    SeriesItem lineStyle;
    SeriesItem startMarker;
    SeriesItem endMarker;

    TitleLayout titleItem;

    boolean isVisible;
    /**
     * Derived in refresh. isReversed moves labels and title to the other side; isAttached makes
     * positions count from the opposite end of the axis.
     */
    boolean isVertical;
    boolean isReversed;
    boolean isAttached;
    boolean hasItems;
    /**
     * Label step from prepare: paintLabels formats item idx * itemStride into label box idx.
     */
    int itemStride;

    LayoutElement(ChartItemView chartContext, PlotLayout plot) {
        this.chartContext = chartContext;
        this.plot = plot;

        this.bounds = new HitRect();

        this.fillStyle = new SeriesItem(this.chartContext);
        this.fillStyle.linkTo(this, false);
        this.lineStyle = new SeriesItem(this.chartContext);
        this.lineStyle.linkTo(this, false);

        this.startMarker = new SeriesItem(this.chartContext, 15, (short)7, false, true);
        this.startMarker.linkTo(this, true);
        this.endMarker   = new SeriesItem(this.chartContext, 16, (short)8, false, true);
        this.endMarker.linkTo(this, true);

        this.titleItem = new TitleLayout(this);
    }

    /**
     * Label boxes count only when the axis is visible and has labels. The title counts whenever
     * its own rule shows it.
     */
    void paintItems(Bounds2 target) {

        if(this.isVisible && this.hasItems) {
            for(int idx = super.size; idx --> 0;) {
                target.union(getItemAt(idx));
            }
        }
        if(this.titleItem.isVisible()) {
            target.union(this.titleItem);
        }
    }

    /**
     * In hit mode, a tracker in mode zero simply tries this element. Otherwise a point on the axis
     * line makes it pending, and any other point is passed on to the two short-mark series. In
     * draw mode, the axis line is drawn before those marks, so the marks paint over it.
     */
    void paintSelection(Canvas canvas, HoverTracker tracker) {
        if(canvas == null) { // Hit mode
            if(tracker.isModeZero()) {
                tracker.tryHit(this);
            }
            else if(this.isVisible) {
                if(this.bounds.contains(tracker)) {
                    tracker.setPending(this);
                }
                else {
                    this.fillStyle.paint(canvas, tracker);
                    this.lineStyle.paint(canvas, tracker);
                }
            }
        }
        else {
            if(this.isVisible) {
                canvas.setPen(this.data.getBorderFormat());

                this.bounds.draw(canvas);

                this.fillStyle.paint(canvas, tracker);
                this.lineStyle.paint(canvas, tracker);
            }
        }
    }

    void paintMarkers(Canvas canvas, HoverTracker tracker) {
        this.startMarker.paint(canvas, tracker);
        this.endMarker.paint(canvas, tracker);
    }

    /**
     * Hit testing stops at the first label box that holds the anchor. Drawing uses the scale's
     * fill and marker format for every box. The title is handled after the labels in both modes.
     */
    void paintLabels(Canvas canvas, HoverTracker tracker) {
        if(canvas == null) { // Hit mode
            if(!tracker.isModeZero()
                && this.isVisible
                && this.hasItems) {

                for(int idx = super.size; idx --> 0;) {
                    if(getItemAt(idx).contains(tracker.anchorX, tracker.anchorY)) {
                        tracker.setPending(this);
                        return;
                    }
                }
            }
        }
        else {
            if(this.isVisible && this.hasItems) {
                PlotArea plotArea = this.data.getScale();

                this.chartContext.applyFill(canvas, plotArea);

                ResettableCharBuffer clipBuffer = this.chartContext
                    .getClipBuffer();

                CellValue2 style = plotArea.getMarkerFormat();

                for(int idx = 0; idx < super.size; idx ++) {
                    ChartItemView.drawCell(canvas, this.values.formatItem(idx * this.itemStride, clipBuffer),
                                   getItemAt(idx), style);
                }
            }
        }
        this.titleItem.dispatchEvent(canvas, tracker);
    }

    public void getCellPosition(int[] out) {
        out[0] = this.data.getAxisType();
        out[1] = this.data.getAxisIndex();
    }

    /**
     * The primary pairs with the secondary; every other element, the tertiary included, pairs with
     * the primary.
     */
    LayoutElement getPartner() {
        return this.plot.getOther(this);
    }

    HitRect getPartnerRect() {
        return getPartner().bounds;
    }

    /**
     * Room needed across the axis: the labels' largest size across it plus insetX36 when labels
     * are on, the mark extent, and the title. An invisible axis still counts its title, which has
     * its own visibility rule.
     */
    int measureExtent(Canvas canvas) {
        int size = 0;

        if(this.isVisible) {
            if(this.hasItems) {
                size += measureSpan(canvas, !this.isVertical)
                      + this.chartContext.insetX36;
            }
            size += measureLabels(canvas);
        }
        size += this.titleItem.measureExtra(canvas);

        return size;
    }

    /**
     * Returns null for an index at or past size.
     */
    Rect getItemAt(int index) {
        return (Rect)(index >= super.size ? null : super.items[index]);
    }
    int getLength() {
        if(this.isVertical) {
            return this.bounds.bottom - this.bounds.top;
        }
        else {
            return this.bounds.right - this.bounds.left;
        }
    }

    abstract int measureSpan(Canvas canvas, boolean resetText);
    abstract int measureLabels(Canvas canvas);

    abstract int getPadding();

    abstract int getDefaultSize();
    abstract int toPosition(double value);

    public Format getFormat() {
        return this.data.toFormat();
    }

    public Object getValue() {
        return this.data;
    }

    public abstract String getText();

    public short getType()               { return 5; }

    public void fillBuffer(RectRegion output) {
        ChartItemView.markRect(output,
            this.bounds.left,
            this.bounds.top,
            this.bounds.right,
            this.bounds.bottom,
            true, true);
    }

    /**
     * Mark extent outside the axis line. It is 0 for modes 0 and 1, half the scaled size for the
     * centred mode 3, and the full size otherwise; in alignRect, mode 1 extends to the side
     * opposite mode 2.
     */
    int measureSymbol(Canvas canvas, SizeSpec symbol) {
        switch(symbol.getMode()) {
        case 0:
        case 1:
            return 0;
        case 3:
            return canvas.scaleX(symbol.getValue() / 2);
        default:
            return canvas.scaleX(symbol.getValue());
        }
    }
    /**
     * Needs bind first. The primary is hidden unless the secondary's axis reports isCrossing.
     * isVertical is true when "type is not 0" equals isLinked, so type 0 with isLinked false gives
     * true.
     */
    void refresh() {
        this.isVisible = this.data.isVisible();
        if(this.isVisible && this == this.plot.primaryItem) {
            this.isVisible = this.plot.secondaryItem
                .data.isCrossing();
        }
        this.hasItems  = this.data.getLabelSettings().getUnit() != 0;
        this.isVertical= (this.data.getAxisType() != 0) == this.chartContext.getStyleCache().isLinked();
        this.isReversed= this.plot.isFirstSide(this);
        this.isAttached= this.values.isReversed();
    }
    /**
     * Subclasses call this first, so label measuring uses the font set here.
     */
    void prepare(Canvas canvas) {
        canvas.setFont(this.data.getScale().getFillFormat());
        this.itemStride = this.values.getLabelStep();
    }
    // True when any two neighbouring items intersect.
    boolean isOrdered() {
        // Pairs are walked from the end. With fewer than two items the body never runs and the
        // result is false.
        for(int idx = super.size - 1; idx --> 0;) {
            if(getItemAt(idx).intersects(getItemAt(idx + 1))) {
                return true;
            }
        }
        return false;
    }
    public boolean isActive() {
        return this.isVisible;
    }
    abstract void layoutItems(Canvas canvas);

    /**
     * Builds a line across source at position: horizontal for a vertical axis, vertical otherwise.
     */
    void fillRect(HitRect output, HitRect source, int position) {

        int x1;
        int x2;
        int y1;
        int y2;

        if(this.isVertical) {
            x1 = source.left;
            x2 = source.right;
            y1 = y2 = position;
        }
        else {
            x1 = x2 = position;
            y1 = source.top;
            y2 = source.bottom;
        }
        output.set(x1, y1, x2, y2);
    }

    /**
     * With auto-rotate, a vertical axis always uses rotation 0. A horizontal axis reruns
     * paintFrame at each angle, so every overlap check sees boxes measured at the current angle.
     * It stops at 90 even if labels still overlap.
     */
    void paintContent(Canvas canvas) {
        PlotArea plotArea = this.data.getScale();
        canvas.setFont(plotArea.getFillFormat());
        CellValue2 style = plotArea.getMarkerFormat();

        if(style.isAutoRotate()) {
            if(this.isVertical) {
                style.setRotation(0);
                paintFrame(canvas, style);
                return;
            }
            // Step the rotation by 45 up to 90 while neighbouring labels still overlap.
            int angle = 0;
            while(true) {
                style.setRotation(angle);
                paintFrame(canvas, style);
                if(angle == 90) {
                    return;
                }
                if(!isOrdered()) {
                    return;
                }
                angle += 45;
            }
        }
        paintFrame(canvas, style);
    }

    abstract void paintFrame(Canvas canvas, CellValue2 style);

    /**
     * Builds a mark at position, starting from the axis line. Modes 1 and 2 extend by size to
     * opposite sides, swapped when reversed; mode 3 is centred; any other mode leaves a
     * zero-length mark. Example: vertical axis, left 50, mode 3, size 8 gives x 46 to 54.
     */
    void alignRect(HitRect output, int size, int alignment, int position) {
        int x1;
        int x2;
        int y1;
        int y2;

        if(this.isVertical) {
            x1 = x2 =  this.bounds.left;
            y2 = y1 = position;

            switch(alignment) {
            case 1:
                if(this.isReversed) {
                    x1 -= size;
                }
                else {
                    x2 += size;
                }
                break;
            case 2:
                if(this.isReversed) {
                    x2 += size;
                }
                else {
                    x1 -= size;
                }
                break;
            case 3:
                {
                    int offset = size / 2;

                    x1 -= offset;
                    x2 += offset;
                }
                break;
            }
        }
        else {
            x2 = x1 = position;
            y2 = y1 = this.bounds.top;

            switch(alignment) {
            case 1:
                if(this.isReversed) {
                    y2 += size;
                }
                else {
                    y1 -= size;
                }
                break;
            case 2:
                if(this.isReversed) {
                    y1 -= size;
                }
                else {
                    y2 += size;
                }
                break;
            case 3:
                {
                    int offset = size / 2;

                    y1 -= offset;
                    y2 += offset;
                }
                break;
            }
        }
        output.set(x1, y1, x2, y2);
    }

    /**
     * Must run before refresh. Both short-mark series take their style from the axis itself.
     */
    void bind(Axis axis) {
        this.data = axis;
        this.values = (ElementProperties)axis.getTitleFormat();
        this.startMarker.setStyle(this.data.getOwnerFormat());
        this.fillStyle.setStyle(this.data);
        this.endMarker.setStyle(this.data.getTickFormat());
        this.lineStyle.setStyle(this.data);
    }
    /**
     * Only slots from the old size upward get new rectangles. Existing ones are reused, and an
     * unchanged count does nothing.
     */
    void resizeItems(int count, boolean align) {
        int oldCount;
        
        if((oldCount = super.size) != count) {
            resize(count, align);
            for(int idx = oldCount; idx < count; idx ++) {
                Rect item  = new Rect();

                super.items[idx] = item;
            }
        }
    }
    public void applyFormat(Format format) throws F1Exception {
        this.data.applyFormat(format);
    }
}
