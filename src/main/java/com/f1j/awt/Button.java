/*
 * Provides an AWT push button that acts as a spreadsheet control. Bounds, view data, removal,
 * mouse events and action events are forwarded to a HvyWgtCtrlBase built around this button.
 * superProcessMouseEvent gives that helper a way back to java.awt.Button's own mouse handling. The
 * static print method draws a button image on a Canvas, reusing font, text and bounds objects that
 * are cached across calls.
 */
package com.f1j.awt;

import com.grid.mvc.View2;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Font2;
import com.elrevia.paint.Bounds2;
import com.quavivan.ui.Control;
import com.quavivan.ui.LabelControl;
import com.elrevia.util.TextBuffer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

public class Button extends java.awt.Button implements ActionListener, LabelControl, MouseEventHost {
    private transient View2 view;

    private transient HvyWgtCtrlBase control;

    /**
     * These three caches are static, so every Button and every print call reuses the same objects,
     * which are created lazily on first use.
     */
    private static transient Font2 fontCache = null;

    private static transient TextBuffer textCache = null;

    private static transient Bounds textBounds = null;

    public static final long serialVersionUID = 1L;

    public Button(View2 newView) {
        view = newView;
        control = new HvyWgtCtrlBase(this);
        // Registering itself means clicks reach actionPerformed, which hands them to the control
        // helper.
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent actionevent) {
        control.actionPerformed(actionevent);
    }

    public void destroy() {}

    public void getBounds(Bounds2 bounds) {
        control.getBounds(bounds);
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

    public static void print(Canvas canvas, int k, int l, String s) {
        canvas.setPenStyle(2);
        canvas.fillRect(20, 3);
        canvas.drawRect(0, 0, k, l);
        if(s != null) {
            if(fontCache == null)
                fontCache = new Font2();
            // The font is defined again on every call, not only when it is first created.
            fontCache.define(200, true, false, false, false, false, false, 3, "SansSerif");
            canvas.setFont(fontCache);
            canvas.setRotation(3);
            if(textCache == null)
                textCache = new TextBuffer();
            textCache.setString(s);
            if(textBounds == null)
                textBounds = new Bounds();
            // The text box covers the whole k by l button area.
            textBounds.set(0, 0, k, l);
            canvas.drawText(textCache, textBounds, 162);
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

    public void setText(String name) {
        setLabel(name);
    }

    public void setViewData(Object obj) {
        control.setViewData(obj);
    }

    /**
     * The overridden processMouseEvent only forwards to control, so this method is the route to
     * java.awt.Button's default handling.
     */
    public void superProcessMouseEvent(MouseEvent mouseevent) {
        super.processMouseEvent(mouseevent);
    }
}
