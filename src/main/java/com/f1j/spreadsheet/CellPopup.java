package com.f1j.spreadsheet;

import com.quavivan.ui.CellTextField;

/**
 * An editor window that ViewState.setPopup puts over the active cell in place of in-cell editing.
 */
interface CellPopup
{
	/**
	 * The field that the text is typed into.
	 */
	CellTextField getTextField();

	/**
	 * Closes the window; keepText writes the typed text to the cell first.
	 */
	void close(boolean keepText);
}
