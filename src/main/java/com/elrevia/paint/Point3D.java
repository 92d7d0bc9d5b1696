package com.elrevia.paint;

import com.elrevia.util.Obj;

/**
 * Three short values, as a drawing object's properties store a line end (ArrowHead).
 */
public class Point3D extends Obj {

	/**
	 * The values are shorts, so a caller must narrow anything outside -32768 to 32767 before
	 * setting it.
	 */
	protected short x;
	protected short y;
	protected short z;

	public Point3D() {
	}

	public short getX() {
		return x;
	}

	public short getY() {
		return y;
	}

	public short getZ() {
		return z;
	}

	public void setX(short x) {
		this.x = x;
	}

	public void setY(short y) {
		this.y = y;
	}

	public void setZ(short z) {
		this.z = z;
	}
}
