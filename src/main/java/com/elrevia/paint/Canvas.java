/*
 * Provides an abstract drawing surface that holds a pen (fillStyle, a ColorState), a brush
 * (textStyle, a CellValue), a font, a zoom and a logical resolution, and turns higher-level
 * requests into calls on abstract primitives a subclass supplies. Shape helpers test the brush
 * with isBlank and the pen with isNone to decide whether to fill, outline or both. Text helpers
 * hand layout to a lazily created TextLayout that calls back into this canvas. moveTo and lineTo
 * track a current point, while translate, offset and setOffset feed updateOrigin, which shifts the
 * subclass origin and rebases that point. init must run before drawing, because it creates the
 * pen, brush and font objects most methods dereference.
 */
package com.elrevia.paint;

import com.grid.mvc.Adapter;
import com.quavivan.ui.ImageControl;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.TextBuffer;
import com.elrevia.util.FormatToken;

public abstract class Canvas extends Obj {
  /** Flag bit set by setVisible and tested by isOpaque */
  protected static final int OPAQUE      = (1 << 0);

  /** Flag bit set by setClipped and tested by isVisible */
  protected static final int CLIPPED     = (1 << 1);

  protected boolean enabled;
  public Canvas parent;
  /**
   * Zoom as a percentage; 100 leaves sizes unchanged, and the scale, print and screen sizes all
   * multiply the logical resolution by it.
   */
  private int zoom = 100;
  /**
   * Logical resolution per axis, -1 after init until setLogicalSize runs; with -1 and zoom 100,
   * getScaledWidth computes (-100+50)/100, which Java truncates to 0.
   */
  private int logicalWidth = -1;
  private int logicalHeight = -1;
  /**
   * Current pen position that drawLineTo starts from; lineTo and moveTo write it, and updateOrigin
   * shifts it with the origin so it keeps pointing at the same spot.
   */
  private int lastX = 0;
  private int lastY = 0;
  /**
   * Accumulated translation written by translate and setOffset.
   */
  private int offsetX = 0;
  private int offsetY = 0;
  /**
   * Accumulated scroll written by offset.
   */
  private int scrollX = 0;
  private int scrollY = 0;
  /**
   * Holds scrollX minus offsetX as of the last updateOrigin, so the next call can pass shiftOrigin
   * only the change since then.
   */
  private int originX = 0;
  private int originY = 0;
  protected int flags;
  protected ColorState fillStyle;
  protected CellValue textStyle;
  /**
   * Scratch brush that drawRectStyled saves textStyle into and restores it from.
   */
  private CellValue selectRect = new CellValue();
  protected Font2 font;
  /**
   * Point buffers shared by loadPoints and its callers; they are replaced only when a call needs
   * more room, so entries past pointCount hold leftovers of earlier calls.
   */
  private int pointCount;
  private int[] xs;
  private int[] ys;
  /**
   * Scratch bounds: clipVar for drawList's intersections, selectVar for the measure methods.
   */
  private Bounds clipVar = new Bounds();
  private Bounds selectVar = new Bounds();
  /**
   * Copied from the font's colour by setFontSized and setRotation, then given as the pen colour
   * when drawText strokes underline and strikeout.
   */
  protected int rotation;
  /**
   * Created on first use by the text methods and reused afterwards; the layout calls back into
   * this canvas to draw.
   */
  private TextLayout calcAux;
  /**
   * Arguments of the last applyFontSized call, plus the zoom at that time; -1 means nothing is
   * cached, which forces the next setFontSized to apply the font.
   */
  private int lastFheight = -1;
  private int lastZoom = -1;
  private int lastMagnify = -1;
  protected Adapter adapter;
  /**
   * Current clip element; hasClip and getClip read it, and applyClip replaces it with its
   * previous() element.
   */
  private ChartElement clipRegion;
  public void drawRect(int param0, int param1, int param2, int param3) {
    drawRectStyled(param0, param1, param2, param3, 4);
  }

  public boolean isVisible() {
    return ((flags & CLIPPED) == 0) ? false : true;
  }

  /** Clip to the given bounds when the text does not fit inside them;
   * returns whether the clip was set */
  private boolean isClippedOut(TextBuffer param0, int param1, int param2, int param3, int param4, Bounds param5) {
    // With null bounds nothing happens. Otherwise the text box runs from x to x plus the text
    // width and from y to y plus the font height. Text at (10,20) that is 50 wide and 12 high
    // gives (10,20)-(60,32). If the bounds end at x 55, the area is opened with drawRectArea,
    // which begins a batch the caller must close with endDrawing.
    if (param5 != null && !param5.containsRect(param3,
        param4, param3 +
        measureText(param0, param1, param2), param4+getFontHeight())) {
      drawRectArea(param5);
      return true;
    }
    return false;
  }

  public void setBounds(int param0, int param1, int param2, int param3) {
    // Turns edge coordinates into width and height, so (10,20,110,70) becomes
    // drawRectRaw(10,20,100,50). Unlike drawRectNow, no batch is begun first.
    drawRectRaw(param0, param1, param2-param0,
        param3-param1);
  }

  public void setBoundsFromArea(Bounds param0) {
    setBounds(param0.left, param0.top, param0.right, param0.bottom);
  }

