package com.f1j.spreadsheet;

import com.quavivan.ui.CheckableControl;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatSample;

import java.io.IOException;

public abstract class CheckBoxCell extends CellObject {
	private boolean labelChanged = false;
	private boolean checkedChanged = false;
	protected boolean checked;
	protected String label;

	public CheckBoxCell(SheetImpl sheet) {
		super(sheet);
	}

	void applyControl(ControlBinding entry) throws F1Exception {
		ViewState vs = (ViewState) entry.view.view.getState();
		if (vs.canModify(true, false)) {
			setChecked(((CheckableControl) entry.control).isSelected());
		}
	}

	@Override
	void copyFrom(GRObject src, CopyInfo copyInfo) throws F1Exception {
		super.copyFrom(src, copyInfo);
		CheckBoxCell sourceCB = (CheckBoxCell) src;

		this.applyLabel(sourceCB.label);
		this.setChecked(sourceCB.checked);
	}

	@Override
	protected void writeFormat(ObjectProperties format) {
		super.writeFormat(format);
		format.setDescription(this.label);
		try {
			format.setCheckValue(this.getCheckedInt());
		} catch (Throwable t) {
		}
	}

	public int getCheckedInt() throws F1Exception {
		return this.isChecked() ? 1 : 0;
	}

	/**
	 * Returns the label of the control.
	 */
	public String getText() {
		return this.label;
	}

	/**
	 * <p>
	 * Returns the state of the checkbox. Returns 1 if checked, or 0 otherwise.
	 * </p>
	 * <p>
	 * The default is 0 (unchecked).
	 * </p>
	 */
	public int getValue() throws F1Exception {
		return this.getCheckedInt();
	}

	/**
	 * Returns true if the checkbox is checked.
	 */
	public boolean isChecked() throws F1Exception {
		this.lock();
		try {
			// A linked box recalculates the book first, so a value brought in by prepare
			// is current before it is returned.
			if (this.cellType != (short) 0) {
				this.sheet.book.checkRecalcIfEnabled(true);
			}
			return this.checked;
		} finally {
			this.unlock();
		}
	}

	int readRecordFields(RecordSource it) throws IOException {
		int nFmlaSize = super.readHeader(it);
		int labelLength = it.readUnsignedShort();
		int misc = it.readUnsignedShort();
		// Only the top bit of misc says whether the box is linked, so a read record gives link
		// type 0 or 1, never 2. Every other bit set counts as checked.
		this.cellType = (short) ((misc & 0x8000) != 0 ? 1 : 0);
		this.checked = (misc & 0x7fff) != 0;
		// An unlinked record still holds four bytes of row and column, and they are skipped to
		// keep the stream aligned.
		if (this.cellType != (short) 0) {
			this.cellRow = it.readUnsignedShort();
			this.cellCol = it.readShort();
		} else {
			it.skip(4);
		}
		it.skip(nFmlaSize);
		if (labelLength != 0) {
			this.label = it.readText(labelLength);
		}
		return nFmlaSize;
	}

	/**
	 * Takes the linked cell's value (GRObject.prepare: BookImpl.refreshSheetLinks runs it for every
	 * object).
	 */
	void prepare() throws F1Exception {
		if (this.cellType != (short) 0) {
			this.applyChecked(this.sheet.getLogical(this.cellRow, this.cellCol, false), false);
		}
	}

	@Override
	protected void readFormat(ObjectProperties format) {
		if (!acceptsFormat(format)) {
			return;
		}
		this.lock();
		try {
			this.update(true);
			super.readFormat(format);
			if (hasFormatItem(format, (short) 1011)) {
				this.label = format.getDescription();
			}
			if (hasFormatItem(format, (short) 1019)) {
				this.applyValue(format.getCheckValue());
			}
			this.update(true);
		} catch (Throwable t) {
		} finally {
			this.unlock();
		}
	}

	/**
	 * Sets a new label of the control.
	 */
	public void applyLabel(String label) {
		this.lock();
		try {
			this.label = label;
			this.labelChanged = true;
			this.queueUpdate();
		} finally {
			this.unlock();
		}
	}

	/**
	 * Sets the state of the checkbox.
	 */
	public void setChecked(boolean checked) throws F1Exception {
		this.applyChecked(checked, true);
	}

	void applyChecked(boolean checked, boolean applyToCell) throws F1Exception {
		this.lock();
		try {
			// The cell is written only when it is not already a boolean with the same value, which
			// avoids a needless recalculation. prepare passes false here so that reading
			// from the cell does not write back into it.
			if (this.cellType != (short) 0 && applyToCell) {
				FormatSample fmts = this.sheet.getCell(this.cellRow, this.cellCol);
				if (fmts == null || fmts.type != (short) 3 || fmts.isNonZero() != checked) {
					this.sheet.setLogical(this.cellRow, this.cellCol, checked);
				}
			}
			// Views are updated and change listeners told only on a real change of state.
			if (this.checked != checked) {
				this.checked = checked;
				this.checkedChanged = true;
				this.queueUpdate();
				this.sheet.book.controlChanged(this);
			}
		} finally {
			this.unlock();
		}
	}

	/**
	 * Sets the state of the checkbox. Assigning 1 turns it on, 0 turns it off.
	 */
	public void applyValue(int value) throws F1Exception {
		// Any non-zero value counts as checked, so 5 behaves like 1.
		if (value != 0) {
			value = 1;
		}
		this.setChecked(value != 0);
	}

	/**
	 * Sets an new label of the control.
	 */
	public void setText(String label) {
		this.applyLabel(label);
	}

	/**
	 * <p>
	 * Sets the state of the checkbox. Assigning 1 turns it on, 0 turns it off.
	 * </p>
	 * <p>
	 * If the checkbox is linked to a cell (see setCell()) it sets the corresponding value in the cell.
	 * </p>
	 */
	public void setValue(int value) throws F1Exception {
		this.applyValue(value);
	}

	protected void refreshNow() {
		this.lock();
		try {
			for (ControlBinding entry = this.entries; entry != null; entry = entry.nextEntry) {
				if (this.labelChanged) {
					((CheckableControl) entry.control).setLabel(this.label);
				}
				if (this.checkedChanged) {
					((CheckableControl) entry.control).setSelected(this.checked);
				}
			}
		} finally {
			// The flags are cleared in finally, so an exception from one view still drops the
			// pending changes for all of them.
			this.checkedChanged = this.labelChanged = false;
			this.unlock();
		}
	}

	protected boolean writeHeader(BiffWriter br) throws IOException {
		// Nothing is written when either check fails; false tells the caller that the record was
		// skipped.
		if (!this.isFormatOnly(br) || !super.writeHeader(br)) {
			return false;
		}
		short nLen = (short) ((this.label != null) ? br.writeString(this.label) : 0);
		br.writeShort(nLen);
		// The link type goes in bit 15 and the checked flag in bit 0. A type of 2 does not fit
		// this layout.
		br.writeShort((short) (this.cellType << 15 | (this.checked ? 1 : 0)));
		br.writeShort((short) this.cellRow);
		br.writeShort((short) this.cellCol);
		if (nLen > 0) {
			br.writeStringData();
		}
		return true;
	}
}
