/*
 * Plain event whose source is a JBook; only this package can construct it.
 */
package com.f1j.swing;

public class CancelEditEvent extends java.util.EventObject {

    CancelEditEvent(JBook source) {
        super(source);
    }

}
