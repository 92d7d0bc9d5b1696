/*
 * A password field that listens to its own document and passes each insert, remove and attribute
 * change on to its TextListeners as a textValueChanged call, giving every listener the stored
 * event field.
 */
package com.menu.swing.tools;

import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Vector;

import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ValueChangeField extends JPasswordField implements
	DocumentListener {
	private int suppressDepth;
	TextEvent event;
	Vector listeners;

	public ValueChangeField() {
		super();
		getDocument().addDocumentListener(this);
	}

	public ValueChangeField(int columns) {
		super(columns);
		getDocument().addDocumentListener(this);
	}

	public void changedUpdate(DocumentEvent e) {
		fireTextValueChanged();
	}

	void fireTextValueChanged() {
		// Nothing fires while suppressDepth is nonzero or when no listener vector exists; null
		// entries are skipped.
		if (suppressDepth == 0 && listeners != null && listeners.size() > 0) {
			for (int i = 0; i < listeners.size(); i++) {
				if (listeners.elementAt(i) != null) {
					TextListener l = (TextListener) listeners.elementAt(i);
					l.textValueChanged(event);
				}
			}
		}
	}

	public void insertUpdate(DocumentEvent e) {
		fireTextValueChanged();
	}

	public void removeUpdate(DocumentEvent e) {
		fireTextValueChanged();
	}
}
