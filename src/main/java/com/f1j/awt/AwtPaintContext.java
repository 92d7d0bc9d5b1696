package com.f1j.awt;

import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Font2;
import com.elrevia.paint.Polygon2;
import com.quavivan.ui.ImageControl;
import com.elrevia.util.Group;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.Mapper;
import com.elrevia.util.Obj;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.PrintGraphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * This class implements a canvas onto which drawing can be done.
 */

public class AwtPaintContext extends Canvas {

	private String fontNames[];
	/**
	 * Index into fontNames of the last exact match, which findFontName tries first; -1 means there
	 * is none yet.
	 */
	private int lastFontIndex = -1;
	private boolean useLogicalFonts = false;

	protected Graphics graphics;
	protected java.awt.Component component;
	private int screenResolution;
	protected Adapter adapter2;
	private FontCache fontCache;
	protected boolean xorMode = false;
	private Bounds2 clipRect2 = new Bounds2();
	/**
	 * Save stack for beginBatch and flushDrawing. It holds eight clips, so nesting deeper
	 * overflows the array.
	 */
	private Shape clipStack[] = new Shape[8];
	private int clipDepth;
	FontMetrics metrics;
	private int ascent, descent, lineHeight;
	private Font2 substitutedFont;

	private boolean serifAvailable;
	private boolean sansAvailable;
	private String serifName;
	private String sansName;

