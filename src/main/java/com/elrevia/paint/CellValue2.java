/*
 * Holds how one box of text is laid out, and copies or compares that layout as a whole. The
 * setters store values without checks. copyFrom copies each field and passes the runs through
 * setRuns, so each instance keeps its own TextStyle. getOrientation and setOrientation map between
 * the rotation and stacked fields and a single orientation code. The later accessors only forward
 * to the main getters and setters under other names.
 */
package com.elrevia.paint;

import com.elrevia.util.Obj;

/**
 * How text is placed in its box: horizontal alignment (0 general, 1 left, 2 center, 3 right, 4
 * fill, 5 justify), vertical alignment (0 top, 1 center, 2 bottom, 3 justify), word wrap, rotation
 * in degrees (positive climbs, -90..90), stacked letters, and the font runs of the text.
 */
public class CellValue2 extends Obj {

	/**
	 * Only horizontal starts non-zero, so a new value is left, top, unwrapped and unrotated, with
	 * no runs.
	 */
	private int horizontal = 1;
	private int vertical;
	private boolean wrap;
	private int rotation;
	private boolean stacked;
	private boolean autoRotate;
	TextStyle runs;

	public CellValue2() {
	}

	public void copyFrom(CellValue2 other) {
		horizontal = other.horizontal;
		vertical = other.vertical;
		wrap = other.wrap;
		rotation = other.rotation;
		stacked = other.stacked;
		autoRotate = other.autoRotate;
		setRuns(other.runs);
	}

	public boolean isEqualTo(CellValue2 other) {
		if (other == null || horizontal != other.horizontal || vertical != other.vertical || wrap != other.wrap
				|| rotation != other.rotation || stacked != other.stacked || autoRotate != other.autoRotate) {
			return false;
		}
		// Runs compare by content through isSameAs; two null runs are equal, while one null run is
		// not.
		return runs == null ? other.runs == null : runs.isSameAs(other.runs);
	}

	public int getHorizontal() {
		return horizontal;
	}

	public void setHorizontal(int horizontal) {
		this.horizontal = horizontal;
	}

	public int getVertical() {
		return vertical;
	}

	public void setVertical(int vertical) {
		this.vertical = vertical;
	}

	public boolean isWrap() {
		return wrap;
	}

	public void setWrap(boolean wrap) {
		this.wrap = wrap;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public boolean isStacked() {
		return stacked;
	}

	public void setStacked(boolean stacked) {
		this.stacked = stacked;
	}

	public boolean isAutoRotate() {
		return autoRotate;
	}

	public void setAutoRotate(boolean autoRotate) {
		this.autoRotate = autoRotate;
	}

	/**
	 * 0 horizontal, 1 stacked letters, 2 read upward (90), 3 read downward (-90), 4 any other
	 * angle.
	 */
	public int getOrientation() {
		// Stacked wins over rotation: a stacked value with rotation 90 still gives 1.
		if (stacked) {
			return 1;
		}
		switch (rotation) {
		case 0:
			return 0;
		case 90:
			return 2;
		case -90:
			return 3;
		}
		// Any other angle lands here; rotation 45, for example, gives 4.
		return 4;
	}

	public void setOrientation(int orientation) {
		stacked = orientation == 1;
		// Any code other than 2 or 3 sets rotation to 0, so after setOrientation(4) getOrientation
		// returns 0, not 4. Code 1 also sets rotation to 0.
		rotation = orientation == 2 ? 90 : orientation == 3 ? -90 : 0;
	}

	public TextStyle getRuns() {
		return runs;
	}

	/**
	 * Takes a copy of the runs; the fonts themselves are shared.
	 */
	public void setRuns(TextStyle style) {
		if (style == null) {
			runs = null;
			return;
		}
		// An existing TextStyle is overwritten in place, so a reference taken earlier from getRuns
		// sees the new runs.
		if (runs == null) {
			runs = new TextStyle();
		}
		runs.copyFrom(style);
	}

	public int getFontCount() {
		return runs == null ? 0 : runs.size();
	}

	public Font2 getFont(int run) {
		return runs.getFont(run);
	}

	public int getFontStart(int run) {
		return runs.getOffset(run);
	}

	/* The names that callers give the members above. */

	public int getHorzAlign() {
		return horizontal;
	}

	public void setHorzAlign(int horizontal) {
		setHorizontal(horizontal);
	}

	public void setHorizontalAlignment(int horizontal) {
		setHorizontal(horizontal);
	}

	public int getFormatA() {
		return horizontal;
	}

	public void setFormatA(int horizontal) {
		setHorizontal(horizontal);
	}

	public int getVertAlign() {
		return vertical;
	}

	public void setVertAlign(int vertical) {
		setVertical(vertical);
	}

	public void setVerticalAlignment(int vertical) {
		setVertical(vertical);
	}

	public int getFormatB() {
		return vertical;
	}

	public void setFormatB(int vertical) {
		setVertical(vertical);
	}

	public int getFormatC() {
		return rotation;
	}

	public void setFormatC(int rotation) {
		setRotation(rotation);
	}

	public void setScale(int rotation) {
		setRotation(rotation);
	}

	public void setWordWrap(boolean wrap) {
		setWrap(wrap);
	}

	public void setFlagEnabled(boolean wrap) {
		setWrap(wrap);
	}

	public int getMode() {
		return getOrientation();
	}

	public void setLimit(int orientation) {
		setOrientation(orientation);
	}

	public boolean isScaled() {
		return autoRotate;
	}

	public void setAutoScale(boolean autoRotate) {
		setAutoRotate(autoRotate);
	}

	/**
	 * Maps API codes to layout codes through Alignments: API horizontal 4 (justify) gives 5, and
	 * through toVerticalAlignment, API 3 (bottom) gives 2.
	 */
	public static int toHorizontalAlignment(int align) {
		return Alignments.fromApiHorizontal(align);
	}

	public static int toVerticalAlignment(int align) {
		return Alignments.fromApiVertical(align);
	}
}
