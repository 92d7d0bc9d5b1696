/*
 * Owns the axes of one plot: a primary, a secondary and an optional tertiary, plus two per-column
 * line series and two rectangle lists drawn between series. applyData binds the models and decides
 * which extras appear. layoutAll places each axis on an edge of the frame and trims lengths to
 * leave room for the other axes' labels. renderAll lays out marks and labels, then the per-column
 * extras, and the paint methods draw or hit-test in a fixed order. The tertiary exists only after
 * setHasSecondary(true), so every use checks it for null.
 */
package com.elrevia.chart;

import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Rect;

/**
 * Arranges the axes around a plot frame and lays out the lines and bars
 * drawn between series.
 */
class PlotLayout extends Rect {
    /**
     * The primary is a LabelLayout when the host reports dirty, else an AxisLabelLayout; the
     * secondary and any tertiary are always LabelLayout. asPlot casts the primary, so layoutBars
     * needs the AxisLabelLayout case.
     */
    LayoutElement primaryItem;
    LayoutElement secondaryItem;
    LayoutElement tertiaryItem;

    private ChartItemView chartContext;
    private SeriesGroup2 chartModel;
    /**
     * Per-column lines with one child per primary label item, sized in applyData and placed in
     * layoutBars.
     */
    private SeriesItem headerStyle;
    private SeriesItem footerStyle;
    /**
     * Rectangles spanning between the first and last visible series of a column, split by which of
     * the two centres is larger.
     */
    private LegendLayout upperLeader;
    private LegendLayout lowerLeader;

    /**
     * Set in applyData. renderAll calls layoutBars only when at least one of them is true.
     */
    private boolean hasPrimaryLabels;
    private boolean hasSecondaryLabels;
    private boolean hasLeaders;

    PlotLayout(SeriesGroup2 chartModel) {
        this.chartModel = chartModel;
        this.chartContext = chartModel.owner;

        this.primaryItem = createItem(chartContext.getHost().isDirty());
        this.secondaryItem = createItem(true);

        this.headerStyle = new SeriesItem(this.chartContext, 12, (short)16, true, false);
        this.footerStyle = new SeriesItem(this.chartContext, 14, (short)14, true, false);
        this.upperLeader = new LegendLayout(this.chartContext, (short)17);
        this.lowerLeader = new LegendLayout(this.chartContext, (short)18);
    }

    void paintItems(Bounds2 target) {
        this.primaryItem.paintItems(target);
        this.secondaryItem.paintItems(target);
        if(this.tertiaryItem != null) {
            this.tertiaryItem.paintItems(target);
        }
    }
    LayoutElement createItem(boolean primary) {
        if(primary) {
            return new LabelLayout(this.chartContext, this);
        }
        return new AxisLabelLayout(this.chartContext,this);
    }

    /**
     * In draw mode, the plot area between the two axes is painted first, sized by each axis length
     * plus one; a vertical chart model swaps which axis gives the x and which the y. Then come the
     * far marks of every axis, and then axis lines and short marks, so later calls paint over
     * earlier ones.
     */
    void paintConnections(Canvas canvas, HoverTracker tracker) {
        if(canvas != null) {
            boolean reversed = this.chartModel.isVertical();

            LayoutElement first  = reversed ? this.secondaryItem : this.primaryItem;
            LayoutElement second = reversed ? this.primaryItem : this.secondaryItem;

            this.chartModel.paintWithBorder(canvas, 
                second.bounds.left,
                first.bounds.top,
                second.getLength() + 1,
                first.getLength() + 1);
        }

        this.secondaryItem.paintMarkers(canvas, tracker);
        this.primaryItem.paintMarkers(canvas, tracker);
        if(this.tertiaryItem != null) {
            this.tertiaryItem.paintMarkers(canvas, tracker);
        }

        this.secondaryItem.paintSelection(canvas, tracker);
        this.primaryItem.paintSelection(canvas, tracker);
        if(this.tertiaryItem != null) {
            this.tertiaryItem.paintSelection(canvas, tracker);
        }
    }

