package com.quavivan.ui;

/**
 * Instances of classes that implement this interface provide typical functions
 * of a text editor, such as the ability to get and set text, insert a string at
 * a location, and remove a region.
 *
 */
public interface TextComponent2 extends Control {

	/**
	 * Adds a listener.
	 */
	void addListener(TextListener2 newConverterListener);

	/**
	 * Character at the specified index of the component's text.
	 */
	char charAt(int i);

	/**
	 * End of text selection.
	 */
	int getSelectionEnd();

	/**
	 * Start of text selection.
	 */
	int getSelectionStart();

	/**
	 * Text of the editor.
	 */
	String getText();

	/**
	 * Index of the specified character.
	 */
	int indexOf(char ch);

	/**
	 * Insert text at specified location of the component's text.
	 */
	void insert(int i, String newString);

	/**
	 * Remove text at specified location of the component's text.
	 */
	void remove(int i, int j);

	/**
	 * Removes a listener.
	 */
	void removeListener(TextListener2 listener2Remove);

	/**
	 * Replace the selection.
	 */
	void replaceSelection(String string);

	/**
	 * Select substring.
	 */
	void select(int start, int end);

	/**
	 * Set the insertion caret position.
	 */
	void setCaretPosition(int loc);

	/**
	 * Set the edited text.
	 */
	void setCheckedText(String text);

	/**
	 * setWantsMouseEvents
	 */
	void setWantsMouseEvents(boolean value);

	/**
	 * wantsMouseEvents
	 */
	boolean wantsMouseEvents();
}
