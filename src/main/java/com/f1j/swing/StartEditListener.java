package com.f1j.swing;

import java.util.EventListener;

/**
 * Receives notices before a book starts a cell edit.
 */
public interface StartEditListener extends EventListener {
	void startEdit(StartEditEvent event);
}
