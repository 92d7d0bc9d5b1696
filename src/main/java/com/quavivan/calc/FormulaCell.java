/*
 * A spreadsheet cell that holds a formula expression and its own row and column. Copying builds a
 * new cell on the copy context's fromSheet: a simple-reference formula pointing at another cell
 * takes that cell's formula view, and any other formula goes through copyFor. Bits in the
 * inherited flags record ordering state, and resolve swaps the held formula out.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.Cell;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.SheetAccess;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetView;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Obj;
import com.elrevia.util.TextBuffer;

public class FormulaCell extends Cell implements SheetAccess {
    int row;
    /**
     * Both constructors and setPosition cast the column to short, so values above 32767 wrap.
     */
    short col;
    FormulaExpression formula;
    FormulaCell sibling;
    static StringBuffer buffer = new StringBuffer();
    static TextBuffer scratch = new TextBuffer();

    FormulaCell(SheetImpl impl) {
        super(impl);
        super.flags |= 4096;
    }

    FormulaCell(SheetImpl impl, int row, int col) {
        super(impl);
        super.flags |= 4096;
        this.row = row;
        this.col = (short) col;
    }

    /**
     * copyInfo must be a CopyContext, and the copy belongs to its target sheet.
     */
    public Obj clone(CopyInfo copyInfo) throws F1Exception {
        CopyContext sheetContext = (CopyContext) copyInfo;
        FormulaCell obj = new FormulaCell(sheetContext.fromSheet);
        obj.copyFrom(this, sheetContext);
        return obj;
    }

    void copyFrom(FormulaCell src, CopyContext ctx) throws F1Exception {
        super.copy(src, ctx);
        // The position is copied first because the check below compares it with the reference's
        // row and column.
        this.row = src.row;
        this.col = src.col;
        FormulaExpression f = src.formula;
        if (f.isSimpleRef()) {
            CellRef ref = (CellRef) f.head;
            // unless this cell is the one referred to, share that cell's formula
            if (this.row != ref.rowIndex || this.col != ref.colIndex) {
                this.formula = (FormulaExpression) super.sheet.getCell(
                        ref.rowIndex, ref.colIndex).getSheetView();
                return;
            }
        }
        // copyFor can hand back this same expression or an interned copy.
        this.formula = (FormulaExpression) f.copyFor(ctx);
    }

    public void copy(Obj obj, CopyInfo copyInfo) throws F1Exception {
        this.copyFrom((FormulaCell) obj, (CopyContext) copyInfo);
    }

    public int getColIndex() {
        return this.col;
    }

    public SheetView getSheetView() {
        return this.formula;
    }

    public int getRowIndex() {
        return this.row;
    }

    public SheetImpl getSheet() {
        return super.sheet;
    }

    public SheetView getRange() {
        return this.formula;
    }

    /**
     * True for a formula that holds SUBTOTAL, whose cells SUBTOTAL leaves out.
     */
    public boolean isFormula() {
        return (this.formula.flags & 4) != 0;
    }

    public boolean hasArrayFormula() {
        // This is true exactly when the formula's head token has type 1, the same test as
        // isSimpleRef.
        return this.formula.isLocked();
    }

    public void setView(SheetView sheetView) {
        this.formula = (FormulaExpression) sheetView;
    }

    public void setPosition(int row, int col) {
        this.row = row;
        this.col = (short) col;
    }

    /**
     * Clears the marks that ordering leaves on the cell: 0x4000 while it is being ordered, 0x2000
     * once it is placed in the calculation chain.
     */
    void clearLinks() {
        super.flags &= ~0x6000;
    }

    void markTouched() {
        super.flags |= 0x4000;
    }

    void setQueued(boolean queued) {
        if (queued) {
            super.flags |= 0x4000;
        } else {
            super.flags &= ~0x4000;
        }
    }

    void finishCell() {
        // Clears the touched bit and sets the placed bit in one step, so flags 0x5000 become
        // 0x3000.
        super.flags = (short) (super.flags & ~0x4000 | 0x2000);
    }

    void mergeFrom(FormatSample src) {
        // When both samples have type 1, only the number is carried over; otherwise writeFrom
        // takes the whole sample.
        if (((FormatSample) this).type == 1 && src.type == 1) {
            ((FormatSample) this).number = src.number;
        } else {
            writeFrom(src);
        }
    }

    public SheetView resolve(SheetView sheetView) {
        FormulaExpression formula = this.formula;
        // The previous formula is returned so the caller can put it back later.
        this.formula = (FormulaExpression) sheetView;
        return formula;
    }
}
