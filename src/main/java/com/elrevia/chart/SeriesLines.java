/*
 * Trend line drawn as a run of HitRect segments obtained through endUpdate;
 * AbstractSeries.layoutLines sets the segment count and step with configure, and setStyle binds
 * the TrendLine whose series and index identify the cell.
 */
package com.elrevia.chart;

import com.elrevia.paint.Canvas;
import com.elrevia.paint.RectRegion;

class SeriesLines extends SeriesItem {
    TrendLine style;
    private short mode;

    SeriesLines(ChartItemView chartView) {
        super(chartView, 24, (short) 19, false, true);
    }

    public void getCellPosition(int[] position) {
        position[0] = style.getSeriesIndex();
        position[1] = style.getIndex();
    }

    ChartFormat getStyle() {
        return style;
    }

    /**
     * Marks the start of every mode-th segment plus the end of the last; 6 segments with step 3
     * mark the starts of 0 and 3 and the end of 5.
     */
    public void fillBuffer(RectRegion buffer) {
        if (this.size > 0) {
            for (int i = 0; i < this.size; i += this.mode) {
                HitRect segment = endUpdate(i);
                ChartItemView.markPoint(buffer, segment.left, segment.top);
            }
            HitRect segment = endUpdate(this.size - 1);
            ChartItemView.markPoint(buffer, segment.right, segment.bottom);
        }
    }

    /**
     * The step becomes the stride that fillBuffer uses.
     */
    void configure(int segmentCount, int step) {
        super.setChildCount(segmentCount);
        this.mode = ((short) step);
    }

    void setStyle(TrendLine trendLine) {
        this.style = trendLine;
    }

    void render(Canvas canvas) {
        paint(canvas, null);
    }
}
