/*
 * Undoable action with a name; execute and undo may throw F1Exception.
 */
package com.grid.mvc;

import com.elrevia.util.F1Exception;

public interface Command
{
    public void execute()
        throws F1Exception;

    public void undo()
        throws F1Exception;

    public String getName();

    public void cancel();
}
