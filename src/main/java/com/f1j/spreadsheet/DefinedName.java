package com.f1j.spreadsheet;

import com.elrevia.util.BorderFormat;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.ListEntry;
import com.elrevia.util.Obj;

/**
 * A defined name of a book: its text, the sheet it is scoped to (null for the whole book) and its
 * parsed formula. Built-in names (print area, print titles, ...) are held as the one character of
 * their code, as the file stores them.
 */
public class DefinedName extends ListEntry implements SheetAccess
{
	BookImpl book;
	public SheetImpl sheet;
	public SheetView formula;
	public String name;
	public SheetView definition;
	public boolean hidden;
	public boolean function;
	public boolean visualBasic;
	public boolean macro;
	public boolean complex;
	public boolean builtIn;
	public boolean published;
	public int functionGroup;
	int sheetRef;
	boolean busy;
	boolean pending;

	public DefinedName(BookImpl book)
	{
		this.book = book;
	}

	/**
	 * The name for the book a copy goes to (the context's fromBook): the same name and flags, on
	 * that book's sheet of the same number, its formula copied for that book.
	 */
	public Obj clone(CopyInfo info) throws F1Exception
	{
		CopyContext context = (CopyContext) info;
		// The copy belongs to the context's fromBook, not to this name's book.
		DefinedName copy = new DefinedName(context.fromBook);
		copy.name = name;
		copy.hidden = hidden;
		copy.function = function;
		copy.visualBasic = visualBasic;
		copy.macro = macro;
		copy.complex = complex;
		copy.builtIn = builtIn;
		copy.published = published;
		copy.functionGroup = functionGroup;
		copy.sheetRef = sheetRef;
		// The scope sheet is matched by sheet number, not by name.
		copy.sheet = sheet == null ? null : context.fromBook.ensureSheet(sheet.getSheetNumber());
		// A name without a formula is copied without one.
		copy.formula = formula == null ? null : formula.copyFor(context);
		return copy;
	}

	public static String builtinName(short code)
	{
		// The code's character is the whole name, as isValidName accepts it for codes below 14.
		return String.valueOf((char) code);
	}

	/**
	 * A built-in code, or a letter, '_' or '\\' followed by letters, digits, '_', '.' or '\\'. A
	 * text that reads as a cell reference (A1, R1C1) is refused.
	 */
	public static boolean isValidName(Group group, String text)
	{
		int n = text == null ? 0 : text.length();
		if (n == 0)
			return false;
		char c = text.charAt(0);
		// A single character below 14 is a built-in code and passes without the letter checks.
		if (n == 1 && c < 14)
			return true;
		if (!Character.isLetter(c) && c != '_' && c != '\\')
			return false;
		for (int i = 1; i < n; i++)
		{
			c = text.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '\\')
				return false;
		}
		// Upper-cased so that lower-case "a1" or "r1c1" is refused as well.
		String upper = text.toUpperCase();
		// "AB12" and "RC" are refused; "ABCD1" (four letters) and "R" alone are accepted.
		return !upper.matches("[A-Z]{1,3}[0-9]+") && !upper.matches("R[0-9]*C[0-9]*");
	}

	public BookImpl getBook()
	{
		return book;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Position in the book's list of names; references write it one-based.
	 */
	public int getIndex()
	{
		return book.definedNames.indexOf(this);
	}

	public int getSheetRef()
	{
		return sheetRef;
	}

	public void setSheetRef(int sheetRef)
	{
		this.sheetRef = sheetRef;
	}

	public boolean isShowInDialog()
	{
		// Built-in and hidden names never appear in the names dialog.
		return !hidden && !builtIn;
	}

	public boolean isBusy()
	{
		return busy;
	}

	public void setBusy(boolean busy)
	{
		this.busy = busy;
	}

	public void setPending(boolean pending)
	{
		this.pending = pending;
	}

	/**
	 * An entry that no longer holds its place in the list (deleted or moved) is not evaluated.
	 */
	public boolean isUnbound()
	{
		return !hasIndex();
	}

	/**
	 * Names are compared without case, and only within the same scope.
	 */
	public boolean matches(String text, SheetImpl sheet)
	{
		// The scope is compared by identity: a book-level name (null sheet) matches only a null
		// sheet argument.
		return this.sheet == sheet && name != null && name.equalsIgnoreCase(text);
	}

	/**
	 * The name that this name's text stands for seen from sheet: a name scoped to that sheet wins
	 * over a book-level one.
	 */
	public DefinedName resolve(SheetImpl sheet)
	{
		DefinedName found = book.findDefinedName(name, sheet);
		// Never null: with nothing found, this name is its own result.
		return found != null ? found : this;
	}

	/**
	 * Keeps the entry through the next compaction of the book's list, and marks what its formula
	 * uses as in use.
	 */
	public void refreshRefs()
	{
		// The state is set to the current list index, which the compaction reads as in use.
		setState(getIndex());
		formula.reset();
	}

	/**
	 * A name without a formula drops out at the next compaction.
	 */
	public void clearRefs()
	{
		markDeleted();
	}

	public void setFormula(BookImpl book, SheetImpl sheet, int row, int col, String text, BorderFormat format)
	throws F1Exception
	{
		formula = book.calcEngine().parse(text, book, sheet, row, col, 1, format);
	}

	public String getText(BookImpl book, int row, int col, BorderFormat format)
	{
		// A name without a formula reads as the empty string.
		if (formula == null)
			return "";
		return book.calcEngine().unparse(formula, book, sheet, row, col, format).toString();
	}

	/**
	 * Adds the ranges the formula refers to, evaluated from defaultSheet unless the name is scoped
	 * to a sheet.
	 */
	public void getRanges(SheetImpl defaultSheet, RangeList ranges)
	{
		if (formula == null)
			return;
		// Evaluated at row 0, column 0, so relative references resolve from the sheet's first
		// cell.
		Operand value = book.calcEngine().evaluate(formula, sheet != null ? sheet : defaultSheet, 0, 0, false);
		// A formula that evaluates to nothing adds no ranges.
		if (value != null)
			value.toRangeList(ranges);
	}

	public SheetImpl getSheet()
	{
		return sheet;
	}

	/**
	 * Puts view in as the formula and returns the one it replaces.
	 */
	public SheetView resolve(SheetView view)
	{
		// The old formula is returned so that the caller can put it back.
		SheetView old = formula;
		formula = view;
		return old;
	}

	public SheetView getRange()
	{
		return formula;
	}
}
