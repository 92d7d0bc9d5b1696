/*
 * Listener with separate callbacks for selection changes and view changes.
 */
package com.f1j.swing;

public interface ChartViewListener extends java.util.EventListener {

    public void selectionChanged(ChartViewEvent e);

    public void viewChanged(ChartViewEvent e);

}
