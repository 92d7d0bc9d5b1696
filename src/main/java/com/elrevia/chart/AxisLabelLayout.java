/*
 * Maps category indices of a point-count scale to pixel positions along a vertical or horizontal
 * axis, and lays out the axis labels and grid marks. refresh chooses between edge and slot-centred
 * positioning. prepare sizes the label list from the stride and point count, sets the grid child
 * counts and lays out ticks and labels, and it keeps widening the label stride while isOrdered()
 * holds. paintFrame then formats each label and places it beside the partner rectangle.
 */
package com.elrevia.chart;

import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.CellValue2;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.ResettableCharBuffer;

class AxisLabelLayout extends LayoutElement {
	private boolean visible;

	/**
	 * A category axis holds a ScaleBase (a DateScale for a time axis).
	 */
	private ScaleBase getScale() {
		return (ScaleBase)this.values;
	}

	AxisLabelLayout(ChartItemView item, PlotLayout layout) {
		super(item, layout);
	}

	/**
	 * In centred mode value v maps to the middle of its slot; otherwise it maps to the slot's
	 * leading edge.
	 */
	int toCoordinate(double v) {
		if (visible) {
			return roundedCoordinate(v);
		} else {
			return valueToCoordinate(v);
		}
	}

	/**
	 * Pixel width of one category slot, measured between v and v+1.
	 */
	int pixelSpan(double v) {
		int u0 = valueToCoordinate(v);
		int u1 = valueToCoordinate(v + 1);
		return Math.abs(u1 - u0);
	}

	int measureSpan(Canvas canvas, boolean horizontal) {
		int maxSpan = 0;
		// Returns the largest label extent: heights when horizontal is true, widths otherwise.
		for (int i = ((ObjArrayList) this).size; i-- > 0;) {
			Bounds2 r = getItemAt(i);
			maxSpan = Math.max(maxSpan, horizontal ? r.height : r.width);
		}
		return maxSpan;
	}

	int measureLabels(Canvas canvas) {
		return measureSpan(canvas, !this.isVertical);
	}

	int roundedCoordinate(double v) {
		// Midpoint of the two slot edges, rounded up on ties; edges 100 and 125 give 113.
		return (((valueToCoordinate(v) + valueToCoordinate(v + 1)) + 1) / 2);
	}

	int getPadding() {
		return pixelSpan(0);
	}

	int valueToCoordinate(double v) {
		int tmax = getScale().getPointCount();
		// Scales v by length/pointCount with rounding: length 300, 12 points and v 5 give
		// (1500+6)/12 = 125. The offset is then applied from one end or the other, depending on
		// orientation and isAttached.
		int u = (int) (((v * getLength()) + tmax / 2) / tmax);
		if (isVertical) {
			if (isAttached) {
				return bounds.top + u;
			} else {
				return bounds.bottom - u;
			}
		} else {
			if (isAttached) {
				return bounds.right - u;
			} else {
				return bounds.left + u;
			}
		}
	}

	int getDefaultSize() {
		return valueToCoordinate((int) getScale().getEndPosition());
	}

	int toPosition(double v) {
		return toCoordinate(v);
	}

	public String getText() {
		int code;
		switch (getScale().getStyleKind()) {
		case 0:
			code = 19;
			break;
		default:
			code = 20;
		}
		return chartContext.getResourceString(code);
	}

	@Override
	void refresh() {
		super.refresh();
		visible = getScale().isZeroAllowed();
	}

	private void resetGrid() {
		// One grid mark per tick interval plus one for the closing edge; 12 points every 3 gives
		// 5.
		int n = getScale().getPointCount() / getScale().getTickInterval() + 1;
		startMarker.setChildCount(n);
		fillStyle.setChildCount(n);
		endMarker.setChildCount(0);
		lineStyle.setChildCount(0);
	}

	private void layoutLabels() {
		int n = 0;
		if (hasItems) {
			int tmax = getScale().getPointCount();
			// With 10 points and stride 3, both modes give 4 labels. With 9 points, centred mode
			// gives 3 while edge mode adds one for the final edge and gives 4.
			n = tmax / itemStride;
			if (visible) {
				n += ((tmax % itemStride) > 0) ? 1 : 0;
			} else {
				n += 1;
			}
		}
		resizeItems(n, false);
	}

	@Override
	void prepare(Canvas canvas) {
		super.prepare(canvas);
		layoutLabels();
		resetGrid();
		layoutItems(canvas);
		// Each pass widens the stride by one and rebuilds the labels until isOrdered() reports
		// false.
		while (isOrdered()) {
			++itemStride;
			layoutLabels();
			paintContent(canvas);
		}
	}

	@Override
	void layoutItems(Canvas canvas) {
		HitRect pr = getPartnerRect();
		SizeSpec spec = super.data.getLabelSettings();
		int u1 = canvas.scaleX(spec.getValue());
		short u2 = spec.getMode();
		int sy = getScale().getTickInterval();
		for (int i = 0, n = ((ObjArrayList) fillStyle).size; i < n; ++i) {
			// Tick i sits at index i times the tick interval.
			int y0 = valueToCoordinate(i * sy);
			HitRect er = startMarker.endUpdate(i);
			fillRect(er, pr, y0);
			HitRect r = fillStyle.endUpdate(i);
			alignRect(r, u1, u2, y0);
		}
		paintContent(canvas);
		this.titleItem.layoutItem(canvas);
	}

	@Override
	void paintFrame(Canvas canvas, CellValue2 v) {
		HitRect pr = fillStyle.endUpdate(0);
		ResettableCharBuffer stringBuffer = chartContext.getClipBuffer();
		for (int i = 0; i < ((ObjArrayList) this).size; ++i) {
			// Label i shows category i*itemStride, formatted into the shared clip buffer before it
			// is measured into r.
			int mark = i * itemStride;
			int y0 = toCoordinate(mark);
			Bounds2 r = getItemAt(i);
			getScale().formatItem(mark, stringBuffer);
			int tx, ty;
			if (isVertical) {
				canvas.applyFill(stringBuffer, r, v, 0x2000);
				// Vertical labels go left of the partner rectangle, or right of it when reversed,
				// centred on their tick.
				tx = isReversed ? pr.right + chartContext.insetX36 : pr.left - r.width - chartContext.insetX36;
				ty = y0 - r.height / 2;
			} else {
				canvas.applyFill(stringBuffer, r, v, 0x8000);
				tx = y0 - r.width / 2;
				// Horizontal labels are centred on their tick and placed below the partner
				// rectangle, or above it when reversed.
				ty = isReversed ? pr.top - r.height - chartContext.insetY36 : pr.bottom + chartContext.insetY36;
			}
			r.moveTo(tx, ty);
		}
	}
}
