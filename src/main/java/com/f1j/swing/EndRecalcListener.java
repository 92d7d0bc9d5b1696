package com.f1j.swing;

import java.util.EventListener;

/**
 * Receives notices that a book has ended a recalculation.
 */
public interface EndRecalcListener extends EventListener {
	/**
	 * Called after a recalculation ends, whether or not it completed.
	 */
	void endRecalc(EndRecalcEvent event);
}
