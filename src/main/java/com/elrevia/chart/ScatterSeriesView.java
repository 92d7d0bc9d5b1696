/*
 * Reuses all of the line view's marker layout, segment drawing and hit testing, reporting type
 * code 8.
 */
package com.elrevia.chart;

class ScatterSeriesView extends LineSeriesView {

	ScatterSeriesView(ChartItemView item) {
		super(item);
	}

	@Override
	short getType2() {
		return 8;
	}

}
