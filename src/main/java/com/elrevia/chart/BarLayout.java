/*
 * Lays out one bar-style series as a rectangle per point and, optionally, connector segments
 * between neighbouring bars. attach sizes the bar list to the point count and decides whether
 * connectors exist. drawMarkers then fills every rectangle and connector from the value lists, the
 * axis scale and the theme spacing. renderAll, handleHit, getBounds and fillBuffer only read those
 * rectangles, so drawMarkers must run after attach and before any drawing or hit testing, or they
 * see stale geometry.
 */
package com.elrevia.chart;

import com.f1j.math.Numeric;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.RectRegion;
import com.elrevia.paint.Rect;
import com.elrevia.paint.Polygon2;
import com.elrevia.util.DoubleList;
import com.elrevia.util.ObjArrayList;

class BarLayout extends AbstractSeries {
    /**
     * One Rect per data point, indexed like the points; attach resizes it to the point count.
     */
    private ObjArrayList bars = new ObjArrayList();
    /**
     * Optional connector list with one child per gap between consecutive bars; null while
     * connectors are off.
     */
    private SeriesItem connectors;

    BarLayout(ChartItemView view) {
        super(view);
    }

    // this.size is the point count inherited from ObjArrayList.
    void handleHit(HoverTracker hover) {
        // Bars are tested in point order and the first one containing the anchor takes the hit, so
        // where bars overlap the lower index wins.
        for (int i = 0; i < this.size; i++) {
            if (getBar(i).contains(hover.anchorX, hover.anchorY)) {
                routeHit(hover, getItem(i));
                return;
            }
        }
    }

    void renderAll(Canvas canvas) {
        ChartGroup data;
        // When isDrawBarsAsLines is set, the fill style is reset after the item style is applied
        // and each rect is drawn with the false flag; otherwise with true.
        boolean negative = super.model.isDrawBarsAsLines();
        for (int i = 0; i < this.size; i++) {
            Rect r = getBar(i);
            data = getData(i);
            // The point's own style is applied before its rectangle, so every bar draws with its
            // own format.
            super.chartModel.drawSeriesItem(canvas, data);
            if (negative) {
                canvas.resetFillStyle();
                ChartItemView.drawScaledRect(canvas, r.x, r.y, r.width, r.height, false);
            } else {
                ChartItemView.drawScaledRect(canvas, r.x, r.y, r.width, r.height, true);
            }
        }
    }

    private int countVisibleSeries() {
        // Counts every theme series that shares this series' axis group and type, walking indexes
        // from last to first; a theme with no series gives 0. This is the number of bar slots per
        // category.
        int sum = 0;
        ChartTitle theme = getTheme();
        int n = theme.getSeriesTotal();
        while (true) {
            int i = n - 1;
            if (n <= 0) {
                return sum;
            }
            Series series = theme.getSeries(i);
            if (series.getAxisGroup() == super.model.getAxisGroup() && (series.getType() == super.model.getType() || false)) {
                sum++;
            }
            n = i;
        }
    }

    private int countVisibleRange() {
        int sum = 0;
        // Counts only the matching series before getType2(), which gives this series' slot within
        // the category.
        // ChartSeries, the one Series, gives its plot order without the interface's F1Exception.
        int k = ((ChartSeries) super.model).getPlotOrder();
        ChartTitle theme = getTheme();
        // Only indexes below the plot order are scanned, so the result is the number of earlier
        // matching series, used as this bar's slot number (0 for the first).
        int n = k;
        while (true) {
            int i = n - 1;
            if (n <= 0) {
                return sum;
            }
            Series series = theme.getSeries(i);
            if (series.getAxisGroup() == super.model.getAxisGroup() && (series.getType() == super.model.getType() || false)) {
                sum++;
            }
            n = i;
        }
    }

    Polygon2 getBounds(int index) {
        return getBar(index).toPolygon();
    }

    Rect getBar(int index) {
        // An index past the end of the bar list gives null rather than an exception.
        return (Rect) (index >= this.bars.size ? null : this.bars.items[index]);
    }

    public void fillBuffer(RectRegion buf) {
        ChartItemView.markPoints(buf, this.bars);
    }

    int getExtraCount() {
        if (this.connectors == null) {
            return 0;
        }
        return this.connectors.size;
    }

    HitRect getBoundsAt(int index) {
        // Requires connectors to exist; getExtraCount reports 0 when they do not.
        ObjArrayList objArrayList = this.connectors;
        return (HitRect) (index >= objArrayList.size ? null : objArrayList.items[index]);
    }

    short getType2() {
        return (short) 0;
    }