  public void setBoundsFromRect(Rect param0) {
    drawRectRaw(param0.x, param0.y, param0.width, param0.height);
  }

  public int layoutBounds(int param0, int param1, int param2, int param3) {
    drawRectRaw(param0, param1,
        param2-param0, param3-param1);
    // Returns 3 when measure reports a positive width and height after the rectangle is set, else
    // 2.
    Bounds2 m = measure();
    return m.width > 0 && m.height > 0 ? 3 : 2 ;
  }

  public int layoutArea(Bounds param0) {
    return layoutBounds(param0.left, param0.top, param0.right, param0.bottom);
  }

  public void applyClip() {
    // Requires a clip to be set, since clipRegion is dereferenced; steps it back to its previous
    // element.
    clipRegion = clipRegion.previous();
  }

  public abstract void drawSegment(int x1, int y1, int x2, int y2, int x3, int y3);

  public void reset() {
    // After reset the pen, brush and font are null, so calls that use them throw until init runs
    // again.
    fillStyle = null;
    textStyle = null;
    font = null;
  }

  public void drawText(TextBuffer param0, int param1, int param2, int param3, int param4) {
    // A zero length returns before drawing or touching the pen. Decorations use a solid pen in the
    // rotation colour, and the pen stays that way afterwards.
    if (param2 == 0) return;
    drawChars(param0.chars, param1, param2, param3, param4);
    if (font.strikeout || font.underline) {
      setFillStyleValues(1, 1, rotation);
      int width = measureText(param0, param1, param2);
      if (font.underline) {
        // With y 100 and ascent 12 the underline runs at y 106; lineTo also leaves the current
        // position at the line's right end.
        lineTo(param3, param4+getAscent()/2,
            param3+width, param4+getAscent()/2);
      }
      if (font.strikeout) {
        // Strikeout sits a third of the line height above y, so line height 15 at y 100 gives y
        // 95.
        lineTo(param3, param4-getLineHeight()/3,
            param3+width, param4-getLineHeight()/3);
      }
    }
  }

  public void drawRotatedText(TextBuffer param0, int param1, int param2, int param3, int param4, double param5) {
    final int ROT_FACTOR = 20;

    // With no angle, or while the CLIPPED bit is clear, the text is drawn unrotated and the angle
    // is ignored.
    if (param5 == 0 || isVisible() == false) {
      drawText(param0, param1, param2, param3, param4);
      return;
    }
    if (param2 == 0) return;
    drawCharsRotated(param0.chars, param1, param2, param3, param4,
        param5);
    if (font.strikeout || font.underline) {
      setFillStyleValues(1, ROT_FACTOR, rotation);
      // The angle is in radians, as Math.sin and Math.cos take it; adding .5 before the int cast
      // rounds non-negative results to the nearest integer.
      double sin = Math.sin(param5);
      double cos = Math.cos(param5);
      int width = measureText(param0, param1, param2);
      if (font.underline) {
        // The rotated underline starts at the text origin itself and runs the text width along the
        // angle.
        lineTo(param3, param4,
            (int)(param3+width*cos+.5),
            (int)(param4+width*sin+.5));
      }
      if (font.strikeout) {
        // Moves the strike line across the text direction by ascent minus half the font height; at
        // angle 0, x stays the same and y grows by ascent minus half the height.
        int x = (int)(param3-sin*getAscent()+sin*(getFontHeight()/2)+.5);
        int y = (int)(param4+cos*getAscent()-cos*(getFontHeight()/2)+.5);
        lineTo(x, y, (int)(x+width*cos+.5),
            (int)(y+width*sin+.5));
      }
    }
  }

  public abstract void drawImage(ImageControl param0, int param1, int param2, int param3, int param4, Object param5);

  /** Draw a line from (param0, param1) to (param2, param3) unless the fill style
   * is none, and make its end the current position */
  public void lineTo(int param0, int param1, int param2, int param3) {
		// A pen that is none still moves the current position, so later drawLineTo calls continue
		// from here.
		if (!fillStyle.isNone()) drawLineRaw(param0, param1, param2, param3);
		lastX = param2;
		lastY = param3;
	}

  public void drawFormatted(FormattedText param0, Bounds param1, int param2) {
    if (calcAux == null) {
      calcAux = new TextLayout(null);
    }
    calcAux.layoutFormat(this, param0, param1, param2);
  }

  public void drawTextIn(TextBuffer param0, Bounds param1, int param2) {
    drawTextStyled(param0, param1, param2, null);
  }

  public void drawTextStyled(TextBuffer param0, Bounds param1, int param2, TextStyle param3) {
    if (calcAux == null) {
      calcAux = new TextLayout(null);
    }
    calcAux.layoutText(this, param0, param1, param2, param3);
  }

  public void drawCell(TextBuffer param0, Bounds param1, CellValue2 param2) {
    if (calcAux == null) {
      calcAux = new TextLayout(null);
    }
    calcAux.layoutCell(this, param0, param1, param2, 0);
  }

  public void drawCellAt(TextBuffer param0, Bounds param1, CellValue2 param2, int param3) {
    if (calcAux == null) {
      calcAux = new TextLayout(null);
    }
    calcAux.layoutCell(this, param0, param1, param2, param3);
  }

