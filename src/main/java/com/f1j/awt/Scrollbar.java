/*
 * Wraps an AWT scrollbar as a ScrollBar control and turns each change of value into a
 * view.onScroll call with a numeric scroll code, made while the view's model is locked. Placement
 * ignores clipping, and the control never reports focus.
 */
package com.f1j.awt;

import com.grid.mvc.View2;
import com.elrevia.paint.Bounds2;
import com.quavivan.ui.ScrollBar;

import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

public class Scrollbar extends java.awt.Scrollbar implements AdjustmentListener, ScrollBar {
    public static final long serialVersionUID = 1L;

    transient View2 view;

    /**
     * Starts at -1, so the first change is reported unless the value itself is -1.
     */
    transient int lastValue = -1;

    private transient Object viewData;

    public Scrollbar(View2 view, boolean bVertical) {
        super(bVertical ? java.awt.Scrollbar.VERTICAL : java.awt.Scrollbar.HORIZONTAL);
        this.view = view;
        addAdjustmentListener(this);
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        // Ignore events that do not change the value
        if (lastValue != getValue()) {
            // Example: pressing the up arrow while already at the minimum fires an event with an
            // unchanged value, so no onScroll call follows.
            lastValue = getValue();

            int scrollCode = 0;

            // Unit increment maps to 0, unit decrement to 1, block increment to 2, block decrement
            // to 3, and track or any other type to 4.
            switch (e.getAdjustmentType()) {
            case AdjustmentEvent.UNIT_INCREMENT:
                scrollCode = 0;
                break;
            case AdjustmentEvent.UNIT_DECREMENT:
                scrollCode = 1;
                break;
            case AdjustmentEvent.BLOCK_DECREMENT:
                scrollCode = 3;
                break;
            case AdjustmentEvent.BLOCK_INCREMENT:
                scrollCode = 2;
                break;
            case AdjustmentEvent.TRACK:
                scrollCode = 4;
                break;
            default:
                scrollCode = 4;
            }

            view.lockModel();
            // The finally block releases the model lock even when onScroll throws.
            try {
                view.onScroll(this, scrollCode);
            } finally {
                view.unlockModel();
            }
        }
    }

    public void destroy() {
        // nothing
    }

    public void getBounds(Bounds2 b) {
        Rectangle r = getBounds();
        b.setBounds(r.x, r.y, r.width, r.height);
    }

    public Object getViewData() {
        return viewData;
    }

    public boolean isFocus() {
        return false;
    }

    public void setBoundsWithClip(int x, int y, int w, int h, int vx, int vy, int vw, int vh) {
        // The clip rectangle is ignored; only the bounds are applied.
        super.setBounds(x, y, w, h);
    }

    public void setViewData(Object value) {
        viewData = value;
    }

}
