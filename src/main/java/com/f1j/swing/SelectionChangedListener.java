/*
 * Listener that receives SelectionChangedEvent through its single method.
 */
package com.f1j.swing;

import java.util.EventListener;

public interface SelectionChangedListener extends EventListener {
	void selectionChanged(SelectionChangedEvent event);
}
