package com.elrevia.paint;

/**
 * A Point under the name that its callers give it.
 */
public class IntPoint extends Point {

	public IntPoint() {
	}

	/**
	 * Coordinates pass to Point unchanged, with no conversion or check.
	 */
	public IntPoint(int x, int y) {
		super(x, y);
	}
}
