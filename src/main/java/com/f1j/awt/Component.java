/*
 * Provides a lightweight AWT component whose painting is done by the view's adapter.
 * setBoundsWithClip stores a clip rectangle in the same parent coordinates as getBounds and then
 * moves the component. paint compares the clip with the bounds to decide whether to skip painting,
 * clip it, or paint whole. View data is stored for the view's own use.
 */
package com.f1j.awt;

import com.grid.mvc.View2;
import com.elrevia.paint.Bounds2;
import com.quavivan.ui.Control;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

public class Component extends java.awt.Component implements Control {
    protected transient View2 view;

    private transient Rectangle clipBounds;

    private transient Object viewData;

    public static final long serialVersionUID = 1L;

    public Component(View2 view) {
        this.view = view;
    }

    public void destroy() {}

    public void getBounds(Bounds2 target) {
        Rectangle rectangle = getBounds();
        target.setRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    }

    public Object getViewData() {
        return viewData;
    }

    public boolean isFocus() {
        return false;
    }

    public void paint(Graphics graphics) {
        // Until setBoundsWithClip is first called, painting is never clipped.
        if(clipBounds == null) {
            ((Adapter)view.getAdapter2()).paint(graphics, this);
            return;
        }
        // A clip with zero width or height paints nothing.
        if(clipBounds.width > 0 && clipBounds.height > 0) {
            Shape shape = null;
            Rectangle rectangle = getBounds();
            // A clip is applied only on partial overlap. A clip fully containing the component
            // paints unclipped, and a clip not touching it paints nothing.
            if(!rectangle.intersects(clipBounds))
                return;
            if(!rectangle.intersection(clipBounds).equals(rectangle)) {
                shape = graphics.getClip();
                // Converts the clip from parent to component coordinates: with bounds at (100, 50)
                // and a clip at (120, 50, 30, 20), clipRect gets (20, 0, 30, 20).
                graphics.clipRect(clipBounds.x - rectangle.x, clipBounds.y - rectangle.y, clipBounds.width, clipBounds.height);
            }
            ((Adapter)view.getAdapter2()).paint(graphics, this);
            // Restores the previous clip so later painting on this Graphics is not narrowed.
            if(shape != null)
                graphics.setClip(shape);
        }
    }

    public void setBoundsWithClip(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        if(clipBounds == null)
            clipBounds = new Rectangle();
        clipBounds.setBounds(i1, j1, k1, l1);
        setBounds(i, j, k, l);
    }

    public void setViewData(Object obj) {
        viewData = obj;
    }
}
