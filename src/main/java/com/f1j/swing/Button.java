/*
 * A Swing push button that takes part in a view, handing its painting, mouse handling, bounds and
 * view data to a CtrlBase helper, which clips painting to the area set through setBoundsWithClip.
 * The superPaint and superProcessMouseEvent methods reach JButton's own behavior, which the
 * overrides here hide from everyone else.
 */
package com.f1j.swing;

import com.grid.mvc.View2;
import com.elrevia.paint.Bounds2;
import com.quavivan.ui.Control;
import com.quavivan.ui.LabelControl;

import javax.swing.JButton;

public class Button extends JButton implements java.awt.event.ActionListener,
                                               SwingPaintable, LabelControl {
    public static final long serialVersionUID = 1L;

    private transient View2 view;
    private transient CtrlBase ctrl;

    public Button(View2 v) {
        // Clicking does not request focus, and isFocus always reports false.
        this.setRequestFocusEnabled(false);
        this.view = v;
        this.ctrl = new CtrlBase(this);
        // The button is its own action listener, so each press reaches the helper through
        // actionPerformed.
        this.addActionListener(this);        
    }
    
    // java.awt.event.ActionListener
    public void actionPerformed(java.awt.event.ActionEvent evt) {
        ctrl.actionPerformed(evt);
    }
    
    public void destroy() {
    }
    
    public void getBounds(Bounds2 bounds) {
        ctrl.getBounds(bounds);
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
        return false;
    }
    
    public void setBoundsWithClip(int x, int y, int w, int h, 
                                  int clipx, int clipy, int clipw, int cliph) {
        ctrl.setBoundsWithClip(x, y, w, h, clipx, clipy, clipw, cliph);
    }

    public void setViewData(Object viewData) {
        ctrl.setViewData(viewData);
    }

    // javax.swing.JComponent:
    public void paint(java.awt.Graphics g) {
        ctrl.paint(g);
    }

    protected void processMouseEvent(java.awt.event.MouseEvent e) {
        ctrl.processMouseEvent(e);
    }
    
    public void remove() {
        ctrl.remove();
    }

    /**
     * The helper's paint calls this once any clip is applied; calling paint here instead would
     * recurse through the helper.
     */
    public void superPaint(java.awt.Graphics g) {
        super.paint(g);
    }

    public void superProcessMouseEvent(java.awt.event.MouseEvent e) {
        super.processMouseEvent(e);
    }
}
