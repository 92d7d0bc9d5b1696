/*
 * Shared helper behind the Swing controls, holding the clip each host receives through
 * setBoundsWithClip. Painting hands the Graphics back to the host's superPaint, narrowed when the
 * clip cuts the host's bounds; popup triggers map to coordinates in a parent JBook and reach its
 * callUIFactory. Scratch rectangles live in fields and are reused across paints.
 */
package com.f1j.swing;

import com.elrevia.paint.Bounds2;

public class CtrlBase extends com.f1j.awt.CtrlBase {
    public static final long serialVersionUID = 1;

    private transient SwingPaintable host;

    private transient Bounds2 clipRect;
    private transient Bounds2 tempRect;
    private transient Bounds2 prevRect;

    public CtrlBase(SwingPaintable host) {
        super(host);
        this.host = host;
    }

    public void getBounds(Bounds2 r) {
        java.awt.Rectangle jr =
            ((java.awt.Component)host.getThis()).getBounds();
        r.setBounds(jr.x, jr.y, jr.width, jr.height);
    }

    public void paint(java.awt.Graphics g) {
        if (clipRect == null) {
            host.superPaint(g);
            return;
        }
        if (clipRect.width > 0 && clipRect.height > 0) {
            java.awt.Shape gClip = null;
            // tempRect and prevRect are created once and reused, so painting allocates no
            // rectangles after the first call.
            if (tempRect == null) {
                tempRect = new Bounds2();
            }
            Bounds2 bounds = tempRect;
            this.getBounds(bounds);
            if (bounds.intersects(clipRect)) {
                if (prevRect == null)
                    prevRect = new Bounds2();
                // The result of intersect is unused, so it is called for its effect on bounds; the
                // unclipped bounds are saved first for the comparison and the offset.
                prevRect.copyFrom(bounds);
                bounds.intersect(clipRect);
                if (!prevRect.isSameAs(bounds)) {
                    gClip = g.getClip();
                    // Converts the clip from parent to host coordinates: clip at (50,0) over
                    // bounds at (10,10) becomes (40,-10).
                    g.clipRect(clipRect.x - prevRect.x,
                               clipRect.y - prevRect.y,
                               clipRect.width, clipRect.height);
                }
            }
            host.superPaint(g);
            // Restores the caller's clip after the host has painted.
            if (gClip != null) {
                g.setClip(gClip);
            }
        }
    }

    public void processMouseEvent(java.awt.event.MouseEvent e) {
        super.processMouseEvent(e);
        // Same point math as Component: host screen origin plus event offset, minus the parent's
        // screen origin.
        if (e.isPopupTrigger()) {
            javax.swing.JComponent comp =
                (javax.swing.JComponent)host.getThis();
            if (comp.getParent() instanceof JBook) {
                java.awt.Point p = comp.getLocationOnScreen();
                p.x += e.getX();
                p.y += e.getY();
                java.awt.Point parentPos =
                    comp.getParent().getLocationOnScreen();
                p.x -= parentPos.x;
                p.y -= parentPos.y;
                ((JBook)comp.getParent()).callUIFactory(p);
            }
        }
    }

    public void remove() {
        java.awt.Component comp =
            (javax.swing.JComponent)host.getThis();
        // A host with no parent is left as it is.
        if (comp.getParent() != null) {
            comp.getParent().remove(comp);
        }
    }

    public void setBoundsWithClip(int x, int y, int w, int h,
                                  int clipx, int clipy, int clipw, int cliph) {
        if (clipRect == null)
            clipRect = new Bounds2();
        clipRect.setBounds(clipx, clipy, clipw, cliph);
        host.getThis().setBounds(x, y, w, h);
    }

}
