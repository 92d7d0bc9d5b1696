package com.elrevia.paint;

import com.elrevia.util.Obj;

/**
 * A pair of extents; text measuring puts the width in row and the height in column.
 */
public class CellPoint extends Obj {

	/**
	 * Both start at 0.
	 */
	public int row;
	public int column;

	public CellPoint() {
	}
}
