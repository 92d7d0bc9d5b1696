package com.f1j.awt;

import java.awt.AWTEvent;

/**
 * This class is an AWT event to trigger async repainting in the adapter's event
 * handler thread
 */

public class RepaintEvent extends AWTEvent {

	public static final long serialVersionUID = 1L;
	/**
	 * The adapter to Service the update events.
	 */

	transient Adapter adapter;

	RepaintEvent(java.awt.Component c, Adapter adapter) {
		// The component is the event source, and the adapter tells processEvent which adapter to
		// run.
		super(c, 14344);
		this.adapter = adapter;

	}
}
