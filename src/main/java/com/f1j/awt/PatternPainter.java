/*
 * Fills and outlines shapes on a Graphics2D with pattern paints, building on an AWT paint context.
 * Fill calls for patterns the text style reports as split clip to the shape and then run fillRect,
 * which breaks the bounding rectangle into halves, triangles or quadrants and paints each part
 * with a simpler pattern, swapping foreground and background where needed. Each part's paint comes
 * from applyPaint, which asks the PatternPaintCache found in init for a region-sized paint, or
 * falls back to a solid foreground color. init must run before any drawing, since it sets
 * graphics2. startFrame and endFrame save and restore the text style around frame drawing.
 */
package com.f1j.awt;

import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Polygon2;
import com.elrevia.util.Group;
import com.elrevia.util.Mapper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;

public class PatternPainter extends AwtPaintContext {

	/**
	 * Paint and stroke cache found in init; while null, paints fall back to plain colors and
	 * strokes are built fresh.
	 */
	private PatternPaintCache styles;

	private Graphics2D graphics2;

	/**
	 * Draws from the character at iFirst to the one at iLast, rotated by r radians about (x, y),
	 * by translating and rotating the graphics transform and drawing at the origin. The transform
	 * is then put back, so later drawing is not affected.
	 */
	public void drawCharsAt(char[] c, int iFirst, int iLast, int x, int y,
			double r) {
		AffineTransform amp = new AffineTransform(graphics2.getTransform());
		AffineTransform amp2 = new AffineTransform();
		amp2.setToTranslation(x, y);
		graphics2.transform(amp2);
		amp2.setToRotation(r);
		graphics2.transform(amp2);
		drawChars(c, iFirst, iLast, 0, 0);
		graphics2.setTransform(amp);
	}

	/**
	 * For split patterns the clip is narrowed to the ellipse and the full box goes through
	 * fillRect, so each part keeps its own paint. The old clip is put back afterwards.
	 */
	public void fillOval(int l, int t, int w, int h) {
		if (textStyle.isSplitPattern()) {
			Shape s = graphics2.getClip();

			Ellipse2D.Double ellipse = new Ellipse2D.Double(l, t, w - 1,
					h - 1);
			graphics2.clip(ellipse);
			fillRect(l, t, w, h);
			graphics2.setClip(s);
		} else
		{
			applyPaint(l, t, w, h);
			graphics2.fillOval(l, t, w - 1, h - 1);
		}
	}

	/**
	 * Uses the same clip-then-fillRect route as fillOval for split patterns. Otherwise the paint
	 * is sized to the polygon's bounds.
	 */
	public void fillPolygon(Polygon2 p2) {

		Bounds2 b2 = p2.getBounds();
		Polygon p = new Polygon(p2.xs, p2.ys, p2.count);

		if (textStyle.isSplitPattern()) {
			Shape s = graphics2.getClip();
			graphics2.clip(p);
			fillRect(b2.x, b2.y, b2.width, b2.height);
			graphics2.setClip(s);
		} else {
			applyPaint(b2.x, b2.y, b2.width, b2.height);
			graphics2.fillPolygon(p);
		}
	}// end fillPolygon

	/**
	 * Split patterns are handed to the Polygon2 overload. Otherwise only patterned fills need the
	 * bounding box, which sizes the paint.
	 */
	public void fillPolygon(int xs[], int ys[], int count) {
		int minx;
		int maxx;
		int miny;
		int maxy;
		if (textStyle.isSplitPattern()) {
			fillPolygon(new Polygon2(xs, ys, count));
		} else {
			if (textStyle.isPatterned())
			{
				// Reads the first vertex, so a patterned fill needs count of at least 1. The
				// else-if is enough because a value below the minimum cannot also be above the
				// maximum.
				minx = maxx = xs[0];
				miny = maxy = ys[0];

				for (int i = 1; i < count; i++) {
					if (xs[i] < minx)
						minx = xs[i];
					else if (xs[i] > maxx)
						maxx = xs[i];
					if (ys[i] < miny)
						miny = ys[i];
					else if (ys[i] > maxy)
						maxy = ys[i];
				}

				applyPaint(minx, miny, maxx - minx, maxy - miny);
			} else {
				// A plain fill needs no region, so the paint is applied with empty bounds.
				applyPaint(0, 0, 0, 0);
			}
			graphics2.fillPolygon(xs, ys, count);
		}
	}