  public void measureTextBounds(TextBuffer param0, Bounds2 param1, int param2) {
    // Layout works on a copy in selectVar, and only its width and height are written back, so
    // param1's position stays as given.
    selectVar.setFrom(param1);
    drawTextIn(param0, selectVar, param2);
    param1.width = selectVar.width();
    param1.height = selectVar.height();
  }

  public void measureCellBounds(TextBuffer param0, Bounds2 param1, CellValue2 param2) {
    selectVar.setFrom(param1);
    drawCell(param0, selectVar, param2);
    param1.width = selectVar.width();
    param1.height = selectVar.height();
  }

  public void measureCellBoundsAt(TextBuffer param0, Bounds2 param1, CellValue2 param2, int param3) {
    selectVar.setFrom(param1);
    drawCellAt(param0, selectVar, param2, param3);
    param1.width = selectVar.width();
    param1.height = selectVar.height();
  }

  /** Draw an array of non-rotated characters */
	public abstract void drawChars(char[] chars, int start,
      int param2, int x, int y);

  public abstract void drawCharsRotated(char[] param0, int param1,
      int param2, int x, int y, double param5);

  protected boolean applyStyle(Font2 param0) {
 		// Returns false when the current colour is the -1 marker that setFontSized(null) leaves,
 		// or when size, bold, italic or a non-null name differ; the font is copied in either case.
 		boolean match = true;
		if (font.color == -1 || font.size != param0.size ||
				font.bold != param0.bold ||
				font.italic != param0.italic ||
				(font.name != null && !font.name.equals(param0.name)))
			match = false;
		font.copyFrom(param0);
		return match;
  }

	public abstract void fillBox(int x, int y,
      int param2, int param3);

  public abstract void drawPolygon(Polygon2 param0);

  public abstract void drawPoints(int[] param0, int[] param1, int param2);

  public abstract void drawFilled(int x, int y,
      int param2, int param3);

  public void drawRectStyled(int param0, int param1, int param2, int param3, int param4) {
    // The brush is saved, replaced by a solid brush (pattern 1, foreground param4) for one
    // drawFilled, then restored.
    selectRect.copyFrom(textStyle);
    setPenStyle(param4);
    drawFilled(param0, param1, param2, param3);
    setTextStyleFrom(selectRect);
  }

	public abstract void drawFrame(int x, int y,
      int param2, int param3);

	public abstract void fillPolygon(Polygon2 param0);

	public abstract void fillPoints(int[] param0, int[] param1,
      int param2);

	public abstract void fillOval(int x, int y, int width, int height);

	public abstract void drawOval(int x, int y, int width, int height);

	/** Fill an ellipse with the brush and/or outline it with the pen */
  public void drawEllipse(int x, int y, int width, int height) {
    // The fill comes first, so the outline is drawn on top of it.
    if (!textStyle.isBlank()) fillOval(x, y, width, height);
    if (!fillStyle.isNone()) drawOval(x, y, width, height);
  }

  public abstract void drawFillRect(int x, int y,
      int param2, int param3);

  public abstract void shiftOrigin(int dx,
      int dy);

	/** Scale a value horizontally for the current zoom factor
	 * @param param0 The value to be adjusted
	 * @return The scaled value */
  public int scaleX(int param0) {
		// Rounds half up: logicalWidth 96, zoom 100 and value 720 give (6912000+72000)/144000 =
		// 48. The product is an int and wraps once it passes Integer.MAX_VALUE.
		return (param0*logicalWidth*zoom + 72000)/144000;
	}

	/** Scale a value vertically for the current zoom factor
	 * @param param0 The value to be adjusted
	 * @return The scaled value */
  public int scaleY(int param0) {
		return (param0*logicalHeight*zoom + 72000)/144000;
	}

  public void drawRectFramed(int x, int y,
      int param2, int param3) {
    drawRectStyled(x, y, param2, param3, 5);
  }

  public void drawBox(int x, int y,
      int param2, int param3, boolean param4) {
    // Draws a bevelled box from solid-brush strips: top and left edges in one colour, the interior
    // in colour 2, and bottom and right in the other colour, with param4 swapping the two edge
    // colours. For a 10x5 box at (0,0) the strips are (0,0,10,1), (0,1,1,4), (1,1,8,3), (1,4,9,1)
    // and (9,1,1,3). The brush is left solid in the last colour.
    setPenStyle((param4) ? 0x43 : 0x47);
    drawFilled(x, y, param2, 1);
    drawFilled(x, y+1, 1, param3-1);
    setPenStyle(2);
    drawFilled(x+1, y+1, param2-2, param3-2);
    setPenStyle((param4) ? 0x47 : 0x43);
    drawFilled(x+1, y+param3-1, param2-1, 1);
    drawFilled(x+param2-1, y+1, 1, param3-2);
  }

  public void drawRectIfVisible(int param0, int param1, int param2, int param3) {
    if (!textStyle.isBlank()) drawFilled(param0, param1, param2, param3);
  }

  public void drawFilledWrapped(int x, int y,
      int param2, int param3) {
    startFrame();
    drawFilled(x, y, param2, param3);
    endFrame();
  }

  private void flushPoints() {
		// The fill is applied when the brush (textStyle) is not blank, and the outline is drawn
		// when the pen (fillStyle) is not none.
		if (!textStyle.isBlank()) fillPoints(xs, ys, pointCount);
		if (!fillStyle.isNone()) drawPoints(xs, ys, pointCount);
  }

