/*
 * Provides an AWT checkbox that acts as a spreadsheet control. Bounds, view data, removal, mouse
 * events and item changes are forwarded to a HvyWgtCtrlBase built around this checkbox. isSelected
 * and setSelected map onto AWT's getState and setState. The static print method draws a checkbox
 * image on a Canvas: a frame, a square box, a cross when checked, and a label, reusing cached
 * drawing objects.
 */
package com.f1j.awt;

import com.grid.mvc.View2;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Font2;
import com.elrevia.paint.Bounds2;
import com.quavivan.ui.Control;
import com.elrevia.util.TextBuffer;

import java.awt.Checkbox;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

public class CheckBox extends Checkbox implements ItemListener, com.quavivan.ui.CheckBox, MouseEventHost {
    private transient HvyWgtCtrlBase control;

    private transient View2 view;

    private static transient Font2 fontCache = null;

    private static transient TextBuffer textCache = null;

    private static transient Bounds textBounds = null;

    public static final long serialVersionUID = 1L;

    public CheckBox(View2 view2) {
        view = view2;
        control = new HvyWgtCtrlBase(this);
        // Registering itself means toggles reach itemStateChanged, which hands them to the helper
        // as a control change.
        addItemListener(this);
    }

    public void destroy() {}

    public void getBounds(Bounds2 target) {
        control.getBounds(target);
    }

    public Control getThis() {
        return this;
    }

    public View2 getView() {
        return view;
    }

    public Object getViewData() {
        return control.getViewData();
    }

    public boolean isFocus() {
        return false;
    }

    public boolean isSelected() {
        return getState();
    }

    public void itemStateChanged(ItemEvent event) {
        control.itemStateChanged(event);
    }

    public static void print(Canvas canvas, int i, int j, String s, int state) {
        canvas.setPenStyle(2);
        canvas.resetFillStyle();
        canvas.drawRect(0, 0, i, j);
        canvas.fillRect(20, 3);
        // The box is 220 units scaled to the device, clamped to the cell; for example, if
        // scaleX(220) gives 30 but i is 20, the box is 20 wide.
        int k = canvas.scaleX(220);
        int i1 = canvas.scaleY(220);
        if(k > i)
            k = i;
        if(i1 > j)
            i1 = j;
        // Centres the box vertically: with j = 40 and a box height of 20, the top is at 10.
        int j1 = (j - i1) / 2;
        // The left margin is 20 units scaled to the device.
        int k1 = canvas.scaleX(20);
        canvas.drawRect(k1, j1, k, i1);
        // Any nonzero state draws the cross, not only 1.
        if(state != 0) {
            // draw a cross in the box for a checked state
            canvas.moveTo(k1, j1);
            canvas.drawLineTo(k1 + k, j1 + i1);
            canvas.moveTo(k1 + k, j1);
            canvas.drawLineTo(k1, j1 + i1);
        }
        // Unlike Button.print, an empty label draws no text at all.
        if(s != null && s.length() > 0) {
            if(fontCache == null)
                fontCache = new Font2();
            fontCache.define(200, true, false, false, false, false, false, 3, "SansSerif");
            canvas.setFont(fontCache);
            canvas.setRotation(3);
            if(textCache == null)
                textCache = new TextBuffer();
            textCache.setString(s);
            if(textBounds == null)
                textBounds = new Bounds();
            // The label starts after the box plus an 80-unit scaled gap: with k1 = 3, k = 12 and a
            // gap of 11, the text starts at 26 and is i - 26 wide.
            int l1 = k1 + (k + canvas.scaleX(80));
            textBounds.set(l1, 0, i - l1, j);
            canvas.drawText(textCache, textBounds, 161);
        }
    }

    protected void processMouseEvent(MouseEvent mouseevent) {
        control.processMouseEvent(mouseevent);
    }

    public void remove() {
        control.remove();
    }

    public void requestFocus() {}

    public void setBoundsWithClip(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        control.setBoundsWithClip(i, j, k, l, i1, j1, k1, l1);
    }

    public void setSelected(boolean flag) {
        setState(flag);
    }

    public void setViewData(Object obj) {
        control.setViewData(obj);
    }

    public void superProcessMouseEvent(MouseEvent mouseevent) {
        super.processMouseEvent(mouseevent);
    }
}
