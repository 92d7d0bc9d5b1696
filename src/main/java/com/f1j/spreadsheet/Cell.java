/*
 * Holds one spreadsheet cell value in FormatSample's type, number and text fields, along with a
 * shared cell format and a bit set of flags. Bit 0x400 marks text held as ColoredText with per-run
 * fonts, and 0x1000 is the bit that isArray and the object iterator test. Bit 0x800 is set for
 * sheets of type 2, and 0x2000 and 0x4000 are switched by the protection methods. Copying goes
 * through copy, which takes the value, keeps only bits 0x1800 of the source flags, then moves the
 * format and fonts into place via copyFormat and copyStyle. writeToBytes and setFromBytes convert
 * the value to and from an 8-byte form.
 */
package com.f1j.spreadsheet;

import com.elrevia.paint.Font2;
import com.elrevia.paint.TextStyle;
import com.elrevia.util.CellStyle;
import com.elrevia.util.ColoredText;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Obj;

import java.io.Serializable;

public class Cell extends FormatSample implements Serializable {
	public transient SheetImpl sheet;
	public CellFormat2 format;
	public short flags;

	/**
	 * Starts from the book's default format; the 0x800 flag depends only on the sheet type.
	 */
	public Cell(SheetImpl context) {
		sheet = context;
		if (context.sheetType == 2) flags |= 0x800;
		format = context.book.getDefaultFormat();
	}

	public Cell(SheetImpl sheet, CellFormat2 format) {
		this.sheet = sheet;
		if (sheet.sheetType == 2) flags |= 0x800;
		this.format = format;
	}
	
	/**
	 * Drops the value and the rich-text bit 0x400, leaving the format and the other flags as they
	 * are.
	 */
	public void clearValue() {
		text = null;
		type = 0;
		number = 0.0;
		flags &= 0xfffffbff;
	}

	public Obj clone(CopyInfo i) throws F1Exception {
		CopyContext ctx = (CopyContext) i;
		Cell c = new Cell(ctx.fromSheet);
		c.copy(this, i);
		return c;
	}

	final private void copyFormat(Cell other, CopyContext ctx) throws F1Exception {
		// When isSameBook() is true (the books differ), the format and fonts are matched in, or
		// added to, the target book's tables (fromBook is the target). Otherwise the same objects
		// are shared.
		if (ctx.isSameBook()) {
			format = (CellFormat2) ctx.fromBook.formats.findOrAdd(other.format, ctx);
			// The only caller, copy, has already masked this.flags to 0x1800, so this rich-text
			// test is in effect decided by the source cell's flags.
			if (((flags | other.flags) & 0x400) != 0) {
				// Clears any painter first, so that when the source has no style list the copy
				// ends up as plain text.
				setStyle(null);
				TextStyle painter = other.getStyleList();
				if (painter != null) copyStyle(painter, ctx);
			}
		} else {
			format = other.format;
			if (((flags | other.flags) & 0x400) != 0) {
				setStyle(other.getStyleList());
				return;
			}
		}
	}

	public void copyStyle(TextStyle style, CopyContext ctx) throws F1Exception {
		TextStyle painter = style;
		if (ctx.isSameBook()) {
			painter = new TextStyle();
			painter.copyFrom(style);
			// Replaces each font, from the last index down to 0, with the target book's matching
			// entry, so the copied style refers to that book's font table.
			int j = style.size();
			while (j-- > 0) painter.setFont(j, (Font2) ctx.fromBook.fonts.findOrAdd(painter.getFont(j), ctx));
		}
		setStyle(painter);
	}

	public void writeFrom(FormatSample source) {
		assignFrom(source);
		if ((this.flags & 0x400) != 0) text.setPainter(null);
	}

	public void copy(Obj i, CopyInfo cp) throws F1Exception {
		Cell source = (Cell) i;
		super.assignFrom(source);
		// Only bits 0x800 and 0x1000 carry over, and protection and rich-text bits are dropped;
		// copyFormat may set 0x400 again through setStyle.
		this.flags = (short) (source.flags & 0x1800);
		copyFormat(source, (CopyContext) cp);
	}

	public int getRowIndex() {
		return -1;
	}