  public void drawPolygonAll(Polygon2 param0) {
		if (!textStyle.isBlank()) fillPolygon(param0);
		if (!fillStyle.isNone()) drawPolygon(param0);
  }

  public void setPoints(Point[] param0, int param1, boolean param2) {
		// When nothing would be filled or outlined, the points are not even loaded.
		if (textStyle.isBlank() && fillStyle.isNone()) return;
		loadPoints(param0, param1, param2);
    flushPoints();
  }

  private void loadPoints(Point[] param0, int param1, boolean param2) {
    // A closed shape gets one extra point that repeats the first: 3 points closed give pointCount
    // 4, with xs[3] equal to xs[0].
    pointCount = param1+((param2) ? 1 : 0);
		// Buffers are replaced only when too small, so both arrays keep the same length and hold
		// at least pointCount entries.
		if (ys == null || pointCount > ys.length) {
			xs = new int[pointCount];
			ys = new int[pointCount];
		}
		while (param1-- > 0) {
			xs[param1] = param0[param1].x;
			ys[param1] = param0[param1].y;
		}
		if (param2) {
			xs[pointCount-1] = xs[0];
			ys[pointCount-1] = ys[0];
		}
  }

  public int getZoomPercent() {
    return zoom;
  }

	public abstract int getLineHeight();

	public abstract int getAscent();

  public void measureInto(TextBuffer buf, int start, int end,
          CellPoint dimensions) {
    // The width goes into row and the font height into column.
    dimensions.row = measureText(buf, start, end);
    dimensions.column = getFontHeight();
  }

  public int measureChar(char param0) {
    return charWidth(param0);
  }

  public int measureText(TextBuffer param0) {
    return measureChars(param0.chars, 0, param0.count);
  }

  public int measureText(TextBuffer param0, int param1, int param2) {
    return measureChars(param0.chars, param1, param2);
  }

	public abstract int getFontHeight();

	public abstract int charWidth(char ch);

	public abstract int measureChars(char[] chars, int start,
      int end);

  public abstract Bounds2 measure();

  public void init(Object param0, Object param1, Adapter param2, boolean param3, Group param4) {
    // The pen starts with style 1, colour 0, weight 0 and solid. The brush starts with pattern 1,
    // foreground 1 and empty set, so fills and outlines are both on until changed. This must run
    // before the other methods, which use these objects.
    enabled = param3;
    adapter = param2;
    flags = 0;
    fillStyle = new ColorState();
    textStyle = new CellValue();
    font = new Font2();
    zoom = 100;
    logicalWidth = -1;
    logicalHeight = -1;
    lastX = lastY = offsetX = offsetY = scrollX = scrollY = originX = originY = 0;
    lastFheight = lastZoom = -1;
    clipRegion = null;
  }

  public void drawRectWrapped(int x, int y,
      int param2, int param3) {
    startFrame();
    fillRectBoth(x, y, param2, param3);
    endFrame();
  }

  public void drawList(RectRegion param0) {
    // A window from -100000 to 100000 on each axis stands for no limit.
    drawList(param0, -100000, -100000, 200000, 200000);
  }

  public void drawList(RectRegion param0, int param1, int param2, int param3, int param4) {
    int count = param0.size();
    // An empty region returns before startFrame, so no frame is opened.
    if (count == 0) return;
    startFrame();
    for (int i = 0; i < count; ++i) {
      // The window is reset on every pass because the intersection is taken on clipVar in place,
      // and a previous rectangle's result must not carry over; only rectangles that overlap the
      // window are filled.
      clipVar.set(param1, param2, param1+param3, param2+param4);
      if (clipVar.intersectWith(param0.getRect(i))) {
        drawFilled(clipVar.left, clipVar.top, clipVar.width(), clipVar.height());
      }
    }
    endFrame();
  }

  public void drawList(RectRegion param0, Bounds param1) {
    drawList(param0, param1.left, param1.top, param1.width(),
        param1.height());
  }

	/** Fill and outline a rectangle between startFrame() and endFrame() */
  public void drawLinesWrapped(int x, int y, int param2,
			int param3) {
    startFrame();
    drawLinesAll(x, y, param2, param3);
    endFrame();
  }

  public void drawPointsScaled(Point[] param0, int param1, boolean param2, int param3, int param4, int param5, int param6) {
    // Loading, scaling, fill and outline all happen inside one frame.
    startFrame();
    loadScaledPoints(param0, param1, param2, param3, param4,
        param5, param6);
    endFrame();
  }

  public boolean hasClip() {
    return clipRegion == null ? false : true;
  }

  public boolean isOpaque() {
    return ((flags & OPAQUE) == 0) ? false : true;
  }

  public abstract void drawLineRaw(int x, int y, int dx,
      int dy);

	/** Draw a line from the current position to the given point
	 * @param param0 The X position of the end point
	 * @param param1 The Y position of the end point */
  public void drawLineTo(int param0, int param1) {
    lineTo(lastX, lastY, param0, param1);
  }

  public void lineToPoint(Point param0) {
    lineTo(lastX, lastY, param0.x, param0.y);
  }

	/** Specify the pen's current position for use by a later drawLineTo()
	 * @param param0 The X position
	 * @param param1 The Y position */
  public void moveTo(int param0, int param1) {
    lastX = param0;
    lastY = param1;
  }

