package com.quavivan.calc;

import com.f1j.spreadsheet.CellBase;
import com.f1j.spreadsheet.FormulaHolder;
import com.quavivan.calc.SheetContext;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetView;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Obj;
import com.elrevia.util.TextBuffer;

/**
 * Formula cells always carry flag bit 4096, set in both constructors.
 */
public class FormulaCell extends CellBase implements FormulaHolder {
    int row;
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
     * copyInfo must be a SheetContext, and the copy belongs to its target sheet.
     */
    public Obj clone(CopyInfo copyInfo) throws F1Exception {
        SheetContext sheetContext = (SheetContext) copyInfo;
        FormulaCell obj = new FormulaCell(sheetContext.targetSheet);
        obj.copyFrom(this, sheetContext);
        return obj;
    }

    /**
     * Copies base state and position before the formula, because the sharing test below compares
     * this cell's row and column.
     */
    void copyFrom(FormulaCell src, SheetContext ctx) throws F1Exception {
        super.copy(src, ctx);
        this.row = src.row;
        this.col = src.col;
        FormulaExpression f = src.formula;
        if (f.isSimpleRef()) {
            ExpRefToken ref = (ExpRefToken) f.head;
            // unless this cell is the one referred to, share that cell's formula
            if (this.row != ref.firstRow || this.col != ref.firstCol) {
                // The referred cell is looked up in this cell's sheet and must already exist there
                // and hold a formula.
                this.formula = (FormulaExpression) super.sheet.getCell(
                        ref.firstRow, ref.firstCol).getFormula();
                return;
            }
        }
        // Any other formula goes through resolve, which may share it or intern a copy.
        this.formula = (FormulaExpression) f.resolve(ctx);
    }

    public void copy(Obj obj, CopyInfo copyInfo) throws F1Exception {
        this.copyFrom((FormulaCell) obj, (SheetContext) copyInfo);
    }

    public int getCol() {
        return this.col;
    }

    public SheetView getFormula() {
        return this.formula;
    }

    public int getRow() {
        return this.row;
    }

    public SheetImpl getSheet() {
        return super.sheet;
    }

    public boolean hasArrayFormula() {
        return this.formula.isArrayFormula();
    }

    public void setFormula(SheetView sheetView) {
        this.formula = (FormulaExpression) sheetView;
    }

    public void setPosition(int row, int col) {
        this.row = row;
        this.col = (short) col;
    }

    void mergeFrom(FormatSample src) {
        // When both values have type 1, only the number is copied; any other pair replaces the
        // whole value.
        if (((FormatSample) this).valueType == 1 && src.valueType == 1) {
            ((FormatSample) this).number = src.number;
        } else {
            setValue(src);
        }
    }

    /**
     * Returns the previous formula so the caller can restore it.
     */
    public SheetView swapFormula(SheetView sheetView) {
        FormulaExpression formula = this.formula;
        this.formula = (FormulaExpression) sheetView;
        return formula;
    }
}
