/*
 * List of Span objects; endUpdate returns the Span at an index by reading the backing items array
 * directly.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.F1Exception;
import com.elrevia.util.ObjArrayList;

class SpanList extends ObjArrayList {

	void addSpan(int x, int y) throws F1Exception {
		add(new Span(x, y));
	}

	Span endUpdate(int index) {
		return (Span) this.items[index];
	}
}
