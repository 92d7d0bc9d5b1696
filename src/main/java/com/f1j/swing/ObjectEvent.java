package com.f1j.swing;

import com.f1j.spreadsheet.GRObject;

/**
 * An object event. Stores the changed object.
 * <p>
 * 
 * @see ObjectListener
 */

public class ObjectEvent extends java.util.EventObject {

	GRObject object;

	/**
	 * Package-private. The object is kept as given for getObject.
	 */
	ObjectEvent(JBook source, GRObject o) {
		super(source);
		object = o;
	}

	/**
	 * The GRObject which generated the event
	 */
	public GRObject getObject() {
		return object;
	}

}
