package com.elrevia.chart;

import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.CellValue2;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.ResettableCharBuffer;

class AxisLabelLayout extends LayoutElement {
	private boolean visible;

	AxisLabelLayout(ChartItemView item, PlotLayout layout) {
		super(item, layout);
	}

	int toCoordinate(double v) {
		if (visible) {
			return roundedCoordinate(v);
		} else {
			return valueToCoordinate(v);
		}
	}

	int pixelSpan(double v) {
		int u0 = valueToCoordinate(v);
		int u1 = valueToCoordinate(v + 1);
		return Math.abs(u1 - u0);
	}

	int measureSpan(Canvas canvas, boolean horizontal) {
		int maxSpan = 0;
		for (int i = ((ObjArrayList) this).size; i-- > 0;) {
			Bounds2 r = getItemAt(i);
			maxSpan = Math.max(maxSpan, horizontal ? r.height : r.width);
		}
		return maxSpan;
	}

	int measureLabels(Canvas canvas) {
		return measureSpan(canvas, super.data.isHorizontal());
	}

	/**
	 * Midpoint of the pixel span between v and v + 1, rounded half up; coordinates 10 and 15 give
	 * (25 + 1) / 2 = 13.
	 */
	int roundedCoordinate(double v) {
		return (((valueToCoordinate(v) + valueToCoordinate(v + 1)) + 1) / 2);
	}

	int getPadding() {
		return pixelSpan(0);
	}

	@Override
	int valueToCoordinate(double v) {
		int tmax = canvas.getHeightPx();
		// Scales v by length / tmax, rounded half up; v = 50, length 200, tmax 100 gives (10000 +
		// 50) / 100 = 100.
		int u = (int) (((v * getLength()) + tmax / 2) / tmax);
		// Attached vertical axes count down from the top and others count up from the bottom;
		// horizontal ones count from the right or from the left.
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
		return valueToCoordinate((int) canvas.measure());
	}

	int toPosition(double v) {
		return toCoordinate(v);
	}

	public String getText() {
		int code;
		switch (canvas.getZoomPercent()) {
		case 0:
			code = 19;
			break;
		default:
			code = 20;
		}
		return plot.getString(code);
	}

	@Override
	void refresh() {
		super.refresh();
		visible = canvas.isVisible();
	}

	private void resetGrid() {
		// One grid line per print-height step plus one for the origin; 100 / 25 + 1 = 5.
		int n = canvas.getHeightPx() / canvas.getPrintHeight() + 1;
		startMarker.setCount(n);
		fillStyle.setCount(n);
		this.titleItem.setCount(0);
		lineStyle.setCount(0);
	}

	private void layoutLabels() {
		int n = 0;
		if (hasItems) {
			int tmax = canvas.getHeightPx();
			// tmax 10 with stride 3 gives 4 labels either way; with stride 5 it gives 2 when
			// visible and 3 otherwise, since only visible counts a partial last stride.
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
		// Each pass widens the stride and rebuilds the label count until no labels are left over.
		while (hasLabelsLeft()) {
			++itemStride;
			layoutLabels();
			updateLayout(canvas);
		}
	}

	@Override
	void layoutItems(Canvas canvas) {
		HitRect pr = getPartnerRect();
		SizeSpec spec = super.data.getSizeSpec();
		int u1 = canvas.scaleX(spec.getValue());
		short u2 = spec.getMode();
		int sy = this.canvas.getPrintHeight();
		for (int i = 0, n = ((ObjArrayList) fillStyle).size; i < n; ++i) {
			int y0 = valueToCoordinate(i * sy);
			HitRect er = startMarker.getItemAt(i);
			fillRect(er, pr, y0);
			HitRect r = fillStyle.getItemAt(i);
			alignRect(r, u1, u2, y0);
		}
		updateLayout(canvas);
		overlayItems.renderItems(canvas);
	}

	@Override
	void paintFrame(Canvas canvas, CellValue2 v) {
		HitRect pr = fillStyle.getItemAt(0);
		ResettableCharBuffer stringBuffer = plot.getFormatter();
		for (int i = 0; i < ((ObjArrayList) this).size; ++i) {
			int mark = i * itemStride;
			int y0 = toCoordinate(mark);
			Bounds2 r = getItemAt(i);
			this.canvas.formatValue(mark, stringBuffer);
			int tx, ty;
			if (isVertical) {
				canvas.applyFill(stringBuffer, r, v, 0x2000);
				tx = isReversed ? pr.right + plot.horizontalGap : pr.left - r.width - plot.horizontalGap;
				ty = y0 - r.height / 2;
			} else {
				canvas.applyFill(stringBuffer, r, v, 0x8000);
				tx = y0 - r.width / 2;
				ty = isReversed ? pr.top - r.height - plot.verticalGap : pr.bottom + plot.verticalGap;
			}
			r.moveTo(tx, ty);
		}
	}
}
