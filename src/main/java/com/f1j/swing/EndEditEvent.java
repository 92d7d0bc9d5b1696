package com.f1j.swing;

import com.elrevia.util.CharBuffer;

import java.util.EventObject;

/**
 * Event raised when a cell edit ends. It keeps the buffer it was given, so setEditString writes
 * the text that the cell takes.
 */
public class EndEditEvent extends EventObject {
	private CharBuffer cellText;
	/**
	 * Starts false; any listener may set it.
	 */
	private boolean canceled = false;

	EndEditEvent(JBook book, CharBuffer cellText) {
		super(book);
		this.cellText = cellText;
	}

	public String getEditString() {
		// Reads the same buffer, so it shows text from any earlier setEditString.
		return this.cellText.toString();
	}

	public boolean isCanceled() {
		return this.canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public void setEditString(String text) {
		this.cellText.setString(text);
	}
}
