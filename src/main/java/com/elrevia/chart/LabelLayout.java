/*
 * Lays out one value axis. It picks how many major ticks fit the axis length and sizes the label
 * boxes and child mark series to match. It maps axis values to pixel positions clamped to the
 * bounds, then places tick marks, grid lines and labels at those positions. prepare must run
 * before layoutItems, because layoutItems walks the child counts that prepare sets after fitItems
 * has fixed the ticks. Label text is formatted into the chart view's shared clip buffer and
 * measured into its shared draw rect, so each label is measured right after it is formatted.
 */
package com.elrevia.chart;

import com.elrevia.paint.Canvas;
import com.elrevia.paint.CellValue2;
import com.elrevia.paint.Rect;
import com.elrevia.util.DoubleList;
import com.elrevia.util.ResettableCharBuffer;

class LabelLayout extends LayoutElement {
    LabelLayout(ChartItemView chartContext, PlotLayout plot) {
        super(chartContext, plot);
    }

    /**
     * A value axis always holds an AxisScale.
     */
    private AxisScale getScale() {
        return (AxisScale)this.values;
    }

    /**
     * For an automatic linear scale, the first estimate is the axis length divided by 1.5 times
     * the largest label span along the axis, clamped to 1..10. It is then lowered one step at a
     * time until the labels fit. Any other scale is only refreshed. Example: length 400 and span
     * 40 give 400 / 60 = 6 ticks to start.
     */
    private void fitItems(Canvas canvas) {

        if(getScale().isAutomaticSafe() && !getScale().isLogarithmic()) {

            int baseValue = getLength();
            int largeItem = baseValue / (Math.max(1, measureSpan(canvas, this.isVertical)) * 150 / 100);
            int itemCount = largeItem < 1 ? 1 : (largeItem > 10 ? 10 : largeItem);

            // Lower the number of major units until the labels fit.
            while(true) {
                // The scale may settle on a different count than the one asked for, so both the
                // fit test and the decrement work from getTickTotal, and the labels are measured
                // again after updateTicks.
                getScale().endUpdate(itemCount);

                itemCount = getScale().getTickTotal();
                getScale().updateTicks();

                if(baseValue / (Math.max(1, measureSpan(canvas, this.isVertical)) * 150 / 100) >= itemCount) {
                    break;
                }
                if(itemCount <= 1) {
                    break;
                }
                --itemCount;
            }
        }
        else {
            getScale().refreshScale();
        }
    }
    /**
     * Returns the largest label height when resetText is true, else the largest width, over every
     * item; the result is 0 when there are no items. Each measurement overwrites the draw rect, so
     * only its size is read.
     */
    int measureSpan(Canvas canvas, boolean resetText) {
        int width  = 0;
        int height = 0;
        int cx = this.values.getItemCount();

        int flags  = this.isVertical 
                   ? 8192 : 32768;
        Rect rect = this.chartContext.getDrawRect();
        ResettableCharBuffer clipBuffer = this.chartContext.getClipBuffer();

        CellValue2 style = this.data.getScale().getMarkerFormat();

        for(int idx = 0; idx < cx; idx ++) {
            this.values.formatItem(idx, clipBuffer);

            canvas.measureCellBoundsAt(clipBuffer, rect, style, flags);

            width  = Math.max(width , rect.width);
            height = Math.max(height, rect.height);
        }
        return resetText ? height : width;
    }
    int measureLabels(Canvas canvas) {
        return Math.max(
            measureSymbol(canvas, data.getLabelSettings()),
            measureSymbol(canvas, data.getGridSettings()));
    }
    int getPadding() { return 20; }

    /**
     * Pixel position of the scale's raw maximum. PlotLayout uses it as the crossing coordinate for
     * the partner axis and when trimming room for labels.
     */
    int getDefaultSize() {
        return toPosition(getScale().getMaximumRaw());
    }
    /**
     * The offset is toScale's result times the length. It counts from the top or right edge when
     * isAttached, else from the bottom or left edge, and is then clamped into the bounds. Example:
     * top 100, bottom 300, toScale 0.25, not attached gives 300 - 50 = 250.
     */
    int toPosition(double value) {

        int phase = (int)(getScale().toScale(value) * getLength());

        int max;
        int min;
        int pos;

        if(this.isVertical) {
            min = this.bounds.top;
            max = this.bounds.bottom;
            pos = this.isAttached
                ? this.bounds.top + phase
                : this.bounds.bottom - phase;
        }
        else {
            min = this.bounds.left;
            max = this.bounds.right;
            pos = this.isAttached
                ? this.bounds.right - phase
                : this.bounds.left + phase;
        }
        if(pos < min) {
            pos = min;
        }
        else if(pos > max) {
            pos = max;
        }
        return pos;
    }
    public String getText() {
        return this.chartContext.getResourceString(18);
    }

