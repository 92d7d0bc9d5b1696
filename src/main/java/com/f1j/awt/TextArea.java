package com.f1j.awt;

import com.elrevia.paint.Bounds2;
import com.quavivan.ui.TextComponent2;
import com.quavivan.ui.TextListener2;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Vector;

/**
 * An AWT TextField that implements the TextComponent2 editor interface.
 */

public class TextArea extends TextField implements TextComponent2,
		TextListener, FocusListener {

	/**
	 * Declared for serialization, although every field of this class is transient.
	 */
	public static final long serialVersionUID = 1L;

	/**
	 * Only stored and reported through setWantsMouseEvents and wantsMouseEvents; nothing else in
	 * this class reads it.
	 */
	private transient boolean mouseEvents = true;

	/**
	 * Updated by focusGained and focusLost. While true, resolveTarget edits this component;
	 * otherwise it prefers a listener's editor.
	 */
	private transient boolean focused;

	/**
	 * Application-specific data associated with this editor.
	 */

	private transient Object viewData;

	/**
	 * The listener vector; it is created in addListener
	 */

	private transient Vector listeners;

	/**
	 * Add a TextListener2 to this component's list of listeners
	 */

	public void addListener(TextListener2 listener) {

		// Does the listener vector exist

		if (listeners == null) {

			// No .. create the initial vector and hook ourselves as a
			// text listener

			addTextListener(this);
			// The vector exists only while this component is registered as its own TextListener.
			// removeListener and removeAllListeners drop both together.
			listeners = new Vector();
		}

		// Listeners are compared by identity, so adding the same object twice keeps one entry and
		// it is notified once.
		if (indexOfListener(listener) < 0) {
			listeners.addElement(listener);
		}
	}

	/**
	 * Listeners are called in the order they were added. A null vector means nobody is notified.
	 */
	private void notifyListeners(int event, int startPos, int endPos) {
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				((TextListener2) listeners.elementAt(i)).onEdit(this, startPos,
						endPos, event);
			}
		}
	}

	/**
	 * Returns the requested character in the editor, or '\0' if the index is
	 * out of range.
	 * 
	 * @param index
	 *            - the index of the requested character.
	 */

	public char charAt(int index) {

		// Any failure, including a negative or too-large index, yields '\0' instead of an
		// exception.
		char result = '\0';

		String text = getSafeText();

		try {
			result = text.charAt(index);
		} catch (Throwable e) {
		}

		return result;
	}

	/**
	 * Copy the selected characters to the specified clipboard
	 * 
	 * @param clipboard
	 *            - the clipboard to copy the selection to.
	 */

	public void copy(Clipboard clipboard) {

		String text = getSelectedText();

		// An empty selection leaves the clipboard untouched.
		if (!text.equals("")) {

			StringSelection selection = new StringSelection(text);

			// The selection is both the contents and the owner of the clipboard entry.
			clipboard.setContents(selection, selection);
		}
	}

	/**
	 * Cut the selected characters to the specified clipboard
	 * 
	 * @param clipboard
	 *            - the clipboard to copy the selection to.
	 */

	public void cut(Clipboard clipboard) {
		// The copy runs before the removal, so the text reaches the clipboard before it leaves the
		// field.
		copy(clipboard);
		replaceSelection("");
	}

	/**
	 * Removes all listeners.
	 */

	public void destroy() {
		removeAllListeners();
	}

	/**
	 * Determine who to get/set text/selection etc. to/from: 1 - ourselves, if
	 * we're focused. 2 - the first listener that supplies an editor 3 -
	 * ourselves
	 */
	private TextComponent2 resolveTarget() {

		TextComponent2 tgt = null;

		if (focused) {
			tgt = this;
		} else {
			// Listeners are asked in insertion order, and the first one that returns a non-null
			// editor wins.
			for (int I = 0; listeners != null && I < listeners.size(); I++) {
				if ((tgt = ((TextListener2) listeners.elementAt(I))
						.getEditor()) != null) {
					break;
				}
			}
			if (tgt == null) {
				tgt = this;
			}
		}

		return tgt;
	}

	/**
	 * Returns the index of the listener in the vector of listeners, or -1 if
	 * the listener vector isn't there or if the specified listener is not in the
	 * vector.
	 */

	private int indexOfListener(TextListener2 listener) {

		if (listeners != null) {
			for (int I = 0; I < listeners.size(); I++) {
				if (listener == listeners.elementAt(I)) {
					return I;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	public void focusGained(FocusEvent e) {
		focused = true;
	}

	public void focusLost(FocusEvent e) {
		focused = false;
	}

	/**
	 * Get the bounds of the control
	 * 
	 * @param rect
	 *            - rectangle to be filled out
	 */

	public void getBounds(Bounds2 rect) {
		Rectangle r = getBounds();
		rect.set(r.x, r.y, r.width, r.height);
	}

	/**
	 * Get this components preferred size
	 * 
	 * @see java.awt.Component#getPreferredSize
	 */

	public Dimension getPreferredSize() {
		return super.getPreferredSize();
	}

	private String getSafeText() {
		String text = getText();

		if (text == null)
			text = "";

		return text;
	}

	/**
	 * Returns the application-specific data associated with this editor.
	 */

	public Object getViewData() {
		return viewData;
	}

	/**
	 * Locate the specified character in the editor's text.
	 * 
	 * @param c
	 *            - The Java character to be located.
	 */

	public int indexOf(char c) {
		String text = getSafeText();
		return text.indexOf(c);
	}

	/**
	 * Inserts text at a specific location in the editor.
	 * 
	 * @param pos -
	 *            the index to insert the text at.
	 * @param s -
	 *            the string to insert.
	 */

	public void insert(int pos, String s) {

		String text = getText();

		// Out-of-range positions are clamped: a negative one prepends and one at or past the end
		// appends. For example, "abc" with insert(1, "X") gives "aXbc".
		if (pos <= 0) {
			text = s + text;
		} else if (pos >= text.length()) {
			text = text + s;
		} else {
			text = text.substring(0, pos) + s + text.substring(pos);
		}

		setText(text);
	}

	/**
	 * Determine if this control currently has the focus
	 */

	public boolean isFocus() {
		return focused;
	}

	/**
	 * Paste the contents of the clipboard at the location of the selection
	 * 
	 * @param clipboard -
	 *            the clipboard to get the data from.
	 */

	public void paste(Clipboard clipboard) {
		try {
			Transferable selection = clipboard.getContents(this);

			if (selection == null)
				return;

			// Only string data is pasted. An unsupported flavor or an I/O failure is swallowed and
			// leaves the text unchanged.
			replaceSelection((String) selection
					.getTransferData(DataFlavor.stringFlavor));
		}

		// Handle IOException and UnsupportedFlavorException gracefully

		catch (Exception e) {
		}
	}

	/**
	 * Remove the text from the editor.
	 * 
	 * @param pos -
	 *            the index of the first character to delete.
	 * @param count -
	 *            the number of characters to delete.
	 */

	public void remove(int pos, int count) {

		// A zero or negative count changes nothing. pos + count must not exceed the text length,
		// or substring throws. For example, "abcd" with remove(1, 2) gives "ad".
		if (count > 0) {
			String text = getText();

			if (pos <= 0) {
				text = text.substring(pos + count);
			} else {
				text = text.substring(0, pos) + text.substring(pos + count);
			}
			setText(text);
		}
	}

	/**
	 * Removes all the listeners and destroys the vector
	 */

	public void removeAllListeners() {

		if (listeners != null) {

			while (listeners.size() > 0) {
				listeners.removeElementAt(0);
			}
			removeTextListener(this);
			listeners = null;
		}
	}

	/**
	 * Removes the listener specified from this control. If this leaves no other
	 * listeners the listener vector will be destroyed.
	 */

	public void removeListener(TextListener2 listener) {

		if (indexOfListener(listener) >= 0) {

			listeners.removeElement(listener);

			// If this leaves no listeners, remove the text listener and destroy
			// our list

			if (listeners.size() < 1) {
				removeTextListener(this);
				listeners = null;
			}
		}
	}

	/**
	 * Replace the selection with given string.
	 */

	public void replaceSelection(String text) {

		TextComponent2 tgt = resolveTarget();

		// The bounds come from the resolved target, which may be another editor, but the text that
		// changes is always this component's own.
		replaceRange(text, tgt.getSelectionStart(), tgt.getSelectionEnd());
		// Puts the caret just after the inserted text: selection start 2 with "xy" gives caret 4.
		tgt.setCaretPosition(tgt.getSelectionStart() + text.length());
	}

	/**
	 * Replace the given selection with the given string
	 */

	void replaceRange(String text, int p0, int p1) {
		String orgText = getSafeText();

		// Both bounds must lie within the current text, or substring throws.
		text = orgText.substring(0, p0) + text + orgText.substring(p1);

		setCheckedText(text);
	}

	/**
	 * Calls setBounds with the specified position and size; the clip region
	 * is ignored.
	 */

	public void setBoundsWithClip(int x, int y, int width, int height,
			int clipX, int clipY, int clipWidth, int clipHeight) {
		super.setBounds(x, y, width, height);
	}

	/**
	 * Sets this text component to display the specified text, if it differs
	 * from the current text.
	 * 
	 * @param text -
	 *            new text value for the widget.
	 */

	public void setCheckedText(String text) {
		// Skips setText when nothing differs, so replacing an empty selection with "" leaves the
		// field alone.
		if (!getSafeText().equals(text)) {
			setText(text);
		}
	}

	/**
	 * Sets the application-specific data associated with this component.
	 */

	public void setViewData(Object data) {
		viewData = data;
	}

	/**
	 * Specifies whether or not this component will receive mouse events.
	 * 
	 * @param mouse -
	 *            boolean value specifying if this component reacts to mouse
	 *            events.
	 */

	public void setWantsMouseEvents(boolean mouse) {
		mouseEvents = mouse;
	}

	/**
	 * textValueChanged() is the single point of entry for all
	 * TextEvents. It distributes the event to each listener.
	 */

	public void textValueChanged(TextEvent e) {
		// Every AWT text event is reported as event 1 with positions 0 and 0. Listeners learn that
		// something changed, but not where.
		notifyListeners(1, 0, 0); // text content changed
	}

	/**
	 * Reports whether or not this component will receive mouse events.
	 */

	public boolean wantsMouseEvents() {
		return mouseEvents;
	}
}