	/**
	 * Here x2 and y2 are the width and height. Each split-pattern case draws its parts and then
	 * sets the pattern back to its own value. It leaves foreground and background as it found
	 * them, because swapFillState calls come in pairs.
	 */
	public void fillRect(int x1, int y1, int x2, int y2) {

		int row = 0;
		int column = 0;
		int x[] = xPoints;
		int y[] = yPoints;
		Point middle;
		Point elbow;
		Point opposite;
		// split patterns are drawn part by part, each part with a simpler
		// pattern and, where needed, swapped colors
		switch (textStyle.getPattern()) {
		// Top half in normal colors, bottom half swapped; for y2 = 7, row is 3, so the parts are 3
		// and 4 high.
		case 55:
			textStyle.setPattern(51);
			row = y2 / 2;
			fillRect(x1, y1, x2, row);
			swapFillState();
			fillRect(x1, y1 + row, x2, y2 - row);
			swapFillState();
			textStyle.setPattern(55);
			break;

		// Left half drawn with swapped colors, right half with the original ones.
		case 56:
			swapFillState();
			textStyle.setPattern(52);
			column = x2 / 2;
			fillRect(x1, y1, column, y2);
			swapFillState();
			fillRect(x1 + column, y1, x2 - column, y2);
			textStyle.setPattern(56);
			break;

		// Splits along the diagonal from bottom-left to top-right, upper-left triangle swapped.
		// For a 10x10 box at the origin, elbow is (0,0) and middle (5,5), so the first paint
		// covers (0,0,5,5). The second triangle's opposite is (10,10), so its paint covers
		// (5,5,5,5).
		case 57:
			swapFillState();
			textStyle.setPattern(53);
			column = x2 / 2;
			row = y2 / 2;

			x[0] = x1;
			y[0] = y1;
			x[1] = x1;
			y[1] = y1 + y2;
			x[2] = x1 + x2;
			y[2] = y1;
			middle = new Point((int) ((x[1] + x[2]) * 0.5 + 0.5),
					(int) ((y[1] + y[2]) * 0.5 + 0.5));
			elbow = bisectPoint(x[1], y[1], x[2], y[2], 0);
			applyPaint(elbow.x, elbow.y, middle.x - elbow.x, middle.y
					- elbow.y);
			graphics2.fillPolygon(x, y, 3);

			swapFillState();

			x[0] = x1 + x2;
			y[0] = y1 + y2;
			opposite = bisectPoint(x[1], y[1], x[2], y[2], 1);
			applyPaint(middle.x, middle.y, opposite.x - middle.x, opposite.y
					- middle.y);
			graphics2.fillPolygon(x, y, 3);

			textStyle.setPattern(57);
			break;

		// Splits along the top-left to bottom-right diagonal, lower-left triangle swapped. For
		// 10x10 at the origin, elbow is (0,10), so the paint covers (0,5,5,5); opposite is (10,0),
		// so the second paint covers (5,0,5,5).
		case 58:
			textStyle.setPattern(54);
			swapFillState();
			column = x2 / 2;
			row = y2 / 2;

			x[0] = x1;
			y[0] = y1;
			x[1] = x1;
			y[1] = y1 + y2;
			x[2] = x1 + x2;
			y[2] = y1 + y2;
			middle = new Point((int) ((x[0] + x[2]) * 0.5 + 0.5),
					(int) ((y[0] + y[2]) * 0.5 + 0.5));
			elbow = bisectPoint(x[0], y[0], x[2], y[2], 2);
			applyPaint(elbow.x, middle.y, middle.x - elbow.x, elbow.y
					- middle.y);
			graphics2.fillPolygon(x, y, 3);

			swapFillState();

			x[1] = x1 + x2;
			y[1] = y1;
			opposite = bisectPoint(x[0], y[0], x[2], y[2], 3);
			applyPaint(middle.x, opposite.y, opposite.x - middle.x, middle.y
					- opposite.y);
			graphics2.fillPolygon(x, y, 3);

			textStyle.setPattern(58);
			break;

		// Lower-left and upper-right triangles, each sized to the whole box. Cases 60 to 62
		// reorder the patterns or corners, and 61 and 62 swap colors for the second triangle.
		case 59:

			textStyle.setPattern(51);
			applyPaint(x1, y1, x2, y2);

			x[0] = x1;
			y[0] = y1;
			x[1] = x1;
			y[1] = y1 + y2;
			x[2] = x1 + x2;
			y[2] = y1 + y2;
			graphics2.fillPolygon(x, y, 3);

			textStyle.setPattern(52);
			applyPaint(x1, y1, x2, y2);

			x[1] = x1 + x2;
			y[1] = y1;
			graphics2.fillPolygon(x, y, 3);

			textStyle.setPattern(59);
			break;

		case 60:

			textStyle.setPattern(52);
			applyPaint(x1, y1, x2, y2);

			x[0] = x1;
			y[0] = y1;
			x[1] = x1;
			y[1] = y1 + y2;
			x[2] = x1 + x2;
			y[2] = y1 + y2;
			graphics2.fillPolygon(x, y, 3);

			textStyle.setPattern(51);
			applyPaint(x1, y1, x2, y2);

			x[1] = x1 + x2;
			y[1] = y1;
			graphics2.fillPolygon(x, y, 3);

			textStyle.setPattern(60);
			break;

		case 61:

			textStyle.setPattern(51);
			applyPaint(x1, y1, x2, y2);

			x[0] = x1;
			y[0] = y1;
			x[1] = x1;
			y[1] = y1 + y2;
			x[2] = x1 + x2;
			y[2] = y1;
			graphics2.fillPolygon(x, y, 3);

			swapFillState();

			textStyle.setPattern(52);
			applyPaint(x1, y1, x2, y2);

			x[0] = x1 + x2;
			y[0] = y1 + y2;
			graphics2.fillPolygon(x, y, 3);

			swapFillState();

			textStyle.setPattern(61);
			break;

		case 62:

			textStyle.setPattern(52);
			applyPaint(x1, y1, x2, y2);

			x[0] = x1;
			y[0] = y1;
			x[1] = x1;
			y[1] = y1 + y2;
			x[2] = x1 + x2;
			y[2] = y1;
			graphics2.fillPolygon(x, y, 3);

			swapFillState();

			textStyle.setPattern(51);
			applyPaint(x1, y1, x2, y2);

			x[0] = x1 + x2;
			y[0] = y1 + y2;
			graphics2.fillPolygon(x, y, 3);

			swapFillState();

			textStyle.setPattern(62);
			break;

		// Four triangles meet at the centre (x1+column, y1+row), which stays in slot 1 throughout.
		// Top and left use the original colors, bottom and right the swapped ones.
		case 63:
			column = x2 / 2;
			row = y2 / 2;
			textStyle.setPattern(51);

			applyPaint(x1, y1, x2, row);
			x[0] = x1;
			y[0] = y1;
			x[1] = x1 + column;
			y[1] = y1 + row;
			x[2] = x1 + x2;
			y[2] = y1;
			graphics2.fillPolygon(x, y, 3);

			swapFillState();

			applyPaint(x1, y1 + row, x2, row);
			y[0] = y[2] = y1 + y2;
			graphics2.fillPolygon(x, y, 3);

			swapFillState();

			textStyle.setPattern(52);

			applyPaint(x1, y1, column, y2);
			x[0] = x[2] = x1;
			y[0] = y1;
			y[2] = y1 + y2;
			graphics2.fillPolygon(x, y, 3);

			swapFillState();

			applyPaint(x1 + column, y1, column, y2);
			x[0] = x[2] = x1 + x2;
			graphics2.fillPolygon(x, y, 3);

			swapFillState();

			textStyle.setPattern(63);
			break;

		// Quadrants drawn by recursion with non-split patterns, so each call ends in the default
		// case. The right-hand quadrants use swapped colors.
		case 64:

			column = x2 / 2;
			row = y2 / 2;
			textStyle.setPattern(53);
			this.fillRect(x1, y1, column, row);

			textStyle.setPattern(54);
			this.fillRect(x1, y1 + row, column, y2 - row);
			swapFillState();

			this.fillRect(x1 + column, y1, x2 - column, row);

			textStyle.setPattern(53);
			this.fillRect(x1 + column, y1 + row, x2 - column, y2 - row);
			swapFillState();

			textStyle.setPattern(64);
			break;

		default:
			applyPaint(x1, y1, x2, y2);
			graphics2.fillRect(x1, y1, x2, y2);
			break;
		}// end case;

	}// end fillRect

