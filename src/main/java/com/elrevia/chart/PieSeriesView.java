/*
 * Splits one series' total into slices of a circle, each stored as a polygon used for drawing, hit
 * testing and rasterizing. drawMarkers gets a cell from the parent tile group and can shrink it by
 * the series total. layoutSlices then walks the values, building one arc polygon per slice and
 * placing its label. Subclasses change the arc, the label point and whether slices explode.
 */
package com.elrevia.chart;

import com.elrevia.paint.RectRegion;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Polygon2;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.DoubleList;

class PieSeriesView extends AbstractSeries {
	/**
	 * Square that buildSliceArc draws into; subclasses share it, and layoutSlices restores it
	 * after each slice.
	 */
	Bounds2 bounds = new Bounds2();
	private ObjArrayList polygons = new ObjArrayList();
	/**
	 * Series sum read in attach; every slice angle divides by it.
	 */
	private double total;

	PieSeriesView(ChartItemView item) {
		super(item);
	}

	@Override
	void handleHit(HoverTracker tracker) {
		for (int i = 0; i < ((ObjArrayList) this).size; ++i) {
			Polygon2 poly = getPolygon(i);
			if (poly.containsPoint(tracker.anchorX, tracker.anchorY)) {
				routeHit(tracker, getItem(i));
				break;
			}
		}
	}

	@Override
	void renderAll(Canvas canvas) {
		for (int i = 0; i < ((ObjArrayList) this).size; ++i) {
			ChartGroup group = getData(i);
			chartModel.applyLineStyle(canvas, group);
			chartModel.drawSeriesItem(canvas, group);
			ChartItemView.drawPathScaled(canvas, getPolygon(i));
		}
	}

	@Override
	Polygon2 getBounds(int index) {
		return getPolygon(index);
	}

	Polygon2 getPolygon(int index) {
		ObjArrayList items = polygons;
		return (Polygon2) (index >= items.size ? null : items.items[index]);
	}

	@Override
	short getType2() {
		return 6;
	}

	@Override
	void attach(Series series) {
		super.attach(series);
		total = super.model.getTotalValue();
		resizeBounds(polygons, ((ObjArrayList) this).size);
	}

	@Override
	public void fillBuffer(RectRegion rasterBuffer) {
		for (int i = ((ObjArrayList) this).size; i-- > 0;) {
			ChartItemView.markPathMid(rasterBuffer, getPolygon(i));
		}
	}

	@Override
	boolean isEnabled() {
		// Also guards the divide by total in layoutSlices.
		return total > 0;
	}

	boolean hasSliceOffset() {
		return true;
	}

	@Override
	void drawMarkers(Canvas canvas) {
		TileGroup parent = (TileGroup)getRoot();
		parent.layoutCell(bounds, getSeriesIndex());
		ChartTitle style = getTheme();
		if (style.isDirty()) {
			// Sizes the pie by its share of the largest total: a width of 200 at half the maximum
			// gives an inset of 50 per side, leaving 100.
			double ratio = total / parent.maxValue;
			int inset = (int) (((bounds.width - ratio * bounds.width) / 2));
			bounds.grow(-inset, -inset);
		}
		layoutSlices(canvas);
	}

	void paintSliceLabel(Canvas canvas, int i, Polygon2 poly) {
		int x0 = poly.xs[0];
		int y0 = poly.ys[0];
		// The label goes between the first point, which is the centre, and the middle of the
		// outline.
		int x1 = poly.xs[poly.count / 2];
		int y1 = poly.ys[poly.count / 2];
		getRenderer(i).placeInRect(canvas, x0, y0, x1, y1);
	}

	void layoutSlices(Canvas canvas) {
		ChartTitle style = getTheme();
		// Slices start at getSeriesLength() minus 90 degrees and advance by each slice's angle.
		double angle = style.getSeriesLength() - 90;
		DoubleList valueData = super.model.getValueLists()[1];
		for (int i = 0; i < ((ObjArrayList) this).size; ++i) {
			double value = valueData.get(i);
			// A slice's angle is its share of 360; 25 out of 100 gives 90.
			double theta = 360 * (value / total);
			Polygon2 poly = getPolygon(i);
			// buildSliceArc can shrink and move bounds, so bounds is saved and restored around
			// each slice to keep the explosion from adding up.
			int bx = this.bounds.x;
			int by = this.bounds.y;
			int bwi = this.bounds.width;
			int bhi = this.bounds.height;
			buildSliceArc(poly, angle, theta, true);
			this.bounds.setBounds(bx, by, bwi, bhi);
			angle += theta;
			paintSliceLabel(canvas, i, poly);
		}
	}

	void buildSliceArc(Polygon2 poly, double start, double theta, boolean includeCenter) {
		if (isPieShape()) {
			ChartTitle chartTitle = getTheme();
			int explosion = chartTitle.getValueCount();
			if (explosion != 0) {
				// The explosion is half of getValueCount() percent of the width, rounded; width
				// 200 with 10 gives 10, which shrinks each side before the shift along the slice's
				// middle angle.
				int ty = ((this.bounds.width * explosion + this.bounds.width / 2) / 100) / 2;
				bounds.grow(-ty, -ty);
				if (hasSliceOffset()) {
					double midAngle = start + theta / 2;
					int tx = (int) ((ty * Math.cos(midAngle * Math.PI / 180)) + 0.5);
					ty = (int) ((double) ty * Math.sin(midAngle * Math.PI / 180) + 0.5);
					bounds.translate(tx, ty);
				}
			}
		}

		int radius = bounds.width / 2;
		int x = bounds.x + radius;
		int y = bounds.y + radius;
		poly.count = 0;
		if (includeCenter) {
			poly.addPoint(x, y);
		}
		// The step in degrees gets smaller as the radius grows: radius 50 gives 7, radius 90 or
		// more gives 3, and radii under 10 give 12.
		int spanSize = Math.max(3, Math.min(12, 12 - radius / 10));
		for (int i = 0; true; i += spanSize) {
			// The angle is clamped at theta so the last point lands exactly on the slice end;
			// theta 20 with step 7 gives angles 0, 7, 14 and 20 past start, and theta 0 gives one
			// point.
			double angle = start + Math.min(i, theta);
			int x2 = (int) (x + (double) radius * Math.cos(angle * Math.PI / 180) + 0.5);
			int y2 = (int) (y + (double) radius * Math.sin(angle * Math.PI / 180) + 0.5);
			poly.addPoint(x2, y2);
			if (i >= theta) {
				break;
			}
		}
	}

	boolean isPieShape() {
		return true;
	}

}
