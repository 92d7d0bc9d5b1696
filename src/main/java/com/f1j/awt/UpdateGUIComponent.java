package com.f1j.awt;

import java.awt.AWTEvent;
import java.awt.Graphics;

public class UpdateGUIComponent extends java.awt.Component {

	public static final long serialVersionUID = 1L;
	/**
	 * The adapter to Service the update events.
	 */

	transient Adapter adapter;

	UpdateGUIComponent(Adapter adapter) {
		this.adapter = adapter;
		setSize(1, 1);
		// A mask with every bit set enables all event types, so processEvent receives
		// RepaintEvents.
		enableEvents(-1L);

	}

	/**
	 * Always reports itself as showing so that paint requests are serviced.
	 */

	public boolean isShowing() {
		return true;
	}

	/**
	 * Run the update event handler of the adapter that owns us.
	 */

	public void paint(Graphics g) {
		adapter.run();
	}

	/**
	 * Process events
	 */

	public void processEvent(AWTEvent e) {

		if (e instanceof RepaintEvent) {

			RepaintEvent ue = (RepaintEvent) e;
			// Runs the adapter carried by the event, not this.adapter, which is null for the
			// shared instance built in AwtGraphicsFactory.attach.
			ue.adapter.run();
		}
	}

	/**
	 * Update is just a paint in this context.
	 */

	public void update(Graphics g) {
		paint(g);
	}
}