	/**
	 * Three-vertex scratch buffers shared by every instance and overwritten within each fillRect
	 * case.
	 */
	private static int[] xPoints = new int[3];
	private static int[] yPoints = new int[3];

	/**
	 * Shifts both points so the smaller x and y become zero and orders the x values. It then
	 * intersects the perpendicular through the segment's midpoint with a line of slope m, whose
	 * intercept is chosen by type. For (0,10)-(10,0) with type 0: m = 1, b = 10, perpendicular =
	 * -1, mb = 10, x = 0, giving (0,0).
	 */
	private Point bisectPoint(final int x1, final int y1, final int x2,
			final int y2, final int type) {

		int minx = Math.min(x1, x2);
		int miny = Math.min(y1, y2);
		int maxy = Math.max(y1, y2);
		int xIntersept = x1 - minx;
		int yIntersept = y1 - miny;
		int x3 = x2 - minx;
		int y3 = y2 - miny;
		int swap;

		double avx, avy, m, b, mb, x, perpendicular;

		if (xIntersept > x3) {
			swap = xIntersept;
			xIntersept = x3;
			x3 = swap;
		}
		avx = (xIntersept + x3) * 0.5;
		avy = (y3 + yIntersept) * 0.5;
		m = (double) (yIntersept - y3) / (x3 - xIntersept);
		switch (type) {
		case 0:
			b = yIntersept;
			break;
		case 1:
			b = -yIntersept;
			break;
		case 2:
			b = 0;
			break;
		case 3:
			b = 2 * y3;
			break;
		default:
			b = 0;
			break;
		}// eend switch

		// intersect the perpendicular through the midpoint with the line
		// selected by type
		perpendicular = -1.0 / m;
		mb = avy - perpendicular * avx;
		x = (mb - b) / (m - perpendicular);
		// Rounds, moves x back by minx, and flips y against maxy to return to drawing coordinates.
		return new Point((int) (x + 0.5) + minx, maxy
				- (int) (x * perpendicular + mb + 0.5));
	}// end bisectPoint