  public void moveToPoint(Point param0) {
    moveTo(param0.x, param0.y);
  }

  public void translate(int param0, int param1) {
    // Translation accumulates, so translate(10,0) twice leaves offsetX at 20.
    offsetX += param0;
    offsetY += param1;
    updateOrigin();
  }

  public void offset(int param0, int param1) {
    scrollX += param0;
    scrollY += param1;
    updateOrigin();
  }

	/** Fill a rectangle with the current color, and/or draw its outline using the current pen */
  public void drawLinesAll(int x, int y, int param2,
			int param3) {
    if (!textStyle.isBlank()) fillBox(x, y, param2, param3);
		if (!fillStyle.isNone()) drawFrame(x, y, param2, param3);
  }

	/** Start a batch and output a rectangle */
  public void drawRectNow(int x, int y, int param2,
			int param3) {
    // The batch begun here stays open until endDrawing, which calls flushDrawing; isClippedOut,
    // drawBuffer and drawRunLine pair the two.
    beginBatch();
    drawRectRaw(x, y, param2, param3);
  }

  public void drawRectArea(Bounds param0) {
    drawRectNow(param0.left, param0.top, param0.right-param0.left,
        param0.bottom-param0.top);
  }

  public abstract void startFrame();

	/** Fill a rectangle with the current color, and/or draw its outline using the current pen */
  public void fillRectBoth(int x, int y, int param2,
			int param3) {
    // Fills with drawFilled and outlines with drawFillRect, whereas drawLinesAll uses fillBox and
    // drawFrame.
    if (!textStyle.isBlank()) drawFilled(x, y, param2, param3);
		if (!fillStyle.isNone()) drawFillRect(x, y, param2, param3);
  }

  public void endDrawing() {
    flushDrawing();
  }

  public void beginDrawing() {
    beginBatch();
  }

  public abstract void beginBatch();

  public abstract void drawRectRaw(int x, int y, int dx,
      int dy);

  public void setPenStyle(int param0) {
    // Makes a solid brush (pattern 1) with foreground param0 and background 0, and clears the
    // empty flag.
    textStyle.set(1, param0, 0, false);
  }

  public void setTextStyleValues(int param0, int param1, int param2) {
    // Arguments go in as pattern, foreground, background.
    textStyle.set(param0, param1, param2, false);
  }

  public void setTextStyleFrom(CellValue param0) {
    textStyle.copyFrom(param0);
  }

  public abstract void applyFontSized(Font2 param0, int param1, int param2);

  public void setFont(Font2 param0) {
    // Uses zoom 100 and the scaled logical height: logicalHeight 96 at zoom 150 gives
    // (14400+50)/100 = 144.
    setFontSized(param0, 100, getScaledHeight());
  }

  public void setFontSized(Font2 param0, int param1, int param2) {
		// A null font drops the size cache and marks the font colour -1, so the next non-null font
		// is always applied.
		if (param0 == null) {
      lastZoom = -1;
      lastFheight = -1;
      lastMagnify = -1;
			font.color = -1;
			return;
		}
    rotation = param0.color;
    // applyStyle is on the left of the || so it always runs and stores the new font;
    // applyFontSized is called only when the style, a size argument or the zoom differs from the
    // last applied call.
    if (!applyStyle(param0) || param1 != lastZoom ||
				param2 != lastFheight || getZoomPercent() != lastMagnify) {
      lastZoom = param1;
      lastFheight = param2;
      lastMagnify = getZoomPercent();
			applyFontSized(param0, param1, param2);
		}
  }

  public void setClipRegion(ChartElement param0) {
    clipRegion = param0;
  }

  public void resetLineStyle() {
    // Pattern 0 makes isBlank true, so the fill helpers skip filling.
    textStyle.set(0, 0, 0, false);
  }

  public void resetFillStyle() {
    // Style 0xff makes isNone true, so the outline helpers skip drawing and lineTo only moves the
    // position.
    fillStyle.set(0xff, 0, 0, false);
  }

  public abstract void flushDrawing();

  protected void updateOrigin() {
    // dx is the change since the last update. From all zero, translate(10,0) passes 10 to
    // shiftOrigin and leaves originX at -10. A second translate(5,0) makes dx -10+15 = 5, so
    // shiftOrigin only ever gets increments.
    int dx = originX-scrollX+offsetX;
    int dy = originY-scrollY+offsetY;
		shiftOrigin(dx, dy);
		originX -= dx;
		originY -= dy;
		// The pen position is moved against the shift so it keeps its place after the origin
		// moves.
		lastX -= dx;
		lastY -= dy;
  }

  public abstract void endFrame();

  public void setFillColor(int param0) {
    // Sets a solid pen (style 1) in colour param0 with weight 0.
    fillStyle.set(1, param0, 0, false);
  }

  public void fillRect(int param0, int param1) {
    // param0 becomes the pen weight (colorC) and param1 its colour (colorA), with style 1.
    fillStyle.set(1, param1, param0, false);
  }

  public void setFillStyleValues(int param0, int param1, int param2) {
    // Reorders to the order set takes: param0 is the style, param2 the colour and param1 the
    // weight.
    fillStyle.set(param0, param2, param1, false);
  }

