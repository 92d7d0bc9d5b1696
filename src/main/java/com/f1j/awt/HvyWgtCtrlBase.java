/*
 * Places a heavyweight AWT component so that only the part inside a clip rectangle shows. On first
 * use it moves the component into a null-layout Panel sized to the visible area. Owner controls
 * forward their bounds, removal and placement calls here.
 */
package com.f1j.awt;

import com.elrevia.paint.Bounds2;

import java.awt.Container;
import java.awt.Rectangle;

public class HvyWgtCtrlBase extends CtrlBase {
    public static final long serialVersionUID = 1L;

    private transient java.awt.Panel wrapper;

    private transient Container parentContainer;

    private transient Rectangle viewRect = new Rectangle();

    private transient Rectangle clipRect = new Rectangle();

    private transient java.awt.Component component;

    public HvyWgtCtrlBase(MouseEventHost _owner) {
        super(_owner);
        wrapper = new java.awt.Panel();
        wrapper.setLayout(null);
        component = (java.awt.Component) owner.getThis();
    }

    public void getBounds(Bounds2 b) {
        // After wrapping, these bounds are relative to the wrapper, not to the original parent.
        Rectangle r = component.getBounds();
        b.setBounds(r.x, r.y, r.width, r.height);
    }

    public void remove() {
        if (parentContainer != null) {
            parentContainer.remove(wrapper);
        } else {
            Container p = component.getParent();
            if (p != null) {
                p.remove(component);
            }
        }
    }

    public void setBoundsWithClip(int x, int y, int w, int h, int vx, int vy, int vw, int vh) {
        viewRect.setBounds(x, y, w, h);
        clipRect.setBounds(vx, vy, vw, vh);

        // First call only: the component must already have a parent, and it is swapped for the
        // wrapper, which then holds it.
        if (parentContainer == null) {
            parentContainer = component.getParent();

            parentContainer.remove(component);
            wrapper.add(component);
            parentContainer.add(wrapper);
        }

        if ((vw <= 0) && (vh <= 0)) {
            wrapper.setBounds(0, 0, 0, 0);
        } else {
            // Example: view (10,10,100,20) and clip (0,0,50,50) meet in (10,10,40,20). The wrapper
            // takes that box and the component sits at (0,0) inside it, so its right 60 pixels are
            // cut off.
            if (viewRect.intersects(clipRect)) {
                Rectangle r = viewRect.intersection(clipRect);
                wrapper.setBounds(r.x, r.y, r.width, r.height);
                component.setBounds(viewRect.x - r.x, viewRect.y - r.y, viewRect.width, viewRect.height);
            } else {
                wrapper.setBounds(0, 0, 0, 0);
            }
        }
    }

}
