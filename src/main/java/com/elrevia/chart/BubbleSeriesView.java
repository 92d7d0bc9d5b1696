/*
 * Draws each item as a circle polygon centred on its x and y values and sized by a third value. It
 * reuses the pie slice builder with a full 360-degree arc, and isPieShape returning false skips
 * the pie explosion.
 */
package com.elrevia.chart;

import com.elrevia.paint.RectRegion;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Bounds2;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.DoubleList;

class BubbleSeriesView extends PieSeriesView {

	BubbleSeriesView(ChartItemView item) {
		super(item);
	}

	@Override
	void clipTo(Bounds2 r) {
		super.clipTo(r);
		// Widens r to cover every bubble outline, since bubbles can reach past the base area.
		for (int i = ((ObjArrayList) this).size; i-- > 0;) {
			r.union(getPolygon(i).getBounds());
		}
	}

	@Override
	public void fillBuffer(RectRegion rasterBuffer) {
		for (int i = ((ObjArrayList) this).size; i-- > 0;) {
			ChartItemView.markPathFirst(rasterBuffer, getPolygon(i));
		}
	}

	@Override
	short getType2() {
		return 9;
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
		ChartTitle style = getTheme();
		double scale = style.getRadius() / 100.0;
		int scaleInc = Math.min(v0.getLength(), v1.getLength());
		for (int i = 0; i < ((ObjArrayList) this).size; ++i) {
			int x = v0.toPosition(valuesX.get(i));
			int y = v1.toPosition(values0.get(i));
			// Diameter grows with the value: shorter axis 400, radius setting 100 and value 2 give
			// 400*2/4 = 200 pixels.
			int spread = (int) (scaleInc * (scale * values1.get(i)) / 4);
			int r = spread / 2;
			this.bounds.setBounds(x - r, y - r, spread, spread);
			// Full circle starting at -90 degrees with no centre point; bounds is set just before
			// this call, so each bubble uses its own square.
			buildSliceArc(getPolygon(i), -90, 360, false);
			getRenderer(i).placeAt(canvas, x, y, r);
		}
	}

	@Override
	boolean isPieShape() {
		return false;
	}

}