	/**
	 * Fetches the cache only when a group is given. Otherwise styles keeps its current value.
	 */
	public void init(Object p1, Object p2, com.grid.mvc.Adapter adapter, boolean b,
			Group g) {
		super.init(p1, p2, adapter, b, g);
		graphics2 = (Graphics2D) super.graphics;

		if (g != null) {
			styles = (PatternPaintCache) g
					.getInstance(Mapper.m_strMap[4]);
		}
		setClipped(true);

	}// end init

	/**
	 * For l=0, t=0, w=5, h=4, the four strips cover columns 0 to 4 and rows 0 to 3, the same
	 * footprint as the outline.
	 */
	public void drawRectOutline(int l, int t, int w, int h) {
		// thin patterned outlines are drawn as filled one-pixel rectangles
		if (textStyle.isFramePattern()
				&& (!fillStyle.isNone())
				&& !fillStyle.isPattern()
				&& (scaleX(fillStyle.getWeight()) <= 1)) {
			// Calls the superclass directly, so this class's saving and recoloring of the text
			// style does not take place.
			super.startFrame();
			w--;
			h--;
			graphics2.fillRect(l, t, w, 1);
			graphics2.fillRect(l, t + 1, 1, h - 1);
			graphics2.fillRect(l, t + h, w, 1);
			graphics2.fillRect(l + w, t, 1, h + 1);
			super.endFrame();

		} else
			super.drawRectOutline(l, t, w, h);
	}

