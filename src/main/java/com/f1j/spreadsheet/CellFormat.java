package com.f1j.spreadsheet;

import com.elrevia.paint.CellBorder;
import com.elrevia.paint.Font2;
import com.elrevia.paint.GridMetrics;
import com.elrevia.paint.TextStyle;
import com.elrevia.util.CellStyle;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatInfo;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;
import com.elrevia.util.ObjArrayList;

/**
 *  The CellFormat object is used to set or retrieve many of the values stored with cells and blocks of cells. It
 *  holds all the formatting values which can be applied to blocks of cells at a time.
 *
 *  It is not associated with a specific FormatSet, but may be optionally associated with a specific Book.
 */
public class CellFormat extends com.elrevia.util.CellFormat2 
{

	/**
	 *  Line style: no border will be drawn around the cell when horizontal or vertical line arguments are set to
	 *  eBorderNone.
	 */
	public final static short eBorderNone = 0;

	/**
	 *  Line style: a normal (thin) border is drawn around the cell when horizontal or vertical line arguments are set
	 *  to eBorderThin.
	 */
	public final static short eBorderThin = 1;

	/**
	 *  Line style: a medium width border is drawn around the cell when horizontal or vertical line arguments are set
	 *  to eBorderMedium.
	 */
	public final static short eBorderMedium = 2;

	/**
	 *  Line style: a dashed line border is drawn around the cell when horizontal or vertical line arguments are set
	 *  to eBorderDashed.
	 */
	public final static short eBorderDashed = 3;

	/**
	 *  Line style: a dotted line border is drawn around the cell when horizontal or vertical line arguments are set
	 *  to eBorderDotted.
	 */
	public final static short eBorderDotted = 4;

	/**
	 *  Line style: a thick line border is drawn around the cell when horizontal or vertical line arguments are set to
	 *  eBorderThick.
	 */
	public final static short eBorderThick = 5;

	/**
	 *  Line style: a double line is drawn around the cell when horizontal or vertical line arguments are set to
	 *  eBorderDouble.
	 */
	public final static short eBorderDouble = 6;

	/**
	 *  Line style: a hairline is drawn around the cell when horizontal or vertical line arguments are set to
	 *  eBorderHair.
	 */
	public final static short eBorderHair = 7;

	/**
	 *  Line style: a medium dashed line border is drawn around the cell when horizontal or vertical line arguments
	 *  are set to eBorderMediumDash.
	 */
	public final static short eBorderMediumDash = 8;

	/**
	 *  Line style: a dash-dot line border is drawn around the cell when horizontal or vertical line arguments
	 *  are set to eBorderDashDot.
	 */
	public final static short eBorderDashDot = 9;

	/**
	 *  Line style: a medium dash-dot line border is drawn around the cell when horizontal or vertical line arguments
	 *  are set to eBorderMediumDashDot.
	 */
	public final static short eBorderMediumDashDot = 10;

	/**
	 *  Line style: a dash-dot-dot line border is drawn around the cell when horizontal or vertical line arguments
	 *  are set to eBorderDashDotDot.
	 */
	public final static short eBorderDashDotDot = 11;

	/**
	 *  Line style: a medium dash-dot-dot line border is drawn around the cell when horizontal or vertical line arguments
	 *  are set to eBorderMediumDashDotDot.
	 */
	public final static short eBorderMediumDashDotDot = 12;

	/**
	 *  Line style: a slanted line border is drawn around the cell when horizontal or vertical line arguments
	 *  are set to eBorderSlantedDashDot.
	 */
	public final static short eBorderSlantedDashDot = 13;

	/**
	 * Highest valid line style; the border setters accept 0 to this value.
	 */
	public final static short eBorderLast = 13;

	/**
	 *  Used with setUndefined/isUndefined
	 *  to get/set defined flag for merged cells
	 */
	public final static short eMergeCells = 34;

	/**
	 *  Used with setUndefined/isUndefined
	 *  to get/set defined flag for data validation
	 */
	public final static short eValidationRule = 18;
	public final static short eValidationText = 19;

	/**
	 *  Used with setUndefined/isUndefined
	 *  to get/set defined flag for borders
	 */
	public final static short eTopBorder = 20;
	public final static short eLeftBorder = 21;
	public final static short eBottomBorder = 22;
	public final static short eRightBorder = 23;
	public final static short eVerticalInsideBorder = 24;
	public final static short eHorizontalInsideBorder = 25;
	public final static short eTopBorderColor = 26;
	public final static short eLeftBorderColor = 27;
	public final static short eBottomBorderColor = 28;
	public final static short eRightBorderColor = 29;
	public final static short eVerticalInsideBorderColor = 30;
	public final static short eHorizontalInsideBorderColor = 31;

	/**
	 *   Used with setUndefined/isUndefined
	 *   to get/set defined flag for miscellaneous flags
	 */
	public final static short eHidden = 32;
	public final static short eLocked = 33;

	
	 boolean mergeCells;
	 short topBorder;
	 short leftBorder;
	 short bottomBorder;
	 short rightBorder;
	 short verticalInsideBorder;
	 short horizontalInsideBorder;
	 int topBorderColor;
	 int leftBorderColor;
	 int bottomBorderColor;
	 int rightBorderColor;
	 int verticalInsideBorderColor;
	 int horizontalInsideBorderColor;
	 boolean hidden;
	boolean locked;
	/**
	 * A Defined flag is true when every cell examined shares the value, or after a setter;
	 * applyCell writes only defined values.
	 */
	boolean mergeCellsDefined;
 boolean topBorderDefined;
	boolean leftBorderDefined;
	 boolean bottomBorderDefined;
	 boolean rightBorderDefined;
	 boolean verticalInsideBorderDefined;
	boolean horizontalInsideBorderDefined;
	 boolean topBorderColorDefined;
	 boolean leftBorderColorDefined;
	 boolean bottomBorderColorDefined;
	boolean rightBorderColorDefined;
	 boolean verticalInsideBorderColorDefined;
	 boolean horizontalInsideBorderColorDefined;
	 boolean hiddenDefined;
	boolean lockedDefined;

	SheetView validationRule;
	String validationText;
	int ruleRow;
	int ruleCol;
	boolean validationRuleDefined;
	boolean validationTextDefined;

	/**
	 * Palette indices of the border colours, converted from and to the RGB fields by
	 * values2Indexes and indexes2Values.
	 */
	int topBorderColorIndex;
	int leftBorderColorIndex;
	int bottomBorderColorIndex;
	int rightBorderColorIndex;
	int verticalInsideBorderColorIndex;
	int horizontalInsideBorderColorIndex;
	/**
	 * Changed flags select which groups applyCell writes; init clears them and useAllFormats sets
	 * them.
	 */
	boolean validationChanged;

	 boolean bordersChanged;
	boolean miscChanged;

	boolean needsApply; // computed in values2Indexes and passed on when cell formats are applied

	 /**
	  * Bit mask of border sides to clear; any nonzero value switches applyCell to clear-only mode.
	  */
	 int clearFlags;

	/**
	 *  Construct a new CellFormat object with default values.
	 */
	public CellFormat() 
	{
		super();
	}

	/**
	 * Construct a new CellFormat object from the cellFormats. 
	 * Only formats which are applied to all cells are applied to the CellFormat.
	 */
	public CellFormat( FormatSet cellFormats) 
	{
		// Reads the formatting of the set's current selection; a value is reported as defined only
		// where every cell agrees.
		getCellFormats( cellFormats);
	}

	/**
	 *  Construct a new CellFormat object associated with a specific Book. 
	 *  
	 *  @param  b  The Book object to be used.
	 */
	public CellFormat(BookImpl b) 
	{
		super();
		// getGroup, getPalette and the validation methods go through book, so one must be bound
		// here or by a read or apply.
		book = b;
	}

	

	/**
	 *  Construct a new CellFormat object and fill in the properties corresponding to
	 *  the formatting of cells in the indicated range of a Book object.
	 *
	 *  @param  book  Book object to operate on
	 *  @param  sheetFirst  Index number starting with 0 for the first sheet in the Book
	 *  @param  column  Index of the first column in the range
	 *  @param  row  index of the first row in the range
	 *  @param  sheetMax  Index of the last sheet in the range
	 *  @param  columnMax  index of the last column in the range
	 *  @param  rowMax  index of the last row in the range
	 *  @throws  F1Exception  If invalid or non-existent index,row,column parameters are specified.
	 */
	public CellFormat(
		BookImpl book,
		int sheetFirst,
		int column,
		int row,
		int sheetMax,
		int columnMax,
		int rowMax)
		 throws F1Exception
	{
		getCellFormats(
			book,
			sheetFirst,
			column,
			row,
			sheetMax,
			columnMax,
			rowMax);
	}

	/**
	 *  Construct a new CellFormat object and fill in the properties which
	 *  correspond to the formatting of cells in the indicated range of a
	 *  sheet.
	 *
	 *  @param  sheet  Sheet object to operate on.
	 *  @param  column  Index of the first column in the range
	 *  @param  row  index of the first row in the range
	 *  @param  columnMax  index of the last column in the range
	 *  @param  rowMax  index of the last row in the range
	 *  @throws  F1Exception  If invalid or non-existent index,row,column parameters are specified.
	 */
	public CellFormat(
		SheetImpl sheet,
		int column,
		int row,
		int columnMax,
		int rowMax)
		 throws F1Exception
	{
		getCellFormats(sheet, column, row, columnMax, rowMax);
	}

