/*
 * Event whose source is a JBook; it carries no other data.
 */
package com.f1j.swing;

import java.util.EventObject;

public class ViewChangedEvent extends EventObject {
	ViewChangedEvent(JBook book) {
		super(book);
	}
}
