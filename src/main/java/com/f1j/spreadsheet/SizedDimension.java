/*
 * AnchorPoint that can be chained into a singly linked list through next.
 */
package com.f1j.spreadsheet;

import com.elrevia.paint.AnchorPoint;

class SizedDimension extends AnchorPoint {
	SizedDimension next;

	SizedDimension(int value, int pos) {
		super(value, pos);
	}
}