  public void setFillStyleFrom(ColorState param0) {
    // The getters are reordered to match set(style, colour, weight); the source's solid flag is
    // not copied, and the pen ends with it false.
    fillStyle.set(param0.getColorB(), param0.getColorA(),
        param0.getColorC(), false);
  }

  public void setLogicalSize(int param0, int param1) {
    logicalWidth = param0;
    logicalHeight = param1;
  }

  public void setVisible(boolean param0) {
    if (param0) {
      flags |= OPAQUE;
    } else {
      flags &= ~OPAQUE;
    }
  }

  public void setZoom(int param0) {
    zoom = param0;
  }

  public void setRotation(int param0) {
    rotation = param0;
    // Keeps font.color in step with rotation; a -1 here makes applyStyle report a mismatch, so the
    // next setFontSized applies its font.
    font.color = rotation;
  }

  public void setClipped(boolean param0) {
    if (param0) {
      flags |= CLIPPED;
    } else {
      flags &= ~CLIPPED;
    }
  }

  public void setOffset(int param0, int param1) {
    offsetX = param0;
    offsetY = param1;
    updateOrigin();
  }

	/** Draw part of a text buffer with its top at (param0, param1),
   * clipping to param3 first when param2 is set */
  public void drawRunLine(int param0, int param1, boolean param2, Bounds param3, TextBuffer param4, int param5, int param6, TextStyle param7) {
    // With a zero or negative length nothing is drawn and no batch is opened.
    if (param6 > 0) {
			/* clip to param3 when the text does not fit inside it */
		  boolean isClipped = (param2) && isClippedOut(param4, param5, param6, param0, param1, param3);
			if (param7 == null) {
        // Plain text is drawn with its baseline one line height below the top; the styled path
        // passes the top unchanged to drawRun.
        drawText(param4, param5, param6, param0, param1+getLineHeight());
			} else {
        if (calcAux == null) {
          calcAux = new TextLayout(null);
        }
        calcAux.drawRun(this, param0, param1, param4, param5,
            param6, param7);
      }
			// Closes the batch only when isClippedOut opened one.
			if (isClipped) endDrawing();
		}
	}

  public void drawTextRange(TextBuffer param0, Bounds param1, Bounds param2, TextStyle param3) {
    drawRunLine(param1.left, param1.top, true, param2, param0,
        0, param0.count, param3);
  }

  public void drawBuffer(ResettableCharBuffer param0, Bounds param1, Bounds param2) {
    // A batch is opened only when the text box does not fit inside param2, and it is closed at the
    // end.
    boolean clipped = !param2.contains(param1);
    if (clipped) drawRectArea(param2);
    int pos = 0;
    int x = param1.left;
    int y = param1.top+getLineHeight();
    // Tokens split the buffer into runs: positions 5 and 9 give [0,5), [5,9) and [9,count). After
    // each run, x moves on by the token's runWidth plus width; a zero-length run draws nothing.
    for (int i = 0; i < param0.tokenCount; ++i) {
      FormatToken arrow = param0.tokens[i];
      int flush = arrow.position;
      drawText(param0, pos, flush-pos, x, y);
      pos = flush;
      x += arrow.runWidth+arrow.width;
    }
    /* draw the text after the last segment */
    drawText(param0, pos, ((TextBuffer) param0).count-pos, x, y);
    if (clipped) endDrawing();
  }

  public void loadScaledPoints(Point[] param0, int param1, boolean param2, int param3, int param4, int param5, int param6) {
    loadPoints(param0, param1, param2);
    for (int i = 0; i < pointCount; ++i) {
      // Scales each point by param3/param5 and param4/param6, rounding half up: x 10 with 3/4
      // gives (30+2)/4 = 8. param5 and param6 must not be zero.
      xs[i] = (xs[i]*param3+param5/2)/param5;
      ys[i] = (ys[i]*param4+param6/2)/param6;
    }
		if (!textStyle.isBlank()) fillPoints(xs, ys, pointCount);
		if (!fillStyle.isNone()) drawPoints(xs, ys, pointCount);
  }

  public int getHeightPx() {
    // Falls back to the scaled logical height until a font size has been applied.
    return lastFheight == -1 ? getScaledHeight() : lastFheight;
  }

  public int getZoom() {
    // Returns 100 while no font zoom is cached.
    return lastZoom == -1 ? 100 : lastZoom;
  }

  public ChartElement getClip() {
    return clipRegion;
  }

  public int getScaledWidth() {
    // Rounds to the nearest integer: logicalWidth 96 at zoom 150 gives 144.
    return (logicalWidth*zoom+50)/100;
  }

  public int getScaledHeight() {
    return (logicalHeight*zoom+50)/100;
  }

  public int getPrintWidth() {
    int INCHES_FACTOR = 7200;
		// Divides logicalWidth times zoom by 14400, rounding half up: 600 at zoom 100 gives
		// (60000+7200)/14400 = 4.
		return (logicalWidth*zoom+INCHES_FACTOR)/
        (2*INCHES_FACTOR);
	}

	public int getPrintHeight() {
    int INCHES_FACTOR = 7200;
		return (logicalHeight*zoom+INCHES_FACTOR)/
        (2*INCHES_FACTOR);
	}

