/*
 * Holds a formula both as a parsed SheetView and as text, in a list entry that can be cloned,
 * copied and compared. Copying passes the parsed form through copyFor with the copy context.
 * resolve swaps in a new parsed form, and unparseFormula turns the parsed form back into a string
 * through the book's calc engine.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatInfo;
import com.elrevia.util.ListEntry;
import com.elrevia.util.Obj;
import com.elrevia.util.ParseConstants;

public class FormulaHolder extends ListEntry implements SheetAccess, ParseConstants {
    public SheetView parsed;
    String text;

    @Override
    public Obj clone(final CopyInfo copyInfo) throws F1Exception {
        final FormulaHolder formulaHolder = new FormulaHolder();
        formulaHolder.copy(this, copyInfo);
        return formulaHolder;
    }

    @Override
    public int compare(final Obj obj) {
        final FormulaHolder formulaHolder = (FormulaHolder)obj;
        // Only tells equal (0) from different (1), so it gives no ordering; two null fields count
        // as equal, and one null field counts as a difference.
        int result = 0;
        int parsedDiffers;
        if (this.parsed != null && formulaHolder.parsed != null) {
            parsedDiffers = (this.parsed.equals(formulaHolder.parsed) ? 0 : 1);
        }
        else {
            parsedDiffers = ((this.parsed != null || formulaHolder.parsed != null) ? 1 : 0);
        }
        int textDiffers;
        if (this.text != null && formulaHolder.text != null) {
            textDiffers = (this.text.equals(formulaHolder.text) ? 0 : 1);
        }
        else {
            textDiffers = ((this.text != null || formulaHolder.text != null) ? 1 : 0);
        }
        if (parsedDiffers != 0 || textDiffers != 0) {
            result = 1;
        }
        return result;
    }

    @Override
    public void copy(final Obj obj, final CopyInfo copyInfo) throws F1Exception {
        final FormulaHolder formulaHolder = (FormulaHolder)obj;
        final CopyContext copyContext = (CopyContext)copyInfo;
        // The parsed form goes through copyFor while the text string is shared; copyInfo must be a
        // CopyContext, or the cast fails.
        this.parsed = ((formulaHolder.parsed != null) ? formulaHolder.parsed.copyFor(copyContext) : null);
        this.text = formulaHolder.text;
    }

    @Override
    public SheetImpl getSheet() {
        return null;
    }

    @Override
    public SheetView resolve(final SheetView sheetView) {
        // Installs the given view and returns the previous one, which may be null.
        final SheetView parsed = this.parsed;
        this.parsed = sheetView;
        return parsed;
    }

    @Override
    public SheetView getRange() {
        return this.parsed;
    }

    String unparseFormula(final BookImpl bookImpl, final int row, final int col, final FormatInfo formatInfo) {
        String string = null;
        // Returns null when nothing has been parsed; row, col and the format info are passed on to
        // the engine.
        if (this.parsed != null) {
            string = bookImpl.cache.getCalcEngine().unparse(this.parsed, bookImpl, null, row, col, formatInfo).toString();
        }
        return string;
    }
}
