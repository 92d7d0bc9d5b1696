/*
 * Serves as a shared event helper for controls that implement MouseEventHost. Action and item
 * events become a controlChanged call on the owner's View2. Focus changes become onAttach and
 * onDetach calls on the view's controller. Each of these calls runs between lockModel and
 * unlockModel. Mouse events are consumed when the view's adapter claims them and are otherwise
 * passed back to the owner's inherited AWT handling. The class also tracks focus and stores view
 * data.
 */
package com.f1j.awt;

import com.grid.mvc.View2;
import com.elrevia.util.Obj;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;

public class CtrlBase extends Obj {
    protected transient MouseEventHost owner;

    private transient boolean focused;

    private transient Object viewData;

    public static final long serialVersionUID = 1L;

    public CtrlBase(MouseEventHost mouseeventhost2) {
        focused = false;
        owner = mouseeventhost2;
    }

    public void actionPerformed(ActionEvent actionevent) {
        View2 view = owner.getView();
        // unlockModel sits in finally, so the model lock is released even when the view's handler
        // throws.
        view.lockModel();
        try {
            view.controlChanged(owner.getThis());
        }finally {
            view.unlockModel();
        }
    }

    public void focusGained(FocusEvent focusevent) {
        // The flag is set before locking, so hasFocus reports true even if onAttach throws.
        focused = true;
        View2 view = owner.getView();
        view.lockModel();
        try {
            view.getController().onAttach(owner.getThis());
        }finally {
            view.unlockModel();
        }
    }

    public void focusLost(FocusEvent focusevent) {
        focused = false;
        View2 view = owner.getView();
        view.lockModel();
        try {
            view.getController().onDetach(owner.getThis());
        }finally {
            view.unlockModel();
        }
    }

    public Object getViewData() {
        return viewData;
    }

    public boolean hasFocus() {
        return focused;
    }

    public void itemStateChanged(ItemEvent itemevent) {
        View2 view = owner.getView();
        view.lockModel();
        try {
            view.controlChanged(owner.getThis());
        }finally {
            view.unlockModel();
        }
    }

    public void processMouseEvent(MouseEvent mouseevent) {
        // A true status consumes the event and skips AWT's handling; otherwise
        // superProcessMouseEvent runs the owner's inherited handler, because the owner's
        // overridden processMouseEvent would only call back into this helper.
        if(((Adapter)owner.getView().getAdapter2()).getStatus(mouseevent))
            mouseevent.consume();
        else
            owner.superProcessMouseEvent(mouseevent);
    }

    public void setViewData(Object obj) {
        viewData = obj;
    }
}