	/**
	 * Compares the record at curCol/curRow with the values loaded from the first cell and clears
	 * each ...Defined flag whose value differs. A flag therefore survives only when every cell
	 * examined agrees. Outer border sides are compared only on the range edges, inside lines only
	 * away from them.
	 */
	void clearUnmatchedFlags() 
	{
		TextStyle styles = null;

		if ( entry != null)
			styles = entry.getStyleList();

		applyFontSpecs( currentFormat.font, styles);
		applyAlignment( currentFormat.alignment, currentFormat.indent, currentFormat.formatCode, currentFormat.useFont);

		// The merge flag is kept in the record's wrap field; loadFromCell and applyCell use the
		// same field.
		if ( mergeCells != currentFormat.wrap)
			mergeCellsDefined = false;

		applyPattern( (short)currentFormat.patternIndex, currentFormat.foreColor, currentFormat.backColor);
		applyValueFormat( currentFormat.border);

		FormulaHolder fill = currentFormat.fill;

		// The rule counts as matching only when both sides are null, or both are non-null and
		// equal; the text test below follows the same rule.
		if ( validationRuleDefined && 
			((validationRule == null ? 0 : 1) != (fill.parsed == null ? 0 : 1) ||
				validationRule != null && !validationRule.equals( fill.parsed)))
		{
			validationRuleDefined = false;
		}

		if ( validationTextDefined && 
			((validationText == null ? 0 : 1) != (fill.text == null ? 0 : 1) ||
				validationText != null && !validationText.equals( fill.text)))
		{
			validationTextDefined = false;
		}

		if ( hidden != currentFormat.hiddenFormula)
			hiddenDefined = false;

		if ( locked != currentFormat.locked)
			lockedDefined = false;

		CellBorder bs = currentFormat.lineStyles;

		// curCol is the axis of top and bottom borders. The top side is compared only on the first
		// index, startMinCol.
		if ( curCol == startMinCol)
		{
			// At curCol 0 there is no cell before, so an empty top stays 0.
			int style = (short)bs.topStyle;
			int color = (short)bs.topColor;

			// if no TOP border defined, then test for a BOTTOM
			// border in cell above

			if ( style == 0 && curCol > 0)
			{
				CellFormat2 cf = getCellAt( curCol - 1, curRow);
				style = (short)cf.lineStyles.bottomStyle;
				color = (short)cf.lineStyles.bottomColor;
			}

			if ( topBorder != style)
				topBorderDefined = false;

			if ( topBorderColorIndex != color)
				topBorderColorDefined = false;
		}
		else
		{
			// Inside the range a top line is compared only when the cell has one of its own,
			// because an inside line is written as the bottom of the previous cell.
			if ( bs.topStyle != 0)
			{
				if ( horizontalInsideBorder != bs.topStyle)
					horizontalInsideBorderDefined = false;

				if ( horizontalInsideBorderColorIndex != bs.topColor)
					horizontalInsideBorderColorDefined = false;
			}
		}

		// Every index before startMaxCol must carry the horizontal inside line as its bottom; only
		// the last index is compared with the bottom border.
		if ( curCol < startMaxCol)
		{
			if ( horizontalInsideBorder != bs.bottomStyle)
				horizontalInsideBorderDefined = false;

			if ( horizontalInsideBorderColorIndex != bs.bottomColor)
				horizontalInsideBorderColorDefined = false;
		}
		else
		{
			int style = (short)bs.bottomStyle;
			int color = (short)bs.bottomColor;

			// if no BOTTOM border defined, then test for a TOP
			// border in cell below

			if ( style == 0 && curCol < 1073741823)
			{
				// 1073741823 is the last index on this axis, the bound applyToBook checks, so
				// there is no cell after it.
				CellFormat2 cf = getCellAt( curCol + 1, curRow);
				style = (short)cf.lineStyles.topStyle;
				color = (short)cf.lineStyles.topColor;
			}

			if ( bottomBorder != style)
				bottomBorderDefined = false;

			if ( bottomBorderColorIndex != color)
				bottomBorderColorDefined = false;
		}

		// curRow is the axis of left and right borders and mirrors the curCol checks above; 32767
		// is its last index.
		if ( curRow == startMinRow)
		{
			int style = (short)bs.leftStyle;
			int color = (short)bs.leftColor;

			if ( style == 0 && curRow > 0)
			{
				CellFormat2 cf = getCellAt( curCol, curRow - 1);
				style = (short)cf.lineStyles.rightStyle;
				color = (short)cf.lineStyles.rightColor;
			}

			if ( leftBorder != style)
				leftBorderDefined = false;

			if ( leftBorderColorIndex != color)
				leftBorderColorDefined = false;
		}
		else
		{
			if ( bs.leftStyle != 0)
			{
				if ( verticalInsideBorder != bs.leftStyle)
					verticalInsideBorderDefined = false;

				if ( verticalInsideBorderColorIndex != bs.leftColor)
					verticalInsideBorderColorDefined = false;
			}
		}

		if ( curRow < startMaxRow)
		{
			if ( verticalInsideBorder != bs.rightStyle)
				verticalInsideBorderDefined = false;

			if ( verticalInsideBorderColorIndex != bs.rightColor)
				verticalInsideBorderColorDefined = false;

		}
		else
		{
			int style = (short)bs.rightStyle;
			int color = (short)bs.rightColor;

			if ( style == 0 && curRow < 32767)
			{
				CellFormat2 cf = getCellAt( curCol, curRow + 1);
				style = (short)cf.lineStyles.leftStyle;
				color = (short)cf.lineStyles.leftColor;
			}

			if ( rightBorder != style)
				rightBorderDefined = false;

			if ( rightBorderColorIndex != color)
				rightBorderColorDefined = false;
		}
	}

	/**
	 * Compares the records of index col from startMinRow to startMaxRow. Stored cells are visited
	 * one by one up to the last stored index, then the rest by jumping over each run reported by
	 * getColInfo.
	 */
	void endUpdate( int col) 
	{
		setColumn( col);

		curRow = startMinRow;

		if ( mergeRanges != null)
		{
			// count - 1 is the last stored index, capped at startMaxRow.
			int rowMax = ((ObjArrayList)mergeRanges).size - 1;

			if ( rowMax > startMaxRow)
				rowMax = startMaxRow;

			while ( curRow <= rowMax)
			{
				setRow( curRow);

				clearUnmatchedFlags();

				curRow++;
			}
		}

		if ( curRow <= startMaxRow)
		{
			while ( true)
			{
				setRow( curRow);

				clearUnmatchedFlags();

				if ( curRow == startMaxRow)
					break;

				// Jumps past the run that ends at ci.rowNumber, so only one record of the run is
				// compared.
				RowInfo ci = sheet.getColInfo( curRow);

				curRow = ci.rowNumber + 1;

				if ( curRow > startMaxRow)
					curRow = startMaxRow;
			}
		}
	}

	/**
	 * Compares the font properties exposed by the getters; any difference starts a new text run.
	 */
	private static boolean sameFont(
		CellFormat f1,
		CellFormat f2) 
	{
		return ( f1.getFontName().equals( f2.getFontName()) &&
				f1.getFontColor() == f2.getFontColor() &&
				f1.getFontSize() == f2.getFontSize() &&
				f1.isFontBold() == f2.isFontBold() &&
				f1.isFontItalic() == f2.isFontItalic() &&
				f1.isFontOutline() == f2.isFontOutline() &&
				f1.isFontShadow() == f2.isFontShadow() &&
				f1.isFontStrikeout() == f2.isFontStrikeout() &&
				f1.isFontUnderline() == f2.isFontUnderline());
	}

	/**
	 * @return Border code for the defined range's bottom border as one of
	 * eBorder... constants defined in this class.
	 */
	public short getBottomBorder() 
	{
		return bottomBorder;
	}

	/**
	 * @return RGB value of bottom border color
	 */
	public int getBottomBorderColor() 
	{
		return bottomBorderColor;
	}

	/**
	 * Loads the bottom and right sides from the current record, which applyRange positions at the
	 * (c2, r2) corner. An empty side falls back to the facing side of the next cell.
	 */
	void loadNeighborBorders() 
	{
		bottomBorder = (short)currentFormat.lineStyles.bottomStyle;
		bottomBorderColorIndex = currentFormat.lineStyles.bottomColor;

		rightBorder = (short)currentFormat.lineStyles.rightStyle;
		rightBorderColorIndex = currentFormat.lineStyles.rightColor;

		if ( bottomBorder == 0 && curCol < 1073741823)
		{
			CellFormat2 cf = getCellAt( curCol + 1, curRow);

			bottomBorder = (short)cf.lineStyles.topStyle;
			bottomBorderColorIndex = cf.lineStyles.topColor;
		}

		if ( rightBorder == 0 && curRow < 32767)
		{
			CellFormat2 cf = getCellAt( curCol, curRow + 1);

			rightBorder = (short)cf.lineStyles.leftStyle;
			rightBorderColorIndex = cf.lineStyles.leftColor;
		}
	}

	/**
	 * Takes every value from the current record and marks all of them defined; later cells can
	 * only clear flags through clearUnmatchedFlags.
	 */
	void loadFromCell() 
	{
		setAllDefined( true);
		
		TextStyle styles = null;

		if ( entry != null)
			styles = entry.getStyleList();

		setFontsFrom( currentFormat.font, styles);

		setAlignmentValues( currentFormat.alignment, currentFormat.indent,
				currentFormat.formatCode, currentFormat.useFont);

		mergeCells = currentFormat.wrap;

		setPatternAll( (short)currentFormat.patternIndex,
				currentFormat.foreColor, currentFormat.backColor);

		setValueFormatObject( currentFormat.border);

		setSampleValue( entry);

		FormulaHolder fill = currentFormat.fill;

		validationRule = fill.parsed;
		// ruleRow takes curCol and ruleCol takes curRow, the axis order used throughout this
		// class. getValidationRule passes them back to unparse as row and col.
		ruleRow = curCol;
		ruleCol = curRow;
		validationText = fill.text;
		hidden = currentFormat.hiddenFormula;
		locked = currentFormat.locked;
	}

	/**
	 * Used for a text selection inside one cell. All used and defined flags are cleared, then only
	 * the font values of characters startIdx..stopIdx are loaded.
	 */
	void loadFromCellAt( int startIdx, int stopIdx) 
	{
		setAllUsed( false);
		setAllDefined( false);
		setFontsRange( currentFormat.font, entry != null ?
			entry.getStyleList() : null, startIdx, stopIdx);
	}

