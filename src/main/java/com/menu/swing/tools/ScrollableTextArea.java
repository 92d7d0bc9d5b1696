package com.menu.swing.tools;

import java.util.EventListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentListener;

/**
 * A scrollable text area.
 */
public class ScrollableTextArea extends JScrollPane {

	private JTextArea textArea;

	/**
	 * Creates a new ScrollableTextArea with the given number of rows and columns.
	 * @param rows the number of rows in the text area
	 * @param columns the number of columns
	 */
	public ScrollableTextArea(int rows, int columns) {
		textArea = new JTextArea(rows, columns);
		textArea.setLineWrap(true);
		setViewportView(textArea);
	}

	/**
	 * Add a DocumentListener
	 */
	public void addDocumentListener2(EventListener documentListener) {
		// The listener must be a DocumentListener; any other EventListener fails the cast.
		textArea.getDocument().addDocumentListener((DocumentListener) documentListener);
	}

	/**
	 * Returns the text of the text area.
	 * @return the text of the text area
	 */
	public String getText() {
		return textArea.getText();
	}

	/**
	 * Returns the encapsulated text area.
	 * @return the encapsulated text area
	 */
	public JTextArea getTextArea() {
		return textArea;
	}

	/**
	 * Removes the DocumentListener
	 */
	public void removeDocumentListener2(EventListener documentListener) {
		textArea.getDocument().removeDocumentListener((DocumentListener) documentListener);
	}

	/**
	 * Requests focus.
	 */
	public void requestFocus() {
		// Focus goes to the text area, not to the scroll pane.
		textArea.requestFocus();
	}

	/**
	 * Sets the enabled state of the scrollpane and the text area.
	 * @param enabled whether the text field is enabled
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Both the pane and the text area are set, so the text area also stops taking input.
		textArea.setEnabled(enabled);
	}

	/**
	 * Sets the text of the text area.
	 * @param text the text for the text area
	 */
	public void setText(String text) {
		textArea.setText(text);
	}
}