  public int getScreenWidth() {
    int INCHES_FACTOR = 7200;
		// Divides the same product by 7200: 600 at zoom 100 gives (60000+3600)/7200 = 8.
		return (logicalWidth*zoom+INCHES_FACTOR/2)/
        INCHES_FACTOR;
	}

	public int getScreenHeight() {
    int INCHES_FACTOR = 7200;
		return (logicalHeight*zoom+INCHES_FACTOR/2)/
        INCHES_FACTOR;
	}

  public int getLogicalWidth() {
    return logicalWidth;
  }

  public int getLogicalHeight() {
    return logicalHeight;
  }

  public CellValue getTextStyle() {
    return textStyle;
  }

  public Font2 getCellStyle() {
    return font;
  }

  public ColorState getFillStyle() {
    return fillStyle;
  }

  /* The names that callers give the members above. */

  public void setBrush(CellValue param0) {
    setTextStyleFrom(param0);
  }

  public void applyCell(CellValue param0) {
    setTextStyleFrom(param0);
  }

  public void setPen(ColorState param0) {
    setFillStyleFrom(param0);
  }

  public void applyColors(ColorState param0) {
    setFillStyleFrom(param0);
  }

  public void applyStyle(ColorState param0) {
    setFillStyleFrom(param0);
  }

  public void applyStyle(CellValue param0) {
    setTextStyleFrom(param0);
  }

  /** The width of a legend's symbol column: the font height */
  public int getSymbolWidth() {
    return getFontHeight();
  }

  public void selectLine(ColorState param0) {
    setFillStyleFrom(param0);
  }

  public void selectFont(Font2 param0) {
    setFont(param0);
  }

  public void applyFillStyle(Font2 param0) {
    setFont(param0);
  }

  public void applyStyle2(Font2 param0, int param1, int param2) {
    setFont(param0, param1, param2);
  }

  public void setPattern(int param0, int param1, int param2) {
    setTextStyleValues(param0, param1, param2);
  }

  public void setFillStyle(int param0, int param1, int param2) {
    setTextStyleValues(param0, param1, param2);
  }

  public void setPen(int param0, int param1, int param2) {
    setTextStyleValues(param0, param1, param2);
  }

  public void setFillStyle(int param0) {
    setPenStyle(param0);
  }

  public void setBrushStyle(int param0) {
    setFillColor(param0);
  }

  public void setFillState(int param0) {
    setPenStyle(param0);
  }

  public void setPen(int param0) {
    setFillColor(param0);
  }

  public void setLineStyle(int param0) {
    setFillColor(param0);
  }

  public void setLineStyle(int param0, int param1) {
    fillRect(param0, param1);
  }

  public void setTextColor(int param0) {
    setRotation(param0);
  }

  public void setScale(int param0) {
    setZoom(param0);
  }

  public void setOrigin(int param0, int param1) {
    setOffset(param0, param1);
  }

  public void scrollArea(int param0, int param1, int param2, int param3, int param4, int param5) {
    drawSegment(param0, param1, param2, param3, param4, param5);
  }

  public void fillArea(int param0, int param1, int param2, int param3) {
    fillRect(param0, param1, param2, param3);
  }

  public void drawFilledRect(int param0, int param1, int param2, int param3) {
    fillRect(param0, param1, param2, param3);
  }

  public void paintRect(int param0, int param1, int param2, int param3) {
    fillRectBoth(param0, param1, param2, param3);
  }

  public void clearRect(int param0, int param1, int param2, int param3) {
    // Fills with a solid brush of colour 5 through drawRectFramed, which restores the brush
    // afterwards.
    drawRectFramed(param0, param1, param2, param3);
  }

  public void fillColorRect(int param0, int param1, int param2, int param3, int param4) {
    drawRectStyled(param0, param1, param2, param3, param4);
  }

  public void fillRectPattern(int param0, int param1, int param2, int param3, int param4) {
    drawRectStyled(param0, param1, param2, param3, param4);
  }

  public void draw3DRect(int param0, int param1, int param2, int param3, boolean param4) {
    drawBox(param0, param1, param2, param3, param4);
  }

  public void strokeOval(int param0, int param1, int param2, int param3) {
    drawOval(param0, param1, param2, param3);
  }

  public void strokePolygon(Point[] param0, int param1, boolean param2, int param3, int param4, int param5, int param6) {
    drawPointsScaled(param0, param1, param2, param3, param4, param5, param6);
  }

  public void lineToXY(int param0, int param1) {
    drawLineTo(param0, param1);
  }

  public int clipRect(Bounds param0) {
    return layoutArea(param0);
  }

  public void clipTo(Bounds param0) {
    drawRectArea(param0);
  }

  public void setClip(Bounds param0) {
    drawRectArea(param0);
  }

  public void setClip(int param0, int param1, int param2, int param3) {
    drawRectNow(param0, param1, param2, param3);
  }

  public void resetClip() {
    // Closes the batch begun by setClip or clipTo.
    endDrawing();
  }

  public void restoreClip() {
    endDrawing();
  }

  public void enableXor() {
    startFrame();
  }

  public void setXorMode() {
    startFrame();
  }

  public void disableXor() {
    endFrame();
  }

  public void resetAttributes() {
    resetFillStyle();
  }

  public void resetBackground() {
    resetFillStyle();
  }

