/*
 * Holds an inclusive range first..last with edge offsets, a kind and a visibility flag; length
 * counts both ends, so first 3 and last 5 give 3.
 */
package com.f1j.ss;

class Span {
    int first;
    int last;
    int firstOffset;
    int lastOffset;
    short kind;
    boolean visible;
    
	void copyFrom(Span span) {
		this.first = span.first;
		this.last = span.last;
		this.firstOffset = span.firstOffset;
		this.lastOffset = span.lastOffset;
		this.kind = span.kind;
		this.visible = span.visible;
	}
    
    int length() {
        return (this.last - this.first) + 1;
    }
}
