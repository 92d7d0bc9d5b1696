package com.f1j.swing;

/**
 * A listener for modified events.
 */

public interface ModifiedListener extends java.util.EventListener {
	/**
	 * The JBook has been modified.
	 * 
	 * @param i
	 *            the event.
	 */
	public void modified(ModifiedEvent i);
}
