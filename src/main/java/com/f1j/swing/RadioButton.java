package com.f1j.swing;

import com.grid.mvc.View2;
import com.elrevia.paint.Bounds2;
import com.quavivan.ui.Control;

import java.awt.Graphics;

/**
 * A radio button which is part of a view.
 */

public class RadioButton extends javax.swing.JRadioButton implements
		java.awt.event.ActionListener, SwingPaintable,
		com.quavivan.ui.RadioButton {
	public static final long serialVersionUID = 1L;
	/**
	 * Parent view.
	 */
	private transient View2 view;
	
	/**
	 * Helper that provides common functionality required for all controls.
	 */

	private transient CtrlBase ctrlBase;

	/**
	 * Make one to go with view v.
	 */
	public RadioButton(View2 v) {
		// Clicking does not take keyboard focus, in line with isFocus always returning false.
		setRequestFocusEnabled(false);

		view = v;
		ctrlBase = new CtrlBase(this);
		// The button's own actions are handed to ctrlBase.
		addActionListener(this);
	}

	@Override
	public void actionPerformed(java.awt.event.ActionEvent e) {
		ctrlBase.actionPerformed(e);
	}

	@Override
	public void destroy() {
	}

	public void getBounds(Bounds2 b) {
		ctrlBase.getBounds(b);
	}

	@Override
	public Control getThis() {
		return this;
	}

	@Override
	public View2 getView() {
		return view;
	}

	public Object getViewData() {
		return ctrlBase.getViewData();
	}

	/**
	 * Always returns false.
	 */
	public boolean isFocus() {
		return false;
	}

	@Override
	public void paint(Graphics g) {
		// Painting and mouse handling go through ctrlBase. superPaint and superProcessMouseEvent
		// give it access to the plain JRadioButton behavior.
		ctrlBase.paint(g);
	}

	/**
	 * Delegate mouse events to the control helper.
	 */

	protected void processMouseEvent(java.awt.event.MouseEvent event) {
		ctrlBase.processMouseEvent(event);
	}

	public void remove() {
		ctrlBase.remove();
	}

	public void setBoundsWithClip(int x, int y, int w, int h, int cx, int cy,
			int cw, int ch) {
		ctrlBase.setBoundsWithClip(x, y, w, h, cx, cy, cw, ch);
	}

	public void setViewData(Object data) {
		ctrlBase.setViewData(data);
	}

	@Override
	public void superPaint(Graphics g) {
		super.paint(g);
	}

	@Override
	public void superProcessMouseEvent(java.awt.event.MouseEvent e) {
		super.processMouseEvent(e);
	}
}
