package com.elrevia.paint;

import com.elrevia.util.Obj;

/**
 * Holds three colour integers and a solid flag. A colorB of 0xff means no fill, which the painting
 * code tests with isNone.
 */
public class ColorState extends Obj {
  private int colorB;
  private boolean solid;
  private int colorA;
  private int colorC;
  public ColorState() {
    // A new state is solid with colorB 1, so isPattern() is true and isNone() is false.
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
		// Clearing the flag only changes solid. Setting it also resets the colours to (1, 0, 0).
		if (param0) set(1, 0, 0, solid);
	}

  public void setColorA(int param0) {
    // Any direct colour write clears the solid flag.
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

  public String toString() {
    return super.toString();
  }
}
