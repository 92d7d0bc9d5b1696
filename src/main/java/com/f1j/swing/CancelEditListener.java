/*
 * Listener with one callback, cancelEdit, receiving a CancelEditEvent.
 */
package com.f1j.swing;

public interface CancelEditListener extends java.util.EventListener {

    public void cancelEdit(CancelEditEvent e);

}