	/**
	 * Safely set the color of this canvas. If the canvas is in XOR mode, this
	 * method will be a no-op. If the new color matches the current color, this
	 * method will be a no-op.
	 * 
	 * @param i the color index
	 */
	public void setColorIndex(int i) {
		// Also does nothing when there is no adapter to turn the index into a color.
		if ((!xorMode) && (super.adapter2 != null))
		{
			Color c = super.adapter2.getColor(i);
			Paint p = graphics2.getPaint();

			if (p != c && !c.equals(p))
				setColor(c);
		}
	}// end setColorIndex

	// -79 means that no fill state is saved
	private int savedMode = -79;

	/**
	 * Foreground and background held between startFrame and endFrame.
	 */
	private int savedStart;

	private int savedEnd;

	/**
	 * Restores the style only once per saved state, then marks it unsaved so a second call changes
	 * nothing.
	 */
	public void endFrame() {
		super.endFrame();
		if (savedMode != -79) {
			setTextStyleValues(savedMode, savedStart, savedEnd);
			savedMode = -79;
		}
	}// end endFrame

	/**
	 * Keeps the pattern and background but switches the foreground to index 4 for the frame. A
	 * second call before endFrame overwrites the saved values.
	 */
	public void startFrame() {
		savedMode = textStyle.getPattern();
		savedStart = textStyle.getForeground();
		savedEnd = textStyle.getBackground();
		super.startFrame();
		setTextStyleValues(savedMode, 4, savedEnd);
	}// end startFrame

	/**
	 * Exchanges foreground and background; a second call restores them.
	 */
	private void swapFillState() {
		int temp;
		temp = textStyle.getForeground();
		textStyle.setForeground(textStyle.getBackground());
		textStyle.setBackground(temp);

	}// end swapFillState(void)

	protected void applyForeground() {
		applyPaint(0, 0, 0, 0);
	}

	/**
	 * Does nothing without an adapter. The identity check skips setting a paint object that is
	 * already current.
	 */
	protected void applyPaint(int x, int y, int width, int height) {

		if (super.adapter2 != null) {
			Paint paint;
			if (styles == null) {
				paint = super.adapter2.getColor(textStyle.getForeground());
			} else {
				paint = styles.getPaint(adapter2, component, textStyle, x,
						y, width, height, getScaledWidth(), getScaledHeight());
			}
			if (graphics2.getPaint() != paint) {
				graphics2.setPaint(paint);
			}
		}
	}

	/**
	 * Without a cache a new BasicStroke is built each call, so it never matches the current stroke
	 * and is always set.
	 */
	protected void applyStrokeColor() {
		if (!fillStyle.isNone()) {
			setColorIndex(fillStyle.getColor());
			BasicStroke s;
			if (styles == null) {
				s = new BasicStroke(scaleX(fillStyle.getWeight()));
			} else {
				s = styles.getStroke(fillStyle.getStyle(), scaleX(fillStyle.getWeight()));
			}
			if (graphics2.getStroke() != s) {
				graphics2.setStroke(s);
			}
		}
	}
}// end class PatternPainter
