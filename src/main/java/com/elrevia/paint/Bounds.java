/*
 * Holds an integer rectangle as four public edges, with left and top inclusive and right and
 * bottom exclusive, as contains shows. Query methods test points and rectangles against those
 * edges, while intersect, inflate, translate and the setters change the edges in place, so every
 * holder of a shared instance sees the change. The second group of methods forwards to the first
 * under other names, and setBounds converts an origin and size into edges.
 */
package com.elrevia.paint;

import com.elrevia.util.Obj;

public class Bounds extends Obj {

	public int left;
	public int top;
	public int right;
	public int bottom;

	public Bounds() {
	}

	/**
	 * Takes edges, not an origin and size; nothing orders them, so a left above right gives a
	 * rectangle that isEmpty reports as empty.
	 */
	public Bounds(int x1, int y1, int x2, int y2) {
		left = x1;
		top = y1;
		right = x2;
		bottom = y2;
	}

	public boolean contains(int x, int y) {
		if ((x >= left) && (x < right) && (y >= top) && (y < bottom)) {
			return true;
		}
		return false;
	}

	public boolean containsRange(int x1, int y1, int x2, int y2) {
		// Edges compare inclusively on both sides, so a range equal to this rectangle counts as
		// contained.
		if ((x1 >= left) && (x2 <= right) && (y1 >= top) && (y2 <= bottom)) {
			return true;
		}
		return false;
	}

	public boolean containsRect(Bounds other) {
		if ((other.left >= left) && (other.right <= right) && (other.top >= top) && (other.bottom <= bottom)) {
			return true;
		}
		return false;
	}

	public void copyFrom(Bounds other) {
		left = other.left;
		top = other.top;
		right = other.right;
		bottom = other.bottom;
	}

	public int getHeight() {
		return bottom - top;
	}

	public int getWidth() {
		return right - left;
	}

	public void inflate(int dx, int dy) {
		left -= dx;
		right += dx;
		top -= dy;
		bottom += dy;
	}

	/**
	 * Moves each edge inward to the argument, then clamps so left never exceeds right nor top
	 * bottom. Example: {0,0,10,10} with (5,5,20,20) becomes {5,5,10,10} and returns true; with
	 * (20,0,30,10) left becomes 20, is clamped to 10, and the result has width 0 and returns
	 * false.
	 */
	public boolean intersect(int x1, int y1, int x2, int y2) {
		if (x1 > left) {
			left = x1;
		}
		if (x2 < right) {
			right = x2;
		}
		if (y1 > top) {
			top = y1;
		}
		if (y2 < bottom) {
			bottom = y2;
		}
		if (left > right) {
			left = right;
		}
		if (top > bottom) {
			top = bottom;
		}
		if ((left < right) && (top < bottom)) {
			return true;
		}
		return false;
	}

	public boolean intersectWith(Bounds other) {
		return intersect(other.left, other.top, other.right, other.bottom);
	}

	/**
	 * Sets the value of this rectangle to the intersection of the passed in rectangles.
	 */
	public boolean setIntersection(Bounds first, Bounds second) {
		// Copying first makes it the starting rectangle that intersect then shrinks by second.
		copyFrom(first);
		return intersect(second.left, second.top, second.right, second.bottom);
	}

	public boolean overlaps(int x1, int y1, int x2, int y2) {
		// Strict comparisons mean rectangles that only share an edge, such as {0,0,10,10} and
		// (10,0,20,10), do not overlap.
		if ((x1 < right) && (y1 < bottom) && (x2 > left) && (y2 > top)) {
			return true;
		}
		return false;
	}

	public boolean isEmpty() {
		if ((left >= right) || (top >= bottom)) {
			return true;
		}
		return false;
	}

	public void translate(int dx, int dy) {
		left += dx;
		right += dx;
		top += dy;
		bottom += dy;
	}

	public boolean overlaps2(int x1, int y1, int x2, int y2) {
		if ((x1 < right) && (y1 < bottom) && (left < x2) && (top < y2)) {
			return true;
		}
		return false;
	}

	public boolean contains2(int x, int y) {
		if ((x >= left) && (x < right) && (y >= top) && (y < bottom)) {
			return true;
		}
		return false;
	}

	public void set(int x1, int y1, int x2, int y2) {
		left = x1;
		top = y1;
		right = x2;
		bottom = y2;
	}

	public void setFrom(Bounds2 source) {
		// Adding width and height to the origin yields the exclusive right and bottom edges.
		left = source.x;
		right = source.x + source.width;
		top = source.y;
		bottom = source.y + source.height;
	}

	/* The names that callers give the members above. */

	public int width() {
		return getWidth();
	}

	public int height() {
		return getHeight();
	}

	public boolean intersects(int x1, int y1, int x2, int y2) {
		return overlaps(x1, y1, x2, y2);
	}

	public boolean intersects(Bounds other) {
		return overlaps(other.left, other.top, other.right, other.bottom);
	}

	public boolean containsRect(int x1, int y1, int x2, int y2) {
		return containsRange(x1, y1, x2, y2);
	}

	public boolean contains(Bounds other) {
		return containsRect(other);
	}

	public boolean intersect(Bounds other) {
		return intersectWith(other);
	}

	public void offset(int dx, int dy) {
		translate(dx, dy);
	}

	/**
	 * Converts origin and size to edges, as setFrom does.
	 */
	public void setBounds(int x, int y, int width, int height) {
		set(x, y, x + width, y + height);
	}

	public String toString() {
		return super.toString();
	}
}
