/*
 * Listener that receives UpdateEvent through its single method.
 */
package com.f1j.swing;

import java.util.EventListener;

public interface UpdateListener extends EventListener {
	void update(UpdateEvent event);
}
