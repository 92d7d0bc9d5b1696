/*
 * Walks a GRObjectList forward through nextObject links or backward through previousObject links,
 * passing over objects flagged m_bDeleted. current holds the position, and each call returns false
 * once an end of the list is passed.
 */
package com.f1j.spreadsheet;

/**
 * Iterator object for walking GRObject.
 */
public class GRObjectIterator {
	public GRObject current;

	GRObjectList source;

	GRObjectIterator() {
	}

	GRObjectIterator(GRObjectList forward) {
		source = forward;
	}

	/**
	 * A deleted head is passed over by next(), so first() stops on the first live object.
	 */
	public boolean first() {
		current = source.first;
		if (current == null)
			return false;
		if (current.m_bDeleted)
			return next();
		return true;
	}

	public boolean resetForward(GRObjectList f) {
		source = f;
		return first();
	}

	public boolean last() {
		current = source.last;
		if (current == null)
			return false;
		else if (current.m_bDeleted)
			return previous();
		return true;
	}

	public boolean resetBackward(GRObjectList b) {
		source = b;
		return last();
	}

	public boolean next() {
		do {
			current = current.nextObject;
			if (current == null)
				return false;
		} while (current.m_bDeleted);
		return true;
	}

	public boolean previous() {
		do {
			current = current.previousObject;
			if (current == null)
				return false;
		} while (current.m_bDeleted);
		return true;
	}
}
