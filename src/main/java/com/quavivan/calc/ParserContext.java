/*
 * Holds the book, sheet, formula and head token for one parse; FormulaParser subtracts flags from
 * relative rows and depth from relative columns.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;

class ParserContext extends Base {
    BookImpl book;
    SheetImpl sheet;
    FormulaExpression formula;
    FormulaToken head;
    int flags;
    int depth;

    void init(BookImpl bk, SheetImpl sh, FormulaExpression f, int flg, int dep) {
        this.book = bk;
        this.sheet = sh;
        this.formula = f;
        this.head = f != null ? f.head : null;
        this.flags = flg;
        this.depth = dep;
    }
}
