package com.f1j.spreadsheet;

import com.quavivan.ui.ListControl;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatSample;

import java.io.IOException;

public abstract class ListObject extends CellObject {
	short selectedIndex;
	ItemList items;
	private boolean dirty = false;

	public ListObject(SheetImpl sheet) {
		super(sheet);
		this.items = new ItemList(';');
		this.selectedIndex = -1;
	}

	void applyControl(ControlBinding entry) throws F1Exception {
		ViewState vs = (ViewState) entry.view.view.getState();
		if (vs.canModify(true, false)) {
			// An empty list is reported as -1 whatever the control's own selection is.
			int i = (this.countItems() > 0) ? ((ListControl) entry.control).getSelectedIndex() : -1;
			this.setValue(i);
		}
	}

	/**
	 * Adds a new item to the end of the list displayed by the control.
	 */
	public void addItem(String item) throws F1Exception {
		this.lock();
		try {
			this.items.append(item);
			this.applyIndex(this.clampIndex(this.selectedIndex), true);
		} finally {
			this.unlock();
		}
	}

	void populateControl(ListControl control) {
		int nAdded = 0;
		char[] chars = this.items.chars;

		if (chars != null) {
			int nStart = 0;
			while (nStart < chars.length) {
				int nLength = nStart;
				// Items are split on ';' directly. A trailing separator adds no empty item, but
				// "a;;b" gives an empty middle item.
				while (nLength < chars.length && chars[nLength] != ';') {
					++nLength;
				}
				control.addItem(new String(chars, nStart, nLength - nStart));
				++nAdded;
				nStart = nLength + 1;
			}
		}

		this.selectCurrentItem(control);
	}

	@Override
	void copyFrom(GRObject src, CopyInfo copyInfo) throws F1Exception {
		super.copyFrom(src, copyInfo);
		ListObject srcLC = (ListObject) src;

		this.items = ((srcLC.items == null) ? null : new ItemList(srcLC.items));
		this.selectedIndex = srcLC.selectedIndex;
		this.queueUpdate();
	}

	/**
	 * Deletes an item at the specified index in the list displayed by the control.
	 * 
	 * @param index The 0-based index of the item to delete.
	 */
	public void deleteItem(int index) throws F1Exception {
		this.lock();
		try {
			this.items.removeAt(index);
			this.applyIndex(this.clampIndex(this.selectedIndex), true);
		} finally {
			this.unlock();
		}
	}

	/**
	 * Ensures that the index is within the valid range. When there are no items the index is set to -1.
	 */
	short clampIndex(int index) {
		// Example: with 3 items, 5 becomes 2 and -4 becomes 0; with no items every index becomes
		// -1.
		int max = this.countItems();
		if (index >= max) {
			index = max - 1;
		} else if (index < 0) {
			index = (max > 0) ? 0 : -1;
		}
		return (short) index;
	}

	@Override
	protected void writeFormat(ObjectProperties format) {
		super.writeFormat(format);
		format.readLabels(this.items);
		format.setIndex(this.selectedIndex);
	}

	/**
	 * Returns the item at the specified index.
	 * 
	 * @param index The 0-based index of the item to be returned.
	 * @return The item text at the specified index.
	 */
	public String getItem(int index) throws F1Exception {
		this.lock();
		try {
			return this.items.getItem(index);
		} finally {
			this.unlock();
		}
	}

	/**
	 * Returns the number of items that this control displays.
	 */
	public int getItemCount() {
		this.lock();
		try {
			return this.items.count();
		} finally {
			this.unlock();
		}
	}

	/**
	 * Returns items to be displayed passed as one string where every item is separated by a semicolon.
	 */
	public String getItems() {
		this.lock();
		try {
			return this.items.toText();
		} finally {
			this.unlock();
		}
	}

	int countItems() {
		return this.items.count();
	}

	/**
	 * Returns index of the selected item or -1 if no item is selected.
	 */
	public int getValue() throws F1Exception {
		this.lock();
		try {
			if (this.cellType != (short) 0) {
				this.sheet.book.checkRecalcIfEnabled(true);
			}
			return (int) this.selectedIndex;
		} finally {
			this.unlock();
		}
	}

	/**
	 * Inserts an item into the specified index.
	 * 
	 * @param index The index where the item is to be inserted.
	 * @param item The text of the item to insert.
	 */
	public void insertItem(int index, String item) throws F1Exception {
		this.lock();
		try {
			this.items.insert(index, item);
			this.applyIndex(this.clampIndex(this.selectedIndex), true);
		} finally {
			this.unlock();
		}
	}

	public boolean allowsEmptySelection() {
		return false;
	}

	@Override
	int readHeader(RecordSource it) throws IOException {
		return this.readHeader(it, true);
	}

	protected int readHeader(RecordSource it, boolean check) throws IOException {
		if (!this.isFormatOnly(it)) {
			return 0;
		}
		int nFmlaSize = super.readHeader(it);
		int nLength = it.readUnsignedShort();
		int misc = it.readUnsignedShort();
		this.cellRow = it.readUnsignedShort();
		this.cellCol = it.readUnsignedShort();
		it.skip(nFmlaSize);
		this.items.chars = new char[nLength];
		if (nLength != 0) {
			String str = it.readText(nLength);
			str.getChars(0, nLength, this.items.chars, 0);
		}
		this.cellType = (short) ((misc & 0xC000) >> 14);
		// The record stores the index plus one in the low 14 bits, so 0 means no selection (-1).
		// The top two bits hold the link type.
		this.selectedIndex = (short) ((misc & 0x3FFF) - 1);
		// Without the check, an index past the items is kept exactly as read.
		if (check) {
			this.selectedIndex = this.clampIndex((int) this.selectedIndex);
		}
		return nFmlaSize;
	}

