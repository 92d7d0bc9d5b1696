/*
 * Event given to StartEditListener with a cell text buffer and a canceled flag that starts false.
 */
package com.f1j.swing;

import com.elrevia.util.CharBuffer;

import java.util.EventObject;

public class StartEditEvent extends EventObject {
	private CharBuffer cellText;
	private boolean canceled = false;

	StartEditEvent(JBook book, CharBuffer cellText) {
		super(book);
		this.cellText = cellText;
	}

	public String getEditString() {
		return this.cellText.toString();
	}

	public boolean isCanceled() {
		return this.canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	/**
	 * Writes into the buffer passed at construction, so the event's creator sees the new text.
	 */
	public void setEditString(String text) {
		this.cellText.setString(text);
	}
}
