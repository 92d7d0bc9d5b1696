/*
 * Paints the border lines of a grid of cells onto a Canvas from per-row byte tables of border
 * styles and colours, with colWidths and rowHeights giving the coordinates of each grid line.
 * ensureCapacity sizes the tables, then paintBorders walks a cell range twice. Down each column it
 * merges equal hStyles entries into runs drawn as vertical strips by paintOuterBorder, and along
 * each row it merges vStyles entries into runs drawn as horizontal strips by paintCellBorder. Both
 * painters pick a fill pattern through setLineStyle. At each end they decide whether to stretch or
 * trim the strip against crossing and neighbouring borders, comparing colour offsets from the
 * GridMetrics that paintBorders stores in context.
 */
package com.elrevia.paint;

public class BorderPainter {
	CellBorder styleTable = new CellBorder();

	/**
	 * One array per row, indexed by column; after ensureCapacity each row below rows holds at
	 * least columns entries. Style and colour tables are read in pairs at the same indices.
	 */
	public byte[][] hStyles;

	public byte[][] hColors;

	public byte[][] vStyles;

	public byte[][] vColors;

	/**
	 * Read as coordinates: colWidths[col] is the x position handed to the painters for grid column
	 * col, and rowHeights[row] the y position for grid row row.
	 */
	public int[] colWidths;

	public int[] rowHeights;

	/**
	 * Set by paintBorders; both painters call its luminance, so it must be set before they run.
	 */
	GridMetrics context;

	int columns;

	int rows;

	public void ensureCapacity(int columns, int rows) {
		int nCurrentRows = rowHeights != null ? rowHeights.length : 0;
		int nCurrentCols = colWidths != null ? colWidths.length : 0;
		// Arrays only grow; when both are already large enough, only rows and columns are updated.
		if (nCurrentRows < rows || nCurrentCols < columns) {
			if (nCurrentRows < rows) {
				byte[][] newH = new byte[rows][];
				byte[][] newHC = new byte[rows][];
				byte[][] newV = new byte[rows][];
				byte[][] newVC = new byte[rows][];
				int[] newRowHeights = new int[rows];
				// Row references below nCurrentRows carry over into the longer outer arrays; the
				// new slots start null and are filled by the loop below.
				if (nCurrentRows > 0) {
					System.arraycopy(hColors, 0, newH, 0, nCurrentRows);
					System.arraycopy(hStyles, 0, newHC, 0, nCurrentRows);
					System.arraycopy(vColors, 0, newV, 0, nCurrentRows);
					System.arraycopy(vStyles, 0, newVC, 0, nCurrentRows);
				}

				hColors = newH;
				hStyles = newHC;
				vColors = newV;
				vStyles = newVC;
				rowHeights = newRowHeights;
			}

			// A row that is missing or shorter than columns, judged by its vStyles array, gets
			// four new zero-filled arrays of exactly columns entries.
			for (int row = 0; row < rows; row++) {
				if (vStyles[row] == null || vStyles[row].length < columns) {
					hColors[row] = new byte[columns];
					hStyles[row] = new byte[columns];
					vColors[row] = new byte[columns];
					vStyles[row] = new byte[columns];
				}
			}

			// colWidths, like rowHeights above, is replaced by a new zeroed array rather than
			// extended.
			if (nCurrentCols < columns) {
				colWidths = new int[columns];
			}
		}

		this.rows = rows;
		this.columns = columns;
	}

