package com.f1j.swing;

import java.util.EventListener;

/**
 * Receives notices when a book ends a cell edit.
 */
public interface EndEditListener extends EventListener {
	/**
	 * Called once the book has ended a cell edit.
	 */
	void endEdit(EndEditEvent event);
}
