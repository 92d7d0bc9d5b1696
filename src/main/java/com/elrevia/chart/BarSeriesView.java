/*
 * Draws range bars: each item becomes a column one category slot wide between two values, stored
 * as four points in the inherited outline. x positions come from the axis slot edges rather than
 * its centred mapping.
 */
package com.elrevia.chart;

import com.elrevia.paint.Canvas;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Polygon2;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.DoubleList;

class BarSeriesView extends AreaSeriesView {

	BarSeriesView(ChartItemView item) {
		super(item);
	}

	@Override
	Polygon2 getBounds(int index) {
		Bounds2 r = chartModel.getDrawRect();
		// Item index owns slots 2*index and 2*index+1 of the lower half, which hold its left and
		// right slot edges; the result is a zero-height strip at the lower value.
		int xa = points.xs[index * 2];
		int xb = points.xs[index * 2 + 1];
		int y = points.ys[index * 2];
		r.setBounds(Math.min(xa, xb), y, Math.abs(xb - xa), 0);
		r.translate(0, chartModel.insetY36);
		return r.toPolygon();
	}

	@Override
	short getType2() {
		return 3;
	}

	@Override
	short pointsPerItem() {
		// With four points per item, count exceeds 2 for a single bar, so isEnabled accepts one
		// item.
		return 4;
	}

	@Override
	void drawMarkers(Canvas canvas) {
		SeriesGroup2 parent = getOwner();
		AxisLabelLayout v0 = parent.getRenderer(super.model);
		LayoutElement v1 = parent.getInnerBounds(super.model);
		DoubleList[] valuesRes = super.model.getValueLists();
		DoubleList valuesX = valuesRes[0];
		DoubleList values0 = valuesRes[1];
		DoubleList values1 = valuesRes[2];
		int n2 = ((ObjArrayList) this).size * 2;
		int i = 0;
		// k steps two slots forward and j two slots back; for 2 items (8 slots), item 0 fills
		// slots 0 and 1 and slots 7 and 6.
		for (int j = n2 * 2 - 1, k = 0; k < n2; k += 2, j -= 2, ++i) {
			double xValue = valuesX.get(i);
			int x0 = v0.valueToCoordinate(xValue);
			int x1 = v0.valueToCoordinate(xValue + 1);
			int y0 = v1.toPosition(values0.get(i));
			int y1 = v1.toPosition(values1.get(i));
			points.xs[k] = x0;
			points.xs[j] = x0;
			points.xs[k + 1] = x1;
			points.xs[j - 1] = x1;
			points.ys[k] = y0;
			points.ys[k + 1] = y0;
			points.ys[j] = y1;
			points.ys[j - 1] = y1;
			// The marker sits at the slot centre instead of its edge.
			getRenderer(i).placeAt(canvas, v0.roundedCoordinate(xValue), y0, 0);
		}
	}

}