	/**
	 * Draws one horizontal run at y position nRow from x nStartCol to nEndCol. prev and next
	 * describe the runs before and after it on the same row, and the above/below pairs describe
	 * the crossing borders at its start and end corners.
	 */
	public void paintCellBorder(Canvas gc, int nRow, int nStartCol, int nEndCol, int nStyle, int nColor,
			int prevStyle, int prevColor, int startAboveStyle, int startAboveColor, int startBelowStyle,
			int startBelowColor, int nextStyle, int nextColor, int endAboveStyle, int endAboveColor,
			int endBelowStyle, int endBelowColor) {
		setLineStyle(gc, nStyle, nColor, false);
		int nCellWidth = gc.getScreenWidth();
		int nCellHeight = gc.getScreenHeight();
		// Offsets are negated luminance, so a colour with lower luminance gets the larger offset;
		// in the comparisons below, the larger offset decides which border takes the corner.
		int nOff = -context.luminance(nColor);
		int nPrevOff = -context.luminance(prevColor);
		int nStartAboveOff = -context.luminance(startAboveColor);
		int nStartBelowOff = -context.luminance(startBelowColor);
		int nNextOff = -context.luminance(nextColor);
		int nEndAboveOff = -context.luminance(endAboveColor);
		int nEndBelowOff = -context.luminance(endBelowColor);
		// Centres the printed stroke in a screen cell: with screen width 3 and print width 1,
		// nCurCol = nStartCol - 3 + 1 + 1 = nStartCol - 1; nCurRow is derived the same way.
		int nCurCol = nStartCol - nCellWidth + 1 + (nCellWidth - gc.getPrintWidth()) / 2;
		int nCurRow = nRow - nCellHeight + 1 + (nCellHeight - gc.getPrintHeight()) / 2;

		if (nStyle == 6) {
			// two filled lines with an outlined line between them
			int startRectX1 = nCurCol;
			int startDotX = nCurCol;
			int startRectX2 = nCurCol;
			int endRectX1 = nEndCol;
			int endDotX = nEndCol;
			int endRectX2 = nEndCol;
			// Next to another double run, each outer strip reaches two widths back into it when
			// this line's offset beats prev's, or is pulled in one width when it does not. Where
			// the crossing on that side is also double, the strip is pulled in only when the
			// crossing's offset is larger.
			if (prevStyle == 6) {
				if (startAboveStyle == 6) {
					if (nStartAboveOff > nOff) {
						startRectX1 += nCellWidth;
					}
				} else if (nOff > nPrevOff) {
					startRectX1 -= nCellWidth * 2;
				} else {
					startRectX1 += nCellWidth;
				}
				if (startBelowStyle == 6) {
					if (nStartBelowOff > nOff) {
						startRectX2 += nCellWidth;
					}
				} else if (nOff > nPrevOff) {
					startRectX2 -= nCellWidth * 2;
				} else {
					startRectX2 += nCellWidth;
				}
			} else if (startAboveStyle == 5 || startAboveStyle == 6 || startBelowStyle == 5 || startBelowStyle == 6) {
				boolean aboveDouble = startAboveStyle == 6;
				boolean belowDouble = startBelowStyle == 6;
				if (aboveDouble || belowDouble) {
					if (!aboveDouble) {
						startRectX1 -= nCellWidth;
						if (nOff > nStartBelowOff) {
							startRectX1 -= nCellWidth;
						}
					} else if (!belowDouble) {
						startRectX2 -= nCellWidth;
						if (nOff > nStartAboveOff) {
							startRectX2 -= nCellWidth;
						}
					} else {
						if (nOff < nStartAboveOff) {
							startRectX1 += nCellWidth;
						}
						if (nOff < nStartBelowOff) {
							startRectX2 += nCellWidth;
						}
					}
				} else {
					startRectX1 += nCellWidth;
					startRectX2 += nCellWidth;
					startDotX += nCellWidth;
				}
			}

			// Beside a double next run, each outer strip extends one width when this line's offset
			// is at least next's, and otherwise stops two widths short. A double crossing on that
			// side instead trims it by one width, or by two when the crossing's offset is larger.
			if (nextStyle == 6) {
				if (endAboveStyle == 6) {
					endRectX1 -= nCellWidth;
					if (nEndAboveOff > nOff) {
						endRectX1 -= nCellWidth;
					}
				} else if (nOff >= nNextOff) {
					endRectX1 += nCellWidth;
				} else {
					endRectX1 -= nCellWidth * 2;
				}
				if (endBelowStyle == 6) {
					endRectX2 -= nCellWidth;
					if (nEndBelowOff > nOff) {
						endRectX2 -= nCellWidth;
					}
				} else if (nOff >= nNextOff) {
					endRectX2 += nCellWidth;
				} else {
					endRectX2 -= nCellWidth * 2;
				}
			} else if (endAboveStyle == 5 || endAboveStyle == 6 || endBelowStyle == 5 || endBelowStyle == 6) {
				boolean aboveDouble = endAboveStyle == 6;
				boolean belowDouble = endBelowStyle == 6;
				if (aboveDouble || belowDouble) {
					if (!aboveDouble) {
						endRectX2 -= nCellWidth * 2;
						if (nOff > nEndBelowOff) {
							endRectX1 += nCellWidth;
							endRectX2 += nCellWidth;
						}
					} else if (!belowDouble) {
						endRectX1 -= nCellWidth * 2;
						if (nOff > nEndAboveOff) {
							endRectX1 += nCellWidth;
							endRectX2 += nCellWidth;
						}
					} else {
						endRectX1 -= nCellWidth;
						endRectX2 -= nCellWidth;
						if (nOff < nEndAboveOff) {
							endRectX1 -= nCellWidth;
						}
						if (nOff < nEndBelowOff) {
							endRectX2 -= nCellWidth;
						}
					}
				} else {
					endRectX1 -= nCellWidth * 2;
					endRectX2 -= nCellWidth * 2;
					endDotX -= nCellWidth * 2;
				}
			}

			// Lengths are end minus start plus one, so both ends count as drawn positions; the
			// filled strips sit one cell height above and below the framed middle strip at
			// nCurRow.
			gc.fillRect(startRectX1, nCurRow - nCellHeight, endRectX1 - startRectX1 + 1, nCellHeight);
			gc.fillRect(startRectX2, nCurRow + nCellHeight, endRectX2 - startRectX2 + 1, nCellHeight);
			gc.drawRectFramed(startDotX, nCurRow, endDotX - startDotX + 1, nCellHeight);
			return;
		}

		// The long start reaches one width before nCurCol, or two when a crossing at the start is
		// one of the thick styles 2, 5, 6, 8, 10 or 12. The short start begins at nCurCol, or one
		// width later for the listed crossing styles.
		int nLongStart = nCurCol - nCellWidth;
		if (startAboveStyle == 2 || startAboveStyle == 5 || startAboveStyle == 6 || startAboveStyle == 8
				|| startAboveStyle == 10 || startAboveStyle == 12 || startBelowStyle == 2 || startBelowStyle == 5
				|| startBelowStyle == 6 || startBelowStyle == 8 || startBelowStyle == 10 || startBelowStyle == 12) {
			nLongStart -= nCellWidth;
		}
		int nShortStart = nCurCol;
		if (startAboveStyle == 5 || startAboveStyle == 6 || startBelowStyle == 2 || startBelowStyle == 5
				|| startBelowStyle == 6 || startBelowStyle == 8 || startBelowStyle == 10 || startBelowStyle == 12) {
			nShortStart += nCellWidth;
		}
		// Likewise, the short end stops one width before nEndCol, or two beside a thick crossing,
		// while the long end reaches one width past nEndCol only beside a style 5 or 6 crossing.
		int nShortEnd = nEndCol - nCellWidth;
		if (endAboveStyle == 2 || endAboveStyle == 5 || endAboveStyle == 6 || endAboveStyle == 8
				|| endAboveStyle == 10 || endAboveStyle == 12 || endBelowStyle == 2 || endBelowStyle == 5
				|| endBelowStyle == 6 || endBelowStyle == 8 || endBelowStyle == 10 || endBelowStyle == 12) {
			nShortEnd -= nCellWidth;
		}
		int nLongEnd = nEndCol;
		if (endAboveStyle == 5 || endAboveStyle == 6 || endBelowStyle == 5 || endBelowStyle == 6) {
			nLongEnd += nCellWidth;
		}
		// a neighbouring border that wins at a corner shortens this line there
		int nStart = nLongStart;
		// The short start is used when the previous run is double or present with a larger offset,
		// when both crossings are double, or when either non-double crossing has a larger offset.
		if (prevStyle == 6 || prevStyle != CellBorder.NONE && nPrevOff > nOff
				|| startAboveStyle == 6 && startBelowStyle == 6 || startAboveStyle != 6 && nStartAboveOff > nOff
				|| startBelowStyle != 6 && nStartBelowOff > nOff) {
			nStart = nShortStart;
		}
		int nEnd = nLongEnd;
		if (nextStyle == 6 || nextStyle != CellBorder.NONE && nNextOff > nOff
				|| endAboveStyle == 6 && endBelowStyle == 6 || endAboveStyle != 6 && nEndAboveOff > nOff
				|| endBelowStyle != 6 && nEndBelowOff > nOff) {
			nEnd = nShortEnd;
		}
		// For example, with nCurCol 9, width 1, no thick crossings and no neighbour winning either
		// corner, nStart is 8 and nEnd is nEndCol, so nLength = nEndCol - 7.
		int nLength = nEnd - nStart + 1;
		// Stroke height follows the style group: one cell height for 1, 3, 4, 9, 11 and 13; two,
		// starting one height above, for 2, 8, 10 and 12; three for 5; half a height, at least 1,
		// for 7. Any other value draws nothing.
		switch (nStyle) {
		case 1:
		case 3:
		case 4:
		case 9:
		case 11:
		case 13:
			gc.fillRect(nStart, nCurRow, nLength, nCellHeight);
			break;
		case 2:
		case 8:
		case 10:
		case 12:
			gc.fillRect(nStart, nCurRow - nCellHeight, nLength, nCellHeight * 2);
			break;
		case 5:
			gc.fillRect(nStart, nCurRow - nCellHeight, nLength, nCellHeight * 3);
			break;
		case 7:
			gc.fillRect(nStart, nCurRow, nLength, nCellHeight > 2 ? nCellHeight / 2 : 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Picks the fill pattern for a style. Horizontal and vertical lines use mirrored pattern codes.
	 * The colour is the pattern's foreground and colour 1 its background.
	 */
	public void setLineStyle(Canvas gc, int nStyle, int nColor, boolean bHorizontal) {
		// Pattern 1 applies to every style not listed below.
		int nLineStyle = 1;
		int nPenColor = nColor;
		switch (nStyle) {
		case 3:
		case 8:
			nLineStyle = bHorizontal ? 5 : 6;
			break;
		case 4:
			nLineStyle = bHorizontal ? 31 : 30;
			break;
		case 7:
			// Style 7 switches to pattern 2 only while the scaled width is 120 or less; otherwise
			// it keeps pattern 1.
			if (gc.getScaledWidth() <= 120) {
				nLineStyle = 2;
			}
			break;
		case 13:
			nLineStyle = bHorizontal ? 7 : 8;
			break;
		default:
			break;
		}
		gc.setTextStyleValues(nLineStyle, nPenColor, 1);
	}

	/**
	 * Draws one vertical run at x position nCol from y nStartRow to nEndRow. prev and next are the
	 * runs above and below in the same column, and the left/right pairs are the crossings at each
	 * end; here styleIndex weights decide corners before colour offsets do.
	 */
	public void paintOuterBorder(Canvas gc, int nCol, int nStartRow, int nEndRow, int nStyle, int nColor,
			int prevStyle, int prevColor, int startLeftStyle, int startLeftColor, int startRightStyle,
			int startRightColor, int nextStyle, int nextColor, int endLeftStyle, int endLeftColor,
			int endRightStyle, int endRightColor) {
		setLineStyle(gc, nStyle, nColor, true);
		int nCellWidth = gc.getScreenWidth();
		int nCellHeight = gc.getScreenHeight();
		int nOff = -context.luminance(nColor);
		int nPrevOff = -context.luminance(prevColor);
		int nNextOff = -context.luminance(nextColor);
		int styleIndex = styleIndex(nStyle);
		int prevIndex = styleIndex(prevStyle);
		int nextIndex = styleIndex(nextStyle);
		// Reads as (offset larger and weight not lower) or weight higher. A style 5 run (weight 4)
		// after style 1 (weight 2) always extends, while two style 1 runs extend only when this
		// one's offset is larger. Extending moves the start up one cell height, or two beside a
		// thick crossing; losing pulls it down one height only beside a 5 or 6 crossing.
		if (nOff > nPrevOff && styleIndex >= prevIndex || styleIndex > prevIndex) {
			nStartRow -= nCellHeight;
			if (startLeftStyle == 2 || startLeftStyle == 5 || startLeftStyle == 6 || startLeftStyle == 8
					|| startLeftStyle == 10 || startLeftStyle == 12 || startRightStyle == 2 || startRightStyle == 5
					|| startRightStyle == 6 || startRightStyle == 8 || startRightStyle == 10 || startRightStyle == 12) {
				nStartRow -= nCellHeight;
			}
		} else if (startLeftStyle == 5 || startLeftStyle == 6 || startRightStyle == 5 || startRightStyle == 6) {
			nStartRow += nCellHeight;
		}
		// The end uses the same test against next, but winning extends one height only beside a 5
		// or 6 crossing, while losing pulls the end up one height, or two beside a thick crossing.
		if (nOff > nNextOff && styleIndex >= nextIndex || styleIndex > nextIndex) {
			if (endLeftStyle == 5 || endLeftStyle == 6 || endRightStyle == 5 || endRightStyle == 6) {
				nEndRow += nCellHeight;
			}
		} else {
			nEndRow -= nCellHeight;
			if (endLeftStyle == 2 || endLeftStyle == 5 || endLeftStyle == 6 || endLeftStyle == 8
					|| endLeftStyle == 10 || endLeftStyle == 12 || endRightStyle == 2 || endRightStyle == 5
					|| endRightStyle == 6 || endRightStyle == 8 || endRightStyle == 10 || endRightStyle == 12) {
				nEndRow -= nCellHeight;
			}
		}
		int nHeight = nEndRow - nStartRow + 1;
		// Same centring as in paintCellBorder, with nCurRow taken from the adjusted nStartRow.
		int nCurCol = nCol - nCellWidth + 1 + (nCellWidth - gc.getPrintWidth()) / 2;
		int nCurRow = nStartRow - nCellHeight + 1 + (nCellHeight - gc.getPrintHeight()) / 2;
		switch (nStyle) {
		case 1:
		case 3:
		case 4:
		case 9:
		case 11:
		case 13:
			gc.fillRect(nCurCol, nCurRow, nCellWidth, nHeight);
			break;
		case 2:
		case 8:
		case 10:
		case 12:
			// Two-wide styles start one width left and one height higher, and add that height to
			// the span.
			gc.fillRect(nCurCol - nCellWidth, nCurRow - nCellHeight, nCellWidth * 2, nHeight + nCellHeight);
			break;
		case 5:
			gc.fillRect(nCurCol - nCellWidth, nCurRow, nCellWidth * 3, nHeight);
			break;
		// Style 6 draws a filled strip one width to each side of a framed middle strip.
		case 6:
			gc.fillRect(nCurCol - nCellWidth, nCurRow, nCellWidth, nHeight);
			gc.fillRect(nCurCol + nCellWidth, nCurRow, nCellWidth, nHeight);
			gc.drawRectFramed(nCurCol, nCurRow, nCellWidth, nHeight);
			break;
		case 7:
			gc.fillRect(nCurCol, nCurRow, nCellWidth > 2 ? nCellWidth / 2 : 1, nEndRow - nCurRow);
			break;
		default:
			break;
		}
	}

	/**
	 * Paints every run in the inclusive range nMinCol..nMaxCol by nMinRow..nMaxRow. Each run loop
	 * stops only when its index reaches the maximum, so nMaxRow must exceed nMinRow and nMaxCol
	 * must exceed nMinCol. Row nMinRow - 1 and column nMinCol - 1 are read as neighbours when they
	 * exist.
	 */
	public void paintBorders(Canvas gc, GridMetrics ctx, int nMinCol, int nMinRow, int nMaxCol, int nMaxRow) {
		context = ctx;
		// runs of equal hStyles entries down each column
		for (int col = nMinCol; col <= nMaxCol; col++) {
			// Seeds the first run: the previous entry comes from the row above the range, or NONE
			// at row 0, and the crossings come from the start row to the left and right of this
			// column.
			int prevStyle = nMinRow > 0 ? hStyles[nMinRow - 1][col] : CellBorder.NONE;
			int prevColor = prevStyle != CellBorder.NONE ? hColors[nMinRow - 1][col] : (byte) 0;
			int startLeftStyle = col > 0 ? vStyles[nMinRow][col - 1] : CellBorder.NONE;
			int startLeftColor = startLeftStyle != CellBorder.NONE ? vStyles[nMinRow][col - 1] : (byte) 0;
			int startRightStyle = vStyles[nMinRow][col];
			int startRightColor = vColors[nMinRow][col];
			int style = hStyles[nMinRow][col];
			int color = hColors[nMinRow][col];
			int nStartRow = rowHeights[nMinRow];
			int nColPos = colWidths[col];
			// Merges entries with equal style and colour: with entries 1, 1, 2, 2 in rows 0 to 3
			// and nMaxRow 3, row 2 ends the first run, painted from rowHeights[0] to
			// rowHeights[2]. The second run starts at rowHeights[2] + 1 and is painted when row
			// reaches 3.
			for (int row = nMinRow + 1;; row++) {
				int nextStyle = hStyles[row][col];
				int nextColor = hColors[row][col];
				if (row == nMaxRow || style != nextStyle || color != nextColor) {
					int endLeftStyle = col > 0 ? vStyles[row][col - 1] : CellBorder.NONE;
					int endLeftColor = endLeftStyle != CellBorder.NONE ? vStyles[row][col - 1] : (byte) 0;
					int endRightStyle = vStyles[row][col];
					int endRightColor = vColors[row][col];
					int nEndRow = rowHeights[row];
					// NONE runs are not drawn but still become prev for the following run.
					if (style != CellBorder.NONE) {
						paintOuterBorder(gc, nColPos, nStartRow, nEndRow, style, color, prevStyle, prevColor,
								startLeftStyle, startLeftColor, startRightStyle, startRightColor, nextStyle,
								nextColor, endLeftStyle, endLeftColor, endRightStyle, endRightColor);
					}

					if (row == nMaxRow)
						break;

					// Rolls state forward: this run becomes prev, and its end crossings become the
					// next run's start crossings.
					nStartRow = nEndRow + 1;
					prevStyle = style;
					prevColor = color;
					startLeftStyle = endLeftStyle;
					startLeftColor = endLeftColor;
					startRightStyle = endRightStyle;
					startRightColor = endRightColor;
					style = nextStyle;
					color = nextColor;
				}
			}
		}

		// runs of equal vStyles entries along each row
		for (int nRowIndex = nMinRow; nRowIndex <= nMaxRow; nRowIndex++) {
			byte[] hStyleLine = hStyles[nRowIndex];
			byte[] hColorLine = hColors[nRowIndex];
			byte[] vStyleLine = vStyles[nRowIndex];
			byte[] vColorLine = vColors[nRowIndex];

			// Seeds as in the column pass, with the crossing above taken from the previous row and
			// the one below from this row.
			int prevStyle = nMinCol > 0 ? vStyleLine[nMinCol - 1] : CellBorder.NONE;
			int prevColor = prevStyle != CellBorder.NONE ? vColorLine[nMinCol - 1] : (byte) 0;
			int startAboveStyle = nRowIndex > 0 ? hStyles[nRowIndex - 1][nMinCol] : CellBorder.NONE;
			int startAboveColor = startAboveStyle != CellBorder.NONE ? hColors[nRowIndex - 1][nMinCol] : (byte) 0;
			int startBelowStyle = hStyleLine[nMinCol];
			int startBelowColor = hColorLine[nMinCol];
			int style = vStyleLine[nMinCol];
			int color = vColorLine[nMinCol];

			int nRowPos = rowHeights[nRowIndex];
			int nStartCol = colWidths[nMinCol];
			for (int col = nMinCol + 1;; col++) {
				int nextStyle = vStyleLine[col];
				int nextColor = vColorLine[col];
				int endAboveStyle = nRowIndex > 0 ? hStyles[nRowIndex - 1][col] : CellBorder.NONE;
				int endAboveColor = endAboveStyle != CellBorder.NONE ? hColors[nRowIndex - 1][col] : (byte) 0;
				int endBelowStyle = hStyleLine[col];
				int endBelowColor = hColorLine[col];
				// A horizontal run also ends where a crossing above or below differs in style or
				// colour from the run. Each style 6 entry ends its own run, so double lines are
				// painted one column span at a time with their own corner data.
				if (col == nMaxCol || style != nextStyle || color != nextColor || style != endAboveStyle
						|| color != endAboveColor || style != endBelowStyle || color != endBelowColor
						|| style == 6) {
					int nEndCol = colWidths[col];
					if (style != CellBorder.NONE) {
						paintCellBorder(gc, nRowPos, nStartCol, nEndCol, style, color, prevStyle, prevColor,
								startAboveStyle, startAboveColor, startBelowStyle, startBelowColor, nextStyle,
								nextColor, endAboveStyle, endAboveColor, endBelowStyle, endBelowColor);
					}
					if (col == nMaxCol)
						break;

					nStartCol = nEndCol + 1;
					prevStyle = style;
					prevColor = color;
					startAboveStyle = endAboveStyle;
					startAboveColor = endAboveColor;
					startBelowStyle = endBelowStyle;
					startBelowColor = endBelowColor;
					style = nextStyle;
					color = nextColor;
				}
			}
		}
	}

	// ranks a border style by its drawn weight
	private static final int styleIndex(int style) {
		// Weights are 1 for style 7, 2 for the one-height group, 3 for the two-height group, 4 for
		// style 5 and 5 for style 6; any other value weighs 0.
		int result = 0;
		switch (style) {
		case 1:
		case 3:
		case 4:
		case 9:
		case 11:
		case 13:
			result = 2;
			break;
		case 2:
		case 8:
		case 10:
		case 12:
			result = 3;
			break;
		case 5:
			result = 4;
			break;
		case 6:
			result = 5;
			break;
		case 7:
			result = 1;
			break;
		default:
			break;
		}
		return result;
	}
}