	/**
	 * Takes the linked cell's value (GRObject.prepare: BookImpl.refreshSheetLinks runs it for every
	 * object).
	 */
	void prepare() throws F1Exception {
		if (this.cellType != (short) 0) {
			FormatSample fmts = this.sheet.getCell(this.cellRow, this.cellCol);
			if (fmts != null && fmts.type != (short) 0) {
				// Type 2 links by text: a cell text that matches no item leaves the selection
				// unchanged. Type 1 uses the cell's number as the index; a number that setValue
				// rejects is ignored.
				if (this.cellType == (short) 2) {
					String cellText = this.sheet.getText(this.cellRow, this.cellCol, false);
					int n = this.getItemCount();
					for (int i = 0; i < n; ++i) {
						if (cellText.equals(this.items.getItem(i))) {
							this.setValue(i);
							return;
						}
					}
				} else {
					try {
						int nValue = (int) this.sheet.getNumber(this.cellRow, this.cellCol, false);
						this.setValue(nValue);
					} catch (F1Exception f1Exception) {
					}
				}
			}
		}
	}

	void selectCurrentItem(ListControl control) {
		if (this.selectedIndex >= 0) {
			control.select(this.selectedIndex);
		}
	}

	@Override
	protected void readFormat(ObjectProperties format) {
		if (!acceptsFormat(format)) {
			return;
		}
		super.readFormat(format);
		format.writeLabels(this.items);
		if (hasFormatItem(format, (short) 1021)) {
			this.selectedIndex = this.clampIndex((short) format.getIndex());
		}
	}

	/**
	 * Sets the item at the specified index.
	 * 
	 * @param index The 0-based index of the item to be set.
	 * @param item The item text to be set at the specified index.
	 */
	public void setItem(int index, String item) throws F1Exception {
		this.lock();
		try {
			this.items.set(index, item);
			this.applyIndex(this.clampIndex(this.selectedIndex), true);
		} finally {
			this.unlock();
		}
	}

	void refillControl(ListControl control) {
		control.removeAllItems();
		this.populateControl(control);
	}

	/**
	 * Sets the items displayed by the control. Items must be separated by a semicolon.
	 * 
	 * @param items The itemlist to set.
	 */
	public void setItems(String items) throws F1Exception {
		this.lock();
		try {
			this.items.setAll(items);
			this.applyIndex(this.clampIndex(this.selectedIndex), true);
		} finally {
			this.unlock();
		}
	}

	/**
	 * Selects an item with the specified index or deselects when index is -1.
	 */
	public void setValue(int index) throws F1Exception {
		this.lock();
		try {
			// Only -1 through count-1 are allowed; for example, with 3 items, 3 throws error 2.
			if (index < -1 || index >= this.countItems()) {
				throw new F1Exception((short) 2);
			}
			this.applyIndex(this.clampIndex(index), false);
		} finally {
			this.unlock();
		}
	}

	protected void writeCellValue(int value, boolean itemsChanged) throws F1Exception {
		// The changed flag is consumed here, so a link edit forces exactly one cell write.
		boolean changed = this.isChanged();
		this.setChanged(false);
		switch (this.cellType) {
			case 1: {
				if (changed || value != this.selectedIndex) {
					this.sheet.setNumber(this.cellRow, this.cellCol, value);
				}
				break;
			}
			case 2: {
				if (changed || itemsChanged || value != this.selectedIndex) {
					// Type 2 writes the item text, or an empty string when nothing is selected.
					this.sheet.setText(this.cellRow, this.cellCol, value >= 0 && value < this.countItems() ? this.getItem(value) : "");
				}
				break;
			}
		}
	}

	protected void refreshNow() {
		this.lock();
		// Runs before the try, so the clamp happens while the lock is already held.
		this.selectedIndex = this.clampIndex(this.selectedIndex);
		try {
			for (ControlBinding entry = this.entries; entry != null; entry = entry.nextEntry) {
				if (this.dirty) {
					short index = this.selectedIndex;
					this.refillControl((ListControl) entry.control);
					// The selection is restored after refilling so it is not lost while the
					// control is rebuilt.
					this.selectedIndex = index;
				}
				this.selectCurrentItem((ListControl) entry.control);
			}
		} finally {
			this.dirty = false;
			this.unlock();
		}
	}

	void applyIndex(short newIndex, boolean itemsChanged) throws F1Exception {
		// The cell is written before selectedIndex changes, because writeCellValue compares the
		// new value against the old index.
		this.writeCellValue(newIndex, itemsChanged);
		if (this.entries != null) {
			this.dirty |= itemsChanged;
		}
		if (newIndex != this.selectedIndex) {
			this.selectedIndex = newIndex;
			this.sheet.book.controlChanged(this);
			this.queueUpdate();
		} else if (itemsChanged) {
			this.queueUpdate();
		}
	}

	protected boolean writeHeader(BiffWriter br) throws IOException {
		return this.writeHeader(br, this.selectedIndex);
	}

	protected boolean writeHeader(BiffWriter br, int selectedIndex) throws IOException {
		if (!this.isFormatOnly(br) || !super.writeHeader(br)) {
			return false;
		}
		short nLen = (short) ((this.items.chars != null) ? br.writeString(this.items.toText()) : 0);
		br.writeShort(nLen);
		// Example: type 2 with index 4 gives (2<<14)|5 = 0x8005.
		br.writeShort((short) ((this.cellType << 14) | (selectedIndex + 1)));
		br.writeShort((short) this.cellRow);
		br.writeShort((short) this.cellCol);
		if (nLen > 0) {
			br.writeStringData();
		}
		return true;
	}
}
