package com.f1j.swing;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;

/**
 * Button that clicks itself when Enter is pressed while it has focus.
 */
public class EnterKeyButton extends javax.swing.JButton {
    
    /** Creates a new instance of EnterKeyButton */
    public EnterKeyButton() {
        super();
        // Lets processKeyEvent receive key events even when no key listener is registered.
        enableEvents(AWTEvent.KEY_EVENT_MASK);
    }
    
    /** Creates a new instance of EnterKeyButton */
    public EnterKeyButton(String _text) {
        super(_text);
        enableEvents(AWTEvent.KEY_EVENT_MASK);
    }
    
    /**
     * Enter key presses click the button and do not reach the superclass; all other key events
     * are passed on to it.
     */
    protected void processKeyEvent(KeyEvent keyEvent) {
        if (keyEvent.getID() == KeyEvent.KEY_PRESSED &&
                keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
            
            keyEvent.consume();
            
            doClick();
        } else {
            super.processKeyEvent(keyEvent);
        }
    }
}
