package com.f1j.spreadsheet;

import com.quavivan.ui.CellTextField;

/**
 * An editor that ViewState.setPopup gives the keys in place of in-cell editing: a text box's own
 * text edit.
 */
interface CellPopup
{
	/**
	 * The field that the text is typed into.
	 */
	CellTextField getTextField();

	/**
	 * Closes the editor; keepText writes the typed text back first.
	 */
	void close(boolean keepText);
}