    void paintOverlays(Canvas canvas, HoverTracker tracker)
    {
        this.headerStyle.paint(canvas, tracker);
        this.footerStyle.paint(canvas, tracker);
        this.upperLeader.paintLegend(canvas, tracker);
        this.lowerLeader.paintLegend(canvas, tracker);
    }

    void paintHighlights(Canvas canvas, HoverTracker tracker) {
        this.secondaryItem.paintLabels(canvas, tracker);
        this.primaryItem.paintLabels(canvas, tracker);
        if(this.tertiaryItem != null) {
            this.tertiaryItem.paintLabels(canvas, tracker);
        }
    }

    LayoutElement getOther(LayoutElement item) {
        return (item == this.primaryItem ? this.secondaryItem : this.primaryItem);
    }

    AxisLabelLayout asPlot() {
        return (AxisLabelLayout)this.primaryItem;
    }

    ChartTitle getModel() {
        return this.chartContext.getStyleCache();
    }
    /**
     * Every element is bound before any is refreshed, because refresh reads the partner's data and
     * values through the crossing check and isFirstSide.
     */
    void applyData(Axis axis) {
        ChartTitle title = getModel();

        this.primaryItem.bind(title.getGroup());
        this.secondaryItem.bind(axis);
        if(this.tertiaryItem != null) {
            this.tertiaryItem.bind(title.getAxisAt(1));
        }
        this.primaryItem.refresh();
        this.secondaryItem.refresh();
        if(this.tertiaryItem != null) {
            this.tertiaryItem.refresh();
        }

        this.headerStyle.setStyle(title.getSeriesFormat());
        this.footerStyle.setStyle(title.getDataFormat());
        this.upperLeader.setSource(title.getRangeValues());
        this.lowerLeader.setSource(title.getYValues());

        // All three flags start false, so anything not enabled below is cleared at the end.
        this.hasLeaders = this.hasSecondaryLabels = this.hasPrimaryLabels = false;

        if(this.chartContext.getHost().isLegendVisible()
            && (title.isAutoRange() || title.getDataFormat().isVisible() || title.getSeriesFormat().isVisible())) {
            // count the visible series

            int cy = title.getSeriesTotal();
            // Counts only series of type 1 plotted against the secondary or tertiary axis.
            int count = 0;

            for(int r = cy; r --> 0;) {
                if(isVisibleSeries(title.getSeries(r))) {
                    count ++;
                }
            }
            // Column lines need one such series. The second line set and the rectangles need two,
            // because they span between series.
            if(count > 0 && title.getSeriesFormat().isVisible()) {
                this.headerStyle.setChildCount(this.primaryItem.values.getItemCount());
                this.hasPrimaryLabels = true;
            }
            if(count > 1) {
                if(title.getDataFormat().isVisible()) {
                    this.footerStyle.setChildCount(this.primaryItem.values.getItemCount());
                    this.hasSecondaryLabels = true;
                }
                if(title.isAutoRange()) {
                    this.hasLeaders = true;
                }
            }
        }
        if(!this.hasPrimaryLabels) {
            this.headerStyle.clear();
        }
        if(!this.hasSecondaryLabels) {
            this.footerStyle.clear();
        }
        if(!this.hasLeaders) {
            this.upperLeader.clear();
            this.lowerLeader.clear();
        }
    }

    /**
     * Series of any other type, or whose element is the primary, never count.
     */
    private boolean isVisibleSeries(Series series) {
        if(series.getType() == 1) {
            LayoutElement element
                = this.chartModel.getInnerBounds(series);

            return element == this.secondaryItem || element == this.tertiaryItem;
        }
        return false;
    }

