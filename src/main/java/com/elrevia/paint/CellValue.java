package com.elrevia.paint;

import com.elrevia.util.Obj;

/**
 * Holds three style integers, an optional text and an empty flag. styleB selects the kind of
 * value: 0 is blank, 1 is error, 2..49 is ref, 51..64 is number, 65..88 is formula, and 89 is
 * text.
 */
public class CellValue extends Obj {
  private int styleB;
  private boolean empty;
  private String text;
  private int styleA;
  private int styleC;
  public CellValue() {
    // A new value starts as empty with styleB 1, so isError() is true and isBlank() is false.
    setEmpty(true);
  }

  public CellValue(int param0, int param1, int param2, boolean param3) {
    set(param0, param1, param2, param3);
  }

	public void copyFrom(CellValue param0) {
    styleA = param0.styleA;
    styleC = param0.styleC;
    styleB = param0.styleB;
		empty = param0.empty;
    text = param0.text;
	}

  public boolean sameAs(CellValue param0) {
    return (styleA == param0.styleA && styleC == param0.styleC &&
        styleB == param0.styleB && empty == param0.empty
        && (text == param0.text || text != null && text.equals(param0.text)));
  }

  public int getStyleA() {
    return styleA;
  }

  public int getStyleB() {
    return styleB;
  }

  public int getStyleC() {
    return styleC;
  }

  public String getText() {
    return text;
  }

  /** Return whether the value is empty */
	public boolean isEmpty() {
		return empty;
	}

  public boolean matches(CellValue param0) {
    if (param0.isBlank()) {
			return isBlank();
		} else if (param0.isError()) {
      return isError() && styleA == param0.styleA;
		} else if (param0.isRef()) {
      return isRef() && styleB == param0.styleB &&
          styleA == param0.styleA && styleC == param0.styleC;
		} else if (param0.isNumber()) {
      return isNumber() && styleB == param0.styleB &&
          styleA == param0.styleA && styleC == param0.styleC;
		} else if (param0.isFormula()) {
      return isFormula() && styleB == param0.styleB;
		} else if (param0.isText()) {
      // This branch is reached only when param0.isText() holds, so param0.text is not null. If
      // this.text is null, the call throws.
      return isText() && (text == param0.text ||
					text.equals(param0.text));
		} else {
			return false;
		}
  }

  /** Return whether styleB lies in 51..64 */
	public boolean isNumber() {
    return (styleB >= 51 &&
        styleB <= 64) ? true : false;
  }

  public boolean isBlank() {
    return (styleB != 0) ? false : true;
  }

  public boolean isBoolean() {
    // Covers 55..64, which is a subset of the number range.
    return (isNumber() && (styleB ==
		    55 || styleB == 56 ||
				styleB == 57 || styleB ==
        58 || styleB ==
		    59 || styleB ==
        60 || styleB ==
		    61 || styleB == 62 ||
				styleB == 64 || styleB ==
        63)) ? true : false;
	}

	/** Return whether styleB is 89 and a text is set */
  public boolean isText() {
		return styleB == 89
        && text != null;
	}

  /** Return whether styleB lies in 2..49 */
  public boolean isRef() {
    return (styleB >= 2 && styleB <=
        49) ? true : false;
  }

	public boolean isError() {
		return (styleB != 1) ? false : true;
	}

  /** Return whether styleB lies in 65..88 */
	public boolean isFormula() {
    return (styleB >= 65 && styleB <=
        88) ? true : false;
  }

	public boolean isValue() {
		return isFormula() || isText();
	}

  /** Set styleB, styleA, styleC and the empty flag; returns whether any of them changed */
	public boolean set(int param0, int param1, int param2, boolean param3) {
    // Only changes to styleA, styleB, styleC or the empty flag count. The text is left untouched.
    boolean modified = styleB != param0 ||
        styleA != param1 || styleC != param2 || empty != param3;
		if (modified) {
      styleB = param0;
      styleA = param1;
      styleC = param2;
			empty = param3;
		}
		return modified;
	}

	public void setEmpty(boolean param0) {
		empty = param0;
		if (param0) set(1, 1, 0, empty);
	}

