package com.elrevia.paint;

/**
 * A Point under the name that its callers give it.
 */
public class PolyPoint extends Point {

	public PolyPoint() {
	}

	public PolyPoint(int x, int y) {
		super(x, y);
	}
}
