/*
 * Anchors a drawn object to a cell rectangle plus a sub-cell offset at each edge. Each edge can
 * also be read or written as one packed int, with the cell index in the high 16 bits and the
 * offset in the low 16. Bounds values are taken in and handed out in this packed form, and
 * normalize and shift2 compare and move edges through it. setFromPoints and toPosition convert
 * between this form and fractional cell coordinates.
 */
package com.f1j.spreadsheet;

import com.elrevia.paint.Bounds;

public class ObjectAnchor extends CellRange {

	public short topOffset;

	public short leftOffset;

	public short bottomOffset;

	public short rightOffset;

	void copyFrom(ObjectAnchor pAnchor) {
		super.assignFrom(pAnchor);
		topOffset = pAnchor.topOffset;
		leftOffset = pAnchor.leftOffset;
		bottomOffset = pAnchor.bottomOffset;
		rightOffset = pAnchor.rightOffset;
	}

	void readFrom(Bounds bounds) {
		setRow1(bounds.top);
		setCol1(bounds.left);
		setRow2(bounds.bottom);
		setCol2(bounds.right);
	}

	void writeTo(Bounds bounds) {
		bounds.top = packedRow1();
		bounds.left = packedCol1();
		bounds.bottom = packedRow2();
		bounds.right = packedCol2();
	}

	boolean sameAnchor(ObjectAnchor other) {
		if ((firstCol == other.firstCol) && (topOffset == other.topOffset)
				&& (lastCol == other.lastCol)
				&& (bottomOffset == other.bottomOffset)
				&& (firstRow == other.firstRow)
				&& (leftOffset == other.leftOffset)
				&& (lastRow == other.lastRow) && (rightOffset == other.rightOffset))
			return true;
		else
			return false;

	}

	/**
	 * Packed form keeps the cell index in the high 16 bits and the offset in the low 16; firstRow
	 * 3 with topOffset 128 gives 196736.
	 */
	int packedRow2() {
		return ((lastRow << 16) | (bottomOffset & 0xFFFF));
	}

	int packedCol1() {
		return ((firstCol << 16) | (leftOffset & 0xFFFF));
	}

	GRObjectPos toPosition() {
		// Offsets are fractions of a cell: top and bottom in 1/256, left and right in 1/1024;
		// firstCol 2 with leftOffset 512 gives 2.5.
		return new GRObjectPos(((double) firstCol)
				+ ((double) leftOffset / 1024.0D),
				((double) firstRow) + ((double) topOffset / 256D),
				((double) lastCol) + ((double) rightOffset / 1024.0D),
				((double) lastRow) + ((double) bottomOffset / 256D));
	}
	int packedCol2() {
		return ((lastCol << 16) | (rightOffset & 0xFFFF));
	}
	int packedRow1() {
		return ((firstRow << 16) | (topOffset & 0xFFFF));
	}

	/**
	 * Comparing packed values orders edges by cell first and by offset second, so two edges in the
	 * same cell with offsets 200 and 50 are swapped.
	 */
	public void normalize() {
		int i;
		if ((i = packedRow1()) > packedRow2()) {
			setRow1(packedRow2());
			setRow2(i);
		}
		if ((i = packedCol1()) > packedCol2()) {
			setCol1(packedCol2());
			setCol2(i);
		}
	}

	/**
	 * The arguments are added to the packed forms, so a shift of one whole cell is 65536, and
	 * smaller amounts change the offset and carry into the cell index past 65535.
	 */
	void shift2(int row, int col) {
		setRow1(packedRow1() + row);
		setRow2(packedRow2() + row);
		setCol1(packedCol1() + col);
		setCol2(packedCol2() + col);
	}


	void setFromPoints(double x1, double y1, double x2, double y2) {
		// Corners may arrive in either order, and swapping makes x1, y1 the top-left.
		if (x1 > x2) {
			double tmp = x1;
			x1 = x2;
			x2 = tmp;
		}
		if (y1 > y2) {
			double tmp = y1;
			y1 = y2;
			y2 = tmp;
		}
		// Points outside columns 0 to 32767 or rows 0 to 1073741823 leave the anchor unchanged.
		if (x1 >= 0.0 && x2 < 32768.0 && y1 >= 0.0
				&& y2 < 1.073741824E09) {
			ObjectAnchor objectAnchor = new ObjectAnchor();
			objectAnchor.setBounds((int) x1, (int) y1, (int) x2,
					(int) y2);
			// The fraction past the whole cell becomes the offset; y1 4.5 gives firstRow 4 and
			// topOffset 128.
			objectAnchor.topOffset = (short) (int) ((y1
					- objectAnchor.firstRow) * 256D);
			objectAnchor.bottomOffset = (short) (int) ((y2 - objectAnchor.lastRow) * 256D);
			objectAnchor.leftOffset = (short) (int) ((x1 - objectAnchor.firstCol) * 1024D);
			objectAnchor.rightOffset = (short) (int) ((x2 - objectAnchor.lastCol) * 1024D);
			copyFrom(objectAnchor);
		}
	}

	@Override
	public void setBounds(int tlRow, int tlCol, int brRow, int brCol) {
		super.setBounds(tlRow, tlCol, brRow, brCol);
	}
	
	void setAll(int tlRow, short tlRowOffset, int tlCol, short tlColOffset,
			int brRow, short brRowOffset, int brCol, short brColOffset) {
		super.setBounds(tlCol, tlRow, brCol, brRow);
		topOffset = tlRowOffset;
		leftOffset = tlColOffset;
		bottomOffset = brRowOffset;
		rightOffset = brColOffset;
	}

	/**
	 * Takes a packed value: the unsigned high half becomes the row and the low half, cast to
	 * short, becomes the offset, so 196736 sets row 3 with offset 128.
	 */
	void setRow2(int anchorPack) {
		setLastRow(anchorPack >>> 16);
		bottomOffset = (short) anchorPack;
	}

	void setCol1(int anchorPack) {
		setFirstCol(anchorPack >>> 16);
		leftOffset = (short) anchorPack;
	}

	void setCol2(int anchorPack) {
		setLastCol(anchorPack >>> 16);
		rightOffset = (short) anchorPack;
	}

	void setRow1(int anchorPack) {
		setFirstRow(anchorPack >>> 16);
		topOffset = (short) anchorPack;
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
