package com.menu.swing.tools;

import javax.swing.JComponent;

/**
 * Carries an error message together with the component whose entered value was rejected.
 */
public class InvalidValueException extends Throwable {
    public JComponent component;

    public InvalidValueException (JComponent component, String error) {
	super (error);
	this.component = component;
    }
}
