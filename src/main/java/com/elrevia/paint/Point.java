/*
 * Holds an integer x and y in public fields; set, setLocation, copyFrom and the Point overload of
 * set each overwrite both coordinates together.
 */
package com.elrevia.paint;

import com.elrevia.util.Obj;

/**
 * A point with integer coordinates.
 */
public class Point extends Obj {

	public int x;
	public int y;

	public Point() {
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void set(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void copyFrom(Point other) {
		x = other.x;
		y = other.y;
	}

	public void setLocation(int x, int y) {
		set(x, y);
	}

	public void set(Point other) {
		copyFrom(other);
	}
}
