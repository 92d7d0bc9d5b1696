/*
 * Holds a count and two span lists, horizontal and vertical, each created empty.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.Obj;

class SpanPair extends Obj {
	int count;
	SpanList horizontalSpans = new SpanList();
	SpanList verticalSpans = new SpanList();
}
