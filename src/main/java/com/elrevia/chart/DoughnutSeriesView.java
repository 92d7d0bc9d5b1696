/*
 * Draws each series as one concentric ring of slices. drawMarkers sizes a square for the ring from
 * the series index and ring thickness. The inherited slice layout then calls the overridden arc
 * builder, which closes each slice with an inner arc.
 */
package com.elrevia.chart;

import com.elrevia.paint.RectRegion;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Polygon2;
import com.elrevia.util.ObjArrayList;

class DoughnutSeriesView extends PieSeriesView {
	/**
	 * Ring thickness set by drawMarkers; buildSliceArc subtracts it from the outer radius to get
	 * the inner arc.
	 */
	private int gap;

	DoughnutSeriesView(ChartItemView item) {
		super(item);
	}

	@Override
	public void fillBuffer(RectRegion rasterBuffer) {
		for (int i = ((ObjArrayList) this).size; i-- > 0;) {
			ChartItemView.markPath25(rasterBuffer, getPolygon(i));
		}
	}

	@Override
	short getType2() {
		return 7;
	}

	@Override
	boolean hasSliceOffset() {
		// Only the last series, which is the outermost ring, gets exploded slices.
		return getSeriesIndex() == getRoot().getElementCount() - 1;
	}

	@Override
	void drawMarkers(Canvas canvas) {
		ChartTitle style = getTheme();
		TileGroup parent = (TileGroup)getRoot();
		bounds.copyFrom(parent);
		bounds.grow(-chartModel.insetX, -chartModel.insetY);
		parent.fitToCell(bounds);
		int childCount = parent.getElementCount();
		// Removes getValueCount() percent of the width, rounded; width 200 with 10 gives 200 - 21
		// = 179.
		int offset = bounds.width - ((bounds.width * style.getValueCount()) + bounds.width / 2) / 100;
		int radius = (offset - (offset * style.getCategoryNames() + offset / 2) / 100) / (childCount * 2);
		gap = radius;
		// Series 0 shrinks the most and becomes the innermost ring, while the last series does not
		// shrink.
		int explosion = childCount * gap - (getSeriesIndex() + 1) * gap;
		bounds.grow(-explosion, -explosion);
		layoutSlices(canvas);
	}

	@Override
	void paintSliceLabel(Canvas canvas, int i, Polygon2 poly) {
		// Takes points a quarter and three quarters of the way along the outline, one on each arc.
		int x0 = poly.xs[poly.count * 75 / 100];
		int y0 = poly.ys[poly.count * 75 / 100];
		int x1 = poly.xs[poly.count * 25 / 100];
		int y1 = poly.ys[poly.count * 25 / 100];
		getRenderer(i).placeInRect(canvas, x0, y0, x1, y1);
	}

	@Override
	void buildSliceArc(Polygon2 poly, double start, double theta, boolean includeCenter) {
		super.buildSliceArc(poly, start, theta, false);
		int radius = bounds.width / 2;
		int x = bounds.x + bounds.width / 2;
		int y = bounds.y + bounds.height / 2;
		int spanSize = Math.max(3, Math.min(12, 12 - radius / 10));
		radius -= gap;
		// Walks back from the slice end to its start at the inner radius, so the outline goes out
		// along the outer arc and returns along the inner one.
		for (int i = 0; true; i += spanSize) {
			double t1 = Math.max(start + theta - i, start);
			int x1 = (int) (x + (double) radius * Math.cos(t1 * Math.PI / 180) + 0.5);
			int y1 = (int) (y + (double) radius * Math.sin(t1 * Math.PI / 180) + 0.5);
			poly.addPoint(x1, y1);
			if (t1 <= start) {
				break;
			}
		}
	}

}