  public void drawClippedText(ResettableCharBuffer param0, Bounds param1, Bounds param2) {
    drawBuffer(param0, param1, param2);
  }

  public void drawSpilledText(TextBuffer param0, Bounds param1, Bounds param2, TextStyle param3) {
    drawTextRange(param0, param1, param2, param3);
  }

  public void drawStyledText(TextBuffer param0, Bounds param1, int param2, TextStyle param3) {
    drawTextStyled(param0, param1, param2, param3);
  }

  public void applyFill(TextBuffer param0, Bounds2 param1, CellValue2 param2, int param3) {
    measureCellBoundsAt(param0, param1, param2, param3);
  }

  public void measureRun(TextBuffer param0, int param1, int param2, CellPoint param3) {
    measureInto(param0, param1, param2, param3);
  }

  public void drawListIn(RectRegion param0, int param1, int param2, int param3, int param4) {
    drawList(param0, param1, param2, param3, param4);
  }

  public void drawSelection(RectRegion param0, int param1, int param2, int param3, int param4) {
    drawList(param0, param1, param2, param3, param4);
  }

  public void flush(RectRegion param0) {
    drawList(param0);
  }

  public void repaintRegion(RectRegion param0, Bounds param1) {
    drawList(param0, param1);
  }

  public int getHorizontalDpi() {
    return getLogicalWidth();
  }

  public int getVerticalDpi() {
    return getLogicalHeight();
  }

  public int getResolutionX() {
    return getScreenWidth();
  }

  public int getResolutionY() {
    return getScreenHeight();
  }

  public ChartElement getHotSpots() {
    return getClip();
  }

  public void drawText(TextBuffer param0, Bounds param1, int param2) {
    drawTextIn(param0, param1, param2);
  }

  public void drawText(TextBuffer param0, Bounds2 param1, int param2) {
    // Goes through measureTextBounds, which writes the laid-out width and height back into param1.
    measureTextBounds(param0, param1, param2);
  }

  public void drawText(TextBuffer param0, Bounds2 param1, CellValue2 param2) {
    measureCellBounds(param0, param1, param2);
  }

  public void drawText(TextBuffer param0, Bounds2 param1, CellValue2 param2, int param3) {
    measureCellBoundsAt(param0, param1, param2, param3);
  }

  public void measure(FormattedText param0, Bounds param1, int param2) {
    drawFormatted(param0, param1, param2);
  }

  public void drawBox(int param0, int param1, int param2, int param3) {
    fillRectBoth(param0, param1, param2, param3);
  }

  public void drawPolygon(Point[] param0, int param1, boolean param2, int param3, int param4, int param5, int param6) {
    loadScaledPoints(param0, param1, param2, param3, param4, param5, param6);
  }

  public void setRotation(int param0, int param1) {
    // Adds to the scroll amounts through offset and leaves rotation as it is.
    offset(param0, param1);
  }

  public void drawTextRotated(TextBuffer param0, int param1, int param2, int param3, int param4, double param5) {
    drawRotatedText(param0, param1, param2, param3, param4, param5);
  }

  public void lineTo(int param0, int param1) {
    drawLineTo(param0, param1);
  }

  public void lineTo(Point param0) {
    lineToPoint(param0);
  }

  public void moveTo(Point param0) {
    moveToPoint(param0);
  }

  /** Give this canvas back to the adapter it came from */
  public void release() {
    // adapter comes from init and is null before init runs.
    adapter.release(this);
  }

  public int toPixelsX(int param0) {
    return scaleX(param0);
  }

  public int toPixelsY(int param0) {
    return scaleY(param0);
  }

  /** Set the background colour of the brush pattern */
  public void setBackground(int param0) {
    // Keeps the pattern and foreground; the empty flag ends false.
    textStyle.set(textStyle.getStyleB(), textStyle.getStyleA(), param0, false);
  }

  /** Set one colour for both the pen and a solid brush */
  public void setColor(int param0) {
    setFillColor(param0);
    // Sets the pen first, then the brush, both solid in the same colour.
    setPenStyle(param0);
  }

  /** Change the brush pattern and keep its colours */
  public void setPattern(int param0) {
    textStyle.set(param0, textStyle.getStyleA(), textStyle.getStyleC(), false);
  }

  /** Set the pen from a colour, weight and line style, in that order */
  public void selectPen(int param0, int param1, int param2) {
    // selectPen(5, 2, 1) calls set(1, 5, 2), giving style 1, colour 5 and weight 2.
    setFillStyleValues(param2, param1, param0);
  }

  /** Outline the given bounds with the pen */
  public void drawBounds(Bounds2 param0) {
    drawRectOutline(param0.x, param0.y, param0.width, param0.height);
  }

  public void fillRect(int param0, int param1, int param2, int param3) {
    // Calls fillBox directly, without the brush check that drawLinesAll makes.
    fillBox(param0, param1, param2, param3);
  }

  public void drawRectOutline(int param0, int param1, int param2, int param3) {
    drawFrame(param0, param1, param2, param3);
  }

  public void drawLine(int param0, int param1, int param2, int param3) {
    // Unlike lineTo, this draws even with a none pen and leaves the current position unchanged.
    drawLineRaw(param0, param1, param2, param3);
  }

  public void setFont(Font2 param0, int param1, int param2) {
    setFontSized(param0, param1, param2);
  }
}
