/*
 * Connects a view to its input. The view's adapter is read once at construction and then answers
 * every modifier-key query and cursor change. Commands are forwarded to a HandlerList, and one
 * InputHandler is tracked as current. Key callbacks report unhandled and mouse callbacks report
 * handled unless a subclass overrides them. getActiveHandler is the hook where a subclass picks
 * the handler for an event.
 */
package com.grid.mvc;

import com.quavivan.ui.Control;
import com.quavivan.ui.TextComponent2;
import com.elrevia.util.Obj;

/**
 * Controller base class holding its view, the view's adapter, the
 * registered handlers and the current input handler.
 */
public class BaseController
    extends Obj
{
    /**
     * Replaced as a whole by setListeners, which drops every handler added through addHandler
     * before.
     */
    private HandlerList listeners;
    protected InputHandler defaultHandler;
    protected InputHandler activeHandler;
    View2 owner;
    Adapter adapter;

    public BaseController(View2 owner)
    {
        this.owner = owner;
        adapter = owner.getAdapter();
        listeners = new HandlerList();
        // The default and current handler start as the same kind-0 handler; with selectable false,
        // InputHandler also leaves it disabled.
        defaultHandler = activeHandler = new InputHandler(this, (short) 0,
            false);
    }

    public void addHandler(Handler2 h)
    {
        listeners.addHandler(h);
    }

    public void dispatch(Command command)
    {
        listeners.dispatch(command);
    }

    public void onAttach(Control comp)
    {
    }

    public void onDetach(Control comp)
    {
    }

    public Adapter getAdapter()
    {
        return adapter;
    }

    public void refreshView()
    {
        owner.refreshView();
    }

    public InputHandler getCurrentHandler()
    {
        return activeHandler;
    }

    public HandlerList getListeners()
    {
        return listeners;
    }

    public View2 getOwner()
    {
        return owner;
    }

    public final boolean isAltPressed()
    {
        return adapter.isAltDown();
    }

    public final boolean isCtrlPressed()
    {
        return adapter.isControlDown();
    }

    public final boolean isShiftPressed()
    {
        return adapter.isShiftDown();
    }

    /**
     * Key callbacks return false, leaving the event unconsumed, while the mouse callbacks below
     * return true.
     */
    public boolean onKeyDown(Control comp, int displayCode)
    {
        return false;
    }

    public boolean onKeyUp(Control comp, int displayCode)
    {
        return false;
    }

    public boolean onKeyTyped(Control comp, char ch)
    {
        return false;
    }

    public boolean onMousePress(Control comp, int x, int y)
    {
        return true;
    }

    public boolean onMouseDrag(Control comp, int x, int y)
    {
        return true;
    }

    /**
     * A double click activates the owning view and reports the event as handled.
     */
    public boolean onDoubleClick(Control comp, int x, int y)
    {
        adapter.childIsActive();
        return true;
    }

    public boolean onMouseRelease(Control comp, int x, int y)
    {
        return true;
    }

    public InputHandler getActiveHandler()
    {
        // Assigns as well as returns, so each call resets the current handler to the default one;
        // GridController overrides this to choose its edit handler first.
        return activeHandler = defaultHandler;
    }

    public void resetView()
    {
        owner.invalidateView();
    }

    public void removeHandler(Handler2 handler)
    {
        listeners.removeHandler(handler);
    }

    public void setCursor(short newCursor)
    {
        adapter.setCursor(newCursor);
    }

    public void setListeners(HandlerList list)
    {
        listeners = list;
    }

    public void onTextEdit(TextComponent2 textComp)
    {
    }

    public boolean isAnyHandlerActive()
    {
        return listeners.anyHandlerActive();
    }

}
