package com.f1j.swing;

import com.grid.mvc.BaseController;
import com.elrevia.paint.Bounds2;
import com.quavivan.ui.ViewControl;

import java.awt.AWTEvent;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;

import javax.swing.JFrame;
import javax.swing.ToolTipManager;

/**
 * A container for a generic View2, painted through its adapter.
 */

public class Panel extends javax.swing.JPanel implements ViewControl {
	public static final long serialVersionUID = 1L;
	/**
	 * Paintable adapter that provides services to this container.
	 */
	transient SwingViewAdapter adapter;
	
	/**
	 * View used for tool tip text.
	 */
	transient com.grid.mvc.View2 toolTipSource;
	
	/**
	 * True if this component has focus.
	 */
	private transient boolean focused;
	
	/**
	 * An implementation of insets which provides zero space to draw borders.
	 */

	private static Insets zeroInsets = new Insets(0, 0, 0, 0);
	private transient Object viewData;

	public Panel() {
		createAdapter();
		// Default preferred size is 288 by 216.
		setPreferredSize(new java.awt.Dimension(288, 216));
	}

	Panel(SwingViewAdapter adapter) {
		setAdapter(adapter);
		setPreferredSize(new java.awt.Dimension(288, 216));
	}

	/**
	 * Destroy this control.
	 */
	public void destroy() {
		if (adapter != null) {
			adapter.destroy();
		}
	}

	/**
	 * Do the layout of the Panel if the adapter is available.
	 */
	public void doLayout() {
		if (adapter != null) {
			adapter.doLayout();
		}

		super.doLayout();
	}

	public com.grid.mvc.Handler2 findUndoableEditListener() {
		return findUndoableEditListener(this);
	}

	public static com.grid.mvc.Handler2 findUndoableEditListener(
			java.awt.Component c) {
		JFrame frame = getParentFrame(c);
		// getParentFrame never returns null. With no JFrame ancestor it returns a new JFrame, so
		// this returns null whenever the frame found is not a Handler2.
		if (frame != null && frame instanceof com.grid.mvc.Handler2) {
			return (com.grid.mvc.Handler2) frame;
		}
		return null;
	}

	public com.grid.mvc.Adapter getAdapter() {
		return adapter;
	}

	/**
	 * Get the bounds for this Panel, as a Bounds2 instance.
	 */
	public void getBounds(Bounds2 b) {
		Rectangle bounds = getBounds();
		b.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	/**
	 * Return the controller for this component.
	 */
	public BaseController getController() {
		return adapter.getController();
	}

	/**
	 * Get zeroed insets.
	 */
	public java.awt.Insets getInsets() {
		// Always returns one shared zero Insets instance, so no space is reserved for borders.
		return zeroInsets;
	}

	/**
	 * Call the lock function of the adapter.
	 * 
	 * @see SwingViewAdapter#getLock
	 */
	public void getLock() {
		adapter.getLock();
	}

	public static JFrame getParentFrame(java.awt.Component c) {
		// Walks up the parent chain to the nearest JFrame. If none is found, a new, unattached
		// JFrame is returned instead of null.
		while (c != null) {
			if (c instanceof JFrame) {
				break;
			}
			c = c.getParent();
		}

		if (c != null) {
			return (JFrame) c;
		} else {
			return new JFrame();
		}
	}

	public String getToolTipText(java.awt.event.MouseEvent e) {
		String s = super.getToolTipText(e);
		// When no tool tip is set, the view supplies the text for the mouse position.
		return (s != null) ? s : toolTipSource.queryText(e.getX(), e.getY());
	}

	public com.grid.mvc.View2 getView() {
		return adapter.getView();
	}

	/**
	 * Get the view-specific data attached to this control.
	 */
	public Object getViewData() {
		return viewData;
	}

	protected void createAdapter() {
		setAdapter(new SwingViewAdapter());
	}

	protected void setAdapter(SwingViewAdapter adapter) {
		// Null layout: children are placed only by their explicit bounds.
		setLayout(null);

		this.adapter = adapter;
		adapter.setContainer(this);
	}

	/**
	 * @return true if this component has been destroyed.
	 */
	public boolean isDestroyed() {
		return (adapter != null) ? adapter.isDestroyed() : false;
	}

	/**
	 * Returns the last value of the focus state as reported by a focus event.
	 */
	public boolean isFocus() {
		return focused;
	}

	/**
	 * Reports that this component manages its own focus.
	 */

	public boolean isManagingFocus() {
		return true;
	}

	/**
	 * Paint the component.
	 */
	public void paint(Graphics g) {
		// Nothing is painted while the adapter disallows repainting. Selections are painted last,
		// over the children.
		if (adapter.isRepaint()) {
			validate();
			adapter.paint(g);
			super.paintChildren(g);
			adapter.paintSelections(g);
		}
	}

	/**
	 * Override of processEvent to capture Focus events.
	 */

	protected void processEvent(AWTEvent ae) {

		// Listen in gain focus
		switch (ae.getID()) {
		case FocusEvent.FOCUS_GAINED: {
			focused = true;
			break;
		}

		case FocusEvent.FOCUS_LOST: {
			focused = false;
			break;
		}

		default:
			break;
		}

		// Perform default Control Processing
		super.processEvent(ae);
	}

	/**
	 * Release the lock acquired using getLock().
	 */
	public void releaseLock() {
		adapter.releaseLock();
	}

	/**
	 * Repaint only while the adapter allows repainting.
	 */
	public void repaint(long time, int x, int y, int width, int height) {
		// adapter can be null before setAdapter has run.
		if (adapter == null || !adapter.isRepaint()) {
			return;
		}

		super.repaint(time, x, y, width, height);
	}

	/**
	 * Rewind the modelLock.
	 * 
	 * @param i
	 *            the count of locks
	 */
	public void rewindLock(int i) {
		getView().endUpdate(i);
	}

	/**
	 * Overridden in order to ignore the clipX, clipY, clipW, and clipH
	 * arguments.
	 */
	public void setBoundsWithClip(int x, int y, int width, int height, int cx,
			int cy, int cw, int ch) {
		setBounds(x, y, width, height);
	}

	/**
	 * Set the view-specific data attached to this control.
	 */
	public void setViewData(Object data) {
		this.viewData = data;
	}

	/**
	 * If true, then tips will be enabled.
	 */

	public void showTips(boolean show) {
		if (show) {
			ToolTipManager.sharedInstance().registerComponent(this);
		} else {
			ToolTipManager.sharedInstance().unregisterComponent(this);
		}
	}

	/**
	 * Unwind the modelLock.
	 * 
	 * @return the count of locks.
	 */
	public int unwindLock() {
		return getView().unwindModelLock();
	}

	/**
	 * Overridden to treat a request for "update" as being identical to one for
	 * "paint"
	 */
	public void update(Graphics g) {
		// Skips the background clear that update would normally do.
		paint(g);
	}
}
