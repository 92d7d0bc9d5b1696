package com.elrevia.paint;

/**
 * The head at one end of a line. Style 0 is none, 1 a filled triangle, 2 a notched (stealth)
 * triangle, 3 a diamond, 4 an oval and 5 an open arrow; width and length run from 0 (narrow,
 * short) to 2 (wide, long) and scale with the pen weight. As a Point3D, x is the style, y the
 * width and z the length.
 */
public class ArrowHead extends Point3D {

	private boolean start;
	private Polygon2 shape = new Polygon2();

	public ArrowHead(boolean start) {
		this.start = start;
		// Width and length start at 1, the middle of 0 to 2.
		y = 1;
		z = 1;
	}

	public void copyFrom(ArrowHead other) {
		start = other.start;
		x = other.x;
		y = other.y;
		z = other.z;
	}

	public short getStyle() {
		return x;
	}

	public void setStyle(short style) {
		x = style;
	}

	public short getWidth() {
		return y;
	}

	public void setWidth(short width) {
		y = width;
	}

	public short getLength() {
		return z;
	}

	public void setLength(short length) {
		z = length;
	}

	/**
	 * Draws the head at the start or end of the line from (x1, y1) to (x2, y2) with the canvas's
	 * pen, filling it in the pen colour.
	 */
	public void drawAt(Canvas canvas, int x1, int y1, int x2, int y2) {
		if (getStyle() == 0 || !buildShape(canvas, x1, y1, x2, y2)) {
			return;
		}
		ColorState pen = canvas.getFillStyle();
		CellValue brush = canvas.getTextStyle();
		CellValue saved = new CellValue();
		// The brush is saved and restored at the end, so drawing the head leaves the canvas' brush
		// as it was.
		saved.copyFrom(brush);
		canvas.setTextStyleValues(getStyle() == 5 ? 0 : 1, pen.getColor(), 0);
		if (getStyle() == 4) {
			int r = halfWidth(canvas);
			// The oval is centred on the tip, with halfWidth as its radius.
			canvas.drawEllipse(shape.xs[0] - r, shape.ys[0] - r, 2 * r, 2 * r);
		} else if (getStyle() == 5) {
			// The open arrow is two strokes through the tip, from one barb to the other, with no
			// fill.
			canvas.moveTo(shape.xs[1], shape.ys[1]);
			canvas.drawLineTo(shape.xs[0], shape.ys[0]);
			canvas.drawLineTo(shape.xs[shape.count - 1], shape.ys[shape.count - 1]);
		} else {
			canvas.drawPolygonAll(shape);
		}
		canvas.setTextStyleFrom(saved);
	}

	/**
	 * Sets the margins by which the head reaches out of the box of the line from (x, y) to (x +
	 * width, y + height): left, top, right and bottom, each 0 or more.
	 */
	public void measure(Canvas canvas, int x, int y, int width, int height, Bounds margins) {
		margins.set(0, 0, 0, 0);
		if (getStyle() == 0 || !buildShape(canvas, x, y, x + width, y + height)) {
			return;
		}
		Rect box = shape.getBounds();
		int r = getStyle() == 4 ? halfWidth(canvas) : 0;
		// Worked example: a head whose box starts 3 left of the line and is 0 wide for a vertical
		// line gives a left margin of 3.
		margins.left = Math.max(0, Math.min(x, x + width) - box.x + r);
		margins.top = Math.max(0, Math.min(y, y + height) - box.y + r);
		margins.right = Math.max(0, box.x + box.width + r - Math.max(x, x + width));
		margins.bottom = Math.max(0, box.y + box.height + r - Math.max(y, y + height));
	}

	private int halfWidth(Canvas canvas) {
		// Pen weight of at least 1, times width plus 2. Weight 1 and width 1 give 3; weight 2 and
		// width 2 give 8.
		return Math.max(1, canvas.getFillStyle().getWeight()) * (getWidth() + 2);
	}

	/**
	 * Puts the outline of the head in shape, tip first; false for a line of no length.
	 */
	private boolean buildShape(Canvas canvas, int x1, int y1, int x2, int y2) {
		int tipX = start ? x1 : x2;
		int tipY = start ? y1 : y2;
		// The direction points toward the tip, from the far end to the end that takes the head.
		double dx = start ? x1 - x2 : x2 - x1;
		double dy = start ? y1 - y2 : y2 - y1;
		double len = Math.sqrt(dx * dx + dy * dy);
		if (len == 0) {
			return false;
		}
		double ux = dx / len;
		double uy = dy / len;
		// Weight times (2 * length + 3): weight 1 and length 1 give 5.
		double back = Math.max(1, canvas.getFillStyle().getWeight()) * (2 * getLength() + 3);
		double half = halfWidth(canvas);
		// The polygon is reused, so each call starts it empty.
		shape.count = 0;
		shape.addPoint(tipX, tipY);
		// A barb sits back along the line by back, and half out to one side. Worked example: a
		// line running right to a tip at (100, 50), with weight, width and length all 1, gives
		// back 5 and half 3. The barbs are then (95, 53) and (95, 47).
		shape.addPoint((int) Math.round(tipX - ux * back - uy * half), (int) Math.round(tipY - uy * back + ux * half));
		if (getStyle() == 2) {
			// The notch sits on the line between the barbs at two thirds of back. The diamond's
			// far corner sits at twice back. Either way the points run tip, barb, middle, barb, so
			// the outline closes.
			shape.addPoint((int) Math.round(tipX - ux * back * 2 / 3), (int) Math.round(tipY - uy * back * 2 / 3));
		} else if (getStyle() == 3) {
			shape.addPoint((int) Math.round(tipX - ux * back * 2), (int) Math.round(tipY - uy * back * 2));
		}
		shape.addPoint((int) Math.round(tipX - ux * back + uy * half), (int) Math.round(tipY - uy * back - ux * half));
		return true;
	}
}
