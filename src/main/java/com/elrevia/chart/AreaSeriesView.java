/*
 * Builds an area band for one series and draws, hit-tests and rasterizes it as one closed polygon.
 * attach sizes the point arrays to pointsPerItem() entries per item. drawMarkers fills those
 * arrays from the three value lists, and renderAll, handleHit and fillBuffer read the same
 * polygon, so drawMarkers must run before them.
 */
package com.elrevia.chart;

import com.elrevia.paint.RectRegion;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Polygon2;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.DoubleList;

class AreaSeriesView extends AbstractSeries {
	/**
	 * Outline shared by every drawing and hit method; the first half holds the lower edge in item
	 * order and the second half holds the upper edge in reverse.
	 */
	Polygon2 points = new Polygon2();

	AreaSeriesView(ChartItemView item) {
		super(item);
	}

	@Override
	void handleHit(HoverTracker tracker) {
		// The whole band is one hit target, so a hit marks the series itself as pending rather
		// than one item.
		if (points.containsPoint(tracker.anchorX, tracker.anchorY)) {
			tracker.setPending(this);
		}
	}

	@Override
	void renderAll(Canvas canvas) {
		chartModel.applyLineStyleSimple(canvas, super.model);
		chartModel.drawItemSimple(canvas, super.model);
		ChartItemView.drawPathScaled(canvas, points);
	}

	@Override
	Polygon2 computeBounds() {
		return points;
	}

	@Override
	Polygon2 getBounds(int index) {
		Bounds2 r = chartModel.getDrawRect();
		// Gives a zero-size rectangle at vertex index, shifted by the chart insets.
		r.setBounds(points.xs[index], points.ys[index], 0, 0);
		r.translate(chartModel.insetX36, chartModel.insetY36);
		return r.toPolygon();
	}

	@Override
	public void fillBuffer(RectRegion rasterBuffer) {
		for (int i = points.count; i-- > 0;) {
			ChartItemView.markPoint(rasterBuffer, points.xs[i], points.ys[i]);
		}
	}

	@Override
	short getType2() {
		return 2;
	}

	short pointsPerItem() {
		return 2;
	}

	@Override
	void attach(Series series) {
		super.attach(series);
		// The arrays are reallocated only when the point count changes; 5 items at 2 points each
		// need 10 entries, and an unchanged count reuses the old arrays.
		int n = ((ObjArrayList) this).size * pointsPerItem();
		if (points.count != n) {
			points.xs = new int[n];
			points.ys = new int[n];
			points.count = n;
		}
	}

	@Override
	boolean isEnabled() {
		// The area needs at least two items: at 2 points per item, count 4 passes while a single
		// item's count of 2 does not.
		return points.count > 2;
	}

	@Override
	void drawMarkers(Canvas canvas) {
		SeriesGroup2 parent = getOwner();
		LayoutElement v0 = parent.getOuterBounds(super.model);
		LayoutElement v1 = parent.getInnerBounds(super.model);
		DoubleList[] valuesRes = super.model.getValueLists();
		DoubleList valuesX = valuesRes[0];
		DoubleList values0 = valuesRes[1];
		DoubleList values1 = valuesRes[2];
		int i = 0;
		// i walks forward and j backward, so item i's lower value goes to slot i and its upper
		// value to the mirrored slot; with 3 items, item 0 fills slots 0 and 5.
		for (int j = ((ObjArrayList) this).size * 2 - 1; i < ((ObjArrayList) this).size; ++i, --j) {
			int x = v0.toPosition(valuesX.get(i));
			int y0 = v1.toPosition(values0.get(i));
			int y1 = v1.toPosition(values1.get(i));
			points.xs[i] = x;
			points.xs[j] = x;
			points.ys[i] = y0;
			points.ys[j] = y1;
			getRenderer(i).placeAt(canvas, x, y0, 0);
		}
	}

}
