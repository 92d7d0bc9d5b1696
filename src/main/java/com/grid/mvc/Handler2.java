/*
 * Receives dispatched commands and reports whether it is currently active.
 */
package com.grid.mvc;

public interface Handler2
{
    public boolean isActive();

    public void handle(Command command);
}
