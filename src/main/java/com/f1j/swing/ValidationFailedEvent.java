/*
 * Event for ValidationFailedListener that carries an entry, its sheet, row and column, a message
 * and an action code. Listeners may rewrite the entry and message and pick one of the four action
 * constants.
 */
package com.f1j.swing;

import com.elrevia.util.CharBuffer;
import com.elrevia.util.F1Exception;

import java.util.EventObject;

public class ValidationFailedEvent extends EventObject {
	public static final short eFail = 0;
	public static final short eShowErrorAndFail = 1;
	public static final short eIgnoreValidationRule = 2;
	public static final short eRetry = 3;
	CharBuffer entry;
	int sheet;
	int row;
	int col;
	CharBuffer message;
	short action;

	/**
	 * Keeps the given buffers themselves, so setEntry and setMessage write into the objects the
	 * creator passed.
	 */
	ValidationFailedEvent(JBook book, CharBuffer entry, int sheet, int row, int col, CharBuffer message, short action) {
		super(book);
		this.entry = entry;
		this.sheet = sheet;
		this.row = row;
		this.col = col;
		this.message = message;
		this.action = action;
	}

	public short getAction() {
		return this.action;
	}

	public int getCol() {
		return this.col;
	}

	public String getEntry() {
		return this.entry.toString();
	}

	public String getMessage() {
		return this.message.toString();
	}

	public int getRow() {
		return this.row;
	}

	public int getSheet() {
		return this.sheet;
	}

	/**
	 * Accepts only codes 0 to 3, eFail to eRetry; any other value leaves action unchanged and
	 * throws F1Exception with code 2.
	 */
	public void setAction(short action) throws F1Exception {
		if (action >= eFail && action <= eRetry) {
			this.action = action;
		} else {
			throw new F1Exception((short) 2);
		}
	}

	public void setEntry(String text) {
		this.entry.setString(text);
	}

	public void setMessage(String text) {
		this.message.setString(text);
	}
}
