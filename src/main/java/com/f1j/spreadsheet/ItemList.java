/*
 * Keeps a list of strings in one char array, with a separator character between items. Items are
 * found by scanning: count walks the array, itemStart finds where an item begins and itemLength
 * runs to the next separator or the end. Each edit builds a new array and stores it through
 * setChars, and set is removeAt followed by insert. A null array means an empty list.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;

class ItemList extends Obj {
	char[] chars;
	char separator;

	ItemList(char separator) {
		this.separator = separator;
	}

	/**
	 * Copies the array so later edits to one list do not show in the other.
	 */
	ItemList(ItemList src) {
		if (src.chars != null) {
			this.chars = new char[src.chars.length];
			System.arraycopy(src.chars, 0, this.chars, 0, this.chars.length);
		}
		this.separator = src.separator;
	}

	void append(String item) throws F1Exception {
		this.insert(this.count(), item);
	}

	public void clear() {
		this.chars = null;
	}

	void removeAt(int index) throws F1Exception {
		int stringStart = this.itemStart(index);
		int junkStart = stringStart;
		// For "a;bc", removing index 1 moves stringStart from 2 to 1 and junkEnd runs to 4,
		// leaving "a"; removing index 0 drops "a;" and leaves "bc".
		if (index != 0 && index == this.count() - 1) {
			// removing the last item also removes the separator before it
			--stringStart;
		}
		int junkEnd = junkStart;
		while (junkEnd < this.chars.length && this.chars[junkEnd++] != this.separator) {
		}
		char[] newChars = new char[this.chars.length - (junkEnd - stringStart)];
		System.arraycopy(this.chars, 0, newChars, 0, stringStart);
		System.arraycopy(this.chars, junkEnd, newChars, stringStart, this.chars.length - junkEnd);
		this.setChars(newChars);
	}

	String getItem(int index) throws F1Exception {
		int start = this.itemStart(index);
		int len = this.itemLength(start);
		String result = new String(this.chars, start, len);
		return result;
	}

	int itemLength(int start) {
		int len;
		for (len = start; len < this.chars.length && this.chars[len] != this.separator; ++len) {
		}
		return len - start;
	}

	/**
	 * Throws F1Exception code 2 when chars is null or the index is past the last item; for "a;bc",
	 * index 1 returns 2.
	 */
	int itemStart(int index) throws F1Exception {
		if (this.chars != null) {
			for (int i = 0; i < this.chars.length; ++i) {
				--index;
				if (index == -1) {
					return i;
				}
				while (i < this.chars.length && this.chars[i++] != this.separator) {
				}
				if (index == 0) {
					return i;
				}
			}
		}
		throw new F1Exception((short) 2);
	}

	String toText() {
		if (this.chars != null) {
			return new String(this.chars);
		}
		return "";
	}

	int count() {
		int count = 0;
		if (this.chars != null) {
			int i = 0;
			while (i < this.chars.length) {
				++count;
				while (i < this.chars.length && this.chars[i++] != this.separator) {
				}
			}
		}
		return count;
	}

	void insert(int index, String item) throws F1Exception {
		int count = this.count();
		// An index equal to count appends.
		if (index < 0 || index > count) {
			throw new F1Exception((short) 2);
		}
		int oldSize = (this.chars != null) ? this.chars.length : 0;
		int oldStart = (index < count) ? this.itemStart(index) : oldSize;
		int itemLength = item.length();

		// Adds a separator only when items already exist: for "a;bc", insert(1, "x") makes 6
		// chars, "a;x;bc".
		int newSize = oldSize + itemLength + ((count > 0) ? 1 : 0);
		char[] newChars = new char[newSize];

		if (oldStart > 0) {
			System.arraycopy(this.chars, 0, newChars, 0, oldStart);
		}

		int newPos = oldStart;
		if (index == count && count > 0) {
			newChars[newPos++] = this.separator;
		}

		item.getChars(0, itemLength, newChars, newPos);

		newPos += itemLength;
		if (index < count) {
			newChars[newPos++] = this.separator;
		}
		if (oldSize > oldStart) {
			System.arraycopy(this.chars, oldStart, newChars, newPos, oldSize - oldStart);
		}
		this.setChars(newChars);
	}

	void setChars(char[] value) {
		this.chars = value;
	}

	void set(int index, String item) throws F1Exception {
		this.removeAt(index);
		this.insert(index, item);
	}

	void setAll(String items) {
		// Null or empty input clears the list so count returns 0; other text is taken as it is,
		// separators included.
		if (items == null || items.length() == 0) {
			this.clear();
		} else {
			this.setChars(items.toCharArray());
		}
	}
}
