package com.quavivan.ui;

import com.elrevia.paint.Bounds2;

import java.awt.Dimension;

/**
 * A control shown in a view. Its associated view data is set with
 * {@link #setViewData} and read with {@link #getViewData}.
 */
public interface Control {
	
	/**
	 * Destroys the control.
	 */
	void destroy();

	/**
	 * Stores the bounds of the view in the given Bounds2.
	 */
	void getBounds(Bounds2 bounds);

	/**
	 * Returns the preferred size of the view.
	 */
	Dimension getPreferredSize();

	/**
	 * Gets the associated view data.
	 */
	Object getViewData();

	/**
	 * Returns whether this control has focus.
	 * 
	 * @see #requestFocus()
	 */
	boolean isFocus();

	/**
	 * Returns true if the control is showing.
	 */
	boolean isShowing();

	/**
	 * Requests focus for this control.
	 */
	void requestFocus();

	/**
	 * Sets the bounds of the view.
	 */
	void setBounds(int x, int y, int w, int h);

	/**
	 * Sets the bounds of the view to x, y, w, h and clips it to the
	 * rectangle x1, y1, w1, h1.
	 */
	void setBoundsWithClip(int x, int y, int w, int h, int x1, int y1, int w1,
			int h1);

	/**
	 * Sets the associated view data.
	 */
	void setViewData(Object data);

	/**
	 * Shows or hides the control.
	 */
	void setVisible(boolean visible);

}
