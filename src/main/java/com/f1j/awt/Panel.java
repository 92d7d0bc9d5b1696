/*
 * An AWT panel with no layout manager and zero insets that hosts an Adapter and hands layout,
 * painting, locking, controller and view requests to it. It keeps its own focus flag from focus
 * events and an opaque view-data value, and it passes repaints through only when the adapter
 * allows them.
 */
package com.f1j.awt;

import com.grid.mvc.BaseController;
import com.grid.mvc.View2;
import com.elrevia.paint.Bounds2;
import com.quavivan.ui.ViewControl;

import java.awt.AWTEvent;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;

public class Panel extends java.awt.Panel implements ViewControl {

    public static final long serialVersionUID = 1L;

    transient Adapter adapter;

    transient View2 view;

    private static Insets zeroInsets = new Insets(0, 0, 0, 0);

    private transient boolean focused;

    private transient Object viewData;

    Panel() {
        // With no argument a new Adapter is created; either way the adapter is told that this
        // panel is its container.
        this(new Adapter());
    }

    Panel(Adapter a) {
        setLayout(null);

        adapter = a;
        adapter.setContainer(this);
    }

    public void destroy() {
        adapter.destroy();
    }

    public void doLayout() {
        // adapter is unset until the constructor body assigns it, so layout and repaint calls that
        // arrive earlier must skip it.
        if (adapter != null) {
            adapter.doLayout();
        }
        super.doLayout();
    }

    public com.grid.mvc.Adapter getAdapter() {
        return adapter;
    }

    public void getBounds(Bounds2 b) {
        Rectangle r = getBounds();
        b.setBounds(r.x, r.y, r.width, r.height);
    }

    public BaseController getController() {
        return adapter.getController();
    }

    public Insets getInsets() {
        return zeroInsets;
    }

    public void getLock() {
        adapter.getLock();
    }

    public View2 getView() {
        return adapter.getView();
    }

    public Object getViewData() {
        return viewData;
    }

    public boolean isFocus() {
        return focused;
    }

    public void paint(Graphics g) {
        // The order matters: the adapter paints first, child components draw over it, and
        // selections are painted last so they sit on top of the children.
        validate();
        adapter.paint(g);
        super.paint(g);
        adapter.paintSelections(g);
    }

    /**
     * Tracks focus changes, then passes the event on to the default
     * processing.
     * 
     * @param e
     *            the event
     */
    protected void processEvent(AWTEvent e) {
        switch (e.getID()) {
        case FocusEvent.FOCUS_GAINED:
            focused = true;
            break;
        case FocusEvent.FOCUS_LOST:
            focused = false;
            break;
        }
        // Focus events still reach the default handling after the flag is updated.
        super.processEvent(e);
    }

    public void releaseLock() {
        adapter.releaseLock();
    }

    public void repaint(long tm, int x, int y, int width, int height) {
        if ((adapter != null) && adapter.isRepaint()) {
            super.repaint(tm, x, y, width, height);
        }
    }

    /**
     * Hook for showing or hiding tips; does nothing here.
     * 
     * @param enable
     */
    public void showTips(boolean enable) {
        // Not Implemented
    }

    public void setBoundsWithClip(int x, int y, int w, int h, int vx, int vy, int vw, int vh) {
        // The clip rectangle is ignored; only the bounds are applied.
        super.setBounds(x, y, w, h);
    }

    public void setViewData(Object value) {
        viewData = value;
    }

    public void update(Graphics g) {
        // Calls paint directly, skipping the background clear that AWT's default update does
        // before painting.
        paint(g);
    }
}
