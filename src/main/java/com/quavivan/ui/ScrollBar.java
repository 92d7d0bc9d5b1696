/*
 * Declares a control with one value, set together with its visible range and its limits.
 */
package com.quavivan.ui;

public interface ScrollBar extends Control {
	public int getValue();
	public void setValues(int value, int visible, int minimum, int maximum);
}