    void attach(Series series) {
        super.attach(series);
        resizeRects(this.bars, this.size);
        // Connectors need at least two bars, a visible-series theme and a zoomed context; in any
        // other case an existing list is cleared and dropped.
        if (this.size > 1 && getTheme().isVisibleSeries() && getContext().isZoomed()) {
            if (this.connectors == null) {
                this.connectors = new SeriesItem(super.chartModel, 11, (short) 15, true, false);
            }
            // One connector per adjacent pair, so n bars give n - 1 connectors.
            this.connectors.setChildCount(this.size - 1);
            return;
        }
        if (this.connectors != null) {
            this.connectors.clear();
            this.connectors = null;
        }
    }

    void drawMarkers(Canvas canvas) {
        SeriesGroup2 plotLayout = getModel();
        AxisLabelLayout scale = plotLayout.getRenderer(super.model);
        LayoutElement context = plotLayout.getInnerBounds(super.model);
        DoubleList[] arrays = super.model.getValueLists();
        DoubleList yValues = arrays[0];
        DoubleList lows = arrays[1];
        DoubleList highs = arrays[2];
        boolean negative = super.model.isDrawBarsAsLines();
        boolean isVertical = plotLayout.isVertical();
        boolean isReversed = scale.isAttached;
        boolean endCap = this.connectors == null ? false : true;
        int visibleSeries = countVisibleSeries();
        int prevY = countVisibleRange();
        // Both theme counts are percentages: the gap is measured in bar widths, and the overlap is
        // the extra spacing between neighbouring bars as a fraction of a bar width.
        double gapPercent = ((double) getTheme().getFormatCount()) / 100.0d;
        double computedOverlap = ((double) getTheme().getRowCount()) / 100.0d;
        double overlapTotal = ((double) (visibleSeries - 1)) * computedOverlap;
        int prevPos = 0;
        for (int i2 = 0; i2 < this.size; i2++) {
            double logicalValue = yValues.get(i2);
            int endPos = context.toPosition(highs.get(i2));
            int startPos = context.toPosition(lows.get(i2));
            int paintCoord = scale.valueToCoordinate(logicalValue);
            int paintExtent = scale.pixelSpan(logicalValue);
            // Width of one bar slot, then the offset of this series' bar inside the category.
            double space = ((double) paintExtent) / (((double) visibleSeries) + overlapTotal + gapPercent);
            // Example: extent 100, two series, overlap 0 and a format count of 150 (gap 1.5) give
            // space = 100 / 3.5 ≈ 28.57 and size 29. The group is centred by (100 − 57.14) / 2 ≈
            // 21, so slot 0 starts at 21 and slot 1 at 50.
            int translate = (int) ((((double) paintExtent) - (space * (((double) visibleSeries) + overlapTotal))) / 2.0d + ((double) prevY) * (space + (space * computedOverlap)));
            int size = (int) Math.round(space);
            Rect r = getBar(i2);
            if (isVertical) {
                // On a reversed scale the slot offset and the width are subtracted from the
                // category coordinate instead of added.
                r.x = isReversed ? (paintCoord - translate) - size : paintCoord + translate;
                r.y = Math.min(endPos, startPos);
                r.width = size;
                r.height = Math.abs(startPos - endPos);
                // In line mode the bar shrinks to a one-pixel column at its centre; for example
                // width 29 at x 21 becomes width 1 at x 35.
                if (negative) {
                    r.x += r.width / 2;
                    r.width = 1;
                }
                getRenderer(i2).placeRelativeTo(canvas, r, startPos > endPos);
                if (endCap && i2 > 0) {
                    Rect s = getBar(i2 - 1);
                    // Connector i2 - 1 runs from the previous bar's trailing edge at its low
                    // position to this bar's leading edge at this low position.
                    this.connectors.setChildBounds(i2 - 1, isReversed ? s.x : s.x + s.width, prevPos, isReversed ? r.x + r.width : r.x, startPos);
                }
            } else {
                r.x = Math.min(endPos, startPos);
                r.y = isReversed ? paintCoord + translate : (paintCoord - translate) - size;
                r.width = Math.abs(startPos - endPos);
                r.height = size;
                if (negative) {
                    r.y += r.height / 2;
                    r.height = 1;
                }
                getRenderer(i2).placeRelativeTo(canvas, r, startPos < endPos);
                if (endCap && i2 > 0) {
                    Rect k = getBar(i2 - 1);
                    this.connectors.setChildBounds(i2 - 1, prevPos, isReversed ? k.y + k.height : k.y, startPos, isReversed ? r.y : r.y + r.height);
                }
            }
            // Keeps this point's low position for the next point's connector.
            prevPos = startPos;
        }
    }
}