	public void getCellFormats(
		int col,
		int row,
		int colMax,
		int rowMax,
		int col0,
		int row0,
		boolean first) 
	{
		applier.applyRange( col, row, colMax, rowMax, col0, row0, first);
	}

	/**
	 *  Read the cell formatting for cells in the specified range.
	 *
	 *  @param  fs  FormatSet to retrieve the CellFormat from.
	 */
	public void getCellFormats( FormatSet fs) 
	{
		applier.applyCellFormats( fs);
	}

	/**
	 *  Read the cell formatting for cells in the specified range.
	 *
	 *  @param  book  Book object to operate on.
	 *  @param  sheet  Index number starting with 0 for the first sheet in the Book
	 *  @param  column  Index of the first column in the range
	 *  @param  row  index of the first row in the range
	 *  @param  sheetMax  Index of the last sheet in the range
	 *  @param  columnMax  index of the last column in the range
	 *  @param  rowMax  index of the last row in the range
	 *  @throws  F1Exception  If invalid or non-existent index,row,column parameters are specified.
	 */
	public void getCellFormats(
		Book book,
		int sheet,
		int column,
		int row,
		int sheetMax,
		int columnMax,
		int rowMax)
		 throws F1Exception
	{
		applier.applyToBook(
			(BookImpl)book,
			sheet,
			column,
			row,
			sheetMax,
			columnMax,
			rowMax);
	}

	

	/**
	 *  Read the cell formatting for cells in the specified range.
	 *
	 *  @param  sheet  Sheet object to operate on.
	 *  @param  column  Index of the first column in the range
	 *  @param  row  index of the first row in the range
	 *  @param  columnMax  index of the last column in the range
	 *  @param  rowMax  index of the last row in the range
	 *  @throws  F1Exception  If invalid or non-existent index,row,column parameters are specified.
	 */
	public void getCellFormats(
		Sheet sheet,
		int column,
		int row,
		int columnMax,
		int rowMax)
		 throws F1Exception
	{
		applier.applyToSheet( (SheetImpl)sheet, column, row, columnMax, rowMax);
	}

	

	

	/**
	 * With force, the record is loaded as the first sample, borders included; otherwise it only
	 * narrows the defined flags.
	 */
	void setCell( CellFormat2 cf, boolean force) 
	{
		currentFormat = cf;

		if ( force)
		{
			loadFromCell();
			loadBorders();
			loadNeighborBorders();
		}
		else
		{
			clearUnmatchedFlags();
		}
	}

	/**
	 * @return associated this CellFormat object's locale information
	 */
	public Group getGroup() 
	{
		return book.getGroup();
	}

	/**
	 * @return Border code for the defined range's horizontal inside borders as one of
	 * eBorder... constants defined in this class.
	 */
	public short getHorizontalInsideBorder() 
	{
		return horizontalInsideBorder;
	}

	/**
	 * @return RGB value of horizontal inside border color
	 */
	public int getHorizontalInsideBorderColor() 
	{
		return horizontalInsideBorderColor;
	}

	/**
	 * @return Border code for the defined range's left border as one of
	 * eBorder... constants defined in this class.
	 */
	public short getLeftBorder() 
	{
		return leftBorder;
	}

	/**
	 * @return RGB value of left border color
	 */
	public int getLeftBorderColor() 
	{
		return leftBorderColor;
	}

	/**
	 *  @return the palette of the associated book
	 */
	public GridMetrics getPalette() 
	{
		return book.getPalette();
	}

	/**
	 * @return Border code for the defined range's right border as one of
	 * eBorder... constants defined in this class.
	 */
	public short getRightBorder() 
	{
		return rightBorder;
	}

	/**
	 * @return RGB value of right border color
	 */
	public int getRightBorderColor() 
	{
		return rightBorderColor;
	}

	/**
	 *  This method retrieves the text formatting positions of the string contained in 
	 *  the specified range. A position is the character index at which a formatting run begins.
	 *  
	 *  @param  fs A FormatSet specifying the cell range to get the cell formats from.
	 *	@param  row The row offset specifying the cells within the current range to get the positions from.
	 *  @return int[] An array of position numbers, or null if row is less than 0
	 */
	public static int[] getTextFormatPositions(
		FormatSet fs,
		int row) 
	{
		if ( row < 0)
		{
			return null;
		}

		fs.initIteration();

		BorderSet range = fs.regions;
		Sheet sh = range.sheetOptions.sheet;
		int savedStart = range.selStart;
		int savedEnd = range.selEnd;
		int startIndex;
		int endIndex;

		if ( range.isTextSelection( sh))
		{
			startIndex = range.selStart;
			endIndex = range.selEnd;
		}
		else
		{
			// Outside a text selection, positions are read only when the active sheet is the first
			// one in the set.
			if ( range.indexOf( sh) != 0)
			{
				return null;
			}

			startIndex = 0;
			endIndex = row;
		}

		int[] posIndices = new int[1];
		int[] oldIndices;
		CellFormat f1;
		CellFormat f2;

		// The selection is narrowed to one character at a time, so each new CellFormat(fs) reads
		// that character's font. The saved bounds are put back before returning.
		range.selEnd = startIndex; range.selStart = startIndex;

		f1 = new CellFormat( fs);
		posIndices[0] = startIndex;

		for ( int i = startIndex + 1; i <= endIndex; i++)
		{
			range.selEnd = i;	range.selStart = i;

			f2 = new CellFormat( fs);

			// A position is recorded where the font differs from the start of the current run.
			// Eight characters with 3 to 5 bold give [0, 3, 6].
			if ( !sameFont( f1, f2))
			{
				// save older copy of indices array
				oldIndices = posIndices;
				posIndices = new int[oldIndices.length + 1];

				// copy saved indices back into the new array
				for ( int j = 0; j < oldIndices.length; j++)
				{
					posIndices[j] = oldIndices[j];
				}
				// add the position to the end of the array
				posIndices[oldIndices.length] = i;

				f1 = f2;
			}
		}

		range.selStart = savedStart;
		range.selEnd = savedEnd;

		return posIndices;
	}

	/**
	 *  This method retrieves the text formats of the strings contained in
	 *  the specified range.
	 *
	 *  @param  fs A FormatSet specifying the cell range to get the cell formats from.
	 *	@param  row The row offset specifying the cells within the current range to get the positions from.
	 *  @return CellFormat[] An array of CellFormat objects, or null if row is less than 0
	 */
	public static CellFormat[] getTextFormats( FormatSet fs, int row) 
	{
		if ( row < 0)
		{
			return null;
		}

		fs.initIteration();

		BorderSet range = fs.regions;

		Sheet sh = range.sheetOptions.sheet;
		int savedStart = range.selStart;
		int savedEnd = range.selEnd;
		int startIndex;
		int endIndex;

		if ( range.isTextSelection( sh))
		{
			startIndex = range.selStart;
			endIndex = range.selEnd;
		}
		else
		{
			if ( range.indexOf( sh) != 0)
			{
				return null;
			}

			startIndex = 0;
			endIndex = row;
		}

		CellFormat[] formats = new CellFormat[1];
		CellFormat[] oldArray;
		CellFormat form;

		range.selEnd = startIndex; range.selStart = startIndex;

		formats[0] = new CellFormat( fs);

		for ( int i = startIndex + 1; i <= endIndex; i++)
		{
			range.selEnd = i;	range.selStart = i;

			form = new CellFormat( fs);

			// Each format is compared with the last one stored, so the result holds one format per
			// run, in the same order as getTextFormatPositions.
			if ( !sameFont( form, formats[formats.length - 1]))
			{
				// save older copy of formats array
				oldArray = formats;
				formats = new CellFormat[oldArray.length + 1];

				// copy older array of formats into new array
				for ( int j = 0; j < oldArray.length; j++)
				{
					formats[j] = oldArray[j];
				}
				// add on current cell format to end of array
				formats[oldArray.length] = form;
			}
		}

		range.selStart = savedStart;
		range.selEnd = savedEnd;

		return formats;
	}

	/**
	 * Returns the stored cell's own record, or the covering record when no cell is stored there.
	 * The border fallbacks read neighbours through this.
	 */
	CellFormat2 getCellAt( int col, int row) 
	{
		Cell e = sheet.getCell( col, row);

		if ( e != null)
			return e.format;
		else
			return sheet.getRangeAt( col, row, 1);
	}

	/**
	 * @return Border code for the defined range's top border as one of
	 * eBorder... constants defined in this class.
	 */
	public short getTopBorder() 
	{
		return topBorder;
	}

	/**
	 * @return RGB value of top border color
	 */
	public int getTopBorderColor() 
	{
		return topBorderColor;
	}

	/**
	 * Loads the top and left sides from the current record. An empty side falls back to the facing
	 * side of the previous cell, so a line drawn by that neighbour is read as this range's edge.
	 */
	void loadBorders() 
	{
		topBorder = (short)currentFormat.lineStyles.topStyle;
		topBorderColorIndex = currentFormat.lineStyles.topColor;

		leftBorder = (short)currentFormat.lineStyles.leftStyle;
		leftBorderColorIndex = currentFormat.lineStyles.leftColor;

		if ( topBorder == 0 && curCol > 0)
		{
			CellFormat2 cf = getCellAt( curCol - 1, curRow);

			topBorder = (short)cf.lineStyles.bottomStyle;
			topBorderColorIndex = cf.lineStyles.bottomColor;
		}

		if ( leftBorder == 0 && curRow > 0)
		{
			CellFormat2 cf = getCellAt( curCol, curRow - 1);

			leftBorder = (short)cf.lineStyles.rightStyle;
			leftBorderColorIndex = cf.lineStyles.rightColor;
		}

		verticalInsideBorder = 0;
		horizontalInsideBorder = 0;
		verticalInsideBorderColorIndex = 0;
		horizontalInsideBorderColorIndex = 0;

		// Inside lines exist only when the range spans more than one index on that axis. For a
		// single index they stay 0 and undefined, and clearUnmatchedFlags never compares them.
		horizontalInsideBorderDefined = ( startMaxCol > startMinCol);

		if ( horizontalInsideBorderDefined)
		{
			// An inside line is read from the bottom side of the first cell, the side applyCell
			// writes it to.
			horizontalInsideBorder = (short)currentFormat.lineStyles.bottomStyle;
			horizontalInsideBorderColorIndex = currentFormat.lineStyles.bottomColor;
		}

		verticalInsideBorderDefined = ( startMaxRow > startMinRow);

		if ( verticalInsideBorderDefined)
		{
			verticalInsideBorder = (short)currentFormat.lineStyles.rightStyle;
			verticalInsideBorderColorIndex = currentFormat.lineStyles.rightColor;
		}
	}

