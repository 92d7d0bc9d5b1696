package com.quavivan.ui;

/**
 * This class defines an interface for checking controls
 * @see CheckBox
 */
public interface CheckableControl extends Control {
	/**
	 * Whether the control is currently checked.
	 */
	public boolean isSelected();
	public void remove();
	public void setLabel(String text);
	/**
	 * Check or uncheck the button
	 */
	public void setSelected(boolean sel);
}
