package com.f1j.awt;

import com.grid.mvc.View2;
import com.quavivan.ui.Control;

import java.awt.event.MouseEvent;

/**
 * This component interface provides access to getView so the mouse event
 * handling component classes can access features of the class that hosts them
 */

public interface MouseEventHost {

	/**
	 * Return this host as an instance of Control.
	 */

	Control getThis();

	/**
	 * Get the view of this host
	 */

	View2 getView();

	/**
	 * Execute this host's version of super.processMouseEvent(e).
	 */

	public void superProcessMouseEvent(MouseEvent e);
}