	/**
	 * @return Validation rules for cells.
	 */
	public String getValidationRule()
	{
		if (validationRule == null)
		{
			return null;
		}

		// The rule is unparsed at ruleRow and ruleCol, the position it was parsed or loaded at.
		BookImpl b = book;
		SheetView rule = validationRule;
		int row = ruleRow;
		int col = ruleCol;
		// non-local formula syntax
		FormatInfo fmt = getGroup().getFormatInfo( 536870912);

		if (rule != null)
		{
			return b.cache.getCalcEngine().unparse(rule, b, null, row, col, fmt).toString();
		}
		return null;
	}

	/**
	 * @return Validation rules for cells formatted for this Book object's locale.
	 */
	public String getValidationRuleLocal()
	{
		if (validationRule == null)
		{
			return null;
		}

		BookImpl b = book;
		SheetView rule = validationRule;
		int row = ruleRow;
		int col = ruleCol;
		FormatInfo fmt = getGroup().getFormatInfo();

		if (rule != null)
		{
			return b.cache.getCalcEngine().unparse(rule, b, null, row, col, fmt).toString();
		}
		return null;
	}

	/**
	 * @return the validationText
	 */
	public String getValidationText()
	{
		return validationText;
	}

	/**
	 * @return Border code for the defined range's vertical inside borders as one of
	 * eBorder... constants defined in this class.
	 */
	public short getVerticalInsideBorder() 
	{
		return verticalInsideBorder;
	}

	/**
	 * @return RGB value of vertical inside border color
	 */
	public int getVerticalInsideBorderColor() 
	{
		return verticalInsideBorderColor;
	}

	/**
	 *  Set instance variables based on indices relative to the cell's associated book object
	 */
	public void indexes2Values() 
	{
		super.indexes2Values();
		// Runs after reading, so the RGB getters match the palette indices gathered.
		topBorderColor = toRgb( topBorderColorIndex);
		leftBorderColor = toRgb( leftBorderColorIndex);
		bottomBorderColor = toRgb( bottomBorderColorIndex);
		rightBorderColor = toRgb( rightBorderColorIndex);
		verticalInsideBorderColor = toRgb( verticalInsideBorderColorIndex);
		horizontalInsideBorderColor = toRgb( horizontalInsideBorderColorIndex);
	}

	/**
	 *  call super.init and reset the change flags of this class
	 */
	public void init() 
	{
		super.init();
		miscChanged = false;
		bordersChanged = false;
		validationChanged = false;
	}

	/**
	 * @return hidden state for defined range
	 */
	public boolean isHidden() 
	{
		return hidden;
	}

	/**
	 * @return locked state for defined range
	 */
	public boolean isLocked() 
	{
		return locked;
	}

	/**
	 * @return MergeCells state of defined range
	 */
	public boolean isMergeCells() 
	{
		return mergeCells;
	}

	/**
	 * Test a specific formatting property for the defined range as to whether
	 * or not all properties within the range have the characteristic identified
	 * by the property.
	 * <p>
	 * Can be used with following constants from this class: eMergeCells, eTopBorder, eLeftBorder,
	 * eBottomBorder, eRightBorder, eVerticalInsideBorder, eHorizontalInsideBorder, eTopBorderColor,
	 * eLeftBorderColor, eBottomBorderColor, eRightBorderColor, eVerticalInsideBorderColor,
	 * eHorizontalInsideBorderColor, eHidden, eLocked, eValidationRule, eValidationText.
	 * <p>
	 * Can also be used with all other constants set in the CellFormat2 class.
	 *
	 * @param  which  Property to test.
	 * @return true if the range's properties do not all have the
	 *         characteristic of that property, false otherwise.
	 */
	public boolean isUndefined( short which) throws F1Exception
	{
		boolean b = false;

		switch ( which)
		{
			case eMergeCells:
				b = mergeCellsDefined;

				break;

			case eTopBorder:
				b = topBorderDefined;

				break;

			case eLeftBorder:
				b = leftBorderDefined;

				break;

			case eBottomBorder:
				b = bottomBorderDefined;

				break;

			case eRightBorder:
				b = rightBorderDefined;

				break;

			case eVerticalInsideBorder:
				b = verticalInsideBorderDefined;

				break;

			case eHorizontalInsideBorder:
				b = horizontalInsideBorderDefined;

				break;

			case eTopBorderColor:
				b = topBorderColorDefined;

				break;

			case eLeftBorderColor:
				b = leftBorderColorDefined;

				break;

			case eBottomBorderColor:
				b = bottomBorderColorDefined;

				break;

			case eRightBorderColor:
				b = rightBorderColorDefined;

				break;

			case eVerticalInsideBorderColor:
				b = verticalInsideBorderColorDefined;

				break;

			case eHorizontalInsideBorderColor:
				b = horizontalInsideBorderColorDefined;

				break;

			case eHidden:
				b = hiddenDefined;

				break;

			case eLocked:
				b = lockedDefined;

				break;
			case eValidationRule:
				b = validationRuleDefined;

				break;
			case eValidationText:
				b = validationTextDefined;

				break;

			// Ids not handled here go to CellFormat2. The ids in this class must differ from its
			// ids, or they would hide them.
			default:
				return super.isUndefined(which);
		}

		// The stored flags mean defined, so the answer is their inverse.
		return ( ( b) ? false : true);
	}

	/**
	 * Only vertical alignment codes 0 to 2 are accepted.
	 */
	protected boolean isValidVertical( short align) 
	{
		return ( (align < 0 || align > 2) ? false
			: true);
	}

	/**
	 *  Set all ...Defined flags in this and the super-class
	 *  to defined value
	 */
	public void setAllDefined( boolean defined) 
	{
		super.setAllDefined( defined);
		mergeCellsDefined = rightBorderDefined = bottomBorderDefined = leftBorderDefined
				= topBorderDefined = validationTextDefined = validationRuleDefined
				= rightBorderColorDefined = bottomBorderColorDefined = leftBorderColorDefined
				= topBorderColorDefined = horizontalInsideBorderDefined = verticalInsideBorderDefined
				= lockedDefined = hiddenDefined
				= horizontalInsideBorderColorDefined = verticalInsideBorderColorDefined = defined;
	}

	/**
	 * @param  bottomBorder one of eBorder... constants defined in this class.
	 * @throws  F1Exception if invalid border code passed
	 */
	public void setBottomBorder( short bottomBorder) throws F1Exception
	{
		// Only codes 0 to eBorderLast (13) are accepted. On a bad code F1Exception(2) is thrown
		// before any field or flag changes; the other border setters follow the same rule.
		if ( bottomBorder >= eBorderNone && bottomBorder <= eBorderLast)
			this.bottomBorder = bottomBorder;
		else
			throw new F1Exception( (short) 2);

		bordersChanged = true;
		bottomBorderDefined = true;
	}

	/**
	 * @param  bottomBorderColor RGB value assigned to the bottom border
	 */
	public void setBottomBorderColor( int bottomBorderColor)
		 throws F1Exception
	{
		// Any int is taken as RGB; values2Indexes maps it to a palette index.
		this.bottomBorderColor = bottomBorderColor;
		bordersChanged = true;
		bottomBorderColorDefined = true;
	}

	/**
	 * Apply the properties using a FormatSet. Border changes for inner borders may
	 * not be applied to outer borders of the desired range.
	 */
	public void setCellFormats( FormatSet cellFormats) throws F1Exception
	{
		applier.setFromCells( cellFormats);
	}

	/**
	 * Apply the properties as specified by this CellFormat object to the range of
	 * cells defined by the sheet, column, row and maximum coordinates of the Book object.
	 * @param  book  Book object to operate upon.
	 * @param  sheet  Index number starting with 0 for the first sheet in the Book
	 * @param  column  Index of the first column in the range
	 * @param  row  index of the first row in the range
	 * @param  sheetMax  Index of the last sheet in the range
	 * @param  colMax  index of the last column in the range
	 * @param  rowMax  index of the last row in the range
	 * @throws  F1Exception  If invalid or non-existent index,row,column parameters are specified.
	 */
	public void setCellFormats(
		Book book,
		int sheet,
		int column,
		int row,
		int sheetMax,
		int colMax,
		int rowMax)
		 throws F1Exception
	{
		applier.setToBook(
			(BookImpl)book,
			sheet,
			column,
			row,
			sheetMax,
			colMax,
			rowMax);
	}

	/**
	 * Apply the properties to a range of a sheet. Border changes for inner borders may
	 * not be applied to outer borders of the desired range.
	 *
	 * @param  sheet  Sheet object to operate upon.
	 * @param  column  Index of the first column in the range
	 * @param  row  index of the first row in the range
	 * @param  colMax  index of the last column in the range
	 * @param  rowMax  index of the last row in the range
	 * @throws  F1Exception  If invalid or non-existent index,row,column parameters are specified.
	 */
	public void setCellFormats(
		Sheet sheet,
		int column,
		int row,
		int colMax,
		int rowMax)
		 throws F1Exception
	{
		applier.setToSheet( (SheetImpl)sheet, column, row, colMax, rowMax);
	}

