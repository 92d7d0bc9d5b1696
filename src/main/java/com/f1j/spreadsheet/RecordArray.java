package com.f1j.spreadsheet;

import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.RecordList;

class RecordArray extends RecordList {
	private CellFormat2[] items;

	@Override
	public int add(Obj element) {
		// entry 15 is kept as a private copy
		if (size == 15) {
			// If the copy throws, the caller's own object is stored instead of scratch.
			try {
				scratch.copy(element, BookImpl.sharedCopyContext);
				element = scratch;
			} catch (Throwable bulb) {

			}
		}
		return super.add(element);
	}

	@Override
	public Obj clone(CopyInfo info) throws F1Exception {
		RecordArray rv = new RecordArray();
		rv.copy(this, info);
		return rv;
	}

	@Override
	public void copy(Obj other, CopyInfo info) throws F1Exception {
		super.copy(other, info);
		// Slot 15 is pointed back at this array's scratch and refilled from the other's, so a copy
		// never shares that object.
		if (size > 15) {
			items[15] = scratch;
			set(15, ((RecordArray) other).scratch, info);
		}
	}

	final CellFormat2 get(int index) {
		return items[index];
	}

	protected Obj[] newArray(int n) {
		return new CellFormat2[n];
	}

	public void set(int index, CellFormat2 element) {
		set(index, element, BookImpl.sharedCopyContext);
	}

	public void set(int index, CellFormat2 element, CopyInfo info) {
		if (index == 15) {
			try {
				scratch.copy(element, info);
				element = scratch;
			} catch (Throwable bulb) {

			}
		}
		super.items[index] = element;
	}

	/**
	 * items and super.items alias one array; newArray returns CellFormat2[], so the cast holds.
	 */
	protected void setItems(Obj[] o) {
		super.items = o;
		items = (CellFormat2[]) o;
	}

	CellFormat2 scratch = new CellFormat2();
	/**
	 * The table's mode; XMLWriter hands it on to the book it builds.
	 */
	int mode;
}
