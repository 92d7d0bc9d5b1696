/*
 * Holds a position as two corner points (x1, y1) and (x2, y2), with tolerant comparison, growing
 * to cover another position, copying, and swapping a coordinate pair to flip.
 */
package com.f1j.spreadsheet;

public class GRObjectPos {
	
	private double x1;
	private double y1;
	private double x2;
	private double y2;
	
	GRObjectPos(double p_x1, double p_y1, double p_x2, double p_y2){
		this.x1 = p_x1;
		this.y1 = p_y1;
		this.x2 = p_x2;
		this.y2 = p_y2;
	}

	/**
	 * Equal when pos is this same object, or when every coordinate differs by at most 1e-12.
	 */
	boolean almostEquals(GRObjectPos pos){
		double epsilon = 0.000000000001;
		if ((pos == this) ||
			(Math.abs(this.x1 - pos.x1) <= epsilon) &&
			(Math.abs(this.x2 - pos.x2) <= epsilon) &&
			(Math.abs(this.y1 - pos.y1) <= epsilon) &&
			(Math.abs(this.y2 - pos.y2) <= epsilon)
		)
			return true;
		return false;
	}
	
	/**
	 * Grows to cover pos by keeping the smaller x1 and y1 and the larger x2 and y2. Each pair is
	 * compared only with its own kind, so the result is a union only when x1 <= x2 and y1 <= y2.
	 */
	void expandTo(GRObjectPos pos){
		if (x1 > pos.x1)
			this.x1 = pos.x1;
		if (x2 < pos.x2)
			this.x2 = pos.x2;
		if (y1 > pos.y1)
			this.y1 = pos.y1;
		if (y2 < pos.y2)
			this.y2 = pos.y2;
	}

	public final double getX1() {
		return x1;
	}

	public final double getX2() {
		return x2;
	}

	public final double getY1() {
		return y1;
	}

	public final double getY2() {
		return y2;
	}
	
	void copyFrom(GRObjectPos pos){
		x1 = pos.x1;
		x2 = pos.x2;
		y1 = pos.y1;
		y2 = pos.y2;
	}

	/**
	 * Swaps the x pair, so x1 may then exceed x2; flipVertical does the same for the y pair.
	 */
	void flipHorizontal(){
		double temp = x1;
		x1 = x2;
		x2 = temp;
	}

	void flipVertical(){
		double temp = y1;
		y1 = y2;
		y2 = temp;
	}
}
