package com.f1j.awt;

import com.elrevia.paint.Canvas;
import com.elrevia.paint.PrintSetup;
import com.elrevia.paint.RenderSettings;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Toolkit;

/**
 * AWT specific factory for paint contexts and repaint scheduling.
 */
public class AwtGraphicsFactory extends Obj {
	EventQueue eventQueue;
	static boolean initialized;
	UpdateGUIComponent updateComponent;
	private static AwtGraphicsFactory instance;
	private String[] fontList = Toolkit.getDefaultToolkit().getFontList();
	private Canvas freeContext;

	static {
		if (isJava2orBetter()) {
			try {
				// On Java 2 or later the mapped instance is tried first. Any failure falls back to
				// this class.
				instance = (AwtGraphicsFactory) getMapperInstance((short) 1);
			} catch (Throwable e) {
				instance = new AwtGraphicsFactory();
			}
		} else {
			instance = new AwtGraphicsFactory();
		}
	}

	public PrintSetup createRenderer(RenderSettings settings,
			Object destination, com.grid.mvc.Adapter contextSource,
			Group group, Object nativeJob) {
		// A native job of any other type yields no renderer; a null job is accepted.
		if (nativeJob != null && !(nativeJob instanceof PrintJob)) {
			return null;
		}
		return new PrintJobPainter(settings, destination, contextSource, group,
				nativeJob);
	}

	public String[] getFontList2() {
		return fontList;
	}

	public Canvas acquireContext(java.awt.Component component,
			Graphics graphics, com.grid.mvc.Adapter adapter2, boolean mode,
			Group group) {
		Canvas fc;

		// Without a graphics object, nothing is taken from the pool.
		if (graphics == null) {
			return null;
		}

		// Reuse a pooled context if one is available

		if (freeContext != null) {
			// The pool is a singly linked list threaded through parent. The popped context is
			// detached before reuse.
			fc = freeContext;
			freeContext = freeContext.parent;
			fc.parent = null;
		} else {
			fc = new AwtPaintContext();
		}

		fc.init(component, graphics, adapter2, mode, group);

		return fc;
	}

	public Graphics graphicsFor(java.awt.Component c) {
		return null;
	}

	public static AwtGraphicsFactory getInstance() {
		return instance;
	}

	public void attach(Adapter ad) {

		if (!initialized) {
			synchronized (this) {
				if (!initialized) {

					try {
						// If this throws, eventQueue stays null while initialized is still set, so
						// adapters use the per-adapter component instead.
						eventQueue = ad.container.getToolkit()
								.getSystemEventQueue();
						updateComponent = new UpdateGUIComponent(null);

					} catch (Throwable e) {
					}

					initialized = true;

				}
			}

		}

		// If event queue available, get repaint events in the right thread,
		// otherwise jam it into the heavyweight component hierarchy.

		if (eventQueue != null) {
			// One event is built per adapter, and requestRepaint reposts that same event each
			// time.
			ad.lastEvent = new RepaintEvent(updateComponent, ad);
		} else {
			// Each adapter gets its own 1 by 1 component in its container, and that component's
			// paint runs the adapter.
			ad.component = new UpdateGUIComponent(ad);
			ad.container.add(ad.component);
		}

	}

	public void requestRepaint(Adapter ad) {

		if (eventQueue != null) {
			eventQueue.postEvent(ad.lastEvent);
		} else {
			ad.component.repaint();
		}
	}

	/**
	 * Determine from the thread's class name whether the current thread is an
	 * event dispatch thread.
	 */

	public boolean isEventDispatchThread() {
		// Only the two class-name fragments below are recognized; any other thread reports false.
		String name = Thread.currentThread().getClass().getName();

		if (name.indexOf("EventDispatchThread") >= 0 || // J2
				name.indexOf("JMEventQueue") >= 0 // Symantec
		) {
			return true;
		}
		return false;
	}

	public boolean isDeferredPaint() {
		return false;
	}

	/**
	 * Stop using an old graphics context. This instance is ready for use by
	 * another adapter.
	 */

	public void releaseContext(Canvas context) {

		// Clear the context's references and add it to the pool.

		context.reset();
		// The context is reset before it is pooled, so a parked context holds no graphics or
		// component.
		context.parent = freeContext;
		freeContext = context;
	}

}
