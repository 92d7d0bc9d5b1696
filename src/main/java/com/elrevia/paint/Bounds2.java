package com.elrevia.paint;

import com.elrevia.util.Obj;

/**
 * A rectangle held as its origin and its size. Example: x 5 with width 10 covers 5 up to, but not
 * including, 15.
 */
public class Bounds2 extends Obj {

	public int x;
	public int y;
	public int width;
	public int height;

	public Bounds2() {
	}

	public Bounds2(int x, int y, int width, int height) {
		setBounds(x, y, width, height);
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void copyFrom(Bounds2 other) {
		setBounds(other.x, other.y, other.width, other.height);
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void moveTo(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public boolean contains(int px, int py) {
		// The left and top edges are inside; the right and bottom edges are not.
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	public boolean contains(Bounds2 other) {
		// The edges may coincide and still count as contained.
		return other.x >= x && other.y >= y && other.x + other.width <= x + width
				&& other.y + other.height <= y + height;
	}

	public boolean intersects(Bounds2 other) {
		// Rectangles that only touch at an edge do not intersect.
		return other.x < x + width && other.y < y + height && other.x + other.width > x
				&& other.y + other.height > y;
	}

	/**
	 * Clips in place to the other rectangle and returns whether any area remains. With no overlap
	 * the size collapses to zero rather than going negative.
	 */
	public boolean intersect(Bounds2 other) {
		// Right and bottom are taken before x and y move, since both need the old origin. Worked
		// example: (0, 0, 10, 10) clipped by (5, 5, 10, 10) gives (5, 5, 5, 5).
		int right = Math.min(x + width, other.x + other.width);
		int bottom = Math.min(y + height, other.y + other.height);
		x = Math.max(x, other.x);
		y = Math.max(y, other.y);
		width = Math.max(0, right - x);
		height = Math.max(0, bottom - y);
		return width > 0 && height > 0;
	}

	/**
	 * Grows this rectangle to cover the other one as well. An empty rectangle takes the other's
	 * place.
	 */
	public void union(Bounds2 other) {
		// Other is not checked, so an empty other still stretches this one to reach its corner.
		if (width <= 0 || height <= 0) {
			copyFrom(other);
			return;
		}
		int right = Math.max(x + width, other.x + other.width);
		int bottom = Math.max(y + height, other.y + other.height);
		x = Math.min(x, other.x);
		y = Math.min(y, other.y);
		width = right - x;
		height = bottom - y;
	}

	public boolean isSameAs(Bounds2 other) {
		return x == other.x && y == other.y && width == other.width && height == other.height;
	}

	/**
	 * A new polygon through the four corners, clockwise from the top left.
	 */
	public Polygon2 toPolygon() {
		Polygon2 polygon = new Polygon2();
		polygon.addRect(this);
		return polygon;
	}

	/* The names that callers give the members above. */

	public void set(int x, int y, int width, int height) {
		setBounds(x, y, width, height);
	}

	public void setRect(int x, int y, int width, int height) {
		setBounds(x, y, width, height);
	}

	public void setFrom(Bounds2 other) {
		copyFrom(other);
	}

	public void offset(int dx, int dy) {
		translate(dx, dy);
	}

	public boolean sameAs(Bounds2 other) {
		return isSameAs(other);
	}

	/**
	 * Grows each side outward by dx and dy; negative values shrink it.
	 */
	public void grow(int dx, int dy) {
		// Worked example: grow(2, 3) on (10, 10, 20, 20) gives (8, 7, 24, 26).
		x -= dx;
		y -= dy;
		width += 2 * dx;
		height += 2 * dy;
	}
}
