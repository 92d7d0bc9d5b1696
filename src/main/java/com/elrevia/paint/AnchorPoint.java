package com.elrevia.paint;

/**
 * A Point under the name that its callers give it.
 */
public class AnchorPoint extends Point {

	public AnchorPoint() {
	}

	public AnchorPoint(int x, int y) {
		super(x, y);
	}
}
