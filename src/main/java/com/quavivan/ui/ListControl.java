package com.quavivan.ui;

/**
 * This class defines an interface for controls holding a list of items
 */
public interface ListControl extends Control
{
	/**
	 * Takes the control off its container.
	 */
	public void remove();
	public void addItem(String it);
	public int getSelectedIndex();
	public void removeAllItems();
	/**
	 * Selects the item at the given index.
	 */
	public void select(int index);
}
