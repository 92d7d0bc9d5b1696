/*
 * Listener that receives ValidationFailedEvent through its single method.
 */
package com.f1j.swing;

import java.util.EventListener;

public interface ValidationFailedListener extends EventListener {
	void validationFailed(ValidationFailedEvent event);
}
