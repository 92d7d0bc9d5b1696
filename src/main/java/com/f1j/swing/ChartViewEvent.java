/*
 * Plain event object whose source may be any object.
 */
package com.f1j.swing;

public class ChartViewEvent extends java.util.EventObject {

    ChartViewEvent(Object source) {
        super(source);
    }

}
