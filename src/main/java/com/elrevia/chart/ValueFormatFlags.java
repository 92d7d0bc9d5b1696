/*
 * A Bounds2 rectangle with two flags; reset zeroes the bounds and turns both flags on.
 * isBothEnabled, which DefaultChartDocument.isLoaded reads, needs both flags on, and the
 * package-level setEnabled sets both at once.
 */
package com.elrevia.chart;

import com.elrevia.paint.Bounds2;

public class ValueFormatFlags extends Bounds2 {
	private boolean aEnabled;
	private boolean bEnabled;

	  public void copyFrom(ValueFormatFlags src) {
			super.copyFrom(src);
			aEnabled = src.aEnabled;
			bEnabled = src.bEnabled;
		}
	public void reset() {
			width = 0;
			height = 0;
			y = 0;
			x = 0;
			bEnabled = true;
			aEnabled = true;
		}
	boolean isBothEnabled() {
		return aEnabled && bEnabled;
	}
	public boolean isAEnabled() {
		return aEnabled;
	}
	public boolean isBEnabled() {
	   return bEnabled;
		}
	void setEnabled(boolean enabled) {
		bEnabled = enabled;
		aEnabled = enabled;
	}
	public void setAEnabled(boolean aEnabled) {
			this.aEnabled = aEnabled;
		}
	public void setBEnabled(boolean bEnabled) {
		this.bEnabled = bEnabled;
	}
}
