/*
 * A series group of orientation 0 that makes a new BarLayout for any index.
 */
package com.elrevia.chart;

class PlainSeriesGroup extends SeriesGroup2 {

    PlainSeriesGroup(ChartItemView o) {
        super(o);
    }

    short getOrientation() {
        return 0;
    }

    AbstractSeries getElement(int x) {
        BarLayout b0;
        b0 = new BarLayout(owner);
        return b0;
    }
}