	void setRow( int row) 
	{
		curRow = row;

		if ( mergeRanges != null)
		{
			CellColumn merRanges = mergeRanges;

			// A stored cell brings its own record. Otherwise entry becomes null and the covering
			// record comes from getRangeAt.
			if ( (entry = (row < merRanges.size ? merRanges.cells[row] : null)) != null)
			{
				currentFormat = entry.format;

				return;
			}
		}
		else
		{
			entry = null;
		}

		currentFormat = sheet.getRangeAt( curCol, row, 0);
	}

	/**
	 * @param  hidden If true, cannot see hidden formula
	 */
	public void setHidden( boolean hidden) 
	{
		this.hidden = hidden;
		
		miscChanged = true;
		hiddenDefined = true;
	}

	/**
	 * @param  horizontalInsideBorder one of eBorder... constants defined in this class.
	 * @throws  F1Exception if invalid border code passed
	 */
	public void setHorizontalInsideBorder( short horizontalInsideBorder)
		 throws F1Exception
	{
		if ( horizontalInsideBorder >= eBorderNone && horizontalInsideBorder <= eBorderLast)
			this.horizontalInsideBorder = horizontalInsideBorder;
		else
			throw new F1Exception( (short) 2);

		bordersChanged = true;
		horizontalInsideBorderDefined = true;
	}

	/**
	 * @param  horizontalInsideBorderColor RGB value assigned to the horizontal inside border
	 */
	public void setHorizontalInsideBorderColor( int horizontalInsideBorderColor) 
	{
		this.horizontalInsideBorderColor = horizontalInsideBorderColor;

		bordersChanged = true;
		horizontalInsideBorderColorDefined = true;
	}

	/**
	 * @param  leftBorder one of eBorder... constants defined in this class.
	 * @throws  F1Exception if invalid border code passed
	 */
	public void setLeftBorder( short leftBorder) throws F1Exception
	{
		if ( leftBorder >= eBorderNone && leftBorder <= eBorderLast)
			this.leftBorder = leftBorder;
		else
			throw new F1Exception( (short) 2);

		bordersChanged = true;
		leftBorderDefined = true;
	}

	/**
	 * @param  leftBorderColor RGB value assigned to the left border
	 */
	public void setLeftBorderColor( int leftBorderColor) 
	{
		this.leftBorderColor = leftBorderColor;
		bordersChanged = true;
		leftBorderColorDefined = true;
	}

	/**
	 * @param  locked If true, cannot change contents of cell
	 */
	public void setLocked( boolean locked) 
	{
		this.locked = locked;

		miscChanged = true;
		lockedDefined = true;
	}

	/**
	 * @param  mergeCells If true, cell range will be fully merged.
	 */
	public void setMergeCells( boolean mergeCells) 
	{
		this.mergeCells = mergeCells;

		// Merge belongs to the alignment group: applyCell writes it, and checkAndApplyRange checks
		// merges, only when alignment is used.
		mergeCellsDefined = true;
		setAlignmentDefined( true);
	}

	/**
	 * Advances curCol to the next index that needs checking and returns false on reaching
	 * startMaxCol, which applyRange leaves to endUpdate. When the current index holds no stored
	 * cells in the span, the info at curCol - 1 is marked border-dirty first.
	 */
	boolean nextCell() 
	{
		if ( mergeRanges == null ||
			!mergeRanges.hasIndex( startMinRow, startMaxRow))
		{
			RowInfo ci = sheet.getRowInfo( curCol - 1);
			ci.format.setBorderDirty();
		}

		scan:
		while ( true)
		{
			if ( ++curCol >= startMaxCol)
			{
				return false;
			}

			setColumn( curCol);

			if ( mergeRanges != null &&
				mergeRanges.hasIndex( startMinRow, startMaxRow))
			{
				return true;
			}

			RowInfo ci = sheet.getRowInfo( curCol);

			// An info not yet marked dirty has not been visited, so this index is checked.
			if ( !ci.format.borderDirty)
			{
				return true;
			}

			// skip the run covered by this info, stopping early at stored cells in range
			int rowMax = ci.rowNumber;

			// The skip ends at the run's last index or at startMaxCol - 1, whichever comes first.
			if ( rowMax > startMaxCol - 1)
				rowMax = startMaxCol - 1;

			int rowCount = sheet.getRowCount();

			do
			{
				if ( curCol >= rowMax)
					continue scan;

				// Past the sheet's stored count there are no stored cells, so the skip jumps to
				// the run end.
				if ( ++curCol >= rowCount)
				{
					curCol = rowMax;

					continue scan;
				}

				mergeRanges = sheet.rows[curCol];
			}
			while ( mergeRanges == null ||
				!mergeRanges.hasIndex( startMinRow, startMaxRow));

			return true;
		}
	}

	/**
	 * @param  rightBorder one of eBorder... constants defined in this class.
	 * @throws  F1Exception if invalid border code passed
	 */
	public void setRightBorder( short rightBorder) throws F1Exception
	{
		if ( rightBorder >= eBorderNone && rightBorder <= eBorderLast)
			this.rightBorder = rightBorder;
		else
			throw new F1Exception( (short) 2);

		bordersChanged = true;
		rightBorderDefined = true;
	}

	/**
	 * @param  rightBorderColor RGB value assigned to the right border
	 */
	public void setRightBorderColor( int rightBorderColor)
		 throws F1Exception
	{
		this.rightBorderColor = rightBorderColor;
		bordersChanged = true;
		rightBorderColorDefined = true;
	}

	void setColumn( int col) 
	{
		SheetImpl sh = sheet;
		curCol = col;
		// Indices past the sheet's stored count have no stored cells.
		mergeRanges = col < ((ObjArrayList)sh).size ? sh.rows[col]
				: null;
	}

	public void setSheet( SheetImpl sh) 
	{
		sheet = sh;
		book = sh.book;
	}

	/**
	 * @param  topBorder one of eBorder... constants defined in this class.
	 * @throws  F1Exception if invalid border code passed
	 */
	public void setTopBorder( short topBorder) throws F1Exception
	{
		if ( topBorder >= eBorderNone && topBorder <= eBorderLast)
			this.topBorder = topBorder;
		else
			throw new F1Exception( (short) 2);

		bordersChanged = true;
		topBorderDefined = true;
	}

	/**
	 * @param  topBorderColor RGB value assigned to the top border
	 */
	public void setTopBorderColor( int topBorderColor) throws F1Exception
	{
		this.topBorderColor = topBorderColor;

		bordersChanged = true;
		topBorderColorDefined = true;
	}

	/**
	 * Clear a formatting property for a range, thus indicating that not all
	 * properties within the range have the characteristic identified by the
	 * property.
	 * <p>
	 * Can be used with following constants from this class: eMergeCells, eTopBorder, eLeftBorder,
	 * eBottomBorder, eRightBorder, eVerticalInsideBorder, eHorizontalInsideBorder, eTopBorderColor,
	 * eLeftBorderColor, eBottomBorderColor, eRightBorderColor, eVerticalInsideBorderColor,
	 * eHorizontalInsideBorderColor, eHidden, eLocked, eValidationRule, eValidationText.
	 * <p>
	 * Can be used also with all other constants set in the CellFormat2 class.
	 *
	 * @param  which Property to clear/set as undefined
	 * @param  undefined If true, property as represented by the parameter which is not
	 *                                defined, otherwise it is
	 * @throws  F1Exception if unknown property specified
	 */
	public void setUndefined( short which, boolean undefined)
		 throws F1Exception
	{
		boolean defined = !undefined;

		switch ( which)
		{
			case eMergeCells:
				mergeCellsDefined = defined;

				break;

			case eTopBorder:
				topBorderDefined = defined;

				break;

			case eLeftBorder:
				leftBorderDefined = defined;

				break;

			case eBottomBorder:
				bottomBorderDefined = defined;

				break;

			case eRightBorder:
				rightBorderDefined = defined;

				break;

			case eVerticalInsideBorder:
				verticalInsideBorderDefined = defined;

				break;

			case eHorizontalInsideBorder:
				horizontalInsideBorderDefined = defined;

				break;

			case eTopBorderColor:
				topBorderColorDefined = defined;

				break;

			case eLeftBorderColor:
				leftBorderColorDefined = defined;

				break;

			case eBottomBorderColor:
				bottomBorderColorDefined = defined;

				break;

			case eRightBorderColor:
				rightBorderColorDefined = defined;

				break;

			case eVerticalInsideBorderColor:
				verticalInsideBorderColorDefined = defined;

				break;

			case eHorizontalInsideBorderColor:
				horizontalInsideBorderColorDefined = defined;

				break;

			case eHidden:
				hiddenDefined = defined;

				break;

			case eLocked:
				lockedDefined = defined;

				break;

			case eValidationRule:
				validationRuleDefined = defined;

				break;

			case eValidationText:
				validationTextDefined = defined;

				break;

			default:
				super.setUndefined(which, undefined);
		}
	}

	/**
	 * @param  rule Validation rules by Cells.
	 * @throws  F1Exception
	 */
	public void setValidationRule( Book book, String rule, int row, int col)
		 throws F1Exception
	{
		BookImpl b = (BookImpl)book;
		// non-local formula syntax
		FormatInfo fmt = book.getGroup().getFormatInfo( 536870912);

		// A null rule clears it. The row and col given are the position the rule is parsed at and
		// later unparsed at.
		validationRule = (rule != null) ? b.cache.getCalcEngine().parse(rule, b, null, row,
			col, 1, fmt)
			: null;
		ruleRow = row;
		ruleCol = col;

		validationChanged = true;
		validationRuleDefined = true;
	}

	/**
	 * @param  rule Validation rules for cells formatted for this Book's locale.
	 * @throws  F1Exception
	 */
	public void setValidationRuleLocal( Book book, String rule, int row, int col) 
		throws F1Exception
	{
		BookImpl b = (BookImpl)book;
		FormatInfo fmt = book.getGroup().getFormatInfo();

		validationRule = (rule != null) ? b.cache.getCalcEngine().parse(rule, b, null, row,
			col, 1, fmt)
			: null;
		ruleRow = row;
		ruleCol = col;

		validationChanged = true;
		validationRuleDefined = true;
	}

