/*
 * Places one marker rectangle per data point, draws segments between marker centres, and hit-tests
 * both markers and segments. attach sizes the rectangle list to the item count. drawMarkers
 * computes each rectangle from the x and y value lists and the marker style, and the drawing, hit
 * and bounds methods read those rectangles, so drawMarkers must run first.
 */
package com.elrevia.chart;

import com.f1j.math.Numeric;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Polygon2;
import com.elrevia.paint.RectRegion;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.DoubleList;

class LineSeriesView extends AbstractSeries {
	/**
	 * One Bounds2 per item, filled by drawMarkers.
	 */
	private ObjArrayList points = new ObjArrayList();

	LineSeriesView(ChartItemView item) {
		super(item);
	}

	@Override
	void prepareHit(HoverTracker tracker) {
		for (int i = 1; i < ((ObjArrayList) this).size; ++i) {
			Bounds2 prev = getPoint(i - 1);
			Bounds2 curr = getPoint(i);
			// A segment is hit when the anchor lies within 3 units of the line between two marker
			// centres; the later point receives the hit and the first match wins.
			if (Numeric.isPointNearLine(prev.x + prev.width / 2, prev.y + prev.height / 2, curr.x + curr.width / 2,
					curr.y + curr.height / 2, tracker.anchorX, tracker.anchorY, 3)) {
				routeHit(tracker, getItem(i));
				break;
			}
		}
	}

	@Override
	void handleHit(HoverTracker tracker) {
		int i = 0;
		// The first marker rectangle that contains the anchor wins.
		for (int n = ((ObjArrayList) this).size; i < n; ++i) {
			Bounds2 r = getPoint(i);
			if (r.contains(tracker.anchorX, tracker.anchorY)) {
				routeHit(tracker, getItem(i));
				break;
			}
		}
	}

	@Override
	void renderAll(Canvas canvas) {
		for (int i = 1; i < ((ObjArrayList) this).size; ++i) {
			Bounds2 prev = getPoint(i - 1);
			Bounds2 curr = getPoint(i);
			// Each segment takes the style of its end point.
			chartModel.applyLineStyle(canvas, getData(i));
			canvas.lineTo(prev.x + prev.width / 2, prev.y + prev.height / 2, curr.x + curr.width / 2,
					curr.y + curr.height / 2);
		}
	}

	@Override
	void renderOverlay(Canvas canvas) {
		int formatCount = super.model.getSeriesIndex();
		for (int i = 0; i < ((ObjArrayList) this).size; ++i) {
			DataPointStyle ds = getData(i).getPointStyle();
			chartModel.drawShape(canvas, ds, getPoint(i), formatCount);
		}
	}

	@Override
	Polygon2 computeBounds() {
		Polygon2 poly = new Polygon2(((ObjArrayList) this).size * 2);
		int[] x = poly.xs;
		int[] y = poly.ys;
		int i = 0;
		// Builds a band around the line: the front half holds the centres raised by insetY36 and
		// the back half holds the same centres lowered and reversed, giving a closed outline
		// 2*insetY36 tall.
		for (int j = ((ObjArrayList) this).size * 2 - 1; i < ((ObjArrayList) this).size; ++i, --j) {
			Bounds2 r = getPoint(i);
			x[i] = r.x + r.width / 2;
			x[j] = r.x + r.width / 2;
			y[i] = r.y + r.height / 2 - chartModel.insetY36;
			y[j] = r.y + r.height / 2 + chartModel.insetY36;
		}
		return poly;
	}

	@Override
	Polygon2 getBounds(int index) {
		Bounds2 r = chartModel.getDrawRect();
		r.copyFrom(getPoint(index));
		// A rectangle smaller than insetX72 by insetY72 is shifted by half of the shortfall on
		// each axis; larger ones stay put.
		int tx = chartModel.insetX72 - r.width;
		int ty = chartModel.insetY72 - r.height;
		r.translate(Math.max(tx / 2, 0), Math.max(ty / 2, 0));
		return r.toPolygon();
	}

	Bounds2 getPoint(int index) {
		ObjArrayList items = points;
		// An index past the end returns null instead of failing.
		return (Bounds2) (index >= items.size ? null : items.items[index]);
	}

	@Override
	short getType2() {
		return 1;
	}

	void attach(Series series) {
		super.attach(series);
		int n = ((ObjArrayList) this).size;
		resizeRects(points, n);
	}

	@Override
	public void fillBuffer(RectRegion rasterBuffer) {
		ChartItemView.markPoints(rasterBuffer, points);
	}

	@Override
	void drawMarkers(Canvas canvas) {
		LayoutElement plot, v;
		SeriesGroup2 cartesianRoot = getOwner();
		plot = cartesianRoot.getOuterBounds(super.model);
		v = cartesianRoot.getInnerBounds(super.model);
		DoubleList[] valuesRes = super.model.getValueLists();
		DoubleList valuesX = valuesRes[0];
		DoubleList valuesY = valuesRes[1];
		int formatCount = super.model.getSeriesIndex();
		for (int i = 0; i < ((ObjArrayList) this).size; ++i) {
			int x = plot.toPosition(valuesX.get(i));
			int y = v.toPosition(valuesY.get(i));
			Bounds2 r1 = getPoint(i);
			DataPointStyle style = getData(i).getPointStyle();
			short markerType = style.getShape(formatCount);
			// Shape 0 gives a zero-size rectangle at the point.
			if (markerType == 0) {
				r1.setBounds(x, y, 0, 0);
			} else {
				int s = canvas.scaleX(style.size);
				// Size is forced odd, or even for shapes 2 and 8; s of 9 gives s0 of 4 and spans
				// x-4 to x+5.
				if (markerType != 2 && markerType != 8) {
					s = s | 0x1;
				} else {
					s = s & ~0x1;
				}
				int s0 = s / 2;
				r1.setBounds(x - s0, y - s0, s, s);
				switch (markerType) {
				case 6:
				case 7:
				case 11:
					// Shapes 6, 7 and 11 become a flat bar 10 percent of s tall, which is 2 for an
					// s of 20.
					int t = s * 10 / 100;
					r1.setBounds(x - s0, y - t / 2, s, t);
					break;
				}
			}
			getRenderer(i).placeAt(canvas, x, y, 0);
		}
	}

}
