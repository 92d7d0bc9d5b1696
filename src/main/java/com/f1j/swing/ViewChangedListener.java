/*
 * Listener that receives ViewChangedEvent through its single method.
 */
package com.f1j.swing;

import java.util.EventListener;

public interface ViewChangedListener extends EventListener {
	void viewChanged(ViewChangedEvent event);
}