    boolean hasSize() {
           return this.primaryItem.getLength() > 0
               && this.secondaryItem.getLength() > 0;
    }
    /**
     * The primary follows the secondary's crossing at maximum. Any other element follows the
     * primary: when the primary crosses at maximum only the secondary is first, otherwise only the
     * tertiary is.
     */
    boolean isFirstSide(LayoutElement item) {
        boolean result;

        if(item == this.primaryItem) {
            result = this.secondaryItem.values.isCrossAtMaximum();
        }
        else if(this.primaryItem.values.isCrossAtMaximum()) {
            result = item == this.secondaryItem;
        }
        else {
            result = item != this.secondaryItem;
        }
        return result;
    }

    void renderAll(Canvas canvas) {
        this.primaryItem.layoutItems(canvas);
        this.secondaryItem.layoutItems(canvas);
        if(this.tertiaryItem != null) {
            this.tertiaryItem.layoutItems(canvas);
        }
        if(this.hasPrimaryLabels
           || this.hasSecondaryLabels
           || this.hasLeaders) {
            layoutBars(canvas);
        }
    }

    /**
     * Axes are placed on the frame shrunk by the chart insets, and then the frame is restored.
     * Each axis is prepared before its extent is measured. The secondary goes first, so the
     * primary is trimmed before its own prepare picks ticks for its final length.
     */
    void layoutAll(Canvas canvas) {
        boolean primaryVertical   = this.primaryItem.values.isCrossAtMaximum();
        boolean secondaryVertical = this.secondaryItem.values.isCrossAtMaximum();
        boolean reversePlot       = this.chartModel.isVertical();

        grow(-this.chartContext.insetX, -this.chartContext.insetY);

        // Place each axis on an edge of the plot frame
        if(reversePlot) {
            // Crossing at maximum moves the other axis to the far edge. The tertiary always takes
            // the edge opposite the secondary.
            placeAt(this.primaryItem,
                    secondaryVertical ? 3 : 0);

            placeAt(this.secondaryItem,
                    primaryVertical   ? 2 : 1);

            if(this.tertiaryItem != null) {
                placeAt(this.tertiaryItem,
                    primaryVertical   ? 1 : 2);
            }
        }
        else {
            placeAt(this.primaryItem,
                    secondaryVertical ? 2 : 1);

            placeAt(this.secondaryItem,
                    primaryVertical   ? 3 : 0);

            if(this.tertiaryItem != null) {
                placeAt(this.tertiaryItem,
                    primaryVertical   ? 0 : 3);
            }
        }
        grow(this.chartContext.insetX, this.chartContext.insetY);

        this.secondaryItem.prepare(canvas);
        int primarySize   = this.primaryItem.getDefaultSize();
        int primaryExtent = this.secondaryItem.measureExtent(canvas);

        // The primary's end is pulled in only by how far the secondary's extent reaches past the
        // primary's maximum position. Example without reverse and with primaryVertical: top 10,
        // extent 30 and maximum at 10 give top 40; a maximum at 50 leaves top unchanged.
        if(reversePlot) {
            if(primaryVertical) {
                this.primaryItem.bounds.right
                    -= Math.max(0, primarySize 
                                   - (this.primaryItem.bounds.right
                                        - primaryExtent));
            }
            else {
                this.primaryItem.bounds.left
                    += Math.max(0, this.primaryItem.bounds.left
                                        + primaryExtent
                                        - primarySize);
            }
        }
        else {
            if(primaryVertical) {
                this.primaryItem.bounds.top
                    += Math.max(0, this.primaryItem.bounds.top
                                        + primaryExtent
                                        - primarySize);
            }
            else {
                this.primaryItem.bounds.bottom
                    -= Math.max(0, primarySize
                                   - (this.primaryItem.bounds.bottom
                                        - primaryExtent));
            }
        }
        if(this.tertiaryItem != null) {
            // Leave room for the tertiary axis

            this.tertiaryItem.prepare(canvas);

            // No maximum position is considered here. The full extent comes off the primary's end
            // near the tertiary, on the side opposite the secondary.
            int secondaryExtent = this.tertiaryItem.measureExtent(canvas);

            if(reversePlot) {
                if(primaryVertical) {
                    this.primaryItem.bounds.left += secondaryExtent;
                }
                else {
                    this.primaryItem.bounds.right -= secondaryExtent;
                }
            }
            else {
                if(primaryVertical) {
                    this.primaryItem.bounds.bottom -= secondaryExtent;
                }
                else {
                    this.primaryItem.bounds.top += secondaryExtent;
                }
            }
        }
        // Prepared only now, once its bounds are final, because fitItems sizes the ticks from the
        // axis length.
        this.primaryItem.prepare(canvas);

        // The same trim with roles swapped: the secondary's end is pulled in by how far the
        // primary's extent reaches past the secondary's maximum position.
        int secondarySize = this.secondaryItem.getDefaultSize();
        int secondaryExtent = this.primaryItem.measureExtent(canvas);

        if(reversePlot) {
            if(secondaryVertical) {
                this.secondaryItem.bounds.top
                    += Math.max(0, this.secondaryItem.bounds.top
                                + secondaryExtent
                                - secondarySize);
            }
            else {
                this.secondaryItem.bounds.bottom
                    -= Math.max(0, secondarySize
                                   - (this.secondaryItem.bounds.bottom
                                        - secondaryExtent));
            }
        }
        else {
            if(secondaryVertical) {
                this.secondaryItem.bounds.right
                   -= Math.max(0, secondarySize
                                  - (this.secondaryItem.bounds.right
                                        - secondaryExtent));
            }
            else {
                this.secondaryItem.bounds.left
                    += Math.max(0, this.secondaryItem.bounds.left
                                        + secondaryExtent
                                        - secondarySize);
            }
        }
        this.chartModel.extendExtent(this.primaryItem);
    }

