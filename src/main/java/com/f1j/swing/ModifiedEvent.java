package com.f1j.swing;

/**
 * An event indicating a change to the JBook.
 * <p>
 * 
 * @see ModifiedListener
 */

public class ModifiedEvent extends java.util.EventObject {

	/**
	 * Package-private, so only this package creates these events.
	 */
	ModifiedEvent(JBook source) {
		super(source);
	}

}
