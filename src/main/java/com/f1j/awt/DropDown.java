/*
 * Adapts an AWT Choice to the ComboBox control interface. Focus, item, mouse, bounds and view-data
 * calls go to a HvyWgtCtrlBase built around this instance, which also handles clipped placement.
 * The list is never shown empty: a single-space placeholder item fills it and stays selected until
 * the first real item is added, and it comes back whenever all items are removed. The static print
 * method draws a printable picture of the control onto a Canvas without a live component, reusing
 * text and arrow objects shared across all calls.
 */
package com.f1j.awt;

import com.grid.mvc.View2;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.AnchorPoint;
import com.elrevia.paint.Font2;
import com.quavivan.ui.Control;
import com.quavivan.ui.ComboBox;
import com.elrevia.util.TextBuffer;

import java.awt.Choice;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

public class DropDown extends Choice implements ItemListener, FocusListener, ComboBox, MouseEventHost {
    public static final long serialVersionUID = 1L;

    /**
     * These scratch drawing objects are static and created on first print, so every instance and
     * every print call reuses and overwrites the same ones.
     */
    private static transient Font2 textFont = null;

    private static transient TextBuffer textRun = null;

    private static transient Bounds textRect = null;

    private static transient AnchorPoint[] arrowPoints = null;

    private transient View2 view;

    private transient HvyWgtCtrlBase ctrl;

    /**
     * True while the list holds only the placeholder; addItem, select and removeAllItems each
     * check or reset it.
     */
    private transient boolean placeholderShown = false;

    public DropDown(View2 _view) {
        // The placeholder is added and selected before the flag is set, because once the flag is
        // true the overridden select ignores calls.
        super.addItem(" "); //$NON-NLS-1$
        super.select(0);
        view = _view;
        ctrl = new HvyWgtCtrlBase(this);
        addItemListener(this);
        placeholderShown = true;
    }

    public void addItem(String txt) {
        // The first real item clears the placeholder, so callers never see it next to their items;
        // later adds simply append.
        if (placeholderShown) {
            super.removeAll();
            placeholderShown = false;
        }
        super.addItem(txt);
    }

    public void destroy() {
        // nothing
    }

    public void focusGained(FocusEvent e) {
        ctrl.focusGained(e);
    }

    public void focusLost(FocusEvent e) {
        ctrl.focusLost(e);
    }

    public void getBounds(Bounds2 b) {
        ctrl.getBounds(b);
    }

    public Control getThis() {
        return this;
    }

    public View2 getView() {
        return view;
    }

    public Object getViewData() {
        return ctrl.getViewData();
    }

    public boolean isFocus() {
        return ctrl.hasFocus();
    }

    public void itemStateChanged(ItemEvent e) {
        ctrl.itemStateChanged(e);
    }

    public static void print(Canvas pdc, int cx, int cy, String text) {
        // One row height in device units; it sets the clip height, the text box height and the
        // width of the square arrow area on the right.
        int unitY = pdc.scaleY(390);

        pdc.setFillStyle(2);
        pdc.fillRect(20, 3);

        pdc.setClip(0, 0, cx, unitY);

        if (text != null) // item name
        {
            if (textFont == null) {
                textFont = new Font2();
            }
            textFont.configure(200, true, false, false, false, false, false, 3, "SansSerif"); //$NON-NLS-1$
            pdc.setFont(textFont);
            pdc.setRotation(3);
            if (textRun == null) {
                textRun = new TextBuffer();
            }
            textRun.setString(text);
            if (textRect == null) {
                textRect = new Bounds();
            }
            // text rectangle leaves padding to the left of the text and
            // excludes the select arrow button on the right
            int x = pdc.scaleX(60);
            // Example: with cx 200, unitY 40 and a scaled pad of 6, the text box starts at 6, is
            // 154 wide and is 40 high.
            textRect.set(x, 0, cx - x - unitY, unitY);
            pdc.drawText(textRun, textRect, 1 | 32 | 128);
        }

        // The three points are allocated once, and only their coordinates change on each call.
        if (arrowPoints == null) {
            arrowPoints = new AnchorPoint[3];
            arrowPoints[0] = new AnchorPoint();
            arrowPoints[1] = new AnchorPoint();
            arrowPoints[2] = new AnchorPoint();
        }
        // Arrow insets: with unitY 40, p is 10 and q is 13, so with cx 200 the triangle runs
        // (170,13), (190,13), with its tip at (180,27).
        int p = (int) (unitY / 4.0 + .5);
        int q = (int) (unitY / 3.0 + .5);
        // triangle points to indicate select arrow button
        arrowPoints[0].x = cx - unitY + p;
        arrowPoints[0].y = q;
        arrowPoints[1].x = cx - p;
        arrowPoints[1].y = q;
        arrowPoints[2].x = (arrowPoints[0].x + arrowPoints[1].x) / 2;
        arrowPoints[2].y = unitY - q;
        pdc.setFillStyle(3);
        pdc.resetFillStyle();
        pdc.setPoints(arrowPoints, 3, true);
    }

    protected void processMouseEvent(MouseEvent e) {
        ctrl.processMouseEvent(e);
    }

    public void remove() {
        ctrl.remove();
    }

    public void removeAllItems() {
        // Restores the placeholder state set up by the constructor, so the Choice is never left
        // empty.
        super.removeAll();
        super.addItem(" "); //$NON-NLS-1$
        super.select(0);
        placeholderShown = true;
    }

    public void select(int item) {
        // While the placeholder shows, selection requests are ignored, so index 0 stays on it.
        if (placeholderShown == false) {
            super.select(item);
        }
    }

    public void setBoundsWithClip(int x, int y, int w, int h, int vx, int vy, int vw, int vh) {
        ctrl.setBoundsWithClip(x, y, w, h, vx, vy, vw, vh);
    }

    public void setViewData(Object value) {
        ctrl.setViewData(value);
    }

    /**
     * Exposes the default Choice mouse handling that the processMouseEvent override bypasses.
     */
    public void superProcessMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
    }

}
