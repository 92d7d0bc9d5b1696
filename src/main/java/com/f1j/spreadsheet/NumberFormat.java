package com.f1j.spreadsheet;

import com.elrevia.util.BorderFormat;
import com.elrevia.util.Group;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.Obj;
import com.elrevia.util.TextBuffer;

/**
 * Provides methods to get the number format part of a format specification.
 */
public class NumberFormat extends Obj {

	// Index of the number format in the book, -1 if none
	public int formatIndex;

	// Format type code
	public short type;

	public TextBuffer buffer = new TextBuffer();
	public View view;

	public NumberFormat(View v) {
		view = v;
		formatIndex = -1;
	}

	/**
	 * Get the number format string.
	 */
	public String getNumberFormat() {
		Group g = view.getModelGroup();
		return getNumberFormat(LocaleUtil.factory.createFormat(g, 536870912, 536870912));
	}

	/**
	 * Get the format string corresponding to the specified BorderFormat object.
	 * @param nf
	 * @return the format string
	 */
	public String getNumberFormat(BorderFormat nf) {
		((BookImpl) view.getBook()).getNumberFormatAt(formatIndex).toFormatString(view.getModelGroup(), nf, buffer);
		return buffer.toString();
	}

	/**
	 * Gets the format string using the view's basic locale info.
	 */
	public String getNumberFormatLocal() {
		return getNumberFormat(view.getModelGroup().getFormatInfo());
	}

	public short getType() {
		return type;
	}
}
