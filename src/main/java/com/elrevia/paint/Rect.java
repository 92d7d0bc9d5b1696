package com.elrevia.paint;

/**
 * The rectangle type of the layout and text code; the same origin and size as Bounds2.
 */
public class Rect extends Bounds2 {

	public Rect() {
	}

	/**
	 * Arguments pass to Bounds2 in the same order: origin first, then width and height.
	 */
	public Rect(int x, int y, int width, int height) {
		super(x, y, width, height);
	}
}
