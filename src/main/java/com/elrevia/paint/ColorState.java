/*
 * Holds a pen as three integers and a solid flag: colorA is its colour, colorB its line style
 * where 0xff means none, and colorC its weight. Canvas keeps one as its pen, tests isNone before
 * each outline, and writes it through set, which changes fields only when a value differs and
 * reports whether it did. setSolid(true) also resets the values to style 1, colour 0 and weight 0,
 * while the single-field setters clear the solid flag. The remaining methods are other names for
 * these.
 */
package com.elrevia.paint;

import com.elrevia.util.Obj;

public class ColorState extends Obj {
  private int colorB;
  private boolean solid;
  private int colorA;
  private int colorC;
  public ColorState() {
    // A new pen is solid, with style 1, colour 0 and weight 0.
    setSolid(true);
  }

  public ColorState(int param0, int param1, int param2, boolean param3) {
    set(param0, param1, param2, param3);
  }

	public void copyFrom(ColorState param0) {
    colorA = param0.colorA;
    colorC = param0.colorC;
    colorB = param0.colorB;
		solid = param0.solid;
	}

  /**
   * Compares all three values and the solid flag.
   */
  public boolean sameAs(ColorState param0) {
    return (colorA == param0.colorA && colorC == param0.colorC &&
        colorB == param0.colorB && solid == param0.solid);
  }

  public int getColorA() {
    return colorA;
  }

  public int getColorB() {
    return colorB;
  }

  public int getColorC() {
    return colorC;
  }

  /** Return whether the solid flag is set */
	public boolean isSolid() {
		return solid;
	}

  /** Return whether colorB is 0xff */
	public boolean isNone() {
    return (colorB != 0xff) ? false : true;
	}

  /** Return whether colorB is 1 */
	public boolean isPattern() {
    return (colorB != 1) ? false : true;
  }

  /** Set colorB, colorA, colorC and the solid flag; returns whether any of them changed */
	public boolean set(int param0, int param1, int param2, boolean param3) {
    // The fields are written only when one of the four differs, and false is returned when nothing
    // changed.
    boolean modified = colorB != param0 || colorA
        != param1 || colorC != param2 || solid != param3;
		if (modified) {
      colorB = param0;
      colorA = param1;
      colorC = param2;
			solid = param3;
		}
		return modified;
	}

	public void setSolid(boolean param0) {
		solid = param0;
		// Passing false only clears the flag and keeps the values; passing true resets them to
		// style 1, colour 0 and weight 0.
		if (param0) set(1, 0, 0, solid);
	}

  public void setColorA(int param0) {
    // Any single-field change means the pen is no longer solid.
    colorA = param0;
    solid = false;
  }

  public void setColorB(int param0) {
    colorB = param0;
    solid = false;
  }

  public void setColorC(int param0) {
    colorC = param0;
    solid = false;
  }

  /* The pen names its callers use: colorA is the colour, colorB the line style (1 solid, 2..
   * dashed, 0xff none), colorC the weight, and a solid state is automatic. */

  public int getColor() {
    return getColorA();
  }

  public int getStyle() {
    return getColorB();
  }

  public int getType() {
    return getColorB();
  }

  public int getWeight() {
    return getColorC();
  }

  public int getWidth() {
    return getColorC();
  }

  public int getLineWidth() {
    return getColorC();
  }

  public int getLineWeight() {
    return getColorC();
  }

  public void setColor(int param0) {
    setColorA(param0);
  }

  public void setColorIndex(int param0) {
    setColorA(param0);
  }

  public void setLineColor(int param0) {
    setColorA(param0);
  }

  public void setStyle(int param0) {
    setColorB(param0);
  }

  public void setType(int param0) {
    setColorB(param0);
  }

  public void setLineStyle(int param0) {
    setColorB(param0);
  }

  public void setWeight(int param0) {
    setColorC(param0);
  }

  public void setWidth(int param0) {
    setColorC(param0);
  }

  public void setLineWeight(int param0) {
    setColorC(param0);
  }

  public boolean setFormat(int param0, int param1, int param2, boolean param3) {
    return set(param0, param1, param2, param3);
  }

  public boolean setStyle(int param0, int param1, int param2, boolean param3) {
    return set(param0, param1, param2, param3);
  }

  public void applyStyle(ColorState param0) {
    copyFrom(param0);
  }

  public void assign(ColorState param0) {
    copyFrom(param0);
  }

  public void copyPen(ColorState param0) {
    copyFrom(param0);
  }

  public boolean isEqualTo(ColorState param0) {
    return sameAs(param0);
  }

  public void reset(boolean param0) {
    setSolid(param0);
  }

  public void setAuto(boolean param0) {
    setSolid(param0);
  }

  public void setAutomatic(boolean param0) {
    setSolid(param0);
  }

  /** Shows the pen as a solid line, or hides it */
  public void setVisible(boolean param0) {
    setColorB(param0 ? 1 : 0xff);
  }

  public String toString() {
    return super.toString();
  }
}
