/*
 * Listener that receives StartRecalcEvent through its single method.
 */
package com.f1j.swing;

import java.util.EventListener;

public interface StartRecalcListener extends EventListener {
	void startRecalc(StartRecalcEvent event);
}
