package com.elrevia.paint;

import com.elrevia.util.Group;
import com.elrevia.util.Obj;
import com.elrevia.util.TextBuffer;

/**
 * Measures text in one font without a drawing surface, for layout done away from painting (column
 * widths, header sizes, text that TextLayout measures with no Canvas). originX is the ascent,
 * originY the descent and spacing the whole line height, in pixels, of the font last set.
 */
public abstract class TextPainter extends Obj {

	protected Font2 font;
	protected int zoomPercent = 100;
	protected int dpi = SCREEN_YPI;
	protected int originX;
	protected int originY;
	protected int spacing;

	public TextPainter() {
	}

	/**
	 * Selects the font at the given zoom and resolution; context is the Canvas to measure with, or
	 * null.
	 */
	public abstract void setFont(Font2 font, Canvas context, int zoom, int dpi);

	public abstract int width(char c);

	public abstract int width(char[] chars, int start, int length);

	/**
	 * Selects the font at the given zoom on the screen.
	 */
	public void applyFont(Font2 font, Group group, int zoom) {
		// The Group is not used; a null Canvas with SCREEN_YPI gives screen metrics at the given
		// zoom.
		setFont(font, null, zoom, SCREEN_YPI);
	}

	/**
	 * Forgets the metrics of the font last set.
	 */
	public void invalidate() {
		// Zeroed metrics read as 0 through getOriginX and getSpacing until the next setFont.
		originX = 0;
		originY = 0;
		spacing = 0;
	}

	public boolean canRotateText() {
		// Returns false here; a subclass may override it.
		return false;
	}

	public int measureWidth(TextBuffer text, int start, int length) {
		// Reads the buffer's char array directly, so start and length index into it as given.
		return width(text.chars, start, length);
	}

	public Font2 getFont() {
		return font;
	}

	public int getZoom() {
		return zoomPercent;
	}

	public int getDpi() {
		return dpi;
	}

	public int getOriginX() {
		return originX;
	}

	public int getSpacing() {
		return spacing;
	}

	/* The names that callers give the members above. */

	public void begin(Font2 font, Group group, int zoom) {
		applyFont(font, group, zoom);
	}

	public void end() {
		invalidate();
	}
}
