/*
 * Adapts an AWT Checkbox to the radio button control interface. Each instance gets its own
 * CheckboxGroup, so it draws as a radio button without being tied to any other button. Bounds,
 * placement, removal, item, mouse and view-data calls go to a HvyWgtCtrlBase, while selection maps
 * to the checkbox state, and the control never takes focus. The static print method draws a
 * circle, an optional inner dot and a label onto a Canvas, reusing text objects shared by all
 * calls.
 */
package com.f1j.awt;

import com.grid.mvc.View2;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Font2;
import com.quavivan.ui.Control;
import com.elrevia.util.TextBuffer;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

public class RadioButton extends Checkbox implements ItemListener, com.quavivan.ui.RadioButton, MouseEventHost {
    public static final long serialVersionUID = 1L;

    /**
     * Shared by all instances and print calls, and created on first use.
     */
    private static transient Font2 textFont = null;

    private static transient TextBuffer textRun = null;

    private static transient Bounds textRect = null;

    private transient HvyWgtCtrlBase ctrl;

    private transient View2 view;

    public RadioButton(View2 _view) {
        setCheckboxGroup(new CheckboxGroup()); // a group makes the checkbox
                                               // render as a radio button
        view = _view;
        ctrl = new HvyWgtCtrlBase(this);
        addItemListener(this);
    }

    public void destroy() {
        // nothing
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

    /**
     * @see com.quavivan.ui.RadioButton#getViewData()
     */
    public Object getViewData() {
        return ctrl.getViewData();
    }

    public boolean isFocus() {
        // Always false, matching requestFocus, which is overridden to do nothing.
        return false;
    }

    public boolean isSelected() {
        return getState();
    }

    public void itemStateChanged(ItemEvent e) {
        ctrl.itemStateChanged(e);
    }

    public static void print(Canvas pdc, int cx, int cy, String text, boolean checked) {
        pdc.setFillStyle(2);
        pdc.resetFillStyle();
        pdc.setClip(0, 0, cx, cy);
        pdc.fillRect(20, 3);

        // The circle size comes from scaled units and is capped at the cell size, and top centres
        // it vertically; for example, a 22 by 22 circle in a cell 30 high gives top 4.
        int ellipseWidth = pdc.scaleX(220);
        int ellipseHeight = pdc.scaleY(220);
        if (ellipseWidth > cx) {
            ellipseWidth = cx;
        }
        if (ellipseHeight > cy) {
            ellipseHeight = cy;
        }
        int top = (cy - ellipseHeight) / 2;
        int left = pdc.scaleX(20);
        pdc.fillOval(left, top, ellipseWidth, ellipseHeight);
        if (checked) {
            pdc.setFillStyle(3);
            // The dot is half the circle's size, offset by a quarter so it is centred: with a
            // circle 22 wide it starts 5 in and is 11 wide. Fill style 2 is set again afterwards
            // for the text.
            pdc.fillOval(left + ellipseWidth / 4, top + ellipseHeight / 4, ellipseWidth / 2, ellipseHeight / 2);
            pdc.setFillStyle(2);
        }

        // A null or empty label skips the text step entirely.
        if ((text != null) && (text.length() > 0)) {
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
            // leave space between the circle and the text
            int x = left + (ellipseWidth + pdc.scaleX(80));
            // The text box takes the full cell height and whatever width is left after the circle
            // and the gap.
            textRect.set(x, 0, cx - x, cy);
            pdc.drawText(textRun, textRect, 1 | 32 | 128);
        }
    }

    protected void processMouseEvent(MouseEvent e) {
        ctrl.processMouseEvent(e);
    }

    public void remove() {
        ctrl.remove();
    }

    public void requestFocus() {
        // Override to not take Focus
    }

    public void setBoundsWithClip(int x, int y, int w, int h, int vx, int vy, int vw, int vh) {
        ctrl.setBoundsWithClip(x, y, w, h, vx, vy, vw, vh);
    }

    /**
     * @see com.quavivan.ui.RadioButton#setSelected(boolean)
     */
    public void setSelected(boolean enable) {
        setState(enable);
    }

    /**
     * @see com.quavivan.ui.RadioButton#setViewData(Object)
     */
    public void setViewData(Object value) {
        ctrl.setViewData(value);
    }

    public void superProcessMouseEvent(MouseEvent e) {
        // Exposes the default Checkbox mouse handling that the processMouseEvent override
        // bypasses.
        super.processMouseEvent(e);
    }
}
