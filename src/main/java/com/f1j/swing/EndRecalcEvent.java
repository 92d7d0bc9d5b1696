package com.f1j.swing;

import java.util.EventObject;

/**
 * Fired with the book as source when recalculation ends; tells whether it completed.
 */
public class EndRecalcEvent extends EventObject {
	private boolean calcOK;

	/**
	 * Package-private, so only code in this package builds these events.
	 */
	EndRecalcEvent(JBook book, boolean calcOK) {
		super(book);
		this.calcOK = calcOK;
	}

	public boolean isCalcOK() {
		return this.calcOK;
	}
}
