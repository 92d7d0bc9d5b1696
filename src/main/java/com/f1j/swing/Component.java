/*
 * A lightweight component that asks the view's SwingViewAdapter to paint it, optionally limited to
 * a clip rectangle given in the parent's coordinates. A popup trigger is turned into a point
 * relative to a parent JBook and passed to its callUIFactory. Gaining and losing focus attach and
 * detach the component with the view's controller while the view's model is locked.
 */
package com.f1j.swing;

import com.grid.mvc.View2;
import com.elrevia.paint.Bounds2;
import com.quavivan.ui.Control;

public class Component extends javax.swing.JComponent
                        implements java.awt.event.FocusListener,
                                   Control {
    public static final long serialVersionUID = 1L;

    protected transient View2 view;
    
    private transient java.awt.Rectangle clipBounds;
    private transient Object viewData;

    public Component(View2 v) {
        this.view = v;
    }

    // com.quavivan.ui.Control:
    public void destroy() {
    }
    
    public void getBounds(Bounds2 r) {
        java.awt.Rectangle jr = this.getBounds();
        r.setBounds(jr.x, jr.y, jr.width, jr.height);
    }
    
    public Object getViewData() {
        return viewData;
    }

    public boolean isFocus() {
        return false;
    }

    public void setBoundsWithClip(int x, int y, int w, int h,
                                  int clipx, int clipy, int clipw, int cliph) {
        // Created lazily, so a component never given a clip paints without one.
        if (clipBounds == null) {
            clipBounds = new java.awt.Rectangle();
        }
        clipBounds.setBounds(clipx, clipy, clipw, cliph);
        this.setBounds(x, y, w, h);
    }

    public void setViewData(Object viewData) {
        this.viewData = viewData;
    }

    public void paint(java.awt.Graphics g) {
        if (clipBounds == null) {
            ((SwingViewAdapter)view.getAdapter2()).paint(g, this);
            return;
        }
        // A clip with zero or negative width or height suppresses painting entirely.
        if (clipBounds.width > 0 && clipBounds.height > 0) {
            java.awt.Shape gClip = null;
            java.awt.Rectangle bounds = this.getBounds();
            if (bounds.intersects(clipBounds)) {
                java.awt.Rectangle clip = bounds.intersection(clipBounds);
                // Example: bounds (10,10,100,50) and clip (50,0,200,200) overlap in an area that
                // differs from the bounds, so the clip shifts to local (40,-10). A clip covering
                // the whole bounds leaves the graphics unchanged.
                if (!clip.equals(bounds)) {
                    gClip = g.getClip();
                    g.clipRect(clipBounds.x - bounds.x,
                               clipBounds.y - bounds.y,
                               clipBounds.width, clipBounds.height);
                }
            }
            ((SwingViewAdapter)view.getAdapter2()).paint(g, this);
            // Restores the caller's clip so later painting on the same graphics is not narrowed.
            if (gClip != null) {
                g.setClip(gClip);
            }
        }
    }

    protected void processMouseEvent(java.awt.event.MouseEvent e) {
        super.processMouseEvent(e);
        if (e.isPopupTrigger() && this.getParent() instanceof JBook) {
            // Screen origin plus the event offset, less the parent's screen origin, gives the
            // click in JBook coordinates: (300,200)+(5,7)-(250,150) is (55,57).
            java.awt.Point p = this.getLocationOnScreen();
            p.x += e.getX();
            p.y += e.getY();
            java.awt.Point parentPos = this.getParent().getLocationOnScreen();
            p.x -= parentPos.x;
            p.y -= parentPos.y;
            ((JBook)this.getParent()).callUIFactory(p);
        }
    }

    // java.awt.event.FocusListener:
    public void focusGained(java.awt.event.FocusEvent e) {
        this.view.lockModel();
        // Unlocking in finally releases the model even if the controller throws.
        try {
            this.view.getController().onAttach(this);
        }
        finally {
            this.view.unlockModel();
        }
    }

    public void focusLost(java.awt.event.FocusEvent e) {
        this.view.lockModel();
        try {
            this.view.getController().onDetach(this);
        }
        finally {
            this.view.unlockModel();
        }
    }

}
