package com.f1j.awt;

import com.elrevia.util.Obj;

import java.awt.AWTPermission;

/**
 * What the running environment lets the AWT code do. One instance serves the whole VM.
 */
public class Environment extends Obj {
    /**
     * The instance is made when the class loads, so getInstance needs no lock and always returns
     * the same object.
     */
    private static Environment instance = new Environment();

    public static Environment getInstance() {
        return instance;
    }

    /**
     * The system clipboard may be used unless a security manager refuses access to it, as it
     * does in a sandbox.
     */
    @SuppressWarnings("removal")
    public boolean isSystemClipboardAllowed() {
        SecurityManager manager = System.getSecurityManager();
        try {
            // With no security manager, nothing is checked and the clipboard is allowed.
            if (manager != null) {
                manager.checkPermission(new AWTPermission("accessClipboard"));
            }
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }
}
