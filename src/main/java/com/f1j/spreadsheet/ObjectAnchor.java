package com.f1j.spreadsheet;

import com.elrevia.paint.Bounds;

public class ObjectAnchor extends CellRange {

	public short topOffset;

	public short leftOffset;

	public short bottomOffset;

	public short rightOffset;

	void copyFrom(ObjectAnchor pAnchor) {
		super.set(pAnchor);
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
	 * Packed form keeps the cell index in the high 16 bits and the offset in the low 16; firstCol
	 * 3 with topOffset 128 gives 196736.
	 */
	int packedRow2() {
		return ((lastCol << 16) | (bottomOffset & 0xFFFF));
	}

	int packedCol1() {
		return ((firstRow << 16) | (leftOffset & 0xFFFF));
	}

	GRObjectPos toPosition() {
		// Offsets are fractions of a cell: top and bottom in 1/256, left and right in 1/1024;
		// firstRow 2 with leftOffset 512 gives 2.5.
		return new GRObjectPos(((double) firstRow)
				+ ((double) leftOffset / 1024.0D),
				((double) firstCol) + ((double) topOffset / 256D),
				((double) lastRow) + ((double) rightOffset / 1024.0D),
				((double) lastCol) + ((double) bottomOffset / 256D));
	}
	int packedCol2() {
		return ((lastRow << 16) | (rightOffset & 0xFFFF));
	}
	int packedRow1() {
		return ((firstCol << 16) | (topOffset & 0xFFFF));
	}

	public void normalize() {
		int i;
		// Packed values compare the cell index first and the offset second, and the pair is
		// swapped as a whole.
		if ((i = packedRow1()) > packedRow2()) {
			setRow1(packedRow2());
			setRow2(i);
		}
		if ((i = packedCol1()) > packedCol2()) {
			setCol1(packedCol2());
			setCol2(i);
		}
	}

	void shift2(int row, int col) {
		// Shifts are in packed units: 65536 moves one cell, smaller amounts move the offset and
		// carry into the index.
		setRow1(packedRow1() + row);
		setRow2(packedRow2() + row);
		setCol1(packedCol1() + col);
		setCol2(packedCol2() + col);
	}


	void setFromPoints(double tlRow, double tlCol, double brRow, double brCol) {
		if (tlRow > brRow) {
			double tmp = tlRow;
			tlRow = brRow;
			brRow = tmp;
		}
		if (tlCol > brCol) {
			double tmp = tlCol;
			tlCol = brCol;
			brCol = tmp;
		}
		// Points outside these limits leave the anchor unchanged.
		if (tlRow >= 0.0 && brRow < 32768.0 && tlCol >= 0.0
				&& brCol < 1.073741824E09) {
			ObjectAnchor objectAnchor = new ObjectAnchor();
			objectAnchor.setBounds((int) tlCol, (int) tlRow, (int) brCol,
					(int) brRow);
			// The fraction past the whole cell becomes the offset; tlCol 4.5 gives firstCol 4 and
			// topOffset 128.
			objectAnchor.topOffset = (short) (int) ((tlCol
					- objectAnchor.firstCol) * 256D);
			objectAnchor.bottomOffset = (short) (int) ((brCol - objectAnchor.lastCol) * 256D);
			objectAnchor.leftOffset = (short) (int) ((tlRow - objectAnchor.firstRow) * 1024D);
			objectAnchor.rightOffset = (short) (int) ((brRow - objectAnchor.lastRow) * 1024D);
			copyFrom(objectAnchor);
		}
	}

	@Override
	public void setBounds(int tlRow, int tlCol, int brRow, int brCol) {
		super.setBounds(tlRow, tlCol, brRow, brCol);
	}
	
	void setAll(int tlRow, short tlRowOffset, int tlCol, short tlColOffset,
			int brRow, short brRowOffset, int brCol, short brColOffset) {
		super.setBounds(tlRow, tlCol, brRow, brCol);
		topOffset = tlRowOffset;
		leftOffset = tlColOffset;
		bottomOffset = brRowOffset;
		rightOffset = brColOffset;
	}

	void setRow2(int anchorPack) {
		setLastCol(anchorPack >>> 16);
		bottomOffset = (short) anchorPack;
	}

	void setCol1(int anchorPack) {
		setFirstRow(anchorPack >>> 16);
		leftOffset = (short) anchorPack;
	}

	void setCol2(int anchorPack) {
		setLastRow(anchorPack >>> 16);
		rightOffset = (short) anchorPack;
	}

	void setRow1(int anchorPack) {
		setFirstCol(anchorPack >>> 16);
		topOffset = (short) anchorPack;
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
