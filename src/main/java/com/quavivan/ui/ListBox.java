/*
 * Declares a list control that can select several indices at once.
 */
package com.quavivan.ui;

public interface ListBox extends ListControl
{
	public int[] getSelectedIndices();
	public void setMultipleSelections(boolean val);
	public void setSelectedIndices(int[] indices);
}