    /**
     * Child counts must match the loops in layoutItems. Start and tick marks get one child per
     * label item. End marks and grid lines get one per scale value, or none when their settings
     * are off.
     */
    private void updateFlags() {
        int itemCount = this.values.getItemCount();
        int textSize  = getScale().getValues().getSize();

        this.startMarker.setChildCount(itemCount);
        this.fillStyle.setChildCount(itemCount);
        this.endMarker.setChildCount((this.data.getTickFormat().isVisible() ? textSize : 0));
        this.lineStyle.setChildCount((this.data.getGridSettings().isSet() ? textSize : 0));
    }
    private void updateVisibility() {
        int itemCount  = 0;

        if(this.hasItems) {
            itemCount = this.values.getItemCount();
        }
        resizeItems(itemCount, true);
    }
    /**
     * fitItems runs before the counts are read because it can change the tick values they come
     * from.
     */
    void prepare(Canvas canvas) {
        super.prepare(canvas);
        fitItems(canvas);
        updateVisibility();
        updateFlags();
    }
    /**
     * The partner's bounds let start and end marks span the whole plot across this axis.
     */
    void layoutItems(Canvas canvas) {

        HitRect originRect = getPartnerRect();

        SizeSpec symbol = this.data.getLabelSettings();

        int size   = canvas.scaleX(symbol.getValue());
        short  type   = symbol.getMode();

        // startMarker is indexed with the same idx as fillStyle; updateFlags gives both the same
        // child count.
        for(int idx = 0, cx = this.fillStyle.size; idx < cx; idx ++) {
            int position = toPosition(this.values.getItem(idx).getNumber());

            fillRect(this.startMarker.endUpdate(idx), originRect, position);
            alignRect(this.fillStyle.endUpdate(idx), size, type, position);
        }
        symbol = this.data.getGridSettings();

        boolean useLines = symbol.isSet();
        boolean useStops = this.data.getTickFormat().isVisible();

        if(useLines || useStops) {
            DoubleList labels = getScale().getValues();

            size  = canvas.scaleX(symbol.getValue());
            type  = symbol.getMode();

            for(int idx = 0, cx = labels.getSize(); idx < cx; idx ++) {

                int position = toPosition(labels.get(idx));

                if(useLines) {
                    alignRect(this.lineStyle.endUpdate(idx), size, type, position);
                }
                if(useStops) {
                    fillRect(this.endMarker.endUpdate(idx), originRect, position);
                }
            }
        }
        // Labels come after the marks because paintFrame places each label beside its tick
        // rectangle.
        paintContent(canvas);
        this.titleItem.layoutItem(canvas);
    }

    /**
     * On a vertical axis, each label goes right of its tick when reversed, else left of it,
     * centred on the tick's y. On a horizontal axis it is centred on the tick's x, above when
     * reversed, else below. insetX36 or insetY36 is the gap.
     */
    void paintFrame(Canvas canvas, CellValue2 style) {

        ResettableCharBuffer clipBuffer = this.chartContext.getClipBuffer();

        for(int idx = 0; idx < super.size; idx ++) {
            HitRect rect = this.fillStyle.endUpdate(idx);

            Rect item = getItemAt(idx);

            this.values.formatItem(idx, clipBuffer);

            int posX;
            int posY;

            if(this.isVertical) {
                canvas.measureCellBoundsAt(clipBuffer, item, style, 8192);

                if(this.isReversed) {
                    posX = rect.right + this.chartContext.insetX36;
                }
                else {
                    posX = rect.left - item.width - this.chartContext.insetX36;
                }
                posY = rect.top - item.height / 2;
            }
            else {
                canvas.measureCellBoundsAt(clipBuffer, item, style, 32768);
                posX = rect.left - item.width / 2;
                if(this.isReversed) {
                    posY = rect.top - item.height - this.chartContext.insetY36;
                }
                else {
                    posY = rect.bottom + this.chartContext.insetY36;
                }
            }
            item.moveTo(posX, posY);
        }
    }
}
