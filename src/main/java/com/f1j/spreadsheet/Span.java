/*
 * Pair of ints, start and end, stored as given with no ordering check.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.Obj;

class Span extends Obj {
	int start, end;

	Span(int x, int y) {
		start = x;
		end = y;
	}
}
