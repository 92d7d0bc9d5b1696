package com.elrevia.chart;

import com.elrevia.paint.Canvas;
import com.elrevia.paint.PointBuffer;

class SeriesLines extends SegmentList {
    TrendLine style;
    private short mode;

    SeriesLines(ChartItemView chartView) {
        // SeriesLines is one trend line drawn as a list of segments.
        super(chartView, 24, (short) 19, false, true);
    }

    public void getCellPosition(int[] position) {
        position[0] = style.getSeriesNumber();
        position[1] = style.getLineNumber();
    }

    StyledElement getStyle() {
        return style;
    }

    /**
     * Marks the start of every mode-th segment, then the end of the last segment, so a curved line
     * marks only its span ends and not each sub-step.
     */
    public void fillBuffer(PointBuffer buffer) {
        if (this.count > 0) {
            // mode must be positive when segments exist, or this loop never ends; configure sets
            // it together with the size.
            for (int i = 0; i < this.count; i += this.mode) {
                HitRect segment = getSegment(i);
                ChartItemView.markPoint(buffer, segment.top, segment.left);
            }
            HitRect segment = getSegment(this.count - 1);
            ChartItemView.markPoint(buffer, segment.bottom, segment.right);
        }
    }

    /**
     * step is the number of segments per span: 1 for straight lines, the clamped step count for
     * curved ones.
     */
    void configure(int segmentCount, int step) {
        super.setSize(segmentCount);
        this.mode = ((short) step);
    }

    void setStyle(TrendLine trendLine) {
        this.style = trendLine;
    }

    void render(Canvas canvas) {
        super.owner.drawSegments(canvas, this.style);
    }
}
