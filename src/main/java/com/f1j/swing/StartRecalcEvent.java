/*
 * Event whose source is a JBook; it carries no other data.
 */
package com.f1j.swing;

import java.util.EventObject;

public class StartRecalcEvent extends EventObject {
	StartRecalcEvent(JBook book) {
		super(book);
	}
}
