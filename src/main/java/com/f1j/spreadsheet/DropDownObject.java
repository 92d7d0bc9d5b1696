package com.f1j.spreadsheet;

import com.grid.mvc.Adapter;
import com.grid.mvc.InputHandler;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.Rect;
import com.quavivan.ui.ComboBox;
import com.quavivan.ui.Control;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;

public class DropDownObject extends ListObject {
	Rect bounds;

	public DropDownObject(SheetImpl sheet) {
		super(sheet);
		this.bounds = new Rect();
		this.autoSize = true;
	}

	@Override
	GRObject copyTo(SheetImpl sheet, CopyInfo copyInfo) throws F1Exception {
		GRObject copy = new DropDownObject(sheet);
		copy.copyFrom(this, copyInfo);
		return copy;
	}

	@Override
	Control createControl(Adapter model) {
		ComboBox combo = model.createDropDown();
		this.populateControl(combo);
		return combo;
	}

	@Override
	void drawShape(SheetPainter context, ControlBinding entry, int x1, int y1, Bounds clip) {
		String listText;
		try {
			// An index that is out of range (for example -1) gives null text, so an empty box is
			// drawn.
			listText = this.getItem(this.selectedIndex);
		} catch (Exception e) {
			listText = null;
		}
		context.getAdapter().printDropDown(context.painter, x1, y1, listText);
	}

	/**
	 * Returns the type of this object.
	 */
	public short getType() {
		return 0x65;
	}

	@Override
	boolean hitTestCell(ViewState state, int x1, int y1, int col, int row, boolean clear, InputHandler handler) {
		// Starts from part 8 before testing the parts. If the parts do not hit, the test falls
		// back to the drop-down control's current bounds on screen rather than the given size.
		this.hitPart = 8;
		boolean hit = clear && hitTestParts(state, x1, y1, col, row, handler);

		if (!hit) {
			// Reads the bounds of the first view entry only, so at least one view must exist here.
			entries.control.getBounds(this.bounds);
			hit = super.hitTestCell(state, this.bounds.width, this.bounds.height, col, row, clear, handler);
		}
		return hit;
	}

	/**
	 * Returns true if the height of the combo box is set in automatic mode.
	 */
	public boolean isAutoSize() throws F1Exception {
		return this.autoSize;
	}

	/**
	 * Sets whether the height of the combo box is set in automatic mode.
	 */
	public void setAutoSize(boolean value) throws F1Exception {
		this.lock();
		try {
			if (this.autoSize != value) {
				this.autoSize = value;
				this.update(true);
			}
		} finally {
			this.unlock();
		}
	}

	@Override
	public void readFormat(ObjectProperties format) {
		if (!acceptsFormat(format)) {
			return;
		}
		this.lock();
		try {
			// Updates run both before and after the load so the views are refreshed around the new
			// fields.
			this.update(true);
			super.readFormat(format);
			this.update(true);
		} catch (Throwable t) {
		} finally {
			this.unlock();
		}
	}
}
