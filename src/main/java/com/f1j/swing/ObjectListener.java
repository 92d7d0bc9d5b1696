package com.f1j.swing;

/**
 * A listener for Object events.
 */

public interface ObjectListener extends java.util.EventListener {
	/**
	 * The Object clicked event.
	 * 
	 * @param i
	 *            the event.
	 */
	public void objectClicked(ObjectEvent i);

	/**
	 * The Object double clicked event.
	 * 
	 * @param i
	 *            the event.
	 */
	public void objectDblClicked(ObjectEvent i);

	/**
	 * The Object got focus event.
	 * 
	 * @param i
	 *            the event.
	 */
	public void objectGotFocus(ObjectEvent i);

	/**
	 * The Object lost focus event.
	 * 
	 * @param i
	 *            the event.
	 */
	public void objectLostFocus(ObjectEvent i);

	/**
	 * The Object value changed event.
	 * 
	 * @param i
	 *            the event.
	 */
	public void objectValueChanged(ObjectEvent i);
}