	/**
	 * @param  text Validation text to set.
	 */
	public void setValidationText( String text) 
	{
		validationText = text;

		validationChanged = true;
		validationTextDefined = true;
	}

	/**
	 * @param  verticalInsideBorder one of eBorder... constants defined in this class.
	 * @throws  F1Exception if invalid border code passed
	 */
	public void setVerticalInsideBorder( short verticalInsideBorder)
		 throws F1Exception
	{
		if ( verticalInsideBorder >= eBorderNone
			&& verticalInsideBorder <= eBorderLast)
			this.verticalInsideBorder = verticalInsideBorder;
		else
			throw new F1Exception( (short) 2);

		bordersChanged = true;
		verticalInsideBorderDefined = true;
	}

	/**
	 * @param  verticalInsideBorderColor RGB value assigned to the vertical inside border
	 */
	public void setVerticalInsideBorderColor(
		int verticalInsideBorderColor)
		 throws F1Exception
	{
		this.verticalInsideBorderColor = verticalInsideBorderColor;

		bordersChanged = true;
		verticalInsideBorderColorDefined = true;
	}

	SheetImpl sheet;
	BookImpl book;
	int startCol;
	int startRow;
	int startMinCol;
	int startMinRow;
	int startMaxCol;
	int startMaxRow;
	/**
	 * curCol is the axis of top and bottom borders, bounded by 1073741823; curRow is the axis of
	 * left and right borders, bounded by 32767.
	 */
	int curCol;
	int curRow;
	/**
	 * Stored cells of index curCol, or null when none are stored.
	 */
	CellColumn mergeRanges;
	/**
	 * Stored cell at the current position, or null when the record comes from a covering range.
	 */
	Cell entry;
	CellFormat2 currentFormat;

