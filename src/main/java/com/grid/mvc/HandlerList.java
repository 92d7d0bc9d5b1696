/*
 * Keeps command receivers in insertion order; null handlers are ignored and duplicates are kept.
 */
package com.grid.mvc;

import com.elrevia.util.Obj;

import java.util.Vector;

public class HandlerList
    extends Obj
{
    private Vector handlers;

    public HandlerList()
    {
        handlers = new Vector();
    }

    public void addHandler(Handler2 handler)
    {
        if (handler != null)
        {
            handlers.addElement(handler);
        }
    }

    public void dispatch(Command c)
    {
        if (c != null)
        {
            int size = handlers.size();
            // Visits handlers from the last added to the first, so a handler added twice receives
            // the command twice; null commands are dropped.
            while (size-- > 0)
                ((Handler2) handlers.elementAt(size)).handle(c);
        }
    }

    public void removeHandler(Handler2 handler)
    {
        if (handler != null)
        {
            handlers.removeElement(handler);
        }
    }

    public boolean anyHandlerActive()
    {
        int size = handlers.size();
        do
        {
            // Returns false on an empty list, and true at the first active handler found from the
            // end.
            if (size-- <= 0)
                return false;
        }
        while (!((Handler2) handlers.elementAt(size)).
            isActive());
        return true;
    }
}