  public boolean setStyleA(int param0) {
    // An empty value always accepts the write and becomes non-empty, even when the field already
    // holds the same number.
    if (styleA == param0 && !empty) return false;
    empty = false;
    styleA = param0;
    return true;
  }

  public boolean setStyleB(int param0) {
    if (styleB == param0 && !empty) return false;
    empty = false;
    styleB = param0;
    return true;
  }

  public boolean setStyleC(int param0) {
    if (styleC == param0 && !empty) return false;
    empty = false;
    styleC = param0;
    return true;
  }

  public boolean setText(String param0) {
    // A null text sets styleB to 0, making the value blank, and keeps the old text string.
    if (param0 == null) return setStyleB(0);
    if (isText() && param0.equals(text)) return false;
    setStyleB(89);
    text = param0;
    return true;
  }

  /** Swap styleA and styleC when isRef() holds */
  public void swapStyles() {
		if (isRef()) {
      int tmp = styleC;
      styleC = styleA;
      styleA = tmp;
		}
  }

  /* The brush names its callers use: styleA is the foreground colour, styleB the pattern (0 none,
   * 1 solid, 2..49 hatch, 51..64 gradient, 65..88 texture, 89 picture named by the text), styleC
   * the background colour, and an empty value is automatic. */

  public int getForeground() {
    return getStyleA();
  }

  public int getFillColor() {
    return getStyleA();
  }

  public int getColorIndex() {
    return getStyleA();
  }

  /** Return whether styleB is a split (two-part) gradient, 55..64 */
  public boolean isSplitPattern() {
    return isBoolean();
  }

  /** Return whether styleB is a gradient, 51..64, whose paint follows the shape's bounds */
  public boolean isPatterned() {
    return isNumber();
  }

  /** Return whether a frame may be drawn as strips: only when there is no fill */
  public boolean isFramePattern() {
    return isBlank();
  }

  public int getPattern() {
    return getStyleB();
  }

  public int getBackground() {
    return getStyleC();
  }

  public boolean setForeground(int param0) {
    return setStyleA(param0);
  }

  public boolean setForeColor(int param0) {
    return setStyleA(param0);
  }

  public boolean setForegroundIndex(int param0) {
    return setStyleA(param0);
  }

  public boolean setFillColor(int param0) {
    return setStyleA(param0);
  }

  public boolean setPattern(int param0) {
    return setStyleB(param0);
  }

  public boolean setFillPattern(int param0) {
    return setStyleB(param0);
  }

  public boolean setBackground(int param0) {
    return setStyleC(param0);
  }

  public boolean setBackColor(int param0) {
    return setStyleC(param0);
  }

  public boolean setBackgroundIndex(int param0) {
    return setStyleC(param0);
  }

  public boolean setPattern(int param0, int param1, int param2, boolean param3) {
    return set(param0, param1, param2, param3);
  }

  public boolean setStyle(int param0, int param1, int param2, boolean param3) {
    return set(param0, param1, param2, param3);
  }

  public boolean setTexture(String param0) {
    return setText(param0);
  }

  public boolean setUrl(String param0) {
    return setText(param0);
  }

  public void copyBrush(CellValue param0) {
    copyFrom(param0);
  }

  public void setFrom(CellValue param0) {
    copyFrom(param0);
  }

  public boolean isEqualTo(CellValue param0) {
    return sameAs(param0);
  }

  public void reset(boolean param0) {
    setEmpty(param0);
  }

  public void setAuto(boolean param0) {
    setEmpty(param0);
  }

  public void setAutoFill(boolean param0) {
    setEmpty(param0);
  }

  public boolean isTransparent() {
    return isBlank();
  }

  public boolean isNoFill() {
    return isBlank();
  }

  /** Return whether the brush is a pattern other than none or solid */
  public boolean isPatternFill() {
    return styleB > 1;
  }

  /** A hatch brush as a file stores it has its colours the other way round: swap them back */
  public void normalize() {
    swapStyles();
  }

  /** A hatch fill from an older chart file has its colours the other way round: swap them */
  public void convertLegacy() {
    swapStyles();
  }

  public String toString() {
    return super.toString();
  }
}
