/*
 * Adapts an AWT List to the list box control interface. A single-space placeholder keeps the list
 * non-empty and selected until the first real item arrives, and focus, item, mouse, bounds and
 * view-data calls go to a HvyWgtCtrlBase. It also allows multiple selection and reading or
 * replacing the whole set of selected indices.
 */
package com.f1j.awt;

import com.grid.mvc.View2;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.AnchorPoint;
import com.elrevia.paint.Font2;
import com.quavivan.ui.Control;
import com.elrevia.util.TextBuffer;

import java.awt.List;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

public class ListBox extends List implements ItemListener, FocusListener, com.quavivan.ui.ListBox, MouseEventHost {
    public static final long serialVersionUID = 1L;

    private static transient Font2 textFont = null;

    private static transient TextBuffer textRun = null;

    private static transient Bounds textRect = null;

    private static transient AnchorPoint[] arrowPoints = null;

    private transient View2 view;

    private transient HvyWgtCtrlBase ctrl;

    private transient boolean placeholderShown = false;

    public ListBox(View2 _view) {
        // Item 0 is selected before the flag is set, since the overridden select ignores calls
        // while the placeholder shows.
        add(" ");
        super.select(0);
        view = _view;
        ctrl = new HvyWgtCtrlBase(this);
        addItemListener(this);
        placeholderShown = true;
    }

    public void addItem(String txt) {
        // The first real item removes the placeholder; later adds simply append.
        if (placeholderShown) {
            super.removeAll();
            placeholderShown = false;
        }
        add(txt);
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

    public int[] getSelectedIndices() {
        // While only the placeholder is present, this returns {0}, its index.
        return super.getSelectedIndexes();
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
    }

    protected void processMouseEvent(MouseEvent e) {
        ctrl.processMouseEvent(e);
    }

    public void remove() {
        ctrl.remove();
    }

    /**
     * Restores the placeholder state, so the List is never left empty.
     */
    public void removeAllItems() {
        super.removeAll();
        add(" ");
        super.select(0);
        placeholderShown = true;
    }

    public void select(int item) {
        if (!placeholderShown) {
            super.select(item);
        }
    }

    public void setBoundsWithClip(int x, int y, int w, int h, int vx, int vy, int vw, int vh) {
        ctrl.setBoundsWithClip(x, y, w, h, vx, vy, vw, vh);
    }

    public void setMultipleSelections(boolean value) {
        setMultipleMode(value);
    }

    public void setSelectedIndices(int[] items) {
        // Every item is deselected first, then each given index is selected through the overridden
        // select. While the placeholder shows, this leaves nothing selected. In single-selection
        // mode List keeps only the last index selected, so {0,2} leaves just item 2 selected.
        for (int i = 0; i < getItemCount(); i++) {
            deselect(i);
        }

        for (int i = 0; i < items.length; i++) {
            select(items[i]);
        }
    }

    public void setViewData(Object value) {
        ctrl.setViewData(value);
    }

    /**
     * Exposes the default List mouse handling that the processMouseEvent override bypasses.
     */
    public void superProcessMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
    }

}