	public void drawSegment(int x1, int y1, int x2, int y2, int x3, int y3) {
		// Follows Graphics.copyArea: the area at (x1, y1) of size x2 by y2 is copied by the offset
		// (x3, y3).
		graphics.copyArea(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Return the context to its cleared initial state. The wrapped graphics is
	 * disposed when enabled is set.
	 */

	public void reset() {
		super.reset();
		component = null;
		if (graphics != null) {
			// The graphics is disposed only when enabled is set. Either way the reference is
			// dropped, so a pooled context keeps nothing.
			if (enabled) {
				graphics.dispose();
			}
			graphics = null;
		}

	}

	/**
	 * Draw an image
	 * 
	 * @param image
	 *            - image control to display
	 * @param x
	 *            - x position of image
	 * @param y
	 *            - y position of image
	 * @param width
	 *            - width of image
	 * @param height
	 *            - height of image
	 * @param observer
	 *            - observer observing image updates
	 */
	public void drawImage(ImageControl image, int x, int y, int width,
			int height, Object observer) {
		image.drawImage(graphics, x, y, width, height, observer);
	}

	/**
	 * Draw the specified characters in the canvas at the specified location.
	 * 
	 * @param chars -
	 *            the character array to draw the characters from.
	 * @param start -
	 *            the index of the first character to draw.
	 * @param len -
	 *            the length characters to draw.
	 * @param x -
	 *            the X origin of the first character
	 * @param y -
	 *            the Y origin of the first character
	 * 
	 */

	public void drawChars(char[] chars, int start, int len, int x, int y) {
		setColorIndex(rotation); // text color
		graphics.drawChars(chars, start, len, x, y);
	}

	/**
	 * Draw the specified characters in the canvas at the specified location.
	 * The rotation is ignored.
	 * 
	 * @param chars -
	 *            the character array to draw the characters from.
	 * @param start -
	 *            the index of the first character to draw.
	 * @param len -
	 *            the length characters to draw.
	 * @param x -
	 *            the X origin of the first character
	 * @param y -
	 *            the Y origin of the first character
	 * 
	 */

	public void drawCharsAt(char[] chars, int start, int len, int x, int y,
			double rotation) {

		drawChars(chars, start, len, x, y);
	}

	/**
	 * Fill an oval
	 * 
	 * @param x -
	 *            x location to draw oval at
	 * @param y -
	 *            y location to draw oval at
	 * @param width -
	 *            width of oval
	 * @param height -
	 *            height of oval
	 */
	public void fillOval(int x, int y, int width, int height) {
		applyForeground();
		graphics.fillOval(x, y, width, height);
	}

	/**
	 * Fill a polygon specified by the given Polygon2 object.
	 * 
	 * @param p -
	 *            polygon to be filled
	 */
	public void fillPolygon(Polygon2 p) {
		fillPolygon(p.xs, p.ys, p.count);
	}

	/**
	 * Fill a polygon specified by the given point arrays.
	 * 
	 * @param xs -
	 *            array of polygon x points
	 * @param ys -
	 *            array of polygon y points
	 * @param count -
	 *            number of points
	 */

	public void fillPolygon(int[] xs, int[] ys, int count) {
		applyForeground();

		graphics.fillPolygon(xs, ys, count);
	}

	/**
	 * Fill a rectangle
	 * 
	 * @param x -
	 *            x location to draw rectangle at
	 * @param y -
	 *            y location to draw rectangle at
	 * @param width -
	 *            width of rectangle
	 * @param height -
	 *            height of rectangle
	 */
	public void fillRect(int x, int y, int width, int height) {
		applyForeground();

		graphics.fillRect(x, y, width, height);

	}

	private String findFontName(String name) {
		String found = null;
		int i;

		// Check the last exact hit first.

		if (lastFontIndex != -1) {
			if (name.equalsIgnoreCase(fontNames[lastFontIndex])) {
				return fontNames[lastFontIndex];
			}
		}

		// Substring checks are case-sensitive and keep only the first hit of each kind. A font
		// containing the name beats one the name contains. With fonts "Arial Black" and "Arial",
		// "Aria" yields "Arial Black" and "Arial Narrow" yields "Arial".
		int first_substr = -1; // name is substring
		int last_substr = -1; // fontname is substring

		for (i = 0; i < fontNames.length; i++) {
			// Is this an exact hit?
			if (name.equalsIgnoreCase(fontNames[i])) {
				// Only exact, case-insensitive matches are remembered for the fast path.
				lastFontIndex = i;
				return fontNames[i]; // keep it simple!
			}

			if (first_substr == -1) {
				if (fontNames[i].indexOf(name) >= 0) {
					first_substr = i;
				}
			}

			if (last_substr == -1) {
				if (name.indexOf(fontNames[i]) >= 0) {
					last_substr = i;
				}
			}
		}

		// No exact hit. Is there a substring?

		if (first_substr != -1) {
			found = fontNames[first_substr];
		} else if (last_substr != -1) {
			found = fontNames[last_substr];
		}

		// Null when no font matches in any way.
		return found;
	}

	/**
	 * Draw an oval
	 * 
	 * @param x -
	 *            x location to draw oval at
	 * @param y -
	 *            y location to draw oval at
	 * @param width -
	 *            width of oval
	 * @param height -
	 *            height of oval
	 */
	public void drawOval(int x, int y, int width, int height) {
		// Outline drawing is skipped entirely when the fill state is none.
		if (!fillStyle.isNone()) {
			applyStrokeColor();
			// An AWT outline covers width + 1 by height + 1 pixels, so one is taken off to stay
			// inside the given size.
			graphics.drawOval(x, y, width - 1, height - 1);
		}

	}

	/**
	 * Draw the outline of a polygon
	 * 
	 * @param p -
	 *            the polygon to outline
	 */

	public void drawPolygon(Polygon2 p) {
		if (!fillStyle.isNone()) {
			applyStrokeColor();

			graphics.drawPolygon(p.xs, p.ys, p.count);
		}

	}

	/**
	 * Draw a polyline
	 * 
	 * @param xs -
	 *            array of x points
	 * @param ys -
	 *            array of y points
	 * @param cnt -
	 *            number of points
	 */

	public void drawPolyline(int[] xs, int[] ys, int cnt) {
		if (!fillStyle.isNone()) {
			applyStrokeColor();

			graphics.drawPolyline(xs, ys, cnt);
		}

	}

	/**
	 * Draw a wireframe rectangle
	 * 
	 * @param x -
	 *            x location to draw rectangle at
	 * @param y -
	 *            y location to draw rectangle at
	 * @param width -
	 *            width of rectangle
	 * @param height -
	 *            height of rectangle
	 */
	public void drawRect2(int x, int y, int width, int height) {
		if (!fillStyle.isNone()) {
			applyStrokeColor();
			// Inset the draw rectangle

			graphics.drawRect(x, y, width - 1, height - 1);
		}
	}

	/**
	 * Returns the font cache entry that most closely matches the supplied font.
	 * 
	 * @param font -
	 *            logical font to be mapped
	 * @param size -
	 *            size of font to look for
	 */

	public FontEntry resolveFont(Font2 font, int size) {

		String name = font.getName();
		boolean b = font.isBold();
		boolean i = font.isItalic();

		// Style suffixes are matched case-insensitively and peeled off from the end.
		// "Arial.bold.italic" becomes "Arial" with bold and italic set. An unknown suffix stops
		// the loop and stays in the name, and e > 0 keeps a leading dot.
		int e = name.lastIndexOf('.');

		// Strip style suffixes from the font name
		while (e > 0) {
			String suffix = name.substring(e).toUpperCase();
			if (suffix.equals(".BOLD")) {
				name = name.substring(0, e);
				b = true;
			} else if (suffix.equals(".ITALIC")) {
				name = name.substring(0, e);
				i = true;
			} else if (suffix.equals(".BOLDITALIC")
					|| suffix.equals(".ITALICBOLD")) {
				name = name.substring(0, e);
				b = true;
				i = true;
			} else {
				break;
			}
			e = name.lastIndexOf('.');
		}

		name = findFontName(name);

		if (name == null) {

			// Fallback order is the locale sans font if it is installed, then the locale serif
			// font, then "sansserif".
			if (sansAvailable) {
				name = sansName;
			} else if (serifAvailable) {
				name = serifName;
			} else {
				name = "sansserif";
			}
		}

		return fontCache.getFontEntry(name, size, b, i);
	}

	/**
	 * Get the measurement rectangle.
	 * 
	 * @return the clip rectangle of the canvas.
	 */

	public Bounds2 measure() {
		Rectangle r;

		r = graphics.getClipBounds();

		if (r != null) {
			clipRect2.x = r.x;
			clipRect2.y = r.y;
			clipRect2.width = r.width;
			clipRect2.height = r.height;
		} else {
			// A null clip means unclipped, so a 64000-pixel square starting at -32000 is reported
			// instead.
			clipRect2.x = clipRect2.y = -32000;
			clipRect2.width = clipRect2.height = 64000;
		}

		// The same Bounds2 is returned on every call and is overwritten by the next one.
		return clipRect2;
	}

	/**
	 * Return the wrapped Graphics object.
	 */

	public Object flushPoints() {
		return graphics;
	}

	/**
	 * Return the current font's ascent in logical coordinates.
	 * 
	 * @return the font ascent.
	 */

	public int getLineHeight() {
		return ascent;
	}

	/**
	 * Current font's descent in logical coordinates.
	 * 
	 * @return the font descent.
	 */

	public int getAscent() {
		return descent;
	}

	/**
	 * Get the current font's height (ascent + descent) in logical coordinates.
	 * 
	 * @return the font height.
	 */

	public int getFontHeight() {
		return lineHeight;
	}

	/**
	 * Get the current font's width of the specified character.
	 * 
	 * @return the width of the specified character
	 */

	public int charWidth(char ch) {
		return metrics.charWidth(ch);
	}

	/**
	 * Get the current font's width for the specified character array.
	 * 
	 * @param chars
	 *            - the char array to measure.
	 * @param start -
	 *            the index of the first character to measure.
	 * @param len -
	 *            the number of characters to measure.
	 * @return the width of the specified character array.
	 */

	public int measureChars(char[] chars, int start, int len) {
		return metrics.charsWidth(chars, start, len);
	}

	/**
	 * Initialize a context with a graphics object and a source.
	 */

	public void init(Object component, Object graphics,
			com.grid.mvc.Adapter adapter, boolean canSave, Group group) {

		// The superclass initializes first. The casts below require an AWT Component, a Graphics
		// and the AWT Adapter.
		super.init(component, graphics, adapter, canSave, group);

		this.component = (java.awt.Component) component;
		this.graphics = (Graphics) graphics;
		this.adapter2 = (Adapter) adapter;

		setVisible(this.graphics instanceof PrintGraphics);

		if (isOpaque()) {
			Dimension paperDimension = ((PrintGraphics) this.graphics)
					.getPrintJob().getPageDimension();

			// Clips to the whole page of the print job.
			this.graphics.setClip(0, 0, paperDimension.width,
					paperDimension.height);
		}

		// The component is dereferenced only when isOpaque is false.
		screenResolution = isOpaque() ? Obj.SCREEN_YPI : this.component
				.getToolkit().getScreenResolution();
		setLogicalSize(screenResolution, screenResolution);
		fontCache = (FontCache) group.getInstance(Mapper.m_strMap[3]);

		setClipped(false);

		adapter2.initColors();

		// Get the fonts
		int lcid = group.getLcid();

		serifName = LocaleUtil.factory.getSerifFont(lcid);
		sansName = LocaleUtil.factory.getSansFont(lcid);

		serifAvailable = false;
		sansAvailable = false;

		// The font list must be in place before the findFontName calls below.
		fontNames = AwtGraphicsFactory.getInstance().getFontList2();

		useLogicalFonts = Obj.isJava1dot3orBetter();
		// Recomputed on each init, because the locale font names depend on the group's lcid.
		serifAvailable = findFontName(serifName) != null;
		sansAvailable = findFontName(sansName) != null;
	}

	/**
	 * Draw a line on the canvas.
	 * 
	 * @param x1 -
	 *            the x coordinate of the first point.
	 * @param y1 -
	 *            the y coordinate of the first point.
	 * @param x2 -
	 *            the x coordinate of the second point.
	 * @param y2 -
	 *            the y coordinate of the second point.
	 */

	public void drawLine(int x1, int y1, int x2, int y2) {
		if (!fillStyle.isNone()) {

			applyStrokeColor();

			graphics.drawLine(x1, y1, x2, y2);
		}

	}

	/**
	 * Restore the clip saved by beginBatch.
	 */

	public void flushDrawing() {
		// Pops the clip pushed by the matching beginBatch, and clears the slot so the stack does
		// not keep the old Shape.
		graphics.setClip(clipStack[--clipDepth]);
		clipStack[clipDepth] = null;
	}

	/**
	 * Save the current clip.
	 */
	public void beginBatch() {
		clipStack[clipDepth++] = graphics.getClip();
	}

	/**
	 * Intersect the current clip with the given rectangle.
	 * 
	 * @param x -
	 *            the x coordinate of the top left hand corner of the rectangle.
	 * @param y -
	 *            the y coordinate of the top left hand corner of the rectangle.
	 * @param width -
	 *            the width of the rectangle.
	 * @param height -
	 *            the height of the rectangle.
	 */

	public void drawRectRaw(int x, int y, int width, int height) {
		graphics.clipRect(x, y, width, height);
	}

	/**
	 * Set the drawing color to the adapter's color at the given index, unless
	 * in XOR mode.
	 * 
	 * @param index - the color index.
	 */

	public void setColorIndex(int index) {
		// In XOR mode the black set by startFrame stays in effect.
		if (!xorMode && adapter2 != null) {
			setColor(adapter2.getColor(index));
		}
	}

	void setColor(Color c) {
		graphics.setColor(c);
	}

	/**
	 * Create or assign a scaled version of the specified font.
	 * 
	 * @param font -
	 *            the font to be scaled.
	 * @param zoomPct -
	 *            - the scaling factor as a percentage.
	 * @param dpi -
	 *            # pixels/inch.
	 */

	public void applyFontSized(Font2 font, int zoomPct, int dpi) {

		// Substitute the logical fonts for missing locale fonts
		if (useLogicalFonts) {

			// On Java 1.3 or later, a missing locale font is replaced by the logical SansSerif or
			// Serif. The single substitutedFont is reused, so its contents change on each call.
			if ((!sansAvailable && sansName.equals(font.getName()))) {
				if (substitutedFont == null) {
					substitutedFont = new Font2();
				}

				substitutedFont.copyFrom(font);
				substitutedFont.setName("SansSerif");
				font = substitutedFont;

			} else if ((!serifAvailable && serifName.equals(font.getName()))) {
				if (substitutedFont == null) {
					substitutedFont = new Font2();
				}

				substitutedFont.copyFrom(font);
				substitutedFont.setName("Serif");
				font = substitutedFont;
			}
		}

		// Both branches round to nearest, since each added constant is half its divisor. For
		// height 200 at 96 dpi, 100% gives 19,920 / 1440 = 13 and 150% gives 2,952,000 / 144,000 =
		// 20.
		int size = zoomPct != 100 && (getScaledHeight() * zoomPct + 50) / 100 != dpi
				? (font.size * dpi * zoomPct + ((2 * 72) * 100) * 5) / (10 * (2 * 72) * 100) // zoom scale
				: (font.size * dpi + 720) / 1440; // standard scale

		FontEntry fe = resolveFont(font, size);

		graphics.setFont(fe.font);
		metrics = fe.metrics;

		// Maximum ascent and descent are used, so lineHeight covers the tallest glyphs.
		ascent = metrics.getMaxAscent();
		descent = metrics.getMaxDescent();
		lineHeight = ascent + descent;
	}

	/**
	 * Turn off XOR mode
	 */

	public void endFrame() {
		graphics.setPaintMode();
		xorMode = false;
	}

	/**
	 * Turn on XOR mode
	 */

	public void startFrame() {
		// XOR against white with black paint, so drawing the same shape twice restores the
		// original pixels.
		graphics.setXORMode(Color.white);
		setColor(Color.black);
		xorMode = true;
	}

	/**
	 * Translate the canvas.
	 * 
	 * @param dx
	 *            - the change in X that translation will induce.
	 * @param dy
	 *            - the change in Y that translation will induce.
	 */

	public void translate2(int dx, int dy) {
		graphics.translate(dx, dy);
	}

	/**
	 * Apply the foreground color to the Graphics object
	 */

	protected void applyForeground() {

		setColorIndex(textStyle.getColorIndex());
	}

	/**
	 * Apply the stroke color to the Graphics object
	 */

	protected void applyStrokeColor() {
		if (!fillStyle.isNone()) {
			setColorIndex(fillStyle.getColor());
		}
	}

	/* The Canvas operations under the names that Canvas gives them. */

	public void drawCharsRotated(char[] chars, int start, int len, int x, int y, double rotation) {
		drawCharsAt(chars, start, len, x, y, rotation);
	}

	public void fillBox(int x, int y, int width, int height) {
		fillRect(x, y, width, height);
	}

	public void drawFilled(int x, int y, int width, int height) {
		fillRect(x, y, width, height);
	}

	public void drawFrame(int x, int y, int width, int height) {
		drawRectOutline(x, y, width, height);
	}

	public void drawFillRect(int x, int y, int width, int height) {
		drawRectOutline(x, y, width, height);
	}

	public void drawRectOutline(int x, int y, int width, int height) {
		drawRect2(x, y, width, height);
	}

	public void fillPoints(int[] xs, int[] ys, int count) {
		fillPolygon(xs, ys, count);
	}

	public void drawPoints(int[] xs, int[] ys, int count) {
		drawPolyline(xs, ys, count);
	}

	public void drawLineRaw(int x1, int y1, int x2, int y2) {
		drawLine(x1, y1, x2, y2);
	}

	public void shiftOrigin(int dx, int dy) {
		translate2(dx, dy);
	}
}