	public void writeToBytes(byte[] data, int i) {
		// Example: a type 3 value with number 1.0 becomes 01 00 01 00 00 00 FF FF, and a type 4
		// value puts 02 in byte 0 and the error index in byte 2. Type 2 and any other non-numeric
		// type write only the zeros and the marker.
		if (super.type == 1) {
			writeBytes(data, i);
		} else {
			// non-numeric values are marked by 0xFFFF in the last two bytes
			int j = 6;
			// Counts 5 down to 0, zeroing bytes i through i+5.
			while (j-- > 0)
				data[i + j] = 0;
			data[i + 7] = -1;
			data[i + 6] = -1;
			if (super.type == 2) return;
			if (super.type == 3) {
				data[i] = 1;
				data[i + 2] = (byte) (super.number != 0.0 ? 1 : 0);
				return;
			}
			if (super.type == 4) {
				data[i] = 2;
				data[i + 2] = (byte) getErrorIndex();
			}
		}
	}

	public SheetView getSheetView() {
		return null;
	}

	public int getColIndex() {
		return -1;
	}

	public TextStyle getStyleList() {
		if (type == 2) return text.getPainter();
		else return null;
	}

	public CellStyle getFormat() {
		return format.getBorder();
	}

	public boolean isFormula() {
		return false;
	}

	boolean hasNoFormat() {
		if (format.getShading().parsed == null) return false;
		return true;
	}

	public boolean isArray() {
		if ((flags & 0x1000) != 0) return getSheetView().isLocked();
		else return false;
	}

	public boolean isDeferred() {
		return sheet.lotusEvaluation;
	}

	public void setLocked() {
		// Sets 0x2000 and clears 0x4000; clearProtection clears both bits, and setProtection sets
		// only 0x4000.
		flags &= 0xffffbfff;
		flags |= 0x2000;
	}

	public void clearProtection() {
		flags &= 0xffff9fff;
	}

	public void setProtection() {
		flags |= 0x4000;
	}

	public void setFromBytes(byte[] data) {
		// Bytes are signed, so each is masked with 0xff before it is compared to 255. With the FF
		// FF marker, byte 0 picks the kind: 2 restores an error from byte 2, and 1 gives a logical
		// 0.0 or 1.0. Any other kind byte, such as the 0 written for type 2, leaves the value
		// untouched. Without the marker, the eight bytes are read as a number.
		if ((data[6] & 0xff) == 255 && (data[7] & 0xff) == 255) switch (data[0]) {
		case 2:
			setErrorFromIndex(data[2]);
			break;

		case 1:
			int flag = ((data[2] != 0) ? 1 : 0);
			type = 3;
			number = (flag != 0) ? 1.0 : 0.0;
			break;
		}
		else readBytes(data);
	}

	public void setFont(Font2 found) {
		try {
			// The format is cloned, given the new font, and swapped for the book's matching entry;
			// if any step throws, the old format stays.
			CellFormat2 fmt = (CellFormat2) format.clone(BookImpl.sharedCopyContext);
			fmt.font = found;
			format = (CellFormat2) sheet.book.formats.getEntry(fmt);
		} catch (Throwable error) {}
	}

	void setFormat(CellFormat2 cellformat) {
		format = cellformat;
	}

	public void setView(SheetView view) {}

	public void setPosition(int row, int col) {}

	/**
	 * Whether formulas refer to this cell, so an update must keep it for them.
	 */
	public boolean isReferenced() {
		return false;
	}

	public void setColoredText(ColoredText strand) {
		text = strand;
		type = 2;
		flags |= 0x400;
	}

	public void setDimensions(int width, int height) {}

	public void setStyle(TextStyle xlabel) {
		// More than one font run needs ColoredText. Plain text is wrapped, reusing its chars and
		// count, and marked with 0x400, so text must be non-null on this path.
		if (xlabel != null && xlabel.size() > 1) {
			if ((flags & 0x400) == 0) {
				ColoredText strand = new ColoredText();
				strand.chars = text.chars;
				strand.count = text.count;
				strand.paint = xlabel;
				text = strand;
				flags |= 0x400;
			} else {
				text.setPainter(xlabel);
			}
		} else {
			if (text != null) text.setPainter(null);
			// A single run moves its font into the cell format instead, and only when it differs
			// from the current font.
			if (xlabel != null && xlabel.size() == 1) {
				Font2 c = xlabel.getFont(0);
				if (!format.font.equals(c)) setFont(c);
			}
		}
	}

	void refreshStyles() {
		// Refreshes the format, then each font of the rich-text painter when there is one.
		format.updateMoved();
		if ((flags & 0x400) != 0) {
			TextStyle painter = text.getPainter();
			if (painter != null) {
				int j = painter.size();
				while (j-- > 0)
					painter.getFont(j).refresh();
			}
		}
	}
}
