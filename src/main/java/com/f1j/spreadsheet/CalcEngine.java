package com.f1j.spreadsheet;

import com.elrevia.util.BorderFormat;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.ParseConstants;
import com.elrevia.util.TextCursor;
import com.elrevia.util.TextBuffer;

// CalcEngine is an interface which handles cell caching,
// recalculation, as well as formula parsing,
// writing, and reading.
//
// Implementations of the CalcEngine interface will
// probably all have to reside in the spreadsheet
// package.

public interface CalcEngine extends ParseConstants
{
	//workbook related methods
	public void checkRecalc(BookImpl book, boolean invokeLater, boolean syncUpdate) throws InterruptedException;
	/**
	 * Cache implements every method here, most of them as no-ops, and falls back to itself when no
	 * other engine class loads.
	 */
	public void checkInvokeLater(BookImpl book);
	public void recalc(BookImpl book, boolean invokeLater, boolean syncUpdate) throws InterruptedException;
	public void invalidateOrder(BookImpl book);
	public void invalidateRecalc(BookImpl book);
	public void gc();

	//sheet related methods
	public void recalc(SheetImpl sheet, int row, int col);

	//workbook/sheet related methods
	public SheetView parse(TextBuffer in, BookImpl book, SheetImpl sheet, int row, int col, int parserFlags, BorderFormat nullError) throws F1Exception;
	/**
	 * The three parse overloads take the formula as a TextBuffer, a String or a TextCursor; Cache
	 * throws F1Exception code 4 from all of them.
	 */
	public SheetView parse(String in, BookImpl book, SheetImpl sheet, int row, int col, int parserFlags, BorderFormat nullError) throws F1Exception;
	public SheetView parse(TextCursor in, BookImpl book, SheetImpl sheet, int row, int col, int parserFlags, BorderFormat nullError) throws F1Exception;
	public TextBuffer unparse(SheetView tokens, BookImpl book, SheetImpl sheet, int row, int col, BorderFormat nullError);
	public Operand getValue();
	public Cell getCell(SheetImpl sheet, int row, int col);
	public Cell getFormulaCell(SheetImpl sheet, int row, int col, SheetView tokens);
	public Operand evaluate(SheetView tokens, SheetImpl sheet, int row, int col, boolean numericOnly);
	public Operand evaluate(String in, SheetImpl sheet, int row, int col, boolean numericOnly, BorderFormat nullError) throws F1Exception;
	public void fixup(BookImpl book, int fromSheet, int toSheet, int firstRow, int firstCol, int lastRow, int lastCol, BookImpl srcBook,
		int srcFromSheet, int srcToSheet, int srcFirstRow, int srcFirstCol, int srcLastRow, int srcLastCol, int flags, ActionRecorder externSheets);

	//group related methods
	public void init(Cache cellCache, Group group);
	public SheetRecord getWriter(BookImpl book, short version);
	/**
	 * The second argument is passed as a version here, while Cache names the same parameter
	 * sheetType.
	 */
	public SheetHost getReader(BookImpl book, short version);

	//group+book methods
	public void checkSupBooks();
	/**
	 * Cache forwards checkSupBooks and invalidateSupBooks only to an engine other than itself, so
	 * the call never recurses.
	 */
	public void invalidateSupBooks();
	public void fixupSheets(BookImpl book, int sheet, int sheetCount, int delta, ActionRecorder externSheets);
	public void fixupRefsTo(DefinedName rec);
}