    /**
     * For each primary column, takes the centre y of that column's point in every counted series
     * and tracks the lowest and highest centres. Lines run at the column's position. Rectangles
     * are centred on the column with width pixelSpan / (1 + formatCount / 100); for example, 60 /
     * 1.5 = 40 when formatCount is 50.
     */
    private void layoutBars(Canvas canvas) {
        ChartTitle title = getModel();

        if(this.hasLeaders) {
            this.upperLeader.reset();
            this.lowerLeader.reset();
        }

        AxisLabelLayout plot = asPlot();
        int cx = plot.values.getItemCount();
        // The secondary's maximum position. Columns with no points get zero-length lines there.
        int primarySize = this.secondaryItem.getDefaultSize();

        for(int col = 0; col < cx; col ++) {
             int  minLabel = primarySize;
             int  maxLabel = primarySize;
             // maxValue keeps the first series' centre, and minValue ends as the last one's. Both
             // stay -1 when no series has a point, which skips the rectangle.
             int  maxValue = -1;
             int  minValue = -1;
             boolean  isFirst = true;

             for(int s = 0, cy = this.chartModel.getElementCount(); s < cy; s ++) {
                AbstractSeries series = this.chartModel.getElementAt(s);
                if(isVisibleSeries(series.model)) {
                    PointLabel barItem
                        = series.findItem(col);

                    if(barItem != null) {
                        LineSeriesView barSeries
                            = (LineSeriesView)series;

                        Bounds2 rect
                            = barSeries.getPoint(barSeries.indexOf(barItem));

                        minValue = rect.y + rect.height / 2;
                        if(isFirst) {
                            maxValue = minValue;
                            minLabel = minValue;
                            maxLabel = minValue;
                            isFirst  = false;
                        }
                        else {
                            minLabel = Math.min(minLabel, minValue);
                            maxLabel = Math.max(maxLabel, minValue);
                        }
                    }
                }
            }
            int loc = plot.toPosition(col);
            // Header lines also reach the secondary's maximum position; footer lines span only
            // between the series.
            if(this.hasPrimaryLabels) {
                this.headerStyle.setChildBounds(col, loc,
                            Math.min(minLabel, Math.min(maxLabel, primarySize)),
                            loc,
                            Math.max(minLabel, Math.max(maxLabel, primarySize))
                );
            }
            if(this.hasSecondaryLabels) {
                this.footerStyle.setChildBounds(col, loc, minLabel, loc, maxLabel);
            }
            if(this.hasLeaders && maxValue != -1 && minValue != -1) {
                double clusterWidth
                    = plot.pixelSpan((double) col) / (1 + title.getFormatCount() / 100.0);

                int x = (int)(loc - clusterWidth / 2);
                int w = Math.abs(minValue - maxValue);

                // The list is chosen by whether the first centre exceeds the last; the rectangle's
                // top is always the smaller of the two.
                if(maxValue > minValue) {
                    this.upperLeader.addRect(x, minValue, (int)clusterWidth, w);
                }
                else {
                    this.lowerLeader.addRect(x, maxValue, (int)clusterWidth, w);
                }
            }
        }
    }
    /**
     * Sets the element's bounds to one edge of this frame as a degenerate line: 0 at y + height, 1
     * at x, 2 at x + width, and 3 or any other code at y.
     */
    private void placeAt(LayoutElement element, int mode) {

        int x1;
        int x2;
        int y1;
        int y2;

        switch(mode) {
        case 0:
            x1 = this.x;
            x2 = this.x + this.width;
            y2 = y1 = this.y + this.height;
            break;
        case 1:
            x2 = x1 = this.x;
            y1 = this.y;
            y2 = this.y + this.height;
            break;
        case 2:
            x2 = x1 = this.x + this.width;
            y1 = this.y;
            y2 = this.y + this.height;
            break;
        case 3:
        default:
            x1 = this.x;
            x2 = this.x + this.width;
            y2 = y1 = this.y;
        }

        element.bounds.set(x1, y1, x2, y2);
    }
    /**
     * The primary runs from start to end and sits at the secondary's maximum position. The
     * secondary sits at the primary's maximum position, which is computed after the primary's new
     * span is set. Any tertiary sits at start or end, depending on the primary's crossing, and
     * covers the secondary's span.
     */
    void setExtent(int start, int end) {

        boolean primaryVertical = this.primaryItem.values.isCrossAtMaximum();
        if(this.chartModel.isVertical()) { 

            // horizontal plot orientation
            this.primaryItem.bounds.left  = start;
            this.primaryItem.bounds.right = end;

            this.primaryItem.bounds.top
                = this.primaryItem.bounds.bottom
                = this.secondaryItem.getDefaultSize();

            this.secondaryItem.bounds.left
                = this.secondaryItem.bounds.right
                = this.primaryItem.getDefaultSize();

            if(this.tertiaryItem != null) {
                this.tertiaryItem.bounds.left
                    = this.tertiaryItem.bounds.right
                    = primaryVertical ? start : end;

                this.tertiaryItem.bounds.top
                    = this.secondaryItem.bounds.top;

                this.tertiaryItem.bounds.bottom
                    = this.secondaryItem.bounds.bottom;
            }
        }
        else { 
            // vertical plot orientation

            this.primaryItem.bounds.top    = start;
            this.primaryItem.bounds.bottom = end;

            this.primaryItem.bounds.left
                = this.primaryItem.bounds.right
                = this.secondaryItem.getDefaultSize();

            this.secondaryItem.bounds.top
                = this.secondaryItem.bounds.bottom
                = this.primaryItem.getDefaultSize();

            if(this.tertiaryItem != null) {
                this.tertiaryItem.bounds.top
                    = this.tertiaryItem.bounds.bottom
                    = primaryVertical ? end : start;

                this.tertiaryItem.bounds.left
                    = this.secondaryItem.bounds.left;

                this.tertiaryItem.bounds.right
                    = this.secondaryItem.bounds.right;
            }
        }
    }
    /**
     * true creates the tertiary once and keeps an existing one; false drops it. A new tertiary has
     * no axis until applyData binds it, so applyData must run before any layout.
     */
    void setHasSecondary(boolean value) {
        if(value) {
            if(this.tertiaryItem == null) {
                this.tertiaryItem = createItem(true);
            }
        }
        else {
            this.tertiaryItem = null;
        }
    }
}
