package com.elrevia.paint;

/**
 * An AnchorPoint as the polygon of a drawing object holds it.
 */
public class PolyPoint extends AnchorPoint {

	public PolyPoint() {
	}

	/**
	 * Coordinates pass to AnchorPoint unchanged, with no conversion or check.
	 */
	public PolyPoint(int x, int y) {
		super(x, y);
	}
}
