/*
 * Reports every insert, remove or attribute change of its own document to registered
 * TextListeners, passing one shared TextEvent. beginUpdate and endUpdate keep a nesting depth;
 * while it is above zero no listener is notified, and endUpdate fires nothing, so changes inside
 * the bracket go unreported.
 */
package com.menu.swing.tools;

import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class TextChangeField extends JTextField implements DocumentListener {

	private int updateDepth;
	TextEvent textEvent;
	Vector listeners;

	/**
	 * Creates a text field that reports document changes to its text listeners.
	 */
	public TextChangeField() {
		// Super
		super();

		// Listen to the document
		getDocument().addDocumentListener(this);
	}

	public TextChangeField(int columns) {
		// Super
		super(columns);

		// Listen to the document
		getDocument().addDocumentListener(this);
	}

	public void addTextListener(TextListener textlistener) {
		if (listeners == null) {
			listeners = new Vector(1);
			// The event is created once, with id 900, and reused for every notification.
			textEvent = new TextEvent(this, 900);
		}
		listeners.addElement(textlistener);
	}

	public void changedUpdate(DocumentEvent docevent) {
		fireTextChanged();
	}

	public int beginUpdate() {
		return ++updateDepth;
	}

	void fireTextChanged() {
		if (updateDepth == 0) {
			if ((listeners != null) && (listeners.size() > 0)) {
				for (int i = 0; i < listeners.size(); i++) {
					// Null entries in the listener vector are skipped.
					if (listeners.elementAt(i) == null)
						continue;
					((TextListener) listeners.elementAt(i))
							.textValueChanged(textEvent);
				}
			}
		}
	}

	public void insertUpdate(DocumentEvent docevent) {
		fireTextChanged();
	}

	public int endUpdate() {
		return --updateDepth;
	}

	public void removeUpdate(DocumentEvent docevent) {
		fireTextChanged();
	}

}
