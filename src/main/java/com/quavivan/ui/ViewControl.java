package com.quavivan.ui;

import com.grid.mvc.Adapter;
import com.grid.mvc.View2;

/**
* This is a control showing a view
*/
public interface ViewControl extends Control {
	public void showTips(boolean b);
	/**
	 * The adapter backing the shown view.
	 */
	public Adapter getAdapter();
	public View2 getView();
}