	/**
	 * Scratch objects for interning, dropped once a table keeps them as new entries.
	 */
	Font2 tempStyle;
	FormulaHolder tempBorderStyle;
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return super.toString();
	}
		
	/**
	 * Marks all formats, including borders, validation and protection, as used.
	 */
	public void useAllFormats()
	{
		super.useAllFormats();
		miscChanged = true;
		bordersChanged = true;
		validationChanged = true;
	}
	
	/**
	 *  Create indexes relative to the cell's associated book object, based on the instance
	 *  fields.
	 *  @throws F1Exception if any of the values are invalid
	 */
	public void values2Indexes() throws F1Exception
	{
		super.values2Indexes();

		// needsApply is passed on when formats are applied, so it must be computed before the
		// index mapping below.
		needsApply = isFontUsed() || isAlignmentUsed() || miscChanged && hiddenDefined;
		// Border colours become palette indices, which applyCell writes into the record as bytes.
		topBorderColorIndex = paletteIndexOf(topBorderColor, 0);
		leftBorderColorIndex = paletteIndexOf(leftBorderColor, 0);
		bottomBorderColorIndex = paletteIndexOf(bottomBorderColor, 0);
		rightBorderColorIndex = paletteIndexOf(rightBorderColor, 0);
		verticalInsideBorderColorIndex = paletteIndexOf(verticalInsideBorderColor, 0);
		horizontalInsideBorderColorIndex =
			paletteIndexOf(horizontalInsideBorderColor, 0);

		// The font and style tables are readied only when applyCell may intern into them.
		if ( isFontUsed())
			book.fonts.markAllDeleted();

		if ( validationChanged)
			book.styles.markAllDeleted();

		// Id 16 is the value format; it is swapped for the book's matching shared entry.
		if ( isDefined( (short) 16))
		{
			setValueFormatRaw( (CellStyle)book.numberFormats.getEntry(
				getValueFormatObject()));
		}
	}
	
	/**
	 * @param  fs FormatSet to test.
	 * @return true if merging is requested and a cell other than the top-left one
	 *  of a range in the given format set holds data */
	public boolean wouldMergedCellsLoseData( FormatSet fs) 
	{
		// Only a merge that will actually be applied can lose data.
		if ( !isAlignmentUsed() || !mergeCellsDefined || !mergeCells)
			return false;

		fs.initIteration();

		while ( fs.nextSheet())
		{
			for ( int i = 0; i < fs.regions.size(); i++)
			{
				CellRange range = fs.regions.endUpdate( i);
				CellRangeIterator iter = new CellRangeIterator( fs.sheet,
						range.firstCol, range.firstRow, range.lastCol, range.lastRow);

				if ( iter.reset())
				{
					do
					{
						FormatSample smp = (FormatSample)iter.cell;
						// Type 0 is an empty cell.
						boolean isNotEmpty = ( smp.type != 0);

						if ( isNotEmpty &&
							(iter.row != range.firstCol || 
								iter.col != range.firstRow))
						{
							return true;
						}
					}
					while ( iter.nextCell());
				}
				
			}
			
		}

		return false;
	}

	FormatMapper applier = new FormatMapper()
	{

		void applyCell( CellFormat2 to) throws F1Exception 
		{
			// Clear-only mode is used by checkAndApplyRange for the strips just outside the range.
			// Only the sides named in clearFlags are zeroed; fonts, alignment, validation and
			// protection are left alone.
			if ( clearFlags != 0) 
			{
				// 1 = top, 2 = left, 4 = bottom, 8 = right
				if ((clearFlags & 1) != 0) 
				{
					to.lineStyles.topStyle = 0;
				}

				if ( ( clearFlags & 2) != 0) 
				{
					to.lineStyles.leftStyle = 0;
				}

				if ( ( clearFlags & 4) != 0) 
				{
					to.lineStyles.bottomStyle = 0;
				}

				if ( ( clearFlags & 8) != 0) 
				{
					to.lineStyles.rightStyle = 0;
				}

				return;
			}

			if (isFontUsed())
			{
				// Interns the merged font and stores the shared table entry in the record.
				to.setFont( applyStyle( to.font));

				to.borderSet = true;

				if ( currentEntry != null)
				{
					TextStyle styles = currentEntry.getStyleList();

					if (styles != null) 
					{
						TextStyle newStyles = null;

						// Rich-text runs are rewritten copy-on-write: a new TextStyle is made only
						// when some run's font actually changes, and the cell's list is replaced
						// once at the end.
						for ( int i = styles.size(); i-- > 0;)
						{
							Font2 fontOld = styles.getFont( i);
							Font2 fontNew = applyStyle( fontOld);

							if (fontNew != fontOld) 
							{
								if (newStyles == null) 
								{
									newStyles = new TextStyle();
									newStyles.copyFrom( styles);
								}

								newStyles.setFont( i, fontNew);
							}
						}
						if (newStyles != null) 
						{
							newStyles.mergeDuplicates();
							currentEntry.setStyle( newStyles);
						}
					}
				}
			}

			if ( isAlignmentUsed()) 
			{
				// Alignment ids 9 to 12 go to record fields of other names: indent takes vertical
				// alignment, useFont takes word wrap and formatCode takes orientation.
				if ( isDefined( (short) 9)) 
				{
					to.alignment = getHorizontalAlignment();
				}

				if ( isDefined( (short) 10)) 
				{
					to.indent = getVerticalAlignment();
				}

				if ( isDefined( (short) 11)) 
				{
					to.useFont = isWordWrap();
				}

				if ( isDefined( (short) 12)) 
				{
					to.formatCode = getOrientation();
				}

				if ( mergeCellsDefined) 
				{
					to.wrap = mergeCells;
				}

				to.alignSet = true;
			}

			if (isPatternUsed()) 
			{
				if ( isDefined( (short) 13)) 
				{
					to.patternIndex = (byte)getPattern();
				}

				if ( isDefined( (short) 14)) 
				{
					to.foreColor = (byte)getPatternFGIndex();
				}

				if ( isDefined( (short) 15)) 
				{
					to.backColor = (byte)getPatternBGIndex();
				}

				to.colorSet = true;
			}

			if ( isValueFormatUsed()) 
			{
				if ( isDefined( (short) 16)) 
				{
					to.border = getValueFormatObject();
				}

				to.fontSet = true;
			}

			if ( validationChanged) 
			{
				FormulaHolder fill = to.fill;

				if ( !fill.hasIndex()) 
				{
					if ( tempBorderStyle == null) 
					{
						tempBorderStyle = new FormulaHolder();
					}

					// Defined parts come from this format, the rest from the cell's current rule
					// and text.
					tempBorderStyle.parsed =
						validationRuleDefined ? validationRule : fill.parsed;
					tempBorderStyle.text =
						validationTextDefined ? validationText : fill.text;

					// The count is taken before intern so a new entry can be told from an existing
					// one. With 7 styles, a returned 7 means tempBorderStyle itself was added.
					int oldCount = book.getStyleCount();
					int newIndex = book.styles.indexOrAdd( tempBorderStyle);						
					fill.setState( newIndex);

					// a newly added entry now belongs to the table
					if ( newIndex >= oldCount) 
					{
						tempBorderStyle = null;
					}
				}

				// The record ends up pointing at the shared table entry, not at a holder of its
				// own.
				to.fill = book.getStyleAt(fill.getState());
			}

			if ( bordersChanged) 
			{
				// The first index of currentRange on the currentCol axis takes the top border.
				// Later indices lose their own top when an inside line is set, because that line
				// is written as the bottom of the cell before.
				if ( currentCol == ((CellRange)currentRange).firstCol) 
				{
					if ( topBorderDefined) 
					{
						to.lineStyles.topStyle =
							(byte)topBorder;
					}

					if ( topBorderColorDefined)
					{
						to.lineStyles.topColor =
							(byte)topBorderColorIndex;
					}
				}
				else if ( horizontalInsideBorderDefined) 
				{
					to.lineStyles.topStyle = 0;
				}

				// Every index before lastCol takes the horizontal inside line as its bottom; the
				// last one takes the bottom border.
				if ( currentCol < ((CellRange)currentRange).lastCol) 
				{
					if ( horizontalInsideBorderDefined) 
					{
						to.lineStyles.bottomStyle =
							(byte)horizontalInsideBorder;
					}

					if ( horizontalInsideBorderColorDefined) 
					{
						to.lineStyles.bottomColor =
							(byte)horizontalInsideBorderColorIndex;
					}
				}
				else 
				{
					if ( bottomBorderDefined) 
					{
						to.lineStyles.bottomStyle =
							(byte)bottomBorder;
					}

					if ( bottomBorderColorDefined) 
					{
						to.lineStyles.bottomColor =
							(byte)bottomBorderColorIndex;
					}
				}

				// The same rule applies on the currentRow axis to left, right and the vertical
				// inside line.
				if ( currentRow == ((CellRange)currentRange).firstRow) 
				{
					if ( leftBorderDefined) 
					{
						to.lineStyles.leftStyle =
							(byte)leftBorder;
					}

					if ( leftBorderColorDefined) 
					{
						to.lineStyles.leftColor =
							(byte)leftBorderColorIndex;
					}
				}
				else if ( verticalInsideBorderDefined) 
				{
					to.lineStyles.leftStyle = 0;
				}

				if ( currentRow < ((CellRange)currentRange).lastRow) 
				{
					if ( verticalInsideBorderDefined) 
					{
						to.lineStyles.rightStyle =
							(byte)verticalInsideBorder;
					}

					if ( verticalInsideBorderColorDefined) 
					{
						to.lineStyles.rightColor =
							(byte)verticalInsideBorderColorIndex;
					}
				}
				else 
				{
					if ( rightBorderDefined) 
					{
						to.lineStyles.rightStyle =
							(byte)rightBorder;
					}

					if ( rightBorderColorDefined) 
					{
						to.lineStyles.rightColor =
							(byte)rightBorderColorIndex;
					}
				}

				to.patternSet = true;
			}

			if ( miscChanged) 
			{
				if ( hiddenDefined) 
				{
					to.hiddenFormula = hidden;
				}

				if ( lockedDefined) 
				{
					to.locked = locked;
				}

				to.protectionSet = true;
			}
		}

		// Reads the formatting of one rectangle, c1..c2 by r1..r2. With setFlag, values are first
		// loaded from the active cell (differentCol, differentRow), top and left borders from the
		// (c1, r1) corner, and bottom and right from (c2, r2). Every cell after that only narrows
		// the defined flags.
		void applyRange(
			int c1,
			int r1,
			int c2,
			int r2,
			int differentCol,
			int differentRow,
			boolean setFlag) 
		{
			book.prepareAllViews();

			startMinCol = c1;
			startMinRow = r1;

			startMaxCol = c2;
			startMaxRow = r2;

			startCol = differentCol;
			startRow = differentRow;

			if ( setFlag)
			{
				setColumn( differentCol);
				setRow( differentRow);
				CellFormat.this.loadFromCell();
				setColumn( c1);
				setRow( r1);
				CellFormat.this.loadBorders();
				setColumn( c2);
				setRow( r2);
				CellFormat.this.loadNeighborBorders();
			}

			endUpdate( c1);

			// For c1 = 3 and c2 = 5, index 3 is checked above, 4 in this loop and 5 by
			// endUpdate(c2). With c1 = c2, curCol ends at c2 + 1, so the single index is checked
			// only once.
			if ( ++curCol < c2) 
			{
				setColumn( curCol);

				if ( r2 > r1) 
				{
					while ( true) 
					{
						curRow = r1;

						{
							int rowMax = mergeRanges != null ? ((ObjArrayList)mergeRanges).size - 1 : r1 - 1;

							if ( rowMax > r2) 
							{
								rowMax = r2;
							}

							while ( true) 
							{
								if ( curRow > rowMax) 
								{
									// past the stored cells: step over runs sharing one info
									while ( true) 
									{
										setRow( curRow);

										if ( curRow == r2) 
										{
											clearUnmatchedFlags();

											break;
										}

										// fontDirty marks a shared record that has already been
										// compared, so each one is compared only once.
										if ( !currentFormat.fontDirty) 
										{
											clearUnmatchedFlags();
											currentFormat.setFontDirty();
										}

										RowInfo ci = sheet.getColInfo( curRow);
										// Jumps to the index after the run that shares this info,
										// capped at r2 so the last index is always compared.
										curRow = ci.rowNumber + 1;

										if ( curRow > r2) 
										{
											curRow = r2;
										}
									}

									break;
								}

								setRow( curRow);

								if ( curRow == r2) 
								{
									clearUnmatchedFlags();

									break;
								}

								if ( !currentFormat.fontDirty) 
								{
									clearUnmatchedFlags();
									currentFormat.setFontDirty();
								}

								curRow++;
							}
						}

						if ( !nextCell()) 
						{
							break;
						}
					}
				}
				else 
				{
					do 
					{
						setRow( r1);
						clearUnmatchedFlags();
					}
					while ( nextCell());
				}
			}

			if ( curCol == c2) 
			{
				endUpdate( c2);
			}

			if ( mergeCellsDefined && mergeCells) 
			{
				// The merge flag stays defined only when the first range read is exactly one
				// existing merged range; any later range clears it.
				if ( setFlag)
				{
					CellRange mr = sheet.findMergedRange( c1, r1);

					if ( mr == null || mr.firstCol != c1 ||
						mr.firstRow != r1 ||
						mr.lastCol != c2 ||
						mr.lastRow != r2) 
					{
						mergeCellsDefined = false;
					}

					return;
				}

				mergeCellsDefined = false;
			}
		}

		// Only the first range of the first sheet loads values. Every later range, and the row,
		// column and sheet records, only narrow the flags.
		void applyCellFormats( FormatSet cellFormats) 
		{
			cellFormats.initIteration();
			book = (BookImpl)cellFormats.book;
			CellFormat.this.init();
			book.releaseAllViews();

			BorderSet range = cellFormats.regions;

			startCol = range.primaryRow();
			startRow = range.primaryCol();

			Sheet sh = range.sheetOptions.sheet;

			if ( !range.isTextSelection( sh)) 
			{
				boolean setFlag = true;

				while ( cellFormats.nextSheet()) 
				{
					CellFormat.this.setSheet( cellFormats.sheet);

					for ( int i = 0; i < range.size(); i++)
					{
						CellRange cr = range.endUpdate( i);
						applyRange(
							cr.firstCol,
							cr.firstRow,
							cr.lastCol,
							cr.lastRow,
							startCol,
							startRow,
							setFlag);
						setFlag = false;
					}

					// The row, column and sheet records have no position, so the bounds are zeroed
					// before they are compared.
					curCol = 0;
					startMinCol = 0;
					startMaxCol = 0;
					curRow = 0;
					startMinRow = 0;
					startMaxRow = 0;
					entry = null;

					if ( range.isRowsChanged()) 
					{
						setCell( sheet.rowFormat, setFlag);
						setFlag = false;
					}

					if ( range.isColsChanged()) 
					{
						setCell( sheet.colFormat, setFlag);
						setFlag = false;
					}

					if ( range.isCellsChanged()) 
					{
						setCell( sheet.sheetFormat, setFlag);
						setFlag = false;
					}
				}
			}
			else 
			{
				// A text selection reads one cell, the active one, and only the fonts of the
				// selected characters.
				CellFormat.this.setSheet( (SheetImpl)sh);
				book.prepareAllViews();
				startMinCol = startMaxCol = startCol;
				startMinRow = startMaxRow = startRow;

				setColumn( startCol);
				setRow( startRow);

				loadFromCellAt( range.selStart, range.selEnd);
			}

			// Palette indices gathered while reading are turned into RGB values last.
			CellFormat.this.indexes2Values();
		}

		void applyToBook(
			Book b,
			int sheet,
			int column,
			int row,
			int sheetMax,
			int colMax,
			int rowMax) throws F1Exception
		{
			BookImpl book = (BookImpl)b;

			// Columns run 0 to 1073741823 and rows 0 to 32767, with each bound pair in order.
			// Anything else throws F1Exception(7) before any state changes.
			if ( column < 0 || colMax > 1073741823 ||
				row < 0 || rowMax > 32767 ||
				column > colMax || row > rowMax)
			{
				throw new F1Exception( (short) 7);
			}

			book.validateSheetRange( sheet, sheetMax);

			CellFormat.this.setSheet( book.sheets[sheet]);

			CellFormat.this.init();
			book.releaseAllViews();

			boolean setFlag = true;

			for ( int i = sheet; i <= sheetMax; i++) 
			{
				CellFormat.this.setSheet( book.sheets[i]);

				// Only the first sheet loads values; later sheets only narrow them.
				setFlag = ( i == sheet);
				applyRange(
					column,
					row,
					colMax,
					rowMax,
					column,
					row,
					setFlag);
			}

			CellFormat.this.indexes2Values();
		}

		void applyToSheet(
			SheetImpl s,
			int column,
			int row,
			int colMax,
			int rowMax) throws F1Exception
		{
			CellFormat.this.setSheet( s);

			if ( column < 0 || colMax > 1073741823 ||
				row < 0 || rowMax > 32767 ||
				column > colMax || row > rowMax)
			{
				throw new F1Exception( (short) 7);
			}

			CellFormat.this.init();
			book.releaseAllViews();

			applyRange( column, row, colMax, rowMax, column, row, true);
			CellFormat.this.indexes2Values();
		}

		// Returns the book's shared font for fnt with this format's font values laid over it. The
		// scratch tempStyle is reused until intern keeps it as a new entry. With 12 fonts, a
		// returned 12 means it was added and must not be touched again.
		Font2 applyStyle( Font2 fnt) 
		{
			if ( fnt.needsUpdate()) 
			{
				if ( tempStyle == null) 
				{
					tempStyle = new Font2();
				}

				tempStyle.copyFrom( fnt);
				CellFormat.this.copyFontTo( tempStyle);
								
				int oldCount = book.getFontCount();
				int newIndex = book.fonts.indexOrAdd( tempStyle);
				fnt.setIndex( newIndex);

				if ( newIndex >= oldCount) 
				{
					tempStyle.setIndex( newIndex);
					tempStyle = null;
				}
			}

			return book.getFontAt( fnt.getIndex());
		}

		void checkAndApplyRange(
			int c1,
			int r1,
			int c2,
			int r2) throws F1Exception
		{
			try 
			{
				// see if parameters would affect merged cells outside range

				if ( isAlignmentUsed() && mergeCellsDefined) 
				{
					// A merged range that overlaps the target without passing contains throws 53
					// before any cell is written.
					for ( int i = 0; i < sheet.getMergedRangeCount(); i++) 
					{
						CellRange cr = sheet.getMergedRange( i);

						if ( cr.overlaps( c1, r1, c2, r2)) 
						{
							if ( !cr.contains( c1, r1, c2, r2)) 
							{
								throw new F1Exception( (short) 53);
							}
						}
					}

					if ( mergeCells) 
					{
						CellRangeIterator iter = new CellRangeIterator( sheet, c1, r1, c2, r2);

						if ( iter.reset())
						{
							do 
							{
								SheetView smp = iter.cell.getSheetView();

								if ( smp != null && smp.isLocked())
								{
									int mergeC1 = smp.getFirstCol();
									int mergeR1 = smp.getFirstRow();
									int mergeC2 = smp.getLastCol();
									int mergeR2 = smp.getLastRow();

									if (mergeC2 >= c1 &&
										mergeC1 <= c2 &&
										mergeR2 >= r1 &&
										mergeR1 <= r2)
									{
										// A locked formula block that crosses the target's edge,
										// or one that starts at its top-left cell, stops the merge
										// with error 49.
										if (mergeC1 < c1 ||
											mergeC2 > c2 ||
											mergeR1 < r1 ||
											mergeR2 > r2 ||
											mergeC1 == c1 && mergeR1 == r1)
										{
											throw new F1Exception( (short) 49);
										}
									}
								}
							}
							while ( iter.nextCell());
						}
					}
				}

				// Border writing is active only for the main range; the neighbour strips below are
				// applied with it off.
				bordersActive = bordersChanged;

				startMinCol = c1;
				startMinRow = r1;
				startMaxCol = c2;
				startMaxRow = r2;
				
				applyToRange( sheet, c1, r1, c2, r2, needsApply);

				bordersActive = false;

				if ( bordersChanged) 
				{
					if ( c1 > 0 && topBorderDefined) 
					{
						// The top border is defined, so the strip at c1 - 1 has its bottom side
						// cleared (bit 4). Otherwise loadBorders, which falls back to that
						// neighbour's bottom when the top is 0, would read the old neighbour line
						// back as this range's top.
						clearFlags = 4;
						applyToRange(
							sheet,
							c1 - 1,
							r1,
							c1 - 1,
							r2,
							false);
					}

					if ( r1 > 0 && leftBorderDefined) 
					{
						clearFlags = 8;
						applyToRange(
							sheet,
							c1,
							r1 - 1,
							c2,
							r1 - 1,
							false);
					}

					// 1073741823 and 32767 are the last indices on each axis, so there is no strip
					// beyond them.
					if ( c2 < 1073741823 && bottomBorderDefined) 
					{
						clearFlags = 1;
						applyToRange(
							sheet,
							c2 + 1,
							r1,
							c2 + 1,
							r2,
							false);
					}

					if ( r2 < 32767 && rightBorderDefined) 
					{
						clearFlags = 2;
						applyToRange(
							sheet,
							c1,
							r2 + 1,
							c2,
							r2 + 1,
							false);
					}
				}

				if ( isAlignmentUsed() && mergeCellsDefined) 
				{
					for ( int i = 0; i < sheet.getMergedRangeCount(); i++) 
					{
						CellRange cr = sheet.getMergedRange( i);

						if ( cr.contains( c1, r1, c2, r2))
						{
							// Every merged range that overlaps the target passed contains in the
							// check above, so all of them are removed. Here i-- keeps the loop on
							// the item that moved into slot i.
							sheet.rangeList.removeRange( i--, 1);

						}

					}

					if ( mergeCells) 
					{
						sheet.rangeList.add( new CellRange( c1, r1, c2, r2));

						if ( r2 > r1) 
						{
							// Together the two clears empty every cell but (c1, r1). For c1..c2 =
							// 0..1 and r1..r2 = 0..1, this call clears (0..1, 1) and the next
							// clears (1, 0..1), so only (0, 0) keeps its data.
							sheet.clearRange(
								c1,
								r1 + 1,
								c2,
								r2,
								(short) 2);
						}

						if ( c2 > c1)
						{
							sheet.clearRange(
								c1 + 1,
								r1,
								c2,
								r2,
								(short) 2);
						}
					}
				}
			}
			finally 
			{
				// This runs even on failure. A nonzero value left behind would make every later
				// applyCell only clear border sides and write nothing else.
				clearFlags = 0;
			}
		}

		void setFromCells( FormatSet cellFormats) throws F1Exception
		{
			cellFormats.initIteration();

			BorderSet range = cellFormats.regions;

			SheetImpl sh = (SheetImpl)range.sheetOptions.sheet;

			// A text selection changes only the font of the selected characters in the active
			// cell.
			if ( range.isTextSelection( range.sheetOptions.sheet)) 
			{
				CellFormat.this.values2Indexes();

				int col = range.primaryCol();
				int row = range.primaryRow();

				Cell entry = sh.getCell( col, row);
				int posAbs = sh.getEntry( col, row).length();

				Font2 fnt = entry.format.font;
				TextStyle styles = entry.getStyleList();
				TextStyle newStyles = new TextStyle();

				if ( styles != null) 
				{
					newStyles.copyFrom( styles);
					// The font at selStart is the base that this format's values are laid over.
					fnt = newStyles.getFont( newStyles.endUpdate( range.selStart));
				}
				else 
				{
					newStyles.setUniformFont( fnt);
				}

				// selEnd is inclusive, so selStart 2 and selEnd 4 restyle 3 characters. posAbs is
				// the text length.
				newStyles.applyFont(
					applyStyle( fnt),
					range.selStart,
					range.selEnd - range.selStart + 1,
					posAbs);
				newStyles.mergeDuplicates();
				entry.setStyle( newStyles);
				sh.refreshRows( col, col, false, true);

				return;
			}

			// Merging is refused with error 35 for whole rows, columns or the sheet, and for
			// ranges in the set that overlap each other.
			if ( isAlignmentUsed() && mergeCellsDefined && mergeCells) 
			{
				if ( range.isRowsChanged() || range.isColsChanged() || range.isCellsChanged()) 
				{
					throw new F1Exception( (short) 35);
				}

				for ( int i = 0; i < range.size(); i++)
				{
					CellRange cr = range.endUpdate( i);
					if ( cr.isFullRows() || cr.isFullColumns()) 
					{
						throw new F1Exception( (short) 35);
					}

					for ( int j = i + 1; j < range.size(); j++)
					{
						CellRange cr1 = new CellRange();
						cr1.assignFrom( cr);
						if ( cr1.intersectWith( range.endUpdate( j))) 
						{
							throw new F1Exception( (short) 35);
						}
					}					
				}
				
			}

			while ( cellFormats.nextSheet()) 
			{
				boolean setFlag = true;

				CellFormat.this.setSheet( cellFormats.sheet);

				if ( setFlag)
				{
					CellFormat.this.values2Indexes();
				}

				for ( int i = 0; i < range.size(); i++)
				{
					CellRange cr = range.endUpdate( i);
					checkAndApplyRange( cr.firstCol, cr.firstRow, cr.lastCol, cr.lastRow);
				}
				
				curCol = 0;
				startMinCol = 0;
				startMaxCol = 0;
				curRow = 0;
				startMinRow = 0;
				startMaxRow = 0;

				boolean changed = false;

				// Row, column and sheet records are replaced by applyToFormat's result, and the
				// sheet is invalidated once if any of them changed.
				if ( range.isRowsChanged()) 
				{
					sheet.rowFormat =
						applyToFormat( sheet, sheet.rowFormat, needsApply);
					changed = true;
				}

				if ( range.isColsChanged()) 
				{
					sheet.colFormat =
						applyToFormat( sheet, sheet.colFormat, needsApply);
					changed = true;
				}

				if ( range.isCellsChanged()) 
				{
					sheet.sheetFormat =
						applyToFormat( sheet, sheet.sheetFormat, needsApply);
					changed = true;
				}

				if ( changed)
				{
					sheet.refreshLayout( false, false);
				}
			}
		}

		void setToBook(
			Book book,
			int sheet,
			int column,
			int row,
			int sheetMax,
			int colMax,
			int rowMax) throws F1Exception
		{
			if ( column < 0 || colMax > 1073741823 ||
				row < 0 || rowMax > 32767 ||
				column > colMax || row > rowMax)
			{
				throw new F1Exception( (short) 7);
			}

			for ( int i = sheet; i <= sheetMax; i++) 
			{
				CellFormat.this.setSheet( (SheetImpl)book.getSheet( i));

				// values2Indexes runs once, for the first sheet; the indices it builds then serve
				// every sheet.
				if ( i == sheet) 
				{
					CellFormat.this.values2Indexes();
				}

				// Each sheet is checked and applied in turn, so an error on a later sheet leaves
				// earlier sheets already changed.
				checkAndApplyRange( column, row, colMax, rowMax);
			}
		}

		void setToSheet(
			SheetImpl s,
			int column,
			int row,
			int colMax,
			int rowMax) throws F1Exception
		{
			// The sheet is bound before the bounds check, so it stays bound even when
			// F1Exception(7) is thrown.
			CellFormat.this.setSheet( s);

			if ( column < 0 || colMax > 1073741823 ||
				row < 0 || rowMax > 32767 ||
				column > colMax || row > rowMax)
			{
				throw new F1Exception( (short) 7);
			}

			CellFormat.this.values2Indexes();
			checkAndApplyRange( column, row, colMax, rowMax);
		}

	};
	
}
